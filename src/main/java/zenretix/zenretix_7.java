/*
 * Activity on zenretix_7_activity whose button, when tapped, writes a string resource into
 * tv_zenretix_741 and, after two successive setText calls, nun_faigo_na5's text into
 * tv_zenretix_742.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_7 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_7_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		// The id must name a Button in the layout set just above: a missing id gives null and
		// setOnClickListener then throws, and a different view type makes the cast throw.
		Button button = (Button) findViewById(R.id.button67332);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_741)).setText(getResources().getString(R.string.notrans_zenretix_1));
				final TextView tv_zenretix_1 = (TextView) findViewById(R.id.tv_zenretix_742);
				tv_zenretix_1.setText(nun_faigo_na4("text svh698fgjcdscadfo"));
				tv_zenretix_1.setText(nun_faigo_na5("tehfgh ggxtsfghvcdsc896adfo"));
			}
		});
	}

	protected String nun_faigo_na4(String text)
	{
	   String filint = "aqbsss snbsd";

	   for (int i =0; i < 211;i++)
	   {
		   // Appends i then "3" for i = 0..210 after the fixed prefix, giving "aqbsss
		   // snbsd031323…".
		   filint += i + "3";
	   }
	   return filint;
	}
	protected String nun_faigo_na5(String text)
	{
	   String filint = "eqssssr ayvxd";

	   for (int i =0; i < 178;i++)
	   {
		   filint += i+"1";
	   }
	   return filint;
	}
}

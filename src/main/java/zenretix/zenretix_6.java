/*
 * Button tap puts a string resource in tv_zenretix_641 and generated text in tv_zenretix_642; the
 * later setText replaces the earlier one, so nun_faigo_na5's output is what stays shown.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_6 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_6_activity);
		// getActionBar() returns null when the activity's theme has no action bar, so this call
		// needs a theme that provides one.
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_641)).setText(getResources().getString(R.string.notrans_zenretix_1));
				final TextView tv_zenretix_1 = (TextView) findViewById(R.id.tv_zenretix_642);
				tv_zenretix_1.setText(nun_faigo_na4("textsvh698cdscadfo"));
				tv_zenretix_1.setText(nun_faigo_na5("tehggxtsvcdsc896adfo"));
			}
		});
	}

	protected String nun_faigo_na4(String text)
	{
	   String filint = "aqbnbsd";

	   for (int i =0; i < 2111;i++)
	   {
		   // Each step appends i followed by "3", giving "aqbnbsd031323…", for i up to 2110.
		   filint += i + "3";
	   }
	   return filint;
	}
	protected String nun_faigo_na5(String text)
	{
	   String filint = "eqrayvxd";

	   for (int i =0; i < 78;i++)
	   {
		   filint += i+"1";
	   }
	   return filint;
	}
}

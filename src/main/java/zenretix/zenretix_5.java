/*
 * Activity whose button tap writes a string resource into tv_zenretix_541 and generated text into
 * tv_zenretix_542, where the second setText call replaces the first, leaving nun_faigo_na5's
 * result.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_5 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_5_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_541)).setText(getResources().getString(R.string.notrans_zenretix_1));
				final TextView tv_zenretix_1 = (TextView) findViewById(R.id.tv_zenretix_542);
				tv_zenretix_1.setText(nun_faigo_na4("textsvc098cdscadfo"));
				tv_zenretix_1.setText(nun_faigo_na5("textsvcdsc896adfo"));
			}
		});
	}

	protected String nun_faigo_na4(String text)
	{
	   String filint = "aqweasd";

	   for (int i =0; i < 2100;i++)
	   {
		   // i + "3" is string concatenation, not addition, because one operand is a String: i =
		   // 12 appends "123", so the text begins "aqweasd031323".
		   filint += i + "3";
	   }
	   return filint;
	}
	protected String nun_faigo_na5(String text)
	{
	   String filint = "asweqravxd";

	   for (int i =0; i < 1078;i++)
	   {
		   // Same pattern with suffix "1" for i from 0 to 1077, giving "asweqravxd011121…".
		   filint += i+"1";
	   }
	   return filint;
	}
}

/*
 * Button tap writes a string resource to one text view, then sets the other text view twice in a
 * row; because setText replaces the text, that view ends up showing nun_faigo_na3's result.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_4 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_4_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_2)).setText(getResources().getString(R.string.notrans_zenretix_1));
				final TextView tv_zenretix_1 = (TextView) findViewById(R.id.tv_zenretix_1);
				tv_zenretix_1.setText(nun_faigo_na2("textsvcbzxcdscadfo"));
				tv_zenretix_1.setText(nun_faigo_na3("textsvcbzxcdscadfo"));
			}
		});
	}

	protected String nun_faigo_na2(String text)
	{
	   String filint = "asd";

	   // Appends 0 through 99 after "asd", giving 3 + 10 + 90*2 = 193 characters.
	   for (int i =0; i < 100;i++)
	   {
		   filint += i ;
	   }
	   return filint;
	}
	protected String nun_faigo_na3(String text)
	{
	   String filint = "asd";

	   // Same scheme up to 999: 3 + 10 + 180 + 900*3 = 2893 characters.
	   for (int i =0; i < 1000;i++)
	   {
		   filint += i ;
	   }
	   return filint;
	}
}

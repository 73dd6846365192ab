/*
 * Button tap writes a string resource into tv_zenretix_841 and then three generated strings into
 * tv_zenretix_842 in turn; each setText replaces the previous text, so the view shows
 * nun_faigo_na6's result. Each nun_faigo_na method starts from its own fixed prefix and appends
 * every i below its bound followed by "8".
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_8 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_8_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = (Button) findViewById(R.id.button87332);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_841)).setText(getResources().getString(R.string.notrans_zenretix_1));
				final TextView tv_zenretix_1 = (TextView) findViewById(R.id.tv_zenretix_842);
				tv_zenretix_1.setText(nun_faigo_na4("88text svh888698fgjcdscadfo"));
				tv_zenretix_1.setText(nun_faigo_na5("88tehfgh gg888xtsfghvcdsc896adfo"));
				tv_zenretix_1.setText(nun_faigo_na6("88tehfgh gg888xtshvcdsc896adfo"));
			}
		});
	}

	protected String nun_faigo_na4(String text)
	{
	   String filint = "8 aqbsss s88nb sd";

	   // Largest of the three: 8211 numbers, each with a trailing "8", so i = 10 appends "108".
	   for (int i =0; i < 8211;i++)
	   {
		   filint += i + "8";
	   }
	   return filint;
	}
	protected String nun_faigo_na5(String text)
	{
	   String filint = "8 eqs 88 sssr ayvxd";

	   for (int i =0; i < 1788;i++)
	   {
		   filint += i+"8";
	   }
	   return filint;
	}
	protected String nun_faigo_na6(String text)
	{
	   String filint = "8 eqs dsfg 88 sssr ayvxd";

	   // Only 188 steps, so this string, the one left on screen, is the shortest of the three and
	   // begins "8 eqs dsfg 88 sssr ayvxd0818".
	   for (int i =0; i < 188;i++)
	   {
		   filint += i+"8";
	   }
	   return filint;
	}
}

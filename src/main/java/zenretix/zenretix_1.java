/*
 * Activity whose button tap sets tv_zenretix_2 to a string resource and tv_zenretix_1 to the digit
 * string from nun_faigo_na. The layout must be set in onCreate before the findViewById lookups,
 * which search that view tree.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_1 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_2_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_2)).setText(getResources().getString(R.string.notrans_zenretix_1));
				final TextView tv = (TextView) findViewById(R.id.tv_zenretix_1);
				tv.setText(getResources().getString(R.string.notrans_zenretix_1));

				tv.setText(nun_faigo_na("texto"));
			}
		});
	}

protected String nun_faigo_na(String text)
{
   String filint = "";

   // Appends each i from 0 to 109 as decimal text, so the result starts "012345678910" and is 10 +
   // 90*2 + 10*3 = 220 characters long.
   for (int i =0; i < 110;i++)
   {
	   filint += i;
   }
   return filint;
}
}

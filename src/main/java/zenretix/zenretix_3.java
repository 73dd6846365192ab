/*
 * Activity on its own layout whose button tap writes a string resource to one text view and the
 * output of nun_faigo_na to the other.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

public class zenretix_3 extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenretix_3_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		Button button = (Button) findViewById(R.id.button2);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.tv_zenretix_2)).setText(getResources().getString(R.string.notrans_zenretix_1));
				((TextView) findViewById(R.id.tv_zenretix_1)).setText(nun_faigo_na("textsadfo"));
			}
		});
	}

protected String nun_faigo_na(String text)
{
   String filint = "asd";

   // The bound 1001 includes i = 1000, so with each number written twice the string ends
   // "99999910001000".
   for (int i =0; i < 1001;i++)
   {
	   filint = filint + i;
	   filint = filint + i;
   }
   return filint;
}
protected String nun_faigo_na2(String text)
{
   String filint = "asd";

   // Writes each i once, 0 through 1002, after "asd", giving "asd012…".
   for (int i =0; i < 1003;i++)
   {
	   filint = filint + i;
   }
   return filint;
}
}

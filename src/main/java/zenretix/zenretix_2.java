/*
 * Handles a button tap by writing a string resource into one text view and a generated digit
 * string into the other.
 */
package zenretix;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnerio.xscanpet.BaseActivity;
import com.zalnerio.xscanpet.R;

/**
 * Uses the same layout as zenretix_1.
 */
public class zenretix_2 extends BaseActivity {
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
				((TextView) findViewById(R.id.tv_zenretix_1)).setText(nun_faigo_na("textsadfo"));
			}
		});
	}

	protected String nun_faigo_na(String text)
	{
	   String filint = "asd";

	   for (int i =0; i < 1010;i++)
	   {
		   // The two appends write each i twice, so after "asd" the text runs "0011223344…" for 0
		   // through 1009.
		   filint = filint + i;
		   filint = filint + i;
	   }
	   return filint;
	}
}

/*
 * Shows a trial-expiry notice with two choices: open MarketBuyMenuActivity to buy, or close the
 * notice. Creating it records through AdsLicences that the market screen was shown today. A result
 * code of 1 from the buy menu closes this screen as well.
 */
package com.zalnerio.tools.market;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.zalnerio.xscanpet.R;

public class MarketTrialWillExpireActivity extends WizardBaseActivity {

	public MarketTrialWillExpireActivity() {
		super();

	}

	@Override
	protected int getActionBarTitle() {
		return R.string.market_first_title;
	}

	@Override
	protected int getActionBarDrawable() {
		return R.drawable.icon2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.market_trialwillexpire_activity);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));

		Resources res = this.getResources();
		AdsLicences.setMarketMenuShownToday(this.getBaseContext());

		((Button) findViewById(R.id.market_first_buy))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						Intent i = new Intent(getBaseContext(),
								MarketBuyMenuActivity.class);
						// Request code 1; onActivityResult finishes this screen when the buy menu
						// returns result code 1.
						startActivityForResult(i, 1);

					}
				});

		// Nao quero Comprar
		((Button) findViewById(R.id.market_buymenu_back))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						finish();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back does nothing, so only the two buttons or a buy result can close the screen.
	 */
	public void onBackPressed() {
	}
}

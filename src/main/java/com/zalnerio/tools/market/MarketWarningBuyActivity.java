/*
 * Offers a one-day licence for watching a rewarded video, the purchase menu, or leaving, and asks
 * for no permissions. The licence button opens a confirmation dialog, and onDialogDone shows the
 * ad preloaded in onCreate once the user confirms. The reward callback grants today's licence and
 * finishes the screen. A close without a reward shows an error and loads a new ad. onResume closes
 * the screen once InAppConfig or AdsConfig reports a full app.
 */
package com.zalnerio.tools.market;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.zalnerio.xscanpet.R;

public class MarketWarningBuyActivity extends WizardBaseActivity implements
		OnDialogDoneListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Replaced on every loadRewarded call and set to null in onDestroy; showRewardedVideoAd
	 * dereferences it, so onCreate loads it before the dialog can be confirmed.
	 */
	private RewardedAd mRewardedVideoAd;

	@Override
	protected int getActionBarTitle() {
		return R.string.market_first_title;
	}

	@Override
	protected int getActionBarDrawable() {
		return R.drawable.icon2;
	}

	public MarketWarningBuyActivity() {
		super();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.market_warningbuy_activity);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));

		Resources res = this.getResources();
		// Today's showing is recorded when the screen is created, before the user picks anything.
		AdsLicences.setMarketMenuShownToday(MarketWarningBuyActivity.this
				.getBaseContext());

		((Button) findViewById(R.id.market_first_todaylicence))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PermissionsHelper.resetIsAndroiddialogShowing();

						askForRewardedVideoAd();

					}

				});

		// Quero Comprar
		((Button) findViewById(R.id.market_first_buy))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						Intent i = new Intent(getBaseContext(),
								MarketBuyMenuActivity.class);
						// Request code 1; a result code of 1 from the buy menu closes this screen
						// in onActivityResult.
						startActivityForResult(i, 1);

					}
				});

		// Nao quero Comprar
		((Button) findViewById(R.id.market_first_try))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});

		// Loading starts at creation so the ad can be ready by the time the user confirms; if it
		// is not, the confirmation shows nothing.
		loadRewarded();

	}

	/**
	 * True after a successful load, false after a load failure, a close, a failed show or no
	 * network.
	 */
	boolean rewardedLoaded;

	private void loadRewarded() {
		rewardedLoaded = false;
		mRewardedVideoAd = new RewardedAd(this,
				"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdLoaded() {
				// Ad successfully loaded.
				rewardedLoaded = true;
			}

			@Override
			public void onRewardedAdFailedToLoad(LoadAdError adError) {
				// Ad failed to load.
				rewardedLoaded = false;

			}
		};
		mRewardedVideoAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);

	}

	private void askForRewardedVideoAd() {

		String title = "";
		String text = "";

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// If either string lookup throws, the dialog opens with the empty defaults set above.
		try {
			title = this.getResources().getString(R.string.ext_ads_title);
			text = this.getResources().getString(R.string.ext_ads_text);

		} catch (Exception e) {
			e.printStackTrace();
		}

		CustomDialogMessage2Buttons cdd = CustomDialogMessage2Buttons
				.newInstance(R.drawable.dialogbox_shape_rect_material_blue,
						R.drawable.ic_action_warning, title, text,
						R.drawable.dialogbox_shape_circle_material_green,
						R.drawable.ic_action_accept,
						R.anim.dialogbox_zoom_blink, null,
						R.drawable.dialogbox_shape_circle_material_red,
						R.drawable.ic_action_cancel, 0, null);
		cdd.show(ft, DIALOG_ASK_VIDEO);

	}

	private final String DIALOG_ASK_VIDEO = "ASK_VIDEO";

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

		// Only a non-cancelled answer to the video dialog shows the ad; any other tag is ignored.
		if (tag.equals(DIALOG_ASK_VIDEO)) {
			if (cancelled == false)
				showRewardedVideoAd();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isNetworkAvailable() {
		// An exception leaves ret true, so the ad attempt proceeds as if connected.
		boolean ret = true;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo == null) {
				ret = false;
			} else {
				ret = activeNetworkInfo.isConnected();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	private void showRewardedVideoAd() {

		if (isNetworkAvailable() == true) {
			// Without a finished load this branch is skipped and the user sees no message.
			if (mRewardedVideoAd.isLoaded()) {
				RewardedAdCallback adCallback = new RewardedAdCallback() {
					@Override
					public void onRewardedAdOpened() {
						// Ad opened.
					}

					@Override
					public void onRewardedAdClosed() {
						// Ad closed.
						onRewardedVideoAdClosed();
					}

					@Override
					public void onUserEarnedReward(RewardItem reward) {
						// User earned reward.
						onRewarded(reward);
					}

					@Override
					public void onRewardedAdFailedToShow(AdError adError) {
						// Ad failed to display
						onRewardedVideoAdFailedToLoad(0);
					}
				};
				mRewardedVideoAd.show(this, adCallback);
			}

		} else {
			ToastTools.showErrorToast(this, R.string.buylicence_nointernet_des);
			rewardedLoaded = false;
		}
	}

	/**
	 * Reached from onUserEarnedReward: shows a long success toast, stores today's licence and
	 * closes the screen.
	 */
	public void onRewarded(RewardItem reward) {
		ToastTools.showStyledToast(
				this,
				getResources().getString(R.string.buylicence_gotlicence_title),
				Toast.LENGTH_LONG, R.drawable.ic_action_accept,
				2, true);
		// Reward the user.
		AdsLicences.GrantTodayLicence(this);
		finish();
	}

	public void onRewardedVideoAdClosed() {
		rewardedLoaded = false;
		// If the ad closes before any reward, no licence exists for today and an error toast is
		// shown.
		if (AdsLicences.isTodayLicenceGranted(this) == false)
			ToastTools.showErrorToast(this, R.string.buylicence_nolicence_title);
		// A shown RewardedAd cannot be reused, so a new one is requested for a further try.
		loadRewarded();
	}

	public void onRewardedVideoAdFailedToLoad(int i) {
		rewardedLoaded = false;
	}

	/**
	 * Back does nothing; the screen ends only through its buttons, a reward, a buy result or
	 * onResume.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (InAppConfig.debug == false) {
			// When InAppConfig.debug is false, either a purchased full app or the AdsConfig
			// full-app flag closes the screen on each resume, such as on return from the buy menu.
			if (InAppConfig.getFullPurchasedApp(this)
					|| AdsConfig.getFullApp(this)) {

				PermissionsHelper.resetIsAndroiddialogShowing();
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd = null;
		}
		super.onDestroy();
	}
}

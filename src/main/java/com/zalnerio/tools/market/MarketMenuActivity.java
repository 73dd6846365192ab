/*
 * Blocks the app behind a licence choice: the user can watch a rewarded video for a one-day
 * licence, open the purchase menu, or leave. The licence button opens a confirmation dialog whose
 * answer returns through onDialogDone. That shows the RewardedAd preloaded in onCreate, and the ad
 * callbacks either grant the licence and finish, or load a new ad. When dynamic permissions are
 * active, onCreate also starts a basic-permission request; the dialog and system-permission
 * callbacks share countPermissionsAsks and permissionsWarningDialog to allow one retry before a
 * warning that closes the screen.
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
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.zalnerio.xscanpet.R;

public class MarketMenuActivity extends WizardBaseActivity implements
		OnDialogDoneListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Replaced on every loadRewarded call and set to null in onDestroy; showRewardedVideoAd
	 * dereferences it, which is why onCreate starts a load before the dialog can be confirmed.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));

		setContentView(R.layout.market_menu_activity);

		Resources res = this.getResources();
		// Today's showing is recorded as soon as the screen is created, before the user picks any
		// button.
		AdsLicences.setMarketMenuShownToday(this.getBaseContext());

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
						PermissionsHelper.resetIsAndroiddialogShowing();

						Intent i = new Intent(getBaseContext(),
								MarketBuyMenuActivity.class);
						// Request code 1; onActivityResult closes this screen as well when the buy
						// menu returns result code 1.
						startActivityForResult(i, 1);

					}
				});

		// Nao quero Comprar
		((Button) findViewById(R.id.market_first_try))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						PermissionsHelper.resetIsAndroiddialogShowing();
						finish();
					}
				});

		// The ad loads in the background while the user reads the screen; showRewardedVideoAd
		// shows it only if that load has finished.
		loadRewarded();

		// Reset before the first askPermissions so the retry count read in
		// onRequestPermissionsResult starts from zero for this screen instance.
		countPermissionsAsks = 0;
		permissionsWarningDialog = null;
		if (PermissionsHelper.isDynamicPermissionsActive()) {
			askPermissions();
		}
	}

	/**
	 * True after a successful load, false after a load failure, a close, a failed show or no
	 * network; the show path checks mRewardedVideoAd.isLoaded() itself.
	 */
	boolean rewardedLoaded;

	private void loadRewarded() {
		
		rewardedLoaded = false;
		// A fresh RewardedAd replaces the previous reference on each call, and rewardedLoaded is
		// cleared first so it reflects only this load.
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

		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		// If either string lookup throws, the dialog still opens with the empty title or text set
		// above.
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
		// The DIALOG_ASK_VIDEO tag is how onDialogDone recognises this dialog's answer.
		cdd.show(ft, DIALOG_ASK_VIDEO);

	}

	private boolean isNetworkAvailable() {
		// Starts as true, so if the connectivity lookup throws, the method reports a connection
		// and the show attempt goes ahead.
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
			// When the ad has not finished loading, a confirmed tap shows nothing and no toast
			// appears; only the network branch reports an error.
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
	 * Reached from onUserEarnedReward: confirms with a long styled toast, stores today's licence
	 * through AdsLicences and closes the screen.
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
		// An ad closed before any reward leaves no licence for today, so an error toast is shown;
		// if the reward was granted first, this check passes silently.
		if (AdsLicences.isTodayLicenceGranted(this) == false)
			ToastTools.showErrorToast(this, R.string.buylicence_nolicence_title);
		// A RewardedAd that has been shown cannot be shown again, so a new one is loaded for a
		// further try.
		loadRewarded();
	}

	public void onRewardedVideoAdFailedToLoad(int i) {
		rewardedLoaded = false;
	}

	/**
	 * Back does nothing, so the screen ends only through its buttons, a reward, a buy result, a
	 * permission failure or onResume.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// When InAppConfig.debug is false, the AdsConfig full-app flag closes this screen on every
		// resume, including the return from MarketBuyMenuActivity.
		if (InAppConfig.debug == false) {
			if (AdsConfig.getFullApp(this)) {

				PermissionsHelper.resetIsAndroiddialogShowing();
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The warning dialog is dismissed on pause and the field cleared; any exception from
		// dismissing is ignored.
		try {
			if (permissionsWarningDialog != null) {
				permissionsWarningDialog.dismiss();
				permissionsWarningDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PermissionsHelper.resetIsAndroiddialogShowing();
		// Result code 1 from the buy menu finishes this screen too; the permission-dialog flag is
		// reset whatever the result.
		if (resultCode == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void ToastError(String erro) {
		ToastTools.showErrorToastShort(this, erro);
	}

	private final String  DIALOG_ASK_VIDEO = "ASK_VIDEO";

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

		if (tag.equals(DIALOG_ASK_VIDEO)) {
			if (cancelled == false)
				showRewardedVideoAd();
		}

		// Every tag, DIALOG_ASK_VIDEO included, is also passed on; the permission handler acts
		// only on its two permission tags.
		onDialogDonePermissions(tag, cancelled, message);
	}

	// Permissoes

	private int countPermissionsAsks = 0;
	private CustomDialog permissionsWarningDialog = null;

	private void askPermissions() {
		// Raised before the dialog is stored, so after the call from onCreate the count is 1,
		// which onRequestPermissionsResult reads to allow exactly one retry.
		countPermissionsAsks++;
		permissionsWarningDialog = PermissionsHelper
				.askBasicPermissions(MarketMenuActivity.this);
	}

	public void onDialogDonePermissions(String tag, boolean cancelled,
			CharSequence message) {

		PermissionsHelper.resetIsAndroiddialogShowing();
		// The explanation dialog was accepted: it is dismissed and the system permission request
		// is launched.
		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC")) {
			try {
				if (permissionsWarningDialog != null) {
					permissionsWarningDialog.dismiss();
					permissionsWarningDialog = null;
				}
			} catch (Exception e) {
			}
			PermissionsHelper.requestBasicPermissions(MarketMenuActivity.this);
		}

		// The warning shown after a second denial was answered, so the screen closes.
		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED")) {
			try {
				if (permissionsWarningDialog != null) {
					permissionsWarningDialog.dismiss();
					permissionsWarningDialog = null;
				}
			} catch (Exception e) {
			}
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		PermissionsHelper.endOfAndroidDialog();
		switch (requestCode) {
		// Only request code 15 is handled here; any other code is passed to the superclass.
		case 15:

			if (PermissionsHelper.verifyPermissions(grantResults)) {
				PermissionsHelper.resetIsAndroiddialogShowing();

				try {
					// A failure here is reported by toast only; the screen stays open with the
					// permissions still granted.
					ExternalStoragePublicData.createDirectory("scanpet");
				} catch (Exception e) {
					ToastError(getResources().getString(R.string.error_nodirectory));
					return;
				}

			} else {

				// Worked count: the ask from onCreate leaves countPermissionsAsks at 1, so a first
				// denial passes this test and asks again, raising it to 2; a second denial fails
				// the test and falls through to the warning.
				if (countPermissionsAsks <= 1) {
					askPermissions();
					return;
				}

				// The warning is skipped while PermissionsHelper reports a system dialog showing;
				// its tag sends the answer to onDialogDonePermissions, which finishes the screen.
				if (PermissionsHelper.isAndroiddialogShowing() == false) {
					permissionsWarningDialog = PermissionsHelper
							.warningFinishAppDialog(
									this,
									this.getResources().getString(
											R.string.permissions_title),
									this.getResources().getString(
											R.string.permissions_basic_not_granted),
									"TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED");
				}
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

	}
}

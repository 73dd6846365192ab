/*
 * Runs a camera barcode scanner screen and routes each result by the "action" extra of the
 * launching intent. onResume builds a new camera manager, then either opens the camera at once or
 * waits for surfaceCreated, and initCamera starts a CaptureActivityHandler that reports decodes
 * back through handleDecode. handleDecodeInternally also takes text typed in a dialog. For action
 * 6 it stores the text in AppConfig.barcode and returns result 1. For action 4 it sends the text
 * over VNC, for action 3 it opens a test screen, and for the remaining values except 5 it looks
 * the barcode up in a spreadsheet and opens a menu screen. Around this the screen manages banner
 * and interstitial ads, a flash mode button and GPS start and stop, and it shares data with other
 * screens through static AppConfig fields such as barcode, excelCols and rowData.
 */
package com.zalnerio.xscanpet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.IntentSource;
import com.google.zxing.client.android.PreferencesActivityZXing30;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.google.zxing.client.android.result.ResultHandler;
import com.google.zxing.client.android.result.ResultHandlerFactory;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.gps.GPSTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

/**
 * This activity opens the camera and scans barcodes. It draws a viewfinder to
 * help the user place the barcode correctly and hands the decoded result on.
 */
@SuppressLint("InlinedApi")
public final class CaptureActivity extends FinishOnInactivityActivity
		implements SurfaceHolder.Callback {
	/**
	 * Built in onCreate and onResume only when the action extra is neither 6 nor 4, and left null
	 * otherwise; onDestroy detaches its listener.
	 */
	public InterstitialAd mInterstitialAd = null;

	/**
	 * Horizontal row that holds the banner ad; onCreate adds it to the adlayout frame.
	 */
	private LinearLayout mLayoutAd = null;

	/**
	 * Banner ad view, which stays null when no banner was created and is reset to null when a full
	 * purchase removes it; each call on it sits in a try block, so a null view only ends up in the
	 * catch.
	 */
	private AdView mAdView = null;
	private static final String TAG = CaptureActivity.class.getSimpleName();

	private static final String[] ZXING_URLS = {
			"http://zxing.appspot.com/scan", "zxing://scan/" };

	/**
	 * Only metadata of these types is copied into the "barcode_metadata" extra; entries of any
	 * other type are dropped.
	 */
	private static final Collection<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = EnumSet
			.of(ResultMetadataType.ISSUE_NUMBER,
					ResultMetadataType.SUGGESTED_PRICE,
					ResultMetadataType.ERROR_CORRECTION_LEVEL,
					ResultMetadataType.POSSIBLE_COUNTRY);

	/**
	 * Replaced by a new instance on every onResume, and its driver is closed in onPause.
	 */
	private com.google.zxing.client.android.camera.CameraManager cameraManager;
	/**
	 * Null while paused; initCamera creates it after the camera opens, and messages sent while it
	 * is null are dropped or stored in savedResultToShow.
	 */
	private CaptureActivityHandler handler;
	/**
	 * Result waiting for a handler to exist; decodeOrStoreSavedBitmap delivers it as a
	 * decode_succeeded message and then clears it.
	 */
	private Result savedResultToShow;
	private ViewfinderView viewfinderView;
	private Result lastResult;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;
	private IntentSource source;

	private String sourceUrl;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	private com.google.zxing.client.android.InactivityTimer inactivityTimer;
	public com.google.zxing.client.android.BeepManager beepManager;
	private ImageButton flash_button;
	private ImageButton config_button;
	private ImageButton key_button;
	private AmbientLightManager ambientLightManager;

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public com.google.zxing.client.android.camera.CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// pre-emptive checks
		try {
			// A negative stage shows the end-of-life screen and calls finish; a positive stage
			// checks the daily licence unless the full app flag is set. Any exception is
			// swallowed, so the scanner screen still opens.
			int live = Ads.getLiveStage(this);
			if (live < 0) {
				Ads.ShowEndOfLiveActivity(this);
				finish();

			} else if (live > 0) {
				if (!AdsConfig.getFullApp(this)) {
					AdsLicences.isTodayLicenceGranted(this);
				}
			}
		} catch (Exception e) {

		}

		Window window = getWindow();
		// Keeps the display on while the camera preview runs.
		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.capture);

		// Stays false until surfaceCreated reports a ready preview surface.
		hasSurface = false;
		inactivityTimer = new com.google.zxing.client.android.InactivityTimer(this);
		beepManager = new com.google.zxing.client.android.BeepManager(this);

		// container for the ad and the buttons
		FrameLayout mainlayout = (FrameLayout) findViewById(R.id.adlayout);

		// Vertical column holding the flash, settings and keyboard buttons with 18 px spacers
		// between them, laid over the adlayout frame.
		LinearLayout layout_buttons = new LinearLayout(this);
		layout_buttons.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params_vlayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		layout_buttons.setLayoutParams(params_vlayout);

		// A 2 dp padding, converted to pixels for this screen's density.
		int pad = AppConfig.dp2pixels(2, this);
		layout_buttons.setPadding(pad, pad, pad, pad);

		LinearLayout.LayoutParams params_button_image = new LinearLayout.LayoutParams(
				AppConfig.dp2pixels(46, this), AppConfig.dp2pixels(38, this));
		params_button_image.gravity = Gravity.LEFT;

		flash_button = new ImageButton(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The icon mirrors the stored front light mode; onResume repeats this check so the icon
		// stays right after the preferences screen.
		if (FrontLightMode.readPref(prefs) == FrontLightMode.AUTO) {
			flash_button.setImageResource(R.drawable.ic_brightness_auto);
		}
		if (FrontLightMode.readPref(prefs) == FrontLightMode.ON) {
			flash_button.setImageResource(R.drawable.ic_flashlight);
		}
		if (FrontLightMode.readPref(prefs) == FrontLightMode.OFF) {
			flash_button.setImageResource(R.drawable.ic_flashlight_off);
		}
		flash_button
				.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		flash_button.setLayoutParams(params_button_image);
		flash_button.setPadding(pad, pad, pad, pad);
		layout_buttons.addView(flash_button);
		ambientLightManager = new AmbientLightManager(this);

		// Each tap moves the stored mode one step in the cycle AUTO to ON to OFF to AUTO, sets the
		// matching icon and then calls PauseAndResume so the camera reopens with the new mode; for
		// example, a stored AUTO becomes ON and shows the flashlight icon.
		flash_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ImageButton ImgButton = (ImageButton) v;
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(v.getContext());
				if (FrontLightMode.readPref(prefs) == FrontLightMode.AUTO) {
					ImgButton.setImageResource(R.drawable.ic_flashlight);
					FrontLightMode.setOn(prefs);
					((CaptureActivity) v.getContext()).PauseAndResume();
				} else if (FrontLightMode.readPref(prefs) == FrontLightMode.ON) {
					ImgButton.setImageResource(R.drawable.ic_flashlight_off);
					FrontLightMode.setOff(prefs);
					((CaptureActivity) v.getContext()).PauseAndResume();
				} else if (FrontLightMode.readPref(prefs) == FrontLightMode.OFF) {
					ImgButton.setImageResource(R.drawable.ic_brightness_auto);
					FrontLightMode.setAuto(prefs);
					((CaptureActivity) v.getContext()).PauseAndResume();
				}
			}
		});

		ImageView emptyView = new ImageView(this);
		// Fixed 18 by 18 pixel spacer with weight 0, so it does not stretch.
		layout_buttons.addView(emptyView, new LinearLayout.LayoutParams(18, 18,
				0));

		config_button = new ImageButton(this);
		config_button.setImageResource(R.drawable.ic_settings);
		config_button
				.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		config_button.setLayoutParams(params_button_image);
		config_button.setPadding(pad, pad, pad, pad);
		layout_buttons.addView(config_button);
		// Opens the ZXing preferences screen with request code 0; if that screen returns result
		// code 11, onActivityResult finishes this one as well.
		config_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setClassName(v.getContext(),
						PreferencesActivityZXing30.class.getName());
				startActivityForResult(intent, 0);

			}
		});

		emptyView = new ImageView(this);
		layout_buttons.addView(emptyView, new LinearLayout.LayoutParams(18, 18,
				0));

		key_button = new ImageButton(this);
		key_button.setImageResource(R.drawable.ic_keyboard);
		key_button
				.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		key_button.setLayoutParams(params_button_image);
		key_button.setPadding(pad, pad, pad, pad);
		layout_buttons.addView(key_button);
		key_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = getResources().getString(
						R.string.scan_search_text);
				String title = getResources().getString(
						R.string.scan_search_title);
				String ok = getResources()
						.getString(R.string.define_filter_button);
				String cancel = getResources().getString(
						R.string.email_button_cancel);

				// The typed text becomes a Result with no raw bytes, points or format, and it is
				// passed on with a null result handler, bitmap and beep manager, so
				// handleDecodeInternally takes each of its resultHandler == null branches.
				final EditText input = new EditText(v.getContext());

				new AlertDialog.Builder(v.getContext()).setTitle(title)
						.setMessage(message).setView(input)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String value = input.getText().toString();
								Result rawResult = new Result(value, null,
										null, null);
								handleDecodeInternally(CaptureActivity.this,
										rawResult, null, null, null);
							}
						}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
			}
		});

		final Button mHelpButton = (Button) findViewById(R.id.help_button);

		// Opens the help screen for failed scans, also with request code 0.
		mHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), CaptureFailsHelp.class);

				startActivityForResult(i, 0);
			}
		});

		// Clears the pending flag that a failed interstitial reload sets in onResume.
		AppConfig.pendingRequestNewInterstitial = false;
		// load the interstitial add.
		int action = getIntent().getIntExtra("action", 6);
		if (action == 6 || action == 4) {
			mInterstitialAd = null;
		} else {
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
		}

		// create the ad container layout
		LinearLayout layadd_h = new LinearLayout(this);
		layadd_h.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params_b = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Places the banner row at the top right of the frame.
		params_b.gravity = Gravity.RIGHT | Gravity.TOP;

		layadd_h.setLayoutParams(params_b);
		mLayoutAd = layadd_h;

		// If ad setup throws, the error is printed and the screen continues without a banner.
		try {
			Ads.initMobileAds(this);
			mAdView = Ads.showAds(this, mLayoutAd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// The ad row is added before the buttons, so the FrameLayout draws the buttons on top of
		// it.
		mainlayout.addView(layadd_h);
		mainlayout.addView(layout_buttons);
	}

	/**
	 * Treats the app as full if either the in-app purchase flag or the ads config flag is set. It
	 * creates a banner only when the app is not full and none exists, attaching it directly to the
	 * adlayout frame, and it hides and destroys an existing banner once the app becomes full.
	 */
	private void checkInAppPurchaseStatus() {
		// remove ADS if full app is purchased.
		boolean full = InAppConfig.getFullPurchasedApp(this);
		boolean fullApp = AdsConfig.getFullApp(this);
		full = full || fullApp;
		boolean viewCreated = (mAdView != null);

		FrameLayout mainlayout = (FrameLayout) findViewById(R.id.adlayout);

		if (!full && !viewCreated) {
			try {
				mAdView = Ads.showAds(this, mainlayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				mAdView.resume();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (full && viewCreated) {
			try {
				mAdView.setVisibility(View.GONE);
				mAdView.destroy();
				mAdView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts GPS only when GPSTools reports it is needed and fine location permission is granted;
	 * onStop ends it whenever that permission is granted.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// init location
		if (GPSTools.gpsNeeded(getApplication().getApplicationContext())
				&& PermissionsHelper.isAccessFineLocationPermissionGranted(this))
			GPSTools.gpsInit(getApplication().getApplicationContext());

	}

	@Override
	public void onStop() {
		if (PermissionsHelper.isAccessFineLocationPermissionGranted(this))
			GPSTools.gpsEnd();

		super.onStop();
	}

	/**
	 * Calls the lifecycle methods directly to close the camera and build it again with the current
	 * preferences. Because the surface still exists, onResume opens the camera at once instead of
	 * waiting for a callback.
	 */
	public void PauseAndResume() {
		onPause();
		onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the inactivity timer, detaches the interstitial listener and destroys the banner;
		// exceptions from the banner, including a null view, are ignored.
		inactivityTimer.shutdown();

		if (mInterstitialAd != null) {
			mInterstitialAd.setAdListener(null);
			mInterstitialAd = null;
			AppConfig.pendingRequestNewInterstitial = false;
		}

		try {
			mAdView.destroy();
			mAdView = null;
		} catch (Exception ex) {

		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The decode handler is stopped and dropped before the camera driver is closed, so
		// decoding ends before the camera it reads from goes away.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();

		ambientLightManager.stop();

		beepManager.close();
		cameraManager.closeDriver();
		// With no surface yet, onResume has installed this callback, and it is removed here so a
		// late surfaceCreated cannot open the camera while the screen is paused.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}

		try {
			mAdView.pause();
		} catch (Exception ex) {

		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshes the ads and purchase state, builds the camera manager, applies orientation and
		// beep preferences, then opens the camera or waits for the surface and finally applies the
		// saved scan area.
		super.onResume();

		try {
			mAdView.resume();
		} catch (Exception ex) {

		}

		try {
			checkInAppPurchaseStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// load the interstitial add.
		int action = getIntent().getIntExtra("action", 6);
		if (action == 6 || action == 4) {
			mInterstitialAd = null;
		} else {
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
		}

		// When Ads allows it, the interstitial is shown and the display is recorded. After it
		// closes a new one is requested, and if that request throws, pendingRequestNewInterstitial
		// is set.
		if (Ads.canShowInsterticial(mInterstitialAd, getBaseContext())) {
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					try {
						super.onAdClosed();
						mInterstitialAd = Ads.requestNewInterstitial(
								getBaseContext(), mInterstitialAd);
					} catch (Exception e) {
						AppConfig.pendingRequestNewInterstitial = true;
						e.printStackTrace();
					}
				}
			});

			try {
				Ads.intersticialWasShown(getBaseContext());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			mInterstitialAd.show();
		}

		// set flash button icon
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (FrontLightMode.readPref(prefs) == FrontLightMode.AUTO) {
			flash_button.setImageResource(R.drawable.ic_brightness_auto);
		}
		if (FrontLightMode.readPref(prefs) == FrontLightMode.ON) {
			flash_button.setImageResource(R.drawable.ic_flashlight);
		}
		if (FrontLightMode.readPref(prefs) == FrontLightMode.OFF) {
			flash_button.setImageResource(R.drawable.ic_flashlight_off);
		}

		// Must be created before initCamera, the viewfinder, the ambient light manager and the
		// scan area below use it.
		cameraManager = new com.google.zxing.client.android.camera.CameraManager(
				getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);

		// Cleared so that initCamera builds a fresh handler for the new camera manager.
		handler = null;
		lastResult = null;

		// With the preference on, which is the default, the screen is locked to its current
		// orientation; otherwise it follows the sensor within landscape.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"ZXing30_preferences_orientation", true)) {
			setRequestedOrientation(getCurrentOrientation());
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		beepManager.updatePrefs();
		ambientLightManager.start(cameraManager);

		inactivityTimer.onResume();

		// Resets the decode settings so the new handler uses no explicit formats or character set.
		source = IntentSource.NONE;
		decodeFormats = null;
		characterSet = null;

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}

		// set the scan bounds
		CaptureActivityResizableArea resizable = (CaptureActivityResizableArea) findViewById(R.id.resizable_area);
		// If any of the four stored edges is zero or negative, all four come from the default
		// rectangle. The framing size counts both edges, so left 100 and right 399 give a width of
		// 300. Note that setArea takes its arguments in left, right, bottom, top order.
		try {

			int top = AppConfig.getActiveScanAreaTop(this);
			int bottom = AppConfig.getActiveScanAreaBottom(this);
			int left = AppConfig.getActiveScanAreaLeft(this);
			int right = AppConfig.getActiveScanAreaRight(this);

			if ((left <= 0) || (right <= 0) || (top <= 0) || (bottom <= 0)) {
				Rect r = CameraManager.getDefaultRect(this);
				left = r.left;
				right = r.right;
				top = r.top;
				bottom = r.bottom;
			}

			resizable.setArea(left, right, bottom, top);
			resizable.setCameraManager(cameraManager);
			cameraManager.setManualFramingRect(right - left + 1, bottom - top
					+ 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns the current display rotation into a fixed orientation constant so that requesting it
	 * locks the screen where it is. For example, a landscape configuration at ROTATION_270 gives
	 * REVERSE_LANDSCAPE, and a portrait configuration at ROTATION_180 gives REVERSE_PORTRAIT.
	 */
	public int getCurrentOrientation() {
		final int rotation = getWindowManager().getDefaultDisplay()
				.getRotation();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Result code 11 from any child screen, whatever the request code, closes the scanner too.
		if (resultCode == 11) {
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Without a handler the given result is stored, replacing any earlier one even with null. With
	 * a handler, a non-null result replaces the stored one, the stored result is sent as
	 * decode_succeeded, and the slot is cleared. initCamera calls this with nulls to flush a
	 * result stored before the handler existed.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		// the bitmap is unused
		if (handler == null) {
			savedResultToShow = result;
		} else {
			if (result != null) {
				savedResultToShow = result;
			}
			if (savedResultToShow != null) {
				Message message = Message.obtain(handler,
						R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG,
					"*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// The flag keeps a repeated callback from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume installs the callback and waits for a new surface.
		hasSurface = false;
	}

	/**
	 * Size changes need no action here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param scaleFactor
	 *            amount by which thumbnail was scaled
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		// Marks user activity and records the result. Only a result that comes with a bitmap, from
		// a live scan, gets the beep, the drawn points and the hand-off to handleDecodeInternally;
		// without a bitmap nothing further happens.
		inactivityTimer.onActivity();
		lastResult = rawResult;
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
				this, rawResult);

		boolean fromLiveScan = (barcode != null);

		if (fromLiveScan) {
			// beep/vibrate and draw on the image, then handle the result
			beepManager.playBeepSoundAndVibrate();
			drawResultPoints(barcode, scaleFactor, rawResult);
			handleDecodeInternally(this, rawResult, resultHandler, barcode,
					beepManager);
		}

	}

	/**
	 * Superimpose a line for 1D or dots for 2D to highlight the key features of
	 * the barcode.
	 * 
	 * @param barcode
	 *            A bitmap of the captured image.
	 * @param scaleFactor
	 *            amount by which thumbnail was scaled
	 * @param rawResult
	 *            The decoded results which contains the points to draw.
	 */
	private void drawResultPoints(Bitmap barcode, float scaleFactor,
			Result rawResult) {
		// Two points are joined by a line of width 4. Four points on a UPC-A or EAN-13 result
		// become two lines, and any other count becomes dots of width 10. Every coordinate is
		// multiplied by scaleFactor, so a point at (50, 20) with a factor of 0.5 is drawn at (25,
		// 10).
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.result_points));
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
			} else if (points.length == 4
					&& (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult
							.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
				// Hacky special case -- draw two lines, for the barcode and
				// metadata
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
				drawLine(canvas, paint, points[2], points[3], scaleFactor);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					if (point != null) {
						canvas.drawPoint(scaleFactor * point.getX(),
								scaleFactor * point.getY(), paint);
					}
				}
			}
		}
	}

	/**
	 * Draws nothing if either end point is null.
	 */
	private static void drawLine(Canvas canvas, Paint paint,
			ResultPoint a, ResultPoint b, float scaleFactor) {
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
					scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
		}
	}

	// Shows the error message as a long toast.
	private static void toastError(Activity activity, int msgId) {
		String error_msg = activity.getResources().getString(msgId);
		Toast.makeText(activity, error_msg, Toast.LENGTH_LONG).show();
		Toast.makeText(activity, error_msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the index of the first entry in the string array that equals str exactly, or -1 if
	 * none does; for example, a match on the third entry gives 2.
	 */
	public static int getPosInArray(Activity a, String str, int stringArrayId) {
		String[] strings = a.getResources().getStringArray(stringArrayId);
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].equals(str)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shows managed dialog 1 through the deprecated showDialog API, and any exception is ignored.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void stopTasksAndRunNewSession() {
		try {
			showDialog(1);

		} catch (Exception e) {

		}
	}

	/**
	 * Static so that other activities can route a result; it reads the action from the given
	 * activity's intent, where a missing extra means 1. A null resultHandler means the raw text is
	 * used without display formatting.
	 */
	public static void handleDecodeInternally(Activity activity,
			Result rawResult, ResultHandler resultHandler, Bitmap barcode,
			com.google.zxing.client.android.BeepManager beepManager) {

		Context ctx = activity.getApplicationContext();

		// 3 = test read, 4 = send by WIFI, 6 = return the barcode
		int action = activity.getIntent().getIntExtra("action", 1);

		// Counts a tick for the ads logic and opens NullActivity.
		if (action == 5) {
			Ads.incTicks(activity);
			String barcode_second_action = AppConfig.getWifiSend(activity);
			int posact = CaptureActivity.getPosInArray(activity,
					barcode_second_action, R.array.wifi_send_options);

			Intent send_ir = new Intent(
					activity.getBaseContext(), NullActivity.class);
			activity.startActivity(send_ir);

		} else if (action == 4) { // WIFI send
			// Sends the text over VNC, then a suffix chosen by the saved option's position in
			// wifi_send_options: 0 sends nothing, 1 Enter, 2 Tab, 3 a space, and -1 (not found)
			// sends nothing. Any exception shows a toast, and NullActivity opens in every case.
			Ads.incTicks(activity);

			String barcode_second_action = AppConfig.getWifiSend(activity);
			int posact = CaptureActivity.getPosInArray(activity,
					barcode_second_action, R.array.wifi_send_options);

			try {
				if (resultHandler == null) {
					VNCManager.sendString(rawResult.getText());
				} else {
					VNCManager
							.sendString(AppConfig.BarcodePostProcessing(
									activity, resultHandler.getDisplayContents()
											.toString(), rawResult
											.getBarcodeFormat().toString()));
				}

				switch (posact) {
				case 0:
					break;
				case 1:
					VNCManager.sendCharENTER();
					break;
				case 2:
					VNCManager.sendCharTAB();
					break;
				case 3:
					VNCManager.sendString(" ");
					break;
				}
			} catch (Exception ex) {
				toastError(activity, R.string.error_no_wifi_trans);
			}

			Intent send_vnc = new Intent(activity.getBaseContext(),
					NullActivity.class);
			activity.startActivity(send_vnc);
		} else if (action == 6) {
			// The text goes back through the static AppConfig.barcode field; the caller gets
			// result code 1 and reads that field after this activity finishes.
			AppConfig.barcode = "";
			if (resultHandler == null) {
				AppConfig.barcode = rawResult.getText();
			} else {
				AppConfig.barcode = AppConfig.BarcodePostProcessing(activity,
						resultHandler.getDisplayContents().toString(),
						rawResult.getBarcodeFormat().toString());
			}

			activity.setResult(1);
			activity.finish();
		} else {
			Intent intent;
			ExcelHelper excelH = null;

			// Action 3 opens the test read screen directly; every other action reaching here
			// searches the spreadsheet first.
			if (action == 3) {
				intent = new Intent(activity.getBaseContext(),
						TestReadActivity.class);
			} else {

				try {
					// In additive mode the template file is opened, otherwise the current file;
					// both are looked up under "scanpet" in public external storage.
					if (!AppConfig.getAdditiveMode(activity)) {
						excelH = new ExcelFactory().createExcelHelper(ExternalStoragePublicData
								.getFile(
										"scanpet",
										AppConfig.getFichActual(activity)));
					} else {
						excelH = new ExcelFactory()
								.createExcelHelper(ExternalStoragePublicData
										.getFile("scanpet", AppConfig
												.getFichPlantilla(activity)));
					}

					// If no column of barcode type is defined, the column list is built once and
					// searched again; if there is still none, a toast is shown and no screen
					// opens.
					String barcodeColumn = getColBarCode(activity);

					if (barcodeColumn == null) {
						AppConfig.createExcelCols(activity);
						barcodeColumn = getColBarCode(activity);
					}

					if (barcodeColumn == null) {
						toastError(activity, R.string.error_nobarcode_defined);
						return;
					} else {

						String toSearch = "";

						if (resultHandler == null) {
							toSearch = AppConfig.BarcodePostProcessing(
									activity, rawResult.getText(), "");

						} else {
							toSearch = AppConfig.BarcodePostProcessing(
									activity, resultHandler
											.getDisplayContents().toString(),
									rawResult.getBarcodeFormat().toString());

						}

						// Searches the barcode column between the configured first and last rows.
						// A negative position means not found and opens menu 1003 with a beep. A
						// match opens menu 1004 with the row position and first loads that row's
						// values into AppConfig.rowData.
						int CellPos = excelH.findCellUntilEmpty(toSearch,
								barcodeColumn,
								new Integer(AppConfig.getFilaInicio(activity)),
								new Integer(AppConfig.getFilaFin(activity)));
						if (CellPos < 0) {
							intent = new Intent(
									activity.getBaseContext(),
									MenuOptionActivity.class);
							intent.putExtra("menu_position", 1003);
							intent.putExtra("ITEM_FORM_BEEP", true);

						} else {
							intent = new Intent(
									activity.getBaseContext(),
									MenuOptionActivity.class);
							intent.putExtra("menu_position", 1004);
							intent.putExtra("excel_pos", CellPos);
							intent.putExtra("ITEM_FORM_BEEP", false);

							try {
								setColumnsValues(excelH, CellPos, ctx);
							} catch (Exception ex) {
								ex.printStackTrace();
								toastError(activity,
										R.string.error_openexcelfailed);
								return;
							}
						}

					}

				} catch (Exception ex) {
					ex.printStackTrace();
					toastError(activity, R.string.error_openexcelfailed);
					return;
				}

				// Closes the spreadsheet only on the paths that reach this point.
				if (excelH != null) {
					excelH.closeExcel();
				}
			}

			// These extras go to both the test screen and the menu screen.
			intent.putExtra("excel_file", AppConfig.getFichActual(activity
					.getApplicationContext()));
			intent.putExtra("excel_edit_mode", 0);
			intent.putExtra("action", action);

			// Typed input has no format or type, so those extras are empty strings and only the
			// post-processed text is sent.
			if (resultHandler == null) {
				intent.putExtra("barcode_format", "");
				intent.putExtra("barcode_type", "");
				intent.putExtra("barcode_contents", AppConfig
						.BarcodePostProcessing(activity, rawResult.getText(),
								""));
			} else {
				intent.putExtra("barcode_format", rawResult.getBarcodeFormat()
						.toString());
				intent.putExtra("barcode_type", resultHandler.getType()
						.toString());
				intent.putExtra("barcode_contents", AppConfig
						.BarcodePostProcessing(
								activity,
								resultHandler.getDisplayContents().toString(),
								rawResult.getBarcodeFormat().toString()));
			}

			// Show any metadata we might have.
			Map<ResultMetadataType, Object> metadata = rawResult
					.getResultMetadata();

			// Displayable metadata values are joined with newlines and the trailing one is
			// removed, so two values A and B become "A\nB". With no displayable value the extra is
			// empty, and with null metadata the extra is not set.
			if (metadata != null) {
				StringBuilder metadataText = new StringBuilder(20);
				for (Map.Entry<ResultMetadataType, Object> entry : metadata
						.entrySet()) {
					if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
						metadataText.append(entry.getValue()).append('\n');
					}
				}

				if (metadataText.length() > 0) {
					metadataText.setLength(metadataText.length() - 1);
					intent.putExtra("barcode_metadata",
							metadataText.toString());
				} else {
					intent.putExtra("barcode_metadata", "");
				}
			}

			// Request code 0, so a result code of 11 from the opened screen also finishes this
			// one.
			activity.startActivityForResult(intent, 0);
		}
	}

	/**
	 * Walks AppConfig.excelCols for the first column whose data type equals the barcode type
	 * string and returns its spreadsheet column. It returns null when the list ends without a
	 * match or when any exception occurs, for example with a null list.
	 */
	public static String getColBarCode(Activity activity) {
		for (int i = 0;; i++) {
			try {
				if (i >= AppConfig.excelCols.size()) {
					return null;
				}
				ColumnVO vo = (ColumnVO) AppConfig.excelCols.get(i);
				if (vo.getData_type().equals(
						activity.getResources().getString(
								R.string.db_type_barcode))) {
					return vo.getExcel_col();
				}
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * Replaces AppConfig.rowData with one cell value per entry of AppConfig.excelCols, in the same
	 * order, read from row CellPos. An exception propagates and leaves rowData only partly filled.
	 */
	public static void setColumnsValues(ExcelHelper excelH, int CellPos,
			Context ctx) throws Exception {
		AppConfig.rowData = new ArrayList<>();
		for (int i = 0; i < AppConfig.excelCols.size(); i++) {

			AppConfig.rowData.add(excelH.getCellValue(
					AppConfig.excelCols.get(i).getExcel_col(), CellPos, ctx));

		}
	}

	/**
	 * Dropped when there is no handler; a positive delay posts the message after that many
	 * milliseconds, and zero or less sends it at once.
	 */
	private void sendReplyMessage(int id, Object arg, long delayMS) {
		if (handler != null) {
			Message message = Message.obtain(handler, id, arg);
			if (delayMS > 0L) {
				handler.sendMessageDelayed(message, delayMS);
			} else {
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Needs a non-null holder and returns early if the camera is already open. It opens the
	 * driver, creates the handler, which starts the preview, and then flushes any stored result.
	 * An IOException or RuntimeException shows a dialog that finishes the activity.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			Log.w(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// Creating the handler starts the preview, which can also throw a
			// RuntimeException.
			if (handler == null) {
				handler = new CaptureActivityHandler(this, decodeFormats,
						decodeHints, characterSet, cameraManager);
			}
			decodeOrStoreSavedBitmap(null, null);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			displayFrameworkBugMessageAndExit();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			displayFrameworkBugMessageAndExit();
		}
	}

	@SuppressWarnings("deprecation")
	private void displayFrameworkBugMessageAndExit() {
		// The same finishing listener is used for the OK button and for cancel, so either way the
		// screen closes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.msg_camera_framework_bug));
		builder.setPositiveButton(R.string.firsttime_button_ok,
				new com.google.zxing.client.android.FinishListener(this));
		builder.setOnCancelListener(new com.google.zxing.client.android.FinishListener(this));
		builder.show();
	}

	/**
	 * Asks the handler to restart the preview after the delay; this does nothing while the handler
	 * is null.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	/**
	 * Needs viewfinderView, which is set in onResume.
	 */
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

}

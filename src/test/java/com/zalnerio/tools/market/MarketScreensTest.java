package com.zalnerio.tools.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.WifiScannerFragment;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.XScanPetMainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase screens stay as the code has them: with the first commit's AdsConfig switches no ad
 * shows and no check closes a screen; the buy menu refuses a wrong unlock code and, with no store
 * to bind, sends the user to the store page. No unlock key is made here.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {

	private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=com.zalnerio.xscanpet";

	private static void idle() {
		// Runs the tasks posted to the main looper, so dialogs, toasts and clicks take effect
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MarketBuyMenuActivity openBuyMenu() {
		// every unresolvable intent fails as on a device: here there is no store app
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		return Robolectric.buildActivity(MarketBuyMenuActivity.class).setup().get();
	}

	private static String lastToast() {
		// This toast uses a custom view, so its text is read from the toast_message field.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText()
				.toString();
	}

	private static void typeUnlockCode(String code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void noAdShowsAndNoCheckClosesAScreen() {
		XScanPetMainActivity home = XScanPetMainActivityTest.start();
		// No ad view was added to the ad container.
		assertEquals(0, ((LinearLayout) home.findViewById(R.id.adlayout)).getChildCount());
		assertEquals("", home.getActionBar().getSubtitle());

		// Files and Wi-Fi ask Ads.checkPurchaseActivity before they show
		NavigationDrawerBaseActivity files = XScanPetMainActivityTest.pickRow(home, 4);
		assertTrue(XScanPetMainActivityTest.content(files) instanceof FileFragment);
		NavigationDrawerBaseActivity wifi = XScanPetMainActivityTest.pickRow(home, 5);
		assertTrue(XScanPetMainActivityTest.content(wifi) instanceof WifiScannerFragment);
		assertTrue(XScanPetMainActivityTest.content(wifi).isVisible());
		// None of the three screens closed or sent the user on to another screen.
		for (NavigationDrawerBaseActivity a : new NavigationDrawerBaseActivity[] { home, files, wifi }) {
			assertFalse(a.isFinishing());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void buyWithNoStoreToBindOpensTheStorePage() {
		// The test relies on in-app purchase being off.
		assertFalse(InAppConfig.inapppurchaseActive);
		// a browser, but no store app
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// Only the browser resolves the store page, so opening it succeeds.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_PAGE)), browser);

		MarketBuyMenuActivity buy = openBuyMenu();
		buy.findViewById(R.id.market_buymenu_android).performClick();
		assertEquals(PLAY_PAGE, shadowOf(buy).getNextStartedActivity().getDataString());
		assertTrue(buy.isFinishing());
		// 0 is RESULT_CANCELED: leaving for the store page is not a purchase.
		assertEquals(0, shadowOf(buy).getResultCode());
		assertFalse(InAppConfig.getFullPurchasedApp(buy));
	}

	@Test
	public void aWrongUnlockCodeIsRefusedAndNoStoreAtAllIsSaid() {
		MarketBuyMenuActivity buy = openBuyMenu();
		// A fixed device id, so the unlock check reads a known value rather than the environment's
		// default.
		android.provider.Settings.Secure.putString(buy.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		// long press on back, or the menu item: the unlock prompt
		buy.findViewById(R.id.market_buymenu_back).performLongClick();
		// First a numeric but wrong code, then a non-numeric one below.
		typeUnlockCode("-1");
		assertEquals(buy.getString(R.string.market_buy_dialog_no_appfull), lastToast());
		shadowOf(buy).clickMenuItem(R.id.market_unlock);
		typeUnlockCode("not a code");
		assertEquals(buy.getString(R.string.market_buy_dialog_no_appfull), lastToast());
		assertFalse(AdsConfig.getFullApp(buy));
		assertFalse(buy.isFinishing());

		// neither a store app nor a browser: the code says so and stays
		buy.findViewById(R.id.market_buymenu_android).performClick();
		// This test registered no intent, so with checkActivities on the start fails and a
		// plain-text toast is shown.
		assertEquals(buy.getString(R.string.market_nomarket_installed), ShadowToast.getTextOfLatestToast());
		assertFalse(buy.isFinishing());
	}
}

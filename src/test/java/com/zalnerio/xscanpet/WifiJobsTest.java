/*
 * Robolectric tests of the Wi-Fi wedge screen against a local LoopbackVncServer. connect() writes
 * host, port, password and suffix key into preferences, opens drawer row 5 and presses Connect.
 * The tests then read the status line, the latest toast and the text the server recorded as typed.
 * Results arrive over time, so await runs the main looper until the progress overlay hides or the
 * scanner starts NullActivity. The camera reads the PNG named by the xscanpet.camera.picture
 * system property, which showToCamera sets and tearDown clears.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zalnerio.stubs.vnc.LoopbackVncServer;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.vnc.VNCManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * The Wi-Fi wedge (drawer row 5): the codes scanned are typed on the PC through its VNC server,
 * here the loopback stand-in {@link LoopbackVncServer}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiJobsTest {

	/**
	 * The password the server accepts. "wrong" in the password test differs from it.
	 */
	private static final String PASSWORD = "s3cret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new server per test, so getTyped only holds what that test sent.
	 */
	private LoopbackVncServer server;

	@Before
	public void setUp() throws Exception {
		server = new LoopbackVncServer(PASSWORD);
		// The static AppConfig Wi-Fi state is reset to 0 and false before each test.
		AppConfig.wifiStatus = 0;
		AppConfig.wifiCon = false;
		// the phone is on a Wi-Fi network
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@After
	public void tearDown() throws Exception {
		// Closes the client connection before the server, and drops the camera picture property so
		// it cannot reach another test.
		VNCManager.closeConnection();
		System.clearProperty("xscanpet.camera.picture");
		server.close();
	}

	@Test
	public void scannedCodesAreTypedOnThePc() throws Exception {
		NavigationDrawerBaseActivity activity = connect(server.getPort(), PASSWORD, "ENTER");
		assertEquals(activity.getString(R.string.vnc_ok), statusText(activity));

		activity.findViewById(R.id.scan_wifi).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		// The scan button starts CaptureActivity with action 4, and the scanner is built from that
		// intent.
		assertEquals(4, scan.getIntExtra("action", 0));
		ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
		CaptureActivity capture = scanner.get();

		// the camera sees the first code; its surface comes up
		showToCamera("WIFI-0001");
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// surfaceCreated is called by hand to bring the surface up. Each read code then ends with
		// the scanner starting NullActivity.
		capture.surfaceCreated(preview.getHolder());
		awaitNullActivity(capture);
		// back from NullActivity, the scanner reads the next code
		showToCamera("WIFI-0002");
		// Pausing and resuming makes the scanner read again, now seeing the second picture.
		scanner.pause().resume();
		awaitNullActivity(capture);
		scanner.pause().stop().destroy();

		// A second click on Connect disconnects, and the status turns to no_connect.
		activity.findViewById(R.id.connect_wifi).performClick();
		awaitUnlocked(activity);
		assertEquals(activity.getString(R.string.no_connect), statusText(activity));
		assertTrue(server.awaitSessionsEnded(1, 5000));
		// With suffix ENTER each code arrives followed by a newline, in scan order.
		assertEquals("WIFI-0001\nWIFI-0002\n", server.getTyped());
	}

	@Test
	public void wrongPasswordShowsItsMessage() throws Exception {
		NavigationDrawerBaseActivity activity = connect(server.getPort(), "wrong", "TAB");
		// The toast text is the password error message followed by "= " and further text.
		assertTrue(lastToast().startsWith(activity.getString(R.string.vnc_error_password_ko) + "= "));
		assertEquals(activity.getString(R.string.vnc_fail), statusText(activity));
		assertEquals("", server.getTyped());
		// the screen draws: Connect on its background, the disabled scan button on btn_black
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void unreachablePortShowsItsMessage() throws Exception {
		int closedPort;
		// The OS picks a free port, and the socket is closed on leaving the try, so nothing
		// listens there when connect() runs.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		NavigationDrawerBaseActivity activity = connect(closedPort, PASSWORD, "ENTER");
		assertTrue(lastToast().startsWith(activity.getString(R.string.vnc_error_connection) + "= "));
		assertEquals(activity.getString(R.string.vnc_fail), statusText(activity));
	}

	/** Wi-Fi settings pointing at the loopback server, then row 5 and a click on Connect. */
	private NavigationDrawerBaseActivity connect(int port, String password, String suffix) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("wifi_host", server.getHost()).putString("wifi_port", "" + port)
				.putString("wifi_pwd", password).putString("wifi_send", suffix).commit();
		NavigationDrawerBaseActivity activity = XScanPetMainActivityTest.pickRow(XScanPetMainActivityTest.start(), 5);
		XScanPetMainActivityTest.content(activity);
		activity.findViewById(R.id.connect_wifi).performClick();
		awaitUnlocked(activity);
		return activity;
	}

	private static String statusText(NavigationDrawerBaseActivity activity) {
		return ((TextView) activity.findViewById(R.id.connection_title)).getText().toString();
	}

	private static String lastToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText()
				.toString();
	}

	/** A picture of a Code 128 barcode in the middle, where the camera stand-in reads it. */
	private void showToCamera(String code) throws Exception {
		BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 320, 120);
		Bitmap picture = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		// Centres the matrix: for a 320 x 120 matrix, left = (640 − 320) / 2 = 160 and top = (940
		// − 120) / 2 = 410.
		int left = (640 - m.getWidth()) / 2, top = (940 - m.getHeight()) / 2;
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					picture.setPixel(left + x, top + y, Color.BLACK);
		File png = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The path is handed over as a system property, and tearDown removes it.
		System.setProperty("xscanpet.camera.picture", png.getAbsolutePath());
	}

	private static void awaitNullActivity(CaptureActivity capture) throws Exception {
		await(() -> shadowOf(capture).peekNextStartedActivity() != null);
		// The started intent is checked and also taken off the queue, so the next await waits for
		// a new start.
		assertEquals(NullActivity.class.getName(),
				shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
	}

	private static void awaitUnlocked(NavigationDrawerBaseActivity activity) throws Exception {
		// The screen counts as unlocked once the network progress overlay is no longer visible.
		await(() -> activity.findViewById(R.id.progressContainer_netmenu).getVisibility() != View.VISIBLE);
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked at least once, after an idle. Between checks the thread sleeps
		// 20 ms, and past 10000 ms the loop fails with an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}
}

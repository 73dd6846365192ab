/*
 * Robolectric tests that start the launcher activity and click each drawer row, checking which
 * dialog, started activity or content fragment results. Its public static helpers (freshProcess,
 * start, pickRow, content) are also used by the cloud job tests, which call them in that order:
 * reset the process state, start the launcher, pick a row, then read the fragment the picked
 * screen shows. pickRow follows a click into a MenuOptionActivity only when the click started one,
 * so the row tests read either the new screen or the intent still queued on the launcher.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.NavigationDrawer.DrawerItem;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.cloud.CloudMenuFragment;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start: the launcher's home screen, and each drawer row picked from it.
 * {@link #startShowsTheHomeScreen()} is also the README's start command: it prints what the screen
 * shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XScanPetMainActivityTest {

	/**
	 * What a new process starts without: the app's shared state, and the paths it fixed from an
	 * earlier test's storage (each test has its own), pointed at this test's storage.
	 */
	public static void freshProcess() {
		// The AppConfig fields are static, so without this reset one test's columns, conditions,
		// row data and barcode would carry over into the next test in the same JVM.
		AppConfig.excelCols = null;
		AppConfig.rowCond = null;
		AppConfig.colCond = null;
		AppConfig.rowData = null;
		AppConfig.barcode = "";
		// Storage is marked mounted before checkBasicPath runs, so the path on the next line is
		// taken from this test's storage.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// BASIC_PATH is a static field, so it is overwritten by reflection with this test's base
		// path plus a trailing slash.
		ReflectionHelpers.setStaticField(ExternalStoragePublicData.class, "BASIC_PATH",
				ExternalStoragePublicData.checkBasicPath() + "/");
		// FileProvider keeps a static cache of its path mappings; clearing it makes the next
		// lookup build them again for this test's storage.
		ReflectionHelpers.<Map<?, ?>> getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
	}

	/** Starts the launcher on a device whose external storage is mounted. */
	public static XScanPetMainActivity start() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start, resume and visible, so its drawer and
		// content are in place when it is returned.
		ActivityController<XScanPetMainActivity> c = Robolectric.buildActivity(XScanPetMainActivity.class);
		c.setup();
		return c.get();
	}

	/**
	 * Picks a drawer row as a user does: a click on that row of the drawer list. Returns the activity
	 * that shows the row's screen: the MenuOptionActivity the click started, else the one clicked.
	 */
	public static NavigationDrawerBaseActivity pickRow(NavigationDrawerBaseActivity activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.left_drawer);
		// The row view comes from the adapter with no view to reuse, so it can be built even when
		// the list has not been laid out.
		View rowView = list.getAdapter().getView(row, null, list);
		// performItemClick hands this view, position and id to the list's item click listener, as
		// a tap on the row would.
		list.performItemClick(rowView, row, list.getAdapter().getItemId(row));
		// Idling the main looper runs the work the click posted, such as fragment transactions or
		// the drawer closing, before the started intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// peek leaves the intent queued, so when it is not for MenuOptionActivity a caller can
		// still take it with getNextStartedActivity.
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started == null || !new ComponentName(activity, MenuOptionActivity.class).equals(started.getComponent()))
			return activity;
		// The intent is taken off the queue so a later getNextStartedActivity does not return it
		// again.
		shadowOf(activity).getNextStartedActivity();
		// The screen is built from the same intent, so the extras the row set choose what
		// MenuOptionActivity shows.
		MenuOptionActivity screen = Robolectric.buildActivity(MenuOptionActivity.class, started).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return screen;
	}

	/**
	 * Runs committed but unexecuted transactions first, so a fragment just added is found; returns
	 * null when content_frame holds no fragment.
	 */
	public static Fragment content(NavigationDrawerBaseActivity activity) {
		activity.getFragmentManager().executePendingTransactions();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void startShowsTheHomeScreen() throws Exception {
		XScanPetMainActivity activity = start();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Resource names of the expected drawer labels, in row order; the index is the row number
		// the other tests pass to pickRow.
		String[] rows = { "app_name", "new_pet", "cont_pet", "cloud_pet", "fich_pet", "chapter_wifi", "chaper_columns",
				"config_pet" };
		assertEquals(rows.length, drawer.getAdapter().getCount());

		StringBuilder screen = new StringBuilder("Title: " + activity.getActionBar().getTitle() + "\nDrawer rows:\n");
		for (int i = 0; i < rows.length; i++) {
			String label = ((DrawerItem) drawer.getAdapter().getItem(i)).getItemName();
			// Each label is looked up by resource name through getIdentifier, so the check holds
			// in whatever locale the test runs; a name with no resource gives id 0 and getString
			// throws.
			assertEquals(activity.getString(activity.getResources().getIdentifier(rows[i], "string",
					activity.getPackageName())), label);
			screen.append("  ").append(i).append(": ").append(label).append('\n');
		}
		screen.append("Texts on screen:\n");
		// Only visible views under content_frame are walked, so texts of hidden or gone views stay
		// out of the printed report.
		appendTexts(activity.findViewById(R.id.content_frame), screen);
		System.out.println(screen);
		assertTrue(screen.toString().contains(activity.getString(R.string.new_pet)));

		// the screenshot shows the drawer open, with its rows
		((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
		View root = activity.getWindow().getDecorView();
		// No real window lays out the views here, so the decor view is measured and laid out at
		// exactly 480 by 800, the same size as the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory of the test run.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE cuts off its whole subtree, and
	 * TextViews with empty text are skipped.
	 */
	private static void appendTexts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				appendTexts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void row1AsksForTheNewFileName() {
		XScanPetMainActivity activity = start();
		// Row 1 opens a dialog on the launcher itself instead of starting another activity, so the
		// launcher's own fragment manager is searched.
		pickRow(activity, 1);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(NavigationDrawerBaseActivity.TAG_DIALOG_NEWFILE);
		assertNotNull(dialog);
		// getDialog is set once the DialogFragment has been shown, and isShowing confirms it is on
		// screen.
		assertTrue(dialog.getDialog().isShowing());
	}

	@Test
	public void row2StartsTheScannerOnTheCurrentFile() {
		XScanPetMainActivity activity = start();
		pickRow(activity, 2);
		// pickRow left this intent queued because it is not for MenuOptionActivity, so it is taken
		// here.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void row3ShowsTheCloudMenu() {
		NavigationDrawerBaseActivity screen = pickRow(start(), 3);
		assertTrue(screen instanceof MenuOptionActivity);
		assertTrue(content(screen) instanceof CloudMenuFragment);
		assertTrue(content(screen).isVisible());
	}

	@Test
	public void row4ShowsTheFileList() {
		NavigationDrawerBaseActivity screen = pickRow(start(), 4);
		assertTrue(screen instanceof MenuOptionActivity);
		assertTrue(content(screen) instanceof FileFragment);
		assertTrue(content(screen).isVisible());
	}

	@Test
	public void row5ShowsTheWifiScanner() {
		NavigationDrawerBaseActivity screen = pickRow(start(), 5);
		assertTrue(screen instanceof MenuOptionActivity);
		assertTrue(content(screen) instanceof WifiScannerFragment);
		assertTrue(content(screen).isVisible());
	}

	@Test
	public void row6ShowsTheColumns() {
		NavigationDrawerBaseActivity screen = pickRow(start(), 6);
		assertTrue(screen instanceof MenuOptionActivity);
		assertTrue(content(screen) instanceof ColumnEditFragment);
		assertTrue(content(screen).isVisible());
	}

	@Test
	public void row7OpensTheSettings() {
		XScanPetMainActivity activity = start();
		pickRow(activity, 7);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesHeaders.class.getName(), started.getComponent().getClassName());
		// Building the settings activity from the started intent checks that it comes up without
		// throwing.
		Robolectric.buildActivity(PreferencesHeaders.class, started).setup();
	}
}

/*
 * Robolectric tests that run the app's Google Drive jobs from the launcher against a
 * LoopbackDriveServer serving a temporary folder, whose scanpet/ directory stands for the app's
 * Drive files. Each test writes files with local() into device storage or with remote() into the
 * server folder, drives the UI through the drawer, the cloud menu's Drive card, the file list's
 * popup menus, confirmation dialogs and the photo mode list, and then compares the bytes on both
 * sides. The jobs are awaited by polling, with the main looper drained on each pass, until the
 * expected toast or list shows. setUp must run before any helper, and the screen field must be set
 * by a pickRow call before the helpers that read it.
 */
package com.zalnerio.xscanpet.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnerio.stubs.gdrive.LoopbackDriveServer;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.PreferencesCloudFragment;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.XScanPetMainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Google Drive jobs, run from the start against the loopback Drive server. A run starts linked:
 * the Google account is on the device, its name is stored as the account picker leaves it, and
 * GET_ACCOUNTS is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {

	/**
	 * One account name serves as the device account, the stored Drive user and the account
	 * picker's result.
	 */
	private static final String USER = "user@example.com";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LoopbackDriveServer server;
	private XScanPetMainActivity activity;
	/** The screen the last drawer row picked from the start shows. */
	private NavigationDrawerBaseActivity screen;

	@Before
	public void setUp() throws Exception {
		// The server serves files from this temporary folder, which cloud() resolves paths under.
		server = LoopbackDriveServer.start(tmp.newFolder("drive"));
		// Set before the launcher starts and cleared in tearDown, so other test classes run in the
		// same JVM do not see it.
		System.setProperty("xscanpet.drive.rootUrl", server.getRootUrl());
		// The reset runs before start, so the launcher comes up without the static state and
		// storage paths of an earlier test.
		XScanPetMainActivityTest.freshProcess();
		activity = XScanPetMainActivityTest.start();
		// The account is added with the com.google type so it is on the device when the app looks
		// for it.
		shadowOf(AccountManager.get(activity)).addAccount(new Account(USER, "com.google"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The user is stored after the launcher exists because storing needs its context.
		AppConfig.setGDriveUser(activity, USER);
	}

	@After
	public void tearDown() {
		// The property is cleared before the server stops, so nothing set up here outlives the
		// test.
		System.clearProperty("xscanpet.drive.rootUrl");
		server.stop();
	}

	@Test
	public void cloudMenuUploadsTheCurrentFileAndItsPhotos() throws Exception {
		// local writes the file under scanpet/ on device storage and returns the bytes written,
		// for the byte comparison at the end.
		byte[] data = local("a.xls", "sheet");
		byte[] photo = local("PHOTOS_a.xls/p1.jpg", "jpeg");
		AppConfig.setFichActual(activity, "a.xls");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		// The photos folder exists locally, so menuUpload answers the photo mode list with 1, all
		// photos.
		assertEquals(String.format(activity.getString(R.string.upload_ok), "a.xls"), menuUpload(1));
		assertArrayEquals(data, Files.readAllBytes(cloud("a.xls").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(cloud("PHOTOS_a.xls/p1.jpg").toPath()));
	}

	@Test
	public void cloudMenuDownloadsTheCurrentFile() throws Exception {
		byte[] data = remote("a.xls", "sheet");
		byte[] photo = remote("PHOTOS_a.xls/p1.jpg", "jpeg");
		AppConfig.setFichActual(activity, "a.xls");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		assertEquals(String.format(activity.getString(R.string.download_ok), "a.xls"), menuDownload(1));
		assertArrayEquals(data, Files.readAllBytes(localFile("a.xls").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(localFile("PHOTOS_a.xls/p1.jpg").toPath()));
	}

	@Test
	public void driveBrowserListsAndDownloads() throws Exception {
		byte[] data = remote("b.xls", "sheet b");
		remote("c.xlsx", "sheet c");
		remote("PHOTOS_b.xls/p.jpg", "jpeg");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		// Row 2 of the Drive card opens the Drive file browser in place of the cloud menu.
		driveRow(2);
		// Only the two spreadsheets are listed; the PHOTOS_b.xls folder on the server is not shown
		// as a card.
		assertEquals(Arrays.asList("b.xls", "c.xlsx"), browserList());
		card(0).performClick();
		// The download is confirmed and then mode 0 is picked, so only the spreadsheet comes down.
		dialogOk();
		choose(0);
		assertEquals(String.format(activity.getString(R.string.download_ok), "b.xls"), awaitToast());
		assertArrayEquals(data, Files.readAllBytes(localFile("b.xls").toPath()));
		// With mode 0 no photos folder is created on device storage.
		assertFalse(localFile("PHOTOS_b.xls").exists());
		// After the download the browser lists the server again, with the same two files.
		assertEquals(Arrays.asList("b.xls", "c.xlsx"), browserList());
	}

	@Test
	public void driveBrowserDeletesAndRenames() throws Exception {
		remote("b.xls", "sheet b");
		remote("PHOTOS_b.xls/p.jpg", "jpeg");
		byte[] c = remote("c.xlsx", "sheet c");
		remote("PHOTOS_c.xlsx/q.jpg", "jpeg");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		driveRow(2);
		browserList();
		// Item 1 of the card's contextual popup deletes the file; its confirmation follows.
		popup(card(0).findViewById(R.id.contextual_button), 1);
		dialogOk();
		assertEquals(String.format(activity.getString(R.string.delete_file_ok), "b.xls"), awaitToast());
		assertFalse(cloud("b.xls").exists());
		// Deleting a file also removes its photos folder on the server.
		assertFalse(cloud("PHOTOS_b.xls").exists());
		assertEquals(Arrays.asList("c.xlsx"), browserList());

		// a name the file system can't take is refused and the list comes back
		popup(card(0).findViewById(R.id.contextual_button), 2);
		((EditText) dialog().getDialog().findViewById(R.id.input_text1)).setText("a:b");
		// The name "a:b" holds a colon, which the rename refuses with the invalid file name toast.
		dialogOk();
		assertEquals(activity.getString(R.string.error_invalid_filename),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
		// After the refused rename the browser shows its list again, not the progress view.
		assertTrue(loaded());
		popup(card(0).findViewById(R.id.contextual_button), 2);
		// Pending transactions are run so dialog() finds the rename dialog just added.
		screen.getFragmentManager().executePendingTransactions();
		((EditText) dialog().getDialog().findViewById(R.id.input_text1)).setText("d");
		dialogOk();
		// The new name "d" keeps the file's .xlsx extension, as the listed name d.xlsx shows.
		assertEquals(Arrays.asList("d.xlsx"), browserList());
		assertArrayEquals(c, Files.readAllBytes(cloud("d.xlsx").toPath()));
		// The server root holds exactly these two sorted names: the photos folder was renamed
		// along with the file.
		assertEquals(Arrays.asList("PHOTOS_d.xlsx", "d.xlsx"), names(cloud("")));
		assertTrue(cloud("PHOTOS_d.xlsx/q.jpg").exists());
	}

	@Test
	public void filesCardUploadsToDrive() throws Exception {
		byte[] data = local("a.xls", "sheet");
		byte[] photo = local("PHOTOS_a.xls/p1.jpg", "jpeg");
		screen = XScanPetMainActivityTest.pickRow(activity, 4);
		assertTrue(XScanPetMainActivityTest.content(screen) instanceof FileFragment);
		// The file list loads in the background, so the test waits until it is loaded and has a
		// first card.
		await(() -> loaded() && card(0) != null);
		// Item 9 of the card's popup uploads the file to Drive; a confirmation and then the photo
		// mode list follow.
		popup(card(0).findViewById(R.id.contextual_button), 9);
		dialogOk();
		// Mode 1 uploads all photos, so p1.jpg reaches the server.
		choose(1);
		assertEquals(String.format(activity.getString(R.string.upload_ok), "a.xls"), awaitToast());
		assertArrayEquals(data, Files.readAllBytes(cloud("a.xls").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(cloud("PHOTOS_a.xls/p1.jpg").toPath()));
	}

	@Test
	public void filesMenuDownloadsFromDrive() throws Exception {
		byte[] data = remote("b.xls", "sheet b");
		screen = XScanPetMainActivityTest.pickRow(activity, 4);
		// The options menu item replaces the file list with the Drive browser on the same screen.
		shadowOf(screen).clickMenuItem(R.id.download_gdrive);
		assertTrue(XScanPetMainActivityTest.content(screen) instanceof GDriveFileFragment);
		assertEquals(Arrays.asList("b.xls"), browserList());
		card(0).performClick();
		dialogOk();
		choose(0);
		assertEquals(String.format(activity.getString(R.string.download_ok), "b.xls"), awaitToast());
		assertArrayEquals(data, Files.readAllBytes(localFile("b.xls").toPath()));
		assertEquals(Arrays.asList("b.xls"), browserList());
	}

	@Test
	public void settingsLinksTheDriveAccount() throws Exception {
		// The stored user is cleared first, so the link can only come from the account picker
		// below.
		AppConfig.setGDriveUser(activity, null);
		XScanPetMainActivityTest.pickRow(activity, 7);
		PreferencesHeaders headers = Robolectric.buildActivity(PreferencesHeaders.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = headers.getListView();
		// Clicks the header whose fragment is the cloud settings, with no row view, as the list
		// passes to its click listener.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (PreferencesCloudFragment.class.getName().equals(((PreferenceActivity.Header) list.getAdapter().getItem(i)).fragment))
				list.performItemClick(null, i, i);
		idle();
		headers.getFragmentManager().executePendingTransactions();
		Fragment shown = null;
		// The last PreferencesCloudFragment in the manager's list is taken as the one shown.
		for (Fragment f : headers.getFragmentManager().getFragments())
			if (f instanceof PreferencesCloudFragment)
				shown = f;
		ListView prefs = (ListView) shown.getView().findViewById(android.R.id.list);
		for (int i = 0; i < prefs.getAdapter().getCount(); i++)
			if ("gdrive_usr".equals(((Preference) prefs.getAdapter().getItem(i)).getKey()))
				prefs.performItemClick(null, i, i);
		// The gdrive_usr preference starts the account picker for a result; the result is handed
		// back with the test account's name.
		Intent picker = shadowOf(headers).getNextStartedActivityForResult().intent;
		shadowOf(headers).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
		assertEquals(activity.getString(R.string.gdrive_link_ok), awaitToast());
		assertEquals(USER, AppConfig.getGDriveUser(headers));
		// After linking, the server has a scanpet folder.
		assertTrue(cloud("").isDirectory());
	}

	// ---- rules

	@Test
	public void cancellingTheAccountPickerLeavesTheBrowserWithoutAskingAgain() throws Exception {
		AppConfig.setGDriveUser(activity, null);
		// MenuOptionActivity is built directly with menu_position 3, the screen row 3 opens, so
		// the test keeps its controller for the pause and resume below.
		ActivityController<MenuOptionActivity> menu = Robolectric.buildActivity(MenuOptionActivity.class,
				new Intent(activity, MenuOptionActivity.class).putExtra("menu_position", 3)).setup();
		screen = menu.get();
		driveRow(2);
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The picker is cancelled with no result data.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
		// A pause and resume after the cancel must not start the picker again, and the browser
		// must not be shown.
		menu.pause().resume();
		idle();
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertFalse(XScanPetMainActivityTest.content(screen) instanceof GDriveFileFragment);
	}

	@Test
	public void uploadPhotoModes() throws Exception {
		local("a.xls", "sheet");
		byte[] newP1 = local("PHOTOS_a.xls/p1.jpg", "new 1");
		byte[] p2 = local("PHOTOS_a.xls/p2.jpg", "2");
		// The server already holds an older p1.jpg and a p3.jpg that is absent on the device.
		byte[] oldP1 = remote("PHOTOS_a.xls/p1.jpg", "old 1");
		remote("PHOTOS_a.xls/p3.jpg", "3");
		AppConfig.setFichActual(activity, "a.xls");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);

		menuUpload(0); // the file only: the photos in Drive are left as they are
		assertTrue(cloud("a.xls").exists());
		assertEquals(Arrays.asList("p1.jpg", "p3.jpg"), names(cloud("PHOTOS_a.xls")));
		menuUpload(2); // only new ones: p2 goes up, p1 is kept, p3 (gone here) goes
		assertEquals(Arrays.asList("p1.jpg", "p2.jpg"), names(cloud("PHOTOS_a.xls")));
		assertArrayEquals(oldP1, Files.readAllBytes(cloud("PHOTOS_a.xls/p1.jpg").toPath()));
		assertArrayEquals(p2, Files.readAllBytes(cloud("PHOTOS_a.xls/p2.jpg").toPath()));
		menuUpload(1); // all: p1 is replaced
		assertArrayEquals(newP1, Files.readAllBytes(cloud("PHOTOS_a.xls/p1.jpg").toPath()));
	}

	@Test
	public void downloadPhotoModes() throws Exception {
		remote("a.xls", "sheet");
		byte[] newP1 = remote("PHOTOS_a.xls/p1.jpg", "new 1");
		byte[] p2 = remote("PHOTOS_a.xls/p2.jpg", "2");
		byte[] oldP1 = local("PHOTOS_a.xls/p1.jpg", "old 1");
		local("PHOTOS_a.xls/p3.jpg", "3");
		AppConfig.setFichActual(activity, "a.xls");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);

		// Mode 0 downloads the file only, so the device's photos folder keeps p1 and p3 as they
		// were.
		menuDownload(0);
		assertTrue(localFile("a.xls").exists());
		assertEquals(Arrays.asList("p1.jpg", "p3.jpg"), names(localFile("PHOTOS_a.xls")));
		// Mode 2 brings p2 down, keeps the device's older p1 and removes p3, which the server does
		// not have.
		menuDownload(2);
		assertEquals(Arrays.asList("p1.jpg", "p2.jpg"), names(localFile("PHOTOS_a.xls")));
		assertArrayEquals(oldP1, Files.readAllBytes(localFile("PHOTOS_a.xls/p1.jpg").toPath()));
		assertArrayEquals(p2, Files.readAllBytes(localFile("PHOTOS_a.xls/p2.jpg").toPath()));
		// Mode 1 downloads all photos, so the device's p1 is replaced by the server's.
		menuDownload(1);
		assertArrayEquals(newP1, Files.readAllBytes(localFile("PHOTOS_a.xls/p1.jpg").toPath()));
	}

	@Test
	public void uploadReplacesTheCopyOfTheSameName() throws Exception {
		byte[] data = local("a.xls", "new sheet");
		remote("a.xls", "old sheet");
		remote("b.xls", "other");
		AppConfig.setFichActual(activity, "a.xls");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		menuUpload(0);
		// The server root holds a.xls once, beside the unrelated b.xls: the upload replaced the
		// old copy instead of adding another.
		assertEquals(Arrays.asList("a.xls", "b.xls"), names(cloud("")));
		assertArrayEquals(data, Files.readAllBytes(cloud("a.xls").toPath()));
	}

	@Test
	public void missingFilesAndServerErrorsShowTheirMessages() throws Exception {
		remote("gone.xls", "cloud copy");
		AppConfig.setFichActual(activity, "gone.xls");
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		// The current file is not on device storage, so the upload stops with file_not_on_sdcard
		// and the server copy stays.
		assertEquals(String.format(activity.getString(R.string.file_not_on_sdcard), "gone.xls"), menuUpload(0));
		assertTrue(cloud("gone.xls").exists());

		local("a.xls", "sheet");
		AppConfig.setFichActual(activity, "a.xls");
		// This time the file is on the device but not the server, so the download stops with
		// file_not_on_cloud.
		assertEquals(String.format(activity.getString(R.string.file_not_on_cloud), "a.xls"), menuDownload(0));

		// From here the server answers with status 500, so the upload and download both report
		// failure and no a.xls reaches the server.
		server.failWith(500);
		assertEquals(String.format(activity.getString(R.string.upload_ko), "a.xls"), menuUpload(0));
		assertEquals(String.format(activity.getString(R.string.download_ko), "a.xls"), menuDownload(0));
		assertFalse(cloud("a.xls").exists());
	}

	// ---- helpers

	/** Upload of the current file from the cloud menu, with a photo choice when it has photos. */
	private String menuUpload(int mode) throws Exception {
		// Row 0 of the Drive card uploads; after the confirmation the photo mode list appears only
		// when the current file has a local photos folder, otherwise the result toast follows at
		// once.
		driveRow(0);
		dialogOk();
		if (localFile("PHOTOS_" + AppConfig.getFichActual(activity)).exists())
			choose(mode);
		return awaitToast();
	}

	/**
	 * Row 1 of the Drive card downloads, and the photo mode list is always answered after the
	 * confirmation.
	 */
	private String menuDownload(int mode) throws Exception {
		driveRow(1);
		dialogOk();
		choose(mode);
		return awaitToast();
	}

	/** The file names the Drive browser shows, once loaded. */
	private List<String> browserList() throws Exception {
		assertTrue(XScanPetMainActivityTest.content(screen) instanceof GDriveFileFragment);
		// The list is read only after the progress view is gone.
		await(this::loaded);
		List<String> titles = new ArrayList<>();
		// Stops at the first position card() answers with null, that is, past the end of the list.
		for (int i = 0; card(i) != null; i++)
			titles.add(((TextView) card(i).findViewById(R.id.main_inner_title)).getText().toString());
		return titles;
	}

	/** The list screen shows its list, not its progress. */
	private boolean loaded() {
		// The list counts as loaded whenever its progress container is not VISIBLE.
		return screen.findViewById(R.id.progressContainer_file_activity).getVisibility() != View.VISIBLE;
	}

	/** The card shown at position i of the list on screen, or null. */
	private View card(int i) {
		ListView list = (ListView) screen.findViewById(R.id.lista_items);
		// Null when the list is not on screen, has no adapter yet, or i is past its last row,
		// which is how browserList finds its end.
		if (list == null || list.getAdapter() == null || i >= list.getAdapter().getCount())
			return null;
		// Each call builds a new card view from the adapter, so clicks on it reach the same
		// listeners a drawn card has.
		return list.getAdapter().getView(i, null, list);
	}

	/** Opens a card's popup menu from the view and picks its item at position item. */
	private void popup(View anchor, int item) {
		anchor.performClick();
		// The newest popup window in the application holds the menu; the first child of its
		// content view holds one child per item.
		PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
		items.getChildAt(item).performClick();
		idle();
	}

	private static List<String> names(File dir) {
		// The names are sorted so the comparisons do not depend on the order the file system lists
		// them in.
		List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
		Collections.sort(names);
		return names;
	}

	/** A click on a row of the Drive card of the cloud menu: 0 upload, 1 download, 2 files. */
	private void driveRow(int row) {
		// content() runs pending transactions, so the cloud menu and its Drive card exist before
		// they are searched.
		XScanPetMainActivityTest.content(screen);
		// The rows are the children of the first LinearListView inside the Drive card.
		ViewGroup list = (ViewGroup) find(screen.findViewById(R.id.card_gdrive), LinearListView.class);
		list.getChildAt(row).performClick();
		idle();
	}

	/**
	 * Depth first, checking v itself before its children; returns the first match found, or null.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	private DialogFragment dialog() {
		screen.getFragmentManager().executePendingTransactions();
		DialogFragment d = null;
		// The last DialogFragment the manager lists is taken as the dialog on screen.
		for (Fragment f : screen.getFragmentManager().getFragments())
			if (f instanceof DialogFragment)
				d = (DialogFragment) f;
		return d;
	}

	/** The OK button of the confirmation dialog on screen. */
	private void dialogOk() {
		dialog().getDialog().findViewById(R.id.btn_ok).performClick();
		idle();
	}

	/** Picks a photo choice (0 none, 1 all, 2 only new) and confirms. */
	private void choose(int mode) {
		// The photo mode list is the newest dialog in the whole app; the item is selected first
		// and then the positive button confirms.
		AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
		modes.getListView().performItemClick(null, mode, mode);
		modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private byte[] local(String path, String text) throws Exception {
		return write(localFile(path), text);
	}

	private static File localFile(String path) {
		// Device files live under scanpet/ in this test's external storage.
		return new File(Environment.getExternalStorageDirectory(), "scanpet/" + path);
	}

	private byte[] remote(String path, String text) throws Exception {
		return write(cloud(path), text);
	}

	private static byte[] write(File f, String text) throws Exception {
		// Parent folders are made first so a path such as PHOTOS_a.xls/p1.jpg can be written; the
		// returned bytes are the same UTF-8 bytes that were written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private File cloud(String path) {
		// cloud("") is the server's scanpet folder itself, which names() lists for the whole root.
		return new File(server.getFolder(), "scanpet/" + path);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier cond) throws Exception {
		// Deadline of 20 seconds; each pass idles the main looper first so callbacks posted by
		// background work run before the condition is checked, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits for the next toast and gives its text. */
	private String awaitToast() throws Exception {
		// The count is taken when the call starts, so the wait ends only once a toast shown after
		// that point has been counted.
		final int shown = ShadowToast.shownToastCount();
		await(() -> ShadowToast.shownToastCount() > shown);
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}
}

/*
 * Robolectric tests that run the app's Dropbox jobs against a LoopbackDropboxServer whose root is
 * a temporary folder, the account linked by storing a token the server accepts. The job tests go
 * through the UI: the cloud menu's Dropbox card, the Dropbox browser, the file list's popup and
 * the settings, each ending on a toast text and file bytes. The rule tests call DropboxHelperV2
 * directly with a client made from the stored token, on the test thread, and compare the message
 * string it returns. Every test works on the current file a.xls set in setUp, and toastsSeen
 * carries the toast count from one wait to the next, so a later wait needs a newer toast.
 */
package com.zalnerio.xscanpet.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.v2.DbxClientV2;
import com.zalnerio.stubs.dropbox.LoopbackDropboxServer;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.EmailFragment;
import com.zalnerio.xscanpet.FileFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardListView;

/**
 * The Dropbox jobs, run from the start against the loopback Dropbox server (stubs/), the account
 * linked with a stored token; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

	/**
	 * The token stored for the app and accepted by the server; a different token, as in
	 * failuresGiveTheirMessages, is refused.
	 */
	private static final String TOKEN = "token-1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LoopbackDropboxServer server;
	private File cloud;
	private XScanPetMainActivity activity;
	/** The screen the last drawer row picked from the start shows. */
	private NavigationDrawerBaseActivity screen;
	private int toastsSeen = 0;

	@Before
	public void setUp() throws Exception {
		// Server paths map straight onto this folder, so the server's a.xls is cloud/a.xls, with
		// no scanpet/ prefix.
		cloud = tmp.newFolder("dropbox");
		server = new LoopbackDropboxServer(cloud, TOKEN);
		server.start();
		// The app fixes its storage folder at its first use in the process, as on a device, while
		// Robolectric gives each test a new one: each test points Environment at the app's folder
		// and starts with an empty scanpet/.
		File base = ExternalStoragePublicData.getFile("", "scanpet").getParentFile();
		// Environment is pointed at the parent of the app's scanpet folder, so local() resolves to
		// the same place the app uses.
		ShadowEnvironment.setExternalStorageDirectory(base.toPath());
		// local("") is the scanpet folder itself, deleted with all its contents so each test
		// starts without local files.
		delete(local(""));
		activity = XScanPetMainActivityTest.start();
		// The token is stored after the launcher starts, through the application context.
		DropboxHelperV2.storeKey(activity.getApplicationContext(), TOKEN);
		// All tests work on a.xls, which message() also puts into each message.
		AppConfig.setFichActual(activity, "a.xls");
	}

	@After
	public void tearDown() {
		server.stop();
		// static: it would make the next tests' file lists start the Dropbox sign-in
		FileFragment.uploadingDropboxFirstTime = false;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void cloudMenuUploadsTheCurrentFileAndItsPhotos() throws Exception {
		byte[] data = write(local("a.xls"), "sheet");
		byte[] photo = write(local("PHOTOS_a.xls/p1.jpg"), "jpeg");
		// Row 0 of the Dropbox card uploads; it is confirmed and then mode 1, all photos, is
		// picked, as a photos folder exists.
		cloudMenuRow(0);
		dialogOk();
		chooseMode(1);
		// message() formats the expected text with a.xls, the current file.
		assertEquals(message(R.string.upload_ok), awaitToast());
		assertArrayEquals(data, read(new File(cloud, "a.xls")));
		assertArrayEquals(photo, read(new File(cloud, "PHOTOS_a.xls/p1.jpg")));
	}

	@Test
	public void cloudMenuDownloadsTheCurrentFileAndItsPhotos() throws Exception {
		byte[] data = write(new File(cloud, "a.xls"), "sheet");
		byte[] photo = write(new File(cloud, "PHOTOS_a.xls/p1.jpg"), "jpeg");
		cloudMenuRow(1);
		dialogOk();
		chooseMode(1);
		assertEquals(message(R.string.download_ok), awaitToast());
		assertArrayEquals(data, read(local("a.xls")));
		assertArrayEquals(photo, read(local("PHOTOS_a.xls/p1.jpg")));
	}

	@Test
	public void browserListsTheServerFilesAndDownloadsOne() throws Exception {
		// Two files and one photos folder on the server.
		write(new File(cloud, "a.xls"), "a");
		byte[] data = write(new File(cloud, "b.xls"), "b");
		new File(cloud, "PHOTOS_a.xls").mkdirs();
		DropboxFileFragment browser = openBrowser();
		// Two cards: the photos folder is not listed.
		assertEquals(2, cards(browser).getCount());
		card(browser, "b.xls").performClick();
		dialogOk();
		// Mode 0 downloads b.xls without photos.
		chooseMode(0);
		assertEquals(String.format(activity.getString(R.string.download_ok), "b.xls"), awaitToast());
		assertArrayEquals(data, read(local("b.xls")));
	}

	@Test
	public void browserDeletesAFileAndItsPhotos() throws Exception {
		write(new File(cloud, "a.xls"), "a");
		write(new File(cloud, "PHOTOS_a.xls/p1.jpg"), "jpeg");
		DropboxFileFragment browser = openBrowser();
		// Item 1 of the card's long-click popup deletes the file, after its confirmation.
		popupItem(card(browser, "a.xls"), 1);
		dialogOk();
		assertEquals(message(R.string.delete_file_ok), awaitToast());
		assertFalse(new File(cloud, "a.xls").exists());
		// Deleting a file also removes its photos folder on the server.
		assertFalse(new File(cloud, "PHOTOS_a.xls").exists());
	}

	@Test
	public void browserRenamesAFileAndItsPhotos() throws Exception {
		byte[] data = write(new File(cloud, "a.xls"), "a");
		write(new File(cloud, "PHOTOS_a.xls/p1.jpg"), "jpeg");
		DropboxFileFragment browser = openBrowser();
		// an empty name is refused and the list comes back
		popupItem(card(browser, "a.xls"), 2);
		((EditText) dialog().getDialog().findViewById(R.id.input_text1)).setText("");
		dialogOk();
		assertEquals(activity.getString(R.string.error_invalid_filename), awaitToast());
		// After the refused empty name the list is shown again and the card of a.xls is still
		// there.
		assertTrue(listShown(browser));
		popupItem(card(browser, "a.xls"), 2);
		DialogFragment rename = dialog();
		((EditText) rename.getDialog().findViewById(R.id.input_text1)).setText("c");
		// OK is clicked without an idle, and the rename runs in the background, so the test polls
		// until the new file, a single card and the shown list are all there.
		rename.getDialog().findViewById(R.id.btn_ok).performClick();
		await(() -> new File(cloud, "c.xls").exists() && cards(browser).getCount() == 1
				&& listShown(browser));
		assertArrayEquals(data, read(new File(cloud, "c.xls")));
		// The photos folder was renamed along with the file, keeping its photo.
		assertTrue(new File(cloud, "PHOTOS_c.xls/p1.jpg").exists());
		assertFalse(new File(cloud, "a.xls").exists());
		assertFalse(new File(cloud, "PHOTOS_a.xls").exists());
	}

	@Test
	public void emailCardOpensTheEmailScreenOnTheCurrentFile() {
		screen = XScanPetMainActivityTest.pickRow(activity, 3);
		// content() runs pending transactions, so the email card is on screen before it is
		// clicked.
		XScanPetMainActivityTest.content(screen);
		screen.findViewById(R.id.card_email).performClick();
		Fragment email = XScanPetMainActivityTest.content(screen);
		assertTrue(email instanceof EmailFragment);
		// The email screen gets the current file in its file_to_send argument.
		assertEquals("a.xls", email.getArguments().getString("file_to_send"));
	}

	@Test
	public void filesCardPopupUploadsToDropbox() throws Exception {
		byte[] data = write(local("a.xls"), "sheet");
		screen = XScanPetMainActivityTest.pickRow(activity, 4);
		FileFragment files = (FileFragment) XScanPetMainActivityTest.content(screen);
		// The list loads in the background; the test waits for its single card, a.xls.
		await(() -> list(files).getAdapter() != null && list(files).getAdapter().getCount() == 1);
		// Item 8 of the popup uploads to Dropbox; no photo mode list follows, as a.xls has no
		// photos folder.
		popupItem(list(files).getAdapter().getView(0, null, list(files)), 8);
		dialogOk();
		assertEquals(message(R.string.upload_ok), awaitToast());
		assertArrayEquals(data, read(new File(cloud, "a.xls")));
	}

	@Test
	public void filesMenuDownloadFromDropboxOpensTheBrowser() throws Exception {
		write(new File(cloud, "b.xls"), "b");
		screen = XScanPetMainActivityTest.pickRow(activity, 4);
		XScanPetMainActivityTest.content(screen);
		// The options menu item replaces the file list with the Dropbox browser on the same
		// screen.
		shadowOf(screen).clickMenuItem(R.id.download_dropbox);
		DropboxFileFragment browser = (DropboxFileFragment) XScanPetMainActivityTest.content(screen);
		awaitList(browser);
		assertEquals(1, cards(browser).getCount());
	}

	@Test
	public void settingsCloudKeepsTheDropboxToken() {
		XScanPetMainActivityTest.pickRow(activity, 7);
		// The settings are built from the intent that row 7 left queued on the launcher, keeping
		// the controller for the pause and resume below.
		ActivityController<PreferencesHeaders> controller = Robolectric.buildActivity(PreferencesHeaders.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		PreferencesHeaders prefs = controller.get();
		ListView headers = prefs.getListView();
		for (int i = 0; i < headers.getAdapter().getCount(); i++)
			if (PreferencesCloudFragment.class.getName().equals(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).fragment))
				headers.performItemClick(null, i, i);
		prefs.getFragmentManager().executePendingTransactions();
		// The first fragment in the manager is taken as the cloud settings just opened.
		PreferenceFragment cloudPrefs = (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
		ListView list = (ListView) cloudPrefs.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == cloudPrefs.findPreference("dropbox_usr"))
				list.performItemClick(null, i, i);
		// the Dropbox sign-in screen opens; back from it, the stored token is kept
		Intent auth = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.dropbox.core.android.AuthActivity", auth.getComponent().getClassName());
		// The return from sign-in is played as a pause and resume of the settings; then the toast
		// and the stored secret are checked.
		controller.pause().resume();
		assertEquals(activity.getString(R.string.dropbox_link_ok), lastToast());
		// The token is read back from the app's Dropbox preferences file under its secret key.
		assertEquals(TOKEN, activity.getSharedPreferences(CloudConfig.DROPBOX_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE)
				.getString(CloudConfig.DROPBOX_ACCESS_SECRET_NAME, null));
	}

	@Test
	public void cloudMenuShowsTheMissingFileAndServerErrorMessages() throws Exception {
		// download of a file the server doesn't have
		cloudMenuRow(1);
		dialogOk();
		chooseMode(0);
		assertEquals(message(R.string.file_not_on_cloud), awaitToast());
		assertFalse(local("a.xls").exists());
		// upload while the server fails
		write(local("a.xls"), "sheet");
		// From here the server fails each request with status 500; the upload shows no photo mode
		// list because a.xls has no local photos folder.
		server.setFailStatus(500);
		cloudMenuRow(0);
		dialogOk();
		assertEquals(message(R.string.upload_ko), awaitToast());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void uploadPhotoModes() throws Exception {
		// A client made from the stored token; these helper calls run on the test thread and
		// return their message, and the last argument is passed as null.
		DbxClientV2 client = DropboxHelperV2.createClient(activity);
		write(local("a.xls"), "sheet");
		byte[] p1 = write(local("PHOTOS_a.xls/p1.jpg"), "new1");
		byte[] p2 = write(local("PHOTOS_a.xls/p2.jpg"), "new2");
		byte[] old2 = write(new File(cloud, "PHOTOS_a.xls/p2.jpg"), "old2");
		write(new File(cloud, "PHOTOS_a.xls/p3.jpg"), "gone");
		// 0: no photos touched
		DropboxHelperV2.uploadFileAndPhotos(activity, client, "a.xls", 0, null);
		// Mode 0 sends only the file, so the server keeps p3 and gets no p1.
		assertTrue(new File(cloud, "PHOTOS_a.xls/p3.jpg").exists());
		assertFalse(new File(cloud, "PHOTOS_a.xls/p1.jpg").exists());
		// 2: only the new ones; cloud photos missing locally are removed
		DropboxHelperV2.uploadFileAndPhotos(activity, client, "a.xls", 2, null);
		// Mode 2 uploads p1, which the server lacked.
		assertArrayEquals(p1, read(new File(cloud, "PHOTOS_a.xls/p1.jpg")));
		// The server's p2 keeps its old bytes, since mode 2 skips photos the server already has.
		assertArrayEquals(old2, read(new File(cloud, "PHOTOS_a.xls/p2.jpg")));
		// p3 is gone from the server because the device has no p3.
		assertFalse(new File(cloud, "PHOTOS_a.xls/p3.jpg").exists());
		// 1: all
		DropboxHelperV2.uploadFileAndPhotos(activity, client, "a.xls", 1, null);
		// Mode 1 uploads all photos, so the server's p2 now holds the device's bytes.
		assertArrayEquals(p2, read(new File(cloud, "PHOTOS_a.xls/p2.jpg")));
	}

	@Test
	public void downloadPhotoModes() throws Exception {
		DbxClientV2 client = DropboxHelperV2.createClient(activity);
		write(new File(cloud, "a.xls"), "sheet");
		byte[] p1 = write(new File(cloud, "PHOTOS_a.xls/p1.jpg"), "new1");
		byte[] p2 = write(new File(cloud, "PHOTOS_a.xls/p2.jpg"), "new2");
		byte[] old2 = write(local("PHOTOS_a.xls/p2.jpg"), "old2");
		write(local("PHOTOS_a.xls/p3.jpg"), "gone");
		// Mode 0 downloads only the file, so the device's p3 stays and no p1 arrives.
		DropboxHelperV2.downloadFileAndPhotos(activity, client, "a.xls", 0, null);
		assertTrue(local("PHOTOS_a.xls/p3.jpg").exists());
		assertFalse(local("PHOTOS_a.xls/p1.jpg").exists());
		// Mode 2 adds p1, keeps the device's old p2 and removes p3, which the server lacks.
		DropboxHelperV2.downloadFileAndPhotos(activity, client, "a.xls", 2, null);
		assertArrayEquals(p1, read(local("PHOTOS_a.xls/p1.jpg")));
		assertArrayEquals(old2, read(local("PHOTOS_a.xls/p2.jpg")));
		assertFalse(local("PHOTOS_a.xls/p3.jpg").exists());
		// Mode 1 replaces the device's p2 with the server's.
		DropboxHelperV2.downloadFileAndPhotos(activity, client, "a.xls", 1, null);
		assertArrayEquals(p2, read(local("PHOTOS_a.xls/p2.jpg")));
	}

	@Test
	public void sameNameIsReplacedOnUploadAndDownload() throws Exception {
		DbxClientV2 client = DropboxHelperV2.createClient(activity);
		write(new File(cloud, "a.xls"), "old");
		byte[] data = write(local("a.xls"), "new");
		assertEquals(message(R.string.upload_ok), DropboxHelperV2.uploadFileAndPhotos(activity, client, "a.xls", 0, null));
		assertArrayEquals(data, read(new File(cloud, "a.xls")));
		// The server root holds one entry: the upload replaced a.xls instead of adding a second
		// copy.
		assertEquals(1, cloud.list().length);
		// The server copy is overwritten, so the download that follows must replace the local
		// file.
		byte[] cloudData = write(new File(cloud, "a.xls"), "newer");
		assertEquals(message(R.string.download_ok), DropboxHelperV2.downloadFileAndPhotos(activity, client, "a.xls", 0, null));
		assertArrayEquals(cloudData, read(local("a.xls")));
	}

	@Test
	public void failuresGiveTheirMessages() throws Exception {
		DbxClientV2 client = DropboxHelperV2.createClient(activity);
		// setUp emptied scanpet/, so a.xls is not on the device and the upload returns
		// file_not_on_sdcard.
		assertEquals(message(R.string.file_not_on_sdcard), DropboxHelperV2.uploadFileAndPhotos(activity, client, "a.xls", 0, null));
		// a download that fails leaves the local copy as it was
		byte[] data = write(local("a.xls"), "sheet");
		server.setFailStatus(500);
		assertEquals(message(R.string.download_ko), DropboxHelperV2.downloadFileAndPhotos(activity, client, "a.xls", 0, null));
		// The failed download left the local bytes unchanged.
		assertArrayEquals(data, read(local("a.xls")));
		// 0 is passed here to end the forced failures before the token check.
		server.setFailStatus(0);
		// a token the server refuses asks for a new sign-in
		DropboxHelperV2.storeKey(activity, "expired");
		// A new client is made from the refused token, and the upload answers with the request to
		// sign in first; that message takes no file name.
		assertEquals(activity.getString(R.string.cloud_please_log_before),
				DropboxHelperV2.uploadFileAndPhotos(activity, DropboxHelperV2.createClient(activity), "a.xls", 0, null));
	}

	// ---------------------------------------------------------------- steps

	private void cloudMenuRow(int row) {
		// The cloud menu is opened from row 3 only when the screen is not already showing it, so
		// steps in one test reuse the same screen.
		if (screen == null || !(XScanPetMainActivityTest.content(screen) instanceof CloudMenuFragment)) {
			screen = XScanPetMainActivityTest.pickRow(activity, 3);
			XScanPetMainActivityTest.content(screen);
		}
		// The rows are the children of the first LinearListView inside the Dropbox card.
		LinearListView rows = (LinearListView) find(screen.findViewById(R.id.card_dropbox), LinearListView.class);
		rows.getChildAt(row).performClick();
		idle();
	}

	private DropboxFileFragment openBrowser() throws Exception {
		// Row 2 of the Dropbox card replaces the cloud menu with the Dropbox browser.
		cloudMenuRow(2);
		DropboxFileFragment browser = (DropboxFileFragment) XScanPetMainActivityTest.content(screen);
		awaitList(browser);
		return browser;
	}

	private void awaitList(DropboxFileFragment browser) throws Exception {
		await(() -> listShown(browser));
	}

	private static boolean listShown(DropboxFileFragment browser) {
		// The list container turns VISIBLE once the browser has loaded.
		return browser.getView().findViewById(R.id.listContainer_file_activity).getVisibility() == View.VISIBLE;
	}

	private ListAdapter cards(DropboxFileFragment browser) {
		return ((CardListView) browser.getView().findViewById(R.id.lista_items)).getAdapter();
	}

	/** The card of a file, drawn as the list draws it. */
	private View card(DropboxFileFragment browser, String name) {
		CardListView list = (CardListView) browser.getView().findViewById(R.id.lista_items);
		// Builds each card from the adapter and compares its title with the name; with no match
		// the test fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View card = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) card.findViewById(R.id.main_inner_title)).getText().toString()))
				return card;
		}
		throw new AssertionError("no card " + name);
	}

	private static CardListView list(FileFragment files) {
		return (CardListView) files.getView().findViewById(R.id.lista_items);
	}

	/** Long click on a card, then the item at that position of the popup menu. */
	private void popupItem(View card, int position) {
		// A long click opens the card's popup; the newest popup window's first child holds one
		// child per item.
		card.performLongClick();
		ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		items.getChildAt(position).performClick();
		idle();
	}

	private DialogFragment dialog() {
		screen.getFragmentManager().executePendingTransactions();
		DialogFragment dialog = null;
		for (Fragment f : screen.getFragmentManager().getFragments())
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing())
				dialog = (DialogFragment) f;
		return dialog;
	}

	private void dialogOk() {
		dialog().getDialog().findViewById(R.id.btn_ok).performClick();
		idle();
	}

	/** Picks the photo mode in the dialog shown, then its positive button. */
	private void chooseMode(int mode) {
		AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
		// The item is selected in the photo mode list, then the positive button confirms it.
		modes.getListView().performItemClick(null, mode, mode);
		modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	private String message(int id) {
		// Every message is formatted with a.xls; String.format ignores the extra argument, so a
		// string without a placeholder comes back unchanged.
		return String.format(activity.getString(id), "a.xls");
	}

	private static File local(String path) {
		// The same scanpet/ folder under the storage directory set in setUp.
		return new File(Environment.getExternalStorageDirectory(), "scanpet/" + path);
	}

	private static byte[] write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		// Parent folders are made first; the returned bytes are the UTF-8 bytes written.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return text.getBytes("UTF-8");
	}

	private static void delete(File f) {
		// Children are deleted before their folder; listFiles gives null for a file or a missing
		// path, and then only delete is tried.
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		f.delete();
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Background tasks run on real threads: polls, with the main looper drained, for up to 30 s. */
	private static void await(Callable<Boolean> done) throws Exception {
		// 600 passes of about 50 ms each; every pass idles the main looper before checking, so
		// callbacks posted by the background jobs run.
		for (int i = 0; i < 600; i++) {
			idle();
			if (done.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a toast after those already seen and gives its text. */
	private String awaitToast() throws Exception {
		// toastsSeen starts at 0 and moves to the current count after each wait, so the next call
		// waits for a toast shown after this one.
		await(() -> ShadowToast.shownToastCount() > toastsSeen);
		toastsSeen = ShadowToast.shownToastCount();
		return lastToast();
	}

	private static String lastToast() {
		// The toast text is read from the toast_message view of the app's toast layout.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}
}

/*
 * Robolectric tests that reach each settings job through the UI. The home drawer's row 7 opens
 * PreferencesHeaders, a click on a header row loads its PreferenceFragment, and preferences are
 * clicked and typed into through their own dialogs, so whatever checks the screens make on a typed
 * value run as they would for a user. Results are read back from default SharedPreferences or
 * AppConfig, messages from the latest toast, and the screens a click starts from the shadow
 * activity's next started intent. The main looper is idled after each click so that posted work
 * and dialogs settle before any assertion.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Settings (drawer row 7) and what hangs from it: each section, save/load settings, the password
 * gates of the drawer rows and the help pages; each job started as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	// ---- helpers: the way a user goes ----

	private static void idle() {
		// Runs the tasks queued on the main looper, so clicks, dialogs and fragment changes posted
		// there take effect before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** From the home screen, drawer row 7: the settings header list. */
	private static PreferencesHeaders openSettings() {
		XScanPetMainActivity home = XScanPetMainActivityTest.start();
		XScanPetMainActivityTest.pickRow(home, 7);
		// Under Robolectric the drawer click only records the intent. The settings activity is
		// built from that intent so its extras reach PreferencesHeaders.
		Intent started = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(PreferencesHeaders.class, started).setup().get();
	}

	/** A click on the header with that title: its section shows in the settings screen. */
	private static Fragment openHeader(PreferencesHeaders settings, int titleRes) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Headers are matched by title resource, not by position. The click, the idle and
		// executePendingTransactions attach the section before the first fragment of the manager
		// is returned. For headers that hand over to another screen, the caller ignores the
		// returned value. A title no header carries fails with an AssertionError.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((PreferenceActivity.Header) adapter.getItem(i)).titleRes == titleRes) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				settings.getFragmentManager().executePendingTransactions();
				return settings.getFragmentManager().getFragments().get(0);
			}
		}
		throw new AssertionError("no header " + settings.getString(titleRes));
	}

	private static PreferenceFragment openSection(int titleRes) {
		return (PreferenceFragment) openHeader(openSettings(), titleRes);
	}

	/** A click on a preference in its section's list. */
	private static void click(PreferenceFragment section, String key) {
		Preference pref = section.findPreference(key);
		ListView list = (ListView) section.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The row is matched by identity with the Preference that findPreference returns.
			// getView builds a fresh row view because performItemClick needs one.
			if (adapter.getItem(i) == pref) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Opens the preference's edit dialog, types the value and presses OK. */
	private static void type(PreferenceFragment section, String key, String value) {
		click(section, key);
		// The click opened the EditTextPreference dialog. Setting its EditText and pressing the
		// positive button applies the value just as OK does, so a refused value never reaches the
		// stored preference.
		EditTextPreference pref = (EditTextPreference) section.findPreference(key);
		pref.getEditText().setText(value);
		((AlertDialog) ((DialogPreference) pref).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Types into the latest dialog with a text field (a password prompt) and presses OK. */
	private static void answerLatestDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Text of the latest toast, the app's styled ones included. */
	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's styled toasts carry a view with toast_message. Toasts without a view fall back
		// to their plain text.
		if (toast.getView() != null)
			return ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String pref(String key) {
		// Null when the key has never been stored.
		return PreferenceManager.getDefaultSharedPreferences(ctx()).getString(key, null);
	}

	// ---- job 1: every header opens its section ----

	@Test
	public void everySettingsHeaderOpensItsSection() {
		// titles and sections are parallel arrays: the header at index i must open the fragment
		// class at index i, and that section must hold at least one preference.
		int[] titles = { R.string.chaper_scanner, R.string.chaper_basic, R.string.chapter_users,
				R.string.chapter_wifi, R.string.chapter_email, R.string.help_pet, R.string.chapter_xscanpet,
				R.string.chapter_translator };
		Class<?>[] sections = { PreferencesHeaders.ScannerFragment.class, PreferencesHeaders.BasicFragment.class,
				PreferencesHeaders.UsersFragment.class, PreferencesHeaders.WifiFragment.class,
				PreferencesCloudFragment.class, PreferencesHeaders.HelpFragment.class,
				PreferencesHeaders.AboutFragment.class, PreferencesHeaders.TranslatorsFragment.class };
		PreferencesHeaders settings = openSettings();
		for (int i = 0; i < titles.length; i++) {
			PreferenceFragment section = (PreferenceFragment) openHeader(settings, titles[i]);
			assertEquals(sections[i], section.getClass());
			assertTrue(section.getPreferenceScreen().getPreferenceCount() > 0);
			// Back returns from the section to the header list, so the next header is clicked on
			// the same settings activity.
			settings.onBackPressed();
			idle();
		}

		// Columns and Save settings hand over to the menu screens 6 and 1002
		openHeader(settings, R.string.chaper_columns);
		// The Columns header does not show a fragment. It finishes the settings activity and
		// starts MenuOptionActivity, which is built from that intent to check its content.
		assertTrue(settings.isFinishing());
		MenuOptionActivity menu = Robolectric.buildActivity(MenuOptionActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertTrue(XScanPetMainActivityTest.content(menu) instanceof ColumnEditFragment);
		assertTrue(openSaveSettings().isVisible());
	}

	@Test
	public void basicSectionTakesValidRowsAndFileNamesOnly() {
		PreferenceFragment basic = openSection(R.string.chaper_basic);

		type(basic, "fila_inicio", "5");
		assertEquals("5", pref("fila_inicio"));
		type(basic, "fich_resultado", "stock");
		assertEquals("stock", pref("fich_resultado"));

		// Refused values: zero, a negative, a decimal, 99999999999 (above the int maximum
		// 2147483647) and empty. For each, the stored value must be unchanged and the toast must
		// be the typed text, a space, then the message: "0" gives "0 " followed by
		// error_invalid_number.
		String[][] refused = { { "fila_inicio", "0" }, { "fila_fin", "-3" }, { "fila_fin", "2.5" },
				{ "fila_inicio", "99999999999" }, { "fila_fin", "" } };
		for (String[] r : refused) {
			String before = pref(r[0]);
			type(basic, r[0], r[1]);
			assertEquals(before, pref(r[0]));
			assertEquals(r[1] + " " + basic.getString(R.string.error_invalid_number), lastToast());
		}

		type(basic, "fich_plantilla", "a/b");
		// A slash in the template name is refused with the same "value message" toast pattern.
		assertEquals("a/b " + basic.getString(R.string.error_invalid_template_filename), lastToast());
		type(basic, "fich_resultado", "");
		assertEquals("stock", pref("fich_resultado"));
		// With an empty output name the toast starts with the space alone, and the earlier "stock"
		// stays stored.
		assertEquals(" " + basic.getString(R.string.error_invalid_output_filename), lastToast());
	}

	@Test
	public void usersSectionStoresAPasswordOnlyWhenTypedTwiceAlike() {
		PreferenceFragment users = openSection(R.string.chapter_users);
		Activity screen = users.getActivity();

		// Typing pwd2 opens a second prompt to confirm it. A different second entry stores nothing
		// (pwd2 stays ""), and the toast shows msg_pwd_error.
		type(users, "pwd2", "7531");
		answerLatestDialog("7532");
		assertEquals("", AppConfig.getPwd2(ctx()));
		assertEquals(users.getString(R.string.msg_pwd_error), lastToast());

		type(users, "pwd2", "7531");
		answerLatestDialog("7531");
		assertEquals("7531", AppConfig.getPwd2(ctx()));
		// the screen comes back on the Users section
		assertTrue(screen.isFinishing());
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(PreferencesHeaders.USERS, again.getIntExtra(PreferencesHeaders.SETTING_FRAGMENT, 0));
	}

	@Test
	public void wifiSectionChecksHostPortAndPassword() {
		PreferenceFragment wifi = openSection(R.string.chapter_wifi);

		type(wifi, "wifi_host", "192.168.1.20");
		type(wifi, "wifi_port", "5901");
		type(wifi, "wifi_pwd", "123456");
		assertEquals("192.168.1.20", pref("wifi_host"));
		assertEquals("5901", pref("wifi_port"));
		assertEquals("123456", pref("wifi_pwd"));

		type(wifi, "wifi_host", "");
		// An empty host is reported as a space followed by error_invalid_ip.
		assertEquals(" " + wifi.getString(R.string.error_invalid_ip), lastToast());
		type(wifi, "wifi_port", "0");
		assertEquals(wifi.getString(R.string.error_invalid_number), lastToast());
		// Neither a port with a letter nor an empty password gets a toast check. The final
		// assertions only require that neither is stored.
		type(wifi, "wifi_port", "59a");
		type(wifi, "wifi_pwd", "1234567");
		// A seven-digit password is refused, while the six-digit "123456" above was taken.
		assertEquals(wifi.getString(R.string.error_invalid_wifipwd), lastToast());
		type(wifi, "wifi_pwd", "");

		// Every refused entry left the first valid host, port and password in place.
		assertEquals("192.168.1.20", pref("wifi_host"));
		assertEquals("5901", pref("wifi_port"));
		assertEquals("123456", pref("wifi_pwd"));
	}

	// ---- job 2: save and load settings ----

	private static ArrayList<String> columnNames() {
		// Column names in the order the DAO's list cursor returns them, so two lists compare both
		// contents and order.
		SQLiteDatabase db = new DatabaseHelper(ctx()).getReadableDatabase();
		ColumnDAO dao = new ColumnDAO(db);
		ArrayList<String> names = new ArrayList<String>();
		Cursor c = dao.getList();
		while (c.moveToNext())
			names.add(dao.getRecordVO(c).getName_column());
		c.close();
		return names;
	}

	private static void dropFirstColumn() {
		SQLiteDatabase db = new DatabaseHelper(ctx()).getWritableDatabase();
		ColumnDAO dao = new ColumnDAO(db);
		Cursor c = dao.getList();
		c.moveToFirst();
		// Column 0 of the list cursor is passed to delete as the record id of the first column.
		dao.delete(c.getLong(0));
		c.close();
	}

	/** Settings → Save settings: the save/load screen (menu position 1002). */
	private static PreferencesSaveSettingsFragment openSaveSettings() {
		PreferencesHeaders settings = openSettings();
		openHeader(settings, R.string.chapter_save_config);
		// The Save settings header starts MenuOptionActivity, which is built from that intent. Its
		// content is the save/load fragment.
		MenuOptionActivity menu = Robolectric.buildActivity(MenuOptionActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		return (PreferencesSaveSettingsFragment) XScanPetMainActivityTest.content(menu);
	}

	private static void save(PreferencesSaveSettingsFragment screen, String name) {
		((EditText) screen.getView().findViewById(R.id.savesettings_filename)).setText(name);
		screen.getView().findViewById(R.id.savesettings_save_button).performClick();
		idle();
	}

	private static void load(PreferencesSaveSettingsFragment screen, String name, int filterButton) {
		Spinner files = (Spinner) screen.getView().findViewById(R.id.savesettings_files);
		// Selects the spinner entry equal to the name. If no entry matches, the spinner keeps its
		// current selection.
		for (int i = 0; i < files.getCount(); i++)
			if (name.equals(files.getItemAtPosition(i)))
				files.setSelection(i);
		((RadioButton) screen.getView().findViewById(filterButton)).performClick();
		screen.getView().findViewById(R.id.savesettings_load_button).performClick();
		idle();
	}

	/** Saves with first row 4 as mine.cfg, then changes that row and drops a column; returns the saved columns. */
	private static ArrayList<String> saveThenChange(PreferencesSaveSettingsFragment screen) {
		// Both changes after the save (first row 9 and one column dropped) let a later load show,
		// part by part, what it restored.
		AppConfig.setFilaInicio(ctx(), "4");
		ArrayList<String> savedColumns = columnNames();
		save(screen, "mine.cfg");
		assertEquals(screen.getString(R.string.savesettings_save_ok), lastToast());
		AppConfig.setFilaInicio(ctx(), "9");
		dropFirstColumn();
		return savedColumns;
	}

	@Test
	public void savedSettingsAndColumnsComeBackWhenLoaded() throws Exception {
		PreferencesSaveSettingsFragment screen = openSaveSettings();
		ArrayList<String> savedColumns = saveThenChange(screen);
		File saved = ExternalStoragePublicData.getFile(AppConfig.APP_CONF_DIR, "mine.cfg");
		// The saved file stores the first row under the key FilaInicio, read straight from disk.
		assertEquals("4", PreferencesSaveSettingsTool.getParameterFromConfigFile(new FileInputStream(saved), "FilaInicio"));

		// The all filter brings back both the first row (4) and the full column list.
		load(screen, "mine.cfg", R.id.savesettings_filter_all);
		assertEquals("4", AppConfig.getFilaInicio(ctx()));
		assertEquals(savedColumns, columnNames());
	}

	@Test
	public void loadTakesOnlyWhatTheFilterPicksAndSaveRefusesABadName() {
		PreferencesSaveSettingsFragment screen = openSaveSettings();
		ArrayList<String> savedColumns = saveThenChange(screen);
		ArrayList<String> changedColumns = columnNames();
		// The settings filter restores the first row 4 but leaves the column list as changed.
		load(screen, "mine.cfg", R.id.savesettings_filter_settings);
		assertEquals("4", AppConfig.getFilaInicio(ctx()));
		assertEquals(changedColumns, columnNames());

		AppConfig.setFilaInicio(ctx(), "9");
		// The columns filter restores the saved column list and leaves the first row at the 9 set
		// just before.
		load(screen, "mine.cfg", R.id.savesettings_filter_columns);
		assertEquals("9", AppConfig.getFilaInicio(ctx()));
		assertEquals(savedColumns, columnNames());

		save(screen, "bad/name.cfg");
		assertEquals(screen.getString(R.string.error_invalid_filename), lastToast());
		// A name with a slash toasts error_invalid_filename and writes no file.
		assertFalse(ExternalStoragePublicData.getFile(AppConfig.APP_CONF_DIR, "bad/name.cfg").exists());
	}

	// ---- job 3: password gates ----

	/** Password 1 set in Users and flagged for the Files row; the home screen shows. */
	private static XScanPetMainActivity startWithFilesLocked() {
		// Password 1 is set and flagged for the Files row, drawer row 4.
		AppConfig.setPwd1(ctx(), "4321");
		AppConfig.setPwd1_fich_pet(ctx(), true);
		return XScanPetMainActivityTest.start();
	}

	@Test
	public void theRightPasswordOpensAGatedRow() {
		XScanPetMainActivity home = startWithFilesLocked();
		NavigationDrawerBaseActivity screen = XScanPetMainActivityTest.pickRow(home, 4);
		// Row 4 opens its screen with the password prompt showing and the FileFragment not yet
		// placed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(XScanPetMainActivityTest.content(screen) instanceof FileFragment);

		answerLatestDialog("4321");
		assertTrue(XScanPetMainActivityTest.content(screen) instanceof FileFragment);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aWrongPasswordOrCancelClosesTheScreen() {
		XScanPetMainActivity home = startWithFilesLocked();
		NavigationDrawerBaseActivity screen = XScanPetMainActivityTest.pickRow(home, 4);
		answerLatestDialog("4322");
		// A wrong password toasts pwd_dialog_error and finishes only the opened screen. The home
		// screen stays, and no FileFragment is shown.
		assertEquals(home.getString(R.string.pwd_dialog_error), lastToast());
		assertTrue(screen.isFinishing());
		assertFalse(home.isFinishing());
		assertFalse(XScanPetMainActivityTest.content(screen) instanceof FileFragment);

		// The password and its flag are still stored, so a fresh home screen asks again.
		// Cancelling the prompt also finishes the opened screen.
		home = XScanPetMainActivityTest.start();
		screen = XScanPetMainActivityTest.pickRow(home, 4);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(screen.isFinishing());
		assertFalse(home.isFinishing());

		// a row the password is not flagged for opens with no question
		home = XScanPetMainActivityTest.start();
		screen = XScanPetMainActivityTest.pickRow(home, 5);
		assertTrue(XScanPetMainActivityTest.content(screen) instanceof WifiScannerFragment);
	}

	// ---- job 4: help ----

	@Test
	public void helpSettingsOpenTheHelpPageAndTheHelpEmail() throws Exception {
		PreferenceFragment help = openSection(R.string.help_pet);
		click(help, "more_info");
		// The more_info click starts FirstTimeActivity for the English help page.
		Intent page = shadowOf(help.getActivity()).getNextStartedActivity();
		assertHelpPage(page, "index-uk.html");

		click(help, "please_help");
		Intent chooser = shadowOf(help.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// please_help starts a chooser wrapping an ACTION_SEND to a fixed recipient. Its text
		// includes the device model as "model=".
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("contact@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("model="));
	}

	@Test
	@Config(qualifiers = "es")
	public void homeHelpOpensTheHelpPageInTheDeviceLanguage() throws Exception {
		XScanPetMainActivity home = XScanPetMainActivityTest.start();
		shadowOf(home).clickMenuItem(R.id.action_help);
		// Under the Spanish locale qualifier the home menu's help opens index.html instead of
		// index-uk.html.
		assertHelpPage(shadowOf(home).getNextStartedActivity(), "index.html");
	}

	private static void assertHelpPage(Intent intent, String page) throws Exception {
		assertEquals(FirstTimeActivity.class.getName(), intent.getComponent().getClassName());
		FirstTimeActivity help = Robolectric.buildActivity(FirstTimeActivity.class, intent).setup().get();
		WebView web = (WebView) help.findViewById(R.id.firsttime_contents);
		// The WebView must have loaded the page from android_asset/html.
		assertEquals("file:///android_asset/html/" + page, shadowOf(web).getLastLoadedUrl());
		// Opening the asset throws IOException if the page is not packaged, so the URL must point
		// at a real file.
		help.getAssets().open("html/" + page).close();
	}
}

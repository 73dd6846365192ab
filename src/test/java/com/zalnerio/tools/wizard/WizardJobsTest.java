/*
 * Drives the app's setup wizard under Robolectric as a user would: it taps cards and buttons,
 * reads each started intent and builds the next page from it. openWizard reaches P1 through home,
 * settings and Help; answerPermissions feeds P1 the platform's permission result; and pick taps an
 * option and checks that its page closes. The tests then check the created columns, the value
 * lists in the database, the template and current Excel files and the AppConfig settings, using
 * ColumnsJobsTest's helpers. setUp runs freshProcess before each test, so pages and settings from
 * one test do not reach the next.
 */
package com.zalnerio.tools.wizard;

import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.card;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.columns;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.header;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.rows;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.scanpet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.XScanPetMainActivityTest;
import com.zalnerio.xscanpet.columns.ColumnsJobsTest;
import com.zalnerio.xscanpet.database.ColumnVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The setup wizard from Settings, Help, as a user goes through it: P1 (with its permission
 * request), P2, the template pages, P5 and the end pages.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardJobsTest {

	/**
	 * Each test starts from the state that freshProcess sets up, since the wizard writes files,
	 * database rows and preferences.
	 */
	@Before
	public void setUp() {
		XScanPetMainActivityTest.freshProcess();
	}

	/** The next activity a page started, built and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so two calls after one
		// click would read two different starts.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		// Built from the started intent so its extras reach the page; setup runs the page through
		// create, start and resume.
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	/** Home, drawer row 7 (settings), the Help header and its wizard entry: P1 opens. */
	public static P1_Activity openWizard() {
		XScanPetMainActivity home = XScanPetMainActivityTest.start();
		XScanPetMainActivityTest.pickRow(home, 7);
		PreferencesHeaders settings = next(home, PreferencesHeaders.class);
		ListView headers = settings.getListView();
		ListAdapter adapter = headers.getAdapter();
		// The header is found by title resource rather than by position, so reordering the headers
		// does not break the walk.
		for (int i = 0; i < adapter.getCount(); i++)
			if (((PreferenceActivity.Header) adapter.getItem(i)).titleRes == R.string.help_pet)
				headers.performItemClick(adapter.getView(i, null, headers), i, adapter.getItemId(i));
		// The click posts work to the main looper; idling it and then running pending transactions
		// puts the Help fragment and its view in place before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		settings.getFragmentManager().executePendingTransactions();
		// Assumes the Help fragment is the only or first fragment now held by the settings screen.
		PreferenceFragment help = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		ListView list = (ListView) help.getView().findViewById(android.R.id.list);
		// Compares by identity with the preference keyed "wzd_p1_title", whose row opens P1.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == help.findPreference("wzd_p1_title"))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		return next(settings, P1_Activity.class);
	}

	/**
	 * The user answers the system prompt P1 raised, granting or refusing all it asks: the
	 * platform's permission screen gives its result back to P1.
	 */
	public static void answerPermissions(P1_Activity p1, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(p1).getLastRequestedPermission();
		// The permission request also started the platform's request activity for a result; the
		// test answers that start, checked by its action, as the system would.
		Intent prompt = shadowOf(p1).getNextStartedActivityForResult().intent;
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.getAction());
		// One result for each permission asked, all granted or all denied.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Permissions are granted in the shadow application too, so later permission checks in the
		// app agree with the results sent.
		if (grant)
			shadowOf(p1.getApplication()).grantPermissions(request.requestedPermissions);
		// These are the platform's extra keys for the names and the results, which the activity
		// turns into onRequestPermissionsResult.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(p1).receiveResult(prompt, Activity.RESULT_OK, answer);
		// Runs the work the result posted, such as creating the scanpet folder checked in the
		// first test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the card at pos of a wizard page's option list. */
	public static void pick(Activity page, int pos) {
		ListView list = (ListView) page.findViewById(R.id.lista_items);
		card(list, pos).performClick();
		// Each option on a wizard page finishes the page after starting the next one.
		assertTrue(page.isFinishing());
	}

	public static List<String> names(List<ColumnVO> cols) {
		List<String> names = new ArrayList<String>();
		for (ColumnVO c : cols)
			names.add(c.getExcel_col() + ":" + c.getName_column());
		return names;
	}

	@Test
	public void wizardAsksForPermissionsThenBuildsTheChosenTemplate() throws Exception {
		P1_Activity p1 = openWizard();
		// P1 asks for the basic permissions as soon as it opens, before any button is pressed.
		assertEquals(PermissionsHelper.PERMISSION_REQUEST_BASIC, shadowOf(p1).getLastRequestedPermission().requestCode);
		answerPermissions(p1, true);
		// The folder is checked after the grant, where the wizard's file work needs it.
		assertTrue(scanpet("").isDirectory());

		p1.findViewById(R.id.next_button).performClick();
		P2_Activity p2 = next(p1, P2_Activity.class);
		// P2 offers seven options, cards 0 to 6, which the tests below walk through.
		assertEquals(7, ((ListView) p2.findViewById(R.id.lista_items)).getAdapter().getCount());
		// Card 0 leads to P3A, and card 0 there leads on to P5.
		pick(p2, 0);
		P3A_Activity p3a = next(p2, P3A_Activity.class);
		pick(p3a, 0);
		P5_Activity p5 = next(p3a, P5_Activity.class);
		((CheckBox) p5.findViewById(R.id.wzd_p5_opc_a)).setChecked(true);
		p5.findViewById(R.id.next_button).performClick();
		P6A_Activity p6 = next(p5, P6A_Activity.class);
		p6.findViewById(R.id.finish_button).performClick();
		assertTrue(p6.isFinishing());

		// eight template columns A..H and the date column after them; the list column holds the new list
		List<ColumnVO> cols = columns(p6);
		// Eight template columns plus the date column, which takes the next Excel letter after H.
		assertEquals(9, cols.size());
		assertEquals("I", cols.get(8).getExcel_col());
		assertEquals(p6.getString(R.string.db_type_date_now), cols.get(8).getData_type());
		assertEquals(p6.getString(R.string.db_type_number), cols.get(2).getData_type());
		assertEquals(p6.getString(R.string.db_type_list), cols.get(4).getData_type());
		assertEquals(p6.getString(R.string.wzd_db_valuelist_1), cols.get(4).getDefault_value());

		// The header row of the template file and of the current data file equals the column names
		// in the same order.
		assertEquals("base.xls", AppConfig.getFichPlantilla(p6));
		List<String> expectedHeader = new ArrayList<String>();
		for (ColumnVO c : cols)
			expectedHeader.add(c.getName_column());
		assertEquals(expectedHeader, header(scanpet("base.xls")));
		assertEquals(expectedHeader, header(scanpet(AppConfig.getFichActual(p6))));
		assertEquals("2", AppConfig.getFilaInicio(p6));
		assertEquals("2", AppConfig.getFilaFin(p6));
		assertEquals(false, AppConfig.getAdditiveMode(p6));
		assertEquals(true, AppConfig.getEditarTrasScan(p6));
	}
	/**
	 * Each choice from P2 (reached as in the test above) down to its end page: {P2 card, card on the P3 page (-1: none),
	 * P5 options hour and GPS, columns, last Excel column, additive mode, edit after scan}.
	 */
	@Test
	public void everyTemplateChoiceCreatesItsColumnsListFilesAndSettings() throws Exception {
		// Example: row {1, 0, true, 12, "L", true, true} takes P2 card 1 to P3B, takes card 0
		// there, checks the P5 hour and GPS options, and expects 12 columns ending at L, with
		// additive mode and edit after scan both on.
		Object[][] choices = {
				{ 0, 1, false, 8, "H", false, false }, // 3A_B: the number counts itself up
				{ 1, 0, true, 12, "L", true, true }, // 3B_A, plus hour, latitude and longitude
				{ 1, 1, false, 8, "H", true, true }, // 3B_B
				{ 1, 2, false, 8, "H", true, true }, // 3B_C
				{ 2, 0, false, 8, "H", true, true }, // 3C, edit after the scan
				{ 2, 1, false, 8, "H", true, false }, // 3C, no edit
				{ 5, -1, false, 8, "H", true, true }, // 3F
		};
		// Started once; each choice then builds P2 straight from its class instead of going
		// through settings and P1.
		XScanPetMainActivityTest.start();
		// Indexed by the P2 card; indexes 3 and 4 are never used by the table.
		Class<?>[] p3 = { P3A_Activity.class, P3B_Activity.class, P3C_Activity.class, null, null, P3F_Activity.class };
		for (Object[] c : choices) {
			// Used as the assertion message, such as "1/0", so a failure names the choice that
			// broke.
			String choice = c[0] + "/" + c[1];
			P2_Activity p2 = Robolectric.buildActivity(P2_Activity.class).setup().get();
			pick(p2, (Integer) c[0]);
			Activity page = next(p2, p3[(Integer) c[0]].asSubclass(Activity.class));
			if (page instanceof P3F_Activity) {
				// P3F has no option list; its finish button starts an activity carrying
				// menu_position 4.
				page.findViewById(R.id.finish_button).performClick();
				assertEquals(4, shadowOf(page).getNextStartedActivity().getIntExtra("menu_position", 0));
			} else {
				pick(page, (Integer) c[1]);
				// P3C finishes on the pick itself, without P5; the other P3 pages go on to P5,
				// where options b and c follow c[2].
				if (!(page instanceof P3C_Activity)) {
					page = next(page, P5_Activity.class);
					((CheckBox) page.findViewById(R.id.wzd_p5_opc_b)).setChecked((Boolean) c[2]);
					((CheckBox) page.findViewById(R.id.wzd_p5_opc_c)).setChecked((Boolean) c[2]);
					page.findViewById(R.id.next_button).performClick();
				}
				// The page checked is the last one reached: P3C, or P5 for the other pages.
				assertTrue(choice, page.isFinishing());
			}

			List<ColumnVO> cols = columns(page);
			assertEquals(choice, c[3], cols.size());
			assertEquals(choice, c[4], cols.get(cols.size() - 1).getExcel_col());
			// Every template leaves one list with three values: the distinct list count is 1 and
			// the joined value rows count 3.
			assertEquals(choice, Arrays.asList("1|3"),
					rows(page, "select count(distinct l.id_list), count(*) from lists l join listvalues v on v.id_list = l.id_list"));
			assertEquals(choice, "base.xls", AppConfig.getFichPlantilla(page));
			// The template header has one cell for each column, and the current data file starts
			// with the same header.
			assertEquals(choice, cols.size(), header(scanpet("base.xls")).size());
			assertEquals(choice, header(scanpet("base.xls")), header(scanpet(AppConfig.getFichActual(page))));
			assertEquals(choice, c[5], AppConfig.getAdditiveMode(page));
			assertEquals(choice, c[6], AppConfig.getEditarTrasScan(page));
			assertEquals(choice, "2", AppConfig.getFilaInicio(page));
		}
	}
	@Test
	public void theInfoPagesSendToTheWifiSettingsOrClose() {
		XScanPetMainActivityTest.start();
		P2_Activity p2 = Robolectric.buildActivity(P2_Activity.class).setup().get();
		// Card 4 opens P3E, whose button sends the user to the settings screen opened on its Wi-Fi
		// section, and P3E closes.
		pick(p2, 4);
		P3E_Activity wifi = next(p2, P3E_Activity.class);
		wifi.findViewById(R.id.wzd_p3e_button_movil).performClick();
		PreferencesHeaders settings = next(wifi, PreferencesHeaders.class);
		assertEquals(PreferencesHeaders.WIFI, settings.getIntent().getIntExtra(PreferencesHeaders.SETTING_FRAGMENT, 0));
		assertTrue(wifi.isFinishing());

		p2 = Robolectric.buildActivity(P2_Activity.class).setup().get();
		// Card 6 opens P3G, which only closes when its finish button is pressed.
		pick(p2, 6);
		P3G_Activity info = next(p2, P3G_Activity.class);
		info.findViewById(R.id.finish_button).performClick();
		assertTrue(info.isFinishing());
	}
}

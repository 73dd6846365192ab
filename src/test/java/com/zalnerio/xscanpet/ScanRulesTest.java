/*
 * Robolectric tests that drive the scanner and the home screen as a user would and check the rules
 * behind a scan: which capture activity the preferences choose, the row window of the lookup,
 * where additive mode looks, barcode post-processing, and the new-file dialog. Sheets are written,
 * scanners started and codes typed through static helpers of ScanJobsTest. Each test begins with
 * XScanPetMainActivityTest.freshProcess() and ends with ScanJobsTest.cameraOff().
 */
package com.zalnerio.xscanpet;

import static com.zalnerio.xscanpet.ScanJobsTest.HEADER;
import static com.zalnerio.xscanpet.ScanJobsTest.file;
import static com.zalnerio.xscanpet.ScanJobsTest.pickScanner;
import static com.zalnerio.xscanpet.ScanJobsTest.readRow;
import static com.zalnerio.xscanpet.ScanJobsTest.start;
import static com.zalnerio.xscanpet.ScanJobsTest.typeCode;
import static com.zalnerio.xscanpet.ScanJobsTest.writeSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The rules the scan jobs rest on: which scanner a setting picks, the lookup range
 * (fila_inicio, fila_fin), additive mode, the barcode post-processing settings, the new-file
 * name checks, and the lookup's error paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRulesTest {

	/**
	 * Application context used for preferences, string resources and every AppConfig call in these
	 * tests.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		XScanPetMainActivityTest.freshProcess();
	}

	@After
	public void tearDown() {
		ScanJobsTest.cameraOff();
	}

	@Test
	public void theSettingsPickTheScanner() {
		// a fresh install stores the default on first read
		assertEquals(CaptureActivity.class.getName(), scannerClass());
		assertEquals("ZXing 3.0", PreferenceManager.getDefaultSharedPreferences(app).getString("compatibility_mode", null));
		// Each ZXing mode maps to the same CaptureActivity. Only the external-scanner string,
		// taken from resources rather than written out, switches to ExternalScanner.
		for (String mode : new String[] { "ZXing 1.7", "ZXing 2.0", "ZXing 2.2", "ZXing 3.0" }) {
			AppConfig.setModoCompatibilidad(app, mode);
			assertEquals(mode, CaptureActivity.class.getName(), scannerClass());
		}
		AppConfig.setModoCompatibilidad(app, app.getString(R.string.ExternalScanner));
		assertEquals(ExternalScanner.class.getName(), scannerClass());
		// the wedge scanner setting wins over the mode
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bluescan_active", true).commit();
		assertEquals(CaptureBlueScan.class.getName(), scannerClass());
	}

	@Test
	public void theLookupStartsAtFilaInicioAndEndsAtAnEmptyCellPastFilaFin() throws Exception {
		// With the header read back as row 0 by readRow, the codes sit at sheet rows A-2 = 2,
		// blank = 3, A-4 = 4, A-5 = 5, blank = 6 and A-7 = 7, so each code's name gives its row.
		writeSheet("base.xls", HEADER, new String[] { "A-2" }, new String[] { "" }, new String[] { "A-4" },
				new String[] { "A-5" }, new String[] { "" }, new String[] { "A-7" });
		// Window 3..4: the search starts at row 3, so A-2 in row 2 is missed. The blank row 3 is
		// still inside the window and is skipped. Past row 4, filled rows are still read until the
		// blank in row 6 ends the search, so A-7 is never reached.
		AppConfig.setFilaInicio(app, "3");
		AppConfig.setFilaFin(app, "4");
		CaptureActivity scanner = start(CaptureActivity.class, pickScanner());

		assertEquals(1003, typeCode(scanner, "A-2").getIntExtra("menu_position", 0)); // above the range
		Intent found = typeCode(scanner, "A-4"); // past a blank row in the range
		assertEquals(1004, found.getIntExtra("menu_position", 0));
		// excel_pos is the 1-based row: A-4 is at index 3 after the header at index 0, and comes
		// back as 4.
		assertEquals(4, found.getIntExtra("excel_pos", 0));
		assertEquals(5, typeCode(scanner, "A-5").getIntExtra("excel_pos", 0)); // filled rows go on
		assertEquals(1003, typeCode(scanner, "A-7").getIntExtra("menu_position", 0)); // past a blank
	}

	@Test
	public void additiveModeLooksInTheTemplateElseInTheCurrentFile() throws Exception {
		writeSheet("base.xls", HEADER, new String[] { "T-1", "In template" });
		writeSheet("stock.xlsx", HEADER, new String[] { "S-1", "In file", "7" });
		AppConfig.setFichActual(app, "stock.xlsx");
		CaptureActivity scanner = start(CaptureActivity.class, pickScanner());
		// In the default mode the lookup only sees base.xls. T-1 is a hit (1004), and S-1, which
		// exists only in the current stock.xlsx, is a miss (1003).
		assertEquals(1004, typeCode(scanner, "T-1").getIntExtra("menu_position", 0));
		assertEquals(1003, typeCode(scanner, "S-1").getIntExtra("menu_position", 0));

		AppConfig.setAdditiveMode(app, false);
		// A new scanner is started after the mode change, and the two results swap: the template
		// is no longer searched and the current file is.
		scanner = start(CaptureActivity.class, pickScanner());
		assertEquals(1003, typeCode(scanner, "T-1").getIntExtra("menu_position", 0));
		Intent found = typeCode(scanner, "S-1");
		assertEquals(1004, found.getIntExtra("menu_position", 0));
		assertEquals("stock.xlsx", found.getStringExtra("excel_file"));
		// rowData carries the three cells of the found row followed by two empty strings, so its
		// length does not come from the cells that are filled.
		assertEquals(Arrays.asList("S-1", "In file", "7", "", ""), AppConfig.rowData);
	}

	@Test
	public void barcodePostProcessingSettings() {
		Activity a = XScanPetMainActivityTest.start();
		// With every setting off the code comes back unchanged, whatever its format.
		assertEquals("0012340", AppConfig.BarcodePostProcessing(a, "0012340", "EAN_13"));
		set("removeallleadingzeros", true);
		assertEquals("12340", AppConfig.BarcodePostProcessing(a, "0012340", "EAN_13"));
		// Removing all leading zeros keeps one zero when the code is nothing but zeros: "000"
		// becomes "0".
		assertEquals("0", AppConfig.BarcodePostProcessing(a, "000", ""));
		set("removefirstchar", true); // not with the leading zeros removed
		// The first-character rule is skipped while all leading zeros are removed. If both
		// applied, "0012340" would lose the 1 and give "2340".
		assertEquals("12340", AppConfig.BarcodePostProcessing(a, "0012340", ""));
		set("removeallleadingzeros", false);
		assertEquals("012340", AppConfig.BarcodePostProcessing(a, "0012340", ""));
		set("removefirstchar", false);
		set("removefirstleadingzero", true);
		// Only one leading zero goes: "0012340" becomes "012340". A code that does not start with
		// 0, such as "X1", is left alone.
		assertEquals("012340", AppConfig.BarcodePostProcessing(a, "0012340", ""));
		assertEquals("X1", AppConfig.BarcodePostProcessing(a, "X1", ""));
		set("removefirstleadingzero", false);
		set("removelastchar", true);
		set("addleadingzero", true); // added last, so never removed
		// Order of steps: "12345" loses its last char to give "1234", then gains the zero to give
		// "01234". Since the zero is added after the removal, it is never the char removed.
		assertEquals("01234", AppConfig.BarcodePostProcessing(a, "12345", ""));
		// An empty code stays empty even with addleadingzero on.
		assertEquals("", AppConfig.BarcodePostProcessing(a, "", ""));
		set("removelastchar", false);
		set("addleadingzero", false);

		set("upca2upce", true);
		// The UPC-A to UPC-E conversion runs only when the format is "UPC_A". The same digits with
		// an empty format at the next check come back whole.
		assertEquals("425261", AppConfig.BarcodePostProcessing(a, "042100005264", "UPC_A"));
		// only number systems 0 and 1 compress: any other code is kept whole
		assertEquals("212345678992", AppConfig.BarcodePostProcessing(a, "212345678992", "UPC_A"));
		assertEquals("042100005264", AppConfig.BarcodePostProcessing(a, "042100005264", ""));
		set("upce2upca", true);
		// With both conversions on, a "UPC_E" code of 8 digits is expanded to its 12-digit UPC-A
		// form.
		assertEquals("042100005264", AppConfig.BarcodePostProcessing(a, "04252614", "UPC_E"));
	}

	@Test
	public void theNewFileNameIsChecked() throws Exception {
		writeSheet("base.xls", HEADER);
		writeSheet("old.xls", HEADER, new String[] { "OLD" });
		// Each refused name (empty, or holding * or :) must toast the invalid-filename message,
		// start no activity and leave no current file set. The name is passed as the assertion
		// message so a failure shows which case broke.
		for (String bad : new String[] { "", "inv*1", "a:b" }) {
			XScanPetMainActivity activity = newFileNamed(bad);
			assertEquals(bad, app.getString(R.string.error_invalid_filename), lastToast());
			assertNull(bad, shadowOf(activity).getNextStartedActivity());
			assertNull(AppConfig.getFichActual(app));
		}
		// a name in use: the old file is kept as a backup
		XScanPetMainActivity activity = newFileNamed("old");
		assertEquals("old.xls", AppConfig.getFichActual(app));
		assertEquals(Arrays.asList(HEADER), readRow(file("old.xls"), 0));
		assertEquals(Arrays.asList("OLD"), readRow(file("old_BCK.xls"), 1));
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("action", 0));
	}

	@Test
	public void outsideAdditiveModeTheNewFileIsACopyOfTheTemplate() throws Exception {
		writeSheet("stock.xlsx", HEADER, new String[] { "S-1", "Screw", "9" });
		AppConfig.setFichPlantilla(app, "stock.xlsx");
		AppConfig.setAdditiveMode(app, false);
		XScanPetMainActivity activity = XScanPetMainActivityTest.start();
		XScanPetMainActivityTest.pickRow(activity, 1);
		Dialog dialog = ScanJobsTest.newFileDialog(activity);
		// The extension shown in input_text2 follows the template's extension (.xlsx here). The
		// proposed name in input_text1 is kept as typed, so the file name is the proposal plus
		// ".xlsx".
		assertEquals(".xlsx", ((TextView) dialog.findViewById(R.id.input_text2)).getText().toString());
		String name = ((TextView) dialog.findViewById(R.id.input_text1)).getText() + ".xlsx";
		dialog.findViewById(R.id.btn_ok).performClick();

		assertEquals(name, AppConfig.getFichActual(app));
		// Outside additive mode the new file is a copy of the template: its row 1 holds the
		// template's data row.
		assertEquals(Arrays.asList("S-1", "Screw", "9"), readRow(file(name), 1));
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("action", 0));
	}

	@Test
	public void lookupErrorsAreToldAndOpenNothing() throws Exception {
		// no template to look in
		CaptureActivity scanner = start(CaptureActivity.class, pickScanner());
		// With no base.xls the lookup returns no intent and only toasts error_openexcelfailed.
		assertNull(typeCode(scanner, "Z-1"));
		assertEquals(app.getString(R.string.error_openexcelfailed), lastToast());

		// no column of the barcode type
		writeSheet("base.xls", HEADER, new String[] { "Z-1" });
		DatabaseHelper dbh = new DatabaseHelper(app);
		ColumnDAO columns = new ColumnDAO(dbh.getWritableDatabase());
		android.database.Cursor c = columns.getList();
		c.moveToFirst();
		// The first record of the column table is deleted directly through ColumnDAO.
		// AppConfig.excelCols is then set to null before the same code is typed again, and this
		// time the toast is error_nobarcode_defined.
		columns.delete(columns.getRecordVO(c).getId_column());
		c.close();
		dbh.close();
		AppConfig.excelCols = null;
		assertNull(typeCode(scanner, "Z-1"));
		assertEquals(app.getString(R.string.error_nobarcode_defined), lastToast());
	}

	/** The text of the last toast, plain or styled. */
	private static String lastToast() {
		// Styled toasts carry a custom view holding R.id.toast_message. Plain toasts have no such
		// view, and their text comes from ShadowToast instead.
		android.view.View view = ShadowToast.getLatestToast().getView();
		if (view != null && view.findViewById(R.id.toast_message) != null)
			return ((TextView) view.findViewById(R.id.toast_message)).getText().toString();
		return ShadowToast.getTextOfLatestToast();
	}

	private String scannerClass() {
		// Class name of the component in the intent AppConfig builds for a scan. Nothing is
		// started.
		return AppConfig.getCaptureActivityIntent(app).getComponent().getClassName();
	}

	private void set(String key, boolean on) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the next BarcodePostProcessing call already reads the
		// new value.
		prefs.edit().putBoolean(key, on).commit();
	}

	/** Drawer row 1, the name typed over the proposed one, OK. */
	private XScanPetMainActivity newFileNamed(String name) {
		// Drawer row 1 opens the new-file dialog. The proposed name is overwritten with the given
		// one, OK is clicked, and the activity is returned so the caller can check what it
		// started.
		XScanPetMainActivity activity = XScanPetMainActivityTest.start();
		XScanPetMainActivityTest.pickRow(activity, 1);
		Dialog dialog = ScanJobsTest.newFileDialog(activity);
		((TextView) dialog.findViewById(R.id.input_text1)).setText(name);
		dialog.findViewById(R.id.btn_ok).performClick();
		return activity;
	}
}

/*
 * Robolectric tests that follow each scan path from the screen where a user starts it to the
 * intent it hands on. The paths run through the drawer's new-file and continue rows,
 * CaptureActivity, CaptureBlueScan, ExternalScanner, CaptureFailsHelp and TestReadActivity.
 * Spreadsheets are written into the scanpet folder on external storage with writeSheet and read
 * back with readRow. The camera is fed a PNG named by the CameraManager.PICTURE_PROPERTY system
 * property. Decoding is waited for by polling the main looper in await. Each test starts from
 * freshProcess, and cameraOff clears the picture property afterwards.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.PreferencesActivityZXing30;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.google.zxing.common.BitMatrix;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * New file, continue, and the scanners (camera, keyboard, Bluetooth/keyboard wedge, external
 * app, value picker, test read), each from the screen a user starts it on. A scan ends where the
 * item form opens: MenuOptionActivity at 1004 with the row's values, or 1003 with the code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {

	/** Header of the fresh install's columns (A barcode … E status). */
	static final String[] HEADER = { "Barcode", "Item", "Quantity", "Comments", "Status" };

	/**
	 * Every test begins from freshProcess, so preferences and files set by one test do not reach
	 * the next.
	 */
	@Before
	public void setUp() throws Exception {
		XScanPetMainActivityTest.freshProcess();
	}

	@After
	public void tearDown() {
		// The picture property is process-wide, so a code shown to the camera in one test would
		// otherwise still be read in the next.
		cameraOff();
	}

	static void cameraOff() {
		System.clearProperty(CameraManager.PICTURE_PROPERTY);
	}

	@Test
	public void newFileMakesTheHeaderFileAndStartsTheScanner() throws Exception {
		XScanPetMainActivity activity = XScanPetMainActivityTest.start();
		// Drawer row 1 is new file, which shows the new-file dialog.
		XScanPetMainActivityTest.pickRow(activity, 1);
		Dialog dialog = newFileDialog(activity);
		String name = ((TextView) dialog.findViewById(R.id.input_text1)).getText().toString();
		// The proposed name is "scanpet_" with eight digits, an underscore and four digits, and
		// the extension sits in its own field.
		assertTrue(name, name.matches("scanpet_\\d{8}_\\d{4}"));
		assertEquals(".xls", ((TextView) dialog.findViewById(R.id.input_text2)).getText().toString());
		// Pressing OK makes the file, sets it as the current file and starts the scanner.
		dialog.findViewById(R.id.btn_ok).performClick();

		assertEquals(name + ".xls", AppConfig.getFichActual(activity));
		assertEquals(Arrays.asList(HEADER), readRow(file(name + ".xls"), 0));
		// a fresh install has no template yet: it is made too, with the same header
		assertEquals(Arrays.asList(HEADER), readRow(file("base.xls"), 0));
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner is started with action 1 here; the continue row uses 2.
		assertEquals(1, scan.getIntExtra("action", 0));
	}

	@Test
	public void continueOpensTheScannerOnTheCurrentFile() throws Exception {
		// Both the template and the current file exist with the header, so continue has a file to
		// open.
		writeSheet("base.xls", HEADER);
		writeSheet("stock.xls", HEADER);
		AppConfig.setFichActual(RuntimeEnvironment.getApplication(), "stock.xls");
		Intent scan = pickScanner();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals(2, scan.getIntExtra("action", 0));

		// A typed code on that scanner leads to the form with the current file's name and the same
		// action 2.
		Intent form = typeCode(start(CaptureActivity.class, scan), "NEW-1");
		assertEquals("stock.xls", form.getStringExtra("excel_file"));
		assertEquals(2, form.getIntExtra("action", 0));
	}

	@Test
	public void cameraScanFindsTheRowAndOpensTheItemForm() throws Exception {
		writeSheet("base.xls", HEADER, new String[] { "4006381333931", "Pencil", "12", "HB", "Pending" });
		// With vibrate turned on in the scanner's preferences, a good read vibrates the device,
		// which the test checks below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ZXing30_preferences_vibrate", true).commit();
		showToCamera("4006381333931", BarcodeFormat.EAN_13);

		CaptureActivity scanner = start(CaptureActivity.class, pickScanner());
		Intent form = scan(scanner);

		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class))
				.isVibrating());
		assertEquals(MenuOptionActivity.class.getName(), form.getComponent().getClassName());
		assertEquals(1004, form.getIntExtra("menu_position", 0));
		// Row 1 is the header, so the code in the first data row is reported at position 2.
		assertEquals(2, form.getIntExtra("excel_pos", 0));
		assertEquals("4006381333931", form.getStringExtra("barcode_contents"));
		assertEquals("EAN_13", form.getStringExtra("barcode_format"));
		// AppConfig.rowData holds the found row's cells, in column order, for the form to fill in.
		assertEquals(Arrays.asList("4006381333931", "Pencil", "12", "HB", "Pending"), AppConfig.rowData);
		// the item form opens on that row
		MenuOptionActivity item = start(MenuOptionActivity.class, form);
		assertTrue(XScanPetMainActivityTest.content(item) instanceof ItemFormFragment);
		// Form field 1 is the Item column, so it shows "Pencil".
		assertEquals("Pencil", ((TextView) item.findViewById(1)).getText().toString());
	}

	@Test
	public void keyboardButtonTakesATypedCode() throws Exception {
		writeSheet("base.xls", HEADER, new String[] { "111", "Apple" });
		Intent form = typeCode(start(CaptureActivity.class, pickScanner()), "222");
		// "222" is not in the sheet, so the scanner opens the form at 1003 and asks for the form's
		// beep.
		assertEquals(1003, form.getIntExtra("menu_position", 0));
		assertTrue(form.getBooleanExtra("ITEM_FORM_BEEP", false));
		assertEquals("222", form.getStringExtra("barcode_contents"));
	}

	@Test
	public void flashAndSettingsButtons() throws Exception {
		CaptureActivity scanner = start(CaptureActivity.class, pickScanner());
		ImageButton flash = sideButtons(scanner).get(0);
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scanner);
		FrontLightMode first = FrontLightMode.readPref(prefs);
		// Each click of the first side button moves the flash setting on: OFF, AUTO, ON, then back
		// to OFF.
		flash.performClick();
		FrontLightMode second = FrontLightMode.readPref(prefs);
		flash.performClick();
		FrontLightMode third = FrontLightMode.readPref(prefs);
		flash.performClick();
		assertEquals(Arrays.asList(FrontLightMode.OFF, FrontLightMode.AUTO, FrontLightMode.ON, FrontLightMode.OFF),
				Arrays.asList(first, second, third, FrontLightMode.readPref(prefs)));

		// The second side button opens the scanner's settings screen, which includes the vibrate
		// preference.
		sideButtons(scanner).get(1).performClick();
		Intent settings = shadowOf(scanner).getNextStartedActivity();
		assertEquals(PreferencesActivityZXing30.class.getName(), settings.getComponent().getClassName());
		PreferencesActivityZXing30 screen = start(PreferencesActivityZXing30.class, settings);
		assertNotNull(screen.findPreference(com.google.zxing.client.android.BeepManager.KEY_VIBRATE));
	}

	@Test
	public void helpButtonOpensTheScanHelp() throws Exception {
		CaptureActivity scanner = start(CaptureActivity.class, pickScanner());
		scanner.findViewById(R.id.help_button).performClick();
		Intent helpIntent = shadowOf(scanner).getNextStartedActivity();
		CaptureFailsHelp help = start(CaptureFailsHelp.class, helpIntent);

		help.findViewById(R.id.change_scanner).performClick();
		ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Choosing the second entry (index 1) in the scanner list sets the compatibility mode to
		// "ZXing 2.0".
		modes.performItemClick(null, 1, 1);
		assertEquals("ZXing 2.0", AppConfig.getModoCompatibilidad(help));

		help.findViewById(R.id.external_scanner).performClick();
		// The external-scanner button sets that mode, and from then on the capture intent targets
		// ExternalScanner.
		assertEquals(help.getString(R.string.ExternalScanner), AppConfig.getModoCompatibilidad(help));
		assertEquals(ExternalScanner.class.getName(),
				AppConfig.getCaptureActivityIntent(help).getComponent().getClassName());

		help.findViewById(R.id.email_scanner).performClick();
		// The email button starts a wrapper intent. The send intent itself is carried in its
		// EXTRA_INTENT extra.
		Intent email = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(help.getString(R.string.zalnerio_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		help.findViewById(R.id.button_finish).performClick();
		// Finish returns result 11, and the scanner that receives 11 from the help screen closes.
		assertEquals(11, shadowOf(help).getResultCode());
		shadowOf(scanner).receiveResult(helpIntent, 11, null);
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void blueScanTakesTextUpToTheTerminator() throws Exception {
		writeSheet("base.xls", HEADER, new String[] { "BT-77", "Cable", "4" });
		// With this preference on, continue starts CaptureBlueScan instead of the camera scanner.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("bluescan_active", true).commit();
		Intent scan = pickScanner();
		assertEquals(CaptureBlueScan.class.getName(), scan.getComponent().getClassName());
		CaptureBlueScan wedge = start(CaptureBlueScan.class, scan);

		EditText field = (EditText) wedge.findViewById(R.id.ed_barcode);
		field.setText("BT-7");
		// Half a second passes with "BT-7" in the field and no screen started, so text without the
		// terminator is not taken as a code.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertNull(shadowOf(wedge).getNextStartedActivity());
		// The newline ends the code, and within 200 ms "BT-77" is looked up and the form started.
		field.append("7\n");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

		Intent form = shadowOf(wedge).getNextStartedActivity();
		assertEquals(1004, form.getIntExtra("menu_position", 0));
		assertEquals("BT-77", form.getStringExtra("barcode_contents"));
		// The row had three cells, and rowData is padded with empty strings to the five header
		// columns.
		assertEquals(Arrays.asList("BT-77", "Cable", "4", "", ""), AppConfig.rowData);
	}

	@Test
	public void externalScannerSendsTheScanIntentAndUsesItsResult() throws Exception {
		writeSheet("base.xls", HEADER, new String[] { "X-1", "Bolt" }, new String[] { "X-2", "Nut" });
		// fila_fin is set to 3, the row that X-2 sits on.
		AppConfig.setFilaFin(RuntimeEnvironment.getApplication(), "3");
		AppConfig.setModoCompatibilidad(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getString(R.string.ExternalScanner));
		Intent scan = pickScanner();
		assertEquals(ExternalScanner.class.getName(), scan.getComponent().getClassName());
		ExternalScanner external = start(ExternalScanner.class, scan);

		Intent request = shadowOf(external).getNextStartedActivity();
		// ExternalScanner sends the standard ZXing SCAN intent and reads SCAN_RESULT and
		// SCAN_RESULT_FORMAT from the reply.
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		shadowOf(external).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "X-2").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));

		Intent form = shadowOf(external).getNextStartedActivity();
		assertEquals(1004, form.getIntExtra("menu_position", 0));
		// X-2 is in the second data row, so its position is 3, and its row comes back padded to
		// five cells.
		assertEquals(3, form.getIntExtra("excel_pos", 0));
		assertEquals(Arrays.asList("X-2", "Nut", "", "", ""), AppConfig.rowData);
	}

	@Test
	public void pickValueScansACodeIntoTheField() throws Exception {
		writeSheet("base.xls", HEADER);
		// the user added a column of the other barcode type (F) in the columns screen
		ColumnVO shelf = new ColumnVO();
		shelf.setOrder_column(5);
		shelf.setName_column("Shelf");
		shelf.setExcel_col("F");
		shelf.setData_type(RuntimeEnvironment.getApplication().getString(R.string.db_type_other_barcode));
		shelf.setDefault_value("");
		shelf.setVisible(true);
		shelf.setNeeded(false);
		shelf.setEditable(true);
		DatabaseHelper dbh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		new ColumnDAO(dbh.getWritableDatabase()).insert(shelf);
		dbh.close();

		Intent formIntent = typeCode(start(CaptureActivity.class, pickScanner()), "OLD-1");
		MenuOptionActivity form = start(MenuOptionActivity.class, formIntent);
		assertTrue(XScanPetMainActivityTest.content(form) instanceof ItemFormFragment);
		// View 305 on the form starts a scanner intent with action 6, which scans a value for one
		// field.
		form.findViewById(305).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(6, pick.getIntExtra("action", 0));

		showToCamera("PICK-42", BarcodeFormat.CODE_128);
		CaptureActivity scanner = start(CaptureActivity.class, pick);
		cameraOn(scanner);
		await(() -> scanner.isFinishing());
		// In this mode the scanner finishes with result code 1 instead of starting the form.
		assertEquals(1, shadowOf(scanner).getResultCode());

		// The data intent is null. The field still gets "PICK-42", so the code reaches it by a
		// route other than the result intent.
		shadowOf(form).receiveResult(pick, shadowOf(scanner).getResultCode(), null);
		assertEquals("PICK-42", ((EditText) form.findViewById(5)).getText().toString());
	}

	@Test
	public void testReadShowsContentsAndFormat() throws Exception {
		NavigationDrawerBaseActivity activity = XScanPetMainActivityTest.pickRow(XScanPetMainActivityTest.start(), 5);
		XScanPetMainActivityTest.content(activity);
		activity.findViewById(R.id.scan_test).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		// The scan_test button on drawer row 5 starts the scanner with action 3, and a read then
		// opens TestReadActivity.
		assertEquals(3, scan.getIntExtra("action", 0));

		showToCamera("TEST-READ-9", BarcodeFormat.CODE_128);
		Intent shown = scan(start(CaptureActivity.class, scan));
		assertEquals(TestReadActivity.class.getName(), shown.getComponent().getClassName());
		TestReadActivity read = start(TestReadActivity.class, shown);
		assertEquals("TEST-READ-9", ((EditText) read.findViewById(R.id.edit_barcode_contents)).getText().toString());
		assertEquals("CODE_128", ((EditText) read.findViewById(R.id.edit_barcode_format)).getText().toString());
	}

	// ---------------------------------------------------------------- helpers

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and the later lifecycle steps,
		// so its views exist when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Drawer row 2 (continue) from the start: the scanner intent it starts. */
	static Intent pickScanner() {
		XScanPetMainActivity activity = XScanPetMainActivityTest.start();
		XScanPetMainActivityTest.pickRow(activity, 2);
		// Returns the next activity started from the drawer. This may be CaptureActivity,
		// CaptureBlueScan or ExternalScanner, depending on the settings.
		return shadowOf(activity).getNextStartedActivity();
	}

	static Dialog newFileDialog(NavigationDrawerBaseActivity activity) {
		// The dialog is found by its fragment tag, so the new-file row must have been picked
		// first; otherwise f is null.
		DialogFragment f = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag(NavigationDrawerBaseActivity.TAG_DIALOG_NEWFILE);
		return f.getDialog();
	}

	/** Puts a picture of the code, in the middle with a white margin, in front of the camera. */
	static void showToCamera(String code, BarcodeFormat format) throws Exception {
		// Asks for a 400×160 code image and places it on a white 640×940 picture. With a 400×160
		// matrix, left=(640−400)/2=120 and top=(940−160)/2=390.
		BitMatrix matrix = new MultiFormatWriter().encode(code, format, 400, 160);
		Bitmap picture = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		int left = (640 - matrix.getWidth()) / 2;
		int top = (940 - matrix.getHeight()) / 2;
		for (int y = 0; y < matrix.getHeight(); y++)
			for (int x = 0; x < matrix.getWidth(); x++)
				if (matrix.get(x, y))
					picture.setPixel(left + x, top + y, Color.BLACK);
		// The PNG goes to a temp file that is deleted when the JVM exits, and its path is
		// published through the camera's picture property.
		File png = File.createTempFile("camera", ".png");
		png.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.setProperty(CameraManager.PICTURE_PROPERTY, png.getPath());
	}

	/** The preview surface comes up and the camera scans until the scanner starts a screen. */
	static Intent scan(CaptureActivity scanner) throws Exception {
		cameraOn(scanner);
		// The lambda cannot assign a local variable, so the started intent is kept in a
		// one-element array.
		final Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(scanner).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The scanner's preview surface comes up, which opens the camera. */
	static void cameraOn(CaptureActivity scanner) {
		// Calls the scanner's surfaceCreated callback itself with the preview view's holder. This
		// is the step that opens the camera.
		scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
	}

	/** Runs the main looper until done (the decode runs on its own thread), at most 10 s. */
	static void await(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of idle plus a 20 ms sleep, about 10 s. Each idle runs whatever the
		// decode thread has posted to the main looper.
		for (int i = 0; i < 500; i++) {
			if (done.call())
				return;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The keyboard button: a typed code, OK. Returns the screen the scanner starts. */
	static Intent typeCode(CaptureActivity scanner, String code) {
		// The third side button is the keyboard entry. Its dialog's first EditText takes the code
		// before OK is pressed.
		sideButtons(scanner).get(2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		findEditText(dialog.getWindow().getDecorView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by OK run, so the started intent is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(scanner).getNextStartedActivity();
	}

	/** The scanner's side buttons: flash, settings, keyboard. */
	static List<ImageButton> sideButtons(CaptureActivity scanner) {
		// Buttons are collected depth-first from adlayout, so the flash, settings and keyboard
		// indexes follow their order in that layout.
		List<ImageButton> out = new ArrayList<>();
		collect(scanner.findViewById(R.id.adlayout), out);
		return out;
	}

	/**
	 * Walks the whole view tree, so buttons nested inside inner groups are also found.
	 */
	private static void collect(View v, List<ImageButton> out) {
		if (v instanceof ImageButton)
			out.add((ImageButton) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Returns the first EditText found depth-first, or null when the tree has none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	static File file(String name) {
		// All sheets live in a scanpet folder under external storage, the same place the app's
		// current file and template are read from here.
		return new File(new File(Environment.getExternalStorageDirectory(), "scanpet"), name);
	}

	/** Writes scanpet/name with these rows (row 1 first), xls or xlsx by the extension. */
	static void writeSheet(String name, String[]... rows) throws Exception {
		File f = file(name);
		// Creates the scanpet folder first, since neither library makes missing parent folders.
		f.getParentFile().mkdirs();
		if (name.endsWith(".xlsx")) {
			XSSFWorkbook wb = new XSSFWorkbook();
			org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("Data");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++)
					row.createCell(c).setCellValue(rows[r][c]);
			}
			try (FileOutputStream out = new FileOutputStream(f)) {
				wb.write(out);
			}
			wb.close();
			return;
		}
		// jxl's Label takes the column before the row, so Label(c, r, …) places rows[r][c].
		WritableWorkbook wb = Workbook.createWorkbook(f);
		WritableSheet sheet = wb.createSheet("Data", 0);
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r, rows[r][c]));
		wb.write();
		wb.close();
	}

	/** The texts of a row (0-based) of the first sheet, without trailing blanks. */
	static List<String> readRow(File f, int row) throws Exception {
		List<String> out = new ArrayList<>();
		if (f.getName().endsWith(".xlsx")) {
			try (XSSFWorkbook wb = new XSSFWorkbook(new java.io.FileInputStream(f))) {
				for (org.apache.poi.ss.usermodel.Cell cell : wb.getSheetAt(0).getRow(row))
					out.add(new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(cell));
			}
		} else {
			Workbook wb = Workbook.getWorkbook(f);
			for (jxl.Cell cell : wb.getSheet(0).getRow(row))
				out.add(cell.getContents());
			wb.close();
		}
		// Trailing empty texts are dropped, so a row read as ["Code", "", ""] comes back as
		// ["Code"], which matches a header without blank cells.
		while (!out.isEmpty() && out.get(out.size() - 1).isEmpty())
			out.remove(out.size() - 1);
		return out;
	}
}

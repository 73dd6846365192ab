/*
 * Drives the item form of MenuOptionActivity under Robolectric with native graphics, then reads
 * the saved cells back with POI. Setup runs in this order: startApp resets the process and sets
 * the current file, columns stores the column definitions through ColumnDAO and reloads them into
 * AppConfig, sheet writes the spreadsheet the form will extend, and scanned starts the form with
 * the extras a camera scan sends. Each test fills fields looked up by id, steps out to other
 * screens through visit, away and back, then presses a save button. awaitSaved waits until the
 * worker's save closes the form. After each action, idle lets posted main-looper work run before
 * the next check.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnerio.tools.customviews.calculatorinputview.activities.CalculatorActivity;
import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.gps.GPSTools;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.Consumer;

/**
 * The item form (MenuOptionActivity positions 1003/1004), each field type and each save,
 * read back from the spreadsheet file it writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemFormJobsTest {

	/**
	 * The file every test writes to; startApp makes it the current file.
	 */
	static final String FILE = "items.xls";

	@Before
	public void startTheApp() throws Exception {
		startApp();
	}

	/** The launcher started on a device with storage, the current file set to {@link #FILE}. */
	static void startApp() throws Exception {
		XScanPetMainActivityTest.freshProcess();
		XScanPetMainActivityTest.start();
		// sheet and cell both look for their files in the public storage directory "scanpet".
		ExternalStoragePublicData.createDirectory("scanpet");
		AppConfig.setFichActual(ctx(), FILE);
	}

	/**
	 * This is static so the static helpers can reach the application context without a test
	 * instance.
	 */
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A column as the columns screen makes it: visible, editable, optional. */
	static ColumnVO col(String name, String excelCol, int type, String defaultValue) {
		ColumnVO c = new ColumnVO();
		c.setName_column(name);
		c.setExcel_col(excelCol);
		c.setData_type(ctx().getString(type));
		c.setDefault_value(defaultValue);
		c.setVisible(true);
		c.setNeeded(false);
		c.setEditable(true);
		return c;
	}

	/** Stores the columns in the columns database and loads them, as the columns screen does after a change. */
	static void columns(ColumnVO... cols) throws Exception {
		// Each column's order is its position in the argument list, so field(form, i) addresses
		// the i-th column passed.
		for (int i = 0; i < cols.length; i++)
			cols[i].setOrder_column(i);
		SQLiteDatabase db = new DatabaseHelper(ctx()).getWritableDatabase();
		new ColumnDAO(db).CreateTableFromArray(new ArrayList<ColumnVO>(Arrays.asList(cols)));
		db.close();
		// After writing, the columns are loaded again from the database into AppConfig.
		AppConfig.createExcelCols(ctx());
	}

	/** Writes a spreadsheet into scanpet/ (xls or xlsx by its name), one String[] a row from row 1. */
	static void sheet(String name, String[]... rows) throws Exception {
		// Only a ".xlsx" ending gives an XSSF workbook. Every cell is written as text, so "3" is
		// stored as a string.
		Workbook wb = name.endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
		org.apache.poi.ss.usermodel.Sheet s = wb.createSheet("Data");
		for (int r = 0; r < rows.length; r++) {
			Row row = s.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
		try (FileOutputStream out = new FileOutputStream(ExternalStoragePublicData.getFile("scanpet", name))) {
			wb.write(out);
		}
		wb.close();
	}

	/** The value shown for a cell (formulas evaluated), "" when empty. */
	static String cell(String file, String ref) throws Exception {
		// The third argument opens the file read-only with no password, so reading back never
		// changes the file under test.
		try (Workbook wb = WorkbookFactory.create(ExternalStoragePublicData.getFile("scanpet", file), null, true)) {
			CellReference r = new CellReference(ref);
			Row row = wb.getSheetAt(0).getRow(r.getRow());
			// A missing row gives "". The evaluator shows a formula cell as its result, which is
			// how Total reads "46".
			return row == null ? "" : new DataFormatter().formatCellValue(row.getCell(r.getCol()),
					wb.getCreationHelper().createFormulaEvaluator());
		}
	}

	/**
	 * Opens the item form with the extras the camera scanner (CaptureActivity.handleDecodeInternally) sends:
	 * a code not found gives position 1003; a code found at foundRow gives 1004 with that row's values loaded.
	 */
	static ActivityController<MenuOptionActivity> scanned(String code, int foundRow) throws Exception {
		Intent intent = new Intent(ctx(), MenuOptionActivity.class);
		// A negative foundRow means a new code. Otherwise the row is read from the template in
		// additive mode, or from the current file when additive mode is off, and passed to
		// CaptureActivity.setColumnsValues before the form starts.
		if (foundRow < 0) {
			intent.putExtra("menu_position", 1003);
			intent.putExtra("ITEM_FORM_BEEP", true);
		} else {
			intent.putExtra("menu_position", 1004);
			intent.putExtra("excel_pos", foundRow);
			intent.putExtra("ITEM_FORM_BEEP", false);
			ExcelHelper h = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet",
					AppConfig.getAdditiveMode(ctx()) ? AppConfig.getFichPlantilla(ctx()) : AppConfig.getFichActual(ctx())));
			CaptureActivity.setColumnsValues(h, foundRow, ctx());
			h.closeExcel();
		}
		intent.putExtra("excel_file", AppConfig.getFichActual(ctx()));
		intent.putExtra("excel_edit_mode", 0);
		intent.putExtra("action", 1);
		intent.putExtra("barcode_format", "EAN_13");
		intent.putExtra("barcode_type", "PRODUCT");
		intent.putExtra("barcode_contents", code);
		// setup takes the activity through create, start and resume. idle then runs the work the
		// form posted.
		ActivityController<MenuOptionActivity> c = Robolectric.buildActivity(MenuOptionActivity.class, intent).setup();
		idle();
		return c;
	}

	static void idle() {
		// Advances the paused main looper's clock by 20 ms and runs whatever falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The view the form made for a column (its index) or one of its buttons (index + offset). */
	static View field(Activity form, int id) {
		// Views are looked up inside the form's content fragment, not the whole window.
		return XScanPetMainActivityTest.content((MenuOptionActivity) form).getView().findViewById(id);
	}

	static String text(Activity form, int id) {
		return ((TextView) field(form, id)).getText().toString();
	}

	static void click(Activity form, int id) {
		field(form, id).performClick();
		idle();
	}

	/** The form's screen goes to the background while the screen it started runs. */
	static void away(ActivityController<MenuOptionActivity> form) {
		// Saving instance state matches what a device does when another screen covers the form.
		form.pause().stop().saveInstanceState(new Bundle());
	}

	/** The form comes back with the result of the screen it started. */
	static void back(ActivityController<MenuOptionActivity> form, Intent started, int resultCode, Intent data) {
		// The result is delivered between restart and resume, the point where a device hands it
		// over.
		form.restart();
		shadowOf(form.get()).receiveResult(started, resultCode, data);
		form.resume();
		idle();
	}

	/** The form starts one of the app's screens for a result; the user works there, and the form gets its result. */
	static <T extends Activity> void visit(ActivityController<MenuOptionActivity> form, Class<T> cls, Intent started,
			Consumer<T> user) {
		// Checks that the started intent targets the expected screen, then runs that screen with
		// the same intent, so it sees the extras the form sent.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		away(form);
		T other = Robolectric.buildActivity(cls, started).setup().get();
		idle();
		user.accept(other);
		// The visited screen's own result code and intent go back to the form.
		back(form, started, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
	}

	/** Waits for the save running on its worker, which closes the form when it ends. */
	static void awaitSaved(Activity form) throws InterruptedException {
		// The save runs off the main thread, so this polls up to 800 times at 25 ms each, about 20
		// s. Each pass drains the main looper so the finish the worker posts can run.
		for (int i = 0; i < 800 && !form.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("the form closes once the row is saved", form.isFinishing());
		// A successful save must finish the form with result code 10.
		assertEquals(10, shadowOf(form).getResultCode());
	}

	/**
	 * Depth-first search for the first TextView whose text matches exactly; returns null if none.
	 * Used to find the calculator keys by label.
	 */
	private static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void newItemSavesEachTypedValueInItsColumn() throws Exception {
		ColumnVO state = col("State", "H", R.string.db_type_list, "");
		state.setId_list(1L);
		// Columns A to K get indices 0 to 10. Price defaults to "2", and Total is the formula C*D.
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Name", "B", R.string.db_type_string, ""),
				col("Qty", "C", R.string.db_type_number, ""), col("Price", "D", R.string.db_type_number, "2"),
				col("Total", "E", R.string.db_type_formula, "C*D"), col("Stars", "F", R.string.db_type_5stars, ""),
				col("Ok", "G", R.string.db_type_checkbox, ""), state, col("User", "I", R.string.db_type_userID, ""),
				col("Device", "J", R.string.db_type_deviceID, ""), col("Stamp", "K", R.string.db_type_timestamp, ""));
		sheet(FILE, new String[] { "Code", "Name" }, new String[] { "111", "Nut" });
		// The stored userID and the device's ANDROID_ID are what the User and Device columns must
		// show.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("userID", "ann").commit();
		Settings.Secure.putString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");

		ActivityController<MenuOptionActivity> c = scanned("8412345678905", -1);
		Activity form = c.get();
		// The scanned code fills the barcode field, index 0.
		assertEquals("8412345678905", text(form, 0));
		((EditText) field(form, 1)).setText("Bolt");
		((EditText) field(form, 2)).setText("7");
		click(form, 2 + 700); // +
		// The + button adds one, so 7 becomes 8. Total, C*D with Price's default 2, becomes 16.
		assertEquals("8", text(form, 2));
		assertEquals("16", text(form, 4)); // the formula follows the numbers

		// the calculator starts from the field's value and gives back what it computes
		click(form, 2 + 1000);
		// Pressing x, 3 and OK multiplies the field's 8 by 3, and 24 comes back to the form.
		visit(c, CalculatorActivity.class, shadowOf(form).getNextStartedActivity(), calc -> {
			for (String key : new String[] { "x", "3", "OK" })
				withText(calc.getWindow().getDecorView(), key).performClick();
		});
		assertEquals("24", text(form, 2));
		click(form, 2 + 900); // -
		// The - button takes one away: 24 becomes 23, and Total 23 * 2 = 46.
		assertEquals("46", text(form, 4));

		((RatingBar) field(form, 5)).setRating(4);
		// Clicking the checkbox field sets it, so the file holds the checkbox_true string.
		click(form, 6);
		((Spinner) field(form, 7)).setSelection(2, false);
		assertEquals("ann", text(form, 8));
		assertEquals("dev42", text(form, 9));

		form.findViewById(R.id.newitem_button_addfile).performClick();
		awaitSaved(form);
		// The existing row 111 stays in row 2, and the new item is appended at row 3.
		assertEquals("111", cell(FILE, "A2"));
		String[] expected = { "8412345678905", "Bolt", "23", "2", "46", "4", ctx().getString(R.string.checkbox_true),
				ctx().getString(R.string.db_valuelist_2), "ann", "dev42" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], cell(FILE, (char) ('A' + i) + "3"));
		// The timestamp column must hold exactly 17 digits.
		assertTrue(cell(FILE, "K3").matches("\\d{17}"));
	}

	@Test
	public void pickersFillDatesTimesAndTheSpreadsheetList() throws Exception {
		ColumnVO fruit = col("Fruit", "E", R.string.db_type_excellist, "");
		fruit.setId_list(1L); // the sheet of excel_list.xls
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Day", "B", R.string.db_type_date, ""),
				col("At", "C", R.string.db_type_hour, ""), col("Today", "D", R.string.db_type_date_now, ""), fruit,
				col("Now", "F", R.string.db_type_hour_now, ""));
		sheet(FILE, new String[] { "Code" });
		sheet("excel_list.xls", new String[] { "Apple" }, new String[] { "Pear" }, new String[] { "Plum" });
		// The date-now column must show today in the app's date format.
		String today = AppConfig.getDateFormat(ctx()).format(new Date());
		ActivityController<MenuOptionActivity> c = scanned("77", -1);
		Activity form = c.get();
		assertEquals(today, text(form, 3));
		assertTrue(text(form, 5).matches("\\d\\d:\\d\\d"));

		click(form, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so 1 is February. 2024 is a leap year, so the 29th exists.
		date.updateDate(2024, 1, 29);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		click(form, 2);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		click(form, 4);
		visit(c, ExcelSearchList.class, shadowOf(form).getNextStartedActivity(), list -> {
			ListView items = (ListView) list.findViewById(R.id.list);
			// Position 1 is "Pear", the second row of excel_list.xls.
			items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		});
		assertEquals("Pear", text(form, 4));

		form.findViewById(R.id.newitem_button_addfile).performClick();
		awaitSaved(form);
		String feb29 = AppConfig.getDateFormat(ctx()).format(new GregorianCalendar(2024, 1, 29).getTime());
		// The Now value is whatever the form showed, read after the save.
		String[] expected = { "77", feb29, "09:05", today, "Pear", text(form, 5) };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], cell(FILE, (char) ('A' + i) + "2"));
	}

	@Test
	public void locationPhotosAndDrawingTakeWhatTheDeviceGives() throws Exception {
		// Any running GPS work is stopped and fine-location permission is granted before the form
		// opens.
		GPSTools.gpsForceEnd();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Lat", "B", R.string.db_type_latitude, ""),
				col("Lon", "C", R.string.db_type_longitude, ""), col("Shot", "D", R.string.db_type_photo, ""),
				col("Picked", "E", R.string.db_type_photo, ""), col("Sketch", "F", R.string.db_type_draw, ""));
		sheet(FILE, new String[] { "Code" });
		ActivityController<MenuOptionActivity> c = scanned("55", -1);
		Activity form = c.get();

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.4168);
		here.setLongitude(-3.7038);
		// The simulated fix becomes the location manager's current location, which the GPS button
		// then reads.
		shadowOf((LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle();
		click(form, 1);
		click(form, 2 + 200); // the GPS button beside the field
		// Both fields must hold Location.convert's FORMAT_DEGREES text of the simulated point.
		assertEquals(Location.convert(40.4168, Location.FORMAT_DEGREES), text(form, 1));
		assertEquals(Location.convert(-3.7038, Location.FORMAT_DEGREES), text(form, 2));

		// the camera writes its picture into the file the form's uri names
		click(form, 3 + 700);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		away(c);
		// The camera intent's EXTRA_OUTPUT uri names the file. The test writes a JPEG under that
		// name in PHOTOS_items.xls, as a camera would.
		String named = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
		try (OutputStream out = new FileOutputStream(ExternalStoragePublicData.getFile("scanpet/PHOTOS_" + FILE, named))) {
			picture(out);
		}
		back(c, camera, Activity.RESULT_OK, null);
		String shot = text(form, 3);
		assertTrue(shot.endsWith(".jpg"));
		// The view at index plus 400 becomes visible once a photo is set.
		assertEquals(View.VISIBLE, field(form, 3 + 400).getVisibility());

		// the gallery hands back a picture of the device; photo names are made from the clock's second
		File pick = new File(ctx().getCacheDir(), "pick.jpg");
		try (OutputStream out = new FileOutputStream(pick)) {
			picture(out);
		}
		// Busy-waits until DateTools.now("ss") rolls over, so the picked photo cannot get the same
		// name as shot, as checked below.
		for (String second = DateTools.now("ss"); second.equals(DateTools.now("ss"));)
			Thread.sleep(20);
		click(form, 4 + 800);
		Intent gallery = shadowOf(form).getNextStartedActivity();
		// The gallery is started through a chooser that wraps the ACTION_GET_CONTENT intent in
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		away(c);
		// The result data is a file uri to the cached picture.
		back(c, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pick)));
		String picked = text(form, 4);
		assertTrue(picked.endsWith(".jpg") && !picked.equals(shot));

		click(form, 5 + 700);
		visit(c, FreeDrawActivity.class, shadowOf(form).getNextStartedActivity(), draw -> {
			View canvas = draw.findViewById(R.id.free_draw_view);
			// One down, move and up stroke gives the drawing content before OK is pressed.
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 90, 0));
			draw.findViewById(R.id.ok_button).performClick();
		});
		String sketch = text(form, 5);
		assertTrue(sketch.startsWith("draw_") && sketch.endsWith(".png"));

		form.findViewById(R.id.newitem_button_addfile).performClick();
		awaitSaved(form);
		String[] expected = { "55", text(form, 1), text(form, 2), shot, picked, sketch };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], cell(FILE, (char) ('A' + i) + "2"));
		// Each photo must be kept with a "thumb_" copy, and the drawing must be stored as a file
		// too.
		for (String f : new String[] { shot, "thumb_" + shot, picked, "thumb_" + picked, sketch })
			assertTrue(f, ExternalStoragePublicData.fileExists("scanpet/PHOTOS_" + FILE, f));
		// The drawing must decode to a bitmap of positive width, so a real image was written.
		assertTrue(BitmapFactory.decodeFile(ExternalStoragePublicData.getFileName("scanpet/PHOTOS_" + FILE, sketch)).getWidth() > 0);
	}

	/** A small JPEG, as a camera or the gallery gives. */
	private static void picture(OutputStream out) {
		// A 60 by 40 solid blue bitmap, compressed as JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	/** Mode not additive: the output file is a copy of the template, the data rows run from fila_inicio to fila_fin. */
	static void templateMode(String... dataRows) throws Exception {
		// Additive mode is off, base.xls is the template, and the data runs from row 2 to 1 plus
		// the row count, for example "3" for two rows. The same rows go into both files, and Code
		// and Name are not editable.
		AppConfig.setAdditiveMode(ctx(), false);
		AppConfig.setFichPlantilla(ctx(), "base.xls");
		AppConfig.setFilaInicio(ctx(), "2");
		AppConfig.setFilaFin(ctx(), "" + (1 + dataRows.length));
		String[][] rows = new String[1 + dataRows.length][];
		rows[0] = new String[] { "Code", "Name", "Count" };
		for (int i = 0; i < dataRows.length; i++)
			rows[i + 1] = dataRows[i].split(",");
		sheet("base.xls", rows);
		sheet(FILE, rows);
		ColumnVO code = col("Code", "A", R.string.db_type_barcode, "");
		ColumnVO name = col("Name", "B", R.string.db_type_string, "");
		code.setEditable(false);
		name.setEditable(false);
		columns(code, name, col("Count", "C", R.string.db_type_number, ""));
	}

	@Test
	public void saveToTemplateAndFileWritesBoth() throws Exception {
		// Data fills rows 2 and 3, so the new item lands at row 4 in both files.
		templateMode("111,Nut,3", "222,Bolt,4");
		Activity form = scanned("999", -1).get();
		assertTrue(form.findViewById(R.id.newitem_button_addtemplatefile).isShown());
		((EditText) field(form, 1)).setText("Washer");
		((EditText) field(form, 2)).setText("5");
		form.findViewById(R.id.newitem_button_addtemplatefile).performClick();
		awaitSaved(form);
		// the template gets the row's fixed columns and its data range grows; the file gets the whole row
		assertEquals(Arrays.asList("999", "Washer", ""), Arrays.asList(cell("base.xls", "A4"), cell("base.xls", "B4"), cell("base.xls", "C4")));
		// Saving to the template moves its end row from 3 to 4.
		assertEquals("4", AppConfig.getFilaFin(ctx()));
		assertEquals(Arrays.asList("999", "Washer", "5"), Arrays.asList(cell(FILE, "A4"), cell(FILE, "B4"), cell(FILE, "C4")));
	}

	@Test
	public void editOfAFoundCodeRewritesItsRow() throws Exception {
		templateMode("111,Nut,3", "222,Bolt,4");
		// Code 222 is found at row 3, so its values Bolt and 4 load into the form.
		Activity form = scanned("222", 3).get();
		assertEquals("Bolt", text(form, 1));
		assertEquals("4", text(form, 2));
		((EditText) field(form, 2)).setText("9");
		form.findViewById(R.id.edititem_save_button).performClick();
		awaitSaved(form);
		assertEquals(Arrays.asList("222", "Bolt", "9"), Arrays.asList(cell(FILE, "A3"), cell(FILE, "B3"), cell(FILE, "C3")));
		// Only row 3 changes: row 2 keeps 3, and nothing is appended at row 4.
		assertEquals("3", cell(FILE, "C2"));
		assertEquals("", cell(FILE, "A4"));
	}

	@Test
	public void lettersInANumberFieldAreRefusedWithTheFormsMessage() throws Exception {
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Count", "B", R.string.db_type_number, ""));
		sheet(FILE, new String[] { "Code", "Count" });
		Activity form = scanned("31", -1).get();
		((EditText) field(form, 1)).setText("12a");
		form.findViewById(R.id.newitem_button_addfile).performClick();
		idle();
		// The error appears on the field, the form stays open, and an empty A2 shows that nothing
		// was written.
		assertEquals(ctx().getString(R.string.validation_notnumer_2), ((EditText) field(form, 1)).getError().toString());
		assertTrue(!form.isFinishing());
		assertEquals("", cell(FILE, "A2"));
	}

	@Test
	public void withSaveAfterScanTheCodeIsSavedWithoutTheForm() throws Exception {
		// With edit-after-scan and edit-only-if-new both off, the form stays hidden and saves at
		// once. Where takes its default "Shelf 1".
		AppConfig.setEditarTrasScan(ctx(), false);
		AppConfig.setEditOnlyIfNew(ctx(), false);
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Where", "B", R.string.db_type_string, "Shelf 1"));
		sheet(FILE, new String[] { "Code", "Where" });
		Activity form = scanned("4006381333931", -1).get();
		assertEquals(View.GONE, form.findViewById(R.id.formContainer_itemform).getVisibility());
		awaitSaved(form);
		assertEquals(Arrays.asList("4006381333931", "Shelf 1"), Arrays.asList(cell(FILE, "A2"), cell(FILE, "B2")));
	}
}

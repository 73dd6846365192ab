/*
 * Drives the Files screen (drawer row 4) from the app's start, as a user would. The template and
 * output preferences are set first, then the screen's list, filter, row and file-menu actions are
 * used, and the results are checked on disk. Spreadsheets are written under scanpet/ with POI for
 * .xlsx and JXL for any other name, then read back as text rows with their trailing empty cells
 * removed. The app's workers run on real threads, so each wait goes through waitFor, which drains
 * the main looper and polls with a time limit. View helpers find cards and popup items by their
 * exact text and press dialog buttons by fragment tag.
 */
package com.zalnerio.xscanpet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The jobs of the Files row (drawer row 4), each run from the start as a user runs it, on
 * spreadsheets made under scanpet/ and read back after the job.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {

	/**
	 * The five header cells in sheet row 1 of most files. Columns the tests add themselves use
	 * letter F, the sixth cell of a row.
	 */
	static final String[] HEADER = { "Barcode", "Item", "Quantity", "Comments", "Status" };

	@Before
	public void setUp() throws Exception {
		XScanPetMainActivityTest.freshProcess();
	}

	// ---------------- files ----------------

	static File scanpet(String name) {
		// Makes the scanpet directory on every call, so writes never fail for a missing folder.
		// The File returned may or may not exist.
		File dir = new File(Environment.getExternalStorageDirectory(), "scanpet");
		dir.mkdirs();
		return new File(dir, name);
	}

	/** Writes the rows (the first one is the header) to scanpet/name: xlsx or xls by its extension. */
	static void write(String name, String[]... rows) throws Exception {
		File f = scanpet(name);
		// The extension picks the library: .xlsx goes through POI, and any other name gets a JXL
		// .xls. Every cell is written as text, so "1" is stored as a string, not a number.
		if (name.endsWith(".xlsx")) {
			try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
				Sheet s = wb.createSheet("Data");
				for (int r = 0; r < rows.length; r++) {
					Row row = s.createRow(r);
					for (int c = 0; c < rows[r].length; c++)
						row.createCell(c).setCellValue(rows[r][c]);
				}
				wb.write(out);
			}
		} else {
			WritableWorkbook wb = Workbook.createWorkbook(f);
			WritableSheet s = wb.createSheet("Data", 0);
			for (int r = 0; r < rows.length; r++)
				for (int c = 0; c < rows[r].length; c++)
					s.addCell(new Label(c, r, rows[r][c]));
			// JXL only puts the workbook on disk through write followed by close.
			wb.write();
			wb.close();
		}
	}

	/** The cells of scanpet/name as text, row by row, up to the last filled cell of each row. */
	static List<List<String>> read(String name) throws Exception {
		List<List<String>> rows = new ArrayList<>();
		if (name.endsWith(".xlsx")) {
			try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(scanpet(name)))) {
				Sheet s = wb.getSheetAt(0);
				// getLastRowNum is the zero-based index of the last row, hence <=. A missing row
				// gives an empty list. getLastCellNum is one past the last cell, hence <.
				for (int r = 0; r <= s.getLastRowNum(); r++) {
					List<String> row = new ArrayList<>();
					for (int c = 0; s.getRow(r) != null && c < s.getRow(r).getLastCellNum(); c++)
						row.add(new DataFormatter().formatCellValue(s.getRow(r).getCell(c)));
					rows.add(trim(row));
				}
			}
		} else {
			Workbook wb = Workbook.getWorkbook(scanpet(name));
			for (int r = 0; r < wb.getSheet(0).getRows(); r++) {
				List<String> row = new ArrayList<>();
				// JXL's getRow gives the row's cells in order, and getContents is their text.
				for (jxl.Cell cell : wb.getSheet(0).getRow(r))
					row.add(cell.getContents());
				rows.add(trim(row));
			}
			wb.close();
		}
		return rows;
	}

	private static List<String> trim(List<String> row) {
		// Drops only the trailing empty cells: ["222","Pear","5","",""] becomes
		// ["222","Pear","5"], and an all-empty row becomes []. Empty cells in the middle are kept,
		// so rows compare with short literals.
		while (!row.isEmpty() && row.get(row.size() - 1).isEmpty())
			row.remove(row.size() - 1);
		return row;
	}

	static String[] r(String... cells) {
		// Returns its varargs array, which is a shorthand for one row in calls to write.
		return cells;
	}

	/** A new column in the app's database (the column screens' job), seen on the next load. */
	static void addColumn(int type, String excelCol, String name, Long idList) {
		// Inserts straight through ColumnDAO, outside the column screens. The type is stored as
		// the text of the given string resource. idList selects a list sheet; the excel list test
		// passes 2 and puts its values on the second sheet.
		ColumnVO col = new ColumnVO();
		col.setOrder_column(5);
		col.setName_column(name);
		col.setExcel_col(excelCol);
		col.setData_type(RuntimeEnvironment.getApplication().getString(type));
		col.setDefault_value("");
		col.setId_list(idList);
		col.setVisible(true);
		col.setNeeded(false);
		col.setEditable(true);
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		new ColumnDAO(db).insert(col);
		// The database is closed so the app opens its own connection when it next loads the
		// columns.
		db.close();
	}

	// ---------------- screens ----------------

	static void idle() {
		// Runs every task that is queued on the main looper at this moment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drains the main looper until cond holds; the app's workers run on real threads. */
	static void waitFor(BooleanSupplier cond) throws Exception {
		// Fails with an AssertionError after 30 seconds. Between checks it sleeps 20 ms so that
		// worker threads can post their results to the looper.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static Fragment content(Activity a) {
		// The activity must be a NavigationDrawerBaseActivity, or the cast throws.
		return XScanPetMainActivityTest.content((NavigationDrawerBaseActivity) a);
	}

	static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		// False for a view that is missing, and for a view that is hidden either by itself or by
		// one of its parents.
		return v != null && v.isShown();
	}

	static void setPref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value)
				.commit();
	}

	static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
	}

	static View find(View v, String text) {
		// Depth-first search for the first TextView, buttons and fields included, whose trimmed
		// text equals the given text exactly. So "Item  Pear", with its two spaces, must match the
		// card's text as it is shown.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	static void texts(View v, StringBuilder out) {
		// Appends each text in depth-first order, each followed by '|'. A card's string therefore
		// starts with its first text, which lets tests check a file name with startsWith.
		if (v instanceof TextView)
			out.append(((TextView) v).getText()).append('|');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** The texts of every card of the shown list, scrolling through it. */
	static List<String> cards(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.lista_items);
		List<String> all = new ArrayList<>();
		// Each row is built by calling getView with no view to reuse, so every row is read,
		// including those off screen. With no adapter the result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), sb);
			all.add(sb.toString());
		}
		return all;
	}

	/** The card on screen holding that text (scrolled to it). */
	static View card(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.lista_items);
		// setSelection followed by idle lays the list out around each position in turn. Only the
		// attached children are searched, so the view returned is the live one whose click reaches
		// the app. The list must already have an adapter.
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			list.setSelection(pos);
			idle();
			for (int i = 0; i < list.getChildCount(); i++)
				if (find(list.getChildAt(i), text) != null)
					return list.getChildAt(i);
		}
		throw new AssertionError("no card " + text);
	}

	/** Taps an item of the card popup that is shown, as a user does. */
	static void popupItem(String label) {
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String name : wm.getViewRootNames()) {
			// Only window roots named as popup windows are searched. The click goes to the label's
			// parent view, not to the text view itself.
			View item = name.startsWith("PopupWindow") ? find(wm.getRootView(name), label) : null;
			if (item != null && item.isShown()) {
				((View) item.getParent()).performClick();
				return;
			}
		}
		throw new AssertionError("no popup item " + label);
	}

	/** The card's menu button, then the item of file_opc_menu at that index. */
	static void fileAction(Activity a, String file, int action) {
		// The index counts into file_opc_menu. The tests use 0 delete, 1 rename, 2 set as
		// template, 3 set as output, 4 email, 5 delete unchanged rows, 6 export, 7 open with, and
		// 10 switch format.
		card(a, file).findViewById(R.id.contextual_button).performClick();
		popupItem(a.getResources().getStringArray(R.array.file_opc_menu)[action]);
	}

	static void dialogButton(Activity a, String tag, int button) {
		// Idling first lets the dialog fragment be added. An unknown tag yields null and the cast
		// call fails. Idling again runs the click's effects.
		idle();
		DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		d.getDialog().findViewById(button).performClick();
		idle();
	}

	static boolean listReady(Activity a) {
		// The file list is ready when its progress view is hidden and the list container is shown.
		return !shown(a, R.id.progressContainer_file_activity) && shown(a, R.id.listContainer_file_activity);
	}

	static boolean rowsReady(Activity a) {
		// Also requires EditExcelFragment to be the content, so that a ready file list cannot pass
		// for the rows screen.
		return content(a) instanceof EditExcelFragment && !shown(a, R.id.progressContainer_editexcel_activity)
				&& shown(a, R.id.listContainer_editexcel_activity);
	}

	/** The start, then drawer row 4 with base.xls as template and out.xlsx as output, rows 2 to 2. */
	static NavigationDrawerBaseActivity openFiles() throws Exception {
		XScanPetMainActivity home = XScanPetMainActivityTest.start();
		// The preferences are stored before the drawer row is picked, so the Files screen loads
		// with them.
		setPref("fich_plantilla", "base.xls");
		setPref("fich_actual", "out.xlsx");
		setPref("fila_inicio", "2");
		setPref("fila_fin", "2");
		NavigationDrawerBaseActivity a = XScanPetMainActivityTest.pickRow(home, 4);
		// Waits for at least one card, so a test must write a file under scanpet/ first or it
		// times out here.
		waitFor(() -> listReady(a) && !cards(a).isEmpty());
		return a;
	}

	/** Opens the file from the list and takes the filter as it comes. */
	static NavigationDrawerBaseActivity openRows(String file) throws Exception {
		NavigationDrawerBaseActivity a = openFiles();
		// Opening base.xls, the template, goes straight to the filter, and OK with the filter left
		// as it is shows the rows.
		card(a, file).performClick();
		idle();
		a.findViewById(R.id.ok_button).performClick();
		waitFor(() -> rowsReady(a));
		return a;
	}

	/**
	 * A header and three rows. Only Grape fills Comments, so the rows differ in length once read
	 * back.
	 */
	static final String[][] FRUIT = { HEADER, { "111", "Apple", "1" }, { "222", "Pear", "5" },
			{ "333", "Grape", "7", "x" } };

	// ---------------- 1. the file list ----------------

	@Test
	public void fileListTellsTemplateOutputAndOtherFilesApart() throws Exception {
		write("out.xlsx", HEADER);
		write("base.xls", HEADER);
		write("other.xls", HEADER);
		// A photo folder lives next to the files but is not counted as one: only three cards are
		// expected.
		scanpet("PHOTOS_out.xlsx").mkdirs();
		NavigationDrawerBaseActivity a = openFiles();

		assertEquals(3, cards(a).size());
		// The cards are expected in the order base, other, out, and each title is coloured by its
		// role: template, normal file, or output.
		int[] colors = { R.color.file_template, R.color.file_normal, R.color.file_output };
		String[] files = { "base.xls", "other.xls", "out.xlsx" };
		for (int i = 0; i < files.length; i++) {
			assertTrue(cards(a).get(i).startsWith(files[i]));
			TextView title = (TextView) card(a, files[i]).findViewById(R.id.main_inner_title);
			assertEquals(a.getResources().getColor(colors[i]), title.getCurrentTextColor());
		}
	}

	// ---------------- 2. open, filter, rows ----------------

	@Test
	public void openingAFileShowsTheRowsThatMeetTheFilter() throws Exception {
		addColumn(R.string.db_type_date, "F", "Day", null);
		// The dates are written with the app's own date format, so the cell text matches what the
		// date picker puts in the filter.
		java.text.DateFormat df = AppConfig.getDateFormat(RuntimeEnvironment.getApplication());
		String jan = df.format(new GregorianCalendar(2024, 0, 10).getTime());
		String jun = df.format(new GregorianCalendar(2024, 5, 20).getTime());
		write("base.xls", HEADER, r("111", "Apple", "1", "", "", jun), r("222", "Pear", "5", "", "", jan),
				r("333", "Grape", "7", "x", "", jun), r("444", "Pineapple", "9", "", "", jun),
				r("555", "Melon", "8", "", "", jun));
		NavigationDrawerBaseActivity a = openFiles();
		card(a, "base.xls").performClick();
		idle();
		assertTrue(content(a) instanceof FilterFragment);
		// For each column the filter has a field with id i and a spinner with id i+2000: ids 0 to
		// 4 for the header and 5 for Day.
		for (int i = 0; i < 6; i++)
			assertTrue(a.findViewById(i) != null && a.findViewById(i + 2000) instanceof Spinner);

		// Item contains "p", Quantity > 2, Day = 20 June
		((EditText) a.findViewById(1)).setText("p");
		((Spinner) a.findViewById(2001)).setSelection(2);
		((EditText) a.findViewById(2)).setText("2");
		((Spinner) a.findViewById(2002)).setSelection(2);
		// The Day field opens a date picker instead of being typed into.
		a.findViewById(5).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, 5, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(jun, ((TextView) a.findViewById(5)).getText().toString());
		a.findViewById(R.id.ok_button).performClick();
		waitFor(() -> rowsReady(a));

		List<String> rows = cards(a);
		// Apple fails Quantity > 2 (1), Pear fails the date (January), and Melon has no "p". That
		// leaves Grape and Pineapple, in file order.
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).contains("Grape"));
		assertTrue(rows.get(1).contains("Pineapple"));
	}

	@Test
	public void excelListSearchFillsAFilterField() throws Exception {
		addColumn(R.string.db_type_excellist, "F", "Origin", 2L);
		write("base.xls", HEADER, r("111", "Apple", "1", "", "", "Chile"), r("222", "Pear", "5", "", "", "Peru"));
		// the list is sheet 2 (the column's list id) of excel_list.xls, column A
		WritableWorkbook list = Workbook.createWorkbook(scanpet("excel_list.xls"));
		list.createSheet("Colours", 0).addCell(new Label(0, 0, "Red"));
		WritableSheet origins = list.createSheet("Origins", 1);
		String[] names = { "Spain", "Chile", "Peru" };
		for (int i = 0; i < names.length; i++)
			origins.addCell(new Label(0, i, names[i]));
		list.write();
		list.close();
		NavigationDrawerBaseActivity a = openFiles();
		card(a, "base.xls").performClick();
		idle();

		a.findViewById(5).performClick();
		// The tap starts ExcelSearchList, which the test builds itself from the intent the filter
		// sent.
		Intent search = shadowOf(a).getNextStartedActivity();
		ExcelSearchList searchList = Robolectric.buildActivity(ExcelSearchList.class, search).setup().get();
		((EditText) searchList.findViewById(R.id.searchtext)).setText("pe");
		ListView values = (ListView) searchList.findViewById(R.id.list);
		// Of Spain, Chile and Peru, only Peru contains "pe" once case is ignored, so a single
		// value remains.
		waitFor(() -> values.getAdapter().getCount() == 1);
		values.performItemClick(values.getAdapter().getView(0, null, values), 0, 0);
		assertTrue(searchList.isFinishing());
		// The result goes back with no data intent, yet the field still shows Peru, so the chosen
		// value does not come through the result's extras.
		shadowOf(a).receiveResult(search, shadowOf(searchList).getResultCode(), null);
		idle();
		assertEquals("Peru", ((TextView) a.findViewById(5)).getText().toString());

		a.findViewById(R.id.ok_button).performClick();
		waitFor(() -> rowsReady(a));
		// Origin = Peru leaves only the Pear row.
		assertEquals(1, cards(a).size());
		assertTrue(cards(a).get(0).contains("Pear"));
	}

	// ---------------- 3. rows ----------------

	@Test
	public void tappingARowEditsThatRowOfTheFile() throws Exception {
		write("base.xls", FRUIT);
		NavigationDrawerBaseActivity a = openRows("base.xls");
		// The row card shows its label as "Item", two spaces, then the value. The form fields take
		// the column indexes as ids: 1 is Item and 3 is Comments.
		card(a, "Item  Pear").performClick();
		waitFor(() -> content(a) instanceof ItemFormFragment);
		assertEquals("Pear", ((TextView) a.findViewById(1)).getText().toString());

		((EditText) a.findViewById(3)).setText("ripe");
		a.findViewById(R.id.edititem_save_button).performClick();
		waitFor(() -> rowsReady(a));
		// Index 2 is sheet row 3, Pear's row. Only the first four cells are compared, and the next
		// row is checked to be untouched.
		assertEquals(row("222", "Pear", "5", "ripe"), read("base.xls").get(2).subList(0, 4));
		assertEquals(row("333", "Grape", "7", "x"), read("base.xls").get(3));
		assertTrue(cards(a).get(1).contains("ripe"));
	}

	@Test
	public void addButtonAddsARowToTheFile() throws Exception {
		write("base.xls", FRUIT);
		NavigationDrawerBaseActivity a = openRows("base.xls");
		a.findViewById(R.id.add_button).performClick();
		waitFor(() -> content(a) instanceof ItemFormFragment);
		((EditText) a.findViewById(0)).setText("444");
		((EditText) a.findViewById(1)).setText("Kiwi");
		((EditText) a.findViewById(2)).setText("9");
		a.findViewById(R.id.edititem_save_button).performClick();
		waitFor(() -> rowsReady(a));

		List<List<String>> rows = read("base.xls");
		assertEquals(5, rows.size());
		// The new row is added as sheet row 5. Comments stays empty and Status is filled with
		// "Pending", a value the form was not given.
		assertEquals(row("444", "Kiwi", "9", "", "Pending"), rows.get(4));
		assertEquals(4, cards(a).size());
	}

	@Test
	public void deletingARowDropsItAndItsPhotos() throws Exception {
		// Column F holds each row's photo name. The photos and their thumb_ copies sit in PHOTOS_
		// followed by the file name.
		addColumn(R.string.db_type_photo, "F", "Photo", null);
		write("base.xls", HEADER, r("111", "Apple", "1", "", "", "p1.jpg"), r("222", "Pear", "5", "", "", "p2.jpg"));
		File photos = scanpet("PHOTOS_base.xls");
		photos.mkdirs();
		for (String f : new String[] { "p1.jpg", "thumb_p1.jpg", "p2.jpg", "thumb_p2.jpg" })
			Files.write(new File(photos, f).toPath(), new byte[] { 1 });
		NavigationDrawerBaseActivity a = openRows("base.xls");

		card(a, "Item  Apple").performLongClick();
		popupItem(a.getString(R.string.delete));
		waitFor(() -> rowsReady(a) && cards(a).size() == 1);
		// Pear moves up to sheet row 2, and only Apple's photo and its thumbnail are removed.
		assertEquals(row("222", "Pear", "5", "", "", "p2.jpg"), read("base.xls").get(1));
		assertEquals(2, read("base.xls").size());
		assertEquals(Arrays.asList("p2.jpg", "thumb_p2.jpg"), sorted(photos.list()));
	}

	// ---------------- 4. file actions (file_opc_menu) ----------------

	@Test
	public void deleteRemovesTheFileAndItsPhotos() throws Exception {
		write("other.xls", FRUIT);
		new File(scanpet("PHOTOS_other.xls"), "p1.jpg").getParentFile().mkdirs();
		Files.write(new File(scanpet("PHOTOS_other.xls"), "p1.jpg").toPath(), new byte[] { 1 });
		write("base.xls", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();

		// Deleting removes the file and its photo folder after the confirm dialog, while base.xls
		// stays.
		fileAction(a, "other.xls", 0);
		dialogButton(a, "DIALOG_DELETE_RECORD", R.id.btn_ok);
		waitFor(() -> listReady(a) && cards(a).size() == 1);
		assertFalse(scanpet("other.xls").exists());
		assertFalse(scanpet("PHOTOS_other.xls").exists());
		assertTrue(scanpet("base.xls").exists());
	}

	@Test
	public void renameKeepsTheExtensionAndMovesThePhotos() throws Exception {
		write("out.xlsx", FRUIT);
		scanpet("PHOTOS_out.xlsx").mkdirs();
		NavigationDrawerBaseActivity a = openFiles();

		fileAction(a, "out.xlsx", 1);
		idle();
		DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("DIALOG_RENAME_RECORD");
		EditText name = (EditText) d.getDialog().findViewById(R.id.input_text1);
		// The rename dialog offers the name without its extension. The extension is kept, the
		// photo folder is renamed with the file, and the output preference follows the new name.
		assertEquals("out", name.getText().toString());
		name.setText("stock");
		dialogButton(a, "DIALOG_RENAME_RECORD", R.id.btn_ok);
		waitFor(() -> listReady(a) && cards(a).get(0).startsWith("stock.xlsx"));
		assertFalse(scanpet("out.xlsx").exists());
		assertEquals(FRUIT.length, read("stock.xlsx").size());
		assertTrue(scanpet("PHOTOS_stock.xlsx").isDirectory());
		assertEquals("stock.xlsx", pref("fich_actual"));
	}

	@Test
	public void setAsTemplateStoresTheRowRangeFound() throws Exception {
		write("tpl.xlsx", HEADER, r("111", "Apple"), r("222", "Pear"), r("333", "Grape"));
		write("base.xls", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();

		// The three data rows are sheet rows 2 to 4, and that found range is stored once the
		// dialog's positive button is pressed.
		fileAction(a, "tpl.xlsx", 2);
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog rows = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		rows.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> listReady(a));
		assertEquals("tpl.xlsx", pref("fich_plantilla"));
		assertEquals("2", pref("fila_inicio"));
		assertEquals("4", pref("fila_fin"));
		TextView title = (TextView) card(a, "tpl.xlsx").findViewById(R.id.main_inner_title);
		assertEquals(a.getResources().getColor(R.color.file_template), title.getCurrentTextColor());
	}

	@Test
	public void setAsOutputMakesItTheCurrentFile() throws Exception {
		write("other.xls", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();
		// Setting a file as output stores it in fich_actual and colours its title as the output.
		fileAction(a, "other.xls", 3);
		waitFor(() -> listReady(a));
		assertEquals("other.xls", pref("fich_actual"));
		TextView title = (TextView) card(a, "other.xls").findViewById(R.id.main_inner_title);
		assertEquals(a.getResources().getColor(R.color.file_output), title.getCurrentTextColor());
	}

	@Test
	public void emailSendsTheFilledRowsWithTheirPhotos() throws Exception {
		addColumn(R.string.db_type_photo, "F", "Photo", null);
		// Pear has only Barcode and Item. Apple has a photo and Grape a Quantity.
		write("base.xls", HEADER, r("111", "Apple", "", "", "", "p1.jpg"), r("222", "Pear"), r("333", "Grape", "7"));
		new File(scanpet("PHOTOS_base.xls"), "p1.jpg").getParentFile().mkdirs();
		Files.write(new File(scanpet("PHOTOS_base.xls"), "p1.jpg").toPath(), new byte[] { 1 });
		setPref("email_copy", RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.email_file_options)[0]);
		NavigationDrawerBaseActivity a = openFiles();
		// Set after the screen has opened, so the email job reads rows 2 to 4.
		setPref("fila_fin", "4");

		fileAction(a, "base.xls", 4);
		idle();
		assertTrue(content(a) instanceof EmailFragment);
		((EditText) a.findViewById(R.id.ed_email_address)).setText("ana@x.org;luis@y.org");
		((EditText) a.findViewById(R.id.ed_email_subject)).setText("Stock");
		((EditText) a.findViewById(R.id.ed_email_text)).setText("Here it is");
		((Spinner) a.findViewById(R.id.ed_email_config)).setSelection(1);
		((android.widget.CheckBox) a.findViewById(R.id.send_photo_files)).setChecked(true);
		idle();
		a.findViewById(R.id.ok_button).performClick();
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// A one-slot array lets the lambda keep the intent it took; getNextStartedActivity removes
		// it from the queue, so it cannot be fetched again.
		Intent[] sent = new Intent[1];
		waitFor(() -> (sent[0] = app.getNextStartedActivity()) != null);

		// The started activity is a chooser, and the send intent is inside its EXTRA_INTENT. The
		// addresses are split on ';'.
		Intent send = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertArrayEquals(new String[] { "ana@x.org", "luis@y.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Stock", send.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		// A copy named base_bis.xls is sent, together with the photos of the rows it keeps, taken
		// from that copy's own photo folder.
		assertTrue(files.get(0).getPath().endsWith("scanpet/base_bis.xls"));
		assertTrue(files.get(1).getPath().endsWith("scanpet/PHOTOS_base_bis.xls/p1.jpg"));
		// the copy holds the rows with something in an editable column
		assertEquals(Arrays.asList(row(HEADER), row("111", "Apple", "", "", "", "p1.jpg"), row("333", "Grape", "7")),
				read("base_bis.xls"));
		// base.xls keeps all four sheet rows; only the copy drops Pear.
		assertEquals(4, read("base.xls").size());
		// Once the send has started, the screen returns to the file list.
		waitFor(() -> content(a) instanceof FileFragment);
	}

	@Test
	public void deleteUnchangedRowsWritesACopyWithoutThem() throws Exception {
		// Apple and Grape have only Barcode and Item, so they are dropped. Pear (Quantity) and
		// Plum (Comments) stay.
		write("base.xls", HEADER, r("111", "Apple"), r("222", "Pear", "5"), r("333", "Grape"), r("444", "Plum", "", "ok"));
		NavigationDrawerBaseActivity a = openFiles();
		// Widens the row range to sheet rows 2 to 5 after opening, so every data row is checked.
		setPref("fila_fin", "5");

		fileAction(a, "base.xls", 5);
		dialogButton(a, "DIALOG_DELETE_UNCHAGED_ROWS", R.id.btn_ok1);
		// The copy appears as a second card, and the original keeps its five rows.
		waitFor(() -> listReady(a) && cards(a).size() == 2);
		assertEquals(Arrays.asList(row(HEADER), row("222", "Pear", "5"), row("444", "Plum", "", "ok")),
				read("base_bis.xls"));
		assertEquals(5, read("base.xls").size());
	}

	@Test
	public void exportWritesTheTextFileWithTheChosenSeparator() throws Exception {
		write("base.xls", FRUIT);
		// "Yes" writes the header as the first line, and Tab separates the fields.
		setPref("export_firstrow", "Yes");
		setPref("export_separator", "Tab");
		NavigationDrawerBaseActivity a = openFiles();

		fileAction(a, "base.xls", 6);
		waitFor(() -> listReady(a) && cards(a).size() == 2);
		// Every line has five fields, with empty ones kept between separators: Apple gives
		// "111\tApple\t1\t\t".
		assertEquals(Arrays.asList("Barcode\tItem\tQuantity\tComments\tStatus", "111\tApple\t1\t\t",
				"222\tPear\t5\t\t", "333\tGrape\t7\tx\t"), Files.readAllLines(scanpet("base.csv").toPath()));
	}

	@Test
	public void openWithOffersTheFileToOtherApps() throws Exception {
		write("out.xlsx", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();
		fileAction(a, "out.xlsx", 7);

		// The chooser holds an ACTION_VIEW intent with the .xlsx MIME type. Its URI reads back as
		// many bytes as the file holds.
		Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", view.getType());
		assertTrue(view.getData().getPath().endsWith("scanpet/out.xlsx"));
		try (java.io.InputStream in = a.getContentResolver().openInputStream(view.getData())) {
			assertEquals(scanpet("out.xlsx").length(), in.readAllBytes().length);
		}
	}

	@Test
	public void switchToXlsWritesTheSameCellsAndCopiesThePhotos() throws Exception {
		write("out.xlsx", FRUIT);
		new File(scanpet("PHOTOS_out.xlsx"), "p1.jpg").getParentFile().mkdirs();
		Files.write(new File(scanpet("PHOTOS_out.xlsx"), "p1.jpg").toPath(), new byte[] { 1 });
		NavigationDrawerBaseActivity a = openFiles();

		// Switching writes out.xls beside out.xlsx, so there are two cards. It then copies the
		// photo folder under the new name.
		fileAction(a, "out.xlsx", 10);
		dialogButton(a, "DIALOG_SWITCH_XLS_XLSX", R.id.btn_ok);
		waitFor(() -> listReady(a) && cards(a).size() == 2);
		// The cells are compared as text, row by row, between the two formats.
		assertEquals(read("out.xlsx"), read("out.xls"));
		assertTrue(new File(scanpet("PHOTOS_out.xls"), "p1.jpg").exists());
	}

	@Test
	public void helpShowsTheFilesHelp() throws Exception {
		write("base.xls", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();
		// The toolbar's help item opens the help dialog under the tag DIALOG_HELP.
		shadowOf(a).clickMenuItem(R.id.helppet);
		idle();
		assertTrue(a.getFragmentManager().findFragmentByTag("DIALOG_HELP") instanceof CustomDialogHelp);
	}

	// ---------------- 5. cancel, back and busy screens ----------------

	@Test
	public void cancelAndBackLeaveEachScreenAsItsCodeSays() throws Exception {
		write("base.xls", FRUIT);
		write("other.xls", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();

		// a file that is neither template nor output asks first; cancel stays on the list
		card(a, "other.xls").performClick();
		dialogButton(a, "DIALOG_EDIT_FILE", R.id.btn_cancel);
		assertTrue(content(a) instanceof FileFragment);
		// the filter's cancel goes back to the list
		card(a, "base.xls").performClick();
		idle();
		a.findViewById(R.id.cancel_button).performClick();
		waitFor(() -> content(a) instanceof FileFragment && listReady(a));
		// the rows' back button goes back to the list too
		card(a, "base.xls").performClick();
		idle();
		a.findViewById(R.id.ok_button).performClick();
		waitFor(() -> rowsReady(a));
		a.findViewById(R.id.back_button).performClick();
		waitFor(() -> content(a) instanceof FileFragment && listReady(a));
		// the list's cancel closes the screen
		a.findViewById(R.id.cancel_button).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aBusyFileListRefusesBack() throws Exception {
		write("base.xls", FRUIT);
		NavigationDrawerBaseActivity a = openFiles();
		// The export runs on a worker, so right after the tap the progress view still covers the
		// list.
		fileAction(a, "base.xls", 6);
		// the export runs: the list is hidden behind the progress view and back is refused
		assertTrue(shown(a, R.id.progressContainer_file_activity));
		// While the export runs, back neither finishes the activity nor leaves the list.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertTrue(content(a) instanceof FileFragment);
		waitFor(() -> listReady(a));
		// Once the list is ready again, back finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	static List<String> row(String... cells) {
		// A fixed-size list made from the cells, so it can be compared with the lists that read
		// returns.
		return Arrays.asList(cells);
	}

	static List<String> sorted(String[] names) {
		// Sorts a copy, because File.list gives names in no fixed order.
		List<String> l = new ArrayList<>(Arrays.asList(names));
		java.util.Collections.sort(l);
		return l;
	}
}

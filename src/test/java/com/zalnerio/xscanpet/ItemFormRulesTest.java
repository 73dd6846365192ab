/*
 * Robolectric tests for the item form's rules: formulas, stepping numbers, checks on save, which
 * row a new code goes to, additive mode and saving a found code without the form. Each test sets
 * its columns with columns(col(...)), writes FILE (or the template) with sheet, and opens the form
 * through scanned(code, row). In these tests that row argument is the row the code sits on, or -1
 * for a new code. The test then types into the form's fields by index, presses save, waits with
 * awaitSaved and reads the written cells back with cell.
 */
package com.zalnerio.xscanpet;

import static com.zalnerio.xscanpet.ItemFormJobsTest.FILE;
import static com.zalnerio.xscanpet.ItemFormJobsTest.awaitSaved;
import static com.zalnerio.xscanpet.ItemFormJobsTest.cell;
import static com.zalnerio.xscanpet.ItemFormJobsTest.click;
import static com.zalnerio.xscanpet.ItemFormJobsTest.col;
import static com.zalnerio.xscanpet.ItemFormJobsTest.columns;
import static com.zalnerio.xscanpet.ItemFormJobsTest.ctx;
import static com.zalnerio.xscanpet.ItemFormJobsTest.field;
import static com.zalnerio.xscanpet.ItemFormJobsTest.idle;
import static com.zalnerio.xscanpet.ItemFormJobsTest.scanned;
import static com.zalnerio.xscanpet.ItemFormJobsTest.sheet;
import static com.zalnerio.xscanpet.ItemFormJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalnerio.xscanpet.database.ColumnVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The rules the item form's jobs rest on: formulas, number steps and checks, where rows go, saving after a scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemFormRulesTest {

	/**
	 * Runs before every test, so each one starts from the app state startApp builds rather than
	 * from the previous test's settings and files.
	 */
	@Before
	public void startTheApp() throws Exception {
		ItemFormJobsTest.startApp();
	}

	/**
	 * Sets the text of the form field at index id. The cast fails for a field that is not an
	 * EditText, such as the RatingBar at index 5.
	 */
	private static void type(Activity form, int id, String value) {
		((EditText) field(form, id)).setText(value);
	}

	/**
	 * Returns the field's error text, or null when none is set, so a test can assertNull once a
	 * value passes.
	 */
	private static String error(Activity form, int id) {
		CharSequence e = ((TextView) field(form, id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void formulasShowTheirErrorsTakeDecimalCommasAndAreWrittenAsFormulas() throws Exception {
		// Column D refers to Z, which is not a column letter in this set, and G multiplies a
		// number by the star rating in F.
		columns(col("Qty", "A", R.string.db_type_number, ""), col("Div", "B", R.string.db_type_number, ""),
				col("Ratio", "C", R.string.db_type_formula, "A/B"), col("Bad", "D", R.string.db_type_formula, "A*Z"),
				col("Sum", "E", R.string.db_type_formula, "A+B"), col("Stars", "F", R.string.db_type_5stars, ""),
				col("Score", "G", R.string.db_type_formula, "A*F"));
		// Only the header row is written, so code "1" is new and the form opens empty.
		sheet(FILE, new String[] { "Qty" });
		Activity form = scanned("1", -1).get();
		type(form, 0, "3");
		type(form, 1, "0");
		assertEquals("#" + ctx().getString(R.string.unkown_error) + "#", text(form, 2)); // division by zero
		// The formula in D that cannot be worked out leaves its field blank rather than showing
		// the #…# error.
		assertEquals("", text(form, 3)); // a letter that is no numeric column
		assertEquals("3", text(form, 4));
		// The decimal comma is read as a number. With A=3 and B=2.5, C=3/2.5=1.2 and E=3+2.5=5.5.
		type(form, 1, "2,5");
		assertEquals(Arrays.asList("1.2", "5.5"), Arrays.asList(text(form, 2), text(form, 4)));
		((RatingBar) field(form, 5)).setRating(2);
		// Two stars make F=2, so G=A*F=3*2=6.
		assertEquals("6", text(form, 6));
		type(form, 0, ""); // an empty number counts as 0
		assertEquals("2.5", text(form, 4));
		// A goes back to 3 so the saved row matches the values checked above.
		type(form, 0, "3");

		form.findViewById(R.id.newitem_button_addfile).performClick();
		awaitSaved(form);
		// the file holds formulas over the row's cells, a decimal comma saved as a number
		assertEquals(Arrays.asList("3", "2.5", "1.2", "5.5", "6"),
				Arrays.asList(cell(FILE, "A2"), cell(FILE, "B2"), cell(FILE, "C2"), cell(FILE, "E2"), cell(FILE, "G2")));
	}

	@Test
	public void numbersStepByOneKeepingTheirDecimalComma() throws Exception {
		// Additive mode is turned off. The additive test below shows that mode adding a found code
		// as a new row.
		AppConfig.setAdditiveMode(ctx(), false);
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Next", "B", R.string.db_type_autoincrement, ""),
				col("Left", "C", R.string.db_type_autodecrement, ""), col("First", "D", R.string.db_type_autoincrement, ""),
				col("Qty", "E", R.string.db_type_number, ""));
		// Row 2 holds code 5 with Next=41, Left="2,5", First empty and Qty="2,5".
		sheet(FILE, new String[] { "Code", "Next", "Left", "First", "Qty" }, new String[] { "5", "41", "2,5", "", "2,5" });
		// a scanned code found: the auto columns take the next value after the found row's
		Activity form = scanned("5", 2).get();
		// Next goes 41→42, Left goes 2,5→1,5 and keeps its comma, and the empty First starts at 1.
		assertEquals(Arrays.asList("42", "1,5", "1"), Arrays.asList(text(form, 1), text(form, 2), text(form, 3)));
		// Field index plus 700 is the button that steps a number up: Qty 2,5 becomes 3,5.
		click(form, 4 + 700);
		assertEquals("3,5", text(form, 4));
		type(form, 4, "");
		// Field index plus 900 steps down: an empty field counts as 0, so it becomes -1, and 7
		// becomes 6.
		click(form, 4 + 900);
		assertEquals("-1", text(form, 4));
		type(form, 4, "7");
		click(form, 4 + 900);
		assertEquals("6", text(form, 4));
	}

	@Test
	public void theFormRefusesWhatItsChecksReject() throws Exception {
		ColumnVO count = col("Count", "B", R.string.db_type_number, "");
		count.setNeeded(true);
		// The hour column's default "7:5" is what the save check later rejects.
		columns(col("Code", "A", R.string.db_type_barcode, ""), count, col("At", "C", R.string.db_type_hour, "7:5"));
		sheet(FILE, new String[] { "Code" });
		Activity form = scanned("8", -1).get();
		View save = form.findViewById(R.id.newitem_button_addfile);
		// The first save is refused because the needed Count field is empty.
		save.performClick();
		assertEquals(ctx().getString(R.string.validation_required), error(form, 1));
		// "1,2,3" holds two commas and is refused as a number. "-2,5" is then taken as -2.5.
		type(form, 1, "1,2,3");
		save.performClick();
		assertEquals(ctx().getString(R.string.validation_notnumer_2), error(form, 1));
		type(form, 1, "-2,5");
		save.performClick();
		assertNull(error(form, 1));
		// Once Count passes, the hour field's default still fails its time check.
		assertEquals(ctx().getString(R.string.validation_default_type_time), error(form, 2));
		// After the looper runs, the form is still open and row 2 of the file is still empty, so
		// nothing was written.
		idle();
		assertFalse(form.isFinishing());
		assertEquals("", cell(FILE, "A2"));

		// Clicking the hour field opens a TimePickerDialog. Confirming 7:05 fills it, and it is
		// saved as "07:05".
		click(form, 2);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		save.performClick();
		awaitSaved(form);
		assertEquals(Arrays.asList("8", "-2.5", "07:05"), Arrays.asList(cell(FILE, "A2"), cell(FILE, "B2"), cell(FILE, "C2")));
	}

	/**
	 * Scans a new code (row -1), presses save at once and waits until the row is written.
	 */
	private static void scanAndSave(String code) throws Exception {
		Activity form = scanned(code, -1).get();
		form.findViewById(R.id.newitem_button_addfile).performClick();
		awaitSaved(form);
	}

	@Test
	public void aNewRowGoesToTheFirstEmptyRowFromTheRangeEnd() throws Exception {
		AppConfig.setAdditiveMode(ctx(), false);
		AppConfig.setFilaInicio(ctx(), "2");
		AppConfig.setFilaFin(ctx(), "2");
		columns(col("Code", "A", R.string.db_type_barcode, ""));
		// Row 3 is blank and row 4 holds 30. With fila_inicio and fila_fin both at 2, the first
		// save lands on row 3.
		sheet(FILE, new String[] { "Code" }, new String[] { "10" }, new String[] { "" }, new String[] { "30" });
		scanAndSave("20");
		assertEquals("20", cell(FILE, "A3")); // the gap after fila_fin
		// Rows 3 and 4 are now both filled, so the next code goes to row 5 and row 4 keeps its 30.
		scanAndSave("40");
		assertEquals("40", cell(FILE, "A5")); // past the rows that follow it
		assertEquals("30", cell(FILE, "A4"));
	}

	@Test
	public void inAdditiveModeAFoundCodeIsAddedAsANewRow() throws Exception {
		AppConfig.setFichPlantilla(ctx(), "base.xls");
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Name", "B", R.string.db_type_string, ""));
		sheet("base.xls", new String[] { "Code", "Name" }, new String[] { "111", "Nut" });
		// The template holds 111/Nut, and FILE's only data row is 999/Old.
		sheet(FILE, new String[] { "Code", "Name" }, new String[] { "999", "Old" });
		// the code is looked up in the template, its values come to the form, and the save adds a row to the file
		Activity form = scanned("111", 2).get();
		assertEquals("Nut", text(form, 1));
		// This form saves with edititem_save_button. The row is appended after 999 at row 3, and
		// the template gets no new row.
		form.findViewById(R.id.edititem_save_button).performClick();
		awaitSaved(form);
		assertEquals(Arrays.asList("999", "111", "Nut"), Arrays.asList(cell(FILE, "A2"), cell(FILE, "A3"), cell(FILE, "B3")));
		assertEquals("", cell("base.xls", "A3"));
	}

	@Test
	public void editOnlyIfNewSavesFoundCodesWithoutTheForm() throws Exception {
		AppConfig.setAdditiveMode(ctx(), false);
		// With this option on, a code already in the sheet is saved without the form being filled
		// in.
		AppConfig.setEditOnlyIfNew(ctx(), true);
		columns(col("Code", "A", R.string.db_type_barcode, ""), col("Seen", "B", R.string.db_type_timestamp, ""));
		sheet(FILE, new String[] { "Code", "Seen" }, new String[] { "111", "never" });
		Activity found = scanned("111", 2).get();
		awaitSaved(found);
		// The timestamp column is rewritten with 17 digits in place of "never".
		assertTrue(cell(FILE, "B2").matches("\\d{17}"));
		// Code 222 is not in the sheet, so its form is shown and stays open.
		Activity fresh = scanned("222", -1).get();
		idle();
		assertEquals(View.VISIBLE, fresh.findViewById(R.id.formContainer_itemform).getVisibility());
		assertFalse(fresh.isFinishing());
	}
}

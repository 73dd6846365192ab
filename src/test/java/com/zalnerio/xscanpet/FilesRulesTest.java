/*
 * Checks, under Robolectric, the rules the Files jobs depend on by calling the app's own classes
 * directly. The filter tests load one condition into the static lists AppConfig.excelCols, rowCond
 * and colCond, then ask EditExcelAsync.ExcelCondFuncClass whether a row meets it. The spreadsheet
 * tests write files with FilesJobsTest's helpers, open them through ExcelFactory, and read the
 * results back. Edits always run in the same order: editExcel, then the changes, then commitExcel,
 * then closeExcel.
 */
package com.zalnerio.xscanpet;

import static com.zalnerio.xscanpet.FilesJobsTest.HEADER;
import static com.zalnerio.xscanpet.FilesJobsTest.r;
import static com.zalnerio.xscanpet.FilesJobsTest.read;
import static com.zalnerio.xscanpet.FilesJobsTest.row;
import static com.zalnerio.xscanpet.FilesJobsTest.scanpet;
import static com.zalnerio.xscanpet.FilesJobsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalnerio.xscanpet.asyncFragments.EditExcelAsync;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.excel.ExcelHelper2007;
import com.zalnerio.xscanpet.excel.ExcelHelper97;
import com.zalnerio.xscanpet.excel.TransformExcelFormat_XLSX_XLS;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Vector;

import jxl.Workbook;

/** The rules the Files jobs rest on: filter operators, unchanged rows, text export, xls/xlsx helpers. */
@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {

	/**
	 * The application context resolves the localized strings that name data types and operators,
	 * so the tests compare the same strings the app stores.
	 */
	final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		XScanPetMainActivityTest.freshProcess();
	}

	/**
	 * The data type is the localized string for the resource id, not the id itself. The column
	 * name is "Col " plus its letter.
	 */
	private ColumnVO col(int type, String excelCol, boolean editable) {
		ColumnVO c = new ColumnVO();
		c.setData_type(ctx.getString(type));
		c.setExcel_col(excelCol);
		c.setName_column("Col " + excelCol);
		c.setEditable(editable);
		c.setVisible(true);
		return c;
	}

	/** Whether a one-column row holding cell meets "operator value" on a column of that type. */
	private boolean meets(int type, String cell, int operator, String value) {
		// The three static lists are read by index together: column 0's type, its value and its
		// operator. Replacing all three keeps them the same length.
		AppConfig.excelCols = new ArrayList<>(Arrays.asList(col(type, "A", true)));
		AppConfig.rowCond = new ArrayList<>(Arrays.asList(value));
		AppConfig.colCond = new ArrayList<>(Arrays.asList(ctx.getString(operator)));
		Vector<String> row = new Vector<>();
		row.add(cell);
		// A new filter is built on every call, after the lists are in place.
		return new EditExcelAsync.ExcelCondFuncClass(ctx).cond(row);
	}

	@Test
	public void textOperatorsIgnoreCaseAndCompareTheCellWithTheValue() {
		int text = R.string.db_type_string;
		// Equality ignores case but covers the whole cell: "Pear" equals "pear", "Pears" does not.
		assertTrue(meets(text, "Pear", R.string.op_type_igual, "pear"));
		assertFalse(meets(text, "Pears", R.string.op_type_igual, "pear"));
		assertTrue(meets(text, "Pears", R.string.op_type_distinto, "pear"));
		// "contains" also ignores case, so "APP" is found in "Green apple".
		assertTrue(meets(text, "Green apple", R.string.define_filter_contains, "APP"));
		assertFalse(meets(text, "Pear", R.string.define_filter_contains, "app"));
		// greater/less: the cell against the value
		assertTrue(meets(text, "Pear", R.string.op_type_mayor, "m"));
		// Ignoring case, "Apple" sorts before "m", so greater fails and less holds. "M" equals
		// "m", so both or-equal operators hold.
		assertFalse(meets(text, "Apple", R.string.op_type_mayor, "m"));
		assertTrue(meets(text, "Apple", R.string.op_type_menor, "m"));
		assertTrue(meets(text, "M", R.string.op_type_mayorigual, "m"));
		assertTrue(meets(text, "M", R.string.op_type_menorigual, "m"));
		// a blank value filters nothing; a missing cell fails
		assertTrue(meets(text, "Pear", R.string.op_type_igual, " "));
		assertFalse(meets(text, null, R.string.op_type_igual, "pear"));
	}

	@Test
	public void numberOperatorsCompareValuesWithPointOrComma() {
		int number = R.string.db_type_number;
		// "2.50" and "2,5" are both read as 2.5, so a point or a comma works as the decimal mark
		// and trailing zeros do not matter.
		assertTrue(meets(number, "2.50", R.string.op_type_igual, "2,5"));
		assertTrue(meets(number, "3", R.string.op_type_distinto, "2,5"));
		assertTrue(meets(number, "10", R.string.op_type_mayor, "9"));
		// 9 > 9 is false while 9 >= 9 holds, so only the strict operators exclude the bound.
		assertFalse(meets(number, "9", R.string.op_type_mayor, "9"));
		assertTrue(meets(number, "9", R.string.op_type_mayorigual, "9"));
		assertTrue(meets(number, "-1", R.string.op_type_menor, "0"));
		assertFalse(meets(number, "10", R.string.op_type_menorigual, "9"));
		// numbers compare as numbers, not as text ("10" > "9")
		assertTrue(meets(R.string.db_type_5stars, "10", R.string.op_type_mayor, "9"));
		// An empty or non-numeric cell fails every numeric operator, even "different from 5".
		assertFalse(meets(number, "", R.string.op_type_menor, "5"));
		assertFalse(meets(number, "abc", R.string.op_type_distinto, "5"));
		// "contains" is a text operator only
		assertFalse(meets(number, "15", R.string.define_filter_contains, "5"));
	}

	@Test
	public void dateOperatorsCompareDaysAndReadTwoDigitYearsAsThisCentury() {
		int date = R.string.db_type_date;
		// Dates are built with the app's own format, so these checks hold whatever that format is.
		java.text.DateFormat df = AppConfig.getDateFormat(ctx);
		String jan = df.format(new GregorianCalendar(2024, 0, 10).getTime());
		String jun = df.format(new GregorianCalendar(2024, 5, 20).getTime());
		assertTrue(meets(date, jan, R.string.op_type_igual, jan));
		assertTrue(meets(date, jun, R.string.op_type_mayor, jan));
		assertFalse(meets(date, jan, R.string.op_type_mayor, jun));
		assertTrue(meets(date, jan, R.string.op_type_menor, jun));
		assertTrue(meets(date, jan, R.string.op_type_menorigual, jan));
		assertTrue(meets(date, jun, R.string.op_type_distinto, jan));
		// Where the formatted date holds "2024", shortening it to "24" must still equal the full
		// date. Text that is not a date fails even "different".
		assertTrue(meets(date, jun.replace("2024", "24"), R.string.op_type_igual, jun));
		assertFalse(meets(date, "soon", R.string.op_type_distinto, jun));
	}

	@Test
	public void aRowMeetsTheFilterOnlyWhenEveryColumnWithAValueDoes() {
		// The conditions are "contains ap" on A, an empty value under ">" on B, and "= Done" on C.
		// Because B's value is empty, B is not checked.
		AppConfig.excelCols = new ArrayList<>(Arrays.asList(col(R.string.db_type_string, "A", false),
				col(R.string.db_type_number, "B", true), col(R.string.db_type_list, "C", true)));
		AppConfig.rowCond = new ArrayList<>(Arrays.asList("ap", "", "Done"));
		AppConfig.colCond = new ArrayList<>(Arrays.asList(ctx.getString(R.string.define_filter_contains),
				ctx.getString(R.string.op_type_mayor), ctx.getString(R.string.op_type_igual)));
		EditExcelAsync.ExcelCondFuncClass filter = new EditExcelAsync.ExcelCondFuncClass(ctx);
		// "Grape" contains "ap", B is skipped, and "done" equals "Done" ignoring case. The next
		// row fails on C, the last one on A.
		assertTrue(filter.cond(new Vector<>(Arrays.asList("Grape", "", "done"))));
		assertFalse(filter.cond(new Vector<>(Arrays.asList("Grape", "7", "Pending"))));
		assertFalse(filter.cond(new Vector<>(Arrays.asList("Pear", "7", "Done"))));
	}

	/** Drops the unchanged rows of scanpet/name in place, as the Files job does. */
	private void deleteUnchangedRows(String name, int from, int to) throws Exception {
		ExcelHelper eh = new ExcelFactory().createExcelHelper(scanpet(name));
		// The edits go to a hidden ".temp_" file and commitExcel puts them under the real name.
		// The unchanged-rows test checks that no temp file is left afterwards.
		eh.editExcel(scanpet(".temp_" + name));
		// A, B and the photo E are not editable; C and D are
		eh.deleteRowsWithEmptyCol(new Vector<>(Arrays.asList("A", "B", "C", "D", "E")),
				new Vector<>(Arrays.asList("C", "D")), new Vector<>(Arrays.asList(null, null, null, null, "E")), name, from,
				to, ctx);
		eh.commitExcel();
		eh.closeExcel();
	}

	@Test
	public void unchangedRowsAreThoseWithEveryEditableColumnBlank() throws Exception {
		for (String name : new String[] { "u.xls", "u.xlsx" }) {
			write(name, HEADER, r("1", "Apple", "", "", "a.jpg"), r("2", "Pear", "5"), r(), r("3", "Plum", " "),
					r("4", "Fig", "", "ok", "f.jpg"), r(), r(), r("5", "Kiwi"));
			// The photo folder is "PHOTOS_" plus the spreadsheet name. Each photo is a one-byte
			// file, just enough to exist.
			File photos = scanpet("PHOTOS_" + name);
			photos.mkdirs();
			for (String photo : new String[] { "a.jpg", "thumb_a.jpg", "f.jpg" })
				Files.write(new File(photos, photo).toPath(), new byte[] { 1 });
			// rows 2 to 7 hold the data: a blank row among them is passed over, the first blank row after
			// them ends the work
			deleteUnchangedRows(name, 2, 7);
			// Apple (C and D empty) and Plum (C only a space) are deleted and the rows below move
			// up. The blank row between the data stays. Kiwi also stays, past the range, even
			// though its C and D are empty.
			assertEquals(name, Arrays.asList(row(HEADER), row("2", "Pear", "5"), row(), row("4", "Fig", "", "ok", "f.jpg"),
					row(), row(), row("5", "Kiwi")), read(name));
			// Deleting Apple's row removes a.jpg and thumb_a.jpg. Fig's f.jpg stays with its kept
			// row.
			assertEquals(name, Arrays.asList("f.jpg"), Arrays.asList(photos.list()));
			assertFalse(scanpet(".temp_" + name).exists());
		}
	}

	@Test
	public void textExportWritesEveryColumnOfEachFilledRowAsItIs() throws Exception {
		for (String name : new String[] { "t.xls", "t.xlsx" }) {
			write(name, HEADER, r("111", "Pear; \"big\"", "5"), r(), r("333", "Fig", "7,5", "x"), r(), r(), r("444"));
			ExcelHelper eh = new ExcelFactory().createExcelHelper(scanpet(name));
			Vector<String> cols = new Vector<>(Arrays.asList("A", "B", "C", "D"));
			// This exports rows 2 to 4 with ";" and true. The first line joins the given titles,
			// blank row 3 yields no line, and 111's empty column D still adds its separator,
			// leaving a trailing ";". Row 444 lies past the range.
			eh.writeToTextFile(2, 4, cols, new Vector<>(Arrays.asList("Code", "Name", "Qty", "Note")), "t.csv", ";", true,
					ctx, new ArrayList<ColumnVO>(), new ArrayList<ColumnVO>(), new HashSet<String>(), false, "");
			eh.closeExcel();
			// no quoting: the separator and quotes inside a cell go out unchanged
			assertEquals(name, Arrays.asList("Code;Name;Qty;Note", "111;Pear; \"big\";5;", "333;Fig;7,5;x"),
					Files.readAllLines(scanpet("t.csv").toPath()));
			eh = new ExcelFactory().createExcelHelper(scanpet(name));
			// This exports rows 2 to 2 with a space and false. There is no title line, only row
			// 111, again ending in the separator. Reading back a single line shows the file was
			// rewritten, not appended to.
			eh.writeToTextFile(2, 2, cols, cols, "t.csv", " ", false, ctx, new ArrayList<ColumnVO>(),
					new ArrayList<ColumnVO>(), new HashSet<String>(), false, "");
			eh.closeExcel();
			assertEquals(name, Arrays.asList("111 Pear; \"big\" 5 "), Files.readAllLines(scanpet("t.csv").toPath()));
		}
	}

	@Test
	public void filesOpenByTheirContentAndTheTemplateRangeIsTheRowsAfterTheFullHeader() throws Exception {
		// an xls named .xlsx and an xlsx named .xls still open, each with its own helper
		write("a.xls", HEADER, r("1", "Apple"), r("2", "Pear"), r("", "note"), r("3", "Fig"));
		write("b.xlsx", r("Stock list"), HEADER, r("1", "Apple"), r("2", "Pear"), r("3", "Fig"));
		// The renames swap the extensions, so the factory must choose the helper from the file's
		// content, as getExcelFormat then shows.
		assertTrue(scanpet("a.xls").renameTo(scanpet("a.xlsx")));
		assertTrue(scanpet("b.xlsx").renameTo(scanpet("b.xls")));
		ExcelHelper xls = new ExcelFactory().createExcelHelper(scanpet("a.xlsx"));
		ExcelHelper xlsx = new ExcelFactory().createExcelHelper(scanpet("b.xls"));
		assertEquals(ExcelHelper.EXCEL_FORMAT_XLS, xls.getExcelFormat());
		assertEquals(ExcelHelper.EXCEL_FORMAT_XLSX, xlsx.getExcelFormat());
		Vector<String> keys = new Vector<>(Arrays.asList("A", "B"));
		// the range ends at the first row with every key column blank, not at a partly filled one
		assertArrayEquals(new int[] { 2, 5 }, xls.getInitialAndEndRowsWithData(keys, ctx));
		// In b the title row comes before the header, so data starts at row 3. Both ranges end at
		// row 5, the last row before A and B are both empty.
		assertArrayEquals(new int[] { 3, 5 }, xlsx.getInitialAndEndRowsWithData(keys, ctx));
		xls.closeExcel();
		xlsx.closeExcel();
	}

	@Test
	public void deletingAnXlsxRowMovesTheRowsBelowUp() throws Exception {
		write("d.xlsx", HEADER, r("1", "Apple"), r("2", "Pear"), r("3", "Fig"));
		// The file is reopened each pass, so the second delete counts rows after the first has
		// shifted them. Deleting row 2 (Apple) and then row 3 (now Fig) leaves only Pear.
		for (int rowToDelete : new int[] { 2, 3 }) {
			ExcelHelper eh = new ExcelFactory().createExcelHelper(scanpet("d.xlsx"));
			eh.editExcel(scanpet("._d.xlsx"));
			eh.deleteRow(rowToDelete);
			eh.commitExcel();
			eh.closeExcel();
		}
		assertEquals(Arrays.asList(row(HEADER), row("2", "Pear")), read("d.xlsx"));
	}

	@Test
	public void readsAfterACommitSeeTheEditedFile() throws Exception {
		// The same helper that committed must read the new value, without being reopened.
		for (String name : new String[] { "e.xls", "e.xlsx" }) {
			write(name, HEADER, r("1", "Apple"));
			ExcelHelper eh = new ExcelFactory().createExcelHelper(scanpet(name));
			eh.editExcel(scanpet("._" + name));
			eh.setCellValueText("Pear", "B", 2);
			eh.commitExcel();
			assertEquals(name, "Pear", eh.getCellValue("B", 2, ctx));
			eh.closeExcel();
		}
	}

	@Test
	public void switchingToXlsKeepsValuesAndEveryStyledColumnWidth() throws Exception {
		// one row, five columns: the column widths lie past the last row number
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(scanpet("w.xlsx"))) {
			Sheet s = wb.createSheet("Data");
			CellStyle style = wb.createCellStyle();
			Row row = s.createRow(0);
			for (int c = 0; c < 5; c++) {
				// Columns A to E each get a default style and widths 3000 to 7000 in steps of
				// 1000. The sixth cell holds the number 2.5 and has no width set.
				s.setDefaultColumnStyle(c, style);
				s.setColumnWidth(c, 3000 + 1000 * c);
				row.createCell(c).setCellValue("H" + c);
			}
			row.createCell(5).setCellValue(2.5);
			wb.write(out);
		}
		ExcelHelper2007 from = (ExcelHelper2007) new ExcelFactory().createExcelHelper(scanpet("w.xlsx"));
		ExcelHelper97 to = new ExcelHelper97();
		to.createNewExcel(scanpet("w.xls"));
		// The converter copies from the opened xlsx helper into the new xls one. The target is
		// closed with closeWritableExcel before jxl opens the file.
		TransformExcelFormat_XLSX_XLS.transform_XLSX_XLS(from, to, ctx);
		from.closeExcel();
		to.closeWritableExcel();

		Workbook xls = Workbook.getWorkbook(scanpet("w.xls"));
		for (int c = 0; c < 5; c++) {
			assertEquals("H" + c, xls.getSheet(0).getCell(c, 0).getContents());
			// Each jxl column width must equal the POI width set, for example 5000 for column C.
			assertEquals(3000 + 1000 * c, xls.getSheet(0).getColumnView(c).getSize());
		}
		// The sixth cell must arrive as a jxl number cell, not as text.
		assertEquals(2.5, ((jxl.NumberCell) xls.getSheet(0).getCell(5, 0)).getValue(), 0);
		xls.close();
	}
}

/*
 * Checks the wizard's rules from a fresh process each time. One test refuses P1's camera request
 * twice and follows the dialogs that each refusal brings. The other imports five spreadsheets in
 * turn through MenuOptionActivity at menu position 100. Each import is judged by its toast, by the
 * fragment left on screen, by the stored template and output preferences, and by the columns table
 * read back through names(). The import cases share one database and must keep their order,
 * because the last one drops the columns table.
 */
package com.zalnerio.tools.wizard;

import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.cardIndex;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.card;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.columns;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.pressDialog;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.scanpet;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.toastTexts;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.waitFor;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.waitForContent;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.writeXls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.XScanPetMainActivityTest;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.zalnerio.xscanpet.columns.ColumnsJobsTest;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.List;

/** The rules under the wizard: P1's answers to refusals, and the results of a column import. */
@RunWith(RobolectricTestRunner.class)
public class WizardRulesTest {

	@Before
	public void setUp() {
		XScanPetMainActivityTest.freshProcess();
	}

	@Test
	public void p1ExplainsAfterARefusalAndClosesTheWizardAfterTheSecond() {
		P1_Activity p1 = WizardJobsTest.openWizard();
		// Keeps the request made on opening so later checks can tell whether P1 asked again: the
		// same instance means no new request, and a different one means a new request was made.
		ShadowActivity.PermissionsRequest first = shadowOf(p1).getLastRequestedPermission();
		// once refused, the platform asks the app to explain before asking again
		shadowOf(p1.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		WizardJobsTest.answerPermissions(p1, false);
		// With the rationale flag set, the first refusal brings no new request; the explanation
		// dialog comes before it.
		assertEquals(first, shadowOf(p1).getLastRequestedPermission());
		// Pressing OK on the explanation dialog is what sends the second request, and
		// assertNotSame checks identity, not equality.
		pressDialog(p1, PermissionsHelper.TAG_CALLBACK_PERMISSION_REQUEST_BASIC, R.id.btn_ok);
		assertNotSame(first, shadowOf(p1).getLastRequestedPermission());
		assertFalse(p1.isFinishing());

		// The second refusal brings the failure dialog instead, and its OK button finishes the
		// activity.
		WizardJobsTest.answerPermissions(p1, false);
		pressDialog(p1, PermissionsHelper.TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED, R.id.btn_ok);
		assertTrue(p1.isFinishing());
	}

	/** The import screen as P3H's PC button opens it (position 100), then a tap on a file. */
	private static MenuOptionActivity importFile(String name) throws Exception {
		Intent intent = new Intent(XScanPetMainActivityTest.start(), MenuOptionActivity.class).putExtra("menu_position", 100);
		final MenuOptionActivity screen = Robolectric.buildActivity(MenuOptionActivity.class, intent).setup().get();
		final ListView files = (ListView) screen.findViewById(R.id.lista_items);
		// A visible cancel button marks the screen as idle; assertImportFails uses the same signal
		// to see the import end.
		waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0
				&& screen.findViewById(R.id.cancel_button).getVisibility() == View.VISIBLE);
		// cardIndex finds the file's row by name, and the click on that card starts the import.
		card(files, cardIndex(files, name)).performClick();
		return screen;
	}

	/** Waits for the import to end on the import screen itself (a failure) and gives its toast. */
	private static void assertImportFails(String name, int message) throws Exception {
		final MenuOptionActivity screen = importFile(name);
		// The import has ended once cancel shows again. Because the content is still
		// ExcelImportFragment and not the column editor, the import failed.
		waitFor(() -> screen.findViewById(R.id.cancel_button).getVisibility() == View.VISIBLE);
		assertTrue(name, toastTexts().contains(screen.getString(message)));
		assertTrue(XScanPetMainActivityTest.content(screen) instanceof ExcelImportFragment);
	}

	/**
	 * Writes a one-sheet workbook holding only a header row. An empty string still makes a cell,
	 * but it has no text; parts.xlsx uses this to leave column B blank.
	 */
	private static void writeXlsx(String name, String... header) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFRow row = wb.createSheet("Sheet1").createRow(0);
		for (int i = 0; i < header.length; i++)
			row.createCell(i).setCellValue(header[i]);
		try (FileOutputStream out = new FileOutputStream(scanpet(name))) {
			wb.write(out);
		}
		wb.close();
	}

	/**
	 * Gives each column as "letter:name", joined by spaces: two columns A/Ref and B/Price give
	 * "A:Ref B:Price", and an empty list gives "".
	 */
	private static String names(List<ColumnVO> cols) {
		StringBuilder s = new StringBuilder();
		for (ColumnVO c : cols)
			s.append(c.getExcel_col()).append(':').append(c.getName_column()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void theImportReportsEachResultAndKeepsOrConvertsAnXlsx() throws Exception {
		XScanPetMainActivity home = XScanPetMainActivityTest.start();
		writeXls("empty.xls");
		// Plain text bytes under an .xls name, so the file cannot be opened as a workbook.
		try (FileOutputStream out = new FileOutputStream(scanpet("broken.xls"))) {
			out.write("not a workbook".getBytes("UTF-8"));
		}
		writeXlsx("items.xlsx", "Ref", "Price");
		writeXlsx("parts.xlsx", "Part", "", "Stock");
		writeXls("stock.xls", "Code");
		// The columns before any import; the two failed imports must leave them exactly as they
		// were.
		String seeded = names(columns(home));

		assertImportFails("empty.xls", R.string.excelimport_emptyfile);
		assertImportFails("broken.xls", R.string.excelimport_err);
		assertEquals(seeded, names(columns(home)));

		// refusing the conversion imports the .xlsx as it is
		MenuOptionActivity screen = importFile("items.xlsx");
		pressDialog(screen, ExcelImportFragment.TAG_DialogTramformToXLS, R.id.btn_cancel);
		waitForContent(screen, ColumnEditFragment.class);
		// The header cells become columns A and B, and the template stays the .xlsx itself.
		assertEquals("A:Ref B:Price", names(columns(home)));
		assertEquals("items.xlsx", AppConfig.getFichPlantilla(home));
		assertTrue(scanpet(AppConfig.getFichActual(home)).isFile());

		// accepting it imports the .xls made from it
		screen = importFile("parts.xlsx");
		pressDialog(screen, ExcelImportFragment.TAG_DialogTramformToXLS, R.id.btn_ok);
		waitForContent(screen, ColumnEditFragment.class);
		// The blank header cell in B is skipped, so the columns are A and C. The template is now
		// the .xls that the conversion wrote.
		assertEquals("A:Part C:Stock", names(columns(home)));
		assertEquals("parts.xls", AppConfig.getFichPlantilla(home));
		assertTrue(scanpet("parts.xls").isFile());

		// a database that cannot take the columns
		new DatabaseHelper(home).getWritableDatabase().execSQL("drop table columns");
		assertImportFails("stock.xls", R.string.savesettings_err_creating_database);
	}
}

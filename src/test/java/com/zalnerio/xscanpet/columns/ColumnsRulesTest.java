/*
 * Robolectric tests that drive the columns screens through helpers from ColumnsJobsTest and check
 * results in two places: errors set on the form's views, and the stored data read by columns(a)
 * and by SQL through rows(a, sql). trySave fills the open form, presses save and then idles the
 * main looper, so a test reads errors or checks the next screen only after the click's posted work
 * has run. The counts the tests assert rest on the seeded data: five columns before any save, a
 * list column at card 4, and a sample list with three values.
 */
package com.zalnerio.xscanpet.columns;

import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.addColumn;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.card;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.cardIndex;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.cards;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.columns;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.drag;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.openColumns;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.overflow;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.popupItem;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.pressDialog;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.rows;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.save;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.select;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.waitFor;
import static com.zalnerio.xscanpet.columns.ColumnsJobsTest.waitForContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivityTest;
import com.zalnerio.xscanpet.database.TiposDatos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules under the columns screens: type handling, form validation, formulas, list order. */
@RunWith(RobolectricTestRunner.class)
public class ColumnsRulesTest {

	@Before
	public void setUp() {
		// The column counts below (5 before any save, then 6 and 7) depend on every test starting
		// from this state.
		XScanPetMainActivityTest.freshProcess();
	}

	/**
	 * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
	 */
	private static boolean shown(NavigationDrawerBaseActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Picks the type in the open form, types a name and a default and presses save. */
	private static void trySave(NavigationDrawerBaseActivity a, int type, String def) {
		// The spinner is matched by its displayed title, which the first test shows is the
		// resource title of the type at position type - 1.
		select((Spinner) a.findViewById(R.id.ed_column_type), a.getString(TiposDatos.getResourceTitleFromType(type)));
		((EditText) a.findViewById(R.id.ed_column_name)).setText("X");
		((EditText) a.findViewById(R.id.ed_column_default)).setText(def);
		a.findViewById(R.id.save_button).performClick();
		// Idling runs the work the click posted, so the error or the screen change is in place
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when the view carries no error, so comparing against a message also fails when
	 * the field was accepted.
	 */
	private static String error(NavigationDrawerBaseActivity a, int id) {
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void theTypeSpinnerOffersEveryTypeAndEachShowsItsOwnRows() throws Exception {
		NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_BASE_TEXTO);
		Spinner type = (Spinner) a.findViewById(R.id.ed_column_type);
		assertEquals(23, type.getAdapter().getCount());
		// Type ids start at 1 and map to adapter position id - 1; for example type 1 is at
		// position 0 and type 23 at position 22.
		for (int id = 1; id <= 23; id++) {
			String title = a.getString(TiposDatos.getResourceTitleFromType(id));
			assertEquals(title, type.getAdapter().getItem(id - 1));
			assertEquals(title, id, TiposDatos.getIdFromString(a, title));
			select(type, title);
			assertEquals(title, id == TiposDatos.TIPO_FORMULARIO_LISTA, shown(a, R.id.list_table));
			assertEquals(title, id == TiposDatos.TIPO_FORMULARIO_LISTAEXCEL, shown(a, R.id.excellist_row));
			// The default row is hidden only for type ids 13, 14, 19, 20 and 21.
			assertEquals(title, !Arrays.asList(13, 14, 19, 20, 21).contains(id), shown(a, R.id.row_default));
			assertEquals(title, id == TiposDatos.TIPO_FORMULA, shown(a, R.id.formula_wizard));
			// The formula wizard and the required row are always shown in opposite states.
			assertEquals(title, id != TiposDatos.TIPO_FORMULA, shown(a, R.id.row_ed_column_needed));
		}
		// A title that matches no type maps to 0.
		assertEquals(0, TiposDatos.getIdFromString(a, "no such type"));
	}

	@Test
	public void theFormRefusesDefaultsThatDoNotFitTheType() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_BASE_TEXTO);
		// Each row holds a type, the default typed for it, and the message expected on the default
		// field.
		Object[][] refused = {
				{ TiposDatos.TIPO_BASE_AUTOINCREMENTO, "", R.string.validation_column_default },
				{ TiposDatos.TIPO_BASE_AUTODECREMENTO, "ten", R.string.validation_notnumer_2 },
				{ TiposDatos.TIPO_BASE_NUMERO, "1.5.x", R.string.validation_notnumer_2 },
				{ TiposDatos.TIPO_FORMULARIO_5ESTRELLAS, "6", R.string.validation_5stars },
				{ TiposDatos.TIPO_FORMULARIO_SINO, "maybe", R.string.validation_chekbox },
				{ TiposDatos.TIPO_FORMULARIO_FECHA, "not a date", R.string.validation_default_type_date },
				{ TiposDatos.TIPO_FORMULARIO_HORA, "24:00", R.string.validation_default_type_time },
				{ TiposDatos.TIPO_FORMULA, "", R.string.validation_column_formula },
		};
		for (Object[] r : refused) {
			trySave(a, (Integer) r[0], (String) r[1]);
			// The type and default are put in the failure message, so a failing row can be told
			// apart.
			assertEquals(r[0] + " " + r[1], a.getString((Integer) r[2]), error(a, R.id.ed_column_default));
		}
		// The two list types report errors on their own fields, not on the default field.
		trySave(a, TiposDatos.TIPO_FORMULARIO_LISTA, "");
		assertEquals(a.getString(R.string.validation_column_list), error(a, R.id.ed_column_list_name));
		trySave(a, TiposDatos.TIPO_FORMULARIO_LISTAEXCEL, "");
		assertEquals(a.getString(R.string.excellist_required), error(a, R.id.ed_column_excellist));
		// After every refusal the form stays open and the column count stays at five.
		assertTrue(XScanPetMainActivityTest.content(a) instanceof ColumnFormFragment);
		assertEquals(5, columns(a).size());

		// these fit: a comma decimal, then a case-free checkbox answer
		trySave(a, TiposDatos.TIPO_BASE_NUMERO, "3,5");
		waitFor(() -> columns(a).size() == 6);
		waitForContent(a, ColumnEditFragment.class);
		cards(a, R.id.lista_items_col_edit, 6);
		// A successful save leaves the form for ColumnEditFragment, so another column needs a new
		// form.
		addColumn(a, TiposDatos.TIPO_BASE_TEXTO);
		trySave(a, TiposDatos.TIPO_FORMULARIO_SINO, "yes");
		waitFor(() -> columns(a).size() == 7);
		// Index 5 is the sixth column, the one saved from "3,5".
		assertEquals("3,5", columns(a).get(5).getDefault_value());
	}

	@Test
	public void aTypedFormulaIsNormalisedAndMayUseOnlyNumericColumns() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_FORMULA);
		// B holds text, and an open bracket is never closed
		for (String wrong : new String[] { "B+1", "(C+1", "C**" }) {
			trySave(a, TiposDatos.TIPO_FORMULA, wrong);
			assertEquals(wrong, a.getString(R.string.validation_column_formula), error(a, R.id.ed_column_default));
		}
		// Traced: letters are upper-cased, × becomes *, ÷ becomes /, the decimal comma becomes a
		// point, and spaces stay, giving "C*2.5 / (C-1)".
		trySave(a, TiposDatos.TIPO_FORMULA, "c\u00d72,5 \u00f7 (c-1)");
		waitFor(() -> columns(a).size() == 6);
		assertEquals("C*2.5 / (C-1)", columns(a).get(5).getDefault_value());
		assertTrue(AppConfig.validarFormula(a, "C*2.5 / (C-1)"));
	}

	@Test
	public void listValuesKeepAGaplessOrderThroughDragsDeletesAndAdds() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		// the seeded list column, its list button, the sample list's values
		card((ListView) a.findViewById(R.id.lista_items_col_edit), 4).performClick();
		waitForContent(a, ColumnFormFragment.class);
		waitFor(() -> shown(a, R.id.list_table) && shown(a, R.id.save_button));
		a.findViewById(R.id.ed_button_column_list).performClick();
		// The list button starts an activity for result, and the test builds MenuOptionActivity
		// from that intent itself.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		MenuOptionActivity lists = Robolectric.buildActivity(MenuOptionActivity.class, started).setup().get();
		ListView l = cards(lists, R.id.lista_items_list_edit, 1);
		// Opens the overflow menu of the sample list's card; popup item 0 shows its values.
		overflow(l, cardIndex(l, a.getString(R.string.db_list_test)));
		popupItem(0);
		waitForContent(lists, ListValuesFragment.class);
		ListView values = cards(lists, R.id.lista_items_dragdrop, 3);
		String pending = a.getString(R.string.db_valuelist_1), sent = a.getString(R.string.db_valuelist_2),
				received = a.getString(R.string.db_valuelist_3);

		// Moving the value at position 0 to position 2 puts it last and renumbers all three orders
		// as 0, 1, 2.
		drag(values, 0, 2);
		// Each row comes back as "value|order_value".
		final String sql = "select value, order_value from listvalues where id_list = 1 order by order_value";
		assertEquals(Arrays.asList(sent + "|0", received + "|1", pending + "|2"), rows(a, sql));
		// Card 1 now holds the value dragged into the middle; popup item 1 deletes it once the
		// dialog is confirmed.
		overflow(cards(lists, R.id.lista_items_dragdrop, 3), 1);
		popupItem(1);
		pressDialog(lists, "DIALOG_DELETE_RECORD", R.id.btn_ok);
		cards(lists, R.id.lista_items_dragdrop, 2);
		// After the delete, the last value moves from order 2 to 1, leaving no gap.
		waitFor(() -> rows(a, sql).equals(Arrays.asList(sent + "|0", pending + "|1")));
		lists.findViewById(R.id.add_button).performClick();
		ColumnsJobsTest.answer(lists, "DIALOG_ADD_RECORD", "Lost");
		cards(lists, R.id.lista_items_dragdrop, 3);
		// A new value is appended at the next order, 2, which equals the count before the add.
		assertEquals(Arrays.asList(sent + "|0", pending + "|1", "Lost|2"), rows(a, sql));

		AppConfig.createExcelCols(a);
		// The list column's values come back in order_value order, after an empty first entry.
		assertEquals(Arrays.asList("", sent, pending, "Lost"), AppConfig.excelCols.get(4).listValues);
	}
}

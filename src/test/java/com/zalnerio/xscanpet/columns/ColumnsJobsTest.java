/*
 * Robolectric tests that work the app's columns screens through their widgets, then check the
 * outcome in the SQLite tables, in spreadsheets under the scanpet folder of external storage, and
 * in the toasts shown. Each test starts from freshProcess, and most open the columns screen with
 * openColumns, which waits for the five seeded column cards. Background loaders are waited out by
 * polling with waitFor, which idles the main looper between checks. Activities started for a
 * result are rebuilt from the recorded intent, and their result is handed back with receiveResult,
 * since nothing delivers it between separately built activities. The public static helpers read
 * state without keeping a database open.
 */
package com.zalnerio.xscanpet.columns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;
import com.zalnerio.tools.wizard.P3H_Activity;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.FormulaEditorActivity;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.XScanPetMainActivityTest;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.TiposDatos;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The columns screen (drawer row 6) as a user works it: list, add, edit, delete, reorder and the
 * header sync; then the list screens, the formula editor, the column import and the drawing screen
 * of a draw column.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnsJobsTest {

	// ---- helpers shared with the other column tests ----

	@Before
	public void setUp() {
		// Runs before every test; the counts asserted below (five columns, one list) depend on the
		// state it leaves.
		XScanPetMainActivityTest.freshProcess();
	}

	/** Runs the main looper until cond holds: loaders and query handlers work on their own threads. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		// Gives a 60 second deadline; the condition is checked after each idle, so one that
		// already holds returns after a single pass, and one that never holds ends in an
		// AssertionError.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			// The pause lets the loader and query threads make progress between idles of the main
			// looper.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The card list with the given id, once it shows count cards. */
	public static ListView cards(final Activity a, int listId, final int count) throws Exception {
		final ListView list = (ListView) a.findViewById(listId);
		// The count must match exactly and the list's parent must be shown, so a list still hidden
		// behind a progress view, or holding a stale count, keeps the wait going.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
				&& ((View) list.getParent()).getVisibility() == View.VISIBLE);
		return list;
	}

	public static View card(ListView list, int pos) {
		// Builds a new card from the adapter with no view to recycle, so the result is not a child
		// of the list; performClick reaches only listeners set on the card itself.
		return list.getAdapter().getView(pos, null, list);
	}

	/** A tap on the overflow button of a card's header. */
	public static void overflow(ListView list, int pos) {
		// Takes the first ImageButton found depth-first in the card as its overflow button.
		first(card(list, pos), ImageButton.class).performClick();
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A tap on row pos of the popup menu shown last. */
	public static void popupItem(int pos) {
		// Reads the popup opened most recently, so it must follow the click that opened it; pos
		// counts from 0 among the rows inside the scroll view's first child.
		ViewGroup scroll = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) scroll.getChildAt(0)).getChildAt(pos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of the dialog fragment shown with this tag. */
	public static View dialog(Activity a, String tag) {
		// Without running pending transactions, a dialog shown by the click just made is not yet
		// found by its tag, and the cast chain fails with a NullPointerException.
		a.getFragmentManager().executePendingTransactions();
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	public static void pressDialog(Activity a, String tag, int buttonId) {
		dialog(a, tag).findViewById(buttonId).performClick();
		// Idling lets whatever the button posted run before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T waitForContent(final NavigationDrawerBaseActivity a, final Class<T> type)
			throws Exception {
		// Fragment replacements finish later, so this polls; the cast below holds because waitFor
		// returns only once isInstance is true.
		waitFor(() -> type.isInstance(XScanPetMainActivityTest.content(a)));
		return (T) XScanPetMainActivityTest.content(a);
	}

	public static void select(Spinner spinner, String entry) {
		// The entry must be one of the adapter's strings; the idle runs the spinner's selection
		// listener, which can change other rows of the form.
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(entry));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The columns as stored, in their order. */
	public static List<ColumnVO> columns(Context ctx) {
		// Opens and closes its own helper and database on each call, so repeated calls inside
		// waitFor see rows committed since the last call.
		SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
		ColumnDAO dao = new ColumnDAO(db);
		Cursor c = dao.getList();
		List<ColumnVO> list = new ArrayList<ColumnVO>();
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not run and an
		// empty list comes back.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			list.add(dao.getRecordVO(c));
		c.close();
		db.close();
		return list;
	}

	public static List<String> toastTexts() {
		List<String> texts = new ArrayList<String>();
		// Toasts without a custom view are skipped; the list holds every toast shown since the
		// process started, so contains checks also match earlier toasts.
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (t.getView() != null)
				texts.add(((TextView) t.getView().findViewById(R.id.toast_message)).getText().toString());
		return texts;
	}

	public static File scanpet(String name) {
		// scanpet("") gives the folder itself, which writeXls creates before writing.
		return new File(new File(Environment.getExternalStorageDirectory(), "scanpet"), name);
	}

	static NavigationDrawerBaseActivity openColumns() throws Exception {
		// Row 6 of the drawer is the columns screen; waiting for exactly five cards makes every
		// test that uses this depend on the five seeded columns.
		NavigationDrawerBaseActivity a = XScanPetMainActivityTest.pickRow(XScanPetMainActivityTest.start(), 6);
		cards(a, R.id.lista_items_col_edit, 5);
		return a;
	}

	/** Add button, then the type picked from the add menu: the form opens in create mode. */
	static void addColumn(NavigationDrawerBaseActivity a, int type) throws Exception {
		a.findViewById(R.id.add_button).performClick();
		// Uses type - 1 as the menu row, so the add menu must list the types in the order of their
		// constants, the first constant being 1.
		popupItem(type - 1);
		waitForContent(a, ColumnFormFragment.class);
	}

	static void save(NavigationDrawerBaseActivity a) throws Exception {
		a.findViewById(R.id.save_button).performClick();
		// Waits for the list fragment to come back; when validation keeps the form open this times
		// out, so that test clicks save itself.
		waitForContent(a, ColumnEditFragment.class);
	}

	// ---- the jobs ----

	@Test
	public void columnsScreenListsTheStoredColumns() throws Exception {
		// Each card title must read name followed by the spreadsheet column in brackets, as in
		// "Price (F)", in stored order.
		NavigationDrawerBaseActivity a = openColumns();
		ListView list = (ListView) a.findViewById(R.id.lista_items_col_edit);
		List<ColumnVO> stored = columns(a);
		assertEquals(5, stored.size());
		for (int i = 0; i < stored.size(); i++)
			assertEquals(stored.get(i).getName_column() + " (" + stored.get(i).getExcel_col() + ")",
					first(card(list, i), TextView.class).getText().toString());
	}

	@Test
	public void addsAColumnOfThePickedType() throws Exception {
		NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_BASE_NUMERO);
		// the type spinner shows the picked type, and a number column has a default row
		assertEquals(a.getString(R.string.db_type_number),
				((Spinner) a.findViewById(R.id.ed_column_type)).getSelectedItem());
		// A number column shows the default value row and hides the list table.
		assertEquals(View.VISIBLE, a.findViewById(R.id.row_default).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.list_table).getVisibility());
		((EditText) a.findViewById(R.id.ed_column_name)).setText("Price");
		((EditText) a.findViewById(R.id.ed_column_default)).setText("2.5");
		select((Spinner) a.findViewById(R.id.ed_column_excel), "F");
		save(a);

		// The insert runs in the background, so poll until a sixth row exists.
		waitFor(() -> columns(a).size() == 6);
		ColumnVO added = columns(a).get(5);
		assertEquals("Price", added.getName_column());
		assertEquals("F", added.getExcel_col());
		assertEquals(a.getString(R.string.db_type_number), added.getData_type());
		assertEquals("2.5", added.getDefault_value());
		// Orders start at 0, so after five seeded columns numbered 0 to 4 the new one is placed
		// last with order 5.
		assertEquals(5, added.getOrder_column().intValue());
		cards(a, R.id.lista_items_col_edit, 6);
	}

	@Test
	public void editsAColumn() throws Exception {
		NavigationDrawerBaseActivity a = openColumns();
		// The form fills its fields from the record in the background; waiting for the stored name
		// keeps that late load from overwriting "Article".
		final String seeded = columns(a).get(1).getName_column();
		card((ListView) a.findViewById(R.id.lista_items_col_edit), 1).performClick();
		waitForContent(a, ColumnFormFragment.class);
		final EditText name = (EditText) a.findViewById(R.id.ed_column_name);
		waitFor(() -> name.getText().toString().equals(seeded));
		name.setText("Article");
		((CheckBox) a.findViewById(R.id.ed_column_visible)).setChecked(false);
		save(a);

		waitFor(() -> columns(a).get(1).getName_column().equals("Article"));
		// Unchecking the visible box stores Boolean.FALSE, and five rows still mean the edit
		// updated the row instead of inserting one.
		assertEquals(Boolean.FALSE, columns(a).get(1).getVisible());
		assertEquals(5, columns(a).size());
	}

	@Test
	public void deletesAColumnAfterConfirming() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		String gone = columns(a).get(2).getName_column();
		// On a column card's overflow menu, row 0 is delete, and the deletion happens only after
		// the confirmation dialog's OK.
		overflow((ListView) a.findViewById(R.id.lista_items_col_edit), 2);
		popupItem(0);
		pressDialog(a, "DIALOG_DELETE_RECORD", R.id.btn_ok);

		// With orders 0 to 4, deleting the card at index 2 must leave 0, 1, 2, 3, with no gap
		// where it was.
		cards(a, R.id.lista_items_col_edit, 4);
		// the rest are numbered again from 0
		waitFor(() -> rows(a, "select order_column from columns order by order_column").equals(
				Arrays.asList("0", "1", "2", "3")));
		for (ColumnVO left : columns(a))
			assertFalse(left.getName_column().equals(gone));
	}

	@Test
	public void reordersColumnsByDragAndDrop() throws Exception {
		NavigationDrawerBaseActivity a = openColumns();
		List<ColumnVO> before = columns(a);
		ListView list = (ListView) a.findViewById(R.id.lista_items_col_edit);
		// Moving card 0 to place 2 turns stored order A, B, C, D, E into B, C, A, D, E; the fourth
		// column keeps its place.
		drag(list, 0, 2);

		List<ColumnVO> after = columns(a);
		assertEquals(before.get(1).getName_column(), after.get(0).getName_column());
		assertEquals(before.get(2).getName_column(), after.get(1).getName_column());
		assertEquals(before.get(0).getName_column(), after.get(2).getName_column());
		assertEquals(before.get(3).getName_column(), after.get(3).getName_column());
	}

	/** Holds the card at from for the long-press time, then moves the finger down to the card at to. */
	public static void drag(ListView list, int from, int to) {
		View decor = list.getRootView();
		// The root is measured and laid out at 480 by 1600 so the list creates child views with
		// real tops and bottoms; before layout getChildAt returns null.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1600);
		long down = SystemClock.uptimeMillis();
		// No real time passes: the events only carry timestamps, and the first move is stamped 10
		// ms past the long-press timeout after the down.
		long held = down + ViewConfiguration.getLongPressTimeout() + 10;
		float x = list.getWidth() / 2f;
		float y0 = centre(list.getChildAt(from));
		float y1 = centre(list.getChildAt(to));
		// All four events share the down time and the x centre; the finger stays still for the
		// hold, moves to the target card's centre, and lifts there.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, held, MotionEvent.ACTION_MOVE, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, held + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, held + 100, MotionEvent.ACTION_UP, x, y1, 0));
		// Runs work the list posted during the gesture, such as saving the new order, before the
		// caller reads the table.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static float centre(View child) {
		// Uses the child's vertical midpoint in the list's coordinates, so the touch lands well
		// inside that card.
		return (child.getTop() + child.getBottom()) / 2f;
	}

	@Test
	public void syncsTheHeaderOfTemplateAndOutputFiles() throws Exception {
		NavigationDrawerBaseActivity a = openColumns();
		// The spreadsheets are created before the rename, so their first row holds the old name
		// until the header sync rewrites it.
		AppConfig.createExcelCols(a);
		AppConfig.createExcelsFromWizard(a);
		String template = AppConfig.getFichPlantilla(a);
		String output = AppConfig.getFichActual(a);
		card((ListView) a.findViewById(R.id.lista_items_col_edit), 0).performClick();
		waitForContent(a, ColumnFormFragment.class);
		final EditText name = (EditText) a.findViewById(R.id.ed_column_name);
		// Waits for the form to load the stored name, for the same reason as in editsAColumn.
		waitFor(() -> name.getText().length() > 0);
		name.setText("Code");
		save(a);
		waitFor(() -> columns(a).get(0).getName_column().equals("Code"));
		cards(a, R.id.lista_items_col_edit, 5);

		// The OK button asks whether to sync the headers; confirming writes both files and
		// finishes the activity.
		a.findViewById(R.id.ok_button).performClick();
		pressDialog(a, "DIALOG_SYNC_HEADER", R.id.btn_ok);
		waitFor(() -> a.isFinishing());
		for (String file : new String[] { template, output }) {
			jxl.Workbook wb = jxl.Workbook.getWorkbook(scanpet(file));
			// jxl's getCell takes column then row, so (0, 0) is cell A1, the header of the renamed
			// first column.
			assertEquals(file, "Code", wb.getSheet(0).getCell(0, 0).getContents());
			wb.close();
		}
		assertTrue(toastTexts().contains(a.getString(R.string.headers_sync_ok)));
	}

	@Test
	public void refusesAColumnWithoutNameAndWarnsOfASecondBarcodeInAUsedExcelColumn() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_BASE_CODIGOBARRAS);
		// Save is clicked directly because validation keeps the form open and save() would wait
		// for the list.
		a.findViewById(R.id.save_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditText name = (EditText) a.findViewById(R.id.ed_column_name);
		// An empty name is refused with an error on the name field, the form stays, and no row is
		// added.
		assertEquals(a.getString(R.string.validation_column_name), name.getError().toString());
		assertTrue(XScanPetMainActivityTest.content(a) instanceof ColumnFormFragment);
		assertEquals(5, columns(a).size());

		// column A already holds the barcode: stored, with both warnings
		name.setText("Second");
		save(a);
		// Waits for the toast because the save finishes in the background.
		waitFor(() -> toastTexts().contains(String.format(a.getString(R.string.err_col_used), "A")));
		assertTrue(toastTexts().contains(String.format(a.getString(R.string.validation_column_codebar), "A")));
		assertEquals(6, columns(a).size());
	}

	// ---- lists and list values ----

	/** The index of the card with this title. */
	public static int cardIndex(ListView list, String title) {
		// Compares each card's first TextView with the title exactly and fails the test when no
		// card matches.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(first(card(list, i), TextView.class).getText().toString()))
				return i;
		throw new AssertionError("no card " + title);
	}

	/** A text dialog answered with OK after typing text. */
	public static void answer(Activity a, String tag, String text) {
		((EditText) dialog(a, tag).findViewById(R.id.input_text)).setText(text);
		// Typing into input_text and pressing OK answers the add, rename and constant dialogs used
		// below.
		pressDialog(a, tag, R.id.btn_ok);
	}

	/** Rows of a table, as "column1|column2" strings, in the given order. */
	public static List<String> rows(Context ctx, String sql) {
		SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			rows.add(c.getColumnCount() == 1 ? c.getString(0) : c.getString(0) + "|" + c.getString(1));
		c.close();
		db.close();
		return rows;
	}

	static long listId(Context ctx, String name) {
		// Returns the id from the first matching row; no matching list ends in an
		// IndexOutOfBoundsException.
		return Long.parseLong(rows(ctx, "select id_list from lists where name_list = '" + name + "'").get(0));
	}

	/** A new list column "Colour" in F, and its list button: the lists screen (position 1001) opens for a result. */
	static MenuOptionActivity openListsFromAListColumn(NavigationDrawerBaseActivity a) throws Exception {
		addColumn(a, TiposDatos.TIPO_FORMULARIO_LISTA);
		// A list column shows the list table, which holds the button that picks the list.
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_table).getVisibility());
		((EditText) a.findViewById(R.id.ed_column_name)).setText("Colour");
		select((Spinner) a.findViewById(R.id.ed_column_excel), "F");
		a.findViewById(R.id.ed_button_column_list).performClick();
		// Peeking leaves the intent queued, so chooseList can take it later with
		// getNextStartedActivityForResult for receiveResult.
		Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(1001, started.getIntExtra("menu_position", 0));
		MenuOptionActivity lists = Robolectric.buildActivity(MenuOptionActivity.class, started).setup().get();
		// One card means only the seeded sample list exists yet.
		cards(lists, R.id.lista_items_list_edit, 1);
		return lists;
	}

	/** The list tapped on the lists screen goes back to the column form, which is then saved. */
	static void chooseList(final NavigationDrawerBaseActivity a, MenuOptionActivity lists, String name) throws Exception {
		ListView l = (ListView) lists.findViewById(R.id.lista_items_list_edit);
		card(l, cardIndex(l, name)).performClick();
		// Tapping a list finishes the lists screen with its result, which is then handed back to
		// the column form by hand.
		assertTrue(lists.isFinishing());
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
				shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
		// The form must show the chosen list's name in the list title before the column is saved.
		assertEquals(String.format(a.getString(R.string.ed_list_title), name),
				((TextView) a.findViewById(R.id.ed_column_list_name)).getText().toString());
		save(a);
		waitFor(() -> columns(a).size() == 6);
	}

	static void addByDialog(MenuOptionActivity lists, String text, int listId, int count) throws Exception {
		lists.findViewById(R.id.add_button).performClick();
		answer(lists, "DIALOG_ADD_RECORD", text);
		// count is the expected number of cards after the add, counting the seeded entries.
		cards(lists, listId, count);
	}

	@Test
	public void listsAreAddedRenamedDeletedAndChosenForAListColumn() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		final MenuOptionActivity lists = openListsFromAListColumn(a);
		String sample = a.getString(R.string.db_list_test);
		// The counts 2 and 3 include the seeded sample list.
		addByDialog(lists, "Colors", R.id.lista_items_list_edit, 2);
		addByDialog(lists, "Sizes", R.id.lista_items_list_edit, 3);
		ListView l = (ListView) lists.findViewById(R.id.lista_items_list_edit);

		// On a list card's overflow menu, row 0 opens its values, row 1 renames and row 2 deletes,
		// as the calls below use them.
		overflow(l, cardIndex(l, "Colors"));
		popupItem(1);
		answer(lists, "DIALOG_RENAME_RECORD", "Colours");
		// The rename runs in the background, so the table is polled rather than read once.
		waitFor(() -> rows(a, "select name_list from lists order by name_list").contains("Colours"));

		// the sample list is used by a seeded column: refused
		cards(lists, R.id.lista_items_list_edit, 3);
		overflow(l, cardIndex(l, sample));
		popupItem(2);
		// Deleting a list that a column uses shows a toast and opens no confirm dialog; the unused
		// Sizes list is then deleted after confirming.
		assertTrue(toastTexts().contains(String.format(a.getString(R.string.dellist_popup_text_used), sample)));
		overflow(l, cardIndex(l, "Sizes"));
		popupItem(2);
		pressDialog(lists, "DIALOG_DELETE_RECORD", R.id.btn_ok);
		cards(lists, R.id.lista_items_list_edit, 2);
		// Exactly the renamed list and the sample list must remain, in name order.
		assertEquals(Arrays.asList("Colours", sample), rows(a, "select name_list from lists order by name_list"));

		chooseList(a, lists, "Colours");
		// The new column, sixth in order, must refer to the chosen list by its id.
		assertEquals(listId(a, "Colours"), columns(a).get(5).getId_list().longValue());
	}

	@Test
	public void listValuesAreEditedAndReorderedAndTheItemFormOffersThem() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		MenuOptionActivity lists = openListsFromAListColumn(a);
		addByDialog(lists, "Colours", R.id.lista_items_list_edit, 2);
		ListView l = (ListView) lists.findViewById(R.id.lista_items_list_edit);
		overflow(l, cardIndex(l, "Colours"));
		// Row 0 opens the values of Colours in the same activity, where the value list starts
		// empty.
		popupItem(0);
		waitForContent(lists, ListValuesFragment.class);
		cards(lists, R.id.lista_items_dragdrop, 0);
		addByDialog(lists, "Red", R.id.lista_items_dragdrop, 1);
		addByDialog(lists, "Green", R.id.lista_items_dragdrop, 2);
		addByDialog(lists, "Blue", R.id.lista_items_dragdrop, 3);
		ListView values = (ListView) lists.findViewById(R.id.lista_items_dragdrop);

		// Tapping a value card renames it at once: the values are Red, Green, Blue, so index 1
		// turns Green into Lime.
		card(values, 1).performClick();
		answer(lists, "DIALOG_RENAME_RECORD", "Lime");
		// Row 1 of a value's overflow menu deletes; deleting Red at index 0 leaves Lime and Blue,
		// and dragging 0 to 1 stores Blue 0, Lime 1.
		overflow(cards(lists, R.id.lista_items_dragdrop, 3), 0);
		popupItem(1);
		pressDialog(lists, "DIALOG_DELETE_RECORD", R.id.btn_ok);
		cards(lists, R.id.lista_items_dragdrop, 2);
		// values was looked up before the deletion and is the same ListView, which now holds the
		// refreshed cards.
		drag(values, 0, 1);
		final long id = listId(a, "Colours");
		assertEquals(Arrays.asList("Blue|0", "Lime|1"),
				rows(a, "select value, order_value from listvalues where id_list = " + id + " order by order_value"));

		// OK leads back from the values to the lists, where the list can be chosen for the column.
		lists.findViewById(R.id.ok_button).performClick();
		waitForContent(lists, ListEditFragment.class);
		cards(lists, R.id.lista_items_list_edit, 2);
		chooseList(a, lists, "Colours");

		// The item form's spinner for the new list column (view 5) must offer an empty entry
		// first, then the values in their stored order.
		Spinner colour = (Spinner) newItemForm(a).findViewById(5);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < colour.getAdapter().getCount(); i++)
			offered.add(colour.getAdapter().getItem(i));
		assertEquals(Arrays.asList("", "Blue", "Lime"), offered);
	}
	// ---- formula editor ----

	/** The columns screen is left for the scanner, which finds no row: the item form opens for a new item (1003). */
	static MenuOptionActivity newItemForm(NavigationDrawerBaseActivity a) {
		// Pausing the columns activity stands for leaving it; the form is then started for barcode
		// 12345, which matches no stored row, so a new item is entered.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		Intent newItem = new Intent(a, MenuOptionActivity.class).putExtra("menu_position", 1003)
				.putExtra("ITEM_FORM_BEEP", true).putExtra("excel_file", AppConfig.getFichActual(a))
				.putExtra("excel_edit_mode", 0).putExtra("barcode_contents", "12345");
		return Robolectric.buildActivity(MenuOptionActivity.class, newItem).setup().get();
	}

	static void addToFormula(FormulaEditorActivity editor, int menuRow) {
		// Opens the editor's add menu and taps a row; which row means what is spelled out in the
		// test below.
		editor.findViewById(R.id.add_button).performClick();
		popupItem(menuRow);
	}

	@Test
	public void formulaEditorBuildsAValidFormulaThatTheItemFormComputes() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_FORMULA);
		// A formula column shows the formula wizard button and starts with the editable box
		// unchecked.
		assertEquals(View.VISIBLE, a.findViewById(R.id.formula_wizard).getVisibility());
		assertFalse(((CheckBox) a.findViewById(R.id.ed_column_editable)).isChecked());
		((EditText) a.findViewById(R.id.ed_column_name)).setText("Total");
		select((Spinner) a.findViewById(R.id.ed_column_excel), "F");
		a.findViewById(R.id.formula_wizard).performClick();
		Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
		FormulaEditorActivity editor = Robolectric.buildActivity(FormulaEditorActivity.class, started).setup().get();

		// the add menu: + - * / ( ) constant, then the numeric columns (C, the quantity)
		addToFormula(editor, 7);
		addToFormula(editor, 2);
		TextView formula = (TextView) editor.findViewById(R.id.formula);
		assertEquals("C*", formula.getText().toString());
		// An unfinished formula such as "C*" is refused with a toast and the editor stays open.
		editor.findViewById(R.id.ok_button).performClick();
		assertFalse(editor.isFinishing());
		assertTrue(toastTexts().contains(editor.getString(R.string.validation_column_formula_2)));

		addToFormula(editor, 6);
		// Row 6 asks for a constant; the typed "2,5" enters the formula with a decimal point as
		// 2.5.
		answer(editor, "DIALOG_CONSTANT", "2,5");
		assertEquals("C*2.5", formula.getText().toString());
		editor.findViewById(R.id.ok_button).performClick();
		assertTrue(editor.isFinishing());
		// The editor's result is handed back by hand; the form puts the formula in the default
		// value field, and saving stores it there.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
				shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("C*2.5", ((EditText) a.findViewById(R.id.ed_column_default)).getText().toString());
		save(a);
		waitFor(() -> columns(a).size() == 6);
		assertEquals("C*2.5", columns(a).get(5).getDefault_value());

		MenuOptionActivity form = newItemForm(a);
		((EditText) form.findViewById(2)).setText("4");
		assertEquals("10", ((EditText) form.findViewById(5)).getText().toString());
	}
	// ---- import columns ----

	/** A one-sheet .xls in scanpet/ whose first row holds these cells. */
	public static void writeXls(String name, String... header) throws Exception {
		scanpet("").mkdirs();
		// The header cells go in row 0, column i; write followed by close is what puts the
		// workbook on disk.
		jxl.write.WritableWorkbook wb = jxl.Workbook.createWorkbook(scanpet(name));
		jxl.write.WritableSheet sheet = wb.createSheet("Sheet1", 0);
		for (int i = 0; i < header.length; i++)
			sheet.addCell(new jxl.write.Label(i, 0, header[i]));
		wb.write();
		wb.close();
	}

	/** The first row of a workbook, without the empty cells at its end. */
	public static List<String> header(File xls) throws Exception {
		jxl.Workbook wb = jxl.Workbook.getWorkbook(xls);
		List<String> cells = new ArrayList<String>();
		// getRow can end in empty cells; trailing ones are trimmed below, while inner empty cells,
		// like the third in the import test, stay.
		for (jxl.Cell c : wb.getSheet(0).getRow(0))
			cells.add(c.getContents());
		wb.close();
		while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty())
			cells.remove(cells.size() - 1);
		return cells;
	}

	@Test
	public void importsTheColumnsFromTheHeaderOfASpreadsheet() throws Exception {
		// The empty third cell gives no column, yet Qty keeps its place and becomes column D.
		writeXls("stock.xls", "Code", "Name", "", "Qty");
		NavigationDrawerBaseActivity a = openColumns();
		a.findViewById(R.id.import_excel_button).performClick();
		// The import button opens the wizard page, whose PC button opens the file list screen
		// (position 100).
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(P3H_Activity.class.getName(), started.getComponent().getClassName());
		P3H_Activity page = Robolectric.buildActivity(P3H_Activity.class, started).setup().get();
		page.findViewById(R.id.wzd_p3e_button_pc).performClick();
		started = shadowOf(page).getNextStartedActivity();
		assertEquals(100, started.getIntExtra("menu_position", 0));
		final MenuOptionActivity screen = Robolectric.buildActivity(MenuOptionActivity.class, started).setup().get();
		// One card means stock.xls is the only file listed.
		ListView files = cards(screen, R.id.lista_items, 1);
		card(files, cardIndex(files, "stock.xls")).performClick();

		waitForContent(screen, ColumnEditFragment.class);
		// Three cards, with Code first, show the import replaced the five seeded columns instead
		// of adding to them.
		cards(screen, R.id.lista_items_col_edit, 3);
		List<ColumnVO> imported = columns(screen);
		assertEquals("Code", imported.get(0).getName_column());
		// The first imported column is given the barcode type.
		assertEquals(screen.getString(R.string.db_type_barcode), imported.get(0).getData_type());
		assertEquals("Name|B", imported.get(1).getName_column() + "|" + imported.get(1).getExcel_col());
		assertEquals("Qty|D", imported.get(2).getName_column() + "|" + imported.get(2).getExcel_col());
		assertEquals("stock.xls", AppConfig.getFichPlantilla(screen));
		String output = AppConfig.getFichActual(screen);
		// The output file gets a new .xls name, distinct from the template, with the template's
		// header copied, empty cell included.
		assertTrue(output, output.endsWith(".xls") && !output.equals("stock.xls"));
		assertEquals(Arrays.asList("Code", "Name", "", "Qty"), header(scanpet(output)));
		assertTrue(toastTexts().contains(screen.getString(R.string.excelimport_ok)));
	}
	// ---- the drawing screen ----

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDrawColumnOpensTheDrawingScreenWhoseDrawingIsSaved() throws Exception {
		final NavigationDrawerBaseActivity a = openColumns();
		addColumn(a, TiposDatos.TIPO_DIBUJO);
		((EditText) a.findViewById(R.id.ed_column_name)).setText("Sketch");
		select((Spinner) a.findViewById(R.id.ed_column_excel), "F");
		save(a);
		waitFor(() -> columns(a).size() == 6);
		// Creating the spreadsheets after the save makes the output file include the new draw
		// column.
		AppConfig.createExcelCols(a);
		AppConfig.createExcelsFromWizard(a);
		MenuOptionActivity form = newItemForm(a);
		form.findViewById(5 + 700).performClick();
		// The intent is only peeked; the drawing's result is checked on the drawing activity
		// itself and not handed back.
		Intent started = shadowOf(form).peekNextStartedActivityForResult().intent;
		FreeDrawActivity draw = Robolectric.buildActivity(FreeDrawActivity.class, started).setup().get();

		// the tools slide up; a red picked in the colour picker is kept for the next drawing
		draw.findViewById(R.id.slider_button).performClick();
		// Idling a second of looper time lets the slide animation finish before visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, draw.findViewById(R.id.side_view).getVisibility());
		assertEquals(View.GONE, draw.findViewById(R.id.ok_button).getVisibility());
		draw.findViewById(R.id.btn_color).performClick();
		// The colour picker is the dialog fragment tagged "d"; red 255 with green and blue 0 is
		// pure red, and its positive button applies it.
		View picker = dialog(draw, "d");
		((SeekBar) picker.findViewById(R.id.colorpicker_red)).setProgress(255);
		((SeekBar) picker.findViewById(R.id.colorpicker_green)).setProgress(0);
		((SeekBar) picker.findViewById(R.id.colorpicker_blue)).setProgress(0);
		((android.app.AlertDialog) ((DialogFragment) draw.getFragmentManager().findFragmentByTag("d")).getDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The picked colour is stored in AppConfig, which is how the next drawing keeps it.
		assertEquals(Color.RED, AppConfig.getDrawingColor(draw));
		draw.findViewById(R.id.img_slidedown).performClick();
		// Sliding down hides the tools and shows the OK button again, which the save below needs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, draw.findViewById(R.id.side_view).getVisibility());
		assertEquals(View.VISIBLE, draw.findViewById(R.id.ok_button).getVisibility());

		// a stroke across the canvas, undone and redone
		View canvas = draw.findViewById(R.id.free_draw_view);
		long t = SystemClock.uptimeMillis();
		// A horizontal stroke at y 50 from x 20 to x 200 passes over (100, 50), the pixel checked
		// after saving.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 50, 0));
		// One stroke makes the undo count 1; undo moves it to the redo count, and redo moves it
		// back.
		assertEquals("1", ((TextView) draw.findViewById(R.id.txt_undo_count)).getText().toString());
		draw.findViewById(R.id.btn_undo).performClick();
		assertEquals("1", ((TextView) draw.findViewById(R.id.txt_redo_count)).getText().toString());
		draw.findViewById(R.id.btn_redo).performClick();
		assertEquals("1", ((TextView) draw.findViewById(R.id.txt_undo_count)).getText().toString());

		draw.findViewById(R.id.ok_button).performClick();
		assertTrue(draw.isFinishing());
		// The result names the saved file, which lies in the photos folder named after the output
		// spreadsheet.
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		String name = shadowOf(draw).getResultIntent().getStringExtra("photo_file");
		File png = scanpet("PHOTOS_" + AppConfig.getFichActual(a) + "/" + name);
		Bitmap saved = BitmapFactory.decodeFile(png.getAbsolutePath());
		// The check takes the saved bitmap's pixels to line up with the canvas's own coordinates,
		// so (100, 50) lies on the red stroke.
		assertEquals(Color.RED, saved.getPixel(100, 50));
	}
}

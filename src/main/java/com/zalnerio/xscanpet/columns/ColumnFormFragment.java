/*
 * Shows a form for defining one column: its name, spreadsheet column letter, data type, default
 * value or formula, linked list and visible/needed/editable flags, and stores it through the
 * content provider. onCreateView wires the listeners and reads the arguments. onActivityCreated
 * then either loads an existing row asynchronously or fills in defaults for a new column. Each
 * change of the type spinner re-runs setDefaultFormVisibility. Saving runs validationOK, then
 * getFormData, then saveFormData, which inserts or updates and afterwards checks for column
 * conflicts in comprobarCols. The progress bar's visibility doubles as the busy flag that save,
 * cancel, help and back all check.
 */
package com.zalnerio.xscanpet.columns;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.FormulaEditorActivity;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.MenuOptionFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.ListDAO;
import com.zalnerio.xscanpet.database.ListVO;
import com.zalnerio.xscanpet.database.MyProvider;
import com.zalnerio.xscanpet.database.TiposDatos;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.shamanland.fab.FloatingActionButton;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fragment that expects to run inside a NavigationDrawerBaseActivity, because onResume casts its
 * activity to that type.
 */
public class ColumnFormFragment extends MenuOptionFragment implements OnDialogDoneListener {

	public static String FRAGMENT_TAG = "ColumnFormFragment";
	
	public final boolean debug = false;

	/**
	 * 0 means a new column is being created, and any other value means row idItem is being edited.
	 * It comes from the col_edit_mode argument and defaults to 0.
	 */
	private int editMode;

	/**
	 * Type id used to preset a new form, taken from the column_datatype argument with a default of
	 * 1. It is only applied when editMode is 0.
	 */
	private int dataType;

	/**
	 * id_column of the row being edited, read from column_id, or -1 when that argument is absent.
	 * It becomes the where argument for both the load and the update.
	 */
	private int idItem;

	ScrollView formContainer;
	
	FloatingActionButton saveButton;
	FloatingActionButton cancelButton;

	Button listButton;

	/**
	 * Inflated layout. Almost every widget lookup in this class goes through it rather than
	 * through the activity.
	 */
	View root;
	
	/**
	 * Visible only between lockUI and unlockUI. Its visibility is the busy test used by the button
	 * handlers, showHelp and onBackPressed.
	 */
	private LinearLayout progressBar;
	
	/**
	 * Tokens handed to AsyncQueryHandler so each callback reacts only to its own operation.
	 * LOAD_FORM is also reused as the request code when the list picker activity is started.
	 */
	private static final int LOAD_FORM = 1;
	private static final int CREATE_FORM = 2;
	private static final int UPDATE_FORM = 3;
	
	@SuppressWarnings("unused")
	private final String DIALOG_HELP = "DIALOG_HELP";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		root = inflater.inflate(R.layout.column_activity, container, false);

		onCreateView();
		
		saveButton = (FloatingActionButton) root.findViewById(R.id.save_button);
		saveButton.setOnClickListener(saveButtonListener);

		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);

		listButton = (Button) root.findViewById(R.id.ed_button_column_list);
		listButton.setOnClickListener(listListener);

		Animation showButton = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
		saveButton.startAnimation(showButton);
		
		// The fragment must be created with an arguments bundle, since getArguments() is
		// dereferenced directly.
		editMode = getArguments().getInt("col_edit_mode", 0);
		idItem = getArguments().getInt("column_id", -1);
		dataType = getArguments().getInt("column_datatype", 1);
		
		Spinner type = (Spinner)root.findViewById(R.id.ed_column_type);
		// Any selection change, including the ones made in code by setDefaultFormValues and
		// setFormData, goes through this listener and refreshes the visible rows.
		type.setOnItemSelectedListener(onChangeDataTypeListener);
		
		ImageButton formula = (ImageButton)root.findViewById(R.id.formula_wizard);
		// The formula button's listener is static and finds this fragment again through
		// content_frame when it is clicked.
		formula.setOnClickListener(initialValueClickListener);
		
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try{
			TextView listName = (TextView) getActivity().findViewById(R.id.ed_column_list_name);
			outState.putSerializable("textlist", listName.getText().toString());
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		progressBar = (LinearLayout)getActivity().findViewById(R.id.progressContainer_columnform);
		formContainer = (ScrollView)getActivity().findViewById(R.id.formContainer_columnform);
		
		// On a fresh start in edit mode the row is read from the provider. After recreation only
		// the list label is restored here, and the other fields are left to the views' own
		// restored state.
		if (editMode != 0) {
			
			if (savedInstanceState == null){
				loadFormData(idItem);
			}
			else{
				String listName = (String) savedInstanceState.getSerializable("textlist");
				TextView listNameView = (TextView) root.findViewById(R.id.ed_column_list_name);
				listNameView.setText(listName);
			}
		}

		// A new column gets its visibility set first and then its preset values, both for
		// dataType.
		if (editMode == 0) {

			setDefaultFormVisibility(dataType);
			setDefaultFormValues(dataType);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
    	((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.column_title));
    	((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(6, true);
    	getActivity().getActionBar().setIcon(R.drawable.icon2);    	
	}

	/**
	 * Hides the buttons and the form and shows the progress bar while a database operation is
	 * pending. Exceptions, for example from a field that was not yet assigned, are caught and
	 * printed.
	 */
	private void lockUI(){
		try{
			saveButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			formContainer.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverses lockUI. It is called from the async callbacks once a load or write has finished.
	 */
	private void unlockUI(){
		try{
			saveButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			formContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides which rows appear by comparing the localized title of the selected type id with the
	 * titles of fixed type ids. It runs for new forms, when a row is loaded, and on every spinner
	 * change.
	 */
	private void setDefaultFormVisibility(int selectedDataType){
		
		String tipo =  getResources().getString(TiposDatos.getResourceTitleFromType(selectedDataType));
		if (tipo == null){
			return;
		}
		
		TableLayout listLayout = (TableLayout)root.findViewById(R.id.list_table);
		ImageView listSep = (ImageView)root.findViewById(R.id.sep_lista);
		
		// Only type id 9 shows the list table and its separator, and it replays the show animation
		// on the list button.
		if (tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(9)))){
			listLayout.setVisibility(View.VISIBLE);
			listSep.setVisibility(View.VISIBLE);
			Button nuevaLista = (Button) root.findViewById(R.id.ed_button_column_list);
			Animation showButton = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
			nuevaLista.startAnimation(showButton);
		}
		else{
			listLayout.setVisibility(View.GONE);
			listSep.setVisibility(View.GONE);
		}
		
		// Types whose value is generated automatically have no default value
		if (	!(tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(13)))) &&
		    	!(tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(14)))) &&
		    	!(tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(19)))) &&
		    	!(tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(21)))) &&
		    	!(tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(20))))){

			TableRow defRow = (TableRow)root.findViewById(R.id.row_default);
			defRow.setVisibility(View.VISIBLE);
		}
		else{
			// Clearing the text matters because getFormData reads the default field even when its
			// row is hidden, so a stale value would otherwise be saved for these types.
			TableRow defRow = (TableRow)root.findViewById(R.id.row_default);
			defRow.setVisibility(View.GONE);
			EditText defValue = (EditText)root.findViewById(R.id.ed_column_default);
			defValue.setText("");
		}

		TableRow exlistRow = (TableRow)root.findViewById(R.id.excellist_row);
		// Only type id 10 shows the row that holds the spreadsheet list id.
		if (tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(10)))){
			exlistRow.setVisibility(View.VISIBLE);
		}
		else{
			exlistRow.setVisibility(View.GONE);
		}
		
		TextView fieldName = (TextView)root.findViewById(R.id.initial_value_label);
		ImageButton expression = (ImageButton)root.findViewById(R.id.formula_wizard);
		TableRow neededRow = (TableRow)root.findViewById(R.id.row_ed_column_needed);
		TableRow editableRow = (TableRow)root.findViewById(R.id.row_ed_column_editable);
		TableRow visibleRow = (TableRow)root.findViewById(R.id.row_ed_column_visible);
		TextView defValue = (TextView)root.findViewById(R.id.ed_column_default);
		
		// For type id 23 the default-value field is reused as a formula field. Its label changes,
		// the wizard button appears and the needed and editable rows are hidden.
		if (tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(23)))){
			fieldName.setText(getResources().getString(R.string.db_type_formula)+":");
			expression.setVisibility(View.VISIBLE);
			neededRow.setVisibility(View.GONE);
			editableRow.setVisibility(View.GONE);
			visibleRow.setVisibility(View.VISIBLE);
		}
		else{
			fieldName.setText(getResources().getString(R.string.column_default));
			expression.setVisibility(View.GONE);
			neededRow.setVisibility(View.VISIBLE);
			editableRow.setVisibility(View.VISIBLE);
			visibleRow.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Presets a new column: spreadsheet column A, the type spinner set to the title of
	 * selectedDataType, visible and editable checked, needed unchecked, and the list label showing
	 * "no list". Both spinners are assumed to use ArrayAdapter<String>, and the casts are
	 * unchecked.
	 */
	private void setDefaultFormValues(int selectedDataType) {

		String type =  getResources().getString(TiposDatos.getResourceTitleFromType(selectedDataType));
		if (type == null){
			return;
		}
		
		Spinner col = (Spinner)root.findViewById(R.id.ed_column_excel);
		ArrayAdapter<String> myAdap = (ArrayAdapter<String>) col.getAdapter();
		col.setSelection(myAdap.getPosition("A"));

		col = (Spinner)root.findViewById(R.id.ed_column_type);
		myAdap = (ArrayAdapter<String>) col.getAdapter();
		col.setSelection(myAdap.getPosition(type));
		
		CheckBox cb = (CheckBox)root.findViewById(R.id.ed_column_visible);
		cb.setChecked(true);
		cb = (CheckBox)root.findViewById(R.id.ed_column_needed);
		cb.setChecked(false);
		cb = (CheckBox)root.findViewById(R.id.ed_column_editable);
		cb.setChecked(true);
		
		TextView listName = (TextView) root.findViewById(R.id.ed_column_list_name);
		listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
		
		// Type id 23 overrides the general presets by making the column non-editable and clearing
		// any default text.
		if (type.equals(getResources().getString(TiposDatos.getResourceTitleFromType(23)))){
			cb = (CheckBox)root.findViewById(R.id.ed_column_visible);
			cb.setChecked(true);
			cb = (CheckBox)root.findViewById(R.id.ed_column_needed);
			cb.setChecked(false);
			cb = (CheckBox)root.findViewById(R.id.ed_column_editable);
			cb.setChecked(false);
			
			TextView defValue = (TextView)root.findViewById(R.id.ed_column_default);
			defValue.setText("");
		}
	}
	
	/**
	 * Locks the UI and queries the columns provider for the single row whose id_column equals id,
	 * using the full projection. For example, id 7 gives the selection arguments {"7"}. The
	 * completion callback maps the first row into a ColumnVO and fills the form with it.
	 */
	private void loadFormData(int id){
		
		lockUI();
		
		AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

				if (token == LOAD_FORM) {
					super.onQueryComplete(token, cookie, cursor);
					
					try {

						// A null cursor throws here, and the catch below then shows the read-error
						// toast.
						cursor.moveToFirst();

						// A DAO without a database is enough here, because only its
						// cursor-to-object mapping is used.
						ColumnDAO dao = new ColumnDAO(null);
						ColumnVO columnVO = dao.getRecordVO(cursor);
						
						try{
							cursor.close();
						}catch (Exception e) {

						}
						setFormData(columnVO);
					} catch (Exception e) {
						// If showing the toast throws as well, the callback returns before
						// unlockUI runs.
						try {
							ToastTools.showErrorToast(getActivity(), R.string.column_db_read_error);
							e.printStackTrace();
						}catch (Exception e2) {
							return;
						}
					}
					
					// Reached both after success and after a handled read error, so the form is
					// shown again in either case.
					unlockUI();
				}
			}
		};
		
		String[] projection = DatabaseHelper.COLUMNS_ALL_PROJECTION;

		String where = "id_column = ? "; 
		String[] selectionArgs = new String[]{""+id};
		
		asyncQueryHandler.startQuery(LOAD_FORM, null, MyProvider.CONTENT_URI_COLUMNS, projection, where, selectionArgs, null);
	}
	
	/**
	 * Writes the column asynchronously, inserting when editMode is 0 and otherwise updating row
	 * id. Both callbacks run comprobarCols with the activity captured below, then report a failed
	 * write and unlock the UI.
	 */
	private void saveFormData(final ColumnVO vo, final int id){
		
		// AdsConfig.getFullApp is only called when the full version has not been purchased.
		if (!InAppConfig.getFullPurchasedApp(getActivity()))
			AdsConfig.getFullApp(getActivity());

		lockUI();
		// The column checks run once the row is stored; the fragment is gone by then.
		final Activity act = getActivity();
		
		AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
			@Override
			protected void onInsertComplete(int token, Object cookie, Uri uri) {
				if (token == CREATE_FORM) {
					super.onInsertComplete(token, cookie, uri);
					comprobarCols(act, vo.getExcel_col());
					try {
						// A null uri from the insert is treated as "not stored" and reported with
						// an error toast.
						if (uri == null){
							ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
						}
						// Any exception from the toast or from unlocking the UI is swallowed.
						unlockUI();
					} catch (Exception e) {
					}
				} 
			}

			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				if (token == UPDATE_FORM) {
					super.onUpdateComplete(token, cookie, result);
					comprobarCols(act, vo.getExcel_col());
					try {
						// A count below 1 means no row matched the id, so nothing was saved.
						if (result < 1){
							ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
						}
						unlockUI();
					} catch (Exception e) {
					}
				} 
			}
		};

		// A new column is placed after the existing ones. If getNextOrderPosition returns 5, the
		// row is inserted with order 5. Any failure while opening the database or asking the DAO
		// falls back to order 0. This lookup runs synchronously before the insert is queued.
		if (editMode == 0){

			SQLiteDatabase db = null;
			try {

				db = new DatabaseHelper(getActivity()).getWritableDatabase();
				ColumnDAO dao = new ColumnDAO(db);
				int nextOrder = dao.getNextOrderPosition();
				vo.setOrder_column(new Integer(nextOrder));
			} catch (Exception e) {
				vo.setOrder_column(new Integer(0));
			}

			// The close is wrapped because db stays null when opening the database failed.
			try{
				db.close();
			}catch (Exception e) {

			}

		
			
			asyncQueryHandler.startInsert(CREATE_FORM, null, MyProvider.CONTENT_URI_COLUMNS, ColumnDAO.getContentValues(vo));
		}
		else{
			// The update writes every field from the form, including the id and order that
			// setFormData placed into their text fields.
			ContentValues updateValues = ColumnDAO.getContentValues(vo);
			String where = "id_column = ? ";
			String[] whereArgs = new String[]{""+id};
			asyncQueryHandler.startUpdate(UPDATE_FORM, null, MyProvider.CONTENT_URI_COLUMNS, updateValues, where, whereArgs);
		}
	}
	
	/**
	 * Copies a stored column into the widgets, turning null values into empty text or unchecked
	 * boxes. The stored data type is the localized title, so it is mapped back to a type id before
	 * the visibility rules are applied.
	 */
	private void setFormData(ColumnVO columnVO) {

		setDefaultFormVisibility(TiposDatos.getIdFromString(getActivity(), columnVO.getData_type()));
		
		EditText edName = (EditText) root.findViewById(R.id.ed_column_name);
		if (columnVO.getName_column() != null){
			edName.setText(columnVO.getName_column());
		}else{
			edName.setText("");
		}

		Spinner col = (Spinner)root.findViewById(R.id.ed_column_excel);
		ArrayAdapter<String> myAdap = (ArrayAdapter<String>) col.getAdapter();
		// A null column letter selects the first entry of the letter spinner.
		if (columnVO.getExcel_col() != null){
			col.setSelection(myAdap.getPosition(columnVO.getExcel_col()));
		}else{
			col.setSelection(0);
		}

		col = (Spinner)root.findViewById(R.id.ed_column_type);
		myAdap = (ArrayAdapter<String>) col.getAdapter();
		if (columnVO.getData_type() != null){
			// Selecting the stored title in the spinner also triggers onChangeDataTypeListener
			// later on.
			col.setSelection(myAdap.getPosition(columnVO.getData_type()));
			
			// These types are filled in automatically, so any stored default text is discarded
			// from the form.
			if ((columnVO.getData_type().equals(getResources().getString(R.string.db_type_date_now))) ||
					(columnVO.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) ||
					(columnVO.getData_type().equals(getResources().getString(R.string.db_type_timestamp))) ||
					(columnVO.getData_type().equals(getResources().getString(R.string.db_type_deviceID))) ||
					(columnVO.getData_type().equals(getResources().getString(R.string.db_type_userID)))){
				
				EditText defEd = (EditText)root.findViewById(R.id.ed_column_default);
				defEd.setText("");
			}
			
			TableRow exlistRow = (TableRow)root.findViewById(R.id.excellist_row);
			// id_list holds either a list id or a spreadsheet list id depending on the type. Here
			// it is shown in the spreadsheet list field, and getFormData reads it back from the
			// field that matches the type.
			if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_excellist))
			){
				EditText exlist = (EditText)root.findViewById(R.id.ed_column_excellist);
				if (columnVO.getId_list() != null){
					exlist.setText(""+columnVO.getId_list());
				}else{
					exlist.setText("");
				}
			}
			
		}

		EditText edDefault = (EditText) root.findViewById(R.id.ed_column_default);
		if (columnVO.getDefault_value() != null){
			edDefault.setText(columnVO.getDefault_value());
		}else{
			edDefault.setText("");
		}
		
		CheckBox cb = (CheckBox)root.findViewById(R.id.ed_column_visible);
		if (columnVO.getVisible() != null){
			cb.setChecked(columnVO.getVisible().booleanValue());
		}else{
			cb.setChecked(false);
		}
		cb = (CheckBox)root.findViewById(R.id.ed_column_needed);
		if (columnVO.getNeeded() != null){
			cb.setChecked(columnVO.getNeeded().booleanValue());
		}else{
			cb.setChecked(false);
		}
		cb = (CheckBox)root.findViewById(R.id.ed_column_editable);
		if (columnVO.getEditable() != null){
			cb.setChecked(columnVO.getEditable().booleanValue());
		}else{
			cb.setChecked(false);
		}
		
		// Id and order are passed through these fields so that getFormData can rebuild the
		// complete record for the update.
		EditText edid = (EditText) root.findViewById(R.id.ed_column_id);
		if (columnVO.getId_column() == null){
			edid.setText("");
		}else{
			edid.setText(""+columnVO.getId_column());
		}
		EditText edOrd = (EditText) root.findViewById(R.id.ed_column_order);
		if (columnVO.getOrder_column() == null){
			edOrd.setText("");
		}else{
			edOrd.setText(""+columnVO.getOrder_column());
		}
		
		EditText edList = (EditText) root.findViewById(R.id.ed_column_list);
		// Both null and 0 mean "no list" and leave the field empty.
		if (columnVO.getId_list() == null){
			edList.setText("");
		}else if (columnVO.getId_list() == 0){
			edList.setText("");
		}else{
			edList.setText(""+columnVO.getId_list());
		}
		
		// For list columns the list name is looked up synchronously. If id_list is 3 and no list 3
		// exists, the label reads "no list" and the id field is emptied, so validationOK will then
		// ask for a list.
		if (columnVO.getData_type()!=null){
			if (columnVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
				TextView listName = (TextView) root.findViewById(R.id.ed_column_list_name);
				if (columnVO.getId_list() ==null){
					listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
				}
				else{
					SQLiteDatabase db = null;
					try {
						db = new DatabaseHelper(getActivity()).getReadableDatabase();
						ListDAO listDao = new ListDAO(db);
						ListVO listVO = listDao.getRecord(columnVO.getId_list());
						try{
							db.close();
						}
						catch (Exception e) {

						}
						if (listVO == null){
							listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
							EditText edIdList = (EditText) root.findViewById(R.id.ed_column_list);					
							edIdList.setText("");
						}
						else{
							listName.setText(String.format(getResources().getString(R.string.ed_list_title),listVO.getName_list()));
						}
					} catch (Exception e) {
						listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
					}
				}
			}
		}

	}

	/**
	 * Builds a ColumnVO from the widgets. Spinner values are read from the text of the selected
	 * view, so data_type holds the displayed, localized title. Numeric fields that do not parse
	 * fall back: an empty order field gives 0, an empty id field gives 0, and a bad list id gives
	 * null.
	 */
	private ColumnVO getFormData() {
		ColumnVO columnVO = new ColumnVO();

		EditText colName = (EditText) root.findViewById(R.id.ed_column_name);
		columnVO.setName_column(colName.getText().toString());

		Spinner spinExcelCol = (Spinner) root.findViewById(R.id.ed_column_excel);
		TextView view = (TextView) spinExcelCol.getSelectedView();
		columnVO.setExcel_col(view.getText().toString());

		Spinner spinType = (Spinner) root.findViewById(R.id.ed_column_type);
		view = (TextView) spinType.getSelectedView();
		String type = view.getText().toString();
		columnVO.setData_type(type);

		EditText edDefault = (EditText) root.findViewById(R.id.ed_column_default);
		columnVO.setDefault_value(edDefault.getText().toString());

		// Only the field that matches the selected type fills id_list, and every other type gets
		// null.
		if (type != null){
			if (type.equals(getResources().getString(R.string.db_type_excellist))) {
				EditText edIdList = (EditText) root.findViewById(R.id.ed_column_excellist);					
				try{
					columnVO.setId_list(new Long(edIdList.getText().toString()));
				}catch (Exception e) {
					columnVO.setId_list(null);
				}
			}
			else if (type.equals(getResources().getString(R.string.db_type_list))){
				EditText edIdList = (EditText) root.findViewById(R.id.ed_column_list);					
				try{
					columnVO.setId_list(new Long(edIdList.getText().toString()));
				}catch (Exception e) {
					columnVO.setId_list(null);
				}
			}
			else {
				columnVO.setId_list(null);
			}
			
		}
		else{
			columnVO.setId_list(null);
		}
		CheckBox cb = (CheckBox)root.findViewById(R.id.ed_column_visible);
		columnVO.setVisible(new Boolean(cb.isChecked()));
		cb = (CheckBox)root.findViewById(R.id.ed_column_needed);
		columnVO.setNeeded(new Boolean(cb.isChecked()));
		cb = (CheckBox)root.findViewById(R.id.ed_column_editable);
		columnVO.setEditable(new Boolean(cb.isChecked()));

		EditText edid = (EditText) root.findViewById(R.id.ed_column_id);					
		try{
			// Id 0 is stored when the id field is empty, which is the case for a new column that
			// setFormData never filled.
			columnVO.setId_column(new Long(edid.getText().toString()));
		}catch (Exception e) {
			columnVO.setId_column(new Long(0));
		}
		
		EditText edord = (EditText) root.findViewById(R.id.ed_column_order);					
		try{
			columnVO.setOrder_column(new Integer(edord.getText().toString()));
		}catch (Exception e) {
			columnVO.setOrder_column(new Integer(0));
		}

		return columnVO;
	}
	
	
	private void printRecord(ColumnVO columnVO){
	}
	
	/**
	 * Runs after a write completes, using the captured activity for both the database and the
	 * toasts. It warns when the column letter is already used and when more than one barcode-type
	 * column exists. Any error is ignored.
	 */
	private void comprobarCols(Activity act, String column){
		
		SQLiteDatabase db = null;
		try{
			db = new DatabaseHelper(act).getReadableDatabase();
			ColumnDAO dao = new ColumnDAO(db);
			if (dao.isColumnUsed(column)){
				ToastTools.showWarningToast(act, String.format(act.getResources().getString(R.string.err_col_used), column));
			}
			if (dao.isMoreThanOneBarCode(act.getResources().getString(R.string.db_type_barcode))){
				// The barcode warning is also formatted with the column letter that was just
				// saved.
				ToastTools.showWarningToast(act, String.format(act.getResources().getString(R.string.validation_column_codebar), column));
			}
		}catch(Exception e){

		}
		
		// Closed separately because db stays null when opening the database failed.
		try{
			db.close();
		}
		catch (Exception e) {

		}
		
	}
	
	/**
	 * Ignored while busy. Otherwise the form is validated, converted into a ColumnVO, and for
	 * longitude or latitude types with runtime permissions a fine-location request is made. The
	 * write is then queued and the back stack popped at once, so the result of the write appears
	 * only as toasts.
	 */
	private final View.OnClickListener saveButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (progressBar.getVisibility() == View.VISIBLE)
				return;
			
			if (validationOK()) {
				ColumnVO columnForm = getFormData();
				if (PermissionsHelper.isDynamicPermissionsActive() &&
				    (columnForm.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
				    (columnForm.getData_type().equals(getResources().getString(R.string.db_type_latitude)))))
					PermissionsHelper.askAccessFineLocationPermission(ColumnFormFragment.this);
				saveFormData(columnForm, idItem);
				getActivity().getFragmentManager().popBackStack();
			}
		}
	};

	/**
	 * Ignored while busy, and otherwise leaves the form without saving anything.
	 */
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (progressBar.getVisibility() == View.VISIBLE)
				return;
			
			getActivity().getFragmentManager().popBackStack();
		}
	};

	/**
	 * Static, so it recovers the fragment from content_frame of the view's activity. This needs
	 * the view context to be an Activity and this fragment to occupy that frame. Only type id 23
	 * opens FormulaEditorActivity, passing the current formula text as "action" with request code
	 * 0 and no history.
	 */
	private static final View.OnClickListener initialValueClickListener = new View.OnClickListener() {
		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			ColumnFormFragment fragment = (ColumnFormFragment)((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if (fragment != null){
				Spinner col = (Spinner)fragment.root.findViewById(R.id.ed_column_type);
				String format = ((TextView)col.getSelectedView()).getText().toString();
				if (format == null)
					return;
				
				if (format.equals(fragment.getResources().getString(TiposDatos.getResourceTitleFromType(23))) ){
					EditText formula = (EditText) fragment.root.findViewById(R.id.ed_column_default);
					Intent i = new Intent(fragment.getActivity(), FormulaEditorActivity.class);
					i.putExtra("action", formula.getText());
					i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					fragment.startActivityForResult(i, 0);
				}
			}
		}
	};

    /**
     * Maps the displayed title back to a type id and refreshes the visible rows. It does not call
     * setDefaultFormValues, so entered values stay except those setDefaultFormVisibility clears.
     */
    private final AdapterView.OnItemSelectedListener onChangeDataTypeListener = new  AdapterView.OnItemSelectedListener() {      		
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long rowId) {

                // The selected view can be null, for example before the spinner has been laid out,
                // and the guard skips that case.
                TextView selectedText = (TextView) selectedView;
                if (selectedText != null && selectedText.getText() != null) {
                    String selection = selectedText.getText().toString();
                    setDefaultFormVisibility(TiposDatos.getIdFromString(getActivity(), selection));
                }
    		}
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	};

	/**
	 * Opens MenuOptionActivity at menu position 1001 to choose a list. The chosen list comes back
	 * through the result code in onActivityResult.
	 */
	private final View.OnClickListener listListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent startANewActivity = new Intent(getActivity(), MenuOptionActivity.class);
			startANewActivity.putExtra("menu_position", 1001);
			startActivityForResult(startANewActivity, LOAD_FORM);
		}
	};

	/**
	 * Dispatches on resultCode, not requestCode. -88 copies AppConfig.barcode into the default
	 * field. A positive code is a list id, so resultCode 4 selects list 4. Any other code,
	 * including 0 for cancel and -1 for OK, re-checks the list id already in the field.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == -88){
	    	EditText barCode = (EditText) root.findViewById(R.id.ed_column_default);
	    	barCode.setText(AppConfig.barcode);
		}
		else if (resultCode > 0) {

			this.onListSelected(resultCode);
		} 
	    else {

	    	onMaybeListNameChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
   
    /**
     * Writes the chosen id into the list field and then shows that list's name. Only
     * Resources.NotFoundException is caught around the lookup.
     */
    private void onListSelected(int listID) {

    	TextView listName = (TextView) root.findViewById(R.id.ed_column_list_name);
		EditText edIdList = (EditText) root.findViewById(R.id.ed_column_list);
		edIdList.setText(""+listID);

		SQLiteDatabase db = null;
		try {
			db = new DatabaseHelper(getActivity()).getReadableDatabase();
			ListDAO listDao = new ListDAO(db);
			ListVO listVO = listDao.getRecord(listID);
			listName.setText(String.format(getResources().getString(R.string.ed_list_title),listVO.getName_list()));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
		}

		try{
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
    	
	}
    
    /**
     * Re-validates the list id in the field after returning from another screen. An empty id,
     * blank text or "0" shows "no list". Any other value is parsed and looked up, and if no such
     * list exists the field is cleared.
     */
    private void onMaybeListNameChanged() {
    	
    	TextView listName = (TextView) root.findViewById(R.id.ed_column_list_name);
    	EditText edIdList = (EditText) root.findViewById(R.id.ed_column_list);
    	if (edIdList.getText() ==null){
    		listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
    	}
    	else if (edIdList.getText().toString().trim().equals("")){
    		listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
    	}
    	else if (edIdList.getText().toString().trim().equals("0")){
    		listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
    	}
    	else{

    		SQLiteDatabase db = null;
    		try {

    			db = new DatabaseHelper(getActivity()).getReadableDatabase();
    			ListDAO listDao = new ListDAO(db);
    			ListVO listVO = listDao.getRecord(new Long(edIdList.getText().toString()));
    			if (listVO == null){
    				listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
    				EditText edIdList2 = (EditText) root.findViewById(R.id.ed_column_list);					
    				edIdList2.setText("");
    			}
    			else{
    				listName.setText(String.format(getResources().getString(R.string.ed_list_title),listVO.getName_list()));
    			}
    		} catch (Resources.NotFoundException e) {
    			e.printStackTrace();
    			listName.setText(String.format(getResources().getString(R.string.ed_list_title),getResources().getString(R.string.column_nolist)));
    		}
    		try{
    			db.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Clears old errors and then checks rules in a fixed order, stopping at the first failure
     * after setting an error and focusing the field. It has side effects: it may create the
     * spreadsheet list file, and it rewrites a formula into its normalized form.
     */
    private final boolean validationOK() {
    	clearFormErrors();
    	Resources res = getResources();
    	EditText edName = (EditText) root.findViewById(R.id.ed_column_name);
    	Spinner spinExcelCol = (Spinner) root.findViewById(R.id.ed_column_excel);
    	Spinner spinType = (Spinner) root.findViewById(R.id.ed_column_type);
    	EditText edDefault = (EditText) root.findViewById(R.id.ed_column_default);
    	CheckBox cbVisibleCol = (CheckBox) root.findViewById(R.id.ed_column_visible);
    	CheckBox cbNeededCol = (CheckBox) root.findViewById(R.id.ed_column_needed);
    	CheckBox cbEditableCol = (CheckBox) root.findViewById(R.id.ed_column_editable);
    	EditText edID = (EditText) root.findViewById(R.id.ed_column_id);
    	EditText edOrder = (EditText) root.findViewById(R.id.ed_column_order);
    	EditText edIDList = (EditText) root.findViewById(R.id.ed_column_list);
    	TextView listName = (TextView) root.findViewById(R.id.ed_column_list_name);
    	EditText edIDExList = (EditText) root.findViewById(R.id.ed_column_excellist);
    	
    	TextView tipo = (TextView) spinType.getSelectedView();
    	String strTipo = tipo == null?"":tipo.getText().toString();
    	// The spreadsheet list id is required and must parse to a Long of at least 1. "3" passes,
    	// while "0" and "x" fail.
    	if (strTipo.equals(getResources().getString(R.string.db_type_excellist))) {
    		if ((edIDExList.getText() == null) || (edIDExList.getText().toString().trim().equals(""))){
        		edIDExList.setError(buildErrorMessage(res.getString(R.string.excellist_required)));
        		edIDExList.requestFocus();
        		return false;
        	}
    		else{
    			try{
    				Long id_file = new Long(edIDExList.getText().toString());
    				if (id_file < 1){
    					edIDExList.setError(buildErrorMessage(res.getString(R.string.excellist_required)));
    	        		edIDExList.requestFocus();
    	        		return false;
    				}
    			}
    			catch (Exception e) {
    				edIDExList.setError(buildErrorMessage(res.getString(R.string.excellist_required)));
	        		edIDExList.requestFocus();
	        		return false;
				}
    	        	
    		}
    		
    		
    		// The file check runs as soon as the id is valid, even if a later rule fails.
    		this.checkExcelFileList();
    	}
    	
    	TextView field = (TextView) spinType.getSelectedView();
    	// Auto-increment and auto-decrement columns need a numeric default, and either decimal
    	// separator is accepted.
    	if ((field.getText() !=null)&&
    		((field.getText().toString().equals(res.getString(R.string.db_type_autoincrement))) || 
    		 (field.getText().toString().equals(res.getString(R.string.db_type_autodecrement))))){
    		if ((edDefault.getText() ==null) || (edDefault.getText().toString().trim().equals(""))){
	    		edDefault.setError(buildErrorMessage(res.getString(R.string.validation_column_default)));
	    		edDefault.requestFocus();
	    		return false;
    		}
    		else if (   !isNumberPoint(edDefault.getText().toString().trim()) &&
    					!isNumberComma(edDefault.getText().toString().trim()) ){
    			edDefault.setError(buildErrorMessage(res.getString(R.string.validation_notnumer_2)));
	    		edDefault.requestFocus();
	    		return false;
    		}
    	}
    	
    	// For number columns a default is optional but must be numeric when present.
    	if ((field.getText() !=null)&&(field.getText().toString().equals(res.getString(R.string.db_type_number)))){
    		if ((edDefault.getText() !=null) && (!edDefault.getText().toString().trim().equals(""))){

    			if (	!isNumberPoint(edDefault.getText().toString().trim()) &&
    					!isNumberComma(edDefault.getText().toString().trim())){
	    			edDefault.setError(buildErrorMessage(res.getString(R.string.validation_notnumer_2)));
		    		edDefault.requestFocus();
		    		return false;
    			}
    		}
    	}
    	
    	// For five-star columns a non-empty default must be a whole number from 0 to 5.
    	if ((field.getText() !=null)&&(field.getText().toString().equals(res.getString(R.string.db_type_5stars)))){
    		if ((edDefault.getText() !=null) && (!edDefault.getText().toString().trim().equals(""))){

    			if (!is5starsNumber(edDefault.getText().toString().trim())){
	    			edDefault.setError(buildErrorMessage(res.getString(R.string.validation_5stars)));
		    		edDefault.requestFocus();
		    		return false;
    			}
    		}
    	}
    	
    	// For checkbox columns a non-empty default must match the localized true or false word.
    	if ((field.getText() !=null)&&(field.getText().toString().equals(res.getString(R.string.db_type_checkbox)))){
    		if ((edDefault.getText() !=null) && (!edDefault.getText().toString().trim().equals(""))){

    			if (!isYesNo(edDefault.getText().toString().trim())){		
	    			edDefault.setError(buildErrorMessage(res.getString(R.string.validation_chekbox)));
		    		edDefault.requestFocus();
		    		return false;
    			}
    		}
    	}

    	if ((field.getText() !=null)&&
    		(field.getText().toString().equals(res.getString(R.string.db_type_date)))){
    		if ((edDefault.getText() !=null) && (!edDefault.getText().toString().trim().equals(""))){

    			if (!isDate(edDefault.getText().toString().trim())){		
	    			edDefault.setError(buildErrorMessage(res.getString(R.string.validation_default_type_date)));
		    		edDefault.requestFocus();
		    		return false;
    			}
    		}
    	}
    	
    	if ((field.getText() !=null)&&
    		(field.getText().toString().equals(res.getString(R.string.db_type_hour)))){
    		if ((edDefault.getText() !=null) && (!edDefault.getText().toString().trim().equals(""))){

    			if (!isTime(edDefault.getText().toString().trim())){		
	    			edDefault.setError(buildErrorMessage(res.getString(R.string.validation_default_type_time)));
		    		edDefault.requestFocus();
		    		return false;
    			}
    		}
    	}
    	
		// The name is required. toString() never returns null, so in practice only the empty test
		// applies.
		if ((edName.getText().toString() == null)||(edName.getText().toString().equals(""))){
			edName.setError(buildErrorMessage(res.getString(R.string.validation_column_name)));
    		edName.requestFocus();
    		return false;
    	}
		
		// An empty id or "0" counts as no list, which is only an error for list-type columns. The
		// error is shown on the name label.
		if ((edIDList.getText().toString() == null)||(edIDList.getText().toString().equals(""))|| edIDList.getText().toString().equals("0")){
			field = (TextView) spinType.getSelectedView();
	    	if (field.getText().equals(res.getString(R.string.db_type_list))){
	    		listName.setError(buildErrorMessage(res.getString(R.string.validation_column_list)));
	    		listName.requestFocus();
	    		return false;
	    	}
		}

	    field = (TextView) spinType.getSelectedView();
	    if (field.getText() != null){
	    	if (field.getText().toString().equals(res.getString(R.string.db_type_formula))){
	    		if ((edDefault.getText() ==null) || (edDefault.getText().toString().trim().equals(""))){
		    		edDefault.setError(buildErrorMessage(res.getString(R.string.validation_column_formula)));
		    		edDefault.requestFocus();
		    		return false;
	    		}
	    		
	    		// Formulas are upper-cased, the two Unicode operator signs are replaced by * and
	    		// /, and commas become dots. For example "a,5" becomes "A.5". The normalized text
	    		// is written back so it is what gets saved.
	    		String expresion = edDefault.getText().toString().trim().toUpperCase();
	    		try{
	    			expresion = expresion.replace("\u00d7", "*");
	    	
	    			expresion = expresion.replace("\u00f7", "/");
	    		
	    			expresion = expresion.replace(",", ".");
	    			
	    			edDefault.setText(expresion);
	    		}
	    		catch (Exception e) {
					e.printStackTrace();
				}
		    		
		    	// The final syntax check is delegated to AppConfig.validarFormula with the
		    	// normalized text.
		    	if (!AppConfig.validarFormula(getActivity().getApplicationContext(), expresion)){
		    		edDefault.setError(buildErrorMessage(res.getString(R.string.validation_column_formula)));
		    		edDefault.requestFocus();
		    		return false;
		    	}
	    	}
	    }
    	
    	
		return true;
	}
	
    /**
     * Removes error markers left by a previous validation run so that only the new failure is
     * shown.
     */
    private void clearFormErrors() {
    	Resources res = getResources();
    	EditText edName = (EditText) root.findViewById(R.id.ed_column_name);
    	Spinner spinExcelCol = (Spinner) root.findViewById(R.id.ed_column_excel);
    	Spinner spinType = (Spinner) root.findViewById(R.id.ed_column_type);
    	EditText edDefault = (EditText) root.findViewById(R.id.ed_column_default);
    	CheckBox cbVisibleCol = (CheckBox) root.findViewById(R.id.ed_column_visible);
    	CheckBox cbNeededCol = (CheckBox) root.findViewById(R.id.ed_column_needed);
    	CheckBox cbEditableCol = (CheckBox) root.findViewById(R.id.ed_column_editable);
    	EditText edID = (EditText) root.findViewById(R.id.ed_column_id);
    	EditText edOrder = (EditText) root.findViewById(R.id.ed_column_order);
    	EditText edIDList = (EditText) root.findViewById(R.id.ed_column_list);
    	TextView listName = (TextView) root.findViewById(R.id.ed_column_list_name);
    	EditText edIDExList = (EditText) root.findViewById(R.id.ed_column_excellist);
		
    	edName.setError(null);
    	edDefault.setError(null);
    	cbVisibleCol.setError(null);
    	cbNeededCol.setError(null);
    	cbEditableCol.setError(null);
    	edIDList.setError(null);
    	edID.setError(null);
    	edOrder.setError(null);
    	listName.setError(null);
	}
    
    /**
     * Returns the message unchanged, and every validation error text is passed through here.
     */
    private String buildErrorMessage(String field_name) {
        return field_name;
    }
    
	/**
	 * When neither excel_list.xls nor excel_list.xlsx exists in the scanpet public folder, creates
	 * an empty .xls with the type-0 helper and says so in a toast. Otherwise it reports that the
	 * file already exists. A failure shows an error toast.
	 */
	private void checkExcelFileList(){
    	if ((!ExternalStoragePublicData.fileExists("scanpet", "excel_list.xls")) &&
    		(!ExternalStoragePublicData.fileExists("scanpet", "excel_list.xlsx") )){
    		ToastTools.showInfoToast(getActivity(), R.string.excellist_file_created);
        	try{
        		ExcelFactory excelFactory= new ExcelFactory();
        		ExcelHelper excelHelper= excelFactory.createExcelHelper(0);
        		
        		excelHelper.createNewExcel(ExternalStoragePublicData.getFile("scanpet", "excel_list.xls"));

        		excelHelper.closeWritableExcel();
        	}
        	catch (Exception e){
        		ToastTools.showErrorToast(getActivity(), R.string.error_no_open_excellist);
        		return;
        	}
    	}
    	else{
    		ToastTools.showInfoToast(getActivity(), R.string.excellist_file_exists);
    	}
    }
	
	/**
	 * Accepts 24-hour times with a one- or two-digit hour: "9:05" and "23:59" pass, while "24:00"
	 * and "9:5" fail. An empty string counts as valid.
	 */
	private boolean isTime(String time){
		if ((time == null)||(time.trim().equals(""))) return true;
    	try{


    		String PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";

    		Pattern pattern = Pattern.compile(PATTERN);

    		Matcher matcher = pattern.matcher(time);
    		return matcher.matches();
    	}catch (Exception e) {
			return false;
		}
    }
	
	/**
	 * Valid when the text parses with the app's date format. The Calendar is only set and never
	 * read, so the parse alone decides the result. Empty text is valid.
	 */
	private boolean isDate(String date){
		
		
		if ((date == null)||(date.trim().equals(""))) return true;
    	try{
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(AppConfig.getDateFormat(getActivity()).parse(date));
    	}catch(Exception e){
    		return false;
       	}
		return true;
    }
	
	/**
	 * Matches signed numbers using a dot as the decimal separator, for example "-1.5". Empty text
	 * is valid.
	 */
	private boolean isNumberPoint(String texto){
		if ((texto == null)||(texto.equals(""))) return true;
    	try{
    		
    		if (texto.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+")){
    			return true;
    		}
    		return false;
       	}catch(Exception e){
       		return false;
       	}	
    }
	/**
	 * Same as isNumberPoint but with a comma separator, so "2,75" passes here.
	 */
	private boolean isNumberComma(String texto){
		if ((texto == null)||(texto.equals(""))) return true;
    	try{
    		
    		if (texto.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+")){
    			return true;
    		}
    		return false;
       	}catch(Exception e){
       		return false;
       	}	
    }
	
	/**
	 * Exact string match only, so "05" or "5.0" fail. The caller trims the text first.
	 */
	private boolean is5starsNumber(String texto){
		
		if (texto.equals("0")) return true;
		if (texto.equals("1")) return true;
		if (texto.equals("2")) return true;
		if (texto.equals("3")) return true;
		if (texto.equals("4")) return true;
		if (texto.equals("5")) return true;
		return false;	
    }
	
	/**
	 * Compares without regard to case against the localized true and false strings.
	 */
	private boolean isYesNo(String texto3){
		
		if (texto3.trim().toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase())) return true;
		if (texto3.trim().toUpperCase().equals(getResources().getString(R.string.checkbox_false).toUpperCase())) return true;
		return false;	
    }

	/**
	 * Returns false while the progress bar is visible and true otherwise, including before
	 * onActivityCreated has assigned the progress bar.
	 */
	@Override
	public boolean onBackPressed() {
		
		
		if (progressBar == null) return true;
		
		if (progressBar.getVisibility() == View.VISIBLE)
			return false;
		else
			return true;
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		
	}
	/**
	 * Does nothing while busy. Otherwise it shows the help dialog with the column help layout
	 * under the DIALOG_HELP tag.
	 */
	@Override
	public void showHelp() {

		if (progressBar.getVisibility() == View.VISIBLE)
			return;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		CustomDialogHelp.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.column_activity_help).show(ft, DIALOG_HELP);
		
	}
	
	/**
	 * Results for request code 12 go to PermissionsHelper.verifyPermissions, and any other request
	 * is passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int request, String permissions[], int[] grantResults) {
	    switch (request) {
	        case 12: {
	        	PermissionsHelper.verifyPermissions(grantResults);
	        	break;
	        }
	        default:
	            super.onRequestPermissionsResult(request, permissions, grantResults);
	    }
	}
}

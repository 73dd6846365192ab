/*
 * Builds a filter form from the column list in AppConfig.excelCols and turns the user's entries
 * into filter conditions. Each column gets two table rows: a label beside an operator spinner with
 * id i+2000, then a value widget with id i, which is a spinner, date or time button, list-picker
 * button, plain or numeric text field, or a barcode field with a scan button of id 300+i. On OK,
 * validation checks numeric, date and time entries, and setColumnsValues copies values into
 * AppConfig.rowCond and operators into AppConfig.colCond before EditExcelFragment replaces this
 * one with the same file name. The static click listeners find the live fragment through the
 * content_frame container, and picker and scan results return to the widget named by pendingDialog
 * or barCodeButton. Entered values survive recreation through saveForm and restoreForm, which go
 * through the shared AppConfig.rowData list, while ids go into the saved bundle.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Widgets are found again by numeric id, so the id scheme in createRow (i, i+2000, 300+i) is what
 * every read, restore, validation and listener depends on.
 */
public class FilterFragment extends MenuOptionFragment implements OnDialogDoneListener   {

	public static String FRAGMENT_TAG="FilterFragment";
	
	public FilterFragment() {super();}

	/**
	 * When false, lockUI also hides the soft keyboard.
	 */
	public final boolean debug = false;
	View root;
	FloatingActionButton okButton;
	FloatingActionButton cancelButton;
	/**
	 * Looked up in onActivityCreated; while it is visible the OK, cancel and help actions and the
	 * back key are ignored.
	 */
	private LinearLayout progressBar;
	/**
	 * Comes from the "file_to_send" argument, is passed on to EditExcelFragment under the same
	 * key, and is kept in the saved bundle.
	 */
	private String fileName;
	
	/**
	 * The listener is static and holds no fragment reference, so it resolves whichever
	 * FilterFragment sits in R.id.content_frame at click time, which stays correct after the
	 * fragment is recreated.
	 */
	private static final View.OnClickListener okButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			FilterFragment fragment = (FilterFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment==null)return;
			
			try {
			    // don't process when continue clicked twice or continue clicked when wait for answer
				if(fragment.progressBar.getVisibility()==View.VISIBLE)
					return;
			
				// Values are read from the views before the transaction runs, because the replace
				// removes this form and its widgets.
				if (fragment.validation()) {					
					fragment.setColumnsValues();
					EditExcelFragment efrag = new EditExcelFragment();

			    	Bundle args = new Bundle(); args.putString("file_to_send",fragment.fileName);
			    	efrag.setArguments(args);
			    	fragment.getFragmentManager().beginTransaction().replace(R.id.content_frame, efrag).commit();
				}
				
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
	};
	
	/**
	 * Same container lookup as the OK listener; closes the form by popping the back stack or
	 * finishing the activity.
	 */
	private static final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			FilterFragment fragment = (FilterFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment==null)return;
			
			// ignore clicks while the progress bar is shown
			if(fragment.progressBar.getVisibility()==View.VISIBLE)
				return;
			
			    fragment.finishThis();
		}
	};
	
	/**
	 * A date button's id is its column index; storing it in pendingDialog tells mDateSetListener
	 * which button to fill, and the value is also kept across recreation.
	 */
	private static final View.OnClickListener dateButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			FilterFragment fragment = (FilterFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment==null)return;
			
			fragment.pendingDialog=v.getId();
			fragment.showDateDialog(fragment.pendingDialog);
		}
	};
	
	private static final View.OnClickListener timeButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			FilterFragment fragment = (FilterFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment==null)return;
			
			fragment.pendingDialog=v.getId();
			fragment.showTimeDialog(fragment.pendingDialog);
		}
	};
	
	/**
	 * The scan button id is 300 plus the column index, so subtracting 300 gives the id of the
	 * paired text field, for example button 304 leads to field 4. The field is remembered so
	 * onActivityResult can fill it when the scanner returns.
	 */
	private static final View.OnClickListener barcodeScannerButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			FilterFragment fragment = (FilterFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment==null)return;
			
			fragment.barCodeButtonId=v.getId()-300;
			fragment.barCodeButton=(EditText) fragment.getActivity().findViewById(fragment.barCodeButtonId);

			Intent intent = AppConfig.getCaptureActivityIntent(fragment.getActivity()); intent.putExtra("action",6);
			fragment.startActivityForResult(intent, 0);

		}
	};
	
	/**
	 * The button id is the column index; the intent carries that column's list id as "action" and
	 * the index as "action1", and NO_HISTORY keeps the list screen off the back stack.
	 */
	private static final View.OnClickListener excellistButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			FilterFragment fragment = (FilterFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment==null)return;
		
			Intent intent=new Intent(fragment.getActivity(), ExcelSearchList.class);
			
			int i=v.getId();
			
			intent.putExtra("action",
					AppConfig.excelCols.get(i).getId_list().intValue());
			intent.putExtra("action1", i);
	        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
			fragment.startActivityForResult(intent, 0);					
		}
	};
	
	/**
	 * Needs arguments holding "file_to_send"; getArguments() returning null would throw when
	 * fileName is read. Builds the form rows before returning so later findViewById calls by
	 * column index succeed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.filter_activity, container, false);
		onCreateView();
    		
    	okButton = (FloatingActionButton) root.findViewById(R.id.ok_button);
		okButton.setOnClickListener(okButtonListener);

    		
    	cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
	    
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
		okButton.startAnimation(animation);
		
    	Bundle args = getArguments(); 
    	fileName = args.getString("file_to_send");
    	createForm();

		return root;
	}
	
	/**
	 * Only ids and the file name go into the bundle; the field values go into the static
	 * AppConfig.rowData through saveForm. Any exception is swallowed so a failure while reading
	 * the form does not stop the rest of state saving.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		try {
			   savedInstanceState.putSerializable("fileName", fileName);
			   savedInstanceState.putInt("barCodeButtonId", barCodeButtonId);
			   savedInstanceState.putInt("pendingDialog", pendingDialog);
			   saveForm();
			} catch (Exception e) {
			}
	}
	
	/**
	 * Runs after onCreateView, so createForm has already built the widgets that restoreForm fills.
	 * A stored barCodeButtonId of -1 means no scan was pending.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    progressBar=(LinearLayout) getActivity().findViewById(R.id.progressContainer_filter);

	    formContainer=(ScrollView) getActivity().findViewById(R.id.formContainer_filter);
	    
		if (savedInstanceState != null) {
			fileName = (String) savedInstanceState.getSerializable("fileName");
			barCodeButtonId=savedInstanceState.getInt("barCodeButtonId");
			pendingDialog=savedInstanceState.getInt("pendingDialog");
			if(barCodeButtonId<0) barCodeButton=null;
			else barCodeButton=(EditText) root.findViewById(barCodeButtonId);
        	restoreForm();
		}
		
		// A negative result from the purchase check closes the form at once.
		if(Ads.checkPurchaseActivity(getActivity())<0) finishThis();

		Ads.incTicks(getActivity());
	}
	
	/**
	 * Pops this fragment when the back stack has entries, otherwise finishes the activity;
	 * exceptions, such as when the fragment is no longer attached, are ignored.
	 */
	private final void finishThis(){try{
		if(getActivity().getFragmentManager().getBackStackEntryCount()==0)getActivity().finish();
		else getActivity().getFragmentManager().popBackStack();
	}catch(Exception e){}}

	/**
	 * Sets the title, marks drawer entry 4 as checked and sets the action bar icon; only a missing
	 * resource is caught.
	 */
	@Override
	public void onResume() {super.onResume();
		try{
			((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.define_filter_title));
			((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(4,true);
			getActivity().getActionBar().setIcon(R.drawable.ic_cellphone_android);
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
		// Both shared list positions are reset to 0 each time this form comes to the front.
		AppConfig.lastListIndex = 0; AppConfig.lastListPosition = 0;
	}

	/**
	 * Hiding the buttons and form while showing the progress bar is what makes the click listeners
	 * and onBackPressed treat the form as busy. The keyboard is hidden in a separate try so that
	 * step still runs if the view changes fail.
	 */
	private void lockUI() {try{
		okButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		formContainer.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	} catch (Exception e) {
		e.printStackTrace();		
	}		

        try{
    		final InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    		if(!debug)imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
	    } catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Reverses lockUI; the keyboard is left as it is.
	 */
	private void unlockUI() {try{
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		formContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	} catch (Exception e) {
		e.printStackTrace();
	}}
	
	/**
	 * Error and success toasts, by string resource id or by literal text, shown through
	 * ToastTools.
	 */
	private void toastError(int message){
		ToastTools.showErrorToast(getActivity(), message);
	}
	
	private void toastError(String message){
		ToastTools.showErrorToast(getActivity(), message);
	}
	
	private void toastOK(int message){
		ToastTools.showStyledToast(getActivity(), message,
				   Toast.LENGTH_LONG, R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);
	}
	
	private void toastOK(String message){
		ToastTools.showStyledToast(getActivity(), message,
				   Toast.LENGTH_LONG, R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);
	}

    /**
     * Text field waiting for a scanned barcode, and its id; -1 means no scan is pending.
     */
    EditText barCodeButton;
    int barCodeButtonId=-1;
    
    /**
     * Handles two kinds of result. Result code -99 with AppConfig.id at 0 or more writes
     * AppConfig.barcode into the button with that id. A positive result with a pending field
     * stores the barcode in AppConfig.rowData at the field's column index and in the field, then
     * clears the pending field; rowData must have an entry at that index, or the catch skips the
     * rest of the block.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == -99 && AppConfig.id>=0) 
    		((Button) root.findViewById(AppConfig.id)).setText(AppConfig.barcode);

    	if (resultCode > 0 && barCodeButton!=null){try{				
			AppConfig.rowData.set(barCodeButton.getId(),""
					+ AppConfig.barcode);
			barCodeButton.setText("" + AppConfig.barcode);
			barCodeButton.requestFocus();
			barCodeButton=null;
			barCodeButtonId=-1;
		} catch (Exception e) {e.printStackTrace();}}
    	
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Replaces AppConfig.rowData with a new list holding one string per column, in column order,
     * so restoreRow can read by the same index. A row whose read throws is skipped.
     */
    private void saveForm() {		
		AppConfig.rowData = new ArrayList<String>();

		if (AppConfig.excelCols == null || AppConfig.excelCols == null)
			AppConfig.createExcelCols(getActivity().getApplicationContext());
	
		for (int i = 0; i < AppConfig.excelCols.size(); i++) {try{
			saveRow(AppConfig.excelCols.get(i), i);
		} catch (Exception e) {}}
	}
	
	/**
	 * Picks the widget class from the column's data type using the same grouping as createRow:
	 * list, checkbox and star columns are spinners, date, hour and list-picker columns are
	 * buttons, and the rest, barcode included, are text fields. A spinner with no selected view
	 * gives "".
	 */
	private void saveRow(ColumnVO col, int i) {
		String s;
		
		if (col.getData_type().equals(getResources().getString(R.string.db_type_list))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
			final Spinner spinner = (Spinner) root.findViewById(i);					
			try{final TextView selectView = (TextView) spinner.getSelectedView();s=selectView.getText().toString();} catch (Exception e) {s="";}	
		}
		else if(col.getData_type().equals(getResources().getString(R.string.db_type_date))
				||col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
				||col.getData_type().equals(getResources().getString(R.string.db_type_hour))
				||col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
				||col.getData_type().equals(getResources().getString(R.string.db_type_excellist))){
			final Button dateButton = (Button) root.findViewById(i);
			s = dateButton.getText().toString();
		}
		else {
			final EditText editText = (EditText) root.findViewById(i);
			s = editText.getText().toString();
		}

		AppConfig.rowData.add(s);				
	}
	
	/**
	 * Refills every widget by column index from AppConfig.rowData; an error on one row leaves that
	 * row as built and moves on.
	 */
	private void restoreForm() {
        TableLayout tableLayout = (TableLayout) root.findViewById(R.id.dataTable);

		if (AppConfig.excelCols == null && AppConfig.excelCols == null){
			AppConfig.createExcelCols(getActivity().getApplicationContext());
		    }

		for (int i = 0; i < AppConfig.excelCols.size(); i++) {try{
			restoreRow(AppConfig.excelCols.get(i), i);
		} catch (Exception e) {}}
	}
	
	/**
	 * For spinners, a blank saved value keeps the default first entry. Otherwise the saved text is
	 * looked up in the adapter and selected, with entry 0 selected if that throws.
	 */
	private void restoreRow(ColumnVO col, int i) {
		// nothing saved to restore
		if (AppConfig.rowData == null)
			return;

		if (col.getData_type().equals(getResources().getString(R.string.db_type_list))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
			final Spinner spinner = (Spinner) root.findViewById(i);					
			if (AppConfig.rowData.get(i) != null&& !AppConfig.rowData.get(i).trim().equals("")){
				try { final int position = ((ArrayAdapter) spinner.getAdapter()).getPosition(AppConfig.rowData.get(i));spinner.setSelection(position); } catch(Exception e) {spinner.setSelection(0);}
			}
		}
		else if(col.getData_type().equals(getResources().getString(R.string.db_type_date))
				||col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
				||col.getData_type().equals(getResources().getString(R.string.db_type_hour))
				||col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
				||col.getData_type().equals(getResources().getString(R.string.db_type_excellist))	){
			final Button dateButton = (Button) root.findViewById(i);
			dateButton.setText((String) AppConfig.rowData.get(i));
		}
		else {
			final EditText editText = (EditText) root.findViewById(i);
			editText.setText((String) AppConfig.rowData.get(i));
		}				
	}
		
	/**
	 * Fills rowCond and colCond as parallel lists, one entry per column in column order. For
	 * column 3 the value comes from the widget with id 3 and the operator from the spinner with id
	 * 2003.
	 */
	private void setColumnsValues() {
		// extracts the filter values and operators from the UI fields

		AppConfig.rowCond = new ArrayList<String>();
        AppConfig.colCond = new ArrayList<String>();

		if (AppConfig.excelCols == null && AppConfig.excelCols == null){
			AppConfig.createExcelCols(getActivity().getApplicationContext());
		    }

		for (int i = 0; i < AppConfig.excelCols.size(); i++) {
			ColumnVO col = AppConfig.excelCols.get(i);
			String data_type = col.getData_type();
			String s;
			
			// TAKE FIELD DATA FROM THE UI
			if(col.getData_type().equals(getResources().getString(R.string.db_type_date))
					||col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
					||col.getData_type().equals(getResources().getString(R.string.db_type_hour))
					||col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
					||col.getData_type().equals(getResources().getString(R.string.db_type_excellist))	){
				final Button dateButton = (Button) root.findViewById(i);
				s = dateButton.getText().toString();
				AppConfig.rowCond.add(s);

			}else if (data_type.equals(getResources().getString(R.string.db_type_list))
					|| data_type.equals(getResources().getString(R.string.db_type_checkbox))
					|| data_type.equals(getResources().getString(R.string.db_type_5stars))) {
				final Spinner spinner = (Spinner) root.findViewById(i);
				try{
				    final TextView selectView = (TextView) spinner.getSelectedView();
				    // Star columns store a digit instead of the localized label, for example the
				    // label for three stars becomes "3".
				    if(data_type.equals(getResources().getString(R.string.db_type_5stars)))
				    	AppConfig.rowCond.add(f5StarstoNumber(selectView.getText().toString()));
				    else
				    	AppConfig.rowCond.add(selectView.getText().toString());
			    } catch (Exception e) {AppConfig.rowCond.add("");}
			}
			else {
				final EditText editText = (EditText) root.findViewById(i);
				AppConfig.rowCond.add(editText.getText().toString());
			}
				
			// A spinner with nothing selected gives "" as the operator, keeping the two lists the
			// same length.
			Spinner operatorSpinner = (Spinner) root.findViewById(i+2000);
			try{
			    TextView selectView = (TextView) operatorSpinner.getSelectedView();
			    AppConfig.colCond.add(selectView.getText().toString());
			    } catch (Exception e) {AppConfig.colCond.add("");}
		}
	}

	/**
	 * Maps the localized star labels back to "0" to "5"; null, the blank first entry or any other
	 * text gives "".
	 */
	private String f5StarstoNumber(String s){
		
		if(s==null)return "";
		else if(s.equals(getResources().getString(R.string.o0star)))return "0";
		else if(s.equals(getResources().getString(R.string.o1star)))return "1";
		else if(s.equals(getResources().getString(R.string.o2star)))return "2";
		else if(s.equals(getResources().getString(R.string.o3star)))return "3";
		else if(s.equals(getResources().getString(R.string.o4star)))return "4";
		else if(s.equals(getResources().getString(R.string.o5star)))return "5";
		else return "";
		
	}

	/**
	 * Returns false while the progress bar is visible and true otherwise, including before
	 * onActivityCreated has found the progress bar.
	 */
	@Override
	public boolean onBackPressed() {
		 if(progressBar==null)return true;
		 return !(progressBar.getVisibility()==View.VISIBLE);
	 }
	 
	 /**
	  * Shows the help dialog with the filter help layout, but not while the form is busy.
	  */
	 @Override
		public void showHelp(){
		 if(progressBar.getVisibility()==View.VISIBLE)return;
		 
		// Create and show the dialog.
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomDialogHelp.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.filter_activity_help ).show(ft, DIALOG_HELP);		
		}
	
	final private String DIALOG_HELP = "DIALOG_HELP";

    DatePickerDialog datepicker=null;
    TimePickerDialog timepicker=null;
    ScrollView formContainer;
    
    /**
     * Builds the rows in column order, loading the columns first if AppConfig has none; an
     * exception stops the remaining rows and is only printed.
     */
    private void createForm() {		
		try {				
			if (AppConfig.excelCols == null
					&& AppConfig.excelCols == null)
				AppConfig.createExcelCols(getActivity().getApplicationContext());
	
			TableLayout tableLayout = (TableLayout) root.findViewById(R.id.dataTable);
					
			for (int i = 0; i < AppConfig.excelCols.size(); i++) {
				ColumnVO col = AppConfig.excelCols.get(i);
				createRow(col, i, tableLayout);
			}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
   
    /**
     * Adds 0.5 before truncating to round to the nearest pixel, for example 36 dp at density 1.33
     * gives 47.88 + 0.5 = 48.38, so 48 px.
     */
    private int dp2pixels(int dp) {
		Resources r = getActivity().getResources();
		int px = (int) (dp * r.getDisplayMetrics().density + 0.5f);
		return px;
	}

	
    /**
     * Adds two rows for column i: the bold name with an operator spinner, then the value widget
     * spanning both table columns. The ids i, i+2000 and 300+i stay distinct only while there are
     * fewer than 300 columns.
     */
    private void createRow(ColumnVO col, int i, TableLayout tableLayout) {
		TableRow row = new TableRow(getActivity());
		row.setLayoutParams(new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
		//set field title
		
		final TextView textView = new TextView(getActivity());
		textView.setText(col.getName_column());
		textView.setTextColor(Color.DKGRAY);
		textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		row.addView(textView);
		
		//create operator Spinner
		
		final Spinner operatorSpinner = new Spinner(getActivity());
		operatorSpinner.setId(i+2000);
		// Text-like types, including checkbox, list, barcode, photo and drawing, get the text
		// operator list; every other type, such as number, date or stars, gets the numeric one.
		if(col.getData_type().equals(getResources().getString(R.string.db_type_string_long))
				||col.getData_type().equals(getResources().getString(R.string.db_type_string))
				||col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))
				||col.getData_type().equals(getResources().getString(R.string.db_type_barcode))
				||col.getData_type().equals(getResources().getString(R.string.db_type_other_barcode))
				||col.getData_type().equals(getResources().getString(R.string.db_type_photo))
				||col.getData_type().equals(getResources().getString(R.string.db_type_draw))
				||col.getData_type().equals(getResources().getString(R.string.db_type_list)))
			setSpinnerOperatorString(operatorSpinner);
		else 
			setSpinnerOperatorNumber(operatorSpinner);
		TableRow.LayoutParams lp=new TableRow.LayoutParams();
		lp.weight=1;
		operatorSpinner.setLayoutParams(lp);
		row.addView(operatorSpinner);
		tableLayout.addView(row, new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		row = new TableRow(getActivity());
		row.setLayoutParams(new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		//create field 
		
		if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
			final Spinner spinner = new Spinner(getActivity());
			spinner.setId(i);
			setSpinnerValues(col, spinner);
			final TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
			params.span = 2;
			params.weight=1;
			spinner.setLayoutParams(params);
			row.addView(spinner);
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_hour))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
			final Button dateButton = new Button(getActivity());
            try{
            	dateButton.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}


			dateButton.setId(i);
			// Date types open the date picker and hour types open the time picker; both write back
			// into this button.
			if(col.getData_type().equals(getResources().getString(R.string.db_type_date))
					||col.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
				dateButton.setOnClickListener(dateButtonListener);
			else
				dateButton.setOnClickListener(timeButtonListener);
				
			dateButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			
			final TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
			params.span = 2;
				params.weight=1;
				dateButton.setLayoutParams(params);
				dateButton.setGravity(Gravity.TOP | Gravity.LEFT);
				row.addView(dateButton);
		}


		else if (col.getData_type().equals(getResources().getString(R.string.db_type_barcode))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_other_barcode))){
				final EditText editText = new EditText(getActivity());
				editText.setId(i);
				// The field starts with the current AppConfig.barcode value.
				editText.setText(AppConfig.barcode);
				
				LinearLayout barcodeLayout=new LinearLayout(getActivity());
				barcodeLayout.setOrientation(LinearLayout.HORIZONTAL);
				barcodeLayout.addView(editText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
				
				ImageButton scanbutton=new ImageButton(getActivity());
				scanbutton.setImageResource(R.drawable.ic_barcode_dark);
				scanbutton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				scanbutton.setId(300+i);
				scanbutton.setOnClickListener(barcodeScannerButtonListener);
				
				// The scan button has a fixed 48 x 36 dp size and weight 0, so the text field with
				// weight 1 takes the remaining width.
				barcodeLayout.addView(scanbutton, new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(36), 0f));
				
				final TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
				params.span = 2;
				params.weight=1;
				barcodeLayout.setLayoutParams(params);
				
				editText.setGravity(Gravity.TOP | Gravity.LEFT);
				row.addView(barcodeLayout);
		}
		else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
					final Spinner spinner = new Spinner(getActivity());
					spinner.setId(i);
					setSpinnerCheckboxValues(col, spinner);
					final TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
					params.span = 2;
					params.weight=1;
					spinner.setLayoutParams(params);
					row.addView(spinner);
		}	
		else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
					final Spinner spinner = new Spinner(getActivity());
					spinner.setId(i);
					setSpinner5StarsValues(col, spinner);
					final TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
					params.span = 2;
					params.weight=1;
					spinner.setLayoutParams(params);
					row.addView(spinner);
		}
		else if (col.getData_type().equals(getResources().getString(R.string.db_type_excellist))){
				final Button button=new Button(getActivity());
				try{
					button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
	            }catch(Exception e){}

					button.setId(i);
					button.setOnClickListener(excellistButtonListener);
					button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
					params.span = 2;
					params.weight=1;
					button.setLayoutParams(params);
					button.setGravity(Gravity.TOP | Gravity.LEFT);
					row.addView(button);
			}
		else {
					final EditText editText = new EditText(getActivity());
					editText.setId(i);
					final TableRow.LayoutParams params = ((TableRow.LayoutParams) textView.getLayoutParams());
					params.span = 2;
					params.weight=1;
					editText.setLayoutParams(params);
					editText.setGravity(Gravity.TOP | Gravity.LEFT);

					// Numeric column types get a decimal number keyboard; this only changes the
					// keyboard, and the contents are checked later in validateColumn.
					if (col.getData_type().equals(getResources().getString(R.string.db_type_number))
							|| col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))
							|| col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))
							|| col.getData_type().equals(getResources().getString(R.string.db_type_longitude))
							|| col.getData_type().equals(getResources().getString(R.string.db_type_latitude))
							|| col.getData_type().equals(getResources().getString(R.string.db_type_formula))){
						
						editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

					}

					row.addView(editText);
		}
				
		tableLayout.addView(row, new TableLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	  
	/**
	 * Text comparison operators come from the op_text array resource.
	 */
	private void setSpinnerOperatorString(Spinner spinner) {
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.op_text,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);	
	}

	/**
	 * Numeric comparison operators come from the op_number array resource.
	 */
	private void setSpinnerOperatorNumber(Spinner spinner) {
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.op_number,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);				
	}
	  
	/**
	 * With no list values the spinner gets no adapter; later reads then find no selected view and
	 * fall back to "".
	 */
	private void setSpinnerValues(ColumnVO col, Spinner spinner) {
		//create list spinner

		if (col.listValues == null) return;
					
		final ArrayAdapter adapter = new ArrayAdapter(
				getActivity(), android.R.layout.simple_spinner_item, col.listValues);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinner.setAdapter(adapter);				
	}
	  	
	/**
	 * A blank first entry makes "no condition" the default, followed by the true and false labels.
	 */
	private void setSpinnerCheckboxValues(ColumnVO col, Spinner spinner) {
			//create list spinner

			List<String> values = new ArrayList<String>();
			
			values.add("");
			values.add(getResources().getString(R.string.checkbox_true));
			values.add(getResources().getString(R.string.checkbox_false));
						
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinner.setAdapter(adapter);				
		}

	/**
	 * A blank entry at position 0 shifts the labels by one, so position 1 is zero stars and
	 * position 6 is five stars.
	 */
	private void setSpinner5StarsValues(ColumnVO col, Spinner spinner) {
		//create list spinner

		List<String> values = new ArrayList<String>();
		
		values.add("");
		values.add(getResources().getString(R.string.o0star));
		values.add(getResources().getString(R.string.o1star));
		values.add(getResources().getString(R.string.o2star));
		values.add(getResources().getString(R.string.o3star));
		values.add(getResources().getString(R.string.o4star));
		values.add(getResources().getString(R.string.o5star));

					
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		spinner.setAdapter(adapter);				
	}
   
    /**
     * Wraps the text in a black foreground span covering its full length.
     */
    private SpannableStringBuilder buildErrorMessage(String str) {
	    ForegroundColorSpan fgcspan = new ForegroundColorSpan(
	                             getResources().getColor(R.color.black));
	    SpannableStringBuilder ssbuilder = new SpannableStringBuilder(str);
	    ssbuilder.setSpan(fgcspan, 0, str.length(), 0);
		return ssbuilder;
	}
	  
	/**
	 * Clears old error marks, rebuilding the columns and retrying once if that fails, then checks
	 * columns in order and stops at the first invalid one, which is left marked and focused. A
	 * second failure in clearing propagates to the caller.
	 */
	private boolean validation() {
		try{
			setErrorToNull();
		} catch (Exception e) {
			AppConfig.createExcelCols(getActivity());
			setErrorToNull();
		}
	
		if (AppConfig.excelCols == null && AppConfig.excelCols == null)
			AppConfig.createExcelCols(getActivity().getApplicationContext());
	
		for (int i = 0; i < AppConfig.excelCols.size(); i++) {
			ColumnVO col = AppConfig.excelCols.get(i);
			if (!validateColumn(col, i))return false;
		}
		
		return true;
	}

	/**
	 * Uses the same widget-type grouping as saveRow; for spinners the error is cleared on the
	 * selected item view, if there is one.
	 */
	private void setErrorToNull() {
		if (AppConfig.excelCols == null && AppConfig.excelCols == null)
			AppConfig.createExcelCols(getActivity().getApplicationContext());

		for (int i = 0; i < AppConfig.excelCols.size(); i++) {
			ColumnVO col = AppConfig.excelCols.get(i);
			String data_type = col.getData_type();

			if(col.getData_type().equals(getResources().getString(R.string.db_type_date))
					||col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
					||col.getData_type().equals(getResources().getString(R.string.db_type_hour))
					||col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
					||col.getData_type().equals(getResources().getString(R.string.db_type_excellist))){
				final Button dateButton = (Button) root.findViewById(i);
				dateButton.setError(null);
			}
			else if (data_type.equals(getResources().getString(R.string.db_type_list))
					|| data_type.equals(getResources().getString(R.string.db_type_checkbox))
					|| data_type.equals(getResources().getString(R.string.db_type_5stars))) {
				final Spinner spinner = (Spinner) root.findViewById(i);
				try{
				final TextView selectView = (TextView) spinner.getSelectedView();
				selectView.setError(null);
				} catch (Exception e) {}
			}
			else {
				final EditText editText = (EditText) root.findViewById(i);
				editText.setError(null);
			}
		}
	}

	/**
	 * A null data type fails. Number, auto-increment, auto-decrement and formula fields must be
	 * empty or a number with a comma or point decimal, for example "-12,5" or "3.25". Non-blank
	 * date and hour buttons must parse as a date or match the time pattern. Other types pass.
	 */
	private boolean validateColumn(ColumnVO col, int i) {
		
		String data_type = col.getData_type();
		if(data_type==null)return false;
		String s;
		
		if (data_type.equals(getResources().getString(R.string.db_type_number))
				|| data_type.equals(getResources().getString(R.string.db_type_autoincrement))
				|| data_type.equals(getResources().getString(R.string.db_type_autodecrement))
				|| data_type.equals(getResources().getString(R.string.db_type_formula))
				) {
			final EditText editText = (EditText) root.findViewById(i);
			s = editText.getText().toString();
			if (!isNumberComma(s) && !isNumberPoint(s)) {
				editText.setError(getResources().getString(R.string.validation_notnumer_2));
				try{editText.requestFocus();}catch (Exception ex){}
				try{focusOnView(formContainer,editText);}catch (Exception ex){}
				return false;
			}
		} 

		if (data_type.equals(getResources().getString(R.string.db_type_date))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_date_now))) {
			final Button dateButton = (Button) root.findViewById(i);
			s = dateButton.getText().toString();
			if (s!=null && !s.trim().equals("") && !isDate(s)){
				dateButton.setError(getResources().getString(R.string.validation_default_type_date));
				try{dateButton.requestFocus();}catch (Exception ex){}
				try{focusOnView(formContainer,dateButton);}catch (Exception ex){}
				return false;
			}
		}
		
		if (data_type.equals(getResources().getString(R.string.db_type_hour))
				|| col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
					final Button dateButton = (Button) root.findViewById(i);
					s = dateButton.getText().toString();
					if (s!=null && !s.trim().equals("") && !isTime(s)) {
						dateButton.setError(getResources().getString(R.string.validation_default_type_time));
						try{dateButton.requestFocus();}catch (Exception ex){}
						try{focusOnView(formContainer,dateButton);}catch (Exception ex){}
						return false;
					}
		}
		
		return true;
	}
	
	/**
	 * A background thread sums the getTop of each ancestor up to the scroll view to place the view
	 * inside its content, then posts the scroll to the UI thread. The target is the view's
	 * midpoint minus its height: top 400 and bottom 480 give 440 - 80 = 360. If the scroll view is
	 * not an ancestor, the walk ends in an exception that is printed and nothing scrolls.
	 */
	private final void focusOnView(final ScrollView scroll, final View view){
		    new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	try{
			        int offset = 0;
			        
				        View crawlView = (View) view.getParent();
				        while (!crawlView.equals(scroll)) {
				            offset += crawlView.getTop();
				            crawlView = (View) crawlView.getParent();
				        }
      
				        final int topInScrollView = view.getTop() + offset;
				        final int bottomInScrollView = offset + view.getBottom() ;
		
				        scroll.post(new Runnable() {
				            @Override
				            public void run() {
				                int offset = view.getHeight();
				                scroll.smoothScrollTo(0, ((topInScrollView+bottomInScrollView)/2) - offset);
				                view.requestFocus();
				            }
				        });
		            } catch (Exception e) {e.printStackTrace();}

				        
		        }
		    }).start();
		
	}

	/**
	 * Blank text counts as valid. Otherwise it must be an hour from 0 to 23, with an optional
	 * leading zero, followed by two minute digits from 00 to 59: "7:05" and "23:59" pass, while
	 * "24:00" and "07:5" fail.
	 */
	private boolean isTime(String s) {
    	if (s == null || s.trim().equals(""))return true;
    	else {
    		try {
    			Pattern sPattern =
    		            Pattern.compile("([01]?[0-9]|2[0-3]):[0-5][0-9]");
    			return sPattern.matcher(s).matches();
    		} catch (Exception e) {return false;
    		}
    	}
	}
	
	/**
	 * Blank text counts as valid; otherwise the text is valid when AppConfig's date format parses
	 * it without an exception.
	 */
	private boolean isDate(String s) {
		if (s == null || s.trim().equals(""))
			return true;
		else {
	    	try {
	    		final Calendar calendar = Calendar.getInstance();
	    		final java.text.DateFormat formatter = AppConfig.getDateFormat(getActivity()); 
	    		
	    		Date date =formatter.parse(s);
	    		calendar.setTime(date);
	    		
	    		return true;
	    	} catch (Exception e) {
	    		return false;
	    	}
    	}
	}
  
	/**
	 * Empty or null counts as valid. Otherwise the string must match the pattern of optionally
	 * signed digits with an optional comma and more digits, for example "-3,75".
	 */
	private boolean isNumberComma(String s) {
		if (s == null || s.equals(""))
			return true;
		try {
			if (s.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+"))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Same as isNumberComma with a point as the decimal mark, for example "3.75".
	 */
	private boolean isNumberPoint(String s) {
		if (s == null || s.equals(""))
			return true;
		try {
			if (s.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}
	
	/**
	 * Id of the date or time button waiting for a picker result; it starts at 0.
	 */
	int pendingDialog=0;
	/**
	 * Starts from the current moment and sets year, month and day; monthOfYear is zero-based like
	 * Calendar.MONTH, so it is copied as is. The result is formatted with the same AppConfig
	 * format that isDate and showDateDialog parse, and the button is blanked on any error.
	 */
	DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, 
                int dayOfMonth) {try{
            final Calendar calendar = Calendar.getInstance();
            
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            
            final java.text.DateFormat formatter = AppConfig.getDateFormat(getActivity());
    		String date=formatter.format(calendar.getTime());
    		((Button) root.findViewById(pendingDialog)).setText(date);
            } catch (Exception e) {
            	e.printStackTrace();
            	((Button) root.findViewById(pendingDialog)).setText("");
			}
        }
    };
    
    /**
     * Writes zero-padded "HH:mm", for example 9 and 5 give "09:05", a form isTime accepts; "00:00"
     * is written on error.
     */
    TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	try{
        ((Button) root.findViewById(pendingDialog)).setText(pad(hourOfDay) + ":" + pad(minute));
        	} catch (Exception e) {
            	e.printStackTrace();
            	((Button) root.findViewById(pendingDialog)).setText("00:00");
			}
        }
    };
        
    /**
     * Opens on today unless the button's text parses with AppConfig's date format, in which case
     * it opens on that date.
     */
    private void showDateDialog(int pendingDialog) {

		Calendar c=Calendar.getInstance();
		try{
		String timeStr=((Button) root.findViewById(pendingDialog)).getText().toString();
		
		final java.text.DateFormat formatter = AppConfig.getDateFormat(getActivity());
		c.setTime(formatter.parse(timeStr));
		} catch (Exception e) {
    	}
		
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        
        // A small year from a short date form is moved into this millennium, for example 24
        // becomes 2024.
        if(year<1000)year+=2000;
        
        try{
        datepicker=new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
        datepicker.show();
        } catch (Exception e) {toastError(R.string.validation_default_type_date);}
    }
    
    /**
     * Tries three sources for the start time: the device time format, then a plain "h:m" split,
     * then the current time. "14:30" on a 12-hour device fails the first step and gives 14 and 30
     * from the split, while "abc" falls through to now. The picker uses the device's 24-hour
     * setting.
     */
    private void showTimeDialog(int pendingDialog) {

    	Calendar c=Calendar.getInstance();
    	
    	int hour;
        int minute;
        
		String timeStr=((Button) root.findViewById(pendingDialog)).getText().toString();
		try{
			final java.text.DateFormat formatter = DateFormat.getTimeFormat(getActivity());
			c.setTime(formatter.parse(timeStr));
			hour=c.get(Calendar.HOUR_OF_DAY);
			minute=c.get(Calendar.MINUTE);					
		} catch (Exception e) {
			try{
    		    	String[] timevalues=timeStr.split(":");
    		    	// Anything other than exactly one colon goes straight to the current-time
    		    	// fallback.
    		    	if(timevalues.length!=2) throw new Exception();

		    		hour=new Integer(timevalues[0]);
		    		minute=new Integer(timevalues[1]);
    		}catch(Exception e1){
    			hour=c.get(Calendar.HOUR_OF_DAY);
    	    	minute=c.get(Calendar.MINUTE);}
    	}
        
        try{
        timepicker=new TimePickerDialog(getActivity(), mTimeSetListener, 
                hour, minute, DateFormat.is24HourFormat(getActivity()));
        timepicker.show();
        } catch (Exception e) {toastError(R.string.validation_default_type_date);}
    }
    
    /**
     * Adds a leading zero below 10, so 5 gives "05" and 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }
	/**
	 * Required by OnDialogDoneListener; dialog results are ignored here.
	 */
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		
	}
}

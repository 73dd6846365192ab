/*
 * Shows the values from one sheet of scanpet/excel_list.xls, or of excel_list.xlsx when that
 * yields nothing, as a list filtered live by the search box, and returns the tapped value. The
 * launching intent supplies the sheet index as "action" and an id as "action1". On a tap both the
 * id and the value are written to static AppConfig fields and the activity ends with result code
 * -99. Cancel and back finish without writing them, leaving AppConfig.id at the -1 set in
 * onCreate.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class ExcelSearchList extends Activity {

    int sheet;
    int edId;

    // This is our custom UI elements
    private EditText filterText = null;
    ArrayAdapter<String> adapter = null;

    // Text watcher.
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Each change in the search box re-filters the adapter's rows by the current text; the
            // adapter is only assigned near the end of onCreate.
            adapter.getFilter().filter(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
	FloatingActionButton cancelButton;

	//*********************************************************************
	// +
	// Activity Lifecycle
	// +
	//*********************************************************************    		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excel_list_search);
	    try {
	    	// The title and icon come from the protected getters below, so a subclass that
	    	// overrides them changes both; any exception here is printed and ignored so the list
	    	// still loads.
	    	setTitle("  " + this.getString(getActionBarTitle()));
			getActionBar().setIcon(getActionBarDrawable());
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);			
		} catch (Exception e2) {
			e2.printStackTrace();
		}


        // Reset so that a caller reading AppConfig.id after a cancel or back press sees -1 rather
        // than an id from an earlier pick.
        AppConfig.id = -1;

        // Read parameters from the intent used to launch the activity.
        sheet = getIntent().getIntExtra("action", -1);
        edId = getIntent().getIntExtra("action1", -1);       

        filterText = (EditText) findViewById(R.id.searchtext);

        // Attach the filter text watcher.
        filterText.addTextChangedListener(filterTextWatcher);
        
        // Botones del layout:
		cancelButton = (FloatingActionButton) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		
        // init the list:
        ListView lv = (ListView) findViewById(R.id.list);        
        ArrayList<String> al = getStringArrayList(sheet, edId);
        // Null only when both files failed to open; an xlsx list that opens but is empty still
        // shows as an empty list.
        if (al==null) {
        	ToastTools.showErrorToast(this, R.string.error_no_open_excellist);
        	finish();
        	return;
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, al);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(listener);
    }
        
	@Override
	public void onBackPressed() {
		finish();
	}

    protected int getActionBarDrawable() {
		return R.drawable.search2;
	}

	protected int getActionBarTitle() {
		return R.string.excellist_search;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Remove the filter text wathcher on the EditText in order to avoid
	    // underlying
	    // broken JNI.
		try {
			filterText.removeTextChangedListener(filterTextWatcher);
		} catch (Exception e) {
			// Do nothing
		}
	}

    /**
     * Tries the xls file first and the xlsx file only when the first gives null or no rows; each
     * open is closed after reading, and an exception leaves null for that attempt.
     */
    private ArrayList<String> getStringArrayList(int pos, int idFicha) {

    	ArrayList<String> toret = new ArrayList<String>();
    	
		try {
			ExcelHelper eh = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", "excel_list.xls"), pos);
			toret = eh.getExcelList(getApplicationContext());
			eh.closeExcel();
		} catch (Exception e) {
			e.printStackTrace();
			toret = null;
		}
		

		if (toret == null || toret.size()==0) {
			try {
				ExcelHelper eh = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", "excel_list.xlsx"), pos);
				toret = eh.getExcelList(getApplicationContext());
				eh.closeExcel();
			} catch (Exception e) {
				e.printStackTrace();
				toret = null;
			}
		}
		
    	return toret;
    }
	//*********************************************************************
	// +
	// Listeners y Callbacks
	// +
	//*********************************************************************
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View button) {
    		finish();
		}
	};

    /**
     * React when we select an item in the list: return the selected value.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position,
                long id) {
        	// Return the values to the Activity that launched us.
        	AppConfig.id = edId;
        	// Each row of simple_list_item_1 is a TextView, so the tapped row's text is the value
        	// passed back through AppConfig.barcode.
        	AppConfig.barcode = ((TextView)v).getText().toString();
        	setResult(-99);
            finish();
        }
    };
    
}

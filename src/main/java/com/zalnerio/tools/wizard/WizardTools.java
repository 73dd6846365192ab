/*
 * Builds the column layout that the first-run wizard stores in the app database, and records
 * whether the wizard has already been shown. The visibility flag is a string in the default
 * SharedPreferences: setWasShown writes it and getWasShown reads it, and startWizard opens the
 * first wizard screen. Each createMode method empties the columns, listvalues and lists tables and
 * then writes one preset: a list with three ordered values, plus eight or nine columns. Each
 * column's order index matches its spreadsheet letter (A=0, B=1, …), and the method returns the
 * last letter it used. addDateCol, addHourCol and addGPSCol add columns after that letter, using
 * nextCol and getPosFromCol to keep letter and order aligned, so a createMode call is made first
 * and its returned letter is then chained through any add calls.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.ListDAO;
import com.zalnerio.xscanpet.database.ListVO;
import com.zalnerio.xscanpet.database.ValueListDAO;
import com.zalnerio.xscanpet.database.ValueListVO;

/**
 * Holds only static members and no instance state. All the state it touches is the one preference
 * key and the three database tables. Every database method creates its own DatabaseHelper, opens a
 * writable database, and closes that database before returning.
 */
public class WizardTools {

	/**
	 * Key string for an extra, declared next to the P5_FROM_ value codes below. This class only
	 * declares these strings and never puts or reads them itself.
	 */
	public static final String EXTRA_P5_FROM = "p5_from";
	/**
	 * Value codes for the 3A group. The letter after "3" in each group matches a createMode method
	 * name where one exists: 3A, 3B_A, 3B_B, 3B_C, 3C and 3F have methods, while 3E and 3G do not.
	 */
	public static final String P5_FROM_3A_A = "3A_A";
	public static final String P5_FROM_3A_B = "3A_B";
	public static final String P5_FROM_3E = "3E";
	
	/**
	 * Value codes for the three 3B variants, one for each of createMode3B_A, createMode3B_B and
	 * createMode3B_C.
	 */
	public static final String P5_FROM_3B_A = "3B_A";
	public static final String P5_FROM_3B_B = "3B_B";
	public static final String P5_FROM_3B_C = "3B_C";
	
	/**
	 * Remaining single-step codes. Of these, only 3C and 3F have a matching createMode method in
	 * this class.
	 */
	public static final String P5_FROM_3C = "3C";
	public static final String P5_FROM_3F = "3F";
	public static final String P5_FROM_3G = "3G";
	
	/**
	 * Preference key under which the shown flag is stored as a string, not a boolean. setWasShown
	 * writes "yes" here, and getWasShown interprets whatever string it finds.
	 */
	private final static String WIZARD_WAS_SHOWN = "Wizard_was_shown";
	
	/**
	 * Returns false when the key is missing, empty or "no", and true for any other stored string.
	 * For example, "yes" gives true, and so would "maybe". Only setWasShown in this class writes
	 * the key, and it only ever writes "yes".
	 */
	public static boolean getWasShown(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Passing null as the default lets an absent key be told apart from a stored value. The
		// null check on the next line must come before equals() to avoid a NullPointerException
		// when the key was never set.
		String was_shown = prefs.getString(WIZARD_WAS_SHOWN, null);
		// Three values mean "not shown". Because the first test is for null, an absent key
		// short-circuits before either equals() call runs.
		if (was_shown == null || was_shown.equals("") || was_shown.equals("no"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Marks the wizard as shown by storing "yes". There is no method here that sets the flag back
	 * to "no", so once this is called, getWasShown returns true until the preference is changed
	 * elsewhere.
	 */
	public static void setWasShown(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes synchronously on the calling thread. It returns a boolean success flag,
		// which this line discards.
		prefs.edit().putString(WIZARD_WAS_SHOWN,"yes").commit();
	}

	/**
	 * Opens the first wizard screen, P1_Activity, with no extras. The context passed in is used
	 * both to build the explicit Intent and to start it.
	 */
	public static void startWizard(Context context)
	{
		Intent intent = new Intent(context, P1_Activity.class);
		context.startActivity(intent);
	}

	/**
	 * Preset with a barcode, a name, a quantity, a hidden comment, a list-backed column, a number,
	 * a checkbox and a photo, laid out in columns A through H. includeNumber only changes the type
	 * of the third column. The method returns "H" so that callers can append more columns after
	 * it.
	 */
	public static String createMode3A(Context context, boolean includeNumber){
		DatabaseHelper helper = new DatabaseHelper(context);
    	// getWritableDatabase() may create or upgrade the database through DatabaseHelper before
    	// returning. This database object is then shared by all three DAOs below, and it is closed
    	// once at the end.
    	SQLiteDatabase database = helper.getWritableDatabase();
    	// Clearing must happen before any insert. Otherwise the new preset would be mixed with the
    	// old columns and lists, and the order indices 0..7 would collide with the old rows.
    	clearDatabase(database);
    	
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	ListDAO listDAO = new ListDAO(database);
    	ValueListDAO valueListDAO = new ValueListDAO(database);
    	
    	//Primero creamos la lista
    	ListVO listVO = new ListVO();
    	listVO.setName_list(context.getResources().getString(R.string.db_list_test));
    	// The id returned by the insert is kept so that the three value rows and the list-typed
    	// column can reference this list. Those rows have to be written after this insert because
    	// they need the id.
    	long idList = listDAO.insert(listVO);
    	
    	//Ahora la rellenamos
    	ValueListVO valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_1));
    	valueListVO.setId_list(new Long(idList));
    	// order_value gives the position of each entry inside the list. The three values get 0, 1
    	// and 2 in the same order as their resource names.
    	valueListVO.setOrder_value(new Integer(0));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_2));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(1));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_3));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(2));
    	valueListDAO.insert(valueListVO);
    	
		//Ahora que tenemos las listas las columnas
		ColumnVO columnVO = new ColumnVO();
    	// order_column and excel_col are kept in step: order n goes with the letter at index n, so
    	// 0 is A and 7 is H. getPosFromCol relies on the same mapping when columns are added
    	// later.
    	columnVO.setOrder_column(new Integer(0));
    	columnVO.setName_column(context.getResources().getString(R.string.db_barcode_name));
    	columnVO.setExcel_col("A");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_barcode));
    	// An empty string is used as the default rather than null. The list-typed and quantity
    	// columns below are the only ones in this preset with a non-empty default.
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	// The barcode column is required but not editable, a combination that the name column at B
    	// repeats. Every later column in this preset is editable.
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(1));
    	columnVO.setName_column(context.getResources().getString(R.string.db_item_name));
    	columnVO.setExcel_col("B");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);        	
        
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(2));
    	columnVO.setName_column(context.getResources().getString(R.string.db_num_name));
    	columnVO.setExcel_col("C");
    	// When includeNumber is true, the column takes a number type and is presumably entered by
    	// hand. When it is false, the column takes the autoincrement type. Either way, the column
    	// keeps the name, letter C, order 2 and default "1" set around this branch.
    	if (includeNumber)
    	{
    		columnVO.setData_type(context.getResources().getString(R.string.db_type_number));
    	}
    	else
    	{
    		columnVO.setData_type(context.getResources().getString(R.string.db_type_autoincrement));
    	}
    	// The default "1" applies to both type choices above, so it acts as the starting value for
    	// either type.
    	columnVO.setDefault_value("1");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(3));
    	columnVO.setName_column(context.getResources().getString(R.string.db_com_name));
    	columnVO.setExcel_col("D");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string_long));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	// The comment column is the only hidden column in this preset. It is also optional and
    	// editable, and it uses the long-string type.
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(4));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_pos));
    	columnVO.setExcel_col("E");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_list));
    	// The list column's default is the text of the first list value, the one with order_value
    	// 0. That keeps the default inside the set of allowed entries.
    	columnVO.setDefault_value(context.getResources().getString(R.string.wzd_db_valuelist_1));
    	// This is the only column in this preset with a non-null list id. It points at the list
    	// inserted above, so it only makes sense after that list exists.
    	columnVO.setId_list(new Long(idList));
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	       	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(5));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_precio));
    	columnVO.setExcel_col("F");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_number));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(6));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_fragile));
    	columnVO.setExcel_col("G");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_checkbox));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(7));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_photo));
    	columnVO.setExcel_col("H");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_photo));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	// The database is closed only after the last insert, because every DAO in this method
    	// writes through this single connection.
    	database.close();
		// "H" is the letter of the eighth and last column written above. It is the value
		// addDateCol, addHourCol and addGPSCol expect as currentLastCol.
		return "H";
	}
	
	/**
	 * Preset with nine columns, A through I: barcode, title, author, a list-backed genre column, a
	 * hidden comment, price, purchase date, a five-star rating and a photo. Like the other
	 * presets, it clears all three tables first and returns the last letter used.
	 */
	public static String createMode3B_A(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	clearDatabase(database);
    	
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	ListDAO listDAO = new ListDAO(database);
    	ValueListDAO valueListDAO = new ValueListDAO(database);
    	
    	//Primero creamos la lista
    	ListVO listVO = new ListVO();
    	// The list's name comes from the genero string. Its three values come from the genero_1 to
    	// genero_3 resources, and the column at D later references it.
    	listVO.setName_list(context.getResources().getString(R.string.wzd_db_list_genero));
    	long idList = listDAO.insert(listVO);
    	
    	//Ahora la rellenamos
    	ValueListVO valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_genero_1));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(0));
		valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_genero_2));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(1));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_genero_3));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(2));
    	valueListDAO.insert(valueListVO);
    	
		//Ahora que tenemos las listas las columnas
		ColumnVO columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(0));
    	columnVO.setName_column(context.getResources().getString(R.string.db_barcode_name));
    	columnVO.setExcel_col("A");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_barcode));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(1));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_titulo));
    	columnVO.setExcel_col("B");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);        	
        
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(2));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_autor));
    	columnVO.setExcel_col("C");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(3));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_genero));
    	columnVO.setExcel_col("D");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_list));
    	// The default is the genero_1 text, which is the value inserted with order 0.
    	columnVO.setDefault_value(context.getResources().getString(R.string.wzd_db_valuelist_genero_1));
    	columnVO.setId_list(new Long(idList));
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	       	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(4));
    	columnVO.setName_column(context.getResources().getString(R.string.db_com_name));
    	columnVO.setExcel_col("E");
    	// Hidden comment column. In this preset it sits at E, order 4, so that price and date can
    	// follow at F and G.
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string_long));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(5));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_precio));
    	columnVO.setExcel_col("F");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_number));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(6));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_fechacompra));
    	columnVO.setExcel_col("G");
    	// Date column with no default. It uses the plain date type, unlike the date_now type that
    	// createMode3C, createMode3F and addDateCol use.
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_date));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(7));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_quality));
    	columnVO.setExcel_col("H");
    	// The rating column uses the five-star type and is optional. It pushes the photo column
    	// one place further than in the eight-column presets.
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_5stars));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);    	
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(8));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_photo));
    	columnVO.setExcel_col("I");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_photo));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	database.close();
		// This preset returns "I" instead of "H" because it writes nine columns. A later add call
		// therefore starts at "J", which nextCol(“I”) returns.
		return "I";
	}

	/**
	 * Preset with eight columns for items identified by a serial number: serial, brand, model, a
	 * list-backed category, a hidden comment, price, purchase date and a photo. It returns "H".
	 */
	public static String createMode3B_B(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	clearDatabase(database);
    	
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	ListDAO listDAO = new ListDAO(database);
    	ValueListDAO valueListDAO = new ValueListDAO(database);
    	
    	//Primero creamos la lista
    	ListVO listVO = new ListVO();
    	// The list gets the same genero name resource as createMode3B_A, but it is filled with the
    	// hw_1 to hw_3 values. Since the tables were just cleared, only this one list exists after
    	// the call.
    	listVO.setName_list(context.getResources().getString(R.string.wzd_db_list_genero));
    	long idList = listDAO.insert(listVO);
    	
    	//Ahora la rellenamos
    	ValueListVO valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_hw_1));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(0));
		valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_hw_2));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(1));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_hw_3));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(2));
    	valueListDAO.insert(valueListVO);
    	
		//Ahora que tenemos las listas las columnas
		ColumnVO columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(0));
    	// The first column takes the barcode type but is named with the serial string. It is
    	// required and not editable, like the barcode column in the other presets.
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_serial));
    	columnVO.setExcel_col("A");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_barcode));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(1));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_marca));
    	columnVO.setExcel_col("B");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);        	
        
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(2));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_modelo));
    	columnVO.setExcel_col("C");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	// The model column is required as well, so this preset has three required columns (A, B
    	// and C), while most others have two.
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(3));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_genero));
    	columnVO.setExcel_col("D");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_list));
    	// The default is the hw_1 text, which matches the first value inserted into this method's
    	// list.
    	columnVO.setDefault_value(context.getResources().getString(R.string.wzd_db_valuelist_hw_1));
    	columnVO.setId_list(new Long(idList));
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	       	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(4));
    	columnVO.setName_column(context.getResources().getString(R.string.db_com_name));
    	columnVO.setExcel_col("E");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string_long));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(5));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_precio));
    	columnVO.setExcel_col("F");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_number));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(6));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_fechacompra));
    	columnVO.setExcel_col("G");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_date));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(7));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_photo));
    	columnVO.setExcel_col("H");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_photo));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	database.close();
		return "H";
	}

	/**
	 * Preset close to createMode3A without the quantity column. In its place come a list-backed
	 * position column at C, a hidden comment, price, purchase date, a fragile checkbox and a
	 * photo, running A through H.
	 */
	public static String createMode3B_C(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	clearDatabase(database);
    	
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	ListDAO listDAO = new ListDAO(database);
    	ValueListDAO valueListDAO = new ValueListDAO(database);
    	
    	//Primero creamos la lista
    	ListVO listVO = new ListVO();
    	// The list uses the same name and the same three values as createMode3A, so the list
    	// column's default below refers to the same value text.
    	listVO.setName_list(context.getResources().getString(R.string.db_list_test));
    	long idList = listDAO.insert(listVO);
    	
    	//Ahora la rellenamos
    	ValueListVO valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_1));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(0));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_2));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(1));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_3));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(2));
    	valueListDAO.insert(valueListVO);
    	
		//Ahora que tenemos las listas las columnas
		ColumnVO columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(0));
    	columnVO.setName_column(context.getResources().getString(R.string.db_barcode_name));
    	columnVO.setExcel_col("A");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_barcode));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(1));
    	columnVO.setName_column(context.getResources().getString(R.string.db_item_name));
    	columnVO.setExcel_col("B");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);        	
        
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(2));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_pos));
    	columnVO.setExcel_col("C");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_list));
    	// In this preset the list column sits at C, order 2, not E as in createMode3A. The same
    	// first-value default is kept.
    	columnVO.setDefault_value(context.getResources().getString(R.string.wzd_db_valuelist_1));
    	columnVO.setId_list(new Long(idList));
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(3));
    	columnVO.setName_column(context.getResources().getString(R.string.db_com_name));
    	columnVO.setExcel_col("D");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string_long));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);        	
 	       	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(4));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_precio));
    	columnVO.setExcel_col("E");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_number));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(5));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_fechacompra));
    	columnVO.setExcel_col("F");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_date));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(6));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_fragile));
    	columnVO.setExcel_col("G");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_checkbox));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(7));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_photo));
    	columnVO.setExcel_col("H");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_photo));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	database.close();
		return "H";
	}
	
	/**
	 * Preset with barcode, name, price, automatic date and hour columns, a required list-backed
	 * genre column, a fragile checkbox and a photo, in columns A through H. It returns "H".
	 */
	public static String createMode3C(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	clearDatabase(database);
    	
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	ListDAO listDAO = new ListDAO(database);
    	ValueListDAO valueListDAO = new ValueListDAO(database);
    	
    	//Primero creamos la lista
    	ListVO listVO = new ListVO();
    	// The list name comes from the genero string and is filled with the mov_1 to mov_3 values.
    	// The column at F references it.
    	listVO.setName_list(context.getResources().getString(R.string.wzd_db_list_genero));
    	long idList = listDAO.insert(listVO);
    	
    	//Ahora la rellenamos
    	ValueListVO valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_mov_1));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(0));
		valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_mov_2));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(1));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_mov_3));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(2));
    	valueListDAO.insert(valueListVO);
    	
		//Ahora que tenemos las listas las columnas
		ColumnVO columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(0));
    	columnVO.setName_column(context.getResources().getString(R.string.db_barcode_name));
    	columnVO.setExcel_col("A");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_barcode));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(1));
    	columnVO.setName_column(context.getResources().getString(R.string.db_item_name));
    	columnVO.setExcel_col("B");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);
        
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(2));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_precio));
    	columnVO.setExcel_col("C");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_number));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	// Price here is optional but not editable, unlike the price column in the other presets,
    	// which is editable.
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(3));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_fecha));
    	columnVO.setExcel_col("D");
    	// Uses the date_now type, which is the same type that addDateCol assigns. Here, though,
    	// the column is visible, whereas addDateCol creates it hidden.
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_date_now));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(4));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_hora));
    	columnVO.setExcel_col("E");
    	// Hour column with the hour_now type, which matches addHourCol. It is also visible in this
    	// preset.
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_hour_now));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(5));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_genero));
    	columnVO.setExcel_col("F");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_list));
    	columnVO.setDefault_value(context.getResources().getString(R.string.wzd_db_valuelist_mov_1));
    	columnVO.setId_list(new Long(idList));
    	columnVO.setVisible(new Boolean(true));
    	// Of all the list-backed columns in this class, this is the only one marked as needed. It
    	// is still editable, and its default is the mov_1 text.
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(6));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_fragile));
    	columnVO.setExcel_col("G");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_checkbox));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(7));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_photo));
    	columnVO.setExcel_col("H");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_photo));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	database.close();
		return "H";
	}

	/**
	 * Preset for places: a required name, hidden longitude and latitude, a list-backed category,
	 * the current date and hour, a rating and a photo, in columns A through H. It is the only
	 * preset with no barcode-type column.
	 */
	public static String createMode3F(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	clearDatabase(database);
    	
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	ListDAO listDAO = new ListDAO(database);
    	ValueListDAO valueListDAO = new ValueListDAO(database);
    	
    	//Primero creamos la lista
    	ListVO listVO = new ListVO();
    	listVO.setName_list(context.getResources().getString(R.string.wzd_db_list_genero));
    	long idList = listDAO.insert(listVO);
    	
    	//Ahora la rellenamos
    	ValueListVO valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_poi_1));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(0));
		valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_poi_2));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(1));
    	valueListDAO.insert(valueListVO);
    	
    	valueListVO = new ValueListVO();
    	valueListVO.setValue(context.getResources().getString(R.string.wzd_db_valuelist_poi_3));
    	valueListVO.setId_list(new Long(idList));
    	valueListVO.setOrder_value(new Integer(2));
    	valueListDAO.insert(valueListVO);
    	
		//Ahora que tenemos las listas las columnas
		ColumnVO columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(0));
    	// Column A holds a plain string instead of a barcode. It is still required and not
    	// editable, like the first column in every other preset.
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_poi_name));
    	columnVO.setExcel_col("A");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_string));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(true));
    	columnVO.setEditable(new Boolean(false));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(1));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_longitud));
    	columnVO.setExcel_col("B");
    	// In this preset, longitude comes before latitude (B, then C). addGPSCol writes them the
    	// other way round, latitude first and then longitude.
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_longitude));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	// Both coordinate columns are hidden, optional and editable, which matches the flags
    	// addGPSCol uses.
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);        	
        
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(2));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_latitud));
    	columnVO.setExcel_col("C");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_latitude));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(3));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_genero));
    	columnVO.setExcel_col("D");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_list));
    	// The default is the poi_1 text, which is the first entry of the list inserted above.
    	columnVO.setDefault_value(context.getResources().getString(R.string.wzd_db_valuelist_poi_1));
    	columnVO.setId_list(new Long(idList));
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	       	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(4));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_fecha));
    	columnVO.setExcel_col("E");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_date_now));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(5));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_hora));
    	columnVO.setExcel_col("F");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_hour_now));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(6));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_quality));
    	columnVO.setExcel_col("G");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_5stars));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);    	
    	
    	columnVO = new ColumnVO();
    	columnVO.setOrder_column(new Integer(7));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_field_photo));
    	columnVO.setExcel_col("H");
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_photo));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(true));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);

    	database.close();
		return "H";
	}

	/**
	 * Adds one hidden date column right after currentLastCol, without clearing anything, and
	 * returns the new letter. For example, currentLastCol "H" makes nextCol return "I",
	 * getPosFromCol("I") gives order 8, and "I" is returned so it can be passed to the next add
	 * call.
	 */
	public static String addDateCol(Context context, String currentLastCol)
	{
		// The letter is computed before the database is opened. If currentLastCol is null, the
		// equals() calls in nextCol throw before any connection is created.
		String newCol = nextCol(currentLastCol);
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	
    	ColumnVO columnVO = new ColumnVO();
		// Order is derived from the new letter, not counted from the table, so it stays equal to
		// the letter's position. For letters after P, though, getPosFromCol yields 0.
		columnVO.setOrder_column(new Integer(getPosFromCol(newCol)));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_fecha));
    	columnVO.setExcel_col(newCol);
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_date_now));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	// Added date columns are hidden and optional but editable. They use the date_now type,
    	// unlike the plain date columns in some presets.
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	database.close();
		return newCol;
	}

	/**
	 * Same steps as addDateCol, but the column is an hour column of type hour_now. For example,
	 * passing "I" (the value addDateCol returned after "H") writes the column at "J" with order 9
	 * and returns "J".
	 */
	public static String addHourCol(Context context, String currentLastCol)
	{
		String newCol = nextCol(currentLastCol);
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	
    	ColumnVO columnVO = new ColumnVO();
		// The order index is again taken from the letter. That keeps the new column's order in
		// step with its letter, as long as the letter is A to P.
		columnVO.setOrder_column(new Integer(getPosFromCol(newCol)));
		columnVO.setName_column(context.getResources().getString(R.string.wzd_db_hora));
    	columnVO.setExcel_col(newCol);
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_hour_now));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	database.close();
		return newCol;
	}

	/**
	 * Adds two hidden, editable coordinate columns after currentLastCol, latitude first and
	 * longitude next. It returns the longitude letter, so the caller's last-column value moves
	 * forward by two.
	 */
	public static String addGPSCol(Context context, String currentLastCol)
	{
		// Worked case: for "H", latitude goes to "I" with order 8.
		String latCol = nextCol(currentLastCol);
		String longCol;
		DatabaseHelper helper = new DatabaseHelper(context);
    	SQLiteDatabase database = helper.getWritableDatabase();
    	ColumnDAO columnDAO = new ColumnDAO(database);
    	
    	ColumnVO columnVO = new ColumnVO();
		columnVO.setOrder_column(new Integer(getPosFromCol(latCol)));
    	columnVO.setName_column(context.getResources().getString(R.string.wzd_db_latitud));
    	columnVO.setExcel_col(latCol);
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_latitude));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	// The longitude letter is derived from the latitude letter, not from currentLastCol.
    	// Continuing the example, "I" gives "J" with order 9, and "J" is returned.
    	longCol = nextCol(latCol);
		columnVO = new ColumnVO();
		// A fresh ColumnVO is built for the second row instead of reusing the first one. That
		// keeps the latitude row's fields from carrying over into the longitude insert.
		columnVO.setOrder_column(new Integer(getPosFromCol(longCol)));
		columnVO.setName_column(context.getResources().getString(R.string.wzd_db_longitud));
    	columnVO.setExcel_col(longCol);
    	columnVO.setData_type(context.getResources().getString(R.string.db_type_longitude));
    	columnVO.setDefault_value("");
    	columnVO.setId_list(null);
    	columnVO.setVisible(new Boolean(false));
    	columnVO.setNeeded(new Boolean(false));
    	columnVO.setEditable(new Boolean(true));
    	columnDAO.insert(columnVO);
    	
    	database.close();
		return longCol;
	}

	/**
	 * Maps a column letter to its zero-based order index, "A" to 0 through "P" to 15. The match is
	 * exact and case-sensitive, so "a", "Q", "R" or "AA" all fall through to 0. A null argument
	 * throws NullPointerException at the first equals().
	 */
	private static int getPosFromCol(String previousCol)
	{
		// 0 is both the index for "A" and the fallback for any string not listed below.
		int result = 0;
		
		// The checks are separate if statements, not an else chain. Since equals() is exact, at
		// most one of them can match, so the order of the blocks does not change the result.
		if (previousCol.equals("A"))
		{
			result = 0;
		}
		
		if (previousCol.equals("B"))
		{
			result = 1;
		}
		
		if (previousCol.equals("C"))
		{
			result = 2;
		}
		
		if (previousCol.equals("D"))
		{
			result = 3;
		}
		
		if (previousCol.equals("E"))
		{
			result = 4;
		}
		
		if (previousCol.equals("F"))
		{
			result = 5;
		}
		
		if (previousCol.equals("G"))
		{
			result = 6;
		}
		
		if (previousCol.equals("H"))
		{
			result = 7;
		}
		
		if (previousCol.equals("I"))
		{
			result = 8;
		}
		
		if (previousCol.equals("J"))
		{
			result = 9;
		}
		
		if (previousCol.equals("K"))
		{
			result = 10;
		}
		
		if (previousCol.equals("L"))
		{
			result = 11;
		}

		if (previousCol.equals("M"))
		{
			result = 12;
		}

		if (previousCol.equals("N"))
		{
			result = 13;
		}

		if (previousCol.equals("O"))
		{
			result = 14;
		}

		if (previousCol.equals("P"))
		{
			result = 15;
		}
		
		// Letters "Q" and "R", which nextCol can produce, are not listed above and therefore
		// return 0 here.
		return result;
	}

	/**
	 * Returns the letter after currentCol, for "A" through "Q", giving "B" through "R". Any other
	 * input, including "R", lowercase letters or multi-letter names, returns "A". A null input
	 * throws NullPointerException at the first equals().
	 */
	private static String nextCol(String currentCol)
	{
		// "A" is the fallback for any string not listed below. For example, nextCol("R") returns
		// "A", not a next letter.
		String nextCol = "A";
		
		// As in getPosFromCol, these are independent if blocks with exact matches. Only the block
		// whose letter equals currentCol changes nextCol.
		if (currentCol.equals("A"))
		{
			nextCol = "B";
		}

		if (currentCol.equals("B"))
		{
			nextCol = "C";
		}
		
		if (currentCol.equals("C"))
		{
			nextCol = "D";
		}

		if (currentCol.equals("D"))
		{
			nextCol = "E";
		}

		if (currentCol.equals("E"))
		{
			nextCol = "F";
		}

		if (currentCol.equals("F"))
		{
			nextCol = "G";
		}

		if (currentCol.equals("G"))
		{
			nextCol = "H";
		}

		if (currentCol.equals("H"))
		{
			nextCol = "I";
		}

		if (currentCol.equals("I"))
		{
			nextCol = "J";
		}

		if (currentCol.equals("J"))
		{
			nextCol = "K";
		}

		if (currentCol.equals("K"))
		{
			nextCol = "L";
		}

		if (currentCol.equals("L"))
		{
			nextCol = "M";
		}

		if (currentCol.equals("M"))
		{
			nextCol = "N";
		}

		if (currentCol.equals("N"))
		{
			nextCol = "O";
		}

		if (currentCol.equals("O"))
		{
			nextCol = "P";
		}

		if (currentCol.equals("P"))
		{
			nextCol = "Q";
		}

		// "Q" is the last letter mapped here, so the highest letter this method can return is "R".
		if (currentCol.equals("Q"))
		{
			nextCol = "R";
		}

		return nextCol; 
	}
	
    /**
     * Removes every row from the three wizard tables, leaving the tables themselves in place. Each
     * createMode method calls this before inserting its preset. It does not close the database
     * passed in; closing stays with the caller.
     */
    public static void clearDatabase(SQLiteDatabase database) {
    	// A null where-clause makes delete() remove all rows. Column rows, which can carry a list
    	// id, are deleted first, then the list values, and the lists they point to are deleted
    	// last.
    	database.delete("columns", null, null);
    	database.delete("listvalues", null, null);
    	database.delete("lists", null, null);
	}
}

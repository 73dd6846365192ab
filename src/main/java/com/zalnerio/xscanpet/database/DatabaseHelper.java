/*
 * Creates the SQLite database file and its three tables, columns, lists and listvalues, and seeds
 * them with default rows the first time the database is opened. The static names here are the
 * table and column identifiers the DAO classes build their SQL from, and the column order in
 * onCreate is the order ColumnDAO.getRecordVO reads by position. The ALL_PROJECTION arrays rename
 * each primary key to _id, which Android's CursorAdapter requires.
 */
package com.zalnerio.xscanpet.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The id_list name is also used by LISTS_ID and COLUMNS_ID_LIST, so the same identifier names
     * the list key and both references to it.
     */
    public static final String LISTVALUES_ID = "id_value";
    public static final String LISTVALUES_LIST = "id_list";
    public static final String LISTVALUES_VALUE = "value";
    public static final String LISTVALUES_ORDER = "order_value";

    public static final String COLUMNS_ID = "id_column";
    public static final String COLUMNS_ORDER = "order_column";
    public static final String COLUMNS_NAME = "name_column";
    public static final String COLUMNS_EXCEL_COL = "excel_col";
    public static final String COLUMNS_DATA_TYPE = "data_type";
    public static final String COLUMNS_DEFAULT_VALUE = "default_value";
    public static final String COLUMNS_ID_LIST = "id_list";
    public static final String COLUMNS_VISIBLE = "visible";
    public static final String COLUMNS_NEEDED = "needed";
    public static final String COLUMNS_EDITABLE = "editable";

    public static final String LISTS_ID = "id_list";
    public static final String LISTS_NAME = "name_list";

    private static final String DATABASE_NAME = "xscanpet.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onUpgrade only
     * logs, so the schema stays unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_LISTS = "lists";
    public static final String[] LISTS_ALL_PROJECTION = {
            LISTS_ID + " as _id",
            LISTS_NAME
    };
    public static final String TABLE_LISTVALUES = "listvalues";
    public static final String[] LISTVALUES_ALL_PROJECTION = {
            LISTVALUES_ID + " as _id",
            LISTVALUES_LIST,
            LISTVALUES_VALUE,
            LISTVALUES_ORDER
    };
    public static final String TABLE_COLUMNS = "columns";
    /**
     * The aliased _id comes first, and the other names keep the table's column order.
     */
    public static final String[] COLUMNS_ALL_PROJECTION = {
            COLUMNS_ID + " as _id",
            COLUMNS_ORDER,
            COLUMNS_NAME,
            COLUMNS_EXCEL_COL,
            COLUMNS_DATA_TYPE,
            COLUMNS_DEFAULT_VALUE,
            COLUMNS_ID_LIST,
            COLUMNS_VISIBLE,
            COLUMNS_NEEDED,
            COLUMNS_EDITABLE
    };
    /**
     * Kept so onCreate can pass it to the insertDefaultRows methods, which read their text from
     * string resources.
     */
    public Context ctx;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        String myTable;

        // The column order here must match the positions read in ColumnDAO.getRecordVO, which gets
        // rows with Select *.
        myTable = "create table "
                + TABLE_COLUMNS
                + " ( "
                + DatabaseHelper.COLUMNS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DatabaseHelper.COLUMNS_ORDER + " INTEGER, "
                + DatabaseHelper.COLUMNS_NAME + " TEXT, "
                + DatabaseHelper.COLUMNS_EXCEL_COL + " TEXT, "
                + DatabaseHelper.COLUMNS_DATA_TYPE + " TEXT, "
                + DatabaseHelper.COLUMNS_DEFAULT_VALUE + " TEXT, "
                + DatabaseHelper.COLUMNS_ID_LIST + " INTEGER,"
                + DatabaseHelper.COLUMNS_VISIBLE + " INTEGER,"
                + DatabaseHelper.COLUMNS_NEEDED + " INTEGER,"
                + DatabaseHelper.COLUMNS_EDITABLE + " INTEGER"
                + "); ";
        Log.d("DatabaseHelper", "onCreate: " + myTable);
        database.execSQL(myTable);

        myTable = "create table "
                + TABLE_LISTS
                + " ( "
                + LISTS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LISTS_NAME + " TEXT "
                + "); ";
        Log.d("DatabaseHelper", "onCreate: " + myTable);
        database.execSQL(myTable);

        myTable = "create table "
                + TABLE_LISTVALUES
                + " ( "
                + LISTVALUES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LISTVALUES_LIST + " INTEGER, "
                + LISTVALUES_VALUE + " TEXT, "
                + LISTVALUES_ORDER + " INTEGER"
                + "); ";
        Log.d("DatabaseHelper", "onCreate: " + myTable);
        database.execSQL(myTable);

        // Place les enregistrements par défaut
        ColumnDAO columnDAO = new ColumnDAO(database);
        // The seeding order matters: the last default column refers to list id 1, which is the id
        // the lists table gives the list inserted on the next lines.
        columnDAO.insertDefaultRows(ctx);
        ListDAO listDAO = new ListDAO(database);
        listDAO.insertDefaultRows(ctx);
        ValueListDAO valueListDAO = new ValueListDAO(database);
        valueListDAO.insertDefaultRows(ctx);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An equal or older version has nothing to apply; a newer version only writes a log line,
        // and no tables are changed or rebuilt.
        if (oldVersion >= newVersion) {
            return;
        }

        Log.d("EventsData", "onUpgrade\t: " + "no sql to execute");
    }

}

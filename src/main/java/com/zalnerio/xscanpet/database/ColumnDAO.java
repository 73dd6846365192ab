/*
 * Reads and writes rows of the columns table through a SQLiteDatabase handle it is given, turning
 * cursor rows into ColumnVO objects and ColumnVO objects into ContentValues. Reads depend on
 * Select * returning the ten table columns in the order DatabaseHelper.onCreate declares them,
 * because getRecordVO picks values by position. Writes never set id_column, so SQLite's
 * AUTOINCREMENT assigns it on insert, and update and delete match rows on it. Booleans are stored
 * as 1 or 0 and read back as true when greater than zero. The order_column values give the display
 * order: updateRowPos() renumbers them and getNextOrderPosition() gives the slot for a new row.
 */
package com.zalnerio.xscanpet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zalnerio.xscanpet.R;

import java.util.ArrayList;
import java.util.ListIterator;

public class ColumnDAO {
    /**
     * Handle supplied by the caller; nothing in this class opens or closes it, so its lifetime
     * belongs to whoever created it.
     */
    private SQLiteDatabase db;

    public ColumnDAO(SQLiteDatabase database) {
        db = database;
    }

    /**
     * Returns every column row sorted by id with all table columns, so the caller can pass any row
     * to getRecordVO; the caller must close the cursor.
     */
    public Cursor getListByIDAsc() {
        return db.rawQuery("Select * from columns order by " + DatabaseHelper.COLUMNS_ID, null);
    }

    /**
     * Same rows as getListByIDAsc but sorted by order_column, the order the columns are meant to
     * appear in; rows with equal order come back in no fixed order.
     */
    public Cursor getList() {
        return db.rawQuery("Select * from columns order by " + DatabaseHelper.COLUMNS_ORDER, null);
    }

    // Le flux ou RecordVO doit contenir toutes les colonnes de la table
    public ColumnVO getRecord(long id) {

        Cursor cursor;
        ColumnVO recordVO = null;

        // The id is a long, so building the SQL by concatenation only ever inserts digits and an
        // optional minus sign.
        cursor = db.rawQuery("Select * from columns where " + DatabaseHelper.COLUMNS_ID + " = " + id, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // An id with no matching row leaves recordVO null, so callers must check for null
            // before using the result.
            if (!cursor.isAfterLast()) {
                recordVO = getRecordVO(cursor);
                cursor.close();
            }
        }

        return recordVO;
    }

    // convertis un cursor Columns en VO
    public ColumnVO getRecordVO(Cursor cursor) {

        // Copies one cursor row into a new ColumnVO by position (0 id, 1 order, 2 name, 3
        // excel_col, 4 data_type, 5 default_value, 6 id_list, 7 visible, 8 needed, 9 editable).
        // Each field has its own try so a failed read sets only that field to null; only a failed
        // id read drops the whole record.
        ColumnVO recordVO;

        recordVO = new ColumnVO();
        try {
            recordVO.setId_column(cursor.getLong(0));
        } catch (Exception ignored) {
            // Without an id the object could not be updated or deleted later, so the whole
            // conversion returns null instead of a partial record.
            return null;
        }
        try {
            // A SQL NULL here comes back from getInt as 0 rather than throwing, so an unset order
            // reads as position 0.
            recordVO.setOrder_column(new Integer(cursor.getInt(1)));
        } catch (Exception ignored) {
            recordVO.setOrder_column(null);
        }
        try {
            recordVO.setName_column(cursor.getString(2));
        } catch (Exception ignored) {
            recordVO.setName_column(null);
        }
        try {
            recordVO.setExcel_col(cursor.getString(3));
        } catch (Exception ignored) {
            recordVO.setExcel_col(null);
        }
        try {
            recordVO.setData_type(cursor.getString(4));
        } catch (Exception ignored) {
            recordVO.setData_type(null);
        }
        try {
            recordVO.setDefault_value(cursor.getString(5));
        } catch (Exception ignored) {
            recordVO.setDefault_value(null);
        }
        try {
            // A column with no value list has NULL in id_list, which getLong reads as 0, so 0 here
            // means no list is attached.
            recordVO.setId_list(new Long(cursor.getLong(6)));
        } catch (Exception ignored) {
            recordVO.setId_list(null);
        }
        try {
            // Any stored value above zero counts as true; 0 and NULL both give false.
            recordVO.setVisible(new Boolean(cursor.getInt(7) > 0));
        } catch (Exception ignored) {
            recordVO.setVisible(null);
        }
        try {
            recordVO.setNeeded(new Boolean(cursor.getInt(8) > 0));
        } catch (Exception ignored) {
            recordVO.setNeeded(null);
        }
        try {
            recordVO.setEditable(new Boolean(cursor.getInt(9) > 0));
        } catch (Exception ignored) {
            recordVO.setEditable(null);
        }

        return recordVO;
    }

    /**
     * Adds one row built from the ColumnVO and returns the new id_column chosen by AUTOINCREMENT.
     * The id inside the VO is ignored and is not updated on the object, so the caller must keep
     * the returned value.
     */
    public long insert(ColumnVO _column) throws SQLException {

        long id;

        ContentValues initialValues = new ContentValues();

        try {
            // A null order makes intValue() throw, so the catch stores the text "null" in that
            // column instead.
            initialValues.put(DatabaseHelper.COLUMNS_ORDER, Long.valueOf(_column.getOrder_column().intValue()));
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_ORDER, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_NAME, _column.getName_column());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_NAME, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_EXCEL_COL, _column.getExcel_col());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_EXCEL_COL, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_DATA_TYPE, _column.getData_type());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_DATA_TYPE, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, _column.getDefault_value());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_ID_LIST, _column.getId_list());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_ID_LIST, "null");
        }
        try {
            // Unboxing a null Boolean throws here, which sends the field to the catch; a set flag
            // becomes 1 or 0.
            if (_column.getVisible()) {
                initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, "null");
        }
        try {
            if (_column.getNeeded()) {
                initialValues.put(DatabaseHelper.COLUMNS_NEEDED, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_NEEDED, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_NEEDED, "null");
        }
        try {
            if (_column.getEditable()) {
                initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, "null");
        }

        // insertOrThrow raises SQLException when the row cannot be added instead of returning -1,
        // and the exception propagates to the caller.
        id = db.insertOrThrow(DatabaseHelper.TABLE_COLUMNS, null, initialValues);

        return id;
    }

    /**
     * True when at least one row was removed; an unknown id gives false.
     */
    public boolean delete(long id) {
        return db.delete(DatabaseHelper.TABLE_COLUMNS, DatabaseHelper.COLUMNS_ID + "=" + id, null) > 0;
    }

    /**
     * Rewrites every field except the id of the row whose id_column equals the VO's id, using the
     * same field mapping as insert. Returns true if a row changed.
     */
    public boolean update(ColumnVO _column) {

        long id;

        try {
            // A null id throws while unboxing, which makes the method return false before any SQL
            // runs.
            id = _column.getId_column();
        } catch (Exception ignored) {
            return false;
        }

        ContentValues initialValues = new ContentValues();

        try {
            initialValues.put(DatabaseHelper.COLUMNS_ORDER, Long.valueOf(_column.getOrder_column().intValue()));
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_ORDER, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_NAME, _column.getName_column());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_NAME, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_EXCEL_COL, _column.getExcel_col());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_EXCEL_COL, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_DATA_TYPE, _column.getData_type());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_DATA_TYPE, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, _column.getDefault_value());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_ID_LIST, _column.getId_list());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_ID_LIST, "null");
        }
        try {
            if (_column.getVisible()) {
                initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, "null");
        }
        try {
            if (_column.getNeeded()) {
                initialValues.put(DatabaseHelper.COLUMNS_NEEDED, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_NEEDED, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_NEEDED, "null");
        }
        try {
            if (_column.getEditable()) {
                initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, "null");
        }

        return db.update(DatabaseHelper.TABLE_COLUMNS, initialValues, DatabaseHelper.COLUMNS_ID + "=" + id, null) > 0;
    }

    //---update Order for a row---
    public boolean updateRowPos(long rowId, int order) {

        // Only order_column is written; the other fields of the row stay as they are.
        ContentValues initialValues = new ContentValues();
        initialValues.put(DatabaseHelper.COLUMNS_ORDER, Long.valueOf(order));

        try {
            // The id is bound as a parameter, and any database error is swallowed so the caller
            // just sees false.
            return db.update(DatabaseHelper.TABLE_COLUMNS, initialValues, DatabaseHelper.COLUMNS_ID + "=?", new String[]{rowId + ""}) > 0;
        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * Renumbers order_column to consecutive values starting at 0 while keeping the current order,
     * for example orders 0, 2, 5 become 0, 1, 2. Each row is written separately through
     * updateRowPos(long, int).
     */
    public void updateRowPos() {

        Cursor cursor = null;

        // récupére les colonnes
        cursor = db.rawQuery("Select * from columns order by " + DatabaseHelper.COLUMNS_ORDER, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int order = 0;
            while (!cursor.isAfterLast()) {

                // Position 0 of Select * is id_column, matching the column layout getRecordVO
                // uses.
                long id = cursor.getLong(0);
                updateRowPos(id, order);
                order++;

                cursor.moveToNext();
            }

            cursor.close();
        }
    }

    /**
     * Returns one past the highest order. On an empty table max() is NULL, getInt reads it as 0,
     * so the first position is 0. The cursor is closed before returning.
     */
    public int getNextOrderPosition() {

        Cursor cursor = null;

        // The +1 is computed inside SQL, so for orders 0, 1 and 4 the query returns 5.
        cursor = db.rawQuery("Select max(" + DatabaseHelper.COLUMNS_ORDER + ")+1 from columns", null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                int next = cursor.getInt(0);
                cursor.close();
                return next;
            }
            cursor.close();
        }

        return 0;
    }

    /**
     * True when at least one column row points at the given list id, so a list can be checked for
     * use before it is deleted.
     */
    public boolean isIdListUsed(long idToFind) {

        Cursor cursor = null;

        cursor = db.rawQuery("Select * from columns where " + DatabaseHelper.COLUMNS_ID_LIST + " = " + idToFind, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        return false;
    }

    /**
     * Counts rows whose excel_col equals the value and returns true only for two or more. Called
     * on a row that is already saved, one match is that row itself; a second match means another
     * column uses the same spreadsheet column.
     */
    public boolean isColumnUsed(String colValue) {

        Cursor cursor = null;
        int iLen = 0;

        cursor = db.rawQuery("Select * from columns where " + DatabaseHelper.COLUMNS_EXCEL_COL + " = ?", new String[]{String.valueOf(colValue)});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                iLen++;

                cursor.moveToNext();
            }
            cursor.close();
        }

        return (iLen>1);
    }

    /**
     * Counts rows whose data_type equals the trimmed argument and returns true only when two or
     * more match; a null argument throws on trim().
     */
    public boolean isMoreThanOneBarCode(String barCode) {
        Cursor cursor = null;
        int iLen = 0;

        cursor = db.rawQuery("Select * from columns where " + DatabaseHelper.COLUMNS_DATA_TYPE + " = ?", new String[]{barCode.trim()});
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                iLen++;

                cursor.moveToNext();
            }
            cursor.close();
        }

        return (iLen > 1);
    }

    /**
     * Seeds the five starting columns with orders 0 to 4. Names, spreadsheet columns and data
     * types come from string resources, so the stored text depends on the device language when the
     * database is created.
     */
    public void insertDefaultRows(Context ctx) {

        ColumnVO newVO = new ColumnVO();
        newVO.setOrder_column(new Integer(0));
        newVO.setName_column(ctx.getResources().getString(R.string.db_barcode_name));
        newVO.setExcel_col(ctx.getResources().getString(R.string.db_barcode_col));
        newVO.setData_type(ctx.getResources().getString(R.string.db_type_barcode));
        // An empty string is stored, not NULL, so these columns start with a blank default.
        newVO.setDefault_value("");
        newVO.setId_list(null);
        newVO.setVisible(new Boolean(true));
        newVO.setNeeded(new Boolean(true));
        newVO.setEditable(new Boolean(false));
        insert(newVO);

        newVO = new ColumnVO();
        newVO.setOrder_column(new Integer(1));
        newVO.setName_column(ctx.getResources().getString(R.string.db_item_name));
        newVO.setExcel_col(ctx.getResources().getString(R.string.db_item_col));
        newVO.setData_type(ctx.getResources().getString(R.string.db_type_string));
        newVO.setDefault_value("");
        newVO.setId_list(null);
        newVO.setVisible(new Boolean(true));
        newVO.setNeeded(new Boolean(true));
        newVO.setEditable(new Boolean(false));
        insert(newVO);

        newVO = new ColumnVO();
        newVO.setOrder_column(new Integer(2));
        newVO.setName_column(ctx.getResources().getString(R.string.db_num_name));
        newVO.setExcel_col(ctx.getResources().getString(R.string.db_num_col));
        newVO.setData_type(ctx.getResources().getString(R.string.db_type_number));
        newVO.setDefault_value("");
        newVO.setId_list(null);
        newVO.setVisible(new Boolean(true));
        newVO.setNeeded(new Boolean(true));
        newVO.setEditable(new Boolean(true));
        insert(newVO);

        newVO = new ColumnVO();
        newVO.setOrder_column(new Integer(3));
        newVO.setName_column(ctx.getResources().getString(R.string.db_com_name));
        newVO.setExcel_col(ctx.getResources().getString(R.string.db_com_col));
        newVO.setData_type(ctx.getResources().getString(R.string.db_type_string_long));
        newVO.setDefault_value("");
        newVO.setId_list(null);
        newVO.setVisible(new Boolean(true));
        newVO.setNeeded(new Boolean(false));
        newVO.setEditable(new Boolean(true));
        insert(newVO);

        newVO = new ColumnVO();
        newVO.setOrder_column(new Integer(4));
        newVO.setName_column(ctx.getResources().getString(R.string.db_send_name));
        newVO.setExcel_col(ctx.getResources().getString(R.string.db_send_col));
        newVO.setData_type(ctx.getResources().getString(R.string.db_type_list));
        newVO.setDefault_value(ctx.getResources().getString(R.string.db_valuelist_1));
        // Points at list id 1, which is the id the lists table gives its first row.
        // DatabaseHelper.onCreate inserts that default list right after this method, into a newly
        // created table.
        newVO.setId_list(1L);
        // This list-backed column starts hidden and optional but editable.
        newVO.setVisible(new Boolean(false));
        newVO.setNeeded(new Boolean(false));
        newVO.setEditable(new Boolean(true));
        insert(newVO);
    }

    /**
     * Empties the columns table and then inserts each given column in list order, so every row
     * gets a new AUTOINCREMENT id. The id_list values are written as they are in the objects, so
     * remapped list ids reach the table only if ListDAO.CreateTableFromArray has already rewritten
     * these same objects.
     */
    public void CreateTableFromArray(ArrayList<ColumnVO> columns) throws Exception {

        // Efface tout
        db.delete(DatabaseHelper.TABLE_COLUMNS, "", null);

        // importe les colonnes
        ListIterator<ColumnVO> it = columns.listIterator();
        while(it.hasNext()) {
            // An insert failure throws out of the loop; rows already inserted stay in the table.
            insert(it.next());
        }

    }
    /**
     * Builds the same field-to-column mapping as insert and update without touching the database.
     * id_column is not included, and null fields fall back to the text "null" in the same way.
     */
    public static ContentValues getContentValues(ColumnVO _column) {

        ContentValues initialValues = new ContentValues();

        try {
            initialValues.put(DatabaseHelper.COLUMNS_ORDER, Long.valueOf(_column.getOrder_column().intValue()));
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_ORDER, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_NAME, _column.getName_column());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_NAME, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_EXCEL_COL, _column.getExcel_col());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_EXCEL_COL, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_DATA_TYPE, _column.getData_type());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_DATA_TYPE, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, _column.getDefault_value());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_DEFAULT_VALUE, "null");
        }
        try {
            initialValues.put(DatabaseHelper.COLUMNS_ID_LIST, _column.getId_list());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_ID_LIST, "null");
        }
        try {
            if (_column.getVisible()) {
                initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_VISIBLE, "null");
        }
        try {
            if (_column.getNeeded()) {
                initialValues.put(DatabaseHelper.COLUMNS_NEEDED, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_NEEDED, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_NEEDED, "null");
        }
        try {
            if (_column.getEditable()) {
                initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, 1L);
            } else {
                initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, 0L);
            }
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.COLUMNS_EDITABLE, "null");
        }

        return initialValues;
    }
}

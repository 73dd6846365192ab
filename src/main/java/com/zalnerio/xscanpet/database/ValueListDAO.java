/*
 * Reads and writes rows of the listvalues table, where each row is a value in a list (id_list) at
 * a position (order_value). Queries return raw cursors, and getRecordVO maps the current row to a
 * ValueListVO by column position, so the column order id_value, id_list, value, order_value must
 * stay fixed. Insert and update copy VO fields into ContentValues, and the position helpers
 * renumber a list or find its next free slot. All calls use the SQLiteDatabase passed in, which
 * this class never opens or closes.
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

public class ValueListDAO {
    private SQLiteDatabase db;

    public ValueListDAO(SQLiteDatabase db) {
        this.db = db;
    }

	/*returns a cursor with all list values */

    public Cursor getListByIDAsc() {
        // Ordered by id_value, so rows of all lists come back in id order rather than by position.
        return db.rawQuery("Select * from listvalues order by id_value", null);
    }

    /*returns a cursor with all the values of one list */
    public Cursor getList(long ID_Value) {
        // Sorted by order_value, the same order that updateRowPos(long) renumbers from.
        String sql = "Select * from listvalues where id_list=" + ID_Value + " order by order_value";
        return db.rawQuery(sql, null);
    }

    /*returns the value with the given id, or null */
    public ValueListVO getRecord(long ID_Value) {
        String sql = "Select * from listvalues where id_value = " + ID_Value;
        Cursor c = db.rawQuery(sql, null);
        // Only the first row is mapped; an empty result is already past the end after moveToFirst,
        // so null is returned.
        if (c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                return getRecordVO(c);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps the cursor's current row by column index 0 to 3; returns null if id_value cannot be
     * read, while a failed read of a later column only leaves that field null.
     */
    public ValueListVO getRecordVO(Cursor c) {
        ValueListVO valueList = new ValueListVO();
        try {
            valueList.setId_value(c.getLong(0));
        } catch (Exception e) {
            return null;
        }
        try {
            valueList.setId_list(c.getLong(1));
        } catch (Exception e) {
            valueList.setId_list(null);
        }
        try {
            valueList.setValue(c.getString(2));
        } catch (Exception e) {
            valueList.setValue(null);
        }
        try {
            valueList.setOrder_value(c.getInt(3));
        } catch (Exception e) {
            valueList.setOrder_value(null);
        }
        return valueList;
    }

    /**
     * id_value is not written. Returns the new row ID; insertOrThrow raises SQLException on
     * failure instead of returning an error code.
     */
    public long insert(ValueListVO valueListVO) throws SQLException {
        ContentValues values = new ContentValues();

        try {
            values.put("id_list", Long.valueOf(valueListVO.getId_list().longValue()));
        } catch (Exception e) {
            values.put("id_list", "null");
        }
        try {
            values.put("value", valueListVO.getValue());
        } catch (Exception e) {
            values.put("value", "null");
        }
        try {
            values.put("order_value", Long.valueOf(valueListVO.getOrder_value().intValue()));
        } catch (Exception e) {
            values.put("order_value", "null");
        }

        return db.insertOrThrow("listvalues", null, values);
    }

    /* delete */
    public boolean delete(long ID_Value) {
        return db.delete("listvalues", "id_value" + "=" + ID_Value, null) > 0;
    }

    /* update */
    public boolean update(ValueListVO valueListVO) {
        long ID_Value = 0;
        // A null id fails unboxing into long, so no update runs and false is returned.
        try {
            ID_Value = valueListVO.getId_value();
        } catch (Exception e) {
            return false;
        }
        ContentValues values = new ContentValues();
        try {
            values.put("id_list", Long.valueOf(valueListVO.getId_list().longValue()));
        } catch (Exception e) {
            values.put("id_list", "null");
        }
        try {
            values.put("value", valueListVO.getValue());
        } catch (Exception e) {
            values.put("value", "null");
        }
        try {
            values.put("order_value", Long.valueOf(valueListVO.getOrder_value().intValue()));
        } catch (Exception e) {
            values.put("order_value", "null");
        }

        return db.update("listvalues", values, "id_value=" + ID_Value, null) > 0;
    }

    /**
     * Sets one row's position; a database error is swallowed and reported as false, the same as a
     * missing row.
     */
    public boolean updateRowPos(long ID_Value, int order) {
        ContentValues values = new ContentValues();
        values.put("order_value", Long.valueOf(order));
        int res = 0;
        try {
            res = db.update("listvalues", values, "id_value=?", new String[]{ID_Value + ""});
        } catch (Exception e) {
        }
        return res > 0;
    }

    /**
     * Renumbers a list's positions to 0, 1, 2 and so on in their current order, closing gaps:
     * orders 0, 2, 5 become 0, 1, 2. Column 0 of each row is id_value.
     */
    public void updateRowPos(long ID_List) {
        String sql = "Select * from listvalues where id_list = " + ID_List + " order by order_value";
        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            c.moveToFirst();
            int count = 0;
            while (!c.isAfterLast()) {
                updateRowPos(c.getLong(0), count);
                ++count;
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * Returns one past the list's highest order_value, e.g. 3 when positions 0, 1 and 2 exist.
     */
    public int getNextOrderPosition(long ID_List) {

        String sql = "Select max(order_value)+1 from listvalues where id_list = " + ID_List;
        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            c.moveToFirst();
            // The max() aggregate yields a single row, so the zero fallback is reached only when
            // no row comes back.
            if (!c.isAfterLast()) {
                int next = c.getInt(0);
                c.close();
                return next;
            } else {
                c.close();
                return 0;
            }
        } else {
            return 0;
        }
    }


    /**
     * Inserts three string-resource values into list 1 at positions 0, 1 and 2. The VO is reused
     * because each insert copies its fields before the next setters run.
     */
    public void insertDefaultRows(Context context) {
        ValueListVO valueListVO = new ValueListVO();

        valueListVO.setValue(context.getResources().getString(R.string.db_valuelist_1));
        valueListVO.setId_list(new Long(1));
        valueListVO.setOrder_value(new Integer(0));
        insert(valueListVO);

        valueListVO.setValue(context.getResources().getString(R.string.db_valuelist_2));
        valueListVO.setId_list(new Long(1));
        valueListVO.setOrder_value(new Integer(1));
        insert(valueListVO);

        valueListVO.setValue(context.getResources().getString(R.string.db_valuelist_3));
        valueListVO.setId_list(new Long(1));
        valueListVO.setOrder_value(new Integer(2));
        insert(valueListVO);
    }

    /**
     * Deletes from listvalues, then inserts each element in list order; because insert skips
     * id_value, the ids held by the given VOs are not kept.
     */
    public void CreateTableFromArray(ArrayList<ValueListVO> valueListVOs) throws Exception{
        db.delete("listvalues", "", null);

        ListIterator<ValueListVO> listIterator = valueListVOs.listIterator();
        while (listIterator.hasNext())
        {
            insert(listIterator.next());
        }
    }
}

/*
 * Reads and writes the lists table, whose rows name a list and own the rows in listvalues linked
 * through id_list. getRecordVO reads positions 0 and 1, which match both the two-column queries
 * here and Select * on the two-column table. Deleting a list first removes its values.
 * CreateTableFromArray reinserts imported lists, gets new AUTOINCREMENT ids, and rewrites the
 * id_list fields of the imported values and columns in memory so that they point at the new ids.
 * The caller then stores those objects.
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

public class ListDAO {
    private SQLiteDatabase db;

    public ListDAO(SQLiteDatabase database) {
        db = database;
    }

    // Sert à récupérer uniquement ID et nom
    public Cursor getListByIDAsc() {
        // The result has only the id and name columns, so a CursorAdapter needs the _id alias from
        // LISTS_ALL_PROJECTION instead.
        return db.rawQuery("Select " + DatabaseHelper.LISTS_ID + ", " + DatabaseHelper.LISTS_NAME + " from lists order by " + DatabaseHelper.LISTS_ID, null);
    }

    // Sert à récupérer uniquement ID et nom
    public Cursor getList() {
        return db.rawQuery("Select " + DatabaseHelper.LISTS_ID + ", " + DatabaseHelper.LISTS_NAME + " from lists order by " + DatabaseHelper.LISTS_NAME, null);
    }

    // Le flux ou RecordVO doit contenir toutes les colonnes de la table
    public ListVO getRecord(long id) {

        Cursor cursor;
        ListVO recordVO = null;

        // The id is a long concatenated into the SQL; no matching row leaves the result null.
        cursor = db.rawQuery("Select * from lists where " + DatabaseHelper.LISTS_ID + " = " + id, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                recordVO = getRecordVO(cursor);
            }
        }

        return recordVO;
    }

    // convertis un cursor Lists en VO
    public ListVO getRecordVO(Cursor cursor) {

        ListVO recordVO;

        recordVO = new ListVO();

        try {
            // A failed id read returns null so that no record without an id is produced.
            recordVO.setId_list(cursor.getLong(0));
        } catch (Exception ignored) {
            return null;
        }
        try {
            recordVO.setName_list(cursor.getString(1));
        } catch (Exception ignored) {
            recordVO.setName_list(null);
        }

        return recordVO;
    }

    /**
     * Inserts only the name; the id comes from AUTOINCREMENT and is returned, not set on the VO.
     */
    public long insert(ListVO _list) throws SQLException {

        long id;

        ContentValues initialValues = new ContentValues();

        try {
            initialValues.put(DatabaseHelper.LISTS_NAME, _list.getName_list());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.LISTS_NAME, "null");
        }

        id = db.insertOrThrow(DatabaseHelper.TABLE_LISTS, null, initialValues);

        return id;
    }

    public boolean delete(long id) {
        // Efface les valeurs avant de supprimer la liste
        try {
            // Values are removed first; an error here is swallowed so the list row is still
            // deleted.
            db.delete(DatabaseHelper.TABLE_LISTVALUES, DatabaseHelper.LISTVALUES_LIST + "=" + id, null);
        } catch (Exception se) {

        }

        // True when the list row existed and was removed.
        return db.delete(DatabaseHelper.TABLE_LISTS, DatabaseHelper.LISTS_ID + "=" + id, null) > 0;
    }

    public boolean update(ListVO _event) {

        long id;

        try {
            // A null id throws while unboxing, which makes the method return false without
            // writing.
            id = _event.getId_list();
        } catch (Exception ignored) {
            return false;
        }

        ContentValues initialValues = new ContentValues();

        try {
            initialValues.put(DatabaseHelper.LISTS_NAME, _event.getName_list());
        } catch (Exception ignored) {
            initialValues.put(DatabaseHelper.LISTS_NAME, "null");
        }

        return db.update(DatabaseHelper.TABLE_LISTS, initialValues, DatabaseHelper.LISTS_ID + "=" + id, null) > 0;
    }

    public void insertDefaultRows(Context ctx) {

        // Inserted into an empty table during onCreate, this row gets id 1, the id that
        // ColumnDAO's default list column points to.
        ListVO newVO = new ListVO();
        newVO.setName_list(ctx.getResources().getString(R.string.db_list_test));
        insert(newVO);

    }

    /**
     * Empties lists, then inserts each imported list and records its old and new id. For example,
     * imported ids 3 and 7 inserted as 12 and 13 give the pairs (3,12) and (7,13). The values and
     * the columns whose data_type equals dataType are then remapped in place, so a value with
     * id_list 7 becomes 13. Nothing in valuesLists or columns is written to the database here.
     */
    public void CreateTableFromArray(ArrayList<ListVO> lists, ArrayList<ValueListVO> valuesLists, ArrayList<ColumnVO> columns, String dataType) throws Exception {

        // Efface tout
        db.delete(DatabaseHelper.TABLE_LISTS, "", null);

        // importe les listes
        ListIterator<ListVO> it = lists.listIterator();
        ArrayList<IdsVO> idsList = new ArrayList<IdsVO>();
        while (it.hasNext()) {

            IdsVO ids = new IdsVO();

            ListVO list = it.next();
            // Unboxing a list without an id throws here, and the exception leaves the method.
            ids.oldId = list.getId_list();

            // Insére la nouvelle liste
            long newId = insert(list);
            ids.newId = newId;

            // Mémorise les changements d'identifiant
            idsList.add(ids);
        }

        // Remplace l'id_list des valeurs listes
        // Remplace l'id_list des colonnes
        replaceIdsValueList(valuesLists, idsList);
        replaceIdsColumn(columns, idsList, dataType);
    }

    private void replaceIdsColumn(ArrayList<ColumnVO> columns, ArrayList<IdsVO> idsList, String dataType) {

        ListIterator<ColumnVO> it = columns.listIterator();
        while (it.hasNext()) {
            ColumnVO column = it.next();

            // on ne traite que les colonnes avec ce type
            if (column.getData_type() != null && column.getData_type().equals(dataType)) {
                long newId = getNewId(idsList, column.getId_list());
                column.setId_list(new Long(newId));
            }
        }
    }

    private void replaceIdsValueList(ArrayList<ValueListVO> valuesLists, ArrayList<IdsVO> idsList) {

        ListIterator<ValueListVO> it = valuesLists.listIterator();
        while (it.hasNext()) {
            ValueListVO valueList = it.next();

            // on ne traite que les valeurs rattachées à une liste
            if (valueList.getId_list() != null && valueList.getId_list() != 0) {
                long newId = getNewId(idsList, valueList.getId_list());
                valueList.setId_list(new Long(newId));
            }
        }
    }

    /**
     * Linear search over the recorded pairs; an old id with no pair returns 0, so a reference to a
     * list that was not imported becomes 0.
     */
    private long getNewId(ArrayList<IdsVO> idsList, long oldId) {

        ListIterator<IdsVO> it = idsList.listIterator();
        while (it.hasNext()) {
            IdsVO idvo = it.next();

            if (oldId == idvo.oldId) {
                return idvo.newId;
            }
        }

        return 0;
    }
}

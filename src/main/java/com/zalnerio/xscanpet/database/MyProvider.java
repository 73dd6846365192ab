/*
 * Exposes the SQLite tables columns, lists and listvalues through a content provider, addressed by
 * a URI that names a table, or a table followed by a numeric row id. Each of query, insert, delete
 * and update resolves the URI to a code through the shared static matcher, picks the table from
 * that code and, for the id form, limits the work to the row whose id_column, id_list or id_value
 * equals the last path segment. All four open the database through the helper built in onCreate,
 * so they rely on onCreate having run. Writes call notifyChange on the request URI, and query
 * registers that URI on its cursor, which links readers to later writes.
 */
package com.zalnerio.xscanpet.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider for the columns, lists and listvalues tables. <br>
 */

public class MyProvider extends ContentProvider
{
    // database
    private DatabaseHelper database;

    // used for the UriMacher
    private static final int     NO_FILTER_COLUMNS    = 10;
    /**
     * Match codes, two per table: the plain one for the whole table and the FILTER_BY_ID one for a
     * path ending in digits. The switches only need the values to be distinct.
     */
    private static final int     FILTER_BY_ID_COLUMNS = 20;
    private static final int     NO_FILTER_LISTS     = 30;
    private static final int     FILTER_BY_ID_LISTS    = 40;
    private static final int     NO_FILTER_LISTVALUES    = 50;
    private static final int     FILTER_BY_ID_LISTVALUES    = 60;

    private static final String  AUTHORITY    = "com.zalnerio.xscanpet.database";
    private static final String  BASE_PATH_COLUMNS  = "columns";
    private static final String  BASE_PATH_LISTS    = "lists";
    private static final String  BASE_PATH_LISTVALUES    = "listvalues";
    /**
     * Public base URIs, each built from the authority and one base path. A caller appends a slash
     * and a number, such as 5, to address the single row with that id.
     */
    public static final Uri CONTENT_URI_COLUMNS   = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_COLUMNS);
    public static final Uri CONTENT_URI_LISTS   = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_LISTS);
    public static final Uri CONTENT_URI_LISTVALUES   = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH_LISTVALUES);

    /**
     * Built once for the class. A URI not registered below matches to NO_MATCH, which no switch
     * handles, so it ends in their default branch and an IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_COLUMNS, NO_FILTER_COLUMNS);
        // The # wildcard accepts only a segment made of digits, so a path like columns/abc matches
        // nothing. The digits are read back later with getLastPathSegment.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_COLUMNS + "/#", FILTER_BY_ID_COLUMNS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTS, NO_FILTER_LISTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTS + "/#", FILTER_BY_ID_LISTS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTVALUES, NO_FILTER_LISTVALUES);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH_LISTVALUES + "/#", FILTER_BY_ID_LISTVALUES);
    }

    /** Called when we create the provider. */
    @Override
    public boolean onCreate()
    {
        // The helper is kept in a field shared by every operation, and each operation asks it for
        // the database when it runs.
        database = new DatabaseHelper(getContext());
        return false;
    }

    /** Selection of rows on the table */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Every case checks the projection against that table's full column list before choosing
        // the table. Naming an unknown column therefore fails here with IllegalArgumentException
        // rather than inside SQLite.
        int uriType = sURIMatcher.match(uri);
        switch (uriType)
        {
            case NO_FILTER_COLUMNS:
                checkColumns(projection, DatabaseHelper.COLUMNS_ALL_PROJECTION);
                queryBuilder.setTables("columns");
                break;
            case FILTER_BY_ID_COLUMNS:
                checkColumns(projection, DatabaseHelper.COLUMNS_ALL_PROJECTION);
                queryBuilder.setTables("columns");

                // The builder ANDs this with the caller's selection, so columns/7 with a selection
                // S reads only rows where id_column=7 and S both hold.
                queryBuilder.appendWhere("id_column=" + uri.getLastPathSegment());
                break;
            case NO_FILTER_LISTS:
                checkColumns(projection, DatabaseHelper.LISTS_ALL_PROJECTION);
                queryBuilder.setTables("lists");
                break;
            case FILTER_BY_ID_LISTS:
                checkColumns(projection, DatabaseHelper.LISTS_ALL_PROJECTION);
                queryBuilder.setTables("lists");

                queryBuilder.appendWhere("id_list=" + uri.getLastPathSegment());
                break;
            case NO_FILTER_LISTVALUES:
                checkColumns(projection, DatabaseHelper.LISTVALUES_ALL_PROJECTION);
                queryBuilder.setTables("listvalues");
                break;
            case FILTER_BY_ID_LISTVALUES:
                checkColumns(projection, DatabaseHelper.LISTVALUES_ALL_PROJECTION);
                queryBuilder.setTables("listvalues");

                queryBuilder.appendWhere("id_value=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // notify the cursor when the content URI change
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of this cursor are tied to the request URI, so the notifyChange calls that the
        // write methods make on that URI reach them.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Insertion of rows on the table */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Only the three whole-table codes are handled. A by-id URI such as lists/4 is not
        // accepted and ends in the default branch.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id = 0;
        switch (uriType)
        {
            case NO_FILTER_COLUMNS:
                // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
                // inserted, and that value is used as is in the returned path.
                id = sqlDB.insert("columns", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned Uri is the relative path alone, such as columns/12, with no scheme
                // or authority.
                return Uri.parse(BASE_PATH_COLUMNS + "/" + id);
            case NO_FILTER_LISTS:
                id = sqlDB.insert("lists", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(BASE_PATH_LISTS + "/" + id);
            case NO_FILTER_LISTVALUES:
                id = sqlDB.insert("listvalues", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(BASE_PATH_LISTVALUES + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

    }

    /**
     * Delete the rows from the tables ( all if selection is empty, other's if
     * it have a selection) <br>
     * In case of deleting a list, we must first delete the rows from its
     * associated table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        // Read once for every case. It only matters for the by-id cases, since in the whole-table
        // cases the last segment is the table name.
        id = uri.getLastPathSegment();
        switch (uriType)
        {
            case NO_FILTER_COLUMNS:
                // The caller's selection passes straight through, and a null one makes
                // SQLiteDatabase.delete remove every row of the table.
                rowsDeleted = sqlDB.delete("columns", selection, selectionArgs);
                break;
            // A selection is wrapped in parentheses and ANDed with the id test, so an OR inside it
            // cannot reach other rows. For example, columns/3 with a=1 or b=2 becomes id_column=3
            // and (a=1 or b=2), and its arguments stay bound to its placeholders.
            case FILTER_BY_ID_COLUMNS:
                // set the selection to point the requested row
                if (TextUtils.isEmpty(selection))
                    rowsDeleted = sqlDB.delete("columns", "id_column=" + id, null);
                else
                    rowsDeleted = sqlDB.delete("columns", "id_column=" + id + " and (" + selection + ")", selectionArgs);
                break;
            case NO_FILTER_LISTS:
                // Only rows of lists are removed here; listvalues is not touched in this case.
                rowsDeleted = sqlDB.delete("lists", selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTS:
                // Rows of listvalues whose id_list equals the id are removed before the list row.
                // Any exception from this step is caught and dropped, so the list delete still
                // runs.
                try
                {
                    // delete all the rows on the secondary table that are
                    // linked to the table containing the listgroups
                    sqlDB.delete("listvalues", "id_list=" + id, null);
                }
                catch (Exception e)
                {
                }

                // set the selection to point the requested row
                if (TextUtils.isEmpty(selection))
                    rowsDeleted = sqlDB.delete("lists", "id_list=" + id, null);
                else
                    rowsDeleted = sqlDB.delete("lists", "id_list=" + id + " and (" + selection + ")", selectionArgs);
                break;
            case NO_FILTER_LISTVALUES:
                rowsDeleted = sqlDB.delete("listvalues", selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTVALUES:
                // set the selection to point the requested row
                if (TextUtils.isEmpty(selection))
                    rowsDeleted = sqlDB
                            .delete("listvalues", "id_value=" + id, null);
                else
                    rowsDeleted = sqlDB.delete("listvalues", "id_value=" + id + " and (" + selection + ")",
                            selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Sent for every matched URI, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /** Update the values of the table */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        id = uri.getLastPathSegment();
        switch (uriType)
        {
            case NO_FILTER_COLUMNS:
                rowsUpdated = sqlDB.update("columns", values, selection, selectionArgs);
                break;
            case FILTER_BY_ID_COLUMNS:
                // Same scoping as in delete. With no selection only the id test is used and no
                // arguments are bound; otherwise the id test is ANDed with the parenthesised
                // selection and its arguments.
                if (TextUtils.isEmpty(selection))
                    rowsUpdated = sqlDB.update("columns", values, "id_column=" + id, null);
                else
                    rowsUpdated = sqlDB.update("columns", values, "id_column=" + id + " and (" + selection + ")",
                            selectionArgs);
                break;
            case NO_FILTER_LISTS:
                rowsUpdated = sqlDB.update("lists", values, selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTS:
                if (TextUtils.isEmpty(selection))
                    rowsUpdated = sqlDB.update("lists", values, "id_list=" + id, null);
                else
                    rowsUpdated = sqlDB.update("lists", values, "id_list=" + id + " and (" + selection + ")",
                            selectionArgs);
                break;
            case NO_FILTER_LISTVALUES:
                rowsUpdated = sqlDB.update("listvalues", values, selection, selectionArgs);
                break;
            case FILTER_BY_ID_LISTVALUES:
                if (TextUtils.isEmpty(selection))
                    rowsUpdated = sqlDB.update("listvalues", values, "id_value=" + id, null);
                else
                    rowsUpdated = sqlDB.update("listvalues", values, "id_value=" + id + " and (" + selection + ")",
                            selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Compares the two lists as sets, so order and duplicates in the projection do not matter. A
     * projection that repeats one valid name passes, and one extra name throws. A null projection
     * skips the check, and the query then returns every column.
     */
    private void checkColumns(String[] projection, String[] columnsType)
    {
        if (projection != null)
        {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(columnsType));
            // check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns))
                throw new IllegalArgumentException("Unknown columns in projection");
        }
    }

    /**
     * Returns no MIME type for any URI, matched or not.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}

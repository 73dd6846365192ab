/*
 * Reads the header row of an Excel file on a background task and rebuilds the app's column
 * definitions from it. doAction(String) starts an ActionAsyncTask. Its doInBackground calls the
 * private doAction, which reads the header cells through ExcelHelper and builds a ColumnVO list.
 * It then writes that list through ColumnDAO and points AppConfig at the file as the template. The
 * outcome code and the file name go back in the Bundle from getReturnArguments, and retCode holds
 * RETCODE_ERROR_IMPORT until the work sets it.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.ArrayList;

/**
 * Imports the column layout from the header row (row 1) of scanpet/fileName: one column per
 * non-empty header cell, the first one as the barcode column. The file becomes the template, data
 * starts on row 2. PAR_RETCODE: 0 (xls) or 1 (xlsx) when done, -1 import error, -2 database error,
 * -3 empty header.
 */
public class ExcelImportFragmentAsyncImport extends AsyncFragmentBase
{
	public static final String PAR_FILENAME	= "PAR_FILENAME";
	public static final String PAR_RETCODE	= "PAR_RETCODE";

	public static final int RETCODE_OK_XLS		= 0;
	public static final int RETCODE_OK_XLSX		= 1;
	public static final int RETCODE_ERROR_IMPORT	= -1;
	public static final int RETCODE_ERROR_DATABASE	= -2;
	public static final int RETCODE_EMPTY_FILE		= -3;

	/**
	 * Each call starts a new task. The name is resolved inside the public "scanpet" directory.
	 */
	public void doAction(String fileName)
	{
		new ActionAsyncTask(this, fileName).execute();
	}

	private static class ActionAsyncTask extends ActionAsyncTaskBase
	{
		private String fileName;
		private int retCode;

		ActionAsyncTask(AsyncFragmentBase fragment, String fileName)
		{
			super(fragment);
			this.fileName = fileName;
			// The result stays an import error unless doInBackground finishes and overwrites it.
			retCode = RETCODE_ERROR_IMPORT;
			// The task is marked not running from construction until doInBackground actually
			// starts.
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// After a cancel, getReturnArguments carries a null PAR_FILENAME with whatever retCode
			// was reached.
			fileName = null;
		}

		@Override
		protected Bundle getReturnArguments()
		{
			Bundle args = new Bundle();
			args.putString(PAR_FILENAME, fileName);
			args.putInt(PAR_RETCODE, retCode);
			return args;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			setIsRunning(true);
			try
			{
				// Any exception that escapes the helper is reported as an import error as well.
				retCode = doAction(getAppContext(), fileName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				retCode = RETCODE_ERROR_IMPORT;
			}
			return new Integer(retCode);
		}

		private int doAction(Context context, String fileName)
		{
			ArrayList<ColumnVO> columns = new ArrayList<ColumnVO>();
			int format;

			// READ THE HEADER ROW //
			try
			{
				ExcelHelper excel = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
				// The format code is worked out first, but it is returned only if the database and
				// config steps also succeed.
				format = (excel.getExcelFormat() == ExcelHelper.EXCEL_FORMAT_XLSX) ? RETCODE_OK_XLSX : RETCODE_OK_XLS;

				for (int i = 0; i < ExcelHelper.MAX_SUPPORTED_COLS; i++)
				{
					String name = excel.getCellValue(i + 1, 1, context);
					// Blank header cells are skipped, yet order_column stays contiguous. Headers
					// in A and C get orders 0 and 1, with excel_col "A" and "C".
					if (name == null || name.trim().equals(""))
						continue;

					// The first non-empty header, which need not be column A, becomes the barcode
					// column: needed and not editable. Every later one is an optional, editable
					// string.
					boolean first = columns.isEmpty();
					ColumnVO col = new ColumnVO();
					col.setOrder_column(new Integer(columns.size()));
					col.setName_column(name.trim());
					col.setExcel_col(colName(i));
					col.setData_type(context.getResources().getString(first ? R.string.db_type_barcode : R.string.db_type_string));
					col.setDefault_value("");
					col.setId_list(null);
					col.setVisible(new Boolean(true));
					col.setNeeded(new Boolean(first));
					col.setEditable(new Boolean(!first));
					columns.add(col);
				}
				excel.closeExcel();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return RETCODE_ERROR_IMPORT;
			}

			// With no headers the database is never opened, so the existing columns stay as they
			// were.
			if (columns.isEmpty())
				return RETCODE_EMPTY_FILE;

			// REPLACE THE COLUMNS //
			try
			{
				// The database is written only after the whole header has been read without error.
				SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
				new ColumnDAO(db).CreateTableFromArray(columns);
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return RETCODE_ERROR_DATABASE;
			}

			// The file is the new template, its header on row 1 and data from row 2.
			AppConfig.setFichPlantilla(context, fileName);
			// Start and end row are both set to 2, the first row below the header.
			AppConfig.setFilaInicio(context, "2");
			AppConfig.setFilaFin(context, "2");
			// This runs last, after the new template and rows have been stored.
			AppConfig.createExcelCols(context);

			return format;
		}

		/**
		 * 0-based column index to its letters: 0 is "A", 26 is "AA".
		 */
		private static String colName(int i)
		{
			// For example, 27 gives 27 % 26 = 1, which is 'B'. Then 27 / 26 - 1 = 0, which is 'A',
			// so the result is "AB".
			String letter = String.valueOf((char) ('A' + i % 26));
			if (i < 26)
				return letter;
			return String.valueOf((char) ('A' + i / 26 - 1)) + letter;
		}
	}
}

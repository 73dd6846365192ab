/*
 * Saves one row of values into an Excel file on external storage on a background thread and
 * reports a result code to the fragment's listener. saveToFile starts an editItemSaveAsyncTask.
 * The task holds the fragment weakly, sets its running flag in doInBackground, calls grabarExcel,
 * and in onPostExecute passes mID, the onResume flag and the code to mCallbacks before clearing
 * the flag. grabarExcel finds the first empty row, writes each column's cell according to its data
 * type, recalculates formula cells, then commits and closes the workbook.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.AsyncTask;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

public class NewExcelItemAsyncSaveFile extends AsyncSaveFileFragmentBase {

	static class editItemSaveAsyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Held weakly so a pending save does not keep the fragment alive; every callback checks
		 * get() for null before touching it.
		 */
		private WeakReference<NewExcelItemAsyncSaveFile> fragment;		
		private Context appContext;
		private String fileName;
		private ArrayList<String> rowData;
		private ArrayList<ColumnVO> excelCols;
		private int posicion;
		private int mode;
		private boolean onResume;

		editItemSaveAsyncTask(NewExcelItemAsyncSaveFile fragment, Context appContext, String fileName, ArrayList<String> rowData, ArrayList<ColumnVO> excelCols, int posicion, int mode, boolean pOnResume) {
			super();
			this.fragment = new WeakReference<NewExcelItemAsyncSaveFile>(fragment);			
			this.appContext = appContext;
			this.fileName = fileName;
			this.rowData = rowData;
			this.excelCols = excelCols;
			this.posicion = posicion;
			this.mode = mode;
			this.onResume = pOnResume;

			// The running flag is cleared here and only set to true once doInBackground starts on
			// the worker thread.
			NewExcelItemAsyncSaveFile asyncFragment = this.fragment.get();
			if (asyncFragment != null) {				
				asyncFragment.setIsRunning(false);
			}	

		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;			
			NewExcelItemAsyncSaveFile newExcelItemAsyncSaveFile = fragment.get();
			if (newExcelItemAsyncSaveFile != null) {				
				newExcelItemAsyncSaveFile.setIsRunning(true);
			}			

			try {
				// grabarExcel already turns its own exceptions into -1; this catch covers anything
				// that escapes it.
				ret = grabarExcel(this.appContext, this.fileName, this.rowData, this.excelCols, this.posicion, this.mode);
				return new Integer(ret);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}

		@Override
		protected void onPostExecute(Integer ret) {
			NewExcelItemAsyncSaveFile newExcelItemAsyncSaveFile = fragment.get();
			if (newExcelItemAsyncSaveFile != null) {		
				if (newExcelItemAsyncSaveFile.mCallbacks != null) {
					// mID lets the listener tell which fragment finished, and onResume is passed
					// through unchanged from saveToFile.
					newExcelItemAsyncSaveFile.mCallbacks.onPostExecute(newExcelItemAsyncSaveFile.mID, this.onResume, ret);
				}
				newExcelItemAsyncSaveFile.setIsRunning(false);
			} 
		}
		
		@Override
		protected void onCancelled() {		
			NewExcelItemAsyncSaveFile newExcelItemAsyncSaveFile = fragment.get();
			if (newExcelItemAsyncSaveFile != null) {
				newExcelItemAsyncSaveFile.setIsRunning(false);				
			}						
			// AsyncTask calls onCancelled instead of onPostExecute, so dropping these references
			// here releases the context and row lists without any later callback needing them.
			fragment = null;		
			appContext = null;			
			fileName = null;
			rowData = null;
			excelCols = null;
		}
		
		private int grabarExcel(Context appContext, String fileName, ArrayList<String> rowData, ArrayList<ColumnVO> excelCols, int posicion, int mode) {
			try {
				ExcelHelper helper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
				// In additive mode both bounds stay 1 and the configured rows are ignored;
				// otherwise the end is widened by one, e.g. start "3" and end "10" search rows 3
				// to 11.
				int filaInicio = 1;
				int filaFin = 1;
				if (!AppConfig.getAdditiveMode(appContext)) {
					filaFin = new Integer(AppConfig.getFilaFin(appContext)).intValue() + 1;
					filaInicio = new Integer(AppConfig.getFilaInicio(appContext)).intValue();
				}
				int ult_fila = helper.findFirstEmptyRow(filaInicio, filaFin, getColsExcel(excelCols), true, appContext.getApplicationContext());
				
				// Only a non-negative row leads to writing; otherwise the workbook is just closed
				// and 0 is still returned.
				if (ult_fila >= 0) {
					// The edit target is a second file whose name is the original prefixed with
					// "._", e.g. "stock.xls" gives "._stock.xls".
					helper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
					if (AppConfig.getGestionarFilaTitulosColumnas(this.appContext)) {
						helper.syncHeader(new Integer(AppConfig.getFilaInicio(this.appContext)), excelCols);						
					}
					// rowData is read in parallel with excelCols, so it needs at least as many
					// entries; a shorter list throws IndexOutOfBoundsException, caught below so
					// the method returns -1.
					for (int k = 0; k < excelCols.size(); k++) {								
						ColumnVO colVO = excelCols.get(k);
						String excel_col = colVO.getExcel_col();
						
						String celda_val = rowData.get(k);
							
						// Number, autoincrement, autodecrement and 5-star columns are written as
						// numbers; photo and draw columns become an image formula only when photos
						// are saved as links, and otherwise fall through to plain text.
						if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_number)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_autoincrement)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_autodecrement))
								 || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_5stars))) {
							helper.setCellValueNumber(celda_val, excel_col, ult_fila);
						} else if ((colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw))) && AppConfig.getSavePhotoAsLink(appContext)) {							
							helper.setCellValueImageFormula(celda_val, excel_col, ult_fila);
						} else if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
							// The formula is built from the column's default value for the target
							// row, and the cell value is passed alongside it.
							helper.setCellValueFormula(AppConfig.generateFormula(colVO.getDefault_value(), ult_fila), celda_val, excel_col, ult_fila);						
						} else {
							helper.setCellValueText(celda_val, excel_col, ult_fila);
						}
					}
					
					// Formulas are recalculated in a separate pass after every cell of the row is
					// set, so a formula reading another cell of the same row sees the new value.
					for (int k = 0; k < excelCols.size(); k++) {								
						ColumnVO colVO = excelCols.get(k);
						String excel_col = colVO.getExcel_col();
						
						if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
							helper.recalculateCellFormula(excel_col, ult_fila);
						}
					}
												
					// Commit happens only when a row was written; closeExcel runs on both paths.
					helper.commitExcel();
				}
										
				helper.closeExcel();				
				return 0;
			} catch (Exception e) {					
				e.printStackTrace();
			}
			return -1;
		}
		
		/**
		 * Keeps the column order of cols.
		 */
		private Vector<String> getColsExcel(ArrayList<ColumnVO> cols) {
			Vector<String> coexcel = new Vector<String>();  
			for (int i = 0; i < cols.size(); i++) {
			    coexcel.add(cols.get(i).getExcel_col());
			}	
			return coexcel;
		}
		
	}
	
	
	
	@Override
	public void saveToFile(Context appContext, String fileName, ArrayList<String> rowData, ArrayList<ColumnVO> excelCols, int posicion, int mode, boolean pOnResume) {
		new editItemSaveAsyncTask(this, appContext, fileName, rowData, excelCols, posicion, mode, pOnResume).execute();
	}

}

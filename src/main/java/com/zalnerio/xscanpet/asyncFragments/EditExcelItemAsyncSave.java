/*
 * Writes one row of values into a spreadsheet file on a background task, either into the first
 * empty row or into a given row number. saveToFile starts an editItemSaveAsyncTask, which opens
 * the file from the "scanpet" public storage folder, opens the "._"-prefixed file of the same name
 * for editing, writes each column by its data type, recalculates formula cells and commits. The
 * fragment is marked as running while the task works, and the 0 or -1 result is passed to the
 * fragment's callbacks together with the onResume flag.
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

public class EditExcelItemAsyncSave extends AsyncSaveFileFragmentBase {
	public EditExcelItemAsyncSave() {
		
	}	
	
	/**
	 * The task receives row as posicion, updatePhotoReferences as mode and writeNativeData as
	 * onResume. onResume is only passed back to the callbacks.
	 */
	@Override
	public void saveToFile(Context ctx, String fileName, ArrayList<String> rowData, ArrayList<ColumnVO> excelCols, int row, int updatePhotoReferences, boolean writeNativeData) {
		(new editItemSaveAsyncTask(this, ctx, fileName, rowData, excelCols, row, updatePhotoReferences, writeNativeData)).execute();		
	}

		
	private static class editItemSaveAsyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Weak reference to the fragment so the task does not keep it alive. Every use of it
		 * checks for null.
		 */
		private WeakReference<EditExcelItemAsyncSave> fragment;
		private Context appContext;
		private String fileName;
		private ArrayList<String> rowData;
		private ArrayList<ColumnVO>  excelCols;
		private int posicion;
		private int mode;
		private boolean onResume;
		
		editItemSaveAsyncTask(EditExcelItemAsyncSave parent, Context ctx, String fileName,
				ArrayList<String> rowData,
				ArrayList<ColumnVO>  excelCols,
				int posicion,
				int mode,
				boolean onResume) {
			super();
			fragment = new WeakReference<EditExcelItemAsyncSave>(parent);
			this.appContext = ctx;
			this.fileName = fileName;
			this.rowData = rowData;
			this.excelCols = excelCols;
			this.posicion = posicion;
			this.mode = mode;
			this.onResume = onResume;
			EditExcelItemAsyncSave fragment = this.fragment.get();
			if (fragment!=null)
				fragment.setIsRunning(false);
		}

		/**
		 * Runs on the UI thread. It reports the result to the callbacks if they are attached, then
		 * clears the running flag.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			EditExcelItemAsyncSave fragment = this.fragment.get();
			if (fragment!=null) {
				if (fragment.mCallbacks!=null) {
					fragment.mCallbacks.onPostExecute(fragment.mID, this.onResume, result);
				}
				fragment.setIsRunning(false);
			}
		}

		@Override
		protected void onCancelled () {
			EditExcelItemAsyncSave fragment = this.fragment.get();
			if (fragment!=null)
				fragment.setIsRunning(false);			
			
			// Releases the fragment, context, file name and data references after cancellation.
			this.fragment = null;
			this.appContext = null;
			this.fileName = null;
			this.rowData = null;
			this.excelCols = null;			
		}
		
		@Override
		protected Integer doInBackground(Void... nada) {
			EditExcelItemAsyncSave fragment = this.fragment.get();
			if (fragment!=null) {
				fragment.setIsRunning(true);
			}
			
			try {
				int result = grabarExcel(appContext, fileName, rowData, excelCols, posicion, mode); 

				return new Integer(result);
			}
			catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}
		
		/**
		 * Returns 0 when the row was written and committed, and -1 otherwise.
		 */
		private int grabarExcel(Context ctx, String fileName, ArrayList<String> rowData,  ArrayList<ColumnVO>  excelCols, int posicion, int mode) {


			// The first-empty-row branch is taken only when additive mode is on and mode is 0. Any
			// other mode writes at posicion, even in additive mode.
			if (AppConfig.getAdditiveMode(ctx) && (mode==0)) { // se escribe en la primera fila vacía
				try {
					ExcelHelper eh = (new ExcelFactory()).createExcelHelper(
							ExternalStoragePublicData.getFile("scanpet",
									fileName));
					// A negative lastRow means no empty row was found. The file is then closed
					// without writing, and -1 is returned.
					int lastRow = eh.findFirstEmptyRow(1,1, getColsExcel(excelCols), true, ctx.getApplicationContext());
					
					if (lastRow>=0) {
						// Writes go to the "._"-prefixed file opened here and become final only
						// through commitExcel.
						eh.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));

						// When the app manages the column title row, the header at the configured
						// start row is brought in line with excelCols before any data is written.
						if (AppConfig.getGestionarFilaTitulosColumnas(appContext)) {                                
							eh.syncHeader(new Integer(AppConfig.getFilaInicio(appContext)), excelCols);
						}


						// rowData must match excelCols index by index. A shorter rowData throws,
						// and the whole save returns -1.
						for (int j = 0 ; j < excelCols.size() ; j++) {
							ColumnVO colVO = excelCols.get(j);
							String excelCol = colVO.getExcel_col();
							String data = rowData.get(j);
							// Number-like and five-star values are written as numbers. Photo and
							// draw values are written as image formulas only when photos are saved
							// as links, and otherwise as text. A formula column writes a formula
							// built from the column's default value for the target row.
							if (colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_number))
	    							|| colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_autoincrement))
	    							|| colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_autodecrement))
	    							|| colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_5stars))
							) {
								eh.setCellValueNumber(data, excelCol, lastRow);
							}
							else if ((colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo)) ||
									colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw) )) && 
									AppConfig.getSavePhotoAsLink(appContext)) {
								eh.setCellValueImageFormula(data, excelCol, lastRow);
							}
							else {
								if (colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
									eh.setCellValueFormula(
											AppConfig.generateFormula(colVO.getDefault_value(), lastRow)
											, data, excelCol, lastRow);
								}
								else {
									eh.setCellValueText(data, excelCol, lastRow);
								}
							}
						}
						
						// recalcular formulas...
						for (int j = 0 ; j < excelCols.size() ; j++) {
							ColumnVO colVO = excelCols.get(j);
							String excelCol = colVO.getExcel_col();							
							// This second pass runs after every cell of the row has been written,
							// so a formula that reads another column of the same row sees the new
							// value.
							if (colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
								eh.recalculateCellFormula(excelCol, lastRow);
							}
						}
						
						eh.commitExcel();
					}
					eh.closeExcel();					
					return (lastRow>=0) ? 0 : -1;
				}
				catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
			else { // se escribe en la fila indicada
				// Writes at posicion without checking whether that row already holds data. The
				// per-column type rules are the same as in the additive branch.
				try {
					ExcelHelper eh = (new ExcelFactory()).createExcelHelper(
							ExternalStoragePublicData.getFile("scanpet", fileName));
					eh.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName) );

					if (AppConfig.getGestionarFilaTitulosColumnas(appContext)) {                                
						eh.syncHeader(new Integer(AppConfig.getFilaInicio(appContext)), excelCols);
					}

					for (int j = 0 ; j < excelCols.size() ; j++) {
						ColumnVO colVO = excelCols.get(j);
						String excelCol = colVO.getExcel_col();
						String data = rowData.get(j);
						if (colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_number))
    							|| colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_autoincrement))
    							|| colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_autodecrement))
    							|| colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_5stars))
						) {
							eh.setCellValueNumber(data, excelCol, posicion);
						}
						else if ((colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo)) ||
								colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw) )) && 
								AppConfig.getSavePhotoAsLink(appContext)) {
							eh.setCellValueImageFormula(data, excelCol, posicion);
						}
						else {
							if (colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
								eh.setCellValueFormula(
										AppConfig.generateFormula(colVO.getDefault_value(), posicion)
										, data, excelCol, posicion);
							}
							else {
								eh.setCellValueText(data, excelCol, posicion);
							}
						}						
					}
					
					// recalcular formulas...
					for (int j = 0 ; j < excelCols.size() ; j++) {
						ColumnVO colVO = excelCols.get(j);
						String excelCol = colVO.getExcel_col();							
						if (colVO.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
							eh.recalculateCellFormula(excelCol, posicion);
						}
					}	
					
					eh.commitExcel();
					eh.closeExcel();					
					return 0;
				}
				catch (Exception e) {
					e.printStackTrace();
					return -1;
				}				
			}
		}
		
		/**
		 * Lists the sheet column identifiers in excelCols order; this list is the column set used
		 * when searching for the first empty row.
		 */
		private Vector<String> getColsExcel(ArrayList<ColumnVO> excelCols) {
			Vector<String> res = new Vector<String>();

			for(int i = 0 ; i < excelCols.size() ; i++) {
				res.add(
						excelCols.get(i).getExcel_col()
						);
			}

			return res;
		}		
	}
	
	
}

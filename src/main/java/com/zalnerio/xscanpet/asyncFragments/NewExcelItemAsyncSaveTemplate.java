/*
 * Saves one row into a template Excel file on a background thread, the same way as the plain file
 * save, with some differences. The search range is always the configured start and end rows. Only
 * columns not marked editable receive their values, and photo or draw files are copied between the
 * PHOTOS_ directories of the current file and the template. After commit the stored end row is set
 * to the row just written. The task reports its 0 or -1 code through the fragment's mCallbacks and
 * clears the running flag, as in the file save.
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

public class NewExcelItemAsyncSaveTemplate extends AsyncSaveFileFragmentBase {

	static class editItemSaveAsyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Weak reference so the fragment can be collected while the save runs; each use checks for
		 * null.
		 */
		private WeakReference<NewExcelItemAsyncSaveTemplate> fragment;		
		private Context appContext;
		private String fileName;
		private ArrayList<String> rowData;
		private ArrayList<ColumnVO> excelCols;
		private int posicion;
		private int mode;
		private boolean onResume;

		editItemSaveAsyncTask(NewExcelItemAsyncSaveTemplate fragment, Context appContext, String fileName, ArrayList<String> rowData, ArrayList<ColumnVO> excelCols, int posicion, int mode, boolean pOnResume) {
			super();
			this.fragment = new WeakReference<NewExcelItemAsyncSaveTemplate>(fragment);			
			this.appContext = appContext;
			this.fileName = fileName;
			this.rowData = rowData;
			this.excelCols = excelCols;
			this.posicion = posicion;
			this.mode = mode;
			this.onResume = pOnResume;

			// Running stays false until doInBackground sets it on the worker thread.
			NewExcelItemAsyncSaveTemplate asyncFragment = this.fragment.get();
			if (asyncFragment != null) {				
				asyncFragment.setIsRunning(false);
			}	

		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;			
			NewExcelItemAsyncSaveTemplate newExcelItemAsyncSaveTemplate = fragment.get();
			if (newExcelItemAsyncSaveTemplate != null) {				
				newExcelItemAsyncSaveTemplate.setIsRunning(true);
			}			

			try {
				ret = grabarExcel(this.appContext, this.fileName, this.rowData, this.excelCols, this.posicion, this.mode);
				return new Integer(ret);
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}

		@Override
		protected void onPostExecute(Integer ret) {
			NewExcelItemAsyncSaveTemplate newExcelItemAsyncSaveTemplate = fragment.get();
			if (newExcelItemAsyncSaveTemplate != null) {		
				if (newExcelItemAsyncSaveTemplate.mCallbacks != null) {
					// The listener receives the fragment's mID, the onResume flag given to
					// saveToFile, and the result code.
					newExcelItemAsyncSaveTemplate.mCallbacks.onPostExecute(newExcelItemAsyncSaveTemplate.mID, this.onResume, ret);
				}
				newExcelItemAsyncSaveTemplate.setIsRunning(false);
			} 
		}
		
		@Override
		protected void onCancelled() {		
			NewExcelItemAsyncSaveTemplate newExcelItemAsyncSaveTemplate = fragment.get();
			if (newExcelItemAsyncSaveTemplate != null) {
				newExcelItemAsyncSaveTemplate.setIsRunning(false);				
			}						
			// onPostExecute is not called after a cancel, so the context and row lists can be
			// released here.
			fragment = null;		
			appContext = null;			
			fileName = null;
			rowData = null;
			excelCols = null;
		}

		/**
		 * Returns 0 after closing, whether or not an empty row was found, and -1 when any
		 * exception occurs.
		 */
		private int grabarExcel(Context appContext, String fileName, ArrayList<String> rowData, ArrayList<ColumnVO> excelCols, int posicion, int mode) {
			ExcelHelper helper;
			try {
				helper = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
				// Example: start "2" and end "15" search rows 2 to 15; after a save at row 7 the
				// end becomes "7" for the next call.
				int filaFin = new Integer(AppConfig.getFilaFin(appContext)).intValue();
				int filaInicio = new Integer(AppConfig.getFilaInicio(appContext)).intValue();
				
				int ult_fila = helper.findFirstEmptyRow(filaInicio, filaFin, getColsExcel(excelCols), true, appContext.getApplicationContext());
				
				// A negative row means nothing is written or committed; the workbook is still
				// closed.
				if (ult_fila >= 0) {
					
					// Changes are directed to a file named with a "._" prefix before fileName.
					helper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
					if (AppConfig.getGestionarFilaTitulosColumnas(this.appContext)) {
						helper.syncHeader(new Integer(AppConfig.getFilaInicio(this.appContext)), excelCols);						
					}
						
					// rowData.get(k) needs one value per column; a shorter list throws and the
					// method returns -1.
					for (int k = 0; k < excelCols.size(); k++) {								
						ColumnVO colVO = excelCols.get(k);
						String excel_col = colVO.getExcel_col();
						
						String celda_val = rowData.get(k);
						
						// A null editable flag counts as not editable, so such columns are
						// written; editable columns are skipped here except for the formula step
						// below.
						if (colVO.getEditable()==null || !colVO.getEditable()) {							
							if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_number)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_autoincrement)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_autodecrement))
									 || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_5stars))) {
								helper.setCellValueNumber(celda_val, excel_col, ult_fila);
							} else if ((colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw))) && AppConfig.getSavePhotoAsLink(appContext)) {								
								helper.setCellValueImageFormula(celda_val, excel_col, ult_fila);
							} else if (!colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
								helper.setCellValueText(celda_val, excel_col, ult_fila);
							}
							
							//ficheros de fotos
							if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) || colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_draw))) {
								// Both paths sit under "scanpet/" and add "PHOTOS_" before the
								// template name and the current file name from AppConfig.
								String ficheroori = "scanpet/" + "PHOTOS_" + AppConfig.getFichPlantilla(appContext);								
								String fichnuevo = "scanpet/" + "PHOTOS_" + AppConfig.getFichActual(appContext);								
								
								try {
									// A failure creating the directory is ignored, and the copies
									// are still attempted.
									ExternalStoragePublicData.createDirectory(ficheroori);
								} catch (Exception e1) {
								}
								
								try {				
									// The photo named by the cell value is copied with the current
									// file's directory as the first argument and the template's as
									// the third; each copy has its own try, so a missing thumbnail
									// does not stop the main copy or the rest of the row.
									ExternalStoragePublicData.copyFileinExternalStorage(fichnuevo, celda_val, ficheroori, celda_val);
								} catch (Exception e) {	
									e.printStackTrace();
								}
								try {
									ExternalStoragePublicData.copyFileinExternalStorage(fichnuevo, "thumb_" + celda_val, ficheroori, "thumb_" + celda_val);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
							helper.setCellValueFormula(AppConfig.generateFormula(colVO.getDefault_value(), ult_fila), celda_val, excel_col, ult_fila);
						} 
					}
					// Runs after every cell of the row is set, so a formula that reads another
					// cell of the same row sees the new value.
					for (int k = 0; k < excelCols.size(); k++) {								
						ColumnVO colVO = excelCols.get(k);
						String excel_col = colVO.getExcel_col();
						
						if (colVO.getData_type().equals(appContext.getResources().getString(R.string.db_type_formula))) {
							helper.recalculateCellFormula(excel_col, ult_fila);
						}
					}
					
										
					helper.commitExcel();
					// Stored as a string, e.g. row 12 becomes "12", and read back as the end row
					// on the next save.
					AppConfig.setFilaFin(appContext, ult_fila+"");
					
					
					
				}								
				helper.closeExcel();	
				return 0;
			} catch (Exception e) {					
				e.printStackTrace();
			}
			return -1;
		}
		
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

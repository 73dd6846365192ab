/*
 * Loads the rows of a spreadsheet file on a background task and keeps only the rows that pass the
 * per-column filters held in AppConfig. loadExcelList starts an ActionAsyncTask. The task first
 * walks AppConfig.excelCols to number each column and to note which columns are numeric or formula
 * columns. It then opens the file through ExcelFactory and asks ExcelHelper for every row between
 * the configured start and end rows, passing an ExcelCondFuncClass as the row condition.
 * ExcelCondFuncClass checks each row column by column against AppConfig.rowCond and
 * AppConfig.colCond, and getReturnArguments packs the resulting list and the file name into a
 * Bundle.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Vector;

public class EditExcelAsync extends AsyncFragmentBase {
	public static final String FRAGMENT_ID = "FRAGMENT_EditExcelAsync";
	
	/**
	 * PAR_LIST and PAR_FILENAME are the Bundle keys under which getReturnArguments stores the
	 * loaded rows and the file name.
	 */
	public static final String PAR_LIST = "PAR_LIST";
	public static final String PAR_FILENAME = "PAR_FILENAME";

	public EditExcelAsync() {
		
	}

	/**
	 * Each call starts a new task. The file name is resolved inside the "scanpet" public storage
	 * folder, and the task keeps only the activity's application context.
	 */
	public void loadExcelList(String fileName, Activity activity) {
		(new ActionAsyncTask(this, fileName, activity)).execute();
	}
	
		
	private static class ActionAsyncTask extends ActionAsyncTaskBase {
		/**
		 * Holds the loaded rows. It is null after a failed load and an empty list after a
		 * successful load that found no rows.
		 */
		ArrayList<Vector> data = null;
		/**
		 * Holds the application context rather than the activity, so the task does not keep the
		 * activity alive. The weak reference can still be cleared before doInBackground reads it.
		 */
		WeakReference<Context> ctxAppRef = null;
		private String fileName;


		ActionAsyncTask(AsyncFragmentBase parent, String fileName, Activity activity) {
			super(parent);
			this.fileName = fileName;
			this.ctxAppRef = new WeakReference<Context>(activity.getApplicationContext());
			this.setIsRunning(false);
		}

		@Override
		protected void onCancelled () {
			super.onCancelled();
			// Drops the file name and the context reference once the task is cancelled, so a
			// cancelled task holds neither of them.
			fileName = null;
			ctxAppRef = null;
		}
		
		/**
		 * The list is stored as a Serializable and is null when the load failed.
		 */
		protected Bundle getReturnArguments() {
			Bundle res = new Bundle();
			res.putSerializable(PAR_LIST, data);
			res.putString(PAR_FILENAME, fileName);
			return res;
		}

		@Override
		protected Integer doInBackground(Void... nada) {
			this.setIsRunning(true);
			try {
				// An exception that escapes doAction is reported with the same -1 code as a failed
				// load.
				int result = doAction(this.ctxAppRef.get(), fileName);
				return new Integer(result);
			}
			catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}
		
		/**
		 * Returns 0 on success and -1 on failure, and sets data as a side effect. The first pass
		 * classifies the columns and the second pass reads the rows, so the numeric and formula
		 * information must be gathered before the read starts.
		 */
		private int doAction(Context ctx, String fileName) {
			ArrayList<ColumnVO> numericCols = new ArrayList<>();
			HashSet<String> numericColsSet = new HashSet<>();
			
			boolean formulas_activas = false;
			
			// The column pass has its own catch, so an error while classifying columns is only
			// logged. Loading then goes on with whatever numeric columns and formula flag were
			// gathered up to that point.
			try {
				if (AppConfig.excelCols==null && AppConfig.excelCols==null)
					AppConfig.createExcelCols(getActivity().getApplicationContext());
				
				// Writes each column's position into the shared ColumnVO objects, so order_column
				// equals the column's index in AppConfig.excelCols; for example, the third column
				// gets 2. Numeric columns are recorded both as objects and as a set of their sheet
				// column identifiers.
				ListIterator<ColumnVO> excelColsItera = AppConfig.excelCols.listIterator();
				int indice_col = 0;
				while(excelColsItera.hasNext()) {
					ColumnVO col = excelColsItera.next();
					col.setOrder_column(indice_col);
					if (AppConfig.isNumericDataType(ctx, col.getData_type())) {
						numericCols.add(col);
						numericColsSet.add(col.getExcel_col());
					}
					else if (col.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula))) {
						formulas_activas = true;
					}
					indice_col++;
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			ExcelHelper eh = null;

			try {			
					
				eh = (new ExcelFactory()).createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
					
				// Start and end rows come from the app settings. getColumnsCols lists the sheet
				// columns in AppConfig.excelCols order, so position i of each returned row lines
				// up with condition i in ExcelCondFuncClass.
				Integer filaFin = new Integer(AppConfig.getFilaFin(ctx));
				
				this.data = eh.getAllRowsWithData(new Integer(AppConfig.getFilaInicio(ctx))
									, filaFin
									, getColumnsCols()
									, new ExcelCondFuncClass(ctx)
									, ctx.getApplicationContext()
									, AppConfig.excelCols, numericCols, numericColsSet,
									formulas_activas, ctx.getResources().getString(R.string.db_type_formula));

				eh.closeExcel();

				// Replacing null with an empty list lets a load that found no rows be told apart
				// from a failure, which leaves data null and returns -1.
				if (this.data==null)
					this.data = new ArrayList<Vector>();
				
				return 0;
			}
			catch (OutOfMemoryError e) {
				this.data = null;
				try {
					eh.closeExcel();
				} catch (Exception e1) {

				}
				e.printStackTrace();
				return -1;
			}
			catch (Exception e) {
				this.data = null;
				try {
					eh.closeExcel();
				} catch (Exception e1) {
					
				}
				e.printStackTrace();
				return -1;						
			}
		}
		


		/**
		 * Returns the sheet column identifiers in list order, building AppConfig.excelCols first
		 * if it has not been built yet.
		 */
		private Vector getColumnsCols() {
			Vector res = new Vector();

			if (AppConfig.excelCols==null && AppConfig.excelCols==null)
				AppConfig.createExcelCols(getActivity().getApplicationContext());
		
			for (int indice_col = 0 ; indice_col < AppConfig.excelCols.size() ; indice_col++) {
				res.add(
						AppConfig.excelCols.get(indice_col).getExcel_col()
						);
			}						
			
			return res;
		}
		
		
		
		
	}
	
	/**
	 * Row filter used while reading the sheet. It holds its context weakly and reads the shared
	 * column, condition and operator lists from AppConfig by the same index.
	 */
	public static class ExcelCondFuncClass implements ExcelHelper.ExcelCond {
    	/**
    	 * Context handler
    	 */
		WeakReference<Context> ctxRef = null;


		
		public ExcelCondFuncClass(Context pCtx) {
			this.ctxRef = new WeakReference<Context>(pCtx);			
		}
		
		@Override
		public boolean cond(Vector row) {
			Context ctx;
			try {
				ctx = this.ctxRef.get();
				int numCond = AppConfig.excelCols.size();
				for (int i = 0 ; i < numCond ; i++) {
					if (AppConfig.rowCond.get(i)==null || 
							AppConfig.rowCond.get(i).trim().equals("")) {
						continue;  // nos saltamos el filtro porque no hay nada definido
					}
					
					String cellValue = (String)row.get(i);
					
					if (! this.cumpleCond( 
						AppConfig.excelCols.get(i),
						AppConfig.rowCond.get(i), 
						AppConfig.colCond.get(i), 
						cellValue) ) {
						return false;
					}					
				}
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}


		/**
		 * Picks the comparison from the column's data type. Date types are compared as dates;
		 * hour, text-like and checkbox types are compared as strings; number-like, formula and
		 * five-star types are compared as numbers. Any other type, or a missing context, gives
		 * false.
		 */
		private boolean cumpleCond(ColumnVO col_param, String castValue, String typeCond, String cellValue) {
			if (this.ctxRef==null) {
				return false;
			}

			Context ctx = this.ctxRef.get();
			if (ctx==null) {
				return false;
			}

			if (col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_date)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_date_now)))
	            return condFechas(ctx, castValue, typeCond, cellValue);
			else if (col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_hour)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_hour_now)))
					return condString(ctx, castValue, typeCond, cellValue);
			else if (col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_longitude)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_latitude)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_number)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_autoincrement)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_autodecrement)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_formula)))
					return condNumero(ctx, castValue, typeCond, cellValue);
			else if (col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_barcode)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_other_barcode)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_string_long)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_string)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_userID)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_deviceID)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_timestamp)) ||
					col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_list)) ||
                    col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_excellist)) ||
		            col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo)) ||
		            col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw)))
		            return condString(ctx, castValue, typeCond, cellValue);
		    else if (col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_checkbox)))
	            return condString(ctx, castValue, typeCond, cellValue);
		    else if (col_param.getData_type().equals(ctx.getResources().getString(R.string.db_type_5stars)))
		            return condNumero(ctx, castValue, typeCond, cellValue);

			return false;
		}

		/**
		 * Parses the filter value and the cell value with the app's date format. A null cell, a
		 * parse error or an operator not listed here gives false.
		 */
		private boolean condFechas(Context ctx, String castValue, String typeCond, String cellValue) {
	        if (cellValue==null) 
	            return false;
	        
	        try
	        {
	            Calendar cal = Calendar.getInstance();
	            
	            cal.setTime(AppConfig.getDateFormat(ctx).parse(castValue));
	            // Treats very small years as two-digit years; for example, a parsed year of 24
	            // becomes 2024, while 1999 is left as it is.
	            if (cal.get(Calendar.YEAR) < 500)						
	        		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+2000);
	            
	            Calendar cal_cellValue = Calendar.getInstance();
	            cal_cellValue.setTime(AppConfig.getDateFormat(ctx).parse(cellValue));
	            if (cal_cellValue.get(Calendar.YEAR) < 500)						
	        		cal_cellValue.set(Calendar.YEAR, cal_cellValue.get(Calendar.YEAR)+2000);

	            // iret compares the filter date with the cell date, so op_type_mayor is true when
	            // the cell date is later than the filter date. For example, a filter of 01/01/2024
	            // and a cell of 05/01/2024 give iret < 0.
	            int iret = cal.compareTo(cal_cellValue);
	            
	            if (typeCond.equals(ctx.getResources().getString(R.string.op_type_igual)))
	                return (iret == 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_distinto)))
	                return (iret != 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_mayor)))
	                return (iret < 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_mayorigual)))
	                return (iret <= 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_menor)))
	                return (iret > 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_menorigual)))
	                return (iret >= 0);
	            
	        }
	        catch (Exception e)
	        {
	            
	        }

	        return false;
	    }

	    private boolean condNumero(Context ctx, String castValue, String typeCond, String cellValue) {
	        if (cellValue==null) 
	            return false;

	        try
	        {
	            // A comma decimal separator is accepted; for example, "3,5" is parsed as 3.5.
	            // Unparsable text throws and the method returns false.
	            double campo = new Double(castValue.replace(',', '.'));
	            double soft = new Double(cellValue.replace(',', '.'));
	            // campo is the filter value and soft is the cell value, so op_type_menor is true
	            // when the cell is smaller; for example, filter 10 and cell 7 give 10 > 7, which
	            // is true.
	            if (typeCond.equals(ctx.getResources().getString(R.string.op_type_igual)))
	                return (campo == soft);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_distinto)))
	                return (campo != soft);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_mayor)))
	                return (campo < soft);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_mayorigual)))
	                return (campo <= soft);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_menor)))
	                return (campo > soft);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_menorigual)))
	                return (campo >= soft);
	        }
	        catch (Exception e)
	        {

	        }

	        return false;
	    }

	    private boolean condString(Context ctx, String castValue, String typeCond, String cellValue) {
	        if (cellValue==null) 
	            return false;

	        String campo = castValue;
	        String soft = cellValue;
	        try
	        {
	            // Both values are upper-cased with the resource locale, which makes the comparison
	            // case-insensitive. If that fails, the original case is kept.
	            campo = castValue.toUpperCase(ctx.getResources().getConfiguration().locale);
	            soft = cellValue.toUpperCase(ctx.getResources().getConfiguration().locale);
	        }
	        catch (Exception e)
	        {

	        }

	        try
	        {
	            // For equality and inequality, only the filter value is trimmed; the cell value is
	            // compared as it stands.
	            if (typeCond.equals(ctx.getResources().getString(R.string.op_type_igual)))
	                return (campo.trim().equals(soft)?true:false);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_distinto)))
	                return (!campo.trim().equals(soft));
	            
	            // Ordering is lexicographic after upper-casing. For example, a filter of "B" and a
	            // cell of "C" give ic < 0, so op_type_mayor is true.
	            int ic = campo.compareTo(soft);
	            
	            if (typeCond.equals(ctx.getResources().getString(R.string.op_type_mayor)))
	                return (ic < 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_mayorigual)))
	                return (ic <= 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_menor)))
	                return (ic > 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.op_type_menorigual)))
	                return (ic >= 0);
	            else if (typeCond.equals(ctx.getResources().getString(R.string.define_filter_contains)))
	            {
	                // True when the upper-cased cell text contains the upper-cased filter text
	                // anywhere.
	                return (soft.contains(campo));
	            }
	        }
	        catch (Exception e)
	        {

	        }

	        return false;
		}

		
	}	
}

/*
 * Rewrites the header row of two spreadsheet files in the scanpet storage folder. The two files
 * are handled one after the other in the background. Each is opened, edited into its "._"-prefixed
 * counterpart, has its header synced to the configured columns at the configured start row, then
 * committed and closed. The callback gets OK only when both files succeed, and receives an empty
 * bundle.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

public class ColumnEditFragmentAsyncSyncHeader extends AsyncFragmentBase    
{
	public static final String FRAGMENT_ID	= "FRAGMENT_ColumnEditFragmentAsyncSyncHeader";	
	public static final String PAR_RETCODE	= "PAR_RETCODE";
	
	public void doAction(String fileName1, String fileName2)
	{
		new ActionAsyncTask(this, fileName1, fileName2).execute();
	}
	
	private static class ActionAsyncTask extends ActionAsyncTaskBase 
	{
		private String fileName1;				
		private String fileName2;				
		
		ActionAsyncTask(AsyncFragmentBase fragment,
						String fileName1,
						String fileName2) 
		{
			super(fragment);
			
			this.fileName1 	= fileName1;
			this.fileName2 	= fileName2;

			setIsRunning(false);			
		}		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
	
			fileName1 	= null;			
			fileName2 	= null;			
		}
		
		
		@Override
		protected Bundle getReturnArguments()
		{
			Bundle returnArguments = super.getReturnArguments();
			return returnArguments;
		}		

		@Override
		protected Integer doInBackground(Void... params) 
		{
			setIsRunning(true);
			
			Integer ret;
			try 
			{
				int retCode = doAction(this.getAppContext(), fileName1, fileName2);
				ret = new Integer(retCode);
			}
			catch (Exception e) {
				ret = new Integer(AsyncFragmentBase.ERROR);
				e.printStackTrace();
			}				

			return ret;
		}		
		
		private int doAction(Context ctx, String fileName1, String fileName2) 
		{
			// Each file gets its own try block, so a failure on fileName1 still lets fileName2 be
			// processed. Only the result code shows that something failed, not which file.
			boolean error1=false, error2=false; 

			try
			{
				processFile (ctx, fileName1);
			}
			catch(Exception e)
			{
				error1 = true;
				e.printStackTrace();
			}
			
			try
			{
				processFile (ctx, fileName2);
			}
			catch(Exception e)
			{
				error2 = true;
				e.printStackTrace();
			}
			
			if (error1 || error2)
				return AsyncFragmentBase.ERROR;
			
			return AsyncFragmentBase.OK;
		}		

		private void processFile (Context ctx, String fileName) throws Exception
		{
			ExcelFactory   excelFactory	= new ExcelFactory();
			// Opens the source workbook from the scanpet folder. For example, "list.xls" is opened
			// there and edited into "._list.xls".
			ExcelHelper helper     	= excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));		

			helper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));		
			// The start row comes from AppConfig.getFilaInicio and the column list from
			// AppConfig.excelCols.
			helper.syncHeader (new Integer(AppConfig.getFilaInicio(ctx)),AppConfig.excelCols);
			// Commit comes before close. An exception at any earlier step skips both and is
			// reported through doAction.
			helper.commitExcel();
			helper.closeExcel();
		}
		
	}	
}

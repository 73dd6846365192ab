/*
 * Deletes one item's row from a spreadsheet in the scanpet folder in the background. It also
 * deletes the photo and drawing files the row refers to. When the file is the configured template,
 * the configured end row is lowered by one. The saved list positions are stepped back to the
 * previous item. The callback receives the item and the file name in its bundle, so the caller can
 * tell which deletion finished.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.cards.MyItemCardVO;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

public class DeleteExcelItemAsync extends AsyncFragmentBase   
{
	public static final String FRAGMENT_ID	= "FRAGMENT_deleteExcelItemAsync";	
	public static final String PAR_ITEMVO	= "PAR_ITEMVO";
	public static final String PAR_FILENAME	= "PAR_FILENAME";
	
	public void deleteExcelItem(String fileName, MyItemCardVO itemvo)
	{
		new ActionAsyncTask(this, fileName, itemvo).execute();
	}
	
	private static class ActionAsyncTask extends ActionAsyncTaskBase 
	{
		private String fileName;				
		private MyItemCardVO itemvo;
		
		ActionAsyncTask(AsyncFragmentBase fragment,
						String            fileName,
						MyItemCardVO itemvo) 
		{
			super(fragment);
			
			this.fileName	= fileName;
			this.itemvo 	= itemvo;

			setIsRunning(false);			
		}		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			fileName 	= null;			
			itemvo		= null;			
		}
		
		@Override
		protected Bundle getReturnArguments()
		{
			Bundle returnArguments = super.getReturnArguments();
			// Added on every completion, including ERROR. onCancelled clears both fields.
			returnArguments.putSerializable(PAR_ITEMVO, itemvo);
			returnArguments.putString(PAR_FILENAME, fileName);
			return returnArguments;
		}		

		@Override
		protected Integer doInBackground(Void... params) 
		{
			setIsRunning(true);
			
			Integer ret;
			try 
			{
				int retCode = doAction(this.getAppContext(), fileName, itemvo);
				ret = new Integer(retCode);
			}
			catch (Exception e) {
				ret = new Integer(AsyncFragmentBase.ERROR);
				e.printStackTrace();
			}				

			return ret;
		}		
		
		private int doAction(Context ctx, String fileName, MyItemCardVO itemvo) 
		{
			/* Row delete */
			try
			{			
				ExcelFactory   excelFactory	= new ExcelFactory();
				ExcelHelper helper     	= excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));		

				helper.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));		
				
				// The row is the item's posInFile plus one, so posInFile 4 targets row 5. Images
				// are deleted before the row because their names are read from that row's cells.
				deletePhotos(helper, itemvo.posInFile + 1, ctx);
				helper.deleteRow (itemvo.posInFile + 1);
								
				helper.commitExcel();
				helper.closeExcel();
				
				// Quito una fila al final de la plantilla
				if (AppConfig.getFichPlantilla(ctx) != null &&
					AppConfig.getFichPlantilla(ctx).equals(fileName))
				{		
					int newFileRowTo;
					
					newFileRowTo = (new Integer(AppConfig.getFilaFin(ctx)));				
						
					AppConfig.setFilaFin (ctx, 
										  (new Integer(newFileRowTo - 1)).toString());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return AsyncFragmentBase.ERROR;
			}
			
			// Reached only when the delete succeeded, since the catch returns ERROR. Both values
			// are clamped at 0. For example, posInCardList 0 gives -1, which becomes 0.
			AppConfig.lastListPosition = itemvo.posInCardList - 1;
			if (AppConfig.lastListPosition < 0)
				AppConfig.lastListPosition = 0;
			
			AppConfig.lastListIndex = itemvo.posInFile - 1;
			if (AppConfig.lastListIndex < 0)
				AppConfig.lastListIndex = 0;
			
			return AsyncFragmentBase.OK;
		}		

		private void deletePhotos(ExcelHelper helper, int excelRow, Context ctx)
		{
			ColumnVO   column;
			String cellValue;
			
			// Checks every configured column for the photo and draw types. Each cell read has its
			// own try block, so one bad cell does not stop the others.
			for (int i=0; i<AppConfig.excelCols.size(); i++)
			{
				column	= AppConfig.excelCols.get(i);
				
				if (column.getData_type().equals(ctx.getResources().getString(R.string.db_type_photo))==true)
				{
					try
					{
						cellValue = helper.getCellValue (column.getExcel_col(), 
														 excelRow, 
														 ctx.getApplicationContext());
						
						// Empty or whitespace-only cells name no file and are skipped.
						if (cellValue != null && cellValue.trim().equals("")==false)
							deleteImageFile(fileName, cellValue, ctx);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				if (column.getData_type().equals(ctx.getResources().getString(R.string.db_type_draw))==true)
				{
					try
					{
						cellValue = helper.getCellValue (column.getExcel_col(), 
														 excelRow, 
														 ctx.getApplicationContext());
						
						if (cellValue != null && cellValue.trim().equals("")==false)
							deleteDrawFile(fileName, cellValue, ctx);
					}
					catch( Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Returns false without deleting anything when external storage is unavailable or
		 * read-only. Images live in the folder "scanpet/PHOTOS_" plus the spreadsheet name.
		 */
		public boolean deleteImageFile(String fileName, String cellValue, Context ctx)
		{
			if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
					 ExternalStoragePublicData.isExternalStorageReadOnly())
				return false;			

			String      photoFileName = "scanpet/PHOTOS_" + fileName;

			if (cellValue != null && cellValue.trim().equals("") == false)
			{
				try 
				{
					// A failure deleting the main image is ignored, so the thumbnail is still
					// attempted.
					ExternalStoragePublicData.deleteFile(photoFileName, cellValue);					
				} 
				catch (Exception e) 
				{
				}					

				try 
				{
					// Only a failure deleting the "thumb_" copy makes this method return false.
					ExternalStoragePublicData.deleteFile(photoFileName, "thumb_" + cellValue);					
				} 
				catch (Exception e) 
				{
					return false;
				}		
			}
			
			return true;
		}
		
		
		/**
		 * Drawings have no thumbnail, so only the named file is deleted. Its errors are ignored
		 * and the method returns true.
		 */
		public boolean deleteDrawFile(String fileName, String cellValue, Context ctx)
		{
			if (!ExternalStoragePublicData.isExternalStorageAvailable() || 
					 ExternalStoragePublicData.isExternalStorageReadOnly())
			{
				return false;			
			}

			String      photoFileName = "scanpet/PHOTOS_" + fileName;

			if (cellValue != null && cellValue.trim().equals("") == false)
			{
				try 
				{
					ExternalStoragePublicData.deleteFile(photoFileName, cellValue);					
				} 
				catch (Exception e) 
				{
				}					
			}
			
			return true;
		}		
	}	
}

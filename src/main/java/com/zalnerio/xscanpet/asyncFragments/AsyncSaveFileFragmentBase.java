/*
 * Abstract fragment for saving data to a spreadsheet file. Its callback reports the file name, a
 * template flag and a size.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;

import com.zalnerio.xscanpet.database.ColumnVO;

import java.util.ArrayList;

public abstract class AsyncSaveFileFragmentBase extends AsyncFragmentBase
{
	public interface SaveExcelFileCallbacks 
	{
		void onPostExecute(String fileName, boolean plantillaApp, Integer size);
	}

	protected SaveExcelFileCallbacks mCallbacks;  

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        // The parent onAttach first casts the activity to AsyncFragmentCallbacks, so the activity
        // must implement both interfaces. This field hides the parent's mCallbacks.
        mCallbacks = (SaveExcelFileCallbacks) activity;
    }
    
    public abstract void saveToFile(Context ctx, 
			String 				fileName, 
			ArrayList<String> 	appData,
			ArrayList<ColumnVO> excelCols,
			int 				excelRowFrom,
			int 				excelRowTo,
			boolean 			plantillaApp);
}

/*
 * Runs CaptureActivity.handleDecodeInternally for a scan result inside a background task. The task
 * holds the activity weakly, turns any exception into ERROR and reports through the fragment's
 * callback. Its callback bundle stays empty.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.zxing.Result;
import com.zalnerio.xscanpet.CaptureActivity;

import java.lang.ref.WeakReference;

public class Capture_old_20_Async extends AsyncFragmentBase    
{
	public static final String FRAGMENT_ID	= "FRAGMENT_Capture_old_20_Async";	
	
	public void handleDecodeInternally(Context ctx, Activity act, Result result)
	{
		new ActionAsyncTask(this, act, result).execute();
	}
	
	private static class ActionAsyncTask extends ActionAsyncTaskBase 
	{
		/**
		 * Weak, so act.get() in doInBackground yields null if the activity was collected first.
		 */
		private WeakReference<Activity> act;
		private Result 	result;				
		
		ActionAsyncTask(AsyncFragmentBase fragment,
				Activity act,
				Result result) 
		{
			super(fragment);
			
			this.act 	= new WeakReference<Activity>(act);
			this.result = result;

			// Starts the fragment flagged as not running. doInBackground sets it to true.
			setIsRunning(false);			
		}		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
	
			act 	= null;
			result 	= null;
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
			try {
				int retCode;
				
				// getAppContext is read here but doAction does not use the context.
				retCode = doAction(this.getAppContext(), 
						   		   this.act.get(), 
						   		   this.result);
				
				ret = new Integer(retCode);
			}
			catch (Exception e) {
				e.printStackTrace();
				ret = new Integer(AsyncFragmentBase.ERROR);
			}				

			return ret;
		}		
		
		private int doAction(Context       ctx,
							 Activity      act,
							 Result	result) 
		{
			int retCode = AsyncFragmentBase.OK;

			try 
			{				
				// The three trailing arguments are always passed as null.
				CaptureActivity.handleDecodeInternally (act, result, null, null, null);
			}
			catch(Exception e)
			{
				retCode = AsyncFragmentBase.ERROR;
				e.printStackTrace();
			}
			
			return retCode ;			
		}		
	}	
}

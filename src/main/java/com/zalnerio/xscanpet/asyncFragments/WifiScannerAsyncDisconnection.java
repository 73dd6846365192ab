/*
 * Closes the current VNC connection on a background thread. On success it sets
 * AppConfig.wifiStatus to 0 and wifiCon to false and returns 0. If closing throws, it returns -1
 * and leaves both fields unchanged. The message under PAR_MSG is always no_connect.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;

public class WifiScannerAsyncDisconnection extends AsyncFragmentBase {
	
	public static final String PAR_MSG = "PAR_MSG";
	public static final String FRAGMENT_ID = "FRAGMENT_WifiScannerAsyncDisconnection";

	private static class ActionAsyncTask extends ActionAsyncTaskBase {
		private String retMsg;

		ActionAsyncTask(AsyncFragmentBase pFragment) {
			super(pFragment);
			// Running stays false until doInBackground starts on the worker thread.
			setIsRunning(false);
		}

		@Override
		protected void onCancelled() {		
			super.onCancelled();
		}
		
		@Override
		protected Bundle getReturnArguments() {
			Bundle ret = new Bundle();			
			ret.putString(PAR_MSG, retMsg);
			return ret;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;

			setIsRunning(true);
			
			try {
				ret = doAction(this.getAppContext());
				return new Integer(ret);
			} catch (Exception e) {				
				e.printStackTrace();
			}
			return new Integer(-1);
		}
				
		private int doAction(Context appContext) {
			// Set before closing, so the same message is returned on both success and failure.
			retMsg = appContext.getResources().getString(R.string.no_connect);

			//desconecta de VNC				
			try {
				VNCManager.closeConnection();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
	    	// Reached only after closeConnection returns without throwing.
	    	AppConfig.wifiStatus = 0;
	    	AppConfig.wifiCon = false;
			
			return 0;
			
		}
		
		
	}

	public void doAction() {
		new ActionAsyncTask(this).execute();
	}

}

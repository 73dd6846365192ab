/*
 * Uploads a file, and its photos depending on a photo mode, to Google Drive or Dropbox on a
 * background task. doAction starts an ActionAsyncTask that carries both cloud clients. The task
 * parses the photo mode and the action id from strings, calls GDriveFragmentHelper or
 * DropboxHelperV2, and keeps the text they return. getReturnArguments packs the file name, photo
 * mode, action id and that returned text under the PAR_ keys.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.Drive;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;

import java.lang.ref.WeakReference;

public class FileFragmentAsyncCloud extends AsyncFragmentBase {
	public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncCloud";
	
	public static final String PAR_FILENAME = "PAR_FILENAME";
	public static final String PAR_UPLOADPHOTOSMODE = "PAR_UPLOADPHOTOSMODE";
	public static final String PAR_RETMESSAGE = "PAR_RETMESSAGE";
	public static final String PAR_IDACTION = "PAR_IDACTION";

	public FileFragmentAsyncCloud() {
		
	}

	public void doAction(DbxClientV2 dropboxClient, Drive drive, String fileName, String uploadPhotosMode, String idAction) {
		(new ActionAsyncTask(dropboxClient, drive, this, fileName, uploadPhotosMode, idAction)).execute();
	}
	
	/**
	 * Forwards activity results to the FileFragment shown in content_frame. This needs mCallbacks
	 * to be an Activity and that fragment to be a FileFragment; otherwise the cast throws.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileFragment fragment = (FileFragment)((Activity)mCallbacks).getFragmentManager().findFragmentById(R.id.content_frame);
		fragment.onActivityResult(requestCode, resultCode, data);		
	}

			
	private static class ActionAsyncTask extends ActionAsyncTaskBase {
		private String fileName;
		private String uploadPhotosMode;
		private String idAction;
		private DbxClientV2 dropboxClient = null;
		private Drive mService = null;
		private String resultadoThread;
		/**
		 * Weak reference to the fragment, passed to the Google Drive helper. It may return null if
		 * the fragment has been collected.
		 */
		private WeakReference<AsyncFragmentBase> fragmentRef;
		

		ActionAsyncTask(DbxClientV2 dropboxClient, Drive mService, AsyncFragmentBase fragment, String fileName, String uploadPhotosMode, String idAction) {
			super(fragment);
			this.fileName = fileName;
			this.uploadPhotosMode = uploadPhotosMode;
			this.idAction = idAction;
			this.dropboxClient = dropboxClient;
			this.mService = mService;
			fragmentRef = new WeakReference<AsyncFragmentBase>(fragment);
			this.setIsRunning(false);
		}

		@Override
		protected void onCancelled () {
			super.onCancelled();
			fileName = null;
			uploadPhotosMode = null;
			idAction = null;
		}

		protected Bundle getReturnArguments() {
			Bundle res = new Bundle();
			res.putString(PAR_UPLOADPHOTOSMODE, uploadPhotosMode);
			res.putString(PAR_IDACTION, idAction);
			res.putString(PAR_FILENAME, fileName);
			res.putString(PAR_RETMESSAGE, resultadoThread);
			return res;
		}
		
		@Override
		protected Integer doInBackground(Void... nada) {
			this.setIsRunning(true);
			try {
				int result = doAction(this.getAppContext(), dropboxClient, mService, fileName, uploadPhotosMode, idAction);
				return new Integer(result);
			}
			catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}
		
		private int doAction(Context appContext, DbxClientV2 dropboxClient, Drive mService, String fileName, String uploadPhotosMode, String idAction) {
			this.resultadoThread = null;
			// Clears the shared static upload flags on FileFragment before starting either upload.
			FileFragment.uploadingDropbox = false;
			FileFragment.uploadingGDrive = false;
			try {
				// Non-numeric mode or id text throws and returns -1. Ids other than 1 or 2 return
				// 0 with resultadoThread left null.
				int nupM = new Integer(uploadPhotosMode);
				int nIdA = new Integer(idAction);
				// 2: Google Drive, 1: Dropbox
				if (nIdA == 2) {
		            resultadoThread = GDriveFragmentHelper.uploadFileAndPhotos(appContext, fragmentRef.get(), mService, fileName, nupM);
				}
				else if (nIdA == 1) {
		            resultadoThread = DropboxHelperV2.uploadFileAndPhotos(appContext, dropboxClient, fileName, nupM, null);
				}
				
				return 0;
			}
			catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}
}

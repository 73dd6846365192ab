/*
 * Performs Dropbox project-list actions (rename, two-step delete and fetching project info) on a
 * background task. doAction starts an ActionAsyncTask whose doInBackground dispatches on the
 * action id, and getReturnArguments returns the action id, both names and a message in a Bundle.
 * Deletion first inspects the project's downloaded config for a master password. Without one, or
 * without the file, it deletes at once and rewrites the action id to REFRESH_DROPBOX; with one, it
 * leaves deletion to a later DELETE_DROPBOX_STEP2 call.
 */
package com.zalnerio.xscanpet.projects;

import android.content.Context;
import android.os.Bundle;

import com.dropbox.core.v2.DbxClientV2;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.PreferencesSaveSettingsTool;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.ActionAsyncTaskBase;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class DropboxProjectsSelector_AsyncCloud extends AsyncFragmentBase {

	public static final String FRAGMENT_ID  = "DropboxProjectsSelector_AsyncCloud";
	
	//Action id
	public static final int DELETE_DROPBOX_STEP1 = 1;
	public static final int DELETE_DROPBOX_STEP2 = 2;
	public static final int RENAME_DROPBOX = 3;
	public static final int ACTIVATE_DROPBOX = 4;
	public static final int INFO_DROPBOX = 5;
	/**
	 * Only ever set as a result, by step one of a delete; doAction has no branch for it.
	 */
	public static final int REFRESH_DROPBOX = 6;
	
	public static final String PAR_IDACTION = "PAR_IDACTION"; 			//int
	public static final String PAR_NEWPROJECTNAME = "PAR_NEWPROJECTNAME"; 				//String
	public static final String PAR_PROJECTNAME = "PAR_PROJECTNAME"; 			//String
	public static final String PAR_RETMSG = "PAR_RETMSG"; 		//String

	public void doAction(DbxClientV2 dropboxClient, String projectName, String newProjectName, int idAction) {
        new ActionAsyncTask(dropboxClient, this, projectName, newProjectName, idAction).execute();
    }

	private static class ActionAsyncTask extends ActionAsyncTaskBase {

	    private String resultadoThread;
	    private DbxClientV2 mDropboxClient;
	    private String projectName;
	    private String newProjectName;
	    private int idAction;

		private WeakReference<AsyncFragmentBase> fragmentRef; 
		 
		ActionAsyncTask(DbxClientV2 mDropboxClient, AsyncFragmentBase drFragment, String projectName, String newProjectName, int idAction) {
			super(drFragment);
			this.projectName = projectName;
			this.newProjectName = newProjectName;
			this.idAction = idAction;
			this.mDropboxClient = mDropboxClient;
			
			fragmentRef = new WeakReference<AsyncFragmentBase>(drFragment);
			this.setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			// A Bundle built after cancellation therefore carries null names and action id -999,
			// which matches no action.
			super.onCancelled();
			this.projectName = null;
			this.newProjectName = null;
			this.idAction = -999;
		}

		@Override
		protected Bundle getReturnArguments() {
			Bundle mResultado = new Bundle();
			mResultado.putInt(PAR_IDACTION, idAction);
			mResultado.putString(PAR_PROJECTNAME, projectName);
			mResultado.putString(PAR_NEWPROJECTNAME, newProjectName);
			
			mResultado.putString(PAR_RETMSG, resultadoThread);
			return mResultado;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			this.setIsRunning(true);
			try {
				return new Integer(doAction(this.getAppContext(), mDropboxClient, projectName, newProjectName, idAction));
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}

		private int doAction(Context context, DbxClientV2 dropboxClient, String projectName,
				String newProjectName, int idAction) {
			// Resets the selector's static dropboxActionDone flag before any work.
			// ACTIVATE_DROPBOX does nothing here, and a failed rename returns -1 with
			// error_rename_filename; other actions return 0 even when they stored an error
			// message.
			resultadoThread = null;
			DropboxProjectsSelector.dropboxActionDone=false;

			try {
				if (idAction == ACTIVATE_DROPBOX) {
					;
				}else if (idAction == RENAME_DROPBOX) {
					try {
						DropboxHelperV2.renameFile(dropboxClient, projectName, newProjectName, "dropboxProjects");
						resultadoThread = null;
					} catch (Exception e) {
						resultadoThread = context.getResources().getString(R.string.error_rename_filename);
						return -1;
					}
				}else if (idAction == DELETE_DROPBOX_STEP1) {
					// A non-null message means step one either deleted the project itself or could
					// not read the config, so the action id becomes REFRESH_DROPBOX; a null
					// message keeps DELETE_DROPBOX_STEP1.
					resultadoThread = deleteProjectStep1(context, dropboxClient, projectName);
					
					if (resultadoThread!=null) //no tiene clave maestra o hubo error
						this.idAction=REFRESH_DROPBOX;
				}else if (idAction == DELETE_DROPBOX_STEP2) {
					resultadoThread = deleteProjectStep2(context, dropboxClient, projectName);
				}else if (idAction == INFO_DROPBOX) {
					// The download result code is ignored for INFO_DROPBOX.
					DropboxHelperV2.downloadConfigFileFromProject(context, dropboxClient, projectName, ".project.properties.xml");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return-1;
			}
			
			return 0;
		}
		
		private String deleteProjectStep2(Context context, DbxClientV2 dropboxClient, String projectName)
		{
			String elMensaje;
			
			//el borrado lo hacemos a lo bestia
			try
			{
				// Deletes the local mirror scanpet/dropboxProjects/<name> first and ignores its
				// failure, then deletes the remote folder. Only a remote failure produces
				// err_delete_file, and the returned text is never null.
				try {ExternalStoragePublicData.deleteDirAndSubDirs("scanpet/dropboxProjects", projectName);} catch (Exception e) {e.printStackTrace();}
				DropboxHelperV2.deleteProyectFolder(dropboxClient, projectName);
				elMensaje = String.format(context.getResources().getString(R.string.delete_file_ok), projectName);
			}catch (Exception e){
				elMensaje = String.format(context.getResources().getString(R.string.err_delete_file), projectName);
			}
			
			return elMensaje;
		}

		//devuelve el mensaje en caso de error o null || REFRESH si no hay que verificar nada
		private String deleteProjectStep1(Context context, DbxClientV2 dropboxClient, String projectname) //devuelve null si correcto
		{
			String elmensaje=null;
			
			String pathFichSesame = projectname + "/conf/" + ".project.properties.xml";
			// A negative code other than -2 or -3, such as -1, falls through with a null message
			// and no deletion.
			int resultadoUpload = DropboxHelperV2.downloadConfigFileFromProject(context, dropboxClient, projectname, ".project.properties.xml");
			
			if (resultadoUpload >= 0) { //Descargó el fichero de sesame
				try
				{
					String CARPETA_XML_PREF = "scanpet/dropboxProjects/"+projectname+"/conf";
					// Reads the downloaded copy from scanpet/dropboxProjects/<name>/conf. A blank
					// or missing master password deletes the project immediately, while a set one
					// returns null. Any read failure reports download_ko with a path such as
					// Farm/conf/.project.properties.xml.
					FileInputStream inSesamePrivate = new FileInputStream(ExternalStoragePublicData.getFile(CARPETA_XML_PREF, ".project.properties.xml"));

					String pwMaster = PreferencesSaveSettingsTool.getPwdMasterFromFromConfigFile(inSesamePrivate);
					
					if (pwMaster==null || pwMaster.trim().equals("")) {
						this.idAction=REFRESH_DROPBOX;
						elmensaje=deleteProjectStep2(context, dropboxClient, projectname);
						return elmensaje;
					}
				}catch (Exception e){
					elmensaje = String.format(context.getResources().getString(R.string.download_ko), pathFichSesame); 				
				}
			}
			else if (resultadoUpload == -3) //error iniciando sesion
				elmensaje = String.format(context.getResources().getString(R.string.download_ko), pathFichSesame); 				
			else if (resultadoUpload == -2) { //No existe el fichero
				this.idAction=REFRESH_DROPBOX;
				elmensaje = deleteProjectStep2(context, dropboxClient, projectname);
				return elmensaje;
			}
			return elmensaje;
		}
	}
}

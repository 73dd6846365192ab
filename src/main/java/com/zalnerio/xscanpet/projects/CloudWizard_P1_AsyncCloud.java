/*
 * Creates a new project's folder in Google Drive or Dropbox on a background task and, when asked
 * to copy, stages the active project's template file, data file and their photo folders locally
 * before uploading them. doAction starts an ActionAsyncTask, whose doInBackground dispatches on
 * the action id to one handler per service. The handler stores a user message in resultadoThread,
 * and getReturnArguments returns that message with the inputs in a Bundle keyed by the PAR_
 * constants. A failed copy removes the local staging folder, and the handler then removes the
 * remote project folder.
 */
package com.zalnerio.xscanpet.projects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.Drive;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.ActionAsyncTaskBase;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.ListIterator;

public class CloudWizard_P1_AsyncCloud extends AsyncFragmentBase {

	public static final String FRAGMENT_ID  = "FRAGMENT_CloudWizard_P1_AsyncCloud";

	//Action id
	public static final int ACTION_DROPBOX = 1;
	public static final int ACTION_GDRIVE = 2;
	
	/**
	 * Bundle keys filled by getReturnArguments; PAR_RETMSG holds null after success and a text
	 * from the string resources after a failure.
	 */
	public static final String PAR_IDACTION = "PAR_IDACTION"; 		//int
	public static final String PAR_PROJECTNAME = "PAR_PROJECTNAME"; 		//string
	public static final String PAR_PROJECTTYPE = "PAR_PROJECTTYPE"; 		//string
	public static final String PAR_PROJECTASCOPY = "PAR_PROJECTASCOPY"; 		//boolean
	public static final String PAR_RETMSG = "PAR_RETMSG"; 		//string

	public void doAction(DbxClientV2 dropboxClient, Drive mService, String newProjectName, String newProjectType, boolean nextButtonProjectAsCopy, int idAction) {
        new ActionAsyncTask(dropboxClient, mService, this, newProjectName, newProjectType, nextButtonProjectAsCopy, idAction).execute();
    }

	private static class ActionAsyncTask extends ActionAsyncTaskBase {

	    private String resultadoThread;
	    private DbxClientV2 dropboxClient;
	    private Drive mService;
	    private String projectName;
	    private String projectType;
	    private boolean projectAsCopy;
	    private int idAction;

		/**
		 * Held weakly so the task does not keep a destroyed fragment alive; get() may then return
		 * null, and that value is what the Drive upload receives.
		 */
		private WeakReference<AsyncFragmentBase> fragmentRef; 
		 
		ActionAsyncTask(DbxClientV2 dropboxClient, Drive mService, AsyncFragmentBase drFragment, String newProjectName, String newProjectType, boolean nextButtonProjectAsCopy, int idAction) {
			super(drFragment);
			this.projectName = newProjectName;
			this.projectType = newProjectType;
			this.projectAsCopy = nextButtonProjectAsCopy;
			this.idAction = idAction;
			this.dropboxClient = dropboxClient;
			this.mService = mService;
			
			fragmentRef = new WeakReference<AsyncFragmentBase>(drFragment);
			this.setIsRunning(false);
		}

		@Override
		protected void onCancelled() {
			// A Bundle built after cancellation therefore carries action id -999, which matches
			// neither action constant.
			super.onCancelled();
			this.projectName = null;
			this.projectType = null;
			this.projectAsCopy = false;
			this.idAction = -999;
		}

		@Override
		protected Bundle getReturnArguments() {
			Bundle mResultado = new Bundle();
			mResultado.putInt(PAR_IDACTION, idAction);
			mResultado.putString(PAR_PROJECTNAME, projectName);
			mResultado.putString(PAR_PROJECTTYPE, projectType);
			mResultado.putBoolean(PAR_PROJECTASCOPY, projectAsCopy);
			
			mResultado.putString(PAR_RETMSG, resultadoThread);
			return mResultado;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			this.setIsRunning(true);
			try {
				return new Integer(doAction(this.getAppContext(), dropboxClient, mService, projectName, projectType, projectAsCopy, idAction));
			} catch (Exception e) {
				e.printStackTrace();
				return new Integer(-1);
			}
		}

		/**
		 * Returns 0 whenever a handler finishes, even if it stored an error message, and -1 only
		 * when an exception escapes the handlers, so the outcome must be read from PAR_RETMSG
		 * rather than from this code.
		 */
		private int doAction(Context context, DbxClientV2 dropboxClient, Drive mService, 
				String projectName, String projectType, boolean projectAsCopy, int idAction) {
			resultadoThread = null;
			// Clears the wizard activity's static in-progress flags for both services before any
			// work starts.
			CloudWizard_P1_Activity.doingActionDropbox=false;
			CloudWizard_P1_Activity.doingActionGDrive=false;
			
			try {
				Integer elIdAction = new Integer(idAction);
				
				// Integer.equals against an autoboxed int compares values, so for id 1 or 2
				// exactly one handler runs; any other id leaves resultadoThread null and returns
				// 0.
				if (elIdAction.equals(ACTION_GDRIVE))
					resultadoThread=GDriveHandler(context, mService, projectName, projectType, projectAsCopy, elIdAction);										
				if (elIdAction.equals(ACTION_DROPBOX))
					resultadoThread=DropboxHandler(context, dropboxClient, projectName, projectType, projectAsCopy, elIdAction);										
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}

		private String GDriveHandler(Context context, Drive mService, String projectName, String projectType, boolean projectAsCopy, Integer elIdAction) {
			try
			{
				// A null result from createProjectFolder is a failure without an exception. A
				// negative copy result is turned into an exception so that one catch deletes the
				// partly filled remote folder and reports error_project_create; success returns
				// null.
				if (GDriveFragmentHelper.createProjectFolder(mService, projectName) == null) {
					resultadoThread = context.getResources().getString(R.string.error_project_create);
				}else {
					resultadoThread = null;
					if (projectAsCopy) {
						if (copyTemplateAndOutputFilesToCloud(context, null, mService, projectName) < 0) 
							throw new Exception();
					}
				}
			}catch(Exception e){
				try {
					GDriveFragmentHelper.deleteProyectFolder(mService, projectName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				resultadoThread = context.getResources().getString(R.string.error_project_create);
			}

			return resultadoThread;
		}

		private String DropboxHandler(Context context, DbxClientV2 dropboxClient, String projectName, String projectType, boolean projectAsCopy, Integer elIdAction) {
			try
			{
				// The parent folder is created before the nested project path. Any failure,
				// including either createFolder call, deletes the project folder and returns
				// error_project_create; otherwise the method returns null.
				DropboxHelperV2.createFolder(dropboxClient, "dropboxProjects"); //por si no existe
				DropboxHelperV2.createFolder(dropboxClient, "dropboxProjects/"+projectName);
				resultadoThread = null;

				if (projectAsCopy) {
					if (copyTemplateAndOutputFilesToCloud(context, dropboxClient, null, projectName) < 0) 
						throw new Exception();
				}
				
			}catch(Exception e){
				try {
					DropboxHelperV2.deleteProyectFolder(dropboxClient, projectName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				resultadoThread = context.getResources().getString(R.string.error_project_create);
			}

			return resultadoThread;
		}

		//copia a la carpeta de trabajo del proyecto activo Dropbox o GDrive
		private int copyTemplateAndOutputFilesToCloud(Context context, DbxClientV2 dropboxClient, Drive mService, String projectName)
		{
			int result = 0;
			String cloudBase=null;
			String sourceDir=null;
			
			// Drive takes precedence if both clients are set, but each handler passes null for the
			// other one. cloudBase is the local staging root that mirrors the cloud layout.
			if ( mService != null) {
				cloudBase="scanpet/driveProjects";
			}else if ( dropboxClient != null) {
				cloudBase="scanpet/dropboxProjects";
			}

			String elProyectoActualSegunFechaMasReciente = AppConfig.getFichActual(context);
			String laPlantillaActualSegunFechaMasReciente = AppConfig.getFichPlantilla(context);
			String elActualProyectoName=AppConfig.getProjectsActiveProjectName(context);

			// Example: projectName Farm with Drive gives targetDir scanpet/driveProjects/Farm,
			// with a conf folder created inside it.
			String targetDir = cloudBase +"/"+projectName; //carpeta raíz donde vamos a grabar el proyecto en Cloud
			
			//buscamos el directorio donde están ubicados los ficheros fuente
			if (AppConfig.isActiveProjectLocalProject(context))
				//vale con buscar en la carpeta raiz los xml
				sourceDir="scanpet";
			else {
				// A cloud-backed active project is read from its own local mirror, such as
				// scanpet/dropboxProjects/<active name>, while a local project's files sit
				// directly in scanpet.
				if (AppConfig.getProjectsActiveProjectCloudType(context).equals("DROPBOX"))
					sourceDir="scanpet/dropboxProjects/"+elActualProyectoName; //carpeta raiz donde tenemos el proyecto en Dropbox
				if (AppConfig.getProjectsActiveProjectCloudType(context).equals("GDRIVE"))
					sourceDir="scanpet/driveProjects/"+elActualProyectoName; //carpeta raiz donde tenemos el proyecto en GDrive
			}

			// Photos of a file live in a sibling folder named PHOTOS_ plus the file name; for
			// example, template t.xml uses PHOTOS_t.xml. Existence is checked once here and reused
			// as the 1/0 photo flag for the uploads.
			String subDir_OrigenFicherosFotosDeLaPlantilla 	= "PHOTOS_"+laPlantillaActualSegunFechaMasReciente;
			String subDir_OrigenFicherosFotosDelProyecto 	= "PHOTOS_"+elProyectoActualSegunFechaMasReciente;

			boolean hayFotosPlantilla = ExternalStoragePublicData.folderExists(sourceDir, subDir_OrigenFicherosFotosDeLaPlantilla);
			boolean hayFotosProyecto = ExternalStoragePublicData.folderExists(sourceDir, subDir_OrigenFicherosFotosDelProyecto);

			try
			{
				//creamos en local el proyecto en el cloudBase, y dentro la carpeta conf
				ExternalStoragePublicData.createDirectory(cloudBase);
				ExternalStoragePublicData.createDirectory(targetDir);
				ExternalStoragePublicData.createDirectory(targetDir +"/conf");

				//copiamos ambos en local en el projectoname
				ExternalStoragePublicData.copyFileinExternalStorage(sourceDir, laPlantillaActualSegunFechaMasReciente, targetDir ,laPlantillaActualSegunFechaMasReciente);
				ExternalStoragePublicData.copyFileinExternalStorage(sourceDir, elProyectoActualSegunFechaMasReciente, targetDir, elProyectoActualSegunFechaMasReciente);

				if (hayFotosPlantilla) 
					if (copyLocalPhotos(sourceDir, targetDir, subDir_OrigenFicherosFotosDeLaPlantilla) < 0)
						throw new Exception();
				if (hayFotosProyecto) 
					if (copyLocalPhotos(sourceDir, targetDir, subDir_OrigenFicherosFotosDelProyecto) < 0)
						throw new Exception();				

			}catch(Exception e){
				e.printStackTrace();
				try {
					ExternalStoragePublicData.deleteDirAndSubDirs(cloudBase, projectName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return -1;
			}

			//Subimos a GDrive
			try
			{
				// Uploads the template, then the project file, from the staging copy with each
				// one's photo flag. A negative result aborts the rest, and Dropbox uploads go into
				// dropboxProjects/<projectName>.
				if ( mService != null) {
					if (GDriveFragmentHelper.uploadProjectFileAndPhotos(context, fragmentRef.get(), null, mService, projectName, laPlantillaActualSegunFechaMasReciente, hayFotosPlantilla?1:0)<0) 
						throw new Exception(); 
					if (GDriveFragmentHelper.uploadProjectFileAndPhotos(context, fragmentRef.get(), null, mService, projectName, elProyectoActualSegunFechaMasReciente, hayFotosProyecto?1:0)<0) 
						throw new Exception();
				}
				
				//Subimos a Dropbox
				if ( dropboxClient != null) {
					String dropboxProjectName="dropboxProjects/"+projectName;
					if (DropboxHelperV2.uploadFileAndPhotosWithCode(context,dropboxClient, laPlantillaActualSegunFechaMasReciente, hayFotosPlantilla?1:0, dropboxProjectName)<0)
						throw new Exception();
					if (DropboxHelperV2.uploadFileAndPhotosWithCode(context,dropboxClient, elProyectoActualSegunFechaMasReciente, hayFotosProyecto?1:0, dropboxProjectName)<0)
						throw new Exception();
				}
			}catch(Exception e){
				// On upload failure the staging copy is deleted and -1 is returned; on success it
				// stays on local storage.
				e.printStackTrace();
				try {
					ExternalStoragePublicData.deleteDirAndSubDirs(cloudBase, projectName);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				result=-1;
			}
			return result;
		}

		/**
		 * Copies every listed file from sourceDir/subDir into targetDir/subDir under the same
		 * name, creating the target folder first. Any exception, including one from a null
		 * listing, returns -1 and leaves earlier copies in place.
		 */
		private int copyLocalPhotos(String sourceDir, String targetDir, String subDir_OrigenFicherosFotos)
		{
			String sourceDirFotos=sourceDir+"/"+subDir_OrigenFicherosFotos;
			String targetDirFotos=targetDir+"/"+subDir_OrigenFicherosFotos;
			try
			{
				ExternalStoragePublicData.createDirectory(targetDirFotos);

				List<String> mListado=null;
				mListado = ExternalStoragePublicData.getFilesInPath(sourceDirFotos, true);
				
				for (ListIterator<String> iter = mListado.listIterator(); iter.hasNext(); ) {
					String filename = iter.next();
					ExternalStoragePublicData.copyFileinExternalStorage(sourceDirFotos, filename, targetDirFotos, filename);
				}

			}catch(Exception e){
				e.printStackTrace();
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Forwards activity results to the host; the cast needs mCallbacks to be a
	 * CloudWizard_P1_Activity, or a ClassCastException is thrown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		((CloudWizard_P1_Activity) mCallbacks).onActivityResult(requestCode, resultCode, data);
	}

}

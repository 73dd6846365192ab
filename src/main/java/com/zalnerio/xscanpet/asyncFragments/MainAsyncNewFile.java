/*
 * Prepares the photos folder for a new spreadsheet on a background task. It creates
 * "scanpet/PHOTOS_" plus the file name and copies into it every file listed in the template's
 * photos folder. The template name comes from AppConfig.getFichPlantilla. The return value is 0 or
 * -1, and retCode goes into the return Bundle with the file name.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;

import java.util.ListIterator;

public class MainAsyncNewFile extends AsyncFragmentBase{
  public static final String FRAGMENT_ID = "FRAGMENT_MainAsyncNewFile";
  public static final String PAR_FILENAME = "PAR_FILENAME";
  public static final String PAR_RETCODE = "PAR_RETCODE";

  /**
   * These codes go into the Bundle under PAR_RETCODE.
   */
  public static final int RETCODE_OK = 0;
  public static final int RETCODE_ERROR_UNKOWN = -1;

  public void doAction(String fileName){
    new ActionAsyncTask(this, fileName).execute();
  }

  private static class ActionAsyncTask extends ActionAsyncTaskBase {

    private String fileName;
    private int retCode;

    ActionAsyncTask(AsyncFragmentBase fragment, String fileName) {
      super(fragment);
      this.fileName = fileName;
      retCode = RETCODE_ERROR_UNKOWN;
      setIsRunning(false);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      fileName = null;
    }

    @Override
    protected Bundle getReturnArguments(){
      Bundle args = new Bundle();
      args.putString(PAR_FILENAME, fileName);
      args.putInt(PAR_RETCODE, retCode);
      return args;
    }

    @Override
    protected Integer doInBackground(Void... params) {

      setIsRunning(true);
      try {

        int retCode = this.doAction(getAppContext(), fileName);

        return new Integer(retCode);

      } catch (Exception e){
        e.printStackTrace();
        return new Integer(-1);
      }
    }


    private int doAction(Context context, String fileName){
      try {

        // Both paths sit under "scanpet/"; for example, a new file "a.xls" gets
        // "scanpet/PHOTOS_a.xls".
        String name_template = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(context);
        String name_filenew = "scanpet/PHOTOS_" + fileName;


        // The folder is created before the listing, so it exists even when the template folder
        // holds no files.
        ExternalStoragePublicData.createDirectory(name_filenew);
        ListIterator<String> imageList = ExternalStoragePublicData.getFilesInPath(name_template, true).listIterator();
        while (imageList.hasNext()) {
          String asset = imageList.next();
          // Each listed file keeps its own name in the new folder.
          ExternalStoragePublicData.copyFileinExternalStorage(name_template, asset, name_filenew, asset);
        }

        this.fileName =fileName;
        retCode = RETCODE_OK;
        return 0;
      }catch (Exception e){
        e.printStackTrace();
        // A failure leaves any files copied so far in place and reports RETCODE_ERROR_UNKOWN, with
        // the name kept for the Bundle.
        this.fileName =fileName;
        retCode = RETCODE_ERROR_UNKOWN;
        return -1;
      }
    }
  }} // AsyncTask class

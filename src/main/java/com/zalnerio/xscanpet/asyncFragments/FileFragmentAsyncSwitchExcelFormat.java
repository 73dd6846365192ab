/*
 * Converts a format-2 spreadsheet in the "scanpet" folder into a new ".xls" file with the same
 * base name, on a background task. doAction opens the source through ExcelFactory and writes the
 * copy with ExcelHelper97 through TransformExcelFormat_XLSX_XLS. It then copies the source's
 * "PHOTOS_" folder to the new name. The detailed outcome goes into retCode, separate from the 0 or
 * -1 the task returns. On success fileName is switched to the new name, so the return Bundle names
 * the converted file.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.excel.ExcelHelper2007;
import com.zalnerio.xscanpet.excel.ExcelHelper97;
import com.zalnerio.xscanpet.excel.TransformExcelFormat_XLSX_XLS;

public class FileFragmentAsyncSwitchExcelFormat extends AsyncFragmentBase{
  public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncSwitchExcelFormat";
  public static final String PAR_FILENAME = "PAR_FILENAME";
  public static final String PAR_RETCODE = "PAR_RETCODE";

  /**
   * These codes go into the Bundle under PAR_RETCODE; the task's own return value is only 0 or -1.
   */
  public static final int RETCODE_OK = 0;
  public static final int RETCODE_NOT_AN_XLSX_FILE = -1;
  public static final int RETCODE_ERROR_UNKOWN = -2;
  public static final int RETCODE_ERROR_NOSPACE = -3;

  public void doAction(String fileName){
    new ActionAsyncTask(this, fileName).execute();
  }

  private static class ActionAsyncTask extends ActionAsyncTaskBase {

    private String fileName;
    private int retCode;

    ActionAsyncTask(AsyncFragmentBase fragment, String fileName) {
      super(fragment);
      this.fileName = fileName;
      // Starts as RETCODE_ERROR_UNKOWN, so a Bundle built before doAction finishes reports an
      // unknown error.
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

        // This local retCode shadows the field; doAction sets the field itself.
        int retCode = this.doAction(getAppContext(), fileName);

        return new Integer(retCode);

      } catch (Exception e){
        e.printStackTrace();
        return new Integer(-1);
      }

    }



    private int doAction(Context context, String pfileName) {

      String fileName = pfileName;


      try {

        // Only the format-2 branch appends ".xls" to this base name.
        String fileName_tmp = BasicStorage.FileNameWithoutExtension(fileName);

        ExcelHelper excelarchivo, excel97writer;
        ExcelFactory excelFactory;

        try {
          excelFactory = new ExcelFactory();
          excelarchivo = excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
        } catch (Exception e) {
          // A file the factory cannot open is reported with the same code as a file that is
          // already format 1.
          retCode = RETCODE_NOT_AN_XLSX_FILE;
          return -1;
        }

        int excelFormat = excelarchivo.getExcelFormat();
        if (excelFormat == 1) {
          retCode = RETCODE_NOT_AN_XLSX_FILE;
          return -1;
        }

        if (excelFormat == 2) {
          fileName_tmp = fileName_tmp + ".xls";

          excel97writer = new ExcelHelper97();
          // Any existing ".xls" file of that name goes through backupFileIfAlreadyExists before
          // createNewExcel writes there.
          BasicStorage.backupFileIfAlreadyExists("scanpet", fileName_tmp);
          excel97writer.createNewExcel(ExternalStoragePublicData.getFile("scanpet", fileName_tmp));

          // If the helper for format 2 is not an ExcelHelper2007, the cast throws and the outer
          // catch sets RETCODE_ERROR_UNKOWN.
          TransformExcelFormat_XLSX_XLS.transform_XLSX_XLS((ExcelHelper2007) excelarchivo, (ExcelHelper97) excel97writer, context);

          excelarchivo.closeExcel();

          excel97writer.closeWritableExcel();


        } else {
          retCode = RETCODE_ERROR_UNKOWN;
          return -1;
        }


        try {
          // Any exception here maps to RETCODE_ERROR_NOSPACE; the converted spreadsheet has
          // already been written by then.
          ExternalStoragePublicData.copyFolder("scanpet", "PHOTOS_" + fileName, "PHOTOS_" + fileName_tmp);
        } catch (Exception e) {
          retCode = RETCODE_ERROR_NOSPACE;
          return -1;
        }


        // The name is switched only after both the conversion and the photo copy have succeeded.
        this.fileName = fileName_tmp;
        retCode = RETCODE_OK;
        return 0;
      } catch(Exception e){
        e.printStackTrace();
        retCode = RETCODE_ERROR_UNKOWN;
        return -1;
      }

    }//private function

  }} // AsyncTask class

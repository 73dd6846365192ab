/*
 * Removes rows from a spreadsheet in the "scanpet" folder on a background task that doAction
 * starts. The task reads the shared column setup in AppConfig.excelCols and builds three lists
 * from it: all columns, editable columns and photo or drawing columns. It passes these lists, with
 * the configured start and end rows, to ExcelHelper.deleteRowsWithEmptyCol. Action 1 writes to a
 * new "_bis" file, copies the photos folder beside it and finishes with commitWithCopyExcel. Any
 * other action edits through a ".temp_" file and finishes with commitExcel. The result code is 0,
 * -1 or RETCODE_ERROR_NOSPACE, and the action id and file name go into the return Bundle.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.Vector;

public class FileFragmentAsyncDeleteUnchangedRows extends AsyncFragmentBase{
  public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncDeleteUnchangedRows";
  public static final String PAR_IDACTION = "PAR_IDACTION";
  public static final String PAR_FILENAME = "PAR_FILENAME";
  /**
   * Returned only when copying the photos folder throws, whatever the cause, so callers can tell
   * it apart from the general -1 failure.
   */
  public static final int RETCODE_ERROR_NOSPACE = -100;

  public void doAction(String fileName, int idAction){
    // Each call builds a new task; idAction 1 selects the "_bis" copy path and every other value
    // selects the ".temp_" path.
    new ActionAsyncTask(this, fileName, idAction).execute();
  }

  private static class ActionAsyncTask extends ActionAsyncTaskBase {

    private int idAction;
    private String fileName;

    ActionAsyncTask(AsyncFragmentBase fragment, String fileName, int idAction) {
      super(fragment);
      this.fileName = fileName;
      this.idAction = idAction;
      // The flag stays false until doInBackground starts and sets it to true.
      setIsRunning(false);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // A Bundle built after cancelling carries a null PAR_FILENAME, though PAR_IDACTION is still
      // set.
      fileName = null;
    }

    @Override
    protected Bundle getReturnArguments(){
      Bundle args = new Bundle();
      args.putInt(PAR_IDACTION, idAction);
      args.putString(PAR_FILENAME, fileName);
      return args;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      setIsRunning(true);
      try {
        // An exception that escapes doAction becomes the code -1 here instead of ending the task.
        int retCode = this.doAction(getAppContext(), fileName, idAction);
        return new Integer(retCode);
      } catch (Exception e){
        e.printStackTrace();
        return new Integer(-1);
      }
    }


    private int doAction(Context context, String fileName, int idAction){
      // The column getters below read AppConfig.excelCols, which a fresh process has not loaded yet
      if (AppConfig.excelCols == null) AppConfig.createExcelCols(context);

      // Writes the result to a "_bis" copy of the file and copies its photos folder
      if (idAction==1) {
        String filename_tmp;
        ExcelHelper excelarchivo;
        try {
          String filenameExtension;


          ExcelFactory excelFactory = new ExcelFactory();
          excelarchivo = excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));

          // The extension follows the format the helper reports: 1 gives "xls", 2 gives "xlsx",
          // and any other value leaves it empty so the name ends in a bare dot. For example, if
          // FileNameWithoutExtension returns "stock" for a format-2 file, the target becomes
          // "stock_bis.xlsx".
          if (excelarchivo.getExcelFormat() == 1){
            filenameExtension = "xls";
          }
          else{
            filenameExtension = "";
          }
          if (excelarchivo.getExcelFormat() == 2){
            filenameExtension = "xlsx";
          }

          filename_tmp = BasicStorage.FileNameWithoutExtension(fileName) + "_bis" + "." + filenameExtension;

          // This runs before editExcel names the target, so an earlier "_bis" file goes through
          // backupFileIfAlreadyExists first.
          BasicStorage.backupFileIfAlreadyExists("scanpet", filename_tmp);
          excelarchivo.editExcel(ExternalStoragePublicData.getFile("scanpet", filename_tmp));

          // The header is synced only when the column-title-row setting is on, using the
          // configured start row and the full column list.
          if (AppConfig.getGestionarFilaTitulosColumnas(context)){
            if (AppConfig.excelCols == null) AppConfig.createExcelCols(context);
            excelarchivo.syncHeader(new Integer(AppConfig.getFilaInicio(context)), AppConfig.excelCols);
          }


        }catch (Exception e){
          e.printStackTrace();
          // A failure while opening or preparing the copy returns before any photos folder is
          // copied.
          return -1;
        }

        try {
          // Photos sit in a folder named "PHOTOS_" plus the spreadsheet file name, so the new
          // "_bis" file needs its own copy under its own name.
          ExternalStoragePublicData.copyFolder("scanpet", "PHOTOS_" + fileName,"PHOTOS_" +  filename_tmp);
        }catch (Exception e){
          return RETCODE_ERROR_NOSPACE;
        }

        try {
          // The "_bis" name goes in here, while the ".temp_" path below passes the original
          // fileName.
          excelarchivo.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(context), filename_tmp,
                  new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)),
                  context.getApplicationContext());
          // A throw from the commit or the close still ends in -1.
          excelarchivo.commitWithCopyExcel();
          excelarchivo.closeExcel();
          return 0;
        }
        catch (Exception e){
          e.printStackTrace();
          return -1;
        }

      }
      else{

        try {
          String filenameExtension;
          ExcelHelper excelarchivo;


          ExcelFactory excelFactory = new ExcelFactory();
          excelarchivo = excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));

          if (excelarchivo.getExcelFormat() == 1){
            filenameExtension = "xls";
          }
          else{
            filenameExtension = "";
          }
          if (excelarchivo.getExcelFormat() == 2){
            filenameExtension = "xlsx";
          }


          // The ".temp_" prefix keeps this working file apart from the "_bis" copy; this path
          // makes no backup and copies no photos folder.
          String filename_tmp = ".temp_"+BasicStorage.FileNameWithoutExtension(fileName) + "_bis" + "." + filenameExtension;

          excelarchivo.editExcel(ExternalStoragePublicData.getFile("scanpet", filename_tmp));

          if (AppConfig.getGestionarFilaTitulosColumnas(context)){
            if (AppConfig.excelCols == null) AppConfig.createExcelCols(context);
            excelarchivo.syncHeader(new Integer(AppConfig.getFilaInicio(context)), AppConfig.excelCols);
          }

          excelarchivo.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(context), fileName,
                  new Integer(AppConfig.getFilaInicio(context)), new Integer(AppConfig.getFilaFin(context)),
                  context.getApplicationContext());
          excelarchivo.commitExcel();
          excelarchivo.closeExcel();
          return 0;
        }
        catch (Exception e){
          e.printStackTrace();
          return -1;
        }

      }
    }

    /**
     * Collects getExcel_col for every configured column in AppConfig.excelCols order; index i here
     * matches index i in getPhotosCols.
     */
    private Vector<String> getAllCols(){

      Vector<String> allcolsarray = new Vector<String>();
      for (int i=0; i<AppConfig.excelCols.size(); i++){
        allcolsarray.add(AppConfig.excelCols.get(i).getExcel_col());
      }
      return allcolsarray;
    }

    /**
     * Keeps only columns whose editable flag is non-null and true, so a null flag counts as not
     * editable. The list is compacted, so its indexes do not line up with getAllCols.
     */
    private Vector<String> getEditableCols(){
      Vector<String> editablecolsarray = new Vector<String>();

      for (int i=0; i<AppConfig.excelCols.size(); i++){
        if ((AppConfig.excelCols.get(i).getEditable()!=null) && (AppConfig.excelCols.get(i).getEditable())){
          editablecolsarray.add(AppConfig.excelCols.get(i).getExcel_col());
        }
      }


      return editablecolsarray;
    }

    /**
     * Fills one slot per configured column: the column for photo or drawing data types, null
     * otherwise. With columns "A", "B", "C" typed text, photo, number, the result is [null, "B",
     * null]. It returns null instead when excelCols is empty or when no slot is filled.
     */
    private Vector<String> getPhotosCols(Context context){
      Vector<String> photoscolsarray = new Vector<String>();

      for (int i=0; i<AppConfig.excelCols.size(); i++){
        if ((AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_photo)))
                ||
                (AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_draw)))){
          photoscolsarray.add(AppConfig.excelCols.get(i).getExcel_col());
        }
        else{
          photoscolsarray.add(null);
        }
      }
      if (photoscolsarray.size() == 0) return null;
      else{
        boolean hasPhotoCols = false;
        for (int i=0; i<photoscolsarray.size(); i++){
          if (photoscolsarray.get(i)!=null)hasPhotoCols = true;
        }
        if (!hasPhotoCols) return null;
      }
      return photoscolsarray;
    }
  }} // AsyncTask class

/*
 * Opens a spreadsheet in the "scanpet" folder on a background task to find the first and last rows
 * holding data in its non-editable columns. It reports that range, with the file name, in the
 * return Bundle. doAction returns OK_XLS or OK_XLSX as the result code, depending on the format,
 * or -1 when the file cannot be read. When the column-title-row setting is on, it also reopens the
 * file to sync its header through a "._" file and commitExcel.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.Vector;

public class FileFragmentAsyncSetTemplate extends AsyncFragmentBase{
  public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncSetTemplate";
  public static final String PAR_FILENAME = "PAR_FILENAME";
  public static final String PAR_POS_INI = "PAR_POS_INI";
  public static final String PAR_POS_FIN = "PAR_POS_FIN";

  /**
   * These are result codes from doAction: OK_XLS for format 1 and OK_XLSX for any other format.
   */
  public static final int OK_XLS = 0;
  public static final int OK_XLSX = 1;

  public void doAction(String fileName){
    new ActionAsyncTask(this, fileName).execute();
  }

  private static class ActionAsyncTask extends ActionAsyncTaskBase {

    private String fileName;
    /**
     * Holds the two row numbers returned by getInitialAndEndRowsWithData; it stays null until that
     * call succeeds.
     */
    private int[] pos = null;

    ActionAsyncTask(AsyncFragmentBase fragment, String fileName) {
      super(fragment);
      this.fileName = fileName;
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
      if (pos != null) {
        args.putInt(PAR_POS_INI, pos[0]);
        args.putInt(PAR_POS_FIN, pos[1]);
      }
      else{
        // Both positions are reported as -1 when no range was obtained, whether reading failed or
        // the call returned null.
        args.putInt(PAR_POS_INI, -1);
        args.putInt(PAR_POS_FIN, -1);
      }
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
      int formatExcel = OK_XLSX;
      // getNotEditableCols reads AppConfig.excelCols, which a fresh process has not loaded yet
      if (AppConfig.excelCols == null) AppConfig.createExcelCols(context);
      ExcelHelper excelPictures;

      try {
        ExcelFactory excelFactory = new ExcelFactory();
        excelPictures = excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
        pos = excelPictures.getInitialAndEndRowsWithData(getNotEditableCols(context), context.getApplicationContext());
        // Any format other than 1 counts as OK_XLSX.
        formatExcel = excelPictures.getExcelFormat() == 1 ? OK_XLS : OK_XLSX;
      }
      catch (Exception e){
        e.printStackTrace();
        return -1;
      }

      try {
        // Close errors on the reading helper are ignored, so they cannot change the result.
        excelPictures.closeExcel();
      }
      catch (Exception e){
      }

      try {
        // The header sync uses a fresh helper. Its failure is only logged and the format code is
        // still returned, since pos is already set.
        if (AppConfig.getGestionarFilaTitulosColumnas(context)){
          ExcelHelper excel;
          ExcelFactory excelFactory = new ExcelFactory();
          excel = excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));
          excel.editExcel(ExternalStoragePublicData.getFile("scanpet", "._" + fileName));
          if (AppConfig.excelCols == null) AppConfig.createExcelCols(context);
          excel.syncHeader(new Integer(AppConfig.getFilaInicio(context)), AppConfig.excelCols);
          excel.commitExcel();
          excel.closeExcel();
        }
        return formatExcel;
      }
      catch (Exception e){
        try{e.printStackTrace();}catch (Exception e2){}
        return formatExcel;
      }

    }

    /**
     * A null editable flag and a false flag both count as not editable; the columns keep
     * AppConfig.excelCols order.
     */
    private Vector<String> getNotEditableCols(Context oContext){
      Vector<String> notEditableColsVector = new Vector<String>();

      for (int iCount=0; iCount<AppConfig.excelCols.size(); iCount++){
        if ((AppConfig.excelCols.get(iCount).getEditable()==null) || ((AppConfig.excelCols.get(iCount).getEditable()!=null) && !AppConfig.excelCols.get(iCount).getEditable())){
          notEditableColsVector.add(AppConfig.excelCols.get(iCount).getExcel_col());
        }
      }

      return notEditableColsVector;
    }

  }} // AsyncTask class

/*
 * Reads one spreadsheet row from the "scanpet" folder into the shared list AppConfig.rowData on a
 * background task, one cell per column in AppConfig.excelCols order. The row is chosen by
 * itemvo.posInFile. The item and file name go into the return Bundle, and the result code is 0 or
 * -1.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.cards.MyItemCardVO;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.ArrayList;

public class LoadExcelItemAsync extends AsyncFragmentBase{
  public static final String FRAGMENT_ID = "FRAGMENT_loadExcelItemAsync";
  public static final String PAR_ITEMVO = "PAR_ITEMVO";
  public static final String PAR_FILENAME = "PAR_FILENAME";

  public void loadExcelItem(String fileName, MyItemCardVO itemvo){
    new ActionAsyncTask(this, fileName, itemvo).execute();
  }

  private static class ActionAsyncTask extends ActionAsyncTaskBase {

    private String fileName;
    private MyItemCardVO itemvo;

    ActionAsyncTask(AsyncFragmentBase fragment, String fileName,
                    MyItemCardVO itemvo) {
      super(fragment);
      this.fileName = fileName;
      this.itemvo = itemvo;
      setIsRunning(false);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      fileName = null;
      // The item is dropped as well as the name, so a Bundle built afterwards carries nulls for
      // both.
      itemvo = null;
    }

    @Override
    protected Bundle getReturnArguments(){
      Bundle args = new Bundle();
      args.putSerializable(PAR_ITEMVO, itemvo);
      args.putString(PAR_FILENAME, fileName);
      return args;
    }

    @Override
    protected Integer doInBackground(Void... params) {

      setIsRunning(true);
      try {

        int retCode = this.doAction(getAppContext(), fileName, itemvo);

        return new Integer(retCode);

      } catch (Exception e){
        e.printStackTrace();
        return new Integer(-1);
      }
    }

    private int doAction(Context context, String pfileName, MyItemCardVO itemvo){

      try {
        ExcelFactory oExcelFactory = new ExcelFactory();

        // AppConfig.excelCols must already be loaded, since this task makes no createExcelCols
        // call; a null list ends in the outer catch with -1.
        ExcelHelper excelfile = oExcelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", pfileName));

        // rowData is replaced before reading starts, so a failure partway through leaves a partial
        // row in the shared list.
        AppConfig.rowData = new ArrayList<String>();
        for (int iCount=0; iCount<AppConfig.excelCols.size(); iCount++){
          try {
            // The row passed is posInFile + 1, so posInFile 4 reads row 5 in getCellValue's
            // numbering.
            AppConfig.rowData.add(excelfile.getCellValue(AppConfig.excelCols.get(iCount).getExcel_col(),
                    itemvo.posInFile + 1, context.getApplicationContext()));
          }catch (Exception e){
            // A failing cell stores the text "null", which keeps rowData the same length as
            // excelCols.
            AppConfig.rowData.add("null");
            e.printStackTrace();
          }
        }
        excelfile.closeExcel();

        return 0;
      }catch (Exception e){
        e.printStackTrace();
        return -1;
      }


    }

  }} // AsyncTask class

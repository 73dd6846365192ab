/*
 * Exports a spreadsheet in the "scanpet" folder to a text file on a background task, through
 * ExcelHelper.writeToTextFile. doAction first walks AppConfig.excelCols. It numbers each column's
 * position, collects numeric columns into a list and a set of their getExcel_col values, and notes
 * whether any formula column exists. It then reads the export preferences from AppConfig: file
 * type, separator, header row and row range. The result code is 0 or -1, and the file name comes
 * back in the return Bundle.
 */
package com.zalnerio.xscanpet.asyncFragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Vector;

public class FileFragmentAsyncExportTXT extends AsyncFragmentBase{
  public static final String FRAGMENT_ID = "FRAGMENT_FileFragmentAsyncExportTXT";
  public static final String PAR_ITEMVO = "PAR_ITEMVO";
  public static final String PAR_FILENAME = "PAR_FILENAME";

  public void doAction(String fileName){
    // Each call builds a new task for the given spreadsheet name.
    new ActionAsyncTask(this, fileName).execute();
  }

  private static class ActionAsyncTask extends ActionAsyncTaskBase {

    private String fileName;

    ActionAsyncTask(AsyncFragmentBase fragment, String fileName) {
      super(fragment);
      this.fileName = fileName;
      setIsRunning(false);
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // A Bundle built after cancelling carries a null PAR_FILENAME.
      fileName = null;
    }

    @Override
    protected Bundle getReturnArguments(){
      Bundle args = new Bundle();
      args.putString(PAR_FILENAME, fileName);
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
      // The columns come from AppConfig.excelCols, which a fresh process has not loaded yet
      if (AppConfig.excelCols == null) AppConfig.createExcelCols(context);

      ArrayList<ColumnVO> numericDataTypeCols = new ArrayList<ColumnVO>();
      boolean hasFormulasCols = false;
      HashSet<String> numericDataTypeColsSet = new HashSet<String>();

      try {
        ListIterator<ColumnVO> iterColumnas = AppConfig.excelCols.listIterator();
        int count = 0;
        while (iterColumnas.hasNext()) {
          ColumnVO auxcolumnvo = iterColumnas.next();
          // The position number is written into the shared ColumnVO objects, so it stays on
          // AppConfig.excelCols after the export; for example, the third column gets 2.
          auxcolumnvo.setOrder_column(count);
          // A numeric column goes into both the list and the set. A column counts toward
          // hasFormulasCols only when it is not numeric, because of the else.
          if (AppConfig.isNumericDataType(context, auxcolumnvo.getData_type())) {
            numericDataTypeCols.add(auxcolumnvo);
            numericDataTypeColsSet.add(auxcolumnvo.getExcel_col());
          } else if (auxcolumnvo.getData_type().equals(context.getResources().getString(R.string.db_type_formula))) {
            hasFormulasCols = true;
          }
          count++;
        }
      }catch (Exception e){
        // A failure in this scan is only logged; the export goes on with whatever columns were
        // sorted before it.
        e.printStackTrace();
      }

      try {
        // The configured export type is appended directly to the base name, with no separator
        // added here.
        String filename_tmp = BasicStorage.FileNameWithoutExtension(fileName) + AppConfig.getExport2FileType(context);
        ExcelFactory excelFactory = new ExcelFactory();
        ExcelHelper excelarchivo = excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));

        BasicStorage.backupFileIfAlreadyExists("scanpet", filename_tmp);

        String myseparator = AppConfig.getExport2FileSeparator(context);
        // The separator falls back to ";" when unset. A value whose trimmed form matches the tab
        // or space resource label becomes a real tab or space character. Any other value is used
        // untrimmed.
        if (myseparator ==null) myseparator = ";";
        if (myseparator.trim().equals(context.getResources().getString(R.string.export2file_separator_tab))) myseparator = "\t";
        if (myseparator.trim().equals(context.getResources().getString(R.string.export2file_separator_space))) myseparator = " ";

        String myincludeheaderfile = AppConfig.getExport2FileFirstRow(context);
        // The header row is included only when the trimmed preference equals the
        // pref_default_email_file string; a null preference means no header.
        boolean includeheaderfile = ((myincludeheaderfile != null) && (myincludeheaderfile.trim().equals(context.getResources().getString(R.string.pref_default_email_file))));

        int maxfilas = (new Integer(AppConfig.getFilaFin(context)));

        // Column identifiers and names go in as parallel lists in excelCols order, together with
        // the row range and the numeric and formula data gathered above.
        excelarchivo.writeToTextFile(new Integer(AppConfig.getFilaInicio(context)), maxfilas, getColumnsCols(), getNamesCols(),
                filename_tmp, myseparator, includeheaderfile,
                context.getApplicationContext(), AppConfig.excelCols, numericDataTypeCols, numericDataTypeColsSet, hasFormulasCols,
                context.getResources().getString(R.string.db_type_formula));

        excelarchivo.closeExcel();

        return 0;
      }
      catch (Exception e){
        e.printStackTrace();
        return -1;
      }

    }

    /**
     * Entry i here and entry i in getNamesCols belong to the same column of AppConfig.excelCols.
     */
    private Vector getColumnsCols(){
      Vector columnscols = new Vector();
      for (int i=0; i<AppConfig.excelCols.size(); i++){
        columnscols.add(AppConfig.excelCols.get(i).getExcel_col());
      }
      return columnscols;
    }

    private Vector getNamesCols(){
      Vector namescols = new Vector();
      for (int i=0; i<AppConfig.excelCols.size(); i++){
        namescols.add(AppConfig.excelCols.get(i).getName_column());
      }
      return namescols;
    }

  }} // AsyncTask class

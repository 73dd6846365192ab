/*
 * Reads rows from a spreadsheet file in the "scanpet" folder on a background thread and returns
 * them as a list of row vectors. The start and end rows and the columns to read come from
 * AppConfig, and each row is kept only if ExcelCondFuncClass accepts it. ExcelCondFuncClass
 * applies the per-column condition and operator from AppConfig.rowCond and AppConfig.colCond,
 * choosing a date, numeric or text comparison by the column's data type. Any condition that cannot
 * be evaluated rejects the row.
 */
package com.zalnerio.xscanpet.asyncLoaders;

import android.content.Context;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class ExcelFileLoaderList extends AsyncLoaderListBase {
    /**
     * File name inside the "scanpet" folder; it is passed with that folder name to
     * ExternalStoragePublicData.getFile on each load.
     */
    String fileName = null;

    public ExcelFileLoaderList(Context ctx, String fileName) {
        super(ctx);
        this.fileName = fileName;
    }

    /**
     * Runs on the loader's background thread. It returns an empty list when the helper finds no
     * rows, and null when an exception or OutOfMemoryError is caught before the rows were
     * assigned.
     */
    @Override
    protected List getData() {

        ArrayList<Vector> mList = null;

        ExcelHelper eh = null;
        try {
            ExcelFactory excelHelperMaker = new ExcelFactory();

            eh = excelHelperMaker.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", fileName));

            // The end row and, two lines below, the start row are read from app settings at each
            // load, so a settings change takes effect on the next forced load.
            int filaFin = new Integer(AppConfig.getFilaFin(getContext().getApplicationContext()));

            mList = eh.getAllRowsWithData(
                    new Integer(AppConfig.getFilaInicio(getContext().getApplicationContext())),
                    filaFin,
                    this.getColumnsCols(),
                    new ExcelCondFuncClass(getContext().getApplicationContext()),
                    getContext().getApplicationContext(),
                    AppConfig.excelCols,
                    null, null, false, null);
            // The file is closed here on success; each catch block below closes it again on the
            // failure paths.
            eh.closeExcel();

            // Turns a null result from the helper into an empty list, so a successful read never
            // hands null to deliverResult.
            if (mList == null) {
                mList = new ArrayList<Vector>();
            }

        } catch (OutOfMemoryError oome) {
            // eh is still null if createExcelHelper itself failed, so any failure while closing is
            // swallowed here to let the stack trace below be printed.
            try {
                eh.closeExcel();
            } catch (Exception e) {
            }
            oome.printStackTrace();

        } catch (Exception e) {
            try {
                eh.closeExcel();
            } catch (Exception es) {
            }

            e.printStackTrace();
        }

        return mList;
    }

    /**
     * Left empty: with no observers, the base class reloads only when it holds no data or when
     * takeContentChanged reports a change.
     */
    @Override
    protected void registerObservers() {
    }

    @Override
    protected void unregisterObservers() {
    }

    /**
     * Left empty, so the base class's calls on cancel, reset or replacement release nothing.
     */
    @Override
    protected void releaseResources(List al) {
    }

    /**
     * Collects each configured column's excel_col value, in the same order as AppConfig.excelCols;
     * that order is also the index order cond uses on each row.
     */
    private Vector getColumnsCols() {
        Vector vRes = new Vector();

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            vRes.add(AppConfig.excelCols.get(i).getExcel_col());
        }

        return vRes;
    }

    /**
     * Row filter passed to getAllRowsWithData. It holds the context only weakly, and once that is
     * cleared every condition evaluates to false.
     */
    public static class ExcelCondFuncClass implements ExcelHelper.ExcelCond {
        WeakReference<Context> ctxRef;

        public ExcelCondFuncClass(Context ctx) {
            this.ctxRef = new WeakReference<Context>(ctx);
        }

        /**
         * Entry i of vecData is taken as the cell for excelCols entry i. A column whose rowCond is
         * null or blank is not checked, so a row with no conditions passes. The first column whose
         * condition fails rejects the row.
         */
        @Override
        public boolean cond(Vector vecData) {
            for (int i = 0; i < AppConfig.excelCols.size(); i++) {
                if ((AppConfig.rowCond.get(i) != null)
                    && (!AppConfig.rowCond.get(i).trim().equals("")) &&
                    (!cumpleCond(AppConfig.excelCols.get(i),
                        AppConfig.rowCond.get(i),
                        AppConfig.colCond.get(i),
                        (String) vecData.get(i)))) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Picks the comparison from the column's data type by matching it against string
         * resources. Date types use condFechas; hour, text-like and checkbox types use condString;
         * numeric, coordinate, auto-counter and 5stars types use condNumero. Any unmatched type
         * returns false, which rejects the row.
         */
        private boolean cumpleCond(ColumnVO cv, String rowCond,
            String colCond, String cell) {
            boolean funcRes = false;

            if (ctxRef == null) {
                return false;
            }
            Context ctx = ctxRef.get();
            if (ctx == null) {
                return false;
            }

            if (cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_date))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_date_now))) {
                return condFechas(ctx, rowCond, colCond, cell);
            } else if (cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_hour))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_hour_now))) {
                return condString(ctx, rowCond, colCond, cell);
            } else if (cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_longitude))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_latitude))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_number))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_autoincrement))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_autodecrement))) {
                return condNumero(ctx, rowCond, colCond, cell);
            } else if (cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_barcode))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_other_barcode))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_string_long))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_string))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_userID))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_deviceID))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_timestamp))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_list))
                || cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_excellist))) {
                return condString(ctx, rowCond, colCond, cell);
            } else if (cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_checkbox))) {
                return condString(ctx, rowCond, colCond, cell);
            } else if (cv.getData_type().equals(ctx.getResources().getString(R.string.db_type_5stars))) {
                return condNumero(ctx, rowCond, colCond, cell);
            }

            return funcRes;
        }

        /**
         * Parses both the condition and the cell with AppConfig's date format, so a parse error, a
         * null cell or a null operator ends in false. With result = condition compared to cell,
         * op_type_mayor accepts when the condition date is before the cell date, and op_type_menor
         * when it is after. An unmatched operator also yields false.
         */
        private boolean condFechas(Context ctx, String rowCond, String colCond,
            String cell) {
            boolean funcRes = false;

            try {
                if (cell == null) {
                    funcRes = false;
                } else {
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(AppConfig.getDateFormat(ctx).parse(rowCond));
                    // Two-digit years are taken as 20xx
                    if (c1.get(Calendar.YEAR) < 500) {
                        c1.set(Calendar.YEAR, c1.get(Calendar.YEAR) + 2000);
                    }
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(AppConfig.getDateFormat(ctx).parse(cell));
                    if (c2.get(Calendar.YEAR) < 500) {
                        c2.set(Calendar.YEAR, c2.get(Calendar.YEAR) + 2000);
                    }

                    int result = c1.compareTo(c2);

                    if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_igual))) {
                        funcRes = (result == 0);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_distinto))) {
                        funcRes = (result != 0);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_mayor))) {
                        funcRes = (result < 0);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_mayorigual))) {
                        funcRes = (result <= 0);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_menor))) {
                        funcRes = (result > 0);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_menorigual))) {
                        funcRes = (result >= 0);
                    }
                }
            } catch (Exception e) {
                funcRes = false;
            }

            return funcRes;
        }

        /**
         * Compares the condition and the cell as text. A null cell gives false, and so does a null
         * condition, because the trim call below throws and the outer catch handles it.
         */
        private boolean condString(Context ctx, String rowCond, String colCond,
            String cell) {
            boolean funcRes = false;
            
            try {
                if (cell == null) {
                    funcRes = false;
                } else {
                    // Case-insensitive comparison
                    try {
                        // Both strings are upper-cased with the device's current locale, so "abc"
                        // matches a cell "ABC". If this fails, the values are left unchanged.
                        String cellMayus = cell.toUpperCase(ctx.getResources()
                                                               .getConfiguration().locale);
                        String rowCondMayus = rowCond.toUpperCase(ctx.getResources()
                                                                     .getConfiguration().locale);
                        cell = cellMayus;
                        rowCond = rowCondMayus;
                    } catch (Exception e) {
                    }

                    if (colCond.equals(ctx.getResources()
                                  .getString(R.string.op_type_igual))) {
                        // Only the condition is trimmed, not the cell: a condition " ABC " matches
                        // the cell "ABC", but a cell "ABC " does not match.
                        if (rowCond.trim().equals(cell)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else if (colCond.equals(ctx.getResources()
                                   .getString(R.string.op_type_distinto))) {
                        funcRes = (!rowCond.trim().equals(cell));
                    } else {
                        // Ordering is lexicographic on the untrimmed condition. For example,
                        // condition "10" against cell "9" gives a negative result, so
                        // op_type_mayor accepts that row.
                        int result = rowCond.compareTo(cell);

                        if (colCond.equals(ctx.getResources()
                                   .getString(R.string.op_type_mayor))) {
                            funcRes = (result < 0);
                        } else if (colCond.equals(ctx.getResources()
                                       .getString(R.string.op_type_mayorigual))) {
                            funcRes = (result <= 0);
                        } else if (colCond.equals(ctx.getResources()
                                       .getString(R.string.op_type_menor))) {
                            funcRes = (result > 0);
                        } else if (colCond.equals(ctx.getResources()
                                       .getString(
                                R.string.op_type_menorigual))) {
                            funcRes = (result >= 0);
                        } else if (colCond.equals(ctx.getResources()
                                       .getString(R.string.define_filter_contains))) {
                            // Contains-matching looks for the whole untrimmed condition inside the
                            // upper-cased cell. Operators that match no branch leave the result
                            // false.
                            if (cell.contains(rowCond)) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                funcRes = false;
            }

            return funcRes;
        }

        /**
         * Commas are turned into dots before parsing, so "3,5" is read as 3.5. Text that is not a
         * number, or a null condition, lands in the catch and gives false. Equality is exact
         * double comparison, and op_type_mayor accepts when the condition is below the cell value,
         * for example condition 5 and cell 7.
         */
        private boolean condNumero(Context ctx, String rowCond, String colCond,
            String cell) {
            boolean funcRes = false;

            try {
                if (cell == null) {
                    funcRes = false;
                } else {
                    double rowCondAux = new Double(rowCond.replace(',', '.'));
                    double cellAux = new Double(cell.replace(',', '.'));

                    if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_igual))) {
                        funcRes = (rowCondAux == cellAux);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_distinto))) {
                        funcRes = (rowCondAux != cellAux);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_mayor))) {
                        funcRes = (rowCondAux < cellAux);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_mayorigual))) {
                        funcRes = (rowCondAux <= cellAux);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(R.string.op_type_menor))) {
                        funcRes = (rowCondAux > cellAux);
                    } else if (colCond.equals(ctx.getResources()
                                .getString(
                            R.string.op_type_menorigual))) {
                        funcRes = (rowCondAux >= cellAux);
                    }
                }
            } catch (Exception e) {
                funcRes = false;
            }

            return funcRes;
        }
    }

    /**
     * Keeps the context, the file name and a card adapter. The context and adapter are held
     * through weak references, so this object does not keep them alive.
     */
    public static class CreateCardFromExcelData {
        WeakReference<Context> ctxRef;
        WeakReference<CardArrayAdapter> adapterRef;
        String fileName;

        public CreateCardFromExcelData(Context context, String fileName, CardArrayAdapter adapter) {
            this.ctxRef = new WeakReference<Context>(context);
            this.adapterRef = new WeakReference<CardArrayAdapter>(adapter);

            this.fileName = fileName;
        }
    }
}

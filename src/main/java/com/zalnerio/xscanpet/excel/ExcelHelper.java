/*
 * Abstract spreadsheet access layer: subclasses open, read, write and commit a workbook, and the
 * concrete methods here build row scans on top of reloadExcel and getRowValues. The scans turn
 * one-based row numbers from callers into zero-based indexes for getRowValues and stop at a fixed
 * cap of 65535 rows. From those rows they find the first empty row, find the range of rows holding
 * data, collect filtered and visible-only rows, or export rows as delimited text. Helpers map
 * column letters to indexes, pick a charset name by language, pull a trailing number out of text,
 * rewrite the header row and delete photo files with their thumbnails.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public abstract class ExcelHelper {
    /**
     * Matches the span col2Int can map: A–Z gives 26 columns, plus AA–AZ, BA–BZ and CA–CZ gives 3
     * × 26 more, so 26 + 78 = 104.
     */
    public final static int MAX_SUPPORTED_COLS = 104;

    public final static int EXCEL_FORMAT_XLS = 1;
    public final static int EXCEL_FORMAT_XLSX = 2;

    /**
     * Charset names returned by getEncoding.
     */
    protected final static String UTF_8 = "UTF-8";
    protected final static String ISO_8859_15 = "ISO-8859-15";

    public ExcelHelper() throws Exception {
    }

    abstract public void initExcelHelper(File excelFile) throws Exception;
    abstract public void initExcelHelper(File excelFile, int format) throws Exception;
    abstract public int getExcelFormat();

    abstract public void openExcel(File excelFile, int sheetNumber) throws Exception;
    /**
     * Passes sheet number 1 when the caller gives no sheet.
     */
    public void openExcel(File excelFile) throws Exception {
        openExcel(excelFile, 1);
    }
    /**
     * findFirstEmptyRow, getAllRowsWithData and writeToTextFile call this before they read any
     * rows.
     */
    abstract public void reloadExcel() throws Exception;
    abstract public void closeExcel();
    abstract public void editExcel(File excelFile) throws Exception;
    abstract public void createNewExcel(File excelFile) throws Exception;
    abstract public void commitExcel() throws Exception;
    abstract public void commitWithCopyExcel() throws Exception;
    abstract public void commitCopy() throws Exception;
    abstract public void closeWritableExcel() throws Exception;


    abstract public ArrayList<String> getExcelList(Context context) throws Exception;

    /**
     * The scanning methods here call this with zero-based row indexes. They treat the result as a
     * Vector of String, and getAllRowsWithData reads it by position in AppConfig.excelCols.
     */
    abstract public Vector getRowValues(Vector<String> vecCols, int numRow, Context context);
    abstract public Vector getRowValuesCopySheet(Vector<String> vecCols, int numRow, Context context);

    abstract public void createHeader(ArrayList<ColumnVO> columnsMd)
            throws Exception;

    abstract public void setCellValueText(String nombreColumna, int numFilaEn1, int numColumnaEn1) throws Exception;

    abstract public void setCellValueText(String texto, String nombreColumna, int fila) throws Exception;

    abstract public void setCellValueNumber(String nombreColumna, int numFilaEn1, int numColumnaEn1) throws Exception;

    abstract public void setCellValueNumber(String nombreColumna, String numero, int fila) throws Exception;

    abstract public void setCellValueFormula(String nombreColumna, String numero, int fila, int numColumnaEn1) throws Exception;

    abstract public void setCellValueFormula(String excelSheetName, String nombreColumna, String numero, int fila) throws Exception;


    abstract public void recalculateCellFormula(String nombreColumna, int numFilaEn1) throws Exception;

    abstract public void recalculateCellFormula(int numFilaEn1, int numColumnaEn1) throws Exception;


    abstract public void setCellValueImageFormula(String nombreColumna, int numFilaEn1, int numColumnaEn1) throws Exception;

    abstract public void setCellValueImageFormula(String nombreColumna, String formula, int fila) throws Exception;

    abstract public String getCellValue(String col, int numRow, Context context) throws Exception;

    abstract public String getCellValue(int numRow, int numColumn, Context context) throws Exception;

    abstract public String getCellFormula(int numRow, int numColumn, Context context) throws Exception;

    abstract public int findCellUntilEmpty(String nombreColumna, String textoAntes, int filaInicio, int filaFinal) throws Exception;

    //devuelve la primera fila vacia (en base 1) o -1 si hay error
    public int findFirstEmptyRow(int initialRow, int numInicialDeUnoOnAnnio, Vector<String> vecCols, boolean direccionAbajo, Context context) throws Exception {
        // Moves the one-based start row and lower limit to zero-based indexes. Each return adds 1
        // or 2 to go back to one-based numbers.
        int fila = numInicialDeUnoOnAnnio - 1;
        int filaMinima = initialRow - 1;
        try {
            // An exception from the reload, or from any row read below, ends in the empty catch,
            // and the method then returns -1.
            reloadExcel();
            // Downward mode with a blank start row walks back up to the row just after the last
            // row with data. For example, a start of 10 (index 9) that is blank, with data at
            // index 6, returns 8.
            if (direccionAbajo) {
                //si la fila ya esta vacia subimos hasta la ultima con datos
                if (valuesIsBlank(getRowValues(vecCols, fila, context))) {
                    for (fila = fila - 1; fila >= filaMinima; fila--) {
                        if (!valuesIsBlank(getRowValues(vecCols, fila, context))) {
                            return fila + 2;
                        }
                    }
                    // No data at or above the lower limit, so the lower limit itself (initialRow)
                    // is the first empty row.
                    return filaMinima + 1;
                }
            }
            // Runs when the start row has data or the mode is not downward: it scans forward to
            // the first blank row. If no blank row appears before the cap, it falls through to -1.
            for (; fila < 65535; fila++) {
                if (valuesIsBlank(getRowValues(vecCols, fila, context))) {
                    return fila + 1;
                }
            }
        } catch (Exception ex) {

        }
        return -1;
    }

    /**
     * Reads rows without calling reloadExcel first. Returns {-1, -1} when no row has every column
     * filled.
     */
    public int[] getInitialAndEndRowsWithData(Vector vecCols, Context context) {
        int colR[] = {-1, -1};
        for (int row = 0; row < 65535; row++) {
            // The first row with every requested value non-blank marks the start. colR[0] holds
            // that row as a one-based number, which is also the zero-based index of the next row.
            if (allValuesNotBlank(getRowValues(vecCols, row, context))) {
                colR[0] = row + 1;
                break;
            }
        }

        if (colR[0] < 0) {
            return colR;
        }

        // Finds the first blank row after the fully filled one. Its zero-based index equals the
        // one-based number of the last data row, and the start moves one row past the filled row.
        // For example, a filled row at index 2 and a blank at index 8 give {4, 8}. A blank at
        // index 3 gives {4, 3}, clamped to {4, 4}.
        for (int row = colR[0]; row < 65535; row++) {
            if (valuesIsBlank(getRowValues(vecCols, row, context))) {
                colR[1] = row;
                colR[0] += 1;
                if (colR[1] < colR[0]) {
                    colR[1] = colR[0];
                }
                break;
            }
        }

        // If no blank row follows before the cap, colR[1] stays -1 and colR[0] is not advanced.
        return colR;
    }


    /**
     * Returns one Vector per matching row. Position 0 holds the zero-based row index as text,
     * followed by the values of the visible columns only.
     */
    public ArrayList<Vector> getAllRowsWithData(int initialRow, int endRow, Vector vecCols,
                                                ExcelCond excelCond, Context context,
                                                ArrayList<ColumnVO> currentExcel,
                                                ArrayList<ColumnVO> currentExcelMd,
                                                HashSet<String> usedFormulas,
                                                boolean isCopiedSheet, String COPIAR_HOJA) throws Exception {


        ArrayList<Vector> allRowsWithData = new ArrayList<Vector>();

        // Both bounds arrive one-based and are clamped to index 0. Blank rows at or before index
        // endRow - 1 are skipped, and the first blank row past it ends the scan. For example,
        // initialRow 1 and endRow 5 skip blanks at indexes 0–4 and stop at a blank at index 5 or
        // later.
        int fila = initialRow -1;
        int contFilasVacias = endRow -1;

        if (fila < 0) {
            fila = 0;
        }
        if (contFilasVacias < 0) {
            contFilasVacias = 0;
        }

        reloadExcel();
        for (fila = fila; fila < 65535; fila++) {

            Vector rowValues = getRowValues(vecCols, fila, context);
            // For a copied sheet, every column whose data type equals COPIAR_HOJA has its value
            // recomputed by AppConfig.calculateFormulaValue. The result is written at the same
            // index, so rowValues must have an entry at each such column position.
            if (isCopiedSheet) {

                int size = currentExcel.size();

                for (int columna = 0; columna < size; columna++) {
                    ColumnVO c = currentExcel.get(columna);

                    //solo buscamos el tipo seteado
                    if (!c.getData_type().equals(COPIAR_HOJA)) {
                        continue;
                    }

                    //aplicamos la formula
                    String strValue = AppConfig.calculateFormulaValue(c, rowValues, currentExcelMd, usedFormulas, context);
                    rowValues.set(columna, strValue);
                }
            }

            // The blank test runs after the formulas, so computed values count as data.
            boolean esVacio = valuesIsBlank(rowValues);
            if (esVacio) {
                if (fila > contFilasVacias) {
                    break;
                }
                continue;
            }

            //evaluamos la condicion
            if (!excelCond.cond(rowValues)) {
                continue;
            }

            Vector vecColsUi = new Vector();
            vecColsUi.add(0, fila + "");

            // Column positions follow AppConfig.excelCols. Only columns whose visible flag is
            // Boolean true are copied, so with flags [true, null, true] the result is [index, v0,
            // v2].
            for (int columna = 0; columna < AppConfig.excelCols.size(); columna++) {
                ColumnVO c = AppConfig.excelCols.get(columna);
                if (c.getVisible() == null || !c.getVisible()) {
                    continue;
                }
                vecColsUi.add(rowValues.get(columna));
            }

            allRowsWithData.add(vecColsUi);
        }

        return allRowsWithData;
    }

    /**
     * True when every entry is null or only whitespace. An empty vector also counts as blank.
     */
    public static boolean valuesIsBlank(Vector<String> vector) {

        for (int i = 0; i < vector.size(); i++) {
            String value = vector.get(i);
            if (value != null && !value.trim().equals("")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Filter callback used by getAllRowsWithData. It receives the row's values after any formula
     * recomputation.
     */
    public static interface ExcelCond {
        boolean cond(Vector vecCols);
    }

    abstract public void deleteRowsWithEmptyCol(Vector<String> activeColumns, Vector<String> valCols, Vector<String> rCols, String nCol, int fIni, int fFin, Context context) throws Exception;

    abstract public void deleteRow(int row) throws Exception;


    /**
     * Maps column letters to a zero-based index, ignoring case, from A = 0 to CZ = 103.
     */
    protected int col2Int(String columna) {

        if (columna == null) {
            return -1;
        }

        // Upper-casing lets "ab" match "AB" and give 27.
        columna = columna.toUpperCase();

        // Single letters A–Z give 0–25.
        if (columna.equals("A")) {
            return 0;
        }
        if (columna.equals("B")) {
            return 1;
        }
        if (columna.equals("C")) {
            return 2;
        }
        if (columna.equals("D")) {
            return 3;
        }
        if (columna.equals("E")) {
            return 4;
        }
        if (columna.equals("F")) {
            return 5;
        }
        if (columna.equals("G")) {
            return 6;
        }
        if (columna.equals("H")) {
            return 7;
        }
        if (columna.equals("I")) {
            return 8;
        }
        if (columna.equals("J")) {
            return 9;
        }
        if (columna.equals("K")) {
            return 10;
        }
        if (columna.equals("L")) {
            return 11;
        }
        if (columna.equals("M")) {
            return 12;
        }
        if (columna.equals("N")) {
            return 13;
        }
        if (columna.equals("O")) {
            return 14;
        }
        if (columna.equals("P")) {
            return 15;
        }
        if (columna.equals("Q")) {
            return 16;
        }
        if (columna.equals("R")) {
            return 17;
        }
        if (columna.equals("S")) {
            return 18;
        }
        if (columna.equals("T")) {
            return 19;
        }
        if (columna.equals("U")) {
            return 20;
        }
        if (columna.equals("V")) {
            return 21;
        }
        if (columna.equals("W")) {
            return 22;
        }
        if (columna.equals("X")) {
            return 23;
        }
        if (columna.equals("Y")) {
            return 24;
        }
        if (columna.equals("Z")) {
            return 25;
        }
        // Two-letter names give 26 × (position of first letter + 1) + position of second letter.
        // For example, AD = 26 × 1 + 3 = 29.
        if (columna.equals("AA")) {
            return 26;
        }
        if (columna.equals("AB")) {
            return 27;
        }
        if (columna.equals("AC")) {
            return 28;
        }
        if (columna.equals("AD")) {
            return 29;
        }
        if (columna.equals("AE")) {
            return 30;
        }
        if (columna.equals("AF")) {
            return 31;
        }
        if (columna.equals("AG")) {
            return 32;
        }
        if (columna.equals("AH")) {
            return 33;
        }
        if (columna.equals("AI")) {
            return 34;
        }
        if (columna.equals("AJ")) {
            return 35;
        }
        if (columna.equals("AK")) {
            return 36;
        }
        if (columna.equals("AL")) {
            return 37;
        }
        if (columna.equals("AM")) {
            return 38;
        }
        if (columna.equals("AN")) {
            return 39;
        }
        if (columna.equals("AO")) {
            return 40;
        }
        if (columna.equals("AP")) {
            return 41;
        }
        if (columna.equals("AQ")) {
            return 42;
        }
        if (columna.equals("AR")) {
            return 43;
        }
        if (columna.equals("AS")) {
            return 44;
        }
        if (columna.equals("AT")) {
            return 45;
        }
        if (columna.equals("AU")) {
            return 46;
        }
        if (columna.equals("AV")) {
            return 47;
        }
        if (columna.equals("AW")) {
            return 48;
        }
        if (columna.equals("AX")) {
            return 49;
        }
        if (columna.equals("AY")) {
            return 50;
        }
        if (columna.equals("AZ")) {
            return 51;
        }

        // Same formula with B as the first letter: BA = 26 × 2 + 0 = 52.
        if (columna.equals("BA")) {
            return 52;
        }
        if (columna.equals("BB")) {
            return 53;
        }
        if (columna.equals("BC")) {
            return 54;
        }
        if (columna.equals("BD")) {
            return 55;
        }
        if (columna.equals("BE")) {
            return 56;
        }
        if (columna.equals("BF")) {
            return 57;
        }
        if (columna.equals("BG")) {
            return 58;
        }
        if (columna.equals("BH")) {
            return 59;
        }
        if (columna.equals("BI")) {
            return 60;
        }
        if (columna.equals("BJ")) {
            return 61;
        }
        if (columna.equals("BK")) {
            return 62;
        }
        if (columna.equals("BL")) {
            return 63;
        }
        if (columna.equals("BM")) {
            return 64;
        }
        if (columna.equals("BN")) {
            return 65;
        }
        if (columna.equals("BO")) {
            return 66;
        }
        if (columna.equals("BP")) {
            return 67;
        }
        if (columna.equals("BQ")) {
            return 68;
        }
        if (columna.equals("BR")) {
            return 69;
        }
        if (columna.equals("BS")) {
            return 70;
        }
        if (columna.equals("BT")) {
            return 71;
        }
        if (columna.equals("BU")) {
            return 72;
        }
        if (columna.equals("BV")) {
            return 73;
        }
        if (columna.equals("BW")) {
            return 74;
        }
        if (columna.equals("BX")) {
            return 75;
        }
        if (columna.equals("BY")) {
            return 76;
        }
        if (columna.equals("BZ")) {
            return 77;
        }

        // With C as the first letter: CA = 78 and CZ = 26 × 3 + 25 = 103, the highest index
        // mapped.
        if (columna.equals("CA")) {
            return 78;
        }
        if (columna.equals("CB")) {
            return 79;
        }
        if (columna.equals("CC")) {
            return 80;
        }
        if (columna.equals("CD")) {
            return 81;
        }
        if (columna.equals("CE")) {
            return 82;
        }
        if (columna.equals("CF")) {
            return 83;
        }
        if (columna.equals("CG")) {
            return 84;
        }
        if (columna.equals("CH")) {
            return 85;
        }
        if (columna.equals("CI")) {
            return 86;
        }
        if (columna.equals("CJ")) {
            return 87;
        }
        if (columna.equals("CK")) {
            return 88;
        }
        if (columna.equals("CL")) {
            return 89;
        }
        if (columna.equals("CM")) {
            return 90;
        }
        if (columna.equals("CN")) {
            return 91;
        }
        if (columna.equals("CO")) {
            return 92;
        }
        if (columna.equals("CP")) {
            return 93;
        }
        if (columna.equals("CQ")) {
            return 94;
        }
        if (columna.equals("CR")) {
            return 95;
        }
        if (columna.equals("CS")) {
            return 96;
        }
        if (columna.equals("CT")) {
            return 97;
        }
        if (columna.equals("CU")) {
            return 98;
        }
        if (columna.equals("CV")) {
            return 99;
        }
        if (columna.equals("CW")) {
            return 100;
        }
        if (columna.equals("CX")) {
            return 101;
        }
        if (columna.equals("CY")) {
            return 102;
        }
        if (columna.equals("CZ")) {
            return 103;
        }

        // Null, empty text, anything past CZ and any other text all give -1.
        return -1;
    }

    /**
     * Compares only the locale's language code, ignoring case. Listed languages get ISO-8859-15,
     * so a Spanish locale ("es") gets it, and every other language, such as Japanese, gets UTF-8.
     * A null locale throws.
     */
    public String getEncoding(Locale locale) {
        if (locale.getLanguage().equalsIgnoreCase("af")
                || locale.getLanguage().equalsIgnoreCase("sq")
                || locale.getLanguage().equalsIgnoreCase("eu")
                || locale.getLanguage().equalsIgnoreCase("br")
                || locale.getLanguage().equalsIgnoreCase("ca")
                || locale.getLanguage().equalsIgnoreCase("da")
                || locale.getLanguage().equalsIgnoreCase("nl")
                || locale.getLanguage().equalsIgnoreCase("et")
                || locale.getLanguage().equalsIgnoreCase("fo")
                || locale.getLanguage().equalsIgnoreCase("fi")
                || locale.getLanguage().equalsIgnoreCase("fr")
                || locale.getLanguage().equalsIgnoreCase("gl")
                || locale.getLanguage().equalsIgnoreCase("de")
                || locale.getLanguage().equalsIgnoreCase("is")
                || locale.getLanguage().equalsIgnoreCase("ga")
                || locale.getLanguage().equalsIgnoreCase("it")
                || locale.getLanguage().equalsIgnoreCase("la")
                || locale.getLanguage().equalsIgnoreCase("lb")
                || locale.getLanguage().equalsIgnoreCase("no")
                || locale.getLanguage().equalsIgnoreCase("oc")
                || locale.getLanguage().equalsIgnoreCase("pt")
                || locale.getLanguage().equalsIgnoreCase("rm")
                || locale.getLanguage().equalsIgnoreCase("gd")
                || locale.getLanguage().equalsIgnoreCase("es")
                || locale.getLanguage().equalsIgnoreCase("sw")
                || locale.getLanguage().equalsIgnoreCase("sv")
                || locale.getLanguage().equalsIgnoreCase("wa")) {
            return ISO_8859_15;
        } else {
            return UTF_8;
        }
    }

    /**
     * True only when every entry is non-null and not just whitespace. For an empty vector the
     * count 0 equals the size 0, so it returns true.
     */
    protected boolean allValuesNotBlank(Vector<String> vector) {

        int valoresNoBlanco = 0;

        for (int i = 0; i < vector.size(); i++) {
            String value = vector.get(i);
            if (value != null && !value.trim().equals("")) {
                valoresNoBlanco++;
            }
        }

        if (valoresNoBlanco == vector.size()) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same start, end and copied-sheet rules as getAllRowsWithData, but writes every row
     * value with no condition and no visibility filter. It also leaves out the row-index column.
     */
    public void writeToTextFile(int initialRow, int endRow, Vector vecCols, Vector vecHeader,
                                String fileName, String delimitador, boolean writeHeader, Context context,
                                ArrayList<ColumnVO> currentExcel,
                                ArrayList<ColumnVO> currentExcelMd,
                                HashSet<String> usedFormulas,
                                boolean isCopiedSheet, String COPIAR_HOJA) throws Exception {

        int fila = initialRow - 1;
        int contFilasVacias = endRow - 1;

        if (fila < 0) {
            fila = 0;
        }
        if (contFilasVacias < 0) {
            contFilasVacias = 0;
        }

        reloadExcel();

        // The output path comes from ExternalStoragePublicData.getFileName with the "scanpet"
        // folder name and the given file name.
        FileWriter fileW = new FileWriter(ExternalStoragePublicData.getFileName("scanpet", fileName));
        PrintWriter writer = new PrintWriter(fileW);

        //una vez escribimos el header
        if (writeHeader) {

            // The vacio flag places the delimiter only between items, so ["a","b","c"] with ";"
            // becomes "a;b;c". Elements are joined by string concatenation, so a null header
            // becomes the text "null".
            boolean vacio = true;
            String cad = "";
            for (int j = 0; j < vecHeader.size(); j++) {
                Object str = vecHeader.get(j);

                if (vacio) {
                    vacio = false;
                    cad += str;
                } else {
                    cad += delimitador + str;
                }
            }
            writer.println(cad);
        }

        for (fila = fila; fila < 65535; fila++) {

            Vector rowValues = getRowValues(vecCols, fila, context);

            if (isCopiedSheet) {

                int size = currentExcel.size();

                for (int columna = 0; columna < size; columna++) {
                    ColumnVO c = currentExcel.get(columna);

                    //solo buscamos el tipo seteado
                    if (!c.getData_type().equals(COPIAR_HOJA)) {
                        continue;
                    }

                    //aplicamos la formula
                    String strValue = AppConfig.calculateFormulaValue(c, rowValues, currentExcelMd, usedFormulas, context);
                    rowValues.set(columna, strValue);
                }
            }

            if (valuesIsBlank(rowValues)) {
                if (fila > contFilasVacias) {
                    break;
                } else {
                    continue;
                }
            }

            String cad = "";
            boolean vacio = true;
            for (int j = 0; j < rowValues.size(); j++) {
                // Each value is cast to String, so the row vector must hold only Strings or nulls.
                // A null is written as "null".
                String str = (String) rowValues.get(j);


                if (vacio) {
                    vacio = false;
                    cad += str;
                } else {
                    cad += delimitador + str;
                }
            }
            writer.println(cad);
        }
        // Closing the PrintWriter also flushes and closes the FileWriter beneath it.
        writer.close();
    }

    /**
     * Returns the last number in the text, read from the end, as a string, or null when the text
     * is null or nothing is collected.
     */
    public String extraerNumeroConTexto(String value) {

        if (value == null) {
            return null;
        }

        //para evitar problemas de formato
        value = value.replace(',', '.');

        boolean termina_en_numero = false;
        boolean tiene_decimal = false;

        String resultado = "";

        //recorremos desde el final buscando el numero
        for (int i = value.length() - 1; i >= 0; i--) {
            char c = value.charAt(i);
            // Only ASCII digits 0–9 count, not other Unicode digits.
            boolean is_numero = c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == '0';
            if (is_numero) {
                termina_en_numero = true;
                resultado = c + resultado;
                continue;
            }

            if (c == '.') {
                if (!tiene_decimal) {
                    tiene_decimal = true;
                    resultado = c + resultado;
                }
                continue;
            }

            // A sign right before the collected digits is kept and ends the walk, so "x-12" gives
            // "-12". A sign found before any digit is passed over, so "5-" gives "5".
            if (c == '-' || c == '+') {
                if (termina_en_numero) {
                    resultado = c + resultado;
                    break;
                }
            }

            // Once a digit has been taken, any other character closes the number, so "a12b34"
            // gives "34".
            if (termina_en_numero) {
                //cambio otro caracter
                break;
            }
        }

        //no se encontro ningun numero
        if (resultado.equals("")) {
            return null;
        }

        return resultado;
    }

    /**
     * syncHeader calls this with the row just above the first data row.
     */
    abstract public void writeHeader(int initialRow, ArrayList<ColumnVO> columns) throws Exception;

    public void syncHeader(int rowInicialRealIni, ArrayList<ColumnVO> columns) {

        // A first data row of 1 or less has no row above it for a header, so nothing is written.
        if (rowInicialRealIni < 2) {
            return;
        }

        // For example, data starting at row 4 writes the header with row 3. Write failures are
        // printed and not passed on to the caller.
        int rowWrite = rowInicialRealIni - 1;
        try {
            writeHeader(rowWrite, columns);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each non-null entry of vecColsImageResult, deletes the file named at the same position
     * of excelSelectedImages from "scanpet/PHOTOS_" plus the given stamp, and also its "thumb_"
     * copy.
     */
    public void borrarFotos(Vector<String> excelSelectedImages, Vector<String> vecColsImageResult, String YY_MM_DD_HH_MM_SS) {

        try {
            String folder = "scanpet/PHOTOS_" + YY_MM_DD_HH_MM_SS;

            int iterator = 0;
            for (String colRaw : vecColsImageResult) {

                if (colRaw != null) {
                    // The counter advances for null entries too, keeping both vectors aligned by
                    // position. If excelSelectedImages is shorter, Vector.get throws and the outer
                    // catch ends the loop.
                    String colSelected = excelSelectedImages.get(iterator);

                    // Each delete has its own try, so a failed image delete still tries its
                    // thumbnail and the later entries.
                    try {
                        ExternalStoragePublicData.deleteFile(folder, colSelected);
                    } catch (Exception ex) {

                    }

                    try {
                        ExternalStoragePublicData.deleteFile(folder, "thumb_" + colSelected);
                    } catch (Exception ex) {

                    }
                }

                iterator++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

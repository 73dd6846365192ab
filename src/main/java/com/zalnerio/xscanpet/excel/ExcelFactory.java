/*
 * Chooses and prepares an ExcelHelper for a spreadsheet: the no-file overloads only construct one,
 * while the file overloads also call initExcelHelper on it. For a file, the name's extension
 * decides whether ExcelHelper97 or ExcelHelper2007 is tried first, and an exception from
 * initExcelHelper makes the factory try the other. When both fail, the caller gets an Exception
 * carrying FORMAT_ERROR_MESSAGE.
 */
package com.zalnerio.xscanpet.excel;

import java.io.File;

public class ExcelFactory {
    private String FORMAT_ERROR_MESSAGE = "Excel format error: not XLS or XLSX file.";

    /**
     * Codes accepted by createExcelHelper(int).
     */
    public static final int FORMAT_XLS = 0;
    public static final int FORMAT_XLSX = 1;

    public ExcelFactory() throws Exception {
    }

    public ExcelHelper createExcelHelper() throws Exception {
        return new ExcelHelper97();
    }

    /**
     * FORMAT_XLSX gives ExcelHelper2007; FORMAT_XLS and any other value give ExcelHelper97.
     */
    public ExcelHelper createExcelHelper(int format) throws Exception {
        if (format == FORMAT_XLS) {
            return new ExcelHelper97();
        } else if (format == FORMAT_XLSX) {
            return new ExcelHelper2007();
        } else {
            return new ExcelHelper97();
        }
    }

    public ExcelHelper createExcelHelper(File excelFile) throws Exception {
        if (excelFile == null)
            throw new Exception("null file");

        ExcelHelper excel;
        // The check ignores case, so "Book.XLSX" and "book.xlsx" try 2007 first, while "data.xls"
        // or a name without an extension tries 97 first.
        if (!excelFile.getName().toUpperCase().endsWith(".XLSX")) {
            // Try 97 first
            try {
                excel = new ExcelHelper97();
                excel.initExcelHelper(excelFile);
                return excel;
            } catch (Exception e) {
                // Try 2007 last
                try {
                    excel = new ExcelHelper2007();
                    excel.initExcelHelper(excelFile);
                    return excel;
                } catch (Exception e1) {
                    // Only the first helper's exception trace is printed, and only once both
                    // attempts have failed.
                    e.printStackTrace();
                    throw new Exception(FORMAT_ERROR_MESSAGE);
                }
            }
        } else {
            // Try 2007 first
            try {
                excel = new ExcelHelper2007();
                excel.initExcelHelper(excelFile);
                return excel;
            } catch (Exception e) {
                // Try 97 last
                e.printStackTrace();
                try {
                    excel = new ExcelHelper97();
                    excel.initExcelHelper(excelFile);
                    return excel;
                } catch (Exception e1) {
                    throw new Exception(FORMAT_ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Same fallback order as the single-file overload; format is only passed on to initExcelHelper
     * and does not choose which helper class is tried.
     */
    public ExcelHelper createExcelHelper(File excelFile, int format) throws Exception {
        if (excelFile == null)
            throw new Exception("null file");
        ExcelHelper excel;

        if (!excelFile.getName().toUpperCase().endsWith(".XLSX")) {
            // Try 97 first
            try {
                excel = new ExcelHelper97();
                excel.initExcelHelper(excelFile, format);
                return excel;
            } catch (Exception e) {
                // Try 2007 last
                try {
                    excel = new ExcelHelper2007();
                    excel.initExcelHelper(excelFile, format);
                    return excel;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    throw new Exception(FORMAT_ERROR_MESSAGE);
                }
            }
        } else {
            // Try 2007 first
            try {
                excel = new ExcelHelper2007();
                excel.initExcelHelper(excelFile, format);
                return excel;
            } catch (Exception e) {
                // Try 97 last
                try {
                    excel = new ExcelHelper97();
                    excel.initExcelHelper(excelFile, format);
                    return excel;
                } catch (Exception e2) {
                    throw new Exception(FORMAT_ERROR_MESSAGE);
                }
            }
        }
    }

}

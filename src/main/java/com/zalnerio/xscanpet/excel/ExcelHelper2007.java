/*
 * Reads and writes .xlsx workbooks through Apache POI's XSSF model. The read side (workbook,
 * sheet) is opened from a file. The write side (copy, copySheet) is either a new workbook with one
 * "Data" sheet or, after editExcel, the very same object as the read workbook. Public row numbers
 * are 1-based and letter columns go through col2Int, while the int-index overloads of the setters
 * and of recalculateCellFormula take 0-based indexes. An in-place edit runs openExcel, editExcel,
 * setter calls, then commitExcel; readers call reloadExcel so they see the last committed file.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds one read workbook and one output workbook at a time in its fields; every open, edit, close
 * and commit method replaces or clears them.
 */
public class ExcelHelper2007 extends ExcelHelper {

	/**
	 * Read side used by the getters; every close and commit method except commitCopy sets it back
	 * to null.
	 */
	private Workbook workbook = null;
	private Sheet sheet = null;
	/**
	 * Write side used by the setters, writeHeader and deleteRow; after editExcel copy is the read
	 * workbook itself, so with sheet number 1 sheet and copySheet are the same sheet.
	 */
	private Workbook copy = null;
	private Sheet copySheet = null;
	
	private File readFile = null;
	/**
	 * Besides being the commit target, a non-null value is what makes reloadExcel reopen the last
	 * written file; commitCopy clears it and commitExcel points it at readFile.
	 */
	private File writeFileF = null;
	private FileOutputStream writeFileOS = null;
	private FileInputStream readFileIS = null;
	
	/**
	 * Has no formula evaluator, so formatCellValue returns a formula cell's formula text rather
	 * than its result.
	 */
	private DataFormatter dataFormater = null;
	
	public ExcelHelper2007() throws Exception {
		super();
		
		dataFormater = new DataFormatter();
	}
	
	public void initExcelHelper(File readFile) throws Exception {
		openExcel(readFile);
	}
	
	public void initExcelHelper(File readFile, int sheetNumber) throws Exception {
		openExcel(readFile, sheetNumber);
	}
	
	/**
	 * sheetNumber is 1-based: a value of 1 opens getSheetAt(0).
	 */
	public void openExcel(File readFile, int sheetNumber) throws Exception {
		
		this.readFile = readFile;
		
		readFileIS = new FileInputStream(readFile);
		
		workbook = new XSSFWorkbook(readFileIS);
		sheet = workbook.getSheetAt(sheetNumber - 1);
	}
	
	/**
	 * Opening the stream here creates or truncates writeFileF before anything is written to it.
	 */
	public void createNewExcel(File writeFileF) throws Exception {
			
		copy = new XSSFWorkbook();
		copySheet = copy.createSheet("Data");
		
		this.writeFileF = writeFileF;
		writeFileOS = new FileOutputStream(writeFileF);
	}
	
	/**
	 * Acts only when a read workbook is open; it closes that workbook and clears the references to
	 * both sides.
	 */
	public void closeExcel() {
		if ( workbook != null ) {
			try {
				workbook.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}
	
	/**
	 * Finishes a createNewExcel session: write, close the stream, close copy, each IOException
	 * only printed so the later steps still run. writeFileF is kept, so the next reader reopens
	 * this output through reloadExcel.
	 */
	public void closeWritableExcel() throws Exception {
		if ( copy != null ) {
			try {
				copy.write(writeFileOS);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				writeFileOS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				copy.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}

	/**
	 * copySheet is always the first sheet, whatever sheet openExcel chose. commitExcel later
	 * deletes readFile and renames writeFileF onto it, so the two must be different files.
	 */
	public void editExcel(File writeFileF) throws Exception {
		
		copy = workbook;
		copySheet = copy.getSheetAt(0);
		
		this.writeFileF = writeFileF;
		writeFileOS = new FileOutputStream(writeFileF);
	}
	
	/**
	 * Writes, closes the stream, closes copy and workbook (one object after editExcel), then
	 * clears all four references. The first IOException from writing or closing the stream is
	 * rethrown after that cleanup and leaves the source file untouched. On success readFile is
	 * replaced by the output, and writeFileF is pointed at it so reloadExcel reopens the saved
	 * result.
	 */
	public void commitExcel() throws Exception {
		IOException writeError = null;
		try {
			copy.write(writeFileOS);
		} catch (IOException e) {
			e.printStackTrace();
			writeError = e;
		}
		try {
			writeFileOS.close();
		} catch (IOException e) {
			e.printStackTrace();
			if ( writeError == null ) {
				writeError = e;
			}
		}
		try {
			copy.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			workbook.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;
		
		if ( writeError != null ) {
			throw writeError;
		}
		
		readFile.delete();
        writeFileF.renameTo(readFile);
        writeFileF = readFile;
	}
	
	/**
	 * Same write-and-close sequence as commitExcel, but errors are only printed and nothing is
	 * renamed, so the output stays a separate file that reloadExcel will reopen.
	 */
	public void commitWithCopyExcel() throws Exception {
		try {
			copy.write(writeFileOS);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			writeFileOS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			copy.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			workbook.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;
	}
	
	/**
	 * Saves the output while the read workbook stays open; clearing writeFileF stops reloadExcel
	 * from replacing that open read side. After editExcel, copy is the read workbook, so closing
	 * it closes the read side as well.
	 */
	public void commitCopy() throws Exception {
		try {
			copy.write(writeFileOS);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			writeFileOS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			copy.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		copySheet = null;
		copy = null;
		writeFileOS = null;
		writeFileF = null;
	}
	
	/**
	 * Reopens only when the read side has been closed and an output path is still known; clearing
	 * writeFileF afterwards makes this happen once per commit.
	 */
	public void reloadExcel() throws Exception {
		if ( workbook == null && writeFileF != null ) {
			openExcel(writeFileF);
			writeFileF = null;
			writeFileOS = null;
		}
	}
	
	/**
	 * Builds a fresh style on every call, in copy, so it can only be applied to cells of the
	 * output workbook.
	 */
	private CellStyle createHeaderStyle() {
		
		CellStyle headStyle = copy.createCellStyle();
		
	    Font font = copy.createFont();
	    
		font.setColor(IndexedColors.WHITE.getIndex());
		
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Times New Roman");
		
		font.setBold(true);
	    headStyle.setFont(font);
	    headStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
	    headStyle.setFillPattern(org.apache.poi.ss.usermodel.FillPatternType.SOLID_FOREGROUND);
	    
		return headStyle;
	}
	
	public void createHeader(ArrayList<ColumnVO> excelCols) throws Exception {
		writeHeader(1, excelCols);
	}
	
	/**
	 * startRow is 1-based; a value below 1 or a missing output sheet makes this a no-op. Header
	 * labels come from AppConfig.excelCols: each entry's name_column is written at the index
	 * col2Int gives for its excel_col.
	 */
	public void writeHeader(int startRow, ArrayList<ColumnVO> excelCols) throws Exception {
		
		int startRowNumber = startRow - 1;
		Row row = null;
		Cell cell = null;
		
		if ( startRowNumber < 0 ) {
			return;
		}
		if ( copySheet == null ) {
			return;
		}
		
		CellStyle headStyle = createHeaderStyle();
		
		// Styles and blanks indexes 0 to 103 so the black header band runs across them even where
		// no label lands.
		for ( int i = 0; i < 104; i++ ) {
			try {
				row = copySheet.getRow(startRowNumber);
			} catch (Exception e) {}
			if ( row == null ) {
				row = copySheet.createRow(startRowNumber);
			}
			
			try {
				cell = row.getCell(i);
			} catch (Exception e) {}
			if ( cell == null ) {
				cell = row.createCell(i);
			}
			
			cell.setCellStyle(headStyle);
    		cell.setCellValue("");
		}
		
		for ( int i = 0; i < AppConfig.excelCols.size(); i++ ) {
			
			int cellNumber = col2Int(AppConfig.excelCols.get(i).getExcel_col());
			String value = AppConfig.excelCols.get(i).getName_column();
			
			row = null;
			try {
				row = copySheet.getRow(startRowNumber);
			} catch (Exception e) {}
			if ( row == null ) {
				row = copySheet.createRow(startRowNumber);
			}
			
			cell = null;
			try {
				cell = row.getCell(cellNumber);
			} catch (Exception e) {}
			if ( cell == null ) {
				cell = row.createCell(cellNumber);
			}
			
    		cell.setCellStyle(headStyle);
    		cell.setCellValue(value);
    		cell.setCellType(CellType.STRING);
		}
	}
	
	/**
	 * rowNumber is 1-based and clamped to row 1. A row before the last is overwritten by shifting
	 * every later row up one; the last row is removed outright; a row past the last is left alone.
	 * Example: with last index 5, deleteRow(3) moves indexes 3 to 5 up to 2 to 4.
	 */
	public void deleteRow(int rowNumber) throws Exception {
		
		int intRowNumber = rowNumber-1;
		
		if ( intRowNumber < 0 ) {
			intRowNumber = 0;
		}
		
		int lastRowNumber = copySheet.getLastRowNum();
		
		if ( intRowNumber >= 0 && intRowNumber < lastRowNumber ) {
			copySheet.shiftRows(intRowNumber+1,lastRowNumber,-1);
		}
		if ( intRowNumber == lastRowNumber ) {
			Row removingRow = copySheet.getRow(intRowNumber);
		     if(removingRow!=null) {
		    	 copySheet.removeRow(removingRow);
		     }
		}
	}
	
	/**
	 * Deletes output rows whose colsTest cells are all blank, starting at 1-based firstRow. A row
	 * blank in every cols column is skipped while its index is at or below the 0-based empty-row
	 * point, and ends the scan once past it. When colImages is set, the row's cols values go to
	 * borrarFotos with imagesDir before the row is deleted.
	 */
	public void deleteRowsWithEmptyCol(Vector<String> cols, Vector<String> colsTest, Vector<String> colImages, String imagesDir, int firstRow, int countEmptyRowsPoint, Context context) throws Exception {
		
		if ( colsTest == null ) {
			return;
		}
		if ( cols == null ) {
			return;
		}
		if ( colsTest.size() == 0 ) {
			return;
		}
		if ( cols.size() == 0 ) {
			return;
		}
		if ( copySheet == null ) {
			return;
		}
		
		// Example: firstRow 2 and countEmptyRowsPoint 10 give start index 1 and point index 9; a
		// fully blank row at index 9 is skipped, one at index 10 stops the loop.
		int thisFirstRow = firstRow-1;
		int thisCountEmptyRowsPoint = countEmptyRowsPoint-1;
		
		if ( thisFirstRow < 0 ) {
			thisFirstRow = 0;
		}
		if ( thisCountEmptyRowsPoint < 0 ) {
			thisCountEmptyRowsPoint = 0;
		}
		
		Vector rowValues = null;
		
		for ( int i = thisFirstRow; i < 65535; i++ ) {
			
			rowValues = getRowValuesCopySheet(cols, i, context);
			
			if ( valuesIsBlank(rowValues) ) {
				if ( i > thisCountEmptyRowsPoint ) {
					break;
				}
				continue;
			}
			
			rowValues = getRowValuesCopySheet(colsTest, i, context);
			
			if ( valuesIsBlank(rowValues) ) {
				
				// rowValues currently holds the colsTest values, so the cols values are read again
				// for borrarFotos.
				rowValues = getRowValuesCopySheet(cols, i, context);
				
				if ( colImages != null ) {
					borrarFotos(rowValues, colImages, imagesDir);
				}
				
				deleteRow(i+1);
				// After the shift the next row sits at index i, so i steps back to recheck it, and
				// the empty-row point moves up one along with the data.
				i = i - 1;
				thisCountEmptyRowsPoint = thisCountEmptyRowsPoint - 1;
			}
			
		}
	}
	
	/**
	 * Row is 1-based and clamped to 1; a column for which col2Int gives a negative index writes
	 * nothing.
	 */
	public void setCellValueNumber(String cellValue, String colStr, int rowNumber) throws Exception {

		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}
		
		int colInt = col2Int(colStr);
		
		if ( colInt < 0 ) {
			return;
		}
		if ( rowNumberThis < 0 ) {
			return;
		}
		
		setCellValueNumber(cellValue, colInt, rowNumberThis);
		
	}
	
	/**
	 * Takes 0-based indexes and creates the row and cell if needed. Text that does not parse as a
	 * double is passed through extraerNumeroConTexto and parsed again. If that or any other step
	 * throws, the same string is written as text instead; null or empty leaves the cell blank.
	 */
	public void setCellValueNumber(String cellValue, int col, int row) throws Exception {
		
		if ( copySheet == null ) {
			return;
		}
		
		Row ro = null;
		Cell ce = null;
		
		try {
			ro = copySheet.getRow(row);
		} catch (Exception e) {}
		
		try {
			if ( ro == null ) {
				ro = copySheet.createRow(row);
			}
			
			try {
				ce = ro.getCell(col);
			} catch (Exception e) {}
			
			if ( ce == null ) {
				ce = ro.createCell(col);
			}
			
			if ( cellValue != null && !cellValue.equals("") ) {
				
				double cellValueNumber = 0;
				
				try {
					cellValueNumber = new Double(cellValue).doubleValue();
				} catch (NumberFormatException e) {
					cellValueNumber = new Double(extraerNumeroConTexto(cellValue)).doubleValue();
				}
				
				try {
					// Sets number format index 0 (General) on the cell's style object; every cell
					// that shares that style in the workbook gets the same format.
					CellStyle cellStyle = ce.getCellStyle();
					cellStyle.setDataFormat((short)0);
				} catch (Exception e) {
					e.printStackTrace();
				}

				ce.setCellType(CellType.NUMERIC);
				ce.setCellValue(cellValueNumber);
			}
			else {
				ce.setCellType(CellType.BLANK);
			}
		} catch (Exception e) {
			setCellValueText(cellValue, col, row);
		}
		
	}
	
	public void setCellValueText(String cellValue, String colStr, int rowNumber) throws Exception {

		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}
		
		int colInt = col2Int(colStr);
		
		if ( colInt < 0 ) {
			return;
		}
		if ( rowNumberThis < 0 ) {
			return;
		}
		
		setCellValueText(cellValue, colInt, rowNumberThis);
		
	}
	
	/**
	 * Takes 0-based indexes and creates the row and cell if needed. Null or empty text leaves a
	 * blank cell; any other text is stored as a string. Wrapping is switched on when the text
	 * contains a line break, so every line shows.
	 */
	public void setCellValueText(String cellValueText, int col, int row) throws Exception {
		
		if ( copySheet == null ) {
			return;
		}
		
		Row ro = null;
		Cell ce = null;
		
		try {
			ro = copySheet.getRow(row);
		} catch (Exception e) {}
		if ( ro == null ) {
			ro = copySheet.createRow(row);
		}
		
		try {
			ce = ro.getCell(col);
		} catch (Exception e) {}
		if ( ce == null ) {
			ce = ro.createCell(col);
		}
		
		try {
			 if ( cellValueText != null && cellValueText.contains("\n") ) {
				
				 CellStyle cellStyle = ce.getCellStyle();
		    	
		    	 if ( cellStyle == null ) {
		    		 cellStyle = copy.createCellStyle();
		    	 }

		    	cellStyle.setWrapText(true);
		    	ce.setCellStyle(cellStyle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( cellValueText != null && !cellValueText.equals("") ) {
			
			try {
				CellStyle cellStyle = ce.getCellStyle();
				cellStyle.setDataFormat((short)0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ce.setCellType(CellType.STRING);
			ce.setCellValue(cellValueText);
		}
		else {
			ce.setCellType(CellType.BLANK);
		}
	}
	
	/**
	 * Reads the read sheet, not the output, after reloadExcel. Date-formatted cells use
	 * AppConfig's date format; formats starting with h, such as time-only ones, are left to
	 * DataFormatter. A missing row or cell, or any failure, gives an empty string.
	 */
	public String getCellValue(String colStr, int rowNumber, Context con) throws Exception {
		
		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}
		
		int colInt = col2Int(colStr);
		
		if ( colInt < 0 ) {
			return "";
		}
		if ( rowNumberThis < 0 ) {
			return "";
		}
		
		reloadExcel();
		
		boolean isDate = false;
		try {
			isDate = !sheet.getRow(rowNumberThis).getCell(colInt).getCellStyle().getDataFormatString().startsWith("h") && DateUtil.isCellDateFormatted(sheet.getRow(rowNumberThis).getCell(colInt));
		} catch (Exception e) {}

		if ( isDate ) {
			try {
				Date date = (Date) sheet.getRow(rowNumberThis).getCell(colInt).getDateCellValue();
				return AppConfig.getDateFormat(con).format(date);
			} catch (Exception e) {
				return "";
			}
		}

		try {
			return dataFormater.formatCellValue(sheet.getRow(rowNumberThis).getCell(colInt));
		} catch (Exception e) {
			return "";
		}
		
	}
	
	/**
	 * Column is a 1-based number here, so colNumber 1 reads index 0 (column A).
	 */
	public String getCellValue(int colNumber, int rowNumber, Context con) throws Exception {
		
		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}

		int colInt = colNumber - 1;
		
		if ( colInt < 0 ) {
			return "";
		}
		if ( rowNumberThis < 0 ) {
			return "";
		}
		
		reloadExcel();
		
		boolean isDate = false;
		Cell cell = null;

		try {
			cell = sheet.getRow(rowNumberThis).getCell(colInt);
		} catch (Exception e) {
			return "";
		}
		
		try {
			isDate = !cell.getCellStyle().getDataFormatString().startsWith("h") && DateUtil.isCellDateFormatted(cell);
		} catch (Exception e) {}
	
		if ( !isDate ) {
			try {
				return dataFormater.formatCellValue(cell);
			} catch (Exception e) {
				return "";
			}
		}
		
		try {
			Date date = cell.getDateCellValue();
			return AppConfig.getDateFormat(con).format(date);
		} catch (Exception e) {
			return "";
		}

	}
	
	/**
	 * Returns null for a missing row or a non-formula cell. A formula cell goes through
	 * getCellValue, whose evaluator-less DataFormatter yields the formula text. A column below 1
	 * returns an empty string rather than null.
	 */
	public String getCellFormula(int colNumber, int rowNumber, Context con) throws Exception {
		
		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}

		int colInt = colNumber - 1;
		
		if ( colInt < 0 ) {
			return "";
		}
		if ( rowNumberThis < 0 ) {
			return "";
		}
		
		reloadExcel();
		
		Cell cell = null;

		try {
			cell = sheet.getRow(rowNumberThis).getCell(colInt);
		} catch (Exception e) {
			return null;
		}
		
		if ( cell != null && cell.getCellType() == CellType.FORMULA ) {
	
			return getCellValue(colNumber, rowNumber, con);
		}
		
		return null;
	}
	
	/**
	 * Finds the first cell in column colNr, from 1-based firstRow, whose trimmed display text
	 * exactly equals the trimmed toFind, and returns its 1-based row or -1. Blank cells are
	 * skipped up to the empty-row point and end the search past it. Example: countEmptyRowsPoint 5
	 * tolerates a blank row 5 but stops at a blank row 6.
	 */
	public int findCellUntilEmpty(String toFind, String colNr, int firstRow, int countEmptyRowsPoint) throws Exception {
		
		String toFindThis = toFind.trim();
		int colNumber = col2Int(colNr);
		
		int thisFirstRow = firstRow-1;
		int thisCountEmptyRowsPoint = countEmptyRowsPoint-1;
		
		if ( thisFirstRow < 0 ) {
			thisFirstRow = 0;
		}
		if ( thisCountEmptyRowsPoint < 0 ) {
			thisCountEmptyRowsPoint = 0;
		}
		
		if ( colNumber < 0 ) {
			return -1;
		}
		if ( thisFirstRow < 0 ) {
			return -1;
		}
		
		String value = "";
		Cell cell = null;
		Row row = null;
		
		reloadExcel();
		
		for ( int i = thisFirstRow; i < 65535; i++ ) {
			
			value = "";
			
			// A missing row or cell throws here and leaves value empty, so it counts as blank.
			try {
				row = sheet.getRow(i);
				cell = row.getCell(colNumber);
				value = dataFormater.formatCellValue(cell);
				value = value.trim();
			} catch (Exception e) {}
			
			if ( value == null || value.equals("") ) {
				if ( i > thisCountEmptyRowsPoint ) {
					break;
				}
				continue;
			}
			
			if ( value.equals(toFindThis) ) {
				return i+1;
			}
		}
		
		return -1;
		
	}
	
	/**
	 * Collects column A of the read sheet, untrimmed and in order, from row 1 down to the first
	 * blank cell.
	 */
	public ArrayList<String> getExcelList(Context con) throws Exception {
		
		ArrayList<String> list = new ArrayList<String>();
		
		String value = "";
		
		reloadExcel();
		
		for ( int i = 1; i < 65536; i++ ) {
			
			value = "";
			
			try {
				value = getCellValue(1, i, con);
			} catch (Exception e) {}
			
			if ( value == null || value.trim().equals("") ) {
				break;
			}

			list.add(value);
		}
		
		return list;
		
	}
	
	/**
	 * rowNumber is 0-based and nothing is reloaded. The result has one string per entry of cols:
	 * empty for formula cells, missing rows or cells and any error; the app date format for date
	 * cells; otherwise the DataFormatter text.
	 */
	public Vector getRowValues(Vector<String> cols, int rowNumber, Context con) {
		String formated = null;
		Vector values = new Vector();
		String value = "";
		Cell cell = null;
		boolean isDate = false;
		Date date = null;
		
		for ( int i = 0; i < cols.size(); i++ ) {
			
			try {
				cell = sheet.getRow(rowNumber).getCell(col2Int(cols.get(i)));
				
				if ( cell.getCellType() == CellType.FORMULA ) {
					values.add("");
					continue;
				}
				
				isDate = false;
				try {
					isDate = !cell.getCellStyle().getDataFormatString().startsWith("h") && DateUtil.isCellDateFormatted(cell);
				} catch (Exception e) {}
				
				if ( isDate ) {
					date = cell.getDateCellValue();
					formated = AppConfig.getDateFormat(con).format(date);
					values.add(formated);
					continue;
				}

				formated = dataFormater.formatCellValue(cell);
				values.add(formated);
			} catch (Exception e) {
				
				values.add(value);
			}
		}
		
		return values;
	}
	
	/**
	 * Same rules as getRowValues, applied to copySheet; deleteRowsWithEmptyCol judges rows with
	 * it.
	 */
	public Vector getRowValuesCopySheet(Vector<String> cols, int rowNumber, Context con) {
		String formated = null;
		Vector values = new Vector();
		String value = "";
		Cell cell = null;
		boolean isDate = false;
		Date date = null;
		
		for ( int i = 0; i < cols.size(); i++ ) {
			
			try {
				cell = copySheet.getRow(rowNumber).getCell(col2Int(cols.get(i)));
				
				if ( cell.getCellType() == CellType.FORMULA ) {
					values.add("");
					continue;
				}
				
				isDate = false;
				try {
					isDate = !cell.getCellStyle().getDataFormatString().startsWith("h") && DateUtil.isCellDateFormatted(cell);
				} catch (Exception e) {}
				
				if ( isDate ) {
					date = cell.getDateCellValue();
					formated = AppConfig.getDateFormat(con).format(date);
					values.add(formated);
					continue;
				}

				formated = dataFormater.formatCellValue(cell);
				values.add(formated);
			} catch (Exception e) {
				
				values.add(value);
			}
		}
		
		return values;
	}

	public Sheet getSheet() {
		return sheet;
	}
	
	public Sheet getCopySheet() {
		return copySheet;
	}

	/**
	 * Both indexes are 0-based and the given sheet is read; reloadExcel only refreshes this
	 * object's own read fields, not that sheet.
	 */
	public String getCellValue(int colInt, int rowNumber, Context con, Sheet sheet) throws Exception {
		
		reloadExcel();

		Cell cell = null;

		try {
			cell = sheet.getRow(rowNumber).getCell(colInt);
		} catch (Exception e) {
			return "";
		}

		boolean isDate = false;
		try {
			isDate = !cell.getCellStyle().getDataFormatString().startsWith("h") && DateUtil.isCellDateFormatted(cell);
		} catch (Exception e) {}
		if ( !isDate ) {
			try {
				return dataFormater.formatCellValue(cell);
			} catch (Exception e) {
				return "";
			}
		}
		
		try {
			Date date = cell.getDateCellValue();
			return AppConfig.getDateFormat(con).format(date);
		} catch (Exception e) {
			return "";
		}

	}
	
	/**
	 * Row is 1-based and the column is letters; the picture name ends up as plain cell text
	 * through the 0-based overload.
	 */
	public void setCellValueImageFormula(String pictureName, String cellColumn, int rowNumber) throws Exception {

		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}
		
		int colInt = col2Int(cellColumn);
		
		if ( colInt < 0 ) {
			return;
		}
		if ( rowNumberThis < 0 ) {
			return;
		}
		
		setCellValueImageFormula(pictureName, colInt, rowNumberThis);
		
	}

	
	public void setCellValueImageFormula(String pictureName, int cellColumn, int rowNumber) throws Exception{
		setCellValueText(pictureName, cellColumn, rowNumber);
	}
	
	public void setCellValueFormula(String cellFormula, String cellValueText, String colStr, int rowNumber) throws Exception {

		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}
		
		int colInt = col2Int(colStr);
		
		if ( colInt < 0 ) {
			return;
		}
		if ( rowNumberThis < 0 ) {
			return;
		}
		
		setCellValueFormula(cellFormula, cellValueText, colInt, rowNumberThis);
		
	}
	
	/**
	 * Takes 0-based indexes. A cell that already holds the identical formula keeps it. If setting
	 * the formula throws, for example on text POI cannot parse, cellValueText is written as plain
	 * text instead; evaluation errors are only printed.
	 */
	public void setCellValueFormula(String cellFormula, String cellValueText, int col, int row) throws Exception {
		
		if ( copySheet == null ) {
			return;
		}
		
		if ( cellFormula == null || cellFormula.equals("") ) {
			setCellValueText("", col, row);
		}
		
		Row ro = null;
		Cell ce = null;
		
		try {
			ro = copySheet.getRow(row);
		} catch (Exception e) {}
		if ( ro == null ) {
			ro = copySheet.createRow(row);
		}
		
		try {
			ce = ro.getCell(col);
		} catch (Exception e) {}
		if ( ce == null ) {
			ce = ro.createCell(col);
		}
		
		boolean doIt = true;
		try {
			if ( ce.getCellType() == CellType.FORMULA ) {
				if ( ce.getCellFormula().equals(cellFormula) ) {
					doIt = false;
				}
			}
		} catch (Exception e) {}
		
		try {
			
			if ( doIt ) {
				ce.setCellFormula(cellFormula);
			}
			// Actualizar formulas ya que si no, las celdas que tienen formulas parecen vacias
			try {
				FormulaEvaluator evaluator = copySheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
			    evaluator.evaluateFormulaCell(ce);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			setCellValueText(cellValueText, col, row);
		}
		
	}
	
	public void recalculateCellFormula(String colStr, int rowNumber) throws Exception {

		int rowNumberThis = rowNumber - 1;
		
		if ( rowNumberThis < 0 ) {
			rowNumberThis = 0;
		}
		
		int colInt = col2Int(colStr);
		
		if ( colInt < 0 ) {
			return;
		}
		if ( rowNumberThis < 0 ) {
			return;
		}
		
		recalculateCellFormula(colInt, rowNumberThis);
	}
	
	/**
	 * Takes 0-based indexes. A missing row or cell is created first, so calling this on an empty
	 * position leaves an empty cell there. Evaluation stores the formula's current result as the
	 * cell's cached value.
	 */
	public void recalculateCellFormula(int colInt, int rowNumber) throws Exception {
		
		if ( copySheet == null ) {
			return;
		}
		
		Row row = null;
		Cell cell = null;
		
		try {
			row = copySheet.getRow(rowNumber);
		} catch (Exception e) {}
		if ( row == null ) {
			row = copySheet.createRow(rowNumber);
		}
		
		try {
			cell = row.getCell(colInt);
		} catch (Exception e) {}
		if ( cell == null ) {
			cell = row.createCell(colInt);
		}
		
		try {
			
			// Actualizar formulas ya que si no, las celdas que tienen formulas parecen vacias
			try {
				FormulaEvaluator evaluator = copySheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
			    evaluator.evaluateFormulaCell(cell);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public int getExcelFormat() {
		return 2;
	}
	
}

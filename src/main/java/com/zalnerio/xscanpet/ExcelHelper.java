/*
 * Reads one sheet of an Excel workbook through jxl and writes either a new workbook or an edited
 * copy of the opened one. The read side (workbook, sheet) is set by openExcel; the write side
 * (copy, copySheet) is set by createNewExcel or editExcel. Edits go to copySheet and reads come
 * from sheet. Public methods take 1-based rows and letter columns, which col2Int and a "- 1" turn
 * into jxl's 0-based indices. After a commit has closed the read side, read methods call
 * reloadExcel to reopen the file recorded in writeFile.
 */
package com.zalnerio.xscanpet;

import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelHelper {
	/**
	 * Read side: the opened workbook, and the sheet chosen from it that every read method queries.
	 */
	private Workbook workbook = null;
	/**
	 * Write side: the workbook being built or edited, and the sheet that every set, delete and
	 * header method changes.
	 */
	private WritableWorkbook copy = null;
	/**
	 * File given to openExcel; commitExcel deletes it and moves the edited copy into its place.
	 */
	private File readFile = null;
	private Sheet sheet = null;
	private WritableSheet copySheet = null;
	/**
	 * Target of the write side; once the read side is closed, reloadExcel reopens this file.
	 */
	private File writeFile = null;

	private static final String UTF_8 = "UTF-8";
	private static final String ISO_8859_15 = "ISO-8859-15";

	/**
	 * Leaves both sides null, so openExcel or createNewExcel must run before any read or write
	 * method.
	 */
	public ExcelHelper() throws Exception{
	}

	public ExcelHelper(File f) throws Exception {
		openExcel(f);
	}

	public ExcelHelper(File f, int isheet) throws Exception {
		openExcel(f, isheet);
	}

	public void openExcel(File f) throws Exception {
		// Defaults to sheet 1, the first sheet of the workbook.
		openExcel(f, 1);
	}

	/**
	 * isheet is 1-based, so isheet 1 selects jxl sheet index 0; locale and encoding both follow
	 * the default locale through getEncoding.
	 */
	public void openExcel(File f, int isheet) throws Exception {
		readFile = f;
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		ws.setEncoding(getEncoding(Locale.getDefault()));
		workbook = Workbook.getWorkbook(f, ws);
		sheet = workbook.getSheet(isheet - 1);
	}

	/**
	 * Creates a workbook with a single sheet named "Data" at index 0; nothing reaches the disk
	 * until closeWritableExcel or a commit writes it.
	 */
	public void createNewExcel(File f) throws Exception {
		writeFile = f;
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		ws.setEncoding(getEncoding(Locale.getDefault()));
		copy = Workbook.createWorkbook(f, ws);
		copySheet = copy.createSheet("Data", 0);
	}

	/**
	 * Closes only the read workbook; the write side is dropped without being written, and when no
	 * read workbook is open nothing is cleared at all.
	 */
	public void closeExcel() {
		if (workbook != null) {
			workbook.close();
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}

	/**
	 * Writes and closes the write side, then clears the read references too without closing the
	 * read workbook.
	 */
	public void closeWritableExcel() throws Exception {
		if (copy != null) {
			copy.write();
			copy.close();
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}
	
	/**
	 * Needs openExcel first, because the copy is built from the open workbook; edits always target
	 * the copy's first sheet, whichever sheet was opened for reading.
	 */
	public void editExcel(File temp) throws Exception{
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		ws.setEncoding(getEncoding(Locale.getDefault()));
		copy = Workbook.createWorkbook(temp, workbook, ws);
		copySheet = copy.getSheet(0);
		writeFile = temp;
	}

	/**
	 * Writes the copy, closes both workbooks, then replaces the original file with the edited one;
	 * writeFile then points at the original path so the next read reopens it through reloadExcel.
	 */
	public void commitExcel() throws Exception {
		copy.write();
		copy.close();
		workbook.close();
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;

		readFile.delete();
		writeFile.renameTo(readFile);
		writeFile = readFile;
	}

	/**
	 * Like commitExcel but keeps both files; writeFile still names the copy, so the next read
	 * reopens the copy instead of the original.
	 */
	public void commitWithCopyExcel() throws Exception {
		copy.write();
		copy.close();
		workbook.close();
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;
	}

	/**
	 * Closes only the write side and clears writeFile, so the read workbook stays open and
	 * reloadExcel has nothing to reopen.
	 */
	public void commitCopy() throws Exception {
		copy.write();
		copy.close();
		copySheet = null;
		copy = null;
		writeFile = null;
	}

	/**
	 * Acts only when the read side has been closed and a file is recorded; it reopens sheet 1 and
	 * clears writeFile so that this happens once.
	 */
	public void reloadExcel() throws Exception {
		if (workbook == null && writeFile != null) {
			openExcel(writeFile);
			writeFile = null;
		}
	}

	/**
	 * Headers come from AppConfig.excelCols: each entry's column letter and display name go into
	 * row 0 in an 11-point bold italic Times font.
	 */
	public void createHeader(ArrayList<ColumnVO> arr) throws Exception {
		WritableFont fontformat = new WritableFont(WritableFont.TIMES, 11, 
				WritableFont.BOLD, true);
		WritableCellFormat cellformat = new WritableCellFormat(fontformat);
		for (int i = 0; i < AppConfig.excelCols.size(); i++) {
			String col = AppConfig.excelCols.get(i).getExcel_col();
			String value = AppConfig.excelCols.get(i).getName_column();
			Label label = new Label(col2Int(col), 0, value, cellformat);
			copySheet.addCell(label);
		}
	}

	/**
	 * Row 1 maps to index 0, and 0 or negative rows are clamped to the first row.
	 */
	public void deleteRow(int fila) throws Exception {
		int f = fila - 1;
		if (f < 0)
			f = 0;
		copySheet.removeRow(f);

	}

	/**
	 * Scans from fila_inicio; a row that is blank in every column of allCols ends the scan only
	 * once past fila_fin, and a row whose emptyCols are all blank is removed.
	 */
	public void deleteRowsWithEmptyCol(Vector<String> allCols, Vector<String> emptyCols, int fila_inicio, int fila_fin) throws Exception {
		if (emptyCols == null || allCols == null || emptyCols.size() == 0||allCols.size() == 0||copySheet == null)
			return;
		int fini = fila_inicio - 1;
		int ffin = fila_fin - 1;
		if (fini < 0)
			fini = 0;
		if (ffin < 0)
			ffin = 0;

		// 65535 caps the scan when no blank row past the end is found.
		for (int i = fini; i < 65535; i++) {			
			if (valuesIsBlank(getRowValuesCopySheet(allCols, i))) {//blanco
				if (i > ffin)
					break;
			} else {//not blanco, se inspecciona
				if (valuesIsBlank(getRowValuesCopySheet(emptyCols, i))) {//se eliminará el row
					copySheet.removeRow(i);
					// Removing a row shifts the later rows up, so i steps back to re-check the
					// same index and ffin moves up with its row; for example, removing index 3 in
					// the range 2..4 moves the old index 4 to index 3 and makes ffin 3.
					--i;
					--ffin;
				}
			}
		}
	}

	/**
	 * An unknown column letter makes col2Int return -1, so the call returns without writing
	 * anything.
	 */
	public void setCellValueNumber(String val, String c, int f) throws Exception{
		int fila = f - 1;
		if (fila < 0)
			fila = 0;
		int col = col2Int(c);
		if (col < 0 || fila < 0 || copySheet == null)
			return;
		WritableCell cell = copySheet.getWritableCell(col, fila);
		
		// Updates an existing number cell in place; a failed cast (the cell is not a number) or a
		// failed parse falls through to adding a new cell, first as a Number and, if val does not
		// parse, as a Label: "12.5" is added as a number, "abc" as text.
		try {
			jxl.write.Number n = (jxl.write.Number)cell;
			n.setValue(new Double(val));
		} catch (Exception e) {
			// Not a number cell (or not a number value): add a new cell, as text if it does not parse
			try {
				jxl.write.Number l = new jxl.write.Number(col, fila, new Double(val));
				copySheet.addCell(l);
			} catch (Exception e1) {
				Label l = new Label(col, fila, val);
				copySheet.addCell(l);
			}			
		}		
	}
	
	/**
	 * Same row, column and null checks as setCellValueNumber, but the value is always stored as
	 * text.
	 */
	public void setCellValueText(String val, String c, int f) throws Exception{
		int fila = f - 1;
		if (fila < 0)
			fila = 0;
		int col = col2Int(c);
		if (col < 0 || fila < 0 || copySheet == null)
			return;
		WritableCell cell = copySheet.getWritableCell(col, fila);
		
		try {
			Label l = (Label) cell;
			// Text containing a newline gets a fresh wrapping format so every line shows; this
			// replaces any format the cell had before.
			if (val.contains("\n")) {
				WritableCellFormat cellFormat = new WritableCellFormat();
				cellFormat.setWrap(true);
				l.setCellFormat(cellFormat);
			}
			l.setString(val);
		} catch (Exception e) {
			Label l = new Label(col, fila, val);
			if (val.contains("\n")) {
				WritableCellFormat cellFormat = new WritableCellFormat();
				cellFormat.setWrap(true);
				l.setCellFormat(cellFormat);
			}
			copySheet.addCell(l);
		}
	}

	/**
	 * An unknown column gives "", while a cell that cannot be read (for example a row past the
	 * sheet's end) leaves s at null.
	 */
	public String getCellValue(String c, int f) throws Exception{
		int fila = f - 1;
		if (fila < 0)
			fila = 0;
		int col = col2Int(c);
		if (col < 0)
			return "";
		if (fila < 0)
			return "";

		reloadExcel();

		String s = null;
		try {
			s = sheet.getCell(col, fila).getContents();
		} catch (Exception e) {

		}
		return s;
	}
	
	/**
	 * Column is 1-based here, so c = 1 reads column A.
	 */
	public String getCellValue(int c, int f) throws Exception{
		int fila = f - 1;
		if (fila < 0)
			fila = 0;
		int col = c - 1;
		if (col < 0)
			return "";
		if (fila < 0)
			return "";

		reloadExcel();

		String s = null;
		try {
			s = sheet.getCell(col, fila).getContents();
		} catch (Exception e) {

		}
		return s;
	}

	/**
	 * Exact, untrimmed comparison over rows fila_inicio..fila_fin inclusive, returning the 1-based
	 * row or -1; exceptions from getCell are not caught here.
	 */
	public int findCell(String search, String c, int fila_inicio, int fila_fin) throws Exception {
		int i; 
		int fini = fila_inicio - 1;
		int ffin = fila_fin - 1;
		if (fini < 0)
			fini = 0;
		if (ffin < 0)
			ffin = 0;
		int col = col2Int(c);
		if (fini > ffin || col < 0)
			return -1;

		reloadExcel();

		for (i = fini; i <= ffin; i++) {
			if (sheet.getCell(col, i).getContents().toString().equals(search))
				return i + 1;
		}
		return -1;
	}

	/**
	 * col1 and col are the same column. Blank cells inside the range are skipped, the search
	 * continues past fila_fin while the cells stay non-blank, and it gives up at the first blank
	 * cell after fila_fin. With range 2..5 and a match at row 8 and no blank cell between, the
	 * result is 8.
	 */
	public int findCellUntilEmpty(String par_search, String c, int fila_inicio, int fila_fin) throws Exception{
		String search = par_search.trim();
		int col1 = col2Int(c);
		int fini = fila_inicio - 1;
		int ffin = fila_fin - 1;
		if (fini < 0)
			fini = 0;
		if (ffin < 0)
			ffin = 0;
		int col = col2Int(c);
		if (col < 0)
			return -1;
		if (col1 < 0 || fini < 0)
			return -1;

		reloadExcel();

		for (int i = fini; i < 65535; i++) {
			String x1 = "";
			try { 
				x1 = sheet.getCell(col1, i).getContents().toString();
			} catch(Exception e) {
			}
			
			// An unreadable cell keeps x1 as "", so it counts as blank.
			if (x1 == null || x1.trim().equals("")){
				if (i > ffin)
					return -1;
				else
					continue;
			}
			
			String x = "";
			try { 
				x = sheet.getCell(col, i).getContents().toString();
				x = x.trim();
			} catch(Exception e) {
			}
						
			if (x.equals(search))
				return i + 1;
		}

		return -1;
	}

	/**
	 * Returns the 1-based row of an empty row, where every column in cols is blank, or -1 on any
	 * error. If dir is false, it scans forward from posFinal. If dir is true and row posFinal is
	 * blank, it walks back to the last non-blank row and returns the row after it. Example:
	 * posInicial 2, posFinal 10, data in rows 2..6 gives 7; if everything down to posInicial is
	 * blank, it returns posInicial.
	 */
	public int findFirstEmptyRow(int posInicial, int posFinal, Vector<String> cols, boolean dir) {
		try {
			int ffin = posFinal - 1;
			int fini = posInicial -1;
			reloadExcel();
			if (!dir) {
				for (int i = ffin; i < 65535; i++) {
					if (valuesIsBlank(getRowValues(cols, i)))//Blanco
						return i+1;
				}
				return -1;
			} else {
				if (valuesIsBlank(getRowValues(cols, ffin))) {
					for (int i = ffin-1; i >= fini; i--) {
						if (!valuesIsBlank(getRowValues(cols, i))) 
							return i+2;
					}
					return fini+1;
				} else {
					for (int i = ffin; i < 65535; i++) {
						if (valuesIsBlank(getRowValues(cols, i)))
							return i+1;
					}
				}
				return -1;
			}
		}catch(Exception e){
			return -1;
		}
	}

	/**
	 * Each non-blank row that func accepts yields a Vector whose first element is the 0-based
	 * sheet index as text. The values whose configured column is visible follow it. values.get(j)
	 * pairs the j-th requested column with the j-th entry of AppConfig.excelCols, so cols must
	 * follow that order and have at least that many entries.
	 */
	public ArrayList<Vector> getAllRowsWithData(int fila_inicio, int fila_fin, Vector cols, ExcelCond func) throws Exception{
		ArrayList<Vector> a = new ArrayList<Vector>();
		int fini = fila_inicio - 1;
		int ffin = fila_fin - 1;
		if (fini < 0)
			fini = 0;
		if (ffin < 0)
			ffin = 0;

		reloadExcel();

		for (int i = fini; i < 65535; i++) {
			Vector<String> values = getRowValues(cols, i);
			if (valuesIsBlank(values)) {//blanco 
				if (i > ffin)
					break;
			} else {//not blanco, se inspecciona
				if(func.cond(values)){
					Vector aux = new Vector();
					aux.add(0, i+"");
					for(int j = 0; j<AppConfig.excelCols.size(); j++){
						ColumnVO vo = AppConfig.excelCols.get(j);
						if(vo.getVisible()!= null && vo.getVisible()){
							aux.add(values.get(j));
						}
					}					
					a.add(aux);
				}
			}
		}

		return a;
	}

	/**
	 * Collects column A from the first row down, stopping at the first empty or unreadable cell.
	 */
	public ArrayList<String> getExcelList() throws Exception{
		ArrayList<String> a = new ArrayList<String>();
		reloadExcel();

		for (int i = 0; i < 65535; i++) {
			String value = "";
			try {
				value = sheet.getCell(0, i).getContents().toString();
			} catch (Exception e) {
			}
			if (value == null || value.equals(""))
				break;
			else {
				a.add(value);
			}
		}
		return a;
	}

	/**
	 * True when every value is null or whitespace; an empty vector also counts as blank.
	 */
	public static boolean valuesIsBlank(Vector<String> values) {
		boolean ret = true;
		for (int i = 0; i < values.size(); i++) {
			String aux = values.get(i);
			if (aux != null && !aux.trim().equals("")) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * One string per requested column, in the same order; unreadable cells, including unknown
	 * letters (index -1) and rows past the end, become "".
	 */
	private Vector getRowValues(Vector<String> cols, int row) {
		Vector<String> ret = new Vector<String>();
		for (int i = 0; i < cols.size(); i++) {
			try {
				ret.add(sheet.getCell(col2Int(cols.get(i)), row).getContents().toString());
			} catch (Exception e) {
				ret.add("");
			}
		}
		return ret;
	}

	/**
	 * Same as getRowValues, but reads the write-side sheet, so it sees edits not yet committed.
	 */
	private Vector getRowValuesCopySheet(Vector<String> cols, int row) {
		Vector<String> ret = new Vector<String>();
		for (int i = 0; i < cols.size(); i++) {
			try {
				ret.add(copySheet.getCell(col2Int(cols.get(i)), row).getContents().toString());
			} catch (Exception e) {
				ret.add("");
			}
		}
		return ret;
	}

	/**
	 * Case-insensitive: "A".."Z" map to 0..25 and "AA".."CZ" to 26..103; null or any other string
	 * gives -1, which callers treat as invalid.
	 */
	private int col2Int(String c) {
		int i = -1;
		if (c == null)
			return i;
		String col = c.toUpperCase();
		if (col.equals("A"))
			i = 0;
		else if (col.equals("B"))
			i = 1;
		else if (col.equals("C"))
			i = 2;
		else if (col.equals("D"))
			i = 3;
		else if (col.equals("E"))
			i = 4;
		else if (col.equals("F"))
			i = 5;
		else if (col.equals("G"))
			i = 6;
		else if (col.equals("H"))
			i = 7;
		else if (col.equals("I"))
			i = 8;
		else if (col.equals("J"))
			i = 9;
		else if (col.equals("K"))
			i = 10;
		else if (col.equals("L"))
			i = 11;
		else if (col.equals("M"))
			i = 12;
		else if (col.equals("N"))
			i = 13;
		else if (col.equals("O"))
			i = 14;
		else if (col.equals("P"))
			i = 15;
		else if (col.equals("Q"))
			i = 16;
		else if (col.equals("R"))
			i = 17;
		else if (col.equals("S"))
			i = 18;
		else if (col.equals("T"))
			i = 19;
		else if (col.equals("U"))
			i = 20;
		else if (col.equals("V"))
			i = 21;
		else if (col.equals("W"))
			i = 22;
		else if (col.equals("X"))
			i = 23;
		else if (col.equals("Y"))
			i = 24;
		else if (col.equals("Z"))
			i = 25;
		else if (col.equals("AA"))
			i = 26;
		else if (col.equals("AB"))
			i = 27;
		else if (col.equals("AC"))
			i = 28;
		else if (col.equals("AD"))
			i = 29;
		else if (col.equals("AE"))
			i = 30;
		else if (col.equals("AF"))
			i = 31;
		else if (col.equals("AG"))
			i = 32;
		else if (col.equals("AH"))
			i = 33;
		else if (col.equals("AI"))
			i = 34;
		else if (col.equals("AJ"))
			i = 35;
		else if (col.equals("AK"))
			i = 36;
		else if (col.equals("AL"))
			i = 37;
		else if (col.equals("AM"))
			i = 38;
		else if (col.equals("AN"))
			i = 39;
		else if (col.equals("AO"))
			i = 40;
		else if (col.equals("AP"))
			i = 41;
		else if (col.equals("AQ"))
			i = 42;
		else if (col.equals("AR"))
			i = 43;
		else if (col.equals("AS"))
			i = 44;
		else if (col.equals("AT"))
			i = 45;
		else if (col.equals("AU"))
			i = 46;
		else if (col.equals("AV"))
			i = 47;
		else if (col.equals("AW"))
			i = 48;
		else if (col.equals("AX"))
			i = 49;
		else if (col.equals("AY"))
			i = 50;
		else if (col.equals("AZ"))
			i = 51;

		else if (col.equals("BA"))
			i = 52;
		else if (col.equals("BB"))
			i = 53;
		else if (col.equals("BC"))
			i = 54;
		else if (col.equals("BD"))
			i = 55;
		else if (col.equals("BE"))
			i = 56;
		else if (col.equals("BF"))
			i = 57;
		else if (col.equals("BG"))
			i = 58;
		else if (col.equals("BH"))
			i = 59;
		else if (col.equals("BI"))
			i = 60;
		else if (col.equals("BJ"))
			i = 61;
		else if (col.equals("BK"))
			i = 62;
		else if (col.equals("BL"))
			i = 63;
		else if (col.equals("BM"))
			i = 64;
		else if (col.equals("BN"))
			i = 65;
		else if (col.equals("BO"))
			i = 66;
		else if (col.equals("BP"))
			i = 67;
		else if (col.equals("BQ"))
			i = 68;
		else if (col.equals("BR"))
			i = 69;
		else if (col.equals("BS"))
			i = 70;
		else if (col.equals("BT"))
			i = 71;
		else if (col.equals("BU"))
			i = 72;
		else if (col.equals("BV"))
			i = 73;
		else if (col.equals("BW"))
			i = 74;
		else if (col.equals("BX"))
			i = 75;
		else if (col.equals("BY"))
			i = 76;
		else if (col.equals("BZ"))
			i = 77;
		else if (col.equals("CA"))
			i = 78;
		else if (col.equals("CB"))
			i = 79;
		else if (col.equals("CC"))
			i = 80;
		else if (col.equals("CD"))
			i = 81;
		else if (col.equals("CE"))
			i = 82;
		else if (col.equals("CF"))
			i = 83;
		else if (col.equals("CG"))
			i = 84;
		else if (col.equals("CH"))
			i = 85;
		else if (col.equals("CI"))
			i = 86;
		else if (col.equals("CJ"))
			i = 87;
		else if (col.equals("CK"))
			i = 88;
		else if (col.equals("CL"))
			i = 89;
		else if (col.equals("CM"))
			i = 90;
		else if (col.equals("CN"))
			i = 91;
		else if (col.equals("CO"))
			i = 92;
		else if (col.equals("CP"))
			i = 93;
		else if (col.equals("CQ"))
			i = 94;
		else if (col.equals("CR"))
			i = 95;
		else if (col.equals("CS"))
			i = 96;
		else if (col.equals("CT"))
			i = 97;
		else if (col.equals("CU"))
			i = 98;
		else if (col.equals("CV"))
			i = 99;
		else if (col.equals("CW"))
			i = 100;
		else if (col.equals("CX"))
			i = 101;
		else if (col.equals("CY"))
			i = 102;
		else if (col.equals("CZ"))
			i = 103;

		return i;
	}

	/**
	 * Decides only by language code: the listed languages get ISO-8859-15 and all others get
	 * UTF-8; each open or create call uses the result.
	 */
	public String getEncoding (Locale locale) {
		//Check that this is one of the ISO-8859-15(ISO-LATIN-9) locales.
		if (locale.getLanguage().equalsIgnoreCase("af") ||
				locale.getLanguage().equalsIgnoreCase("sq") ||
				locale.getLanguage().equalsIgnoreCase("eu") ||
				locale.getLanguage().equalsIgnoreCase("br") ||
				locale.getLanguage().equalsIgnoreCase("ca") ||
				locale.getLanguage().equalsIgnoreCase("da") ||
				locale.getLanguage().equalsIgnoreCase("nl") ||
				locale.getLanguage().equalsIgnoreCase("et") ||
				locale.getLanguage().equalsIgnoreCase("fo") ||
				locale.getLanguage().equalsIgnoreCase("fi") ||
				locale.getLanguage().equalsIgnoreCase("fr") ||
				locale.getLanguage().equalsIgnoreCase("gl") ||
				locale.getLanguage().equalsIgnoreCase("de") ||
				locale.getLanguage().equalsIgnoreCase("is") ||
				locale.getLanguage().equalsIgnoreCase("ga") ||
				locale.getLanguage().equalsIgnoreCase("it") ||
				locale.getLanguage().equalsIgnoreCase("la") ||
				locale.getLanguage().equalsIgnoreCase("lb") ||
				locale.getLanguage().equalsIgnoreCase("no") ||
				locale.getLanguage().equalsIgnoreCase("oc") ||
				locale.getLanguage().equalsIgnoreCase("pt") ||
				locale.getLanguage().equalsIgnoreCase("rm") ||
				locale.getLanguage().equalsIgnoreCase("gd") ||
				locale.getLanguage().equalsIgnoreCase("es") ||
				locale.getLanguage().equalsIgnoreCase("sw") ||
				locale.getLanguage().equalsIgnoreCase("sv") ||
				locale.getLanguage().equalsIgnoreCase("wa"))
		{
			return ISO_8859_15;
		}
		else
		{
			return UTF_8;
		}

	}

	/**
	 * Busca los límites inferior y superior de filas donde se encuentre información en el excel.
	 * Da fila_inicio en -1 y fila_fin en -1, si no tiene información.
	 * @param cols a revisar si están vacíos
	 * @return array que contiene el inicio y el fin <br>
	 * [0] fila inicio. [1] fila fin.
	 */
	public int[] getInitialAndEndRowsWithData(Vector cols){
		// Worked trace: if row 1 is full, rows 2..5 hold data and row 6 is blank, the first loop
		// sets ret[0] to 1. The second loop finds the blank at index 5, giving ret[1] = 5, and the
		// increment moves the start past the full row, giving [2,5]. If only row 1 is filled, the
		// result is [2,2]. If no blank row appears before the cap, it returns [start, -1] without
		// the increment.
		int[] ret = new int[]{-1, -1};
		int i;
		for(i = 0; i < 65535; i++){
			Vector values = getRowValues(cols, i);
			if(allValuesNotBlank(values)){
				ret[0] = i+1;
				break;
			}
		}
		if(ret[0]<0)
			return ret;
		for(i = ret[0]; i < 65535; i++) {
			if(valuesIsBlank(getRowValues(cols, i))){
				ret[1] = i;
				++ret[0];
				if(ret[1]< ret[0])
					ret[1] = ret[0];
				return ret;
			}
		}
		return ret;
	}

	/**
	 * True only when every value is non-blank; an empty vector gives true because 0 equals 0.
	 */
	private boolean allValuesNotBlank(Vector<String> values) {
		int cont = 0;
		for (int i = 0; i < values.size(); i++) {
			String aux = values.get(i);
			if (aux != null && !aux.trim().equals("")){
				cont++;
			}
		}
		return cont == values.size();
	}

	/**
	 * Filter for getAllRowsWithData, which passes each non-blank row's values in the order of the
	 * requested columns.
	 */
	public interface ExcelCond{
		public boolean cond(Vector values);
	}

	/**
	 * Writes one line per non-blank row, with the values joined by separatorChar and, if firstrow
	 * is set, a first line built from namescols. The row range and stop rule match
	 * getAllRowsWithData. The output path comes from ExternalStoragePublicData.getFileName with
	 * the "scanpet" folder name.
	 */
	public void writeToTextFile(int fila_inicio, int fila_fin, Vector cols, Vector namescols, String outputFileName,
			String separatorChar, boolean firstrow) throws Exception{
		int fini = fila_inicio - 1;
		int ffin = fila_fin - 1;
		if (fini < 0)
			fini = 0;
		if (ffin < 0)
			ffin = 0;

		reloadExcel();
		
		FileWriter outFile = new FileWriter(ExternalStoragePublicData.getFileName("scanpet", outputFileName));
		PrintWriter writer = new PrintWriter(outFile);

		if(firstrow){
			String outLine = "";
			// The flag puts the separator only between items, so the line has none at the start or
			// end.
			boolean aux = true;
			for(int k  = 0; k<namescols.size(); k++){
				if(aux){
					outLine += namescols.get(k);
					aux = false;
				}else
					outLine += separatorChar+namescols.get(k);
			}
			writer.println(outLine);
		}

		// The same 65535 cap applies when no blank row follows the range.
		for (int i = fini; i < 65535; i++) {
			Vector<String> values = getRowValues(cols, i);
			if (valuesIsBlank(values)) {//blanco 
				if (i > ffin)
					break;
			} else {//not blanco, se inspecciona
				String outLine = "";
				boolean aux = true;
				for(int k  = 0; k<values.size(); k++){
					if(aux){
						outLine += values.get(k);
						aux = false;
					}else
						outLine += separatorChar+values.get(k);
				}
				writer.println(outLine);					
			}
		}

		writer.close();
	}
}

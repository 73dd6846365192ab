/*
 * Reads one sheet of an Excel 97 (.xls) workbook with the JXL library and writes changes to a
 * separate writable workbook. openExcel loads the read-only Workbook and the chosen sheet, which
 * every getter reads. editExcel copies that workbook into an output file, or createNewExcel starts
 * an empty one, and every setter writes to the copy's sheet. The commit methods write the copy to
 * disk; commitExcel also swaps it in place of the input file. Because reads and writes use
 * different sheet objects, reloadExcel reopens writeFile once the read workbook is closed, so
 * later reads see what was written.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.database.ColumnVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import jxl.Cell;
import jxl.CellType;
import jxl.FormulaCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Keeps two JXL handles side by side: workbook/sheet for reading and copy/copySheet for writing.
 * Values set on copySheet are not visible through sheet until the copy is written, the read
 * workbook is dropped and reloadExcel reopens the output file.
 */
public class ExcelHelper97 extends ExcelHelper{
	
	// OBJETOS DE EXCEL
	
	// JXL
	private Workbook workbook = null;
	/**
	 * Writable workbook. editExcel makes it a copy of workbook; createNewExcel makes it an empty
	 * workbook.
	 */
	private WritableWorkbook copy = null;
	
	/**
	 * Source file of workbook; commitExcel deletes it and renames the output file to its path.
	 */
	private java.io.File readFile = null;
	
	private Sheet sheet = null;
	private WritableSheet copySheet = null;


	/**
	 * Destination file of copy; reloadExcel opens it when no read workbook is open and then clears
	 * it.
	 */
	private java.io.File writeFile = null;

	public ExcelHelper97() throws Exception{
		super();
	}
	
	@Override
	public void initExcelHelper(java.io.File inFile) throws Exception{
		// Delegates to the one-argument openExcel, which is not defined in this class.
		openExcel(inFile);
	}
	
	@Override
	public void initExcelHelper(java.io.File inFile, int sheetNum) throws Exception{
		openExcel(inFile, sheetNum);
	}
	
	
	@Override
	public void openExcel(java.io.File inFile, int sheetNum) throws Exception{
		
		this.readFile = inFile;
		// Locale and encoding come from the device default, the same way in createNewExcel and
		// editExcel, so read and written files share one setting.
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		ws.setEncoding(getEncoding(Locale.getDefault()));
		workbook = Workbook.getWorkbook(inFile, ws);
		
		// sheetNum is 1-based: sheet 1 maps to JXL index 0.
		sheet = workbook.getSheet(sheetNum-1);
		
	}
	

	@Override
	public void createNewExcel(java.io.File outFile) throws  Exception{
		
		this.writeFile = outFile;
		
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		ws.setEncoding(getEncoding(Locale.getDefault()));
		copy = Workbook.createWorkbook(outFile, ws);
		// A new workbook gets a single sheet named "Data" at index 0.
		copySheet = copy.createSheet("Data", 0);
		
	}

	@Override
	public void closeExcel(){
		// Acts only when a read workbook is open. It also drops the writable handles without
		// calling write, so unwritten edits in copy are discarded.
		if(workbook!=null){
			workbook.close();
			
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}

	@Override
	public void closeWritableExcel() throws Exception{
		// Writes and closes copy, then clears all four handles so that later reads go through
		// reloadExcel.
		if(copy!=null){
			copy.write();
			copy.close();
			
			sheet = null;
			workbook = null;
			copySheet = null;
			copy = null;
		}
	}

		
	@Override
	public void editExcel(java.io.File outFile) throws Exception{

		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(Locale.getDefault());
		ws.setEncoding(getEncoding(Locale.getDefault()));
		
		// Needs openExcel first, because it copies the open workbook. Only sheet index 0 of the
		// copy is edited, whatever sheetNum was passed to openExcel.
		copy = Workbook.createWorkbook(outFile, workbook, ws);
		copySheet = copy.getSheet(0);
		
		writeFile = outFile;
		
	}
	

	
	@Override
	public void commitExcel() throws Exception{
		
		// The copy is written and closed before the source workbook is closed.
		copy.write();
		copy.close();
		
		workbook.close();
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;
		
		
		// Replaces the input file with the written output. writeFile then names the input path, so
		// the next read reopens the updated file through reloadExcel.
		readFile.delete();
		writeFile.renameTo(readFile);
		writeFile = readFile;
		
	}


	@Override
	public void commitWithCopyExcel() throws Exception{
		
		// Leaves both files in place and keeps writeFile on the output, so the next reload opens
		// the output and not the original.
		copy.write();
		copy.close();
		
		workbook.close();
		sheet = null;
		workbook = null;
		copySheet = null;
		copy = null;
		
	}

	
	@Override
	public void commitCopy() throws Exception{
			
		// Writes the copy but keeps the read workbook open. Clearing writeFile stops reloadExcel
		// from switching files.
		copy.write();
		copy.close();
		
		copySheet = null;
		copy = null;
		writeFile = null;
		
	}

	

	
	@Override
	public void reloadExcel() throws Exception{
		// Only reopens when the read handles were cleared by a close or commit. Clearing writeFile
		// afterwards makes a later call do nothing.
		if(workbook==null){
			if(writeFile!=null){
				openExcel(writeFile);
				writeFile = null;			
			}
		}
	}
	
	
	@Override
	public void createHeader(ArrayList<ColumnVO> columns) throws Exception{
		writeHeader(1, columns);
	}
	
	
	@Override
	public void writeHeader(int row, ArrayList<ColumnVO> columns) throws Exception {
		
		// row is 1-based; 0 or a negative row writes nothing.
		if(row-1<0) return;

		if(copySheet==null) return;

		// White, bold and italic Times 11 on a black background; the same format is used for blank
		// and named header cells.
		WritableCellFormat ft = new WritableCellFormat(new WritableFont(WritableFont.TIMES, 11, WritableFont.BOLD, true, UnderlineStyle.NO_UNDERLINE, Colour.WHITE));
        ft.setBackground(Colour.PALETTE_BLACK);
        
        // Clears the first 104 columns of the header row before naming any of them. The Label cast
        // throws for cells that are not text, and the catch then adds a fresh blank Label in that
        // spot.
        for(int i=0; i<104; i++){
			try{
				Label label = (Label) copySheet.getWritableCell(i, row-1);
				label.setString("");
				label.setCellFormat(ft);
			} catch (Exception e) {
				Label label = new Label(i, row-1, "", ft);
				copySheet.addCell(label);
			} 
        }
        
        // Each configured column gets its name written at the position col2Int derives from its
        // Excel column string.
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
        	 
        	int col = col2Int(AppConfig.excelCols.get(i).getExcel_col());
        	String col_text = AppConfig.excelCols.get(i).getName_column();

        	try{
        		Label label = (Label) copySheet.getWritableCell(col, row-1);
        		label.setString(col_text);
        		label.setCellFormat(ft);
        	} catch (Exception e) {
        		Label label = new Label(col, row-1, col_text, ft);
        		copySheet.addCell(label);
        	}

		}
        
	}
	
	@Override
	public void deleteRow(int row) throws Exception{
		// los borrados en las hojas que se van a escribir
		if(row-1<0) row = 1;
		// Callers pass 1-based rows; any row below 1 removes the first row (index 0).
		copySheet.removeRow(row-1);
	}

	
	@Override
	public void deleteRowsWithEmptyCol(Vector<String> colsOjo, Vector<String> colsVal, Vector<String> colsFotos, String fotoPath, int rowExcelHead, int rowExcelFoot, Context inContext) throws Exception {

		// Does nothing unless both column lists are non-empty and a writable sheet exists.
		if(colsVal==null) return;
		if(colsOjo==null) return;
		if(colsVal.size()==0) return;
		if(colsOjo.size()==0) return;
		if(copySheet==null) return;
		
		// Header and footer rows arrive 1-based and are converted to 0-based indices, clamped at
		// 0.
		rowExcelHead--;
		rowExcelFoot--;
		
		if(rowExcelHead<0) rowExcelHead = 0;
		if(rowExcelFoot<0) rowExcelFoot = 0;
		
		
		// los borrados en las hojas que se van a escribir
		for (int i = rowExcelHead; i < 65535; i++) {
			
			// Rows whose colsOjo columns are blank are skipped while still inside the
			// header–footer range. The first such row past the footer ends the scan.
			Vector rowData = getRowValuesCopySheet(colsOjo, i, inContext);
			
			if(valuesIsBlank(rowData)){
				if(i>rowExcelFoot) break;
				continue;
			}
			
			// A row with data in colsOjo but nothing in colsVal is removed, together with the
			// photos its colsOjo values point to under fotoPath.
			Vector rowData2 = getRowValuesCopySheet(colsVal, i, inContext);
			
			if(valuesIsBlank(rowData2)){

				if(colsFotos!=null) borrarFotos(rowData, colsFotos, fotoPath);
				
				copySheet.removeRow(i);
				
				// removeRow shifts later rows up. Stepping i back re-examines the row that moved
				// into this slot, and the footer index moves up with the data. For example,
				// removing index 5 with footer 9 makes the next pass check the new index 5, with
				// footer 8.
				i--;
				rowExcelFoot--;
				
			}
		}
	}
	
	
	@Override
	public void setCellValueNumber(String cellValue, String col, int row) throws Exception{
		
		// Converts the 1-based row to 0-based, treating row 0 like row 1. A negative result from
		// col2Int aborts.
		row = row-1; 
		if(row<0) row = 0;
		
		int column = col2Int(col);
		if(column<0) return;
		if(row<0) return;
		
		setCellValueNumber(cellValue, column, row);
		
	}	

	
	@Override
	public void setCellValueNumber(String cellValue, int column, int rowNumber) throws Exception{

		if(copySheet==null) return;
		
		if(cellValue==null) cellValue = "";
		
		WritableCell cell = copySheet.getWritableCell(column, rowNumber);
		
		Double ioNumber;
		
		// Parses the whole string first and, if that fails, the result of extraerNumeroConTexto.
		// When both fail, ioNumber stays null.
		try{
			ioNumber = new Double(cellValue);
		}catch (Exception ee){
			try{
				ioNumber = new Double(extraerNumeroConTexto(cellValue));
			}catch (Exception e){
				ioNumber = null;		
			}
		} 
		
		// An existing Number cell is updated in place; any other cell is replaced by a new Number.
		// When ioNumber is null, unboxing throws in both branches, so the original text is stored
		// as a Label instead.
		try {
			jxl.write.Number num = (jxl.write.Number) cell;
			num.setValue(ioNumber);
		} catch (Exception e) {
			try{
				jxl.write.Number l = new jxl.write.Number(column, rowNumber, ioNumber);
				copySheet.addCell(l);
			} catch (Exception e1) {
				Label l = new Label(column, rowNumber, cellValue);
				copySheet.addCell(l);
			}
		}
		
	}
	
	
	@Override
	public void setCellValueText(String cellValue, String col, int row) throws Exception{
		
		row = row-1; 
		if(row<0) row = 0;
		
		int column = col2Int(col);
		if(column<0) return;
		if(row<0) return;
		
		setCellValueText(cellValue, column, row);
		
	}	

	
	@Override
	public void setCellValueText(String cellValue, int column, int rowNumber) throws Exception{

		if(copySheet==null) return;
		
		if(cellValue==null) cellValue = "";
		
		WritableCell cell = copySheet.getWritableCell(column, rowNumber);
		
		// The Label cast fails for empty or non-text cells, and the catch then adds a new Label.
		// Text containing "\n" gets a new wrapping format, which replaces the cell's previous
		// format.
		try {
			Label l = (Label) cell;
			if(cellValue.contains("\n")){
				WritableCellFormat wcf = new WritableCellFormat();
				wcf.setWrap(true);
				l.setCellFormat(wcf);
			}
			l.setString(cellValue);
		} catch (Exception e) {
			Label l = new Label(column, rowNumber, cellValue);
			if(cellValue.contains("\n")){
				WritableCellFormat wcf = new WritableCellFormat();
				wcf.setWrap(true);
				l.setCellFormat(wcf);
			}
			copySheet.addCell(l);
		}
		
	}

	
	/**
	 * Reads from the read-only sheet, not the copy. Returns null when the cell lookup throws.
	 */
	@Override
	public String getCellValue(String col, int row, Context inContext) throws Exception{

		row = row-1; 
		if(row<0) row = 0;
		
		int column = col2Int(col);
		if(column<0) return "";
		if(row<0) return "";
		
		reloadExcel();
		
		String retorno;
		try{
			Cell cell = sheet.getCell(column, row);
			retorno = cell.getContents();
		}catch (Exception e){
			retorno = null;
		}

		return retorno;
		
	}	
	
	
	/**
	 * Unlike the int setters, which take 0-based indices, this overload takes a 1-based column and
	 * row: (1, 1) reads cell A1.
	 */
	@Override
	public String getCellValue(int column, int row, Context inContext) throws Exception{
		
		row = row-1; 
		if(row<0) row = 0;
		
		column = column-1;
		if(column<0) return "";
		if(row<0) return "";
		
		reloadExcel();
		
		String retorno;
		try{
			Cell cell = sheet.getCell(column, row);
			retorno = cell.getContents();
		}catch (Exception e){
			retorno = null;
		}
		
		return retorno;
		
	}	
	
	
	/**
	 * Returns null for cells that are not formulas (the FormulaCell cast fails) and for blank
	 * formula text.
	 */
	@Override
	public String getCellFormula(int column, int row, Context inContext) throws Exception{
		
		row = row-1; 
		if(row<0) row = 0;
		
		column = column-1;
		if(column<0) return "";
		if(row<0) return "";
		
		reloadExcel();
		
		String retorno;
		try{
			FormulaCell cell = (FormulaCell) sheet.getCell(column, row);
			retorno = cell.getFormula();
			if(retorno!=null && retorno.trim().equals("")){
				retorno = null;
			}
		}catch (Exception e){
			retorno = null;
		}
		
		return retorno;
		
	}	
	
	
	/**
	 * Scans one column downward for a cell whose trimmed text equals the trimmed stopper and
	 * returns its 1-based row. For example, row 2 and a match at index 5 return 6. Blank cells are
	 * passed over up to the footer; the first blank past it ends the search with -1.
	 */
	@Override
	public int findCellUntilEmpty(String stopper, String col, int row, int rowExcelFoot) throws Exception{
		
		stopper = stopper.trim();
		
		int columnNumber = col2Int(col);
		row = row-1; 
		rowExcelFoot = rowExcelFoot-1;
		
		if(row<0) row = 0;
		if(rowExcelFoot<0) rowExcelFoot = 0;
		
		if(columnNumber < 0) return -1;
		if(row < 0) return -1;
				
		Cell cell = null;
		
		reloadExcel();
		
		
		for (int i = row; i < 65535; i++) {
			
			String cellValue = "";
			// A failed lookup leaves cellValue empty, so rows beyond the sheet's end count as
			// blank.
			try{
				cell = sheet.getCell(columnNumber, i);
				cellValue = cell.getContents().toString();			
				cellValue = cellValue.trim();
			} catch (Exception e) {
			}
		
			if (cellValue == null || cellValue.equals("")) {
				if(i>rowExcelFoot) return -1;
			}
			else if (cellValue.equals(stopper)) {
				return (i+1);
			}
		}
		
		return -1;
	}
	

	/**
	 * Collects the column A values from the first row down, stopping at the first empty cell.
	 */
	@Override
	public ArrayList<String> getExcelList(Context inContext) throws Exception {
		
		ArrayList<String> retorno = new ArrayList<String>();
		
		String cellValue;
		Cell cell;
		
		reloadExcel();
		
		
		for (int i = 0; i < 65535; i++) {
			
			cellValue = "";
			
			try{
				cell = sheet.getCell(0, i);
				cellValue = cell.getContents().toString();			
			} catch (Exception e) {
			}
			
			if (cellValue == null || cellValue.equals("")) break;
			
			retorno.add(cellValue);
			
		}

		return retorno;
		
	}

	
	/**
	 * Here row is a 0-based index passed straight through. The result holds one entry per
	 * requested column in the same order. Formula cells and failed lookups give "", so only
	 * literal values come back.
	 */
	@Override
	public Vector getRowValues(Vector<String> cols, int row, Context inContext) {
		
		Vector ioRetorno = new Vector();
		
		for (int i = 0; i < cols.size(); i++) {
		
			try {
				Cell cell= sheet.getCell(col2Int(cols.get(i)), row);
				
				if (cell.getType() == CellType.NUMBER_FORMULA ||
					cell.getType() == CellType.FORMULA_ERROR ||
					cell.getType() == CellType.BOOLEAN_FORMULA ||
					cell.getType() == CellType.DATE_FORMULA ||
					cell.getType() == CellType.STRING_FORMULA )
				{
					ioRetorno.add("");					
				} else {
					ioRetorno.add(cell.getContents().toString());					
				}
				
			} catch (Exception e) {
				ioRetorno.add("");
			}
			
		}
		
		return ioRetorno;
		
	}
	
	/**
	 * Same as getRowValues but reads the writable copy. deleteRowsWithEmptyCol therefore sees
	 * formula-only cells as empty strings.
	 */
	@Override
	public Vector getRowValuesCopySheet(Vector<String> cols, int row, Context inContext) {
		
		Vector ioRetorno = new Vector();
		
		for (int i = 0; i < cols.size(); i++) {
		
			try {
				Cell cell= copySheet.getCell(col2Int(cols.get(i)), row);
				
				if (cell.getType() == CellType.NUMBER_FORMULA ||
					cell.getType() == CellType.FORMULA_ERROR ||
					cell.getType() == CellType.BOOLEAN_FORMULA ||
					cell.getType() == CellType.DATE_FORMULA ||
					cell.getType() == CellType.STRING_FORMULA )
				{
					ioRetorno.add("");					
				} else {
					ioRetorno.add(cell.getContents().toString());					
				}
				
			} catch (Exception e) {
				ioRetorno.add("");
			}
			
		}
		
		return ioRetorno;
		
	}
	
	public Sheet getSheet(){
		return sheet;
	}
	
	public WritableSheet getCopySheet(){
		return copySheet;
	}

	
	public Workbook getWorkbook(){
		return workbook;
	}
	
	public WritableWorkbook getCopyWorkbookt(){
		return copy;
	}

	/**
	 * Same as the copySheet variant but targets the given sheet. Its fallback re-parses cellValue
	 * directly, so text only extraerNumeroConTexto can read becomes a Label when the existing cell
	 * is not a Number.
	 */
	public void setCellValueNumber(String cellValue, int column, int rowNumber, WritableSheet inWritableSheet) throws Exception{

		if(inWritableSheet==null) return;
		
		if(cellValue==null) cellValue = "";
		
		WritableCell cell = inWritableSheet.getWritableCell(column, rowNumber);
		
		Double ioNumber;
		
		try{
			ioNumber = new Double(cellValue);
		}catch (Exception ee){
			try{
				ioNumber = new Double(extraerNumeroConTexto(cellValue));
			}catch (Exception e){
				ioNumber = null;		
			}
		} 
		
		try{
			jxl.write.Number num = (jxl.write.Number) cell;
			num.setValue(ioNumber);
		}catch (Exception e){
			try{
				jxl.write.Number l = new jxl.write.Number(column, rowNumber, new Double(cellValue).doubleValue());
				inWritableSheet.addCell(l);
			}catch (Exception e1){
				Label l = new Label(column, rowNumber, cellValue);
				inWritableSheet.addCell(l);
			}
		}
		
	}

	public void setCellValueText(String cellValue, int column, int rowNumber, WritableSheet inWritableSheet) throws Exception{

		if(inWritableSheet==null) return;
		
		if(cellValue==null) cellValue = "";
		
		WritableCell cell = inWritableSheet.getWritableCell(column, rowNumber);
		
		try{
			Label l = (Label) cell;
			if(cellValue.contains("\n")){
				WritableCellFormat wcf = new WritableCellFormat();
				wcf.setWrap(true);
				l.setCellFormat(wcf);
			}
			l.setString(cellValue);
		}catch (Exception e){
			Label l = new Label(column, rowNumber, cellValue);
			if(cellValue.contains("\n")){
				WritableCellFormat wcf = new WritableCellFormat();
				wcf.setWrap(true);
				l.setCellFormat(wcf);
			}
			inWritableSheet.addCell(l);
		}
		
	}

	/**
	 * First keeps the existing cell's format, then tries a plain formula. If JXL rejects the
	 * formula, it writes "=" plus the formula as text.
	 */
	public void setCellValueFormula(String cellFormula, int column, int rowNumber, WritableSheet inWritableSheet) throws Exception{

		if(inWritableSheet==null) return;
		
		if(cellFormula==null || cellFormula.equals("")) setCellValueText("", column, rowNumber, inWritableSheet);
		
		WritableCell cell = inWritableSheet.getWritableCell(column, rowNumber);
		
		try{
			
			CellFormat cf = cell.getCellFormat();
			Formula f = new Formula(column, rowNumber, cellFormula, cf);
			inWritableSheet.addCell(f);
			
		}catch (Exception e1){
			
			try{
				Formula f = new Formula(column, rowNumber, cellFormula);
				inWritableSheet.addCell(f);	
			}catch (Exception e12){
				
				// si falla hacerlo como texto
				e12.printStackTrace();
				setCellValueText("="+cellFormula, column, rowNumber, inWritableSheet);
				
			}
			
		}
		
	}	

	
	
	
	// NO ES NECESARIO EN JXL
	@Override
	public void setCellValueImageFormula(String cellImageMask, String col, int row) throws Exception{
		
		row = row-1; 
		if(row<0) row = 0;
		
		int column = col2Int(col);
		if(column<0) return;
		if(row<0) return;
		
		setCellValueImageFormula(cellImageMask, column, row);
		
	}	
	
	
	// NO ES NECESARIO EN JXL
	@Override
	public void setCellValueImageFormula(String cellFoto, int column, int rowNumber) throws Exception{

		// The image value is stored as plain cell text.
		setCellValueText(cellFoto, column, rowNumber);

		
	}	

	
	@Override
	public void setCellValueFormula(String cellFormula, String cellValueText, String col, int row) throws Exception{

		row = row-1; 
		if(row<0) row = 0;
		
		int column = col2Int(col);
		if(column<0) return;
		if(row<0) return;
		
		setCellValueFormula(cellFormula, cellValueText, column, row);
		
	}	
	
	
	/**
	 * Same order of attempts on copySheet, but the last fallback writes cellValueText, the value
	 * to show when the formula cannot be stored.
	 */
	@Override
	public void setCellValueFormula(String cellFormula, String cellValueText, int column, int rowNumber) throws Exception{

		if(copySheet==null) return;
		
		if(cellFormula==null || cellFormula.equals("")) setCellValueText("", column, rowNumber);
		
		WritableCell cell = copySheet.getWritableCell(column, rowNumber);
		
		
		try{

			CellFormat cf = cell.getCellFormat();
			Formula f = new Formula(column, rowNumber, cellFormula, cf);
			copySheet.addCell(f);
			
		}catch (Exception e){
			
			try{
			
				Formula f = new Formula(column, rowNumber, cellFormula);
				copySheet.addCell(f);
				
			}catch (Exception e1){
			
				// si falla hacerlo como valor
				e1.printStackTrace();
				setCellValueText(cellValueText, column, rowNumber);
				
			}
			
		}
		
	}	
	
	
	// NO ES NECESARIO EN JXL
	@Override
	public void recalculateCellFormula(String col, int row) throws Exception{
		
		row = row-1; 
		if(row<0) row = 0;
		
		int column = col2Int(col);
		if(column<0) return;
		if(row<0) return;
		
		recalculateCellFormula(column, row);
		
	}	
	
	
	
	// NO ES NECESARIO EN JXL
	@Override
	public void recalculateCellFormula(int column, int rowNumber) throws Exception{

		if(copySheet==null) return;
		
	}	
	
	
	@Override
	public int getExcelFormat(){
		return 1;
	}
	
}

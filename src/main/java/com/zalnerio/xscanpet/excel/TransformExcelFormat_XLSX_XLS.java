/*
 * Copies an XLSX workbook read through Apache POI into an XLS workbook written with jxl, one sheet
 * at a time. transform_XLSX_XLS pairs each source sheet with a target sheet.
 * transformSheet_XLSX_XLS then copies column views, row views, cell values with their formats and
 * comments, merged regions and pictures, in that order. copyStyles_XLSX_XLS translates each style:
 * it turns POI colours into RGB bytes through trueColorRGB or the indexed palette table, then
 * snaps them to the nearest jxl Colour. Most steps run in their own try blocks, so a failing cell,
 * style part, merge or picture is dropped and the copy carries on.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;

import java.util.Iterator;

import jxl.CellView;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.format.VerticalAlignment;
import jxl.write.WritableCell;
import jxl.write.WritableCellFeatures;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Holds only static methods and no fields; every call works on the workbooks handed in by the
 * helpers.
 */
public class TransformExcelFormat_XLSX_XLS {

	/*
	 *
	 * XLSX TO XLS
	 *
	 */

	public static void transform_XLSX_XLS(ExcelHelper2007 fromFileHelper, ExcelHelper97 toFileHelper, Context ctx) throws Exception {
		// The source workbook is reached through the helper's current sheet, so that helper must
		// already have a sheet loaded.
		Workbook fromWB = fromFileHelper.getSheet().getWorkbook();
		WritableWorkbook toWB = toFileHelper.getCopyWorkbookt();
		try {
			// Drops the first target sheet so copied sheets can start at index 0; if there is
			// none, the exception is ignored.
			toWB.removeSheet(0);
		} catch (Exception ex0) {
		}
		for (int i = 0 ; i < fromWB.getNumberOfSheets() ; i++) {
			Sheet sheet = fromWB.getSheetAt(i);
			if (sheet != null) {
				WritableSheet toSheet = null;
				try {
					// If no target sheet exists at this index, the lookup either throws or returns
					// null, and both cases fall through to creating one with the source name at
					// the same position.
					toSheet = toWB.getSheet(i);
				} catch (Exception ex1) {
				}
				if (toSheet == null) {
					toSheet = toWB.createSheet(sheet.getSheetName(), i);
				}
				transformSheet_XLSX_XLS(sheet, toSheet, ctx,fromFileHelper,toFileHelper);
			}
		}
	}

	public static void transformSheet_XLSX_XLS(Sheet from, WritableSheet to, Context ctx, ExcelHelper2007 helper,ExcelHelper97 ToFactorHelper) throws Exception {
		// The row iterator yields only rows that exist in the source, so absent rows get no row
		// view and keep jxl defaults.
		Iterator it = from.rowIterator();
		// Colunas
		try {
			// Column views are set before any cell is written; a failure here loses only column
			// styling.
			setColsStyles_XLSX_XLS(from, to);
		} catch (Exception ex0) {
		}
		// Linhas
		while (it.hasNext()) {
			org.apache.poi.ss.usermodel.Row row = (org.apache.poi.ss.usermodel.Row)it.next();
			// Linha
			CellStyle cellstyle = row.getRowStyle();
			// Only rows with an explicit row style get a formatted CellView, copied with no target
			// cell and no comment.
			if (cellstyle != null) {
				WritableCellFormat cellFormat = new WritableCellFormat();
				copyStyles_XLSX_XLS(from, null, cellFormat, cellstyle, null);
				CellView cellView = new CellView();
				cellView.setFormat(cellFormat);
				to.setRowView(row.getRowNum(), cellView);
			}
			// The height call comes after any format view, so every visited row gets its source
			// height whether or not it has a style.
			to.setRowView(row.getRowNum(), row.getHeight());
			// Celulas
			Iterator cells = row.cellIterator();
			while (cells.hasNext()) {
				try {
					org.apache.poi.ss.usermodel.Cell fromCell = (org.apache.poi.ss.usermodel.Cell)cells.next();
					// The helper reads every value as text, and the branch below decides how the
					// target helper writes it.
					String cellvalue =helper.getCellValue(fromCell.getColumnIndex(), fromCell.getRowIndex(), ctx,

							from);
					int columnZero = fromCell.getColumnIndex();
					int rowZero = fromCell.getRowIndex();
					// Non-date numeric cells are written as numbers and formulas as formulas;
					// everything else, including dates, strings, booleans and blanks, is written
					// as text. Example: a numeric cell formatted as a date goes to
					// setCellValueText.
					if (fromCell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC
							&& DateUtil.isCellDateFormatted(fromCell) == false) {
						ToFactorHelper.setCellValueNumber(cellvalue, columnZero, rowZero, to);
					} else if (fromCell.getCellType() == org.apache.poi.ss.usermodel.CellType.FORMULA) {
						ToFactorHelper.setCellValueFormula(cellvalue, columnZero, rowZero, to);
					} else {
						ToFactorHelper.setCellValueText(cellvalue, columnZero, rowZero, to);
					}
					// The cell is fetched back after writing so the format lands on the jxl
					// object; if writing failed, the catch below skips this cell.
					WritableCell toCell = to.getWritableCell(columnZero, rowZero);
					WritableCellFormat cellFormat = new WritableCellFormat();
					// The source comment rides along with the style copy and is attached there as
					// a cell feature.
					copyStyles_XLSX_XLS(from, toCell, cellFormat, fromCell.getCellStyle(), fromCell.getCellComment());
					toCell.setCellFormat(cellFormat);
				} catch (Exception e) {
				}
			}
		}
		// Merged Cells
		try {
			// Merges and images run after all cells are written, each in its own try so one
			// failing does not stop the other.
			setMergedCells_XLSX_XLS(from, to, ctx);
		} catch (Exception ex) {
		}
		try {
			setImages_XLSX_XLS(from, to, ctx);
		} catch (Exception ex1) {
		}
	}

	/**
	 * Builds a jxl column view only for columns that have an explicit POI column style, carrying
	 * width, hidden flag and format.
	 */
	private static void setColsStyles_XLSX_XLS(Sheet from, WritableSheet to) {
		int lastcol = 0;
		for (org.apache.poi.ss.usermodel.Row row : from) {
			// getLastCellNum is one past the last cell index, or -1 for a row with no cells, so
			// lastcol counts columns. Example: rows ending at index 2 and index 6 give 3 and 7, so
			// columns 0 to 6 are checked.
			lastcol = Math.max(lastcol, row.getLastCellNum());
		}
		for (int col = 0 ; col < lastcol ; col++) {
			CellStyle columnStye = from.getColumnStyle(col);
			if (columnStye != null) {
				// An existing view is reused, so its format is updated rather than replaced.
				CellView cellView = to.getColumnView(col);
				if (cellView == null) {
					cellView = new CellView();
				}
				// Autosize is turned off so the copied width holds.
				cellView.setAutosize(false);
				cellView.setHidden(columnStye.getHidden());
				cellView.setSize(from.getColumnWidth(col));
				// A view whose format is not a WritableCellFormat makes this cast throw, which
				// ends the whole column pass in the caller.
				WritableCellFormat cellFormat = (WritableCellFormat)cellView.getFormat();
				if (cellFormat == null) {
					cellFormat = new WritableCellFormat();
				}
				copyStyles_XLSX_XLS(from, null, cellFormat, columnStye, null);
				cellView.setFormat(cellFormat);
				to.setColumnView(col, cellView);
			}
		}
	}

	/**
	 * Translates one POI CellStyle into cellFormat in separate blocks: alignment, vertical
	 * alignment, wrap/shrink/lock with the comment, font, borders and background. toCell is used
	 * only to attach the comment.
	 */
	private static void copyStyles_XLSX_XLS(Sheet sheet, WritableCell toCell, WritableCellFormat cellFormat, CellStyle cellstyle, Comment _comment) {
		// Alignment
		try {
			org.apache.poi.ss.usermodel.HorizontalAlignment align = cellstyle.getAlignment();
			Alignment alignment = Alignment.GENERAL;
			// CENTER_SELECTION has no case of its own in jxl here and maps to CENTRE, like CENTER.
			switch (align) {
				case GENERAL:
					alignment = Alignment.GENERAL;
					break;
				case LEFT:
					alignment = Alignment.LEFT;
					break;
				case CENTER:
					alignment = Alignment.CENTRE;
					break;
				case RIGHT:
					alignment = Alignment.RIGHT;
					break;
				case FILL:
					alignment = Alignment.FILL;
					break;
				case JUSTIFY:
					alignment = Alignment.JUSTIFY;
					break;
				case CENTER_SELECTION:
					alignment = Alignment.CENTRE;
					break;
				default:
					alignment = Alignment.GENERAL;
			}
			cellFormat.setAlignment(alignment);
		} catch (WriteException e) {
		}
		// Vertical Alignment
		try {
			org.apache.poi.ss.usermodel.VerticalAlignment valign = cellstyle.getVerticalAlignment();
			VerticalAlignment valignment = VerticalAlignment.BOTTOM;
			switch (valign) {
				case BOTTOM:
					valignment = VerticalAlignment.BOTTOM;
					break;
				case CENTER:
					valignment = VerticalAlignment.CENTRE;
					break;
				case TOP:
					valignment = VerticalAlignment.TOP;
					break;
				case JUSTIFY:
					valignment = VerticalAlignment.JUSTIFY;
					break;
				// DISTRIBUTED is treated like JUSTIFY.
				case DISTRIBUTED:
					valignment = VerticalAlignment.JUSTIFY;
					break;
				default:
					valignment = VerticalAlignment.BOTTOM;
			}
			cellFormat.setVerticalAlignment(valignment);
		} catch (WriteException e0) {
		}
		// Settings
		try {
			// This block catches only WriteException.
			cellFormat.setWrap(cellstyle.getWrapText());
			cellFormat.setShrinkToFit(cellstyle.getShrinkToFit());
			cellFormat.setLocked(cellstyle.getLocked());
			// Callers that pass a null toCell also pass a null comment, so toCell is dereferenced
			// only for a real cell. Only the comment text is kept.
			if(_comment!=null){
				if(_comment.getString()!=null){
					WritableCellFeatures cellFeatures = new WritableCellFeatures();
					cellFeatures.setComment(_comment.getString().getString());
					toCell.setCellFeatures(cellFeatures);
				}
			}
		} catch (WriteException e1) {
		}
		// Font
		try {
			int findex = cellstyle.getFontIndex();
			// The style's font index is looked up in the source workbook.
			Font font = sheet.getWorkbook().getFontAt(findex);
			byte[] rgb = null;
			org.apache.poi.xssf.usermodel.XSSFColor xcolor = null;
			try {
				// For a font that is not an XSSFFont the cast throws, leaving xcolor and rgb null.
				xcolor = ((XSSFFont)font).getXSSFColor();
				rgb = trueColorRGB(xcolor);
			} catch (Exception ex0) {
			}
			// Colour 0 goes into the font record whenever no colour could be derived.
			int _colour = 0;
			try {
				try {
					if (rgb == null) {
						// Falls back to the indexed colour; with a null xcolor this throws and the
						// catch leaves _colour at 0.
						rgb = getIndexedColor(xcolor.getIndexed());
					}
					if (rgb != null) {
						// Java bytes are signed, so channel values above 127 arrive negative and
						// adding 256 restores 0 to 255. Example: (byte)200 is -56, and -56 + 256
						// gives 200.
						short r = rgb[0] < 0 ? (short)(rgb[0] + 256) : rgb[0];
						short g = rgb[1] < 0 ? (short)(rgb[1] + 256) : rgb[1];
						short b = rgb[2] < 0 ? (short)(rgb[2] + 256) : rgb[2];
						Colour colour = getNearestColour(r, g, b);
						_colour = colour.getValue();
					}
				} catch (Exception ex1) {
				}
				// Weight 700 marks bold and 400 normal; the record is built even when the colour
				// lookup failed.
				jxl.biff.FontRecord fontRecord = new jxl.biff.FontRecord(font.getFontName(), // Font Face
						font.getFontHeightInPoints(), // Size
						font.getBold() ? 700 : 400, // Weight
						font.getItalic(), // Italics
						font.getUnderline(), // Underline
						_colour, // Colour
						0) {}; // Script (anonymous subclass: the constructor is protected)
				cellFormat.setFont(fontRecord);
			} catch (Exception ex2) {
			}
		} catch (Exception ex3) {
		}
		// Borders
		try {
			// getCode yields the short code of the POI border style, which getLineStyle97 turns
			// into a jxl style.
			cellFormat.setBorder(Border.BOTTOM, getLineStyle97(cellstyle.getBorderBottom().getCode()));
			cellFormat.setBorder(Border.TOP, getLineStyle97(cellstyle.getBorderTop().getCode()));
			cellFormat.setBorder(Border.LEFT, getLineStyle97(cellstyle.getBorderLeft().getCode()));
			cellFormat.setBorder(Border.RIGHT, getLineStyle97(cellstyle.getBorderRight().getCode()));
		} catch (Exception e2) {
		}
		// Background
		byte[] background = null;
		try {
			// Background is tried in order: XSSF fill foreground, XSSF fill background, then
			// indexed foreground and indexed background. For a style that is not an XSSFCellStyle,
			// the casts throw and only the indexed steps remain.
			background = trueColorRGB(((XSSFCellStyle)cellstyle).getFillForegroundXSSFColor());
		} catch (Exception ex0) {
		}
		if (background == null) {
			try {
				background = trueColorRGB(((XSSFCellStyle)cellstyle).getFillBackgroundXSSFColor());
			} catch (Exception ex1) {
			}
		}
		try {
			if (background == null) {
				background = getIndexedColor(cellstyle.getFillForegroundColor());
			}
			if (background == null) {
				// getIndexedColor returns white for any index outside its table and null only for
				// 64, so this lookup runs only when the foreground index is 64.
				background = getIndexedColor(cellstyle.getFillBackgroundColor());
			}
			if (background != null) {
				short r = background[0] < 0 ? (short)(background[0] + 256) : background[0];
				short g = background[1] < 0 ? (short)(background[1] + 256) : background[1];
				short b = background[2] < 0 ? (short)(background[2] + 256) : background[2];
				Colour backgroundColour = getNearestColour(r, g, b);
				FillPatternType fillPattern = null;
				try {
					fillPattern = ((XSSFCellStyle)cellstyle).getFillPattern();
				} catch (Exception ex11) {
					// If the pattern cannot be read, the colour is applied as a plain background.
					fillPattern = FillPatternType.NO_FILL;
				}
				if (fillPattern == FillPatternType.NO_FILL) {
					cellFormat.setBackground(backgroundColour);
				} else {
					Pattern pattern = null;
					// Fill patterns without a case leave pattern null, so the colour is then set
					// without a pattern.
					switch (fillPattern) {
						case SOLID_FOREGROUND:
							pattern = Pattern.SOLID;
							break;
						case FINE_DOTS:
							pattern = Pattern.GRAY_50;
							break;
						case ALT_BARS:
							pattern = Pattern.GRAY_25;
							break;
						case SPARSE_DOTS:
							pattern = Pattern.GRAY_75;
							break;
						case LESS_DOTS:
							pattern = Pattern.GRAY_75;
							break;
						case BRICKS:
							pattern = Pattern.PATTERN13;
							break;
						case THICK_HORZ_BANDS:
							pattern = Pattern.PATTERN1;
							break;
						case THICK_VERT_BANDS:
							pattern = Pattern.PATTERN2;
							break;
						case THICK_BACKWARD_DIAG:
							pattern = Pattern.PATTERN3;
							break;
						case THICK_FORWARD_DIAG:
							pattern = Pattern.PATTERN4;
							break;
						case BIG_SPOTS:
							pattern = Pattern.PATTERN5;
							break;
						case THIN_HORZ_BANDS:
							pattern = Pattern.PATTERN7;
							break;
						case THIN_VERT_BANDS:
							pattern = Pattern.PATTERN8;
							break;
						case THIN_BACKWARD_DIAG:
							pattern = Pattern.PATTERN9;
							break;
						case THIN_FORWARD_DIAG:
							pattern = Pattern.PATTERN10;
							break;
						case SQUARES:
							pattern = Pattern.PATTERN11;
							break;
						case DIAMONDS:
							pattern = Pattern.PATTERN12;
							break;
						case LEAST_DOTS:
							pattern = Pattern.PATTERN14;
							break;
						default:
							break;
					}
					if (pattern != null) {
						cellFormat.setBackground(backgroundColour, pattern);
					} else {
						cellFormat.setBackground(backgroundColour);
					}
				}
			}
		} catch (Exception ex2) {
		}
	}

	/**
	 * Copies each merged region by its corner cells; a region jxl rejects is skipped alone and the
	 * rest are still merged.
	 */
	private static void setMergedCells_XLSX_XLS(Sheet sheet, WritableSheet toSheet, Context c) {
		for (int m = 0 ; m < sheet.getNumMergedRegions() ; m++) {
			org.apache.poi.ss.util.CellRangeAddress range = sheet.getMergedRegion(m);
			try {
				toSheet.mergeCells(range.getFirstColumn(), // Column1
						range.getFirstRow(), // Row1
						range.getLastColumn(), // Column2
						range.getLastRow()); // Row2
			} catch (Exception e) {
			}
		}
	}

	private static void setImages_XLSX_XLS(Sheet sheet, WritableSheet toSheet, Context c) {
		// createDrawingPatriarch returns the sheet's drawing, creating one if none exists; the
		// cast throws for a sheet that is not an XSSFSheet, and the caller ignores that.
		org.apache.poi.xssf.usermodel.XSSFDrawing drawing = ((org.apache.poi.xssf.usermodel.XSSFSheet)sheet).createDrawingPatriarch();
		Iterator it = drawing.getShapes().iterator();
		while (it.hasNext()) {
			try {
				// Shapes that are not pictures fail this cast and are skipped one at a time.
				org.apache.poi.xssf.usermodel.XSSFPicture pic = (org.apache.poi.xssf.usermodel.XSSFPicture)it.next();
				org.apache.poi.ss.usermodel.PictureData data = pic.getPictureData();
				byte[] arr = data.getData();
				org.apache.poi.xssf.usermodel.XSSFClientAnchor anchor = (org.apache.poi.xssf.usermodel.XSSFClientAnchor)pic.getClientAnchor();
				// Spans count both anchor cells. Example: col1 = 2 and col2 = 4 give a span of 3.
				// Offsets inside the cells are not carried over.
				int colSpan = anchor.getCol2() - anchor.getCol1() + 1;
				int rowSpan = anchor.getRow2() - anchor.getRow1() + 1;
				// A span of zero arises only when the end cell sits one before the start; it is
				// raised to 1.
				if (colSpan == 0) {
					colSpan = 1;
				}
				if (rowSpan == 0) {
					rowSpan = 1;
				}
				jxl.write.WritableImage img = new jxl.write.WritableImage(anchor.getCol1(), // Col
						anchor.getRow1(), // Row
						colSpan, // X span
						rowSpan, // Y span
						arr);
				// Both DONT_MOVE variants become NO_MOVE_OR_SIZE_WITH_CELLS, and any unlisted type
				// moves and sizes with cells.
				switch (anchor.getAnchorType()) {
					case MOVE_AND_RESIZE:
						img.setImageAnchor(jxl.biff.drawing.Drawing.MOVE_AND_SIZE_WITH_CELLS);
						break;
					case MOVE_DONT_RESIZE:
						img.setImageAnchor(jxl.biff.drawing.Drawing.MOVE_WITH_CELLS);
						break;
					case DONT_MOVE_AND_RESIZE:
						img.setImageAnchor(jxl.biff.drawing.Drawing.NO_MOVE_OR_SIZE_WITH_CELLS);
						break;
					case DONT_MOVE_DO_RESIZE:
						img.setImageAnchor(jxl.biff.drawing.Drawing.NO_MOVE_OR_SIZE_WITH_CELLS);
						break;
					default:
						img.setImageAnchor(jxl.biff.drawing.Drawing.MOVE_AND_SIZE_WITH_CELLS);
				}
				toSheet.addImage(img);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Chooses between the plain and tinted RGB bytes of an XSSFColor; returns null when the colour
	 * is null or has neither.
	 */
	private static byte[] trueColorRGB(org.apache.poi.xssf.usermodel.XSSFColor color) {
		if (color == null) {
			return null;
		}
		byte[] rgb = null;
		byte[] rgbTint = null;
		rgb = color.getRGB();
		rgbTint = color.getRGBWithTint();
		if (rgb == null && rgbTint == null) {
			return null;
		}
		if (rgb != null && rgbTint == null) {
			return rgb;
		}
		if (rgb == null && rgbTint != null) {
			return rgbTint;
		}
		// With a tint set, the tinted bytes win.
		if (color.hasTint()) {
			return rgbTint;
		}
		// Without a tint, the three channels are compared as text: equal channels return the plain
		// bytes, otherwise the tinted ones. Example: 10.20.30 on both sides returns rgb.
		String strRGB = "" + rgb[0] + "." + rgb[1] + "." + rgb[2];
		String strTRGB = "" + rgbTint[0] + "." + rgbTint[1] + "." + rgbTint[2];
		if (strRGB.equals(strTRGB)) {
			return rgb;
		}
		return rgbTint;
	}

	/**
	 * Maps an indexed palette number to RGB bytes from the fixed table below. Indices with no
	 * case, 0 to 7 included, give white, and 64 gives null so callers try another source.
	 */
	private static byte[] getIndexedColor(short index) {
		byte[] rgb = new byte[3];
		rgb[0] = (byte)255;
		rgb[1] = (byte)255;
		rgb[2] = (byte)255;
		switch ((int)index) {
			case 8:
				rgb[0] = (byte)0;
				rgb[1] = (byte)0;
				rgb[2] = (byte)0;
				break;
			case 10:
				rgb[0] = (byte)255;
				rgb[1] = (byte)0;
				rgb[2] = (byte)0;
				break;
			case 11:
				rgb[0] = (byte)0;
				rgb[1] = (byte)255;
				rgb[2] = (byte)0;
				break;
			case 12:
				rgb[0] = (byte)0;
				rgb[1] = (byte)0;
				rgb[2] = (byte)255;
				break;
			case 13:
				rgb[0] = (byte)255;
				rgb[1] = (byte)255;
				rgb[2] = (byte)0;
				break;
			case 14:
				rgb[0] = (byte)255;
				rgb[1] = (byte)0;
				rgb[2] = (byte)255;
				break;
			case 15:
				rgb[0] = (byte)0;
				rgb[1] = (byte)255;
				rgb[2] = (byte)255;
				break;
			case 16:
				rgb[0] = (byte)128;
				rgb[1] = (byte)0;
				rgb[2] = (byte)0;
				break;
			case 17:
				rgb[0] = (byte)0;
				rgb[1] = (byte)128;
				rgb[2] = (byte)0;
				break;
			case 18:
				rgb[0] = (byte)0;
				rgb[1] = (byte)0;
				rgb[2] = (byte)128;
				break;
			case 19:
				rgb[0] = (byte)128;
				rgb[1] = (byte)128;
				rgb[2] = (byte)0;
				break;
			case 20:
				rgb[0] = (byte)128;
				rgb[1] = (byte)0;
				rgb[2] = (byte)128;
				break;
			case 21:
				rgb[0] = (byte)0;
				rgb[1] = (byte)128;
				rgb[2] = (byte)128;
				break;
			case 22:
				rgb[0] = (byte)192;
				rgb[1] = (byte)192;
				rgb[2] = (byte)192;
				break;
			case 23:
				rgb[0] = (byte)128;
				rgb[1] = (byte)128;
				rgb[2] = (byte)128;
				break;
			case 24:
				rgb[0] = (byte)153;
				rgb[1] = (byte)153;
				rgb[2] = (byte)255;
				break;
			case 25:
				rgb[0] = (byte)153;
				rgb[1] = (byte)51;
				rgb[2] = (byte)102;
				break;
			case 26:
				rgb[0] = (byte)255;
				rgb[1] = (byte)255;
				rgb[2] = (byte)204;
				break;
			case 27:
				rgb[0] = (byte)204;
				rgb[1] = (byte)255;
				rgb[2] = (byte)255;
				break;
			case 28:
				rgb[0] = (byte)102;
				rgb[1] = (byte)0;
				rgb[2] = (byte)102;
				break;
			case 29:
				rgb[0] = (byte)255;
				rgb[1] = (byte)128;
				rgb[2] = (byte)128;
				break;
			case 30:
				rgb[0] = (byte)0;
				rgb[1] = (byte)102;
				rgb[2] = (byte)204;
				break;
			case 31:
				rgb[0] = (byte)204;
				rgb[1] = (byte)204;
				rgb[2] = (byte)255;
				break;
			case 32:
				rgb[0] = (byte)0;
				rgb[1] = (byte)0;
				rgb[2] = (byte)128;
				break;
			case 33:
				rgb[0] = (byte)255;
				rgb[1] = (byte)0;
				rgb[2] = (byte)255;
				break;
			case 34:
				rgb[0] = (byte)255;
				rgb[1] = (byte)255;
				rgb[2] = (byte)0;
				break;
			case 35:
				rgb[0] = (byte)0;
				rgb[1] = (byte)255;
				rgb[2] = (byte)255;
				break;
			case 36:
				rgb[0] = (byte)128;
				rgb[1] = (byte)0;
				rgb[2] = (byte)128;
				break;
			case 37:
				rgb[0] = (byte)128;
				rgb[1] = (byte)0;
				rgb[2] = (byte)0;
				break;
			case 38:
				rgb[0] = (byte)0;
				rgb[1] = (byte)128;
				rgb[2] = (byte)128;
				break;
			case 39:
				rgb[0] = (byte)0;
				rgb[1] = (byte)0;
				rgb[2] = (byte)255;
				break;
			case 40:
				rgb[0] = (byte)0;
				rgb[1] = (byte)204;
				rgb[2] = (byte)255;
				break;
			case 41:
				rgb[0] = (byte)204;
				rgb[1] = (byte)255;
				rgb[2] = (byte)255;
				break;
			case 42:
				rgb[0] = (byte)204;
				rgb[1] = (byte)255;
				rgb[2] = (byte)204;
				break;
			case 43:
				rgb[0] = (byte)255;
				rgb[1] = (byte)255;
				rgb[2] = (byte)153;
				break;
			case 44:
				rgb[0] = (byte)153;
				rgb[1] = (byte)204;
				rgb[2] = (byte)255;
				break;
			case 45:
				rgb[0] = (byte)255;
				rgb[1] = (byte)153;
				rgb[2] = (byte)204;
				break;
			case 46:
				rgb[0] = (byte)204;
				rgb[1] = (byte)153;
				rgb[2] = (byte)255;
				break;
			case 47:
				rgb[0] = (byte)255;
				rgb[1] = (byte)204;
				rgb[2] = (byte)153;
				break;
			case 48:
				rgb[0] = (byte)51;
				rgb[1] = (byte)102;
				rgb[2] = (byte)255;
				break;
			case 49:
				rgb[0] = (byte)51;
				rgb[1] = (byte)204;
				rgb[2] = (byte)204;
				break;
			case 50:
				rgb[0] = (byte)153;
				rgb[1] = (byte)204;
				rgb[2] = (byte)0;
				break;
			case 51:
				rgb[0] = (byte)255;
				rgb[1] = (byte)204;
				rgb[2] = (byte)0;
				break;
			case 52:
				rgb[0] = (byte)255;
				rgb[1] = (byte)153;
				rgb[2] = (byte)0;
				break;
			case 53:
				rgb[0] = (byte)255;
				rgb[1] = (byte)102;
				rgb[2] = (byte)0;
				break;
			case 54:
				rgb[0] = (byte)102;
				rgb[1] = (byte)102;
				rgb[2] = (byte)153;
				break;
			case 55:
				rgb[0] = (byte)150;
				rgb[1] = (byte)150;
				rgb[2] = (byte)150;
				break;
			case 56:
				rgb[0] = (byte)0;
				rgb[1] = (byte)51;
				rgb[2] = (byte)102;
				break;
			case 57:
				rgb[0] = (byte)51;
				rgb[1] = (byte)153;
				rgb[2] = (byte)102;
				break;
			case 58:
				rgb[0] = (byte)0;
				rgb[1] = (byte)51;
				rgb[2] = (byte)0;
				break;
			case 59:
				rgb[0] = (byte)51;
				rgb[1] = (byte)51;
				rgb[2] = (byte)0;
				break;
			case 60:
				rgb[0] = (byte)153;
				rgb[1] = (byte)51;
				rgb[2] = (byte)0;
				break;
			case 61:
				rgb[0] = (byte)153;
				rgb[1] = (byte)51;
				rgb[2] = (byte)102;
				break;
			case 62:
				rgb[0] = (byte)51;
				rgb[1] = (byte)51;
				rgb[2] = (byte)153;
				break;
			case 63:
				rgb[0] = (byte)51;
				rgb[1] = (byte)51;
				rgb[2] = (byte)51;
				break;
			case 64:
				rgb = null;
				break;
			default:
				break;
		}
		return rgb;
	}

	/**
	 * Maps a POI border code to a jxl line style; codes 0 to 13 have a case, and any other code
	 * gives NONE.
	 */
	private static BorderLineStyle getLineStyle97(short xlsbordertyle) {
		BorderLineStyle borderStyle = BorderLineStyle.NONE;
		switch ((int)xlsbordertyle) {
			case 0:
				borderStyle = BorderLineStyle.NONE;
				break;
			case 1:
				borderStyle = BorderLineStyle.THIN;
				break;
			case 2:
				borderStyle = BorderLineStyle.MEDIUM;
				break;
			case 3:
				borderStyle = BorderLineStyle.DASHED;
				break;
			case 4:
				borderStyle = BorderLineStyle.DOTTED;
				break;
			case 5:
				borderStyle = BorderLineStyle.THICK;
				break;
			case 6:
				borderStyle = BorderLineStyle.DOUBLE;
				break;
			case 7:
				borderStyle = BorderLineStyle.HAIR;
				break;
			case 8:
				borderStyle = BorderLineStyle.MEDIUM_DASHED;
				break;
			case 9:
				borderStyle = BorderLineStyle.DASH_DOT;
				break;
			case 10:
				borderStyle = BorderLineStyle.MEDIUM_DASH_DOT;
				break;
			case 11:
				borderStyle = BorderLineStyle.DASH_DOT_DOT;
				break;
			case 12:
				borderStyle = BorderLineStyle.MEDIUM_DASH_DOT_DOT;
				break;
			case 13:
				borderStyle = BorderLineStyle.SLANTED_DASH_DOT;
				break;
			default:
				borderStyle = BorderLineStyle.NONE;
				break;
		}
		return borderStyle;
	}

	/**
	 * Returns the jxl Colour whose default RGB is closest to the given channels, measured as the
	 * sum of absolute channel differences.
	 */
	private static Colour getNearestColour(short r, short g, short b) {
		Colour[] colours = Colour.getAllColours();
		if (colours == null) {
			return Colour.UNKNOWN;
		}
		if (colours.length <= 0) {
			return Colour.UNKNOWN;
		}
		// 999 exceeds the largest possible distance, 3 x 255 = 765, so the first colour checked
		// always replaces it.
		int smallestDiff = 999;
		Colour colour = null;
		// The scan starts at index 2 of getAllColours and skips indices 3 and 4.
		for (int i = 2 ; i < colours.length ; i++) {
			if (i == 3) {
				continue;
			}
			if (i == 4) {
				continue;
			}
			Colour check = colours[i];
			int[] rgb = new int[3];
			rgb[0] = (int)check.getDefaultRGB().getRed();
			rgb[1] = (int)check.getDefaultRGB().getGreen();
			rgb[2] = (int)check.getDefaultRGB().getBlue();
			// Any negative channel is shifted by 256 into the 0 to 255 range, matching how the
			// callers convert their bytes.
			rgb[0] = rgb[0] < 0 ? rgb[0] + 256 : rgb[0];
			rgb[1] = rgb[1] < 0 ? rgb[1] + 256 : rgb[1];
			rgb[2] = rgb[2] < 0 ? rgb[2] + 256 : rgb[2];
			int currentDiff = Math.abs((rgb[0] - r)) + Math.abs((rgb[1] - g)) + Math.abs((rgb[2] - b));
			// Strict less-than keeps the earliest colour on ties. Example: for 250,0,0 a default
			// of 255,0,0 gives a distance of 5.
			if (currentDiff < smallestDiff) {
				smallestDiff = currentDiff;
				colour = check;
				continue;
			}
		}
		// UNKNOWN is returned only when no colour was checked, as with fewer than three entries.
		if (colour == null) {
			colour = Colour.UNKNOWN;
		}
		return colour;
	}
}

// Stand-in for the host platform: builds import templates with POI. Sheet layout: row 0 title, row 1 notes,
// row 2 column numbers, row 3 column titles (remark as a comment), data from row 4 (see DATA_ROW).
package kd.epm.epbs.common.fileImport;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class FileImportUtils {
    public static final int NUMBER_ROW = 2;
    public static final int TITLE_ROW = 3;
    public static final int DATA_ROW = 4;
    private static final int MAX_ROWS = 1048575;
    private final ImportEntity importEntity;

    private FileImportUtils(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

    public static FileImportUtils getInstance(ImportEntity importEntity) {
        return new FileImportUtils(importEntity);
    }

    public SXSSFWorkbook createImportTemplate() {
        SXSSFWorkbook wb = new SXSSFWorkbook(1000);
        String title = importEntity.getSheetTitle() == null ? "Sheet1" : importEntity.getSheetTitle();
        SXSSFSheet sheet = wb.createSheet(title.replaceAll("[\\\\/?*\\[\\]:]", "_"));
        setCellStringValue(getCell(getRow(sheet, 0), 0), title);
        setCellStringValue(getCell(getRow(sheet, 1), 0), importEntity.getSheetNotes());
        CellStyle headStyle = wb.createCellStyle();
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Row numberRow = getRow(sheet, NUMBER_ROW);
        Row titleRow = getRow(sheet, TITLE_ROW);
        if (!importEntity.isShowNumberRow()) {
            numberRow.setZeroHeight(true);
        }
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        for (Map.Entry<String, Header> e : importEntity.getSheetHeaderMap().entrySet()) {
            int col = Integer.parseInt(e.getKey());
            Header h = e.getValue();
            setCellStringValue(getCell(numberRow, col), h.getColumnNum());
            Cell cell = getCell(titleRow, col);
            setCellStringValue(cell, h.getColumnName());
            cell.setCellStyle(headStyle);
            if (h.getColumnRemark() != null && !h.getColumnRemark().isEmpty()) {
                ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
                anchor.setCol1(col);
                anchor.setCol2(col + 3);
                anchor.setRow1(TITLE_ROW);
                anchor.setRow2(TITLE_ROW + 4);
                Comment comment = drawing.createCellComment(anchor);
                comment.setString(wb.getCreationHelper().createRichTextString(h.getColumnRemark()));
                cell.setCellComment(comment);
            }
            sheet.setColumnWidth(col, 20 * 256);
        }
        if (importEntity.getComboBoxList() != null) {
            DataValidationHelper helper = sheet.getDataValidationHelper();
            for (Map.Entry<Integer, String[]> e : importEntity.getComboBoxList().entrySet()) {
                if (e.getValue() == null || e.getValue().length == 0) {
                    continue;
                }
                DataValidation dv = helper.createValidation(helper.createExplicitListConstraint(e.getValue()),
                        new CellRangeAddressList(DATA_ROW, MAX_ROWS, e.getKey(), e.getKey()));
                sheet.addValidationData(dv);
            }
        }
        return wb;
    }

    public Row getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    public Cell getCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    public void setCellStringValue(Cell cell, String value) {
        cell.setCellValue(value == null ? "" : value);
    }

    public void setCellObjValue(Cell cell, Object value, CellStyle style) {
        if (style != null) {
            cell.setCellStyle(style);
        }
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).doubleValue());
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** A new style for the cell, copied from its current one, set on the cell. */
    public CellStyle createCellstyle(Cell cell) {
        CellStyle style = cell.getSheet().getWorkbook().createCellStyle();
        style.cloneStyleFrom(cell.getCellStyle());
        cell.setCellStyle(style);
        return style;
    }

    public void setBackgroundColor(CellStyle style, IndexedColors color) {
        style.setFillForegroundColor(color.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
}

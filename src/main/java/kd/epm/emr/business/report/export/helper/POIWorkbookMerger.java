/*
 * Copies every sheet of one POI workbook into another, giving each copy a sheet name that is not
 * yet used in the target. The copy also carries over merged regions, rows with their heights,
 * cells and column widths. Cell styles are shared through the caller's styleMap.
 * generateCellStyleKey turns a style into a string key, and copyCell clones a new target style
 * only the first time that key appears, then reuses the stored index. Because the map's values are
 * style indexes in the target workbook, one map must only ever be used with that one target.
 */
package kd.epm.emr.business.report.export.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class POIWorkbookMerger {

    /**
     * Sheets are copied in source order. Each target sheet is created before the next name is
     * generated, so the uniqueness check also sees sheets added earlier in this loop.
     */
    public static void mergeWorkbooks(Workbook targetWorkbook, Workbook sourceWorkbook, Map<String, Short> styleMap) {
        for (int i = 0; i < sourceWorkbook.getNumberOfSheets(); i++) {
            Sheet sourceSheet = sourceWorkbook.getSheetAt(i);
            String sheetName = generateUniqueSheetName(targetWorkbook, sourceSheet.getSheetName());
            Sheet targetSheet = targetWorkbook.createSheet(sheetName);
            copySheetContent(sourceSheet, targetSheet, targetWorkbook, styleMap);
        }
    }

    /**
     * A missing font, which is always the case for non-XSSF styles, adds a single empty entry. The
     * height is added both in points and as the raw height value, followed by the font colour's
     * ARGB hex.
     */
    private static void addFontStyleKey(XSSFFont font, List<String> key) {
        if (font == null) {
            key.add("");
            return;
        }
        key.add(font.getFontName());
        key.add(font.getFontHeightInPoints()+"");
        key.add(font.getFontHeight()+"");
        key.add(font.getBold()+"");
        key.add(font.getItalic()+"");

        addXSSFColorKey(font.getXSSFColor(), key);
    }

    private static void addXSSFColorKey(XSSFColor xssfColor, List<String> key) {
        key.add(xssfColor != null ? xssfColor.getARGBHex() : "");
    }

    /**
     * Adds the numeric BorderStyle code of each side in the order top, bottom, left, right.
     */
    private static void addBorderStyleKey(CellStyle cellStyle, List<String> key) {
        key.add(cellStyle.getBorderTop().getCode()+"");
        key.add(cellStyle.getBorderBottom().getCode()+"");
        key.add(cellStyle.getBorderLeft().getCode()+"");
        key.add(cellStyle.getBorderRight().getCode()+"");
    }

    /**
     * Adds nothing for non-XSSF styles, so their keys have fewer parts than XSSF keys.
     */
    private static void addBorderXSSFColor(XSSFCellStyle xssfCellStyle, List<String> key) {
        if (xssfCellStyle == null) {
            return;
        }
        addXSSFColorKey(xssfCellStyle.getTopBorderXSSFColor(), key);
        addXSSFColorKey(xssfCellStyle.getBottomBorderXSSFColor(), key);
        addXSSFColorKey(xssfCellStyle.getLeftBorderXSSFColor(), key);
        addXSSFColorKey(xssfCellStyle.getRightBorderXSSFColor(), key);
    }

    /**
     * Parts are appended in a fixed order and joined with "-". Any two styles that produce the
     * same string share one target style. Attributes the key does not read, such as rotation or
     * cell protection, therefore come from whichever source style was cloned first.
     */
    public static String generateCellStyleKey(CellStyle style) {
        List<String> key = new ArrayList<>(16);

        XSSFCellStyle xssfCellStyle = null;
        if (style instanceof XSSFCellStyle) {
            xssfCellStyle = (XSSFCellStyle) style;
        }

        XSSFFont font = xssfCellStyle != null ? xssfCellStyle.getFont() : null;
        addFontStyleKey(font, key);

        // 边框样式与边框颜色
        addBorderStyleKey(style, key);
        addBorderXSSFColor(xssfCellStyle, key);

        if (xssfCellStyle != null) {
            addXSSFColorKey(xssfCellStyle.getFillBackgroundColorColor(), key);//背景色
            addXSSFColorKey(xssfCellStyle.getFillForegroundColorColor(), key);//前景色
        }

        // 填充模式
        if (style.getFillPattern() != FillPatternType.NO_FILL) {
            // A pattern code is added only when the fill is not NO_FILL, so unfilled styles
            // contribute no part here.
            key.add(style.getFillPattern().getCode()+"");
        }

        // 对齐方式
        if (style.getAlignment() != null) {
            key.add(style.getAlignment().getCode()+"");
        }
        if (style.getVerticalAlignment() != null) {
            key.add(style.getVerticalAlignment().getCode()+"");
        }

        // 自动换行
        key.add(style.getWrapText()+"");

        // 缩进
        key.add(style.getIndention()+"");

        // 添加数字格式
        key.add(style.getDataFormatString());

        // For example, an XSSF style with Arial at 11 pt, not bold or italic, starts with
        // "Arial-11-220-false-false-" because the raw height is in twentieths of a point.
        return String.join("-", key);
    }

    /**
     * Appends "_1", "_2" and so on until getSheet finds no sheet with that name. The base is cut
     * so that base plus suffix fits in 31 characters. For example, a 31-character name that is
     * already taken becomes its first 29 characters plus "_1". A base name that is free is
     * returned unchanged, without truncation.
     */
    public static String generateUniqueSheetName(Workbook workbook, String baseName) {
        String uniqueName = baseName;
        int counter = 1;
        while (workbook.getSheet(uniqueName) != null) {
            String suffix = "_" + counter++;
            uniqueName = baseName.substring(0, Math.min(baseName.length(), 31 - suffix.length())) + suffix;
        }
        return uniqueName;
    }

    /**
     * Merged regions are added with addMergedRegionUnsafe, which skips POI's overlap checks.
     * Regions of fewer than two cells are skipped.
     */
    private static void copySheetContent(Sheet sourceSheet, Sheet targetSheet, Workbook targetWorkbook,
        Map<String, Short> styleMap) {
        // 复制合并区域
        for (int i = 0; i < sourceSheet.getNumMergedRegions(); i++) {
            CellRangeAddress mergedRegion = sourceSheet.getMergedRegion(i);
            if (mergedRegion != null && mergedRegion.getNumberOfCells() >= 2) {
                targetSheet.addMergedRegionUnsafe(mergedRegion);
            }
        }

        // maxColumns ends as the largest getLastCellNum over all rows, which is one past the last
        // cell index. Widths are then copied for columns 0 to maxColumns-1. Null rows are skipped,
        // so gaps stay empty and the remaining rows keep their original indexes.
        int maxColumns = 0;
        for (int rowIdx = 0; rowIdx <= sourceSheet.getLastRowNum(); rowIdx++) {
            Row sourceRow = sourceSheet.getRow(rowIdx);
            if (sourceRow == null) {
                continue;
            }

            int lastCellNum = sourceRow.getLastCellNum();
            if (lastCellNum > maxColumns) {
                maxColumns = lastCellNum;
            }

            Row targetRow = targetSheet.createRow(rowIdx);
            copyRow(sourceRow, targetRow, targetWorkbook, styleMap);
        }

        // 复制列宽
        for (int colIdx = 0; colIdx < maxColumns; colIdx++) {
            targetSheet.setColumnWidth(colIdx, sourceSheet.getColumnWidth(colIdx));
        }
    }

    /**
     * getLastCellNum is -1 for a row with no cells, so the loop then copies only the height. Null
     * cells are skipped, which leaves them absent in the target as well.
     */
    public static void copyRow(Row sourceRow, Row targetRow, Workbook targetWorkbook, Map<String, Short> styleMap) {
        targetRow.setHeight(sourceRow.getHeight());
        for (int cellIdx = 0; cellIdx < sourceRow.getLastCellNum(); cellIdx++) {
            Cell sourceCell = sourceRow.getCell(cellIdx);
            if (sourceCell == null) {
                continue;
            }
            Cell targetCell = targetRow.createCell(cellIdx);
            copyCell(sourceCell, targetCell, targetWorkbook, styleMap);
        }
    }

    public static void copyCell(Cell sourceCell, Cell targetCell, Workbook targetWorkbook, Map<String, Short> styleMap) {
        CellStyle sourceStyle = sourceCell.getCellStyle();
        // computeIfAbsent creates and clones a style only for an unseen key. A repeated key
        // returns the index stored earlier, which keeps the target workbook's style count to one
        // per distinct key.
        Short index = styleMap.computeIfAbsent(generateCellStyleKey(sourceStyle), k -> {
            CellStyle targetStyle = targetWorkbook.createCellStyle();
            targetStyle.cloneStyleFrom(sourceStyle);
            return targetStyle.getIndex();
        });

        CellStyle targetStyle = targetWorkbook.getCellStyleAt(index.shortValue());
        targetCell.setCellStyle(targetStyle);

        // Copy cell value based on type
        switch (sourceCell.getCellType()) {
            case STRING:
                targetCell.setCellValue(sourceCell.getStringCellValue());
                break;
            case NUMERIC:
                // Date-formatted numbers are read and written as Date values. All other numbers
                // are copied as doubles.
                if (DateUtil.isCellDateFormatted(sourceCell)) {
                    targetCell.setCellValue(sourceCell.getDateCellValue());
                } else {
                    targetCell.setCellValue(sourceCell.getNumericCellValue());
                }
                break;
            case BOOLEAN:
                targetCell.setCellValue(sourceCell.getBooleanCellValue());
                break;
            case FORMULA:
                // Only the formula text is copied. The source's cached result is not set on the
                // target cell.
                targetCell.setCellFormula(sourceCell.getCellFormula());
                break;
            case BLANK:
                targetCell.setBlank();
                break;
            // Any other cell type, such as ERROR, is written as an empty string.
            default:
                targetCell.setCellValue("");
        }
    }
}

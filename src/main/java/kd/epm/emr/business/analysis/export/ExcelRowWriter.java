/*
 * Writes Java values into Apache POI rows, choosing per value type between a numeric cell with a
 * number format, a date cell, a boolean, or text. writeRows and both writeRow overloads create one
 * row per call and hand each element to setCellValue at its list position, so column index equals
 * element index. Numeric formats come from getNumericCellStyle, which caches one CellStyle per
 * format in this writer, so cells with the same number of decimals share a style. Dates share the
 * single dateCellStyle field, and setDateFormat swaps that field so that only cells written
 * afterwards see the change.
 */
package kd.epm.emr.business.analysis.export;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 通用的EXCEL行数据写入工具类
 */
public class ExcelRowWriter {
    /**
     * Excel keeps about 15 significant digits in a number; BigDecimal values with more digits are
     * written as text so no digits are lost.
     */
    private static final int MAX_NUMERIC_SIGNIFICANT_DIGITS = 15;

    private final Workbook workbook;
    private CellStyle dateCellStyle;
    /**
     * Keyed by the value computed in getNumericCellStyle; it lives as long as this writer and only
     * holds styles created in its workbook.
     */
    private final Map<Integer, CellStyle> numericStyleCache = new HashMap<>();
    
    /**
     * 创建行写入工具
     * @param workbook Excel工作簿
     */
    public ExcelRowWriter(Workbook workbook) {
        this.workbook = workbook;
        this.dateCellStyle = createDateCellStyle();
    }
    
    /**
     * 创建日期单元格样式
     * @return 日期单元格样式
     */
    private CellStyle createDateCellStyle() {
        CellStyle style = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        style.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss"));
        return style;
    }
    
    /**
     * 写入一行数据
     * @param sheet 工作表
     * @param rowIndex 行索引
     * @param dataList 数据列表
     */
    public void writeRow(Sheet sheet, int rowIndex, List<Object> dataList) {
        // The row is created before the empty check, so a null or empty list still leaves an empty
        // row at rowIndex.
        Row row = sheet.createRow(rowIndex);
        
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        
        // A null element becomes a blank cell rather than being skipped, so later values keep
        // their columns.
        for (int colIndex = 0; colIndex < dataList.size(); colIndex++) {
            Object value = dataList.get(colIndex);
            Cell cell = row.createCell(colIndex);
            setCellValue(cell, value);
        }
    }
    
    /**
     * 写入一行数据
     * @param sheet 工作表
     * @param rowIndex 行索引
     * @param data 数据数组
     */
    public void writeRow(Sheet sheet, int rowIndex, Object[] data) {
        Row row = sheet.createRow(rowIndex);
        
        if (data == null || data.length == 0) {
            return;
        }
        
        for (int colIndex = 0; colIndex < data.length; colIndex++) {
            Object value = data[colIndex];
            Cell cell = row.createCell(colIndex);
            setCellValue(cell, value);
        }
    }
    
    /**
     * 设置单元格值
     * @param cell 单元格
     * @param value 数据值
     */
    public void setCellValue(Cell cell, Object value) {
        if (value == null) {
            cell.setBlank();
            return;
        }
        if (value instanceof BigDecimal) {
            writeBigDecimal(cell, (BigDecimal) value);
        } else if (value instanceof Long) {
            cell.setCellValue(((Long) value).longValue());
            cell.setCellStyle(getNumericCellStyle(0));
        } else if (value instanceof Integer) {
            cell.setCellValue(((Integer) value).intValue());
            cell.setCellStyle(getNumericCellStyle(0));
        } else if (value instanceof Double) {
            double dVal = (Double) value;
            cell.setCellValue(dVal);
            // The scale sets the decimals shown: 2.50 as a double gives BigDecimal 2.5, scale 1,
            // format "#,##0.0"; 1.0E10 strips to a negative scale, which is clamped to 0.
            int dScale = Math.max(0, BigDecimal.valueOf(dVal).stripTrailingZeros().scale());
            cell.setCellStyle(getNumericCellStyle(dScale));
        } else if (value instanceof Float) {
            float fVal = (Float) value;
            cell.setCellValue(fVal);
            // The float is widened to double before BigDecimal.valueOf, so its binary expansion
            // counts: 0.1f gives scale 17 and a style with 17 decimals.
            int fScale = Math.max(0, BigDecimal.valueOf(fVal).stripTrailingZeros().scale());
            cell.setCellStyle(getNumericCellStyle(fScale));
        } else if (value instanceof Short) {
            cell.setCellValue(((Short) value).shortValue());
            cell.setCellStyle(getNumericCellStyle(0));
        } else if (value instanceof Byte) {
            cell.setCellValue(((Byte) value).byteValue());
            cell.setCellStyle(getNumericCellStyle(0));
        } else if (value instanceof String) {
            String strVal = (String) value;
            if (strVal.length() > SpreadsheetVersion.EXCEL2007.getMaxTextLength()) {
                RichTextString richText = new XSSFRichTextString(strVal);
                cell.setCellValue(richText);
            } else {
                cell.setCellValue(strVal);
            }
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            cell.setCellStyle(dateCellStyle);
        } else if (value instanceof Boolean) {
            // Booleans and text get no style here, so those cells keep the workbook default.
            cell.setCellValue((Boolean) value);
        } else {
            // Any other type is written as its toString text, with the same length rule as plain
            // strings.
            String otherStr = value.toString();
            if (otherStr.length() > SpreadsheetVersion.EXCEL2007.getMaxTextLength()) {
                RichTextString richText = new XSSFRichTextString(otherStr);
                cell.setCellValue(richText);
            } else {
                cell.setCellValue(otherStr);
            }
        }
    }

    private void writeBigDecimal(Cell cell, BigDecimal value) {
        // Example: 1234.500 strips to 1234.5, precision 5, so it is stored as the double 1234.5
        // with one decimal; a 17-digit value such as 12345678901234567 goes in as its plain string
        // and gets no numeric style.
        int significantDigits = getSignificantDigits(value);
        if (significantDigits <= MAX_NUMERIC_SIGNIFICANT_DIGITS) {
            cell.setCellValue(value.doubleValue());
            int scale = Math.max(0, value.stripTrailingZeros().scale());
            cell.setCellStyle(getNumericCellStyle(scale));
        } else {
            cell.setCellValue(value.toPlainString());
        }
    }

    private int getSignificantDigits(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.precision();
    }

    private CellStyle getNumericCellStyle(int decimalPlaces) {
        return getNumericCellStyle(decimalPlaces, true);
    }

    private CellStyle getNumericCellStyle(int decimalPlaces, boolean useThousandSeparator) {
        // The key keeps the two kinds apart: with separator and 2 decimals the key is -3, without
        // separator it is 2; callers always pass decimalPlaces of at least 0, so negative and
        // non-negative keys never overlap.
        int cacheKey = useThousandSeparator ? -(decimalPlaces + 1) : decimalPlaces;
        // The style is built only on the first request for a key and reused afterwards, so the
        // workbook gains at most one style per format.
        return numericStyleCache.computeIfAbsent(cacheKey, k -> {
            CellStyle style = workbook.createCellStyle();
            style.setAlignment(HorizontalAlignment.RIGHT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            DataFormat dataFormat = workbook.createDataFormat();
            // Pattern example: 3 decimals with separator gives "#,##0.000"; 0 decimals gives
            // "#,##0".
            StringBuilder pattern = new StringBuilder(useThousandSeparator ? "#,##0" : "0");
            if (decimalPlaces > 0) {
                pattern.append('.');
                for (int i = 0; i < decimalPlaces; i++) {
                    pattern.append('0');
                }
            }
            style.setDataFormat(dataFormat.getFormat(pattern.toString()));
            return style;
        });
    }
    
    /**
     * 写入多行数据
     * @param sheet 工作表
     * @param startRow 起始行索引
     * @param dataListAll 数据列表的列表，每个元素表示一行数据
     */
    public void writeRows(Sheet sheet, int startRow, List<List<Object>> dataListAll) {
        if (dataListAll == null || dataListAll.isEmpty()) {
            return;
        }
        
        for (int i = 0; i < dataListAll.size(); i++) {
            // The row index is startRow + i, so rows are contiguous; a null inner list still
            // yields an empty row.
            writeRow(sheet, startRow + i, dataListAll.get(i));
        }
    }
    
    /**
     * 设置日期格式
     * @param dateFormat 日期格式字符串，如"yyyy-MM-dd"
     */
    public void setDateFormat(String dateFormat) {
        // Builds a fresh style on each call; cells already written keep the style they were given.
        CellStyle style = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        style.setDataFormat(createHelper.createDataFormat().getFormat(dateFormat));
        this.dateCellStyle = style;
    }
    
    
}

/*
 * Exports data-adjustment rows for one business model to streamed Excel workbooks, one row per
 * record and one column per field. The constructor fixes the column list by dropping the fields
 * that DataAdjustHelper flags as form entity or route dimensions, and setHeader and setRowData
 * both walk that same list, so header and data columns line up. Rows come either from a list
 * handed in at construction or, when that list is empty, from paged queries built from the filter
 * condition and session id. getTotalCount caps the row count at a parameter setting and records a
 * tip when it does.
 */
package kd.epm.emr.business.dataadjust;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class AdjustDataExportService extends AbstractExcelExportService<Map<String, Object>> {

    public static final String DATE_FORMATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * Excel column widths are in 1/256ths of a character, so this is 15 characters.
     */
    private static final int DEFAULT_WIDTH = 256 * 15;// 默认宽度为15个字符

    /**
     * Taken once at construction, so every file name produced by one export shares the same
     * timestamp.
     */
    private String nowString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

    private List<FieldInfo> fields;

    private Long modelId;

    private Long bizModelId;

    private List<Tuple<String, String, Object>> condition;

    private EmrModelCache modelCache;

    private BizModelBean bizModelBean;

    /**
     * Stays null unless getTotalCount finds more rows than the configured export limit.
     */
    private String overMaxDataTip = null;

    private String sessionId;

    /**
     * Rows supplied by the caller; when null or empty, each page is queried instead.
     */
    private List<Map<String, Object>> exportData;

    public AdjustDataExportService(Long modelId, Long bizModelId, List<Tuple<String, String, Object>> condition,
                                   List<Map<String, Object>> exportData, String sessionId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.condition = condition;
        this.modelCache = EmrModelCacheHelper.get(modelId);
        this.fields = DataAdjustHelper.getFields(modelId, bizModelId).stream()
                .filter(e -> !DataAdjustHelper.isFormEntityOrRouteDim(modelCache, e))
                .collect(Collectors.toList());
        this.bizModelBean = this.modelCache.getBizModelById(bizModelId);
        this.exportData = exportData;
        this.sessionId = sessionId;
    }

    @Override
    public void configSheet(SXSSFSheet sheet) {
        super.configSheet(sheet);
        // Freezes the four rows written by setHeader: title, model, field numbers and field names.
        sheet.createFreezePane(0, 4);
    }

    /**
     * Each style is built once per workbook and looked up by key in setHeader and setRowData.
     */
    public Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook workbook) {
        Map<String, XSSFCellStyle> styleMap = new HashMap<>(16);
        styleMap.put("headCellStyle", getHeadCellStyle(workbook));
        styleMap.put("strCellStyle", getStrCellStyle(workbook));
        styleMap.put("digitalCellStyle", getDigitalCellStyle(workbook));
        styleMap.put("dateCellStyle", getDateCellStyle(workbook));
        return styleMap;
    }

    /**
     * Row 0 holds the title, row 1 the model number and name, row 2 the field numbers and row 3
     * the field names; only the name row gets the grey header style. The return value 4 is the
     * count of rows written.
     */
    public int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle) {
        SXSSFRow row0 = getOrCreateRow(sheet, 0);
        SXSSFCell cell0 = getCell(row0, 0, null);
        cell0.setCellValue(ResManager.loadKDString("数据补录导出", "AdjustDataExportService_1", "epm-emr-business"));
        SXSSFRow row1 = getOrCreateRow(sheet, 1);
        SXSSFCell cell1 = getCell(row1, 0, null);
        cell1.setCellValue(this.bizModelBean.getNumber() + " " + this.bizModelBean.getNameString());
        SXSSFRow headNumRow = getOrCreateRow(sheet, 2);
        SXSSFRow headNameRow = getOrCreateRow(sheet, 3);
        for (int i = 0; i < fields.size(); i++) {
            sheet.setColumnWidth(i, DEFAULT_WIDTH);
            SXSSFCell cellNum = getCell(headNumRow, i, null);
            cellNum.setCellValue(fields.get(i).getNumber());
            SXSSFCell cellName = getCell(headNameRow, i, null);
            cellName.setCellStyle(allCellStyle.get("headCellStyle"));
            cellName.setCellValue(fields.get(i).getName());
        }
        return 4;
    }

    @Override
    public void setRowData(SXSSFSheet sheet, int rowIndex, Map<String, Object> data,
                           Map<String, XSSFCellStyle> allCellStyle) {
        SXSSFRow row = getOrCreateRow(sheet, rowIndex);
        for (int j = 0; j < this.fields.size(); j++) {
            SXSSFCell cell = getCell(row, j, null);
            // Text is the fallback style; DATETIME fields get the date format and numeric types
            // are right aligned.
            XSSFCellStyle cellStyle = allCellStyle.get("strCellStyle");
            if (BizModelErDataTypeEnum.DATETIME  == this.fields.get(j).getType()) {
                cellStyle = allCellStyle.get("dateCellStyle");
            } else if (this.fields.get(j).getType().isDigital()) {
                cellStyle = allCellStyle.get("digitalCellStyle");
            }
            cell.setCellStyle(cellStyle);
            // Row maps are keyed by the lower-case field number.
            Object value = data.get(this.fields.get(j).getLowerCaseNumber());
            if (value instanceof BigDecimal) {
                // Written as text with no exponent and no trailing zeros, e.g. 12.500 becomes
                // "12.5" and 1E+3 becomes "1000".
                cell.setCellValue(((BigDecimal)value).stripTrailingZeros().toPlainString());
            } else if (value instanceof Date) {
                cell.setCellValue((Date)value);
            } else {
                // Any other type is written through toString; a null value leaves the cell without
                // text.
                cell.setCellValue(value == null ? null : value.toString());
            }
        }
    }

    /**
     * Pages are 1-based. With 15000 supplied rows and pages of 10000, page 1 is rows 0 to 9999 and
     * page 2 is rows 10000 to 14999. The returned view cannot be modified.
     */
    public List<Map<String, Object>> getPageData(int page) {
        if (CollectionUtils.isNotEmpty(exportData)) {
            return Collections.unmodifiableList(
                    this.exportData.subList((page - 1) * getPageSize(), Math.min(exportData.size(), page * getPageSize())));
        }
        // When no rows were supplied, the query runs for this page with the same condition and
        // session id used by getTotalCount.
        Pair<List<Map<String, Object>>, Integer> datas =
                DataAdjustHelper.queryPageData(condition, modelId, bizModelId, page, getPageSize(), false, getSessionId());
        return datas.p1;
    }

    public int getPerSheetMaxDataPages() {
        return 5;
    }

    public int getPageSize() {
        return 10000;
    }

    public int getMaxSheetSize() {
        // Passes a 200000-row ceiling and 50000 rows per sheet (10000 per page times 5 pages).
        return getTotalPages(200000, getPageSize() * getPerSheetMaxDataPages());
    }

    public int getTotalCount() {
        // With no supplied rows, the count comes from the second value of a first-page query.
        int exportDataSize = CollectionUtils.isNotEmpty(exportData) ? exportData.size() :
                DataAdjustHelper.queryPageData(condition, modelId, bizModelId, 1, getPageSize(), false, getSessionId()).p2;
        final Long dataAdjustExportSize = ParamSettingServiceHelper.getInt(0L, "DataAdjustExportSize");
        // E.g. 250000 rows against a setting of 200000 returns 200000 and sets the tip text with
        // that limit.
        if (exportDataSize > dataAdjustExportSize) {
            this.overMaxDataTip = ResManager.loadKDString("超过导出数据量上限，只导出%s条数据。", "AdjustDataExportService_2", "epm-emr-business",
                    dataAdjustExportSize);
            return dataAdjustExportSize.intValue();
        }
        return exportDataSize;
    }

    public ThreadPoolService getExportThreadPoolService() {
        return ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON);
    }

    /**
     * i is zero-based. In a multi-file export, i = 1 gives the suffix _2; a single-file export has
     * no index.
     */
    public String getFileName(int i, boolean isMultiFile) {
        if (isMultiFile) {
            return String.format("%s_%s_%s.xlsx", this.bizModelBean.getNameString(), this.nowString, i + 1);
        }
        return String.format("%s_%s.xlsx", this.bizModelBean.getNameString(), this.nowString);
    }

    public String getSheetName(int i) {
        return "Sheet" + (i + 1);
    }

    private static XSSFCellStyle getStrCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle strStyle = wb.getXSSFWorkbook().createCellStyle();
        // The "@" format marks cells as text.
        strStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        return strStyle;
    }

    private static XSSFCellStyle getDigitalCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle digitalStyle = wb.getXSSFWorkbook().createCellStyle();
        digitalStyle.setAlignment(HorizontalAlignment.RIGHT);
        return digitalStyle;
    }

    /**
     * 日期的单元格样式
     * @param wb wb
     * @return 单元格格式
     */
    private static XSSFCellStyle getDateCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle dataStyle = wb.getXSSFWorkbook().createCellStyle();
        dataStyle.setDataFormat(wb.createDataFormat().getFormat(DATE_FORMATE));
        return dataStyle;
    }

    /**
     * 表头单元格样式
     * @return 单元格格式
     */
    private static XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return headStyle;
    }

    /**
     * Expects six hex digits, two each for red, green and blue. For example, "ff8000" gives 255,
     * 128 and 0.
     */
    private static XSSFColor getXSSFColor(String colorHex) {
        // 解析16进制颜色值
        int r = Integer.parseInt(colorHex.substring(0, 2), 16);
        int g = Integer.parseInt(colorHex.substring(2, 4), 16);
        int b = Integer.parseInt(colorHex.substring(4, 6), 16);
        return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
    }

    public String getOverMaxDataTip() {
        return overMaxDataTip;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }
}

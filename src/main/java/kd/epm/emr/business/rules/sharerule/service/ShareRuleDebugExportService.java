/*
 * Writes prepared row maps into streamed xlsx sheets through the AbstractExcelExportService
 * callbacks. Each sheet starts with four header rows: file name, model number and name, column
 * numbers, and column names. Data rows are filled by looking up each FieldInfo number in the row
 * map. Rows are served in pages of 10000, with five pages per sheet. getTotalCount caps the row
 * count by a parameter setting and records the tip that the export task reads afterwards.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;

import org.apache.poi.ss.usermodel.DataFormat;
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

public class ShareRuleDebugExportService extends AbstractExcelExportService<Map<String, Object>> {


    public static final String DATE_FORMATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * Used only to stamp NOW_STR once per service instance.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * POI measures column width in 1/256 of a character, so this is 15 characters.
     */
    protected static final int DEFAULT_WIDTH = 256 * 15;

    private List<FieldInfo> fields;

    private EmrModelCache modelCache;

    private BizModelBean bizModelBean;

    private String overMaxDataTip = null;
    private String fileName;  // 下载导出文件名

    /**
     * Fixed at construction, so every file of one export carries the same timestamp.
     */
    private String NOW_STR = SDF.format(new Date());

    private List<Map<String, Object>> exportData;


    /**
     * Resolves the business model from the model cache; setHeader prints its number and name in
     * the second row.
     */
    public ShareRuleDebugExportService(Long modelId, Long bizModelId, List<Map<String, Object>> exportData, String fileName, List<FieldInfo> fields) {
        this.modelCache = EmrModelCacheHelper.get(modelId);
        this.fields =  fields;
        this.bizModelBean =modelCache.getBizModelById(bizModelId);
        this.exportData=exportData;
        this.fileName=fileName;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }


    @Override
    public void configSheet(SXSSFSheet createSheet) {
        super.configSheet(createSheet);
        //4行为表头，需要冻结前4行
        createSheet.createFreezePane(0, 4);
    }


    /**
     * setHeader and setRowData fetch styles by these string keys, so renaming a key here breaks
     * their lookups.
     */
    @Override
    public Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook wb) {
        Map<String, XSSFCellStyle> styleMap = new HashMap<>(16);
        styleMap.put("headCellStyle",getHeadCellStyle(wb));
        styleMap.put("strCellStyle",getStrCellStyle(wb));
        styleMap.put("digitalCellStyle",getDigitalCellStyle(wb));
        styleMap.put("dateCellStyle",getDateCellStyle(wb));
        return styleMap;
    }

    /**
     * Returns 4, the number of header rows written, which matches the four frozen rows in
     * configSheet. Only the column-name row gets the grey head style.
     */
    @Override
    public int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> cellStyleMap) {
        // 主文件名
        SXSSFRow row0 = getOrCreateRow(sheet, 0);
        SXSSFCell cell0 = getCell(row0,0, null);
        cell0.setCellValue(fileName);
        // 模型
        SXSSFRow row1 = getOrCreateRow(sheet, 1);
        SXSSFCell cell = getCell(row1,0, null);
        cell.setCellValue(bizModelBean.getNumber()+" "+bizModelBean.getNameString());
        // 第三行编码，第四行名称
        SXSSFRow row2 = getOrCreateRow(sheet, 2);
        SXSSFRow row3 = getOrCreateRow(sheet, 3);
        for (int i = 0; i < fields.size(); i++) {
            sheet.setColumnWidth(i, DEFAULT_WIDTH);
            SXSSFCell numberCell = getCell(row2,i, null);
            numberCell.setCellValue(fields.get(i).getNumber());
            SXSSFCell nameCell = getCell(row3,i, null);
            nameCell.setCellStyle(cellStyleMap.get("headCellStyle"));
            nameCell.setCellValue(fields.get(i).getName());
        }
        return 4;
    }

    @Override
    public void setRowData(SXSSFSheet sheet, int currentRow, Map<String, Object> data, Map<String, XSSFCellStyle> cellStyleMap) {
        SXSSFRow row = getOrCreateRow(sheet, currentRow);
        // Style choice per column: DATETIME gets the date format, digital types are right-aligned,
        // and everything else gets the text format "@".
        for (int j = 0; j < fields.size(); j++) {
            SXSSFCell cell = getCell(row,j, null);
            XSSFCellStyle cellStyle = cellStyleMap.get("strCellStyle");
            if(BizModelErDataTypeEnum.DATETIME == fields.get(j).getType()) {
                cellStyle = cellStyleMap.get("dateCellStyle");
            } else if (fields.get(j).getType().isDigital()){
                cellStyle = cellStyleMap.get("digitalCellStyle");
            }
            cell.setCellStyle(cellStyle);

            // A field missing from the row map yields null, which is written as an empty string
            // cell.
            Object value = data.get(fields.get(j).getNumber());
            if (value instanceof BigDecimal) {
                // BigDecimal values are written as text without trailing zeros. For example,
                // 12.500 becomes "12.5", and 100 becomes "100" because toPlainString avoids the
                // 1E+2 form.
                cell.setCellValue(((BigDecimal) value).stripTrailingZeros()
                    .toPlainString());
            }  else if (value instanceof Date) {
                cell.setCellValue( (Date)value);
            } else {
                cell.setCellValue(value == null ? null : value.toString());
            }

        }
    }


    /**
     * Pages are 1-based. With 25000 rows, page 1 covers indices 0 to 9999 and page 3 covers 20000
     * to 24999, returned as a read-only view over exportData.
     */
    @Override
    public List<Map<String, Object>> getPageData(int page) {
        if(CollectionUtils.isNotEmpty(exportData)){
            // 按页读取数据
            return Collections.unmodifiableList(exportData.subList((page - 1)*getPageSize(), Math.min(exportData.size(), page * getPageSize())));
        }
        return Collections.emptyList();
    }

    @Override
    public int getPerSheetMaxDataPages(){
        return 5;
    }

    @Override
    public int getPageSize(){
        return 10000;
    }

    /**
     * Passes 200000 rows and 50000 rows per sheet (10000 rows times 5 pages) to the base helper.
     */
    @Override
    public int getMaxSheetSize() {
        // 给定excel可导出的最大数据为20w行
        return getTotalPages(200000, getPageSize()*getPerSheetMaxDataPages());
    }

    /**
     * Side effect: when the cap applies, this sets overMaxDataTip, which getCustomResult reads
     * after the export. Example: 120000 rows with a setting of 100000 returns 100000. A size equal
     * to the cap is not truncated.
     */
    @Override
    public int getTotalCount() {
        int exportDataSize = exportData.size();
        Long dataAdjustExportSize = ParamSettingServiceHelper.getInt(0L, "DataAdjustExportSize");
        if(exportDataSize > dataAdjustExportSize){
            overMaxDataTip = ResManager.loadKDString("超过导出数据量上限，只导出%s条数据。","ShareRuleDebugExportService_1", "epm-emr-business", dataAdjustExportSize);
            return dataAdjustExportSize.intValue();
        }else{
            return exportDataSize;
        }
    }

    @Override
    public ThreadPoolService getExportThreadPoolService() {
        return ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON);
    }

    /**
     * Multi-file exports append a 1-based index, so index 0 yields fileName_stamp_1.xlsx.
     */
    @Override
    public String getFileName(int i, boolean isMoreThanOne) {
        if(isMoreThanOne){
            return String.format("%s_%s_%s.xlsx", fileName, NOW_STR, i+1);
        }else{
            return String.format("%s_%s.xlsx", fileName, NOW_STR);
        }

    }

    @Override
    public String getSheetName(int sheetIndex) {
        return "Sheet"+(sheetIndex+1);
    }

    /**
     * 基础文本格式
     */
    protected XSSFCellStyle getStrCellStyle(SXSSFWorkbook wb){
        // "@" is Excel's text format, so cells keep values such as leading-zero codes as typed.
        XSSFCellStyle strStyle = wb.getXSSFWorkbook().createCellStyle();
        DataFormat dataFormat = wb.createDataFormat();
        strStyle.setDataFormat(dataFormat.getFormat("@"));
        return strStyle;
    }

    /**
     * 数字格式
     */
    protected XSSFCellStyle getDigitalCellStyle(SXSSFWorkbook wb){
        XSSFCellStyle digitalStyle = wb.getXSSFWorkbook().createCellStyle();
        digitalStyle.setAlignment(HorizontalAlignment.RIGHT);
        return digitalStyle;
    }

    /**
     * 日期格式
     */
    protected XSSFCellStyle getDateCellStyle(SXSSFWorkbook wb){
        XSSFCellStyle dataStyle = wb.getXSSFWorkbook().createCellStyle();
        DataFormat dateDataFormat = wb.createDataFormat();
        dataStyle.setDataFormat(dateDataFormat.getFormat(DATE_FORMATE));
        return dataStyle;
    }

    /**
     * 表头cell style
     */
    protected XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb){
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return headStyle;
    }

    /**
     * Reads six hex digits as RRGGBB, so "c2c2c2" gives red, green and blue of 194 each, a light
     * grey.
     */
    protected XSSFColor getXSSFColor(String colorHex) {
        int r = Integer.parseInt(colorHex.substring(0, 2),16);
        int g = Integer.parseInt(colorHex.substring(2, 4),16);
        int b = Integer.parseInt(colorHex.substring(4, 6),16);
        return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
    }

    public String getOverMaxDataTip() {
        return overMaxDataTip;
    }
}

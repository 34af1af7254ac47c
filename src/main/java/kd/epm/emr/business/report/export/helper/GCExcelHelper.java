/*
 * Turns stored spread JSON into GrapeCity Documents for Excel workbooks, edits them, and writes
 * them out as xlsx or PDF. getWorkBook uncompresses and cleans the JSON before building the
 * workbook. adjustWorkBook and adjustWorkSheet insert or delete rows and columns on the active
 * sheet, and the batch methods clear or set cell values. saveGCWorkBook writes the result into a
 * byte stream, setting save options that only some library versions offer through reflection, so
 * the class runs against versions with and without them.
 */
package kd.epm.emr.business.report.export.helper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.InsertShiftDirection;
import com.grapecity.documents.excel.PasteType;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.grapecity.documents.excel.XlsxSaveOptions;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.spread.EmrSpreadUtils;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.spread.ISpreadConstant;
import kd.epm.emr.common.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.ThrowableHelper;

public class GCExcelHelper implements ISpreadConstant {

    private static final Log log = LogFactory.getLog(GCExcelHelper.class);

    /**
     * 是否为高版本的GcExcel
     *
     * @return boolean
     */
    public static boolean isV7GCExcel() {
        // The result is kept in ThreadCache under "isV7GCExcel", so the reflective lookup is not
        // repeated within that cache's scope. getMethod throws rather than returning null when
        // setExcludeUnusedStyles(boolean) is absent, and the catch turns that into false.
        return (Boolean) ThreadCache.get("isV7GCExcel", () -> {
            try {
                return XlsxSaveOptions.class.getMethod("setExcludeUnusedStyles", boolean.class) != null;
            } catch (NoSuchMethodException | SecurityException e) {
                return false;
            }
        });

    }

    /**
     * Looks the setter up by name at run time, so this code still loads against library versions
     * that lack it; a missing method surfaces as NoSuchMethodException to the caller.
     */
    public static void setXlsxSaveOptionsProperties(XlsxSaveOptions xlsxSaveOptions, String methodName, boolean param) throws Exception {
        Method method = XlsxSaveOptions.class.getMethod(methodName, boolean.class);
        method.invoke(xlsxSaveOptions, param);
    }

    /**
     * 保存
     *
     * @param exportOutStream 流
     * @param fileFormatEnum  格式化
     * @param workbook        wb
     */
    public static void saveGCWorkBook(ByteArrayOutputStream exportOutStream, FileFormatEnum fileFormatEnum, Workbook workbook) {
        // Only PDF gets its own format; every other FileFormatEnum value is saved as xlsx.
        if (FileFormatEnum.PDF == fileFormatEnum) {
            workbook.save(exportOutStream, SaveFileFormat.Pdf);
        } else {
            XlsxSaveOptions xlsxSaveOptions = new XlsxSaveOptions();
            //是否移除无用的单元格样式
            if (isV7GCExcel()) {
                // If either setter fails, the error is logged and the save goes on with whatever
                // options were already set, for example unused styles excluded but unused names
                // kept.
                try {
                    setXlsxSaveOptionsProperties(xlsxSaveOptions, "setExcludeUnusedStyles", true);
                    setXlsxSaveOptionsProperties(xlsxSaveOptions, "setExcludeUnusedNames", true);
                } catch (Exception e) {
                    log.error("GCExcel Version too low :" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
            workbook.save(exportOutStream, xlsxSaveOptions);
        }
    }

    /**
     * 对workbook进行行列增删
     *
     * @param workbook      wb
     * @param askExcuteInfo ques
     */
    public static void adjustWorkBook(Workbook workbook, AskExcuteInfo askExcuteInfo) {
        if (workbook == null || askExcuteInfo == null) {
            return;
        }
        // Only the active sheet is changed.
        IWorksheet sheet = workbook.getActiveSheet();
        // The delete methods give a negative offset; every other method gives a positive one.
        boolean deleteOrAdd = askExcuteInfo.getMethod() == RowColExcuteEnum.DELETECOL
                || askExcuteInfo.getMethod() == RowColExcuteEnum.DELETEROW;
        // Each single operation moves exactly one row or column at its position.
        askExcuteInfo.getOperationdata().forEach(i -> adjustWorkSheet(sheet,
                new AdjustRangeEvent(i, askExcuteInfo.getOperation(),
                        deleteOrAdd ? -1 : 1, askExcuteInfo.isCheck(), askExcuteInfo.isRev())));

        // Batch operations scale by their size: deleting a batch of 3 at position 5 becomes one
        // event with offset -3 at 5.
        askExcuteInfo.getBatchOperationData().forEach(dealdata ->
                adjustWorkSheet(sheet, new AdjustRangeEvent(dealdata.getOprtPosition(), askExcuteInfo.getOperation(),
                        dealdata.getSize() * (deleteOrAdd ? -1 : 1),
                        askExcuteInfo.isCheck(), askExcuteInfo.isRev())));

    }


    public static void adjustWorkSheet(IWorksheet sheet, AdjustRangeEvent event) {
        if (sheet == null || event == null) {
            return;
        }
        boolean isAdd = event.getOffSet() > 0;
        int count = Math.abs(event.getOffSet());
        boolean isRow = event.isOperateRow();
        int axis = event.getAxis();
        // Only formatting, column widths, row heights and number formats are copied into inserted
        // rows or columns, never values.
        EnumSet<PasteType> enumSet = EnumSet.of(PasteType.Formats, PasteType.ColumnWidths, PasteType.RowHeights, PasteType.NumberFormats);
        // 偏移量为正时在axis后插入count行/列并复制axis处行/列的格式，为负时删除count行/列
        if (isRow) {
            if (isAdd) {
                // The row at axis is A1 row axis+1: for axis 4 and count 2, rows "6:7" are
                // inserted below row 5 and take the format of "5:5".
                String range = (axis + 2) + ":" + (axis + count + 1);
                String selRange = (axis + 1) + ":" + (axis + 1);
                sheet.getRange(range).getEntireRow().insert(InsertShiftDirection.Down);
                sheet.getRange(selRange).copy(sheet.getRange(range), enumSet);
            } else {
                // Deletes count rows starting at the row at axis: axis 4 and count 2 removes
                // "5:6".
                String range = (axis + 1) + ":" + (axis + count);
                sheet.getRange(range).getEntireRow().delete();
            }

        } else {
            if (isAdd) {
                // Columns use ExcelUtils.int2pos for their letters; new columns are inserted right
                // after column int2pos(axis) and take its format.
                String selRange = ExcelUtils.int2pos(axis) + ":" + ExcelUtils.int2pos(axis);
                String range = ExcelUtils.int2pos(axis + 1) + ":" + ExcelUtils.int2pos(axis + count);
                sheet.getRange(range).getEntireColumn().insert(InsertShiftDirection.Right);
                sheet.getRange(selRange).copy(sheet.getRange(range), enumSet);
            } else {
                // Deletes count columns, from int2pos(axis) through int2pos(axis + count - 1).
                String range = ExcelUtils.int2pos(axis) + ":" + ExcelUtils.int2pos(axis + count - 1);
                sheet.getRange(range).getEntireColumn().delete();
            }
        }
    }

    public static void batchClearCellVal(IWorksheet sheet, List<RangeModel> rangeModels) {
        // Sets the values of each RangeModel's area to null; this call does not change formatting.
        rangeModels.forEach(m -> sheet.getRange(m.getAreaRangeStr()).setValue(null));
    }

    /**
     * Outer keys are row indices and inner keys column indices, passed as they are to
     * IWorksheet.getRange(int, int).
     */
    public static void batchUpdateCellVal(IWorksheet sheet, Map<Integer, Map<Integer, Object>> rcValMap) {
        rcValMap.forEach((r, cValMap) -> cValMap.forEach((c, val) -> {
            IRange iRange = sheet.getRange(r, c);
            // A value whose text is an OA date is converted to a Date first, so the cell holds a
            // date rather than the raw number or text.
            if (val != null && DateTimeUtils.isOADate(val.toString())) {
                val = OlapDateUtils.olapDateToDate(val.toString());
            }
            iRange.setValue(val);
        }));
    }


    /**
     * Returns null when the JSON cannot be turned into a workbook; the failure is only logged as a
     * warning that includes sheetName.
     */
    public static Workbook getWorkBook(String spreadJson, String sheetName) {
        long start = System.currentTimeMillis();
        String ssjson = ObjectSerialUtil.uncompress(spreadJson);
        Workbook workbook = null;
        try {
            // OrderedField keeps the original key order when the edited map is written back out.
            JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
            // Set whenever tabStripVisible is forced to true or a rowFilter or validations key is
            // removed; if nothing changed, the original string is converted without
            // re-serializing.
            boolean isChange = false;
            if (jsonMap.get("tabStripVisible") == null  || !jsonMap.getBoolean("tabStripVisible")){
                jsonMap.put("tabStripVisible",true);
                isChange=true;
            }
            JSONObject sheets = jsonMap.getJSONObject("sheets");
            if (sheets != null) {
                //sheet去除rowFilter
                for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
                    JSONObject sheetObj = (JSONObject) sheet.getValue();
                    if (sheetObj.containsKey("rowFilter")) {
                        isChange = true;
                        sheetObj.remove("rowFilter");
                    }
                    // 移除数据验证
                    if(sheetObj.containsKey("validations")){
                        isChange = true;
                        sheetObj.remove("validations");
                    }
                }
            }
            try {
                // Only IllegalArgumentException triggers the retry, which uses the re-serialized
                // map even when isChange was false; a second failure goes to the outer catch.
                workbook = EmrSpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
            } catch (IllegalArgumentException e){
                // 转换失败时去除printInfo后重试
                if (sheets != null) {
                    try {
                        for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
                            JSONObject sheetObj = (JSONObject) sheet.getValue();
                            sheetObj.remove("printInfo");
                        }
                    } catch (NullPointerException ne){
                        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                            JSONObject sheetObj = (JSONObject) entry.getValue();
                            sheetObj.remove("printInfo");
                        }
                    }
                }
                workbook = EmrSpreadUtils.getWorkbook(jsonMap.toString());
            }

        } catch (Exception e) {
            log.warn(sheetName + ":Style conversion is not supported" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            // workbook is still null here, since each assignment is the last step of its try.
            return workbook;
        } finally {
            // Runs on success and failure alike: a built workbook gets calculation turned off and
            // its active sheet renamed to sheetName and unprotected, and the elapsed time is
            // always logged.
            if (workbook != null && workbook.getActiveSheet() != null) {
                workbook.setEnableCalculation(false);
                workbook.getActiveSheet().setName(sheetName);
                workbook.getActiveSheet().setProtection(false);
            }
            log.info("GCExcelHelper getWorkBook---->use time: " + (System.currentTimeMillis() - start) + "ms");
        }
        return workbook;
    }

}

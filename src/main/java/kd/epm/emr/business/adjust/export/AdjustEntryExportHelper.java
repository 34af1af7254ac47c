/*
 * Exports stored adjustment entries of a model to Excel workbooks, writing one file per batch of
 * adjustment ids within each business model. exportData batches the ids through the query service
 * and builds the column definitions with getAdjustFieldInfoList. For each batch it creates a
 * template through getAdjustTemplate and setWorkBookHeader, then loads the data with a query from
 * getAdjustOperQueryParam. It writes head values and entry values into rows, using getShowValue to
 * turn stored codes and amounts into display text. getAdjustFieldInfoList is cached per thread
 * under the model and business-model ids, so the header decoration and the row filling read the
 * same field list.
 */
package kd.epm.emr.business.adjust.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadEntrySourceEnum;
import kd.epm.emr.common.adjust.enums.AdjustIsOrNotEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.BaseDimensionBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 存量分录导出帮助类
 *   >仅业务模型导出
 *   >分录明细
 */
public class AdjustEntryExportHelper {
    // 维度
    public static List<DimTypeEnum> headDimTypes = Arrays.asList(DimTypeEnum.Scenario, DimTypeEnum.Year, DimTypeEnum.Period, DimTypeEnum.Process, DimTypeEnum.Currency);

    /**
     * 导出分录明细
     * @param modelId
     * @param ids
     */
    public static List<String> exportData(Long modelId, Set<Long> ids) {
        // Collects the string returned by POIUtils.writeFile for each batch, in the order the
        // batches are processed.
        List<String> urls = new ArrayList<>(16);
        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        // 配额
        Map<String, Integer> param = new HashMap<String, Integer>(2);
        // Caps handed to batchHandlerAdjustDataList under these keys. The result maps each
        // business model id to a list of id batches, and each batch becomes its own workbook.
        param.put("ADJUSTCOUNTLIMIT_KEY", Integer.valueOf("10000"));
        param.put("ENTRYCOUNTLIMIT_KEY", Integer.valueOf("200000"));
        // 查询数据按照业务模型分组
        AdjustQueryServiceHelper.batchHandlerAdjustDataList(modelId, new ArrayList<>(ids), true, param).forEach((bizModelId, idlist) -> {
            List<AdjustFieldInfo> fieldInfos = getAdjustFieldInfoList(modelId, bizModelId);
            // The merge function keeps the info listed first when two infos share a column sign;
            // without it, toMap would throw IllegalStateException on the duplicate key.
            Map<String, AdjustFieldInfo> fieldinfoMap = fieldInfos.stream().collect(Collectors.toMap(AdjustFieldInfo::getColumnSign, v -> v, (v1, v2) -> v1));

            idlist.forEach(adjustIds -> {
                try {
                    // Each batch gets a fresh context, template and workbook, so every file
                    // restarts row filling at rowIndex 4.
                    AdjustEntryImportContext context = new AdjustEntryImportContext(modelCache, bizModelId, fieldInfos);
                    ImportEntity importEntity = context.getTemplateData(false);
                    FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
                    SXSSFWorkbook workbook = getAdjustTemplate(modelId, bizModelId, importEntity);
                    SXSSFSheet sheet = workbook.getSheetAt(0);
                    AdjustOperQueryParam queryParam = getAdjustOperQueryParam(modelId, bizModelId, fieldInfos);
                    // Adjustments come back keyed by id, and rows are written in this map's
                    // iteration order.
                    Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans = AdjustQueryServiceHelper.loadAdjustDataBeans(queryParam, adjustIds);
                    // Data starts at zero-based row 4, below the template's header rows; row 1
                    // holds the detail label written by setWorkBookHeader.
                    int rowIndex = 4;
                    for (AdjustDataBean<IDynamicRow> adjustDataBean : adjustDataBeans.values()) {
                        Row row = fileImportUtils.getRow(sheet, rowIndex);
                        //  表头固定赋值
                        for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
                            // Header map keys are column indexes kept as strings, while the
                            // header's column number is matched against field column signs.
                            String key = headerEntry.getKey();
                            Header header = headerEntry.getValue();
                            String columnNum = header.getColumnNum();
                            Cell cell = fileImportUtils.getCell(row, Integer.parseInt(key));
                            AdjustFieldInfo fieldInfo = fieldinfoMap.get(columnNum);
                            // Only head fields are written in this pass, taking their values from
                            // the adjustment's head row.
                            if (fieldInfo != null && fieldInfo.isHead()) {
                                fileImportUtils.setCellStringValue(cell, getShowValue(adjustDataBean.getHead(), fieldInfo));
                            }
                        }
                        // 表体填充数据
                        for (IDynamicRow entry : adjustDataBean.getEntries()) {
                            // The first entry reuses the head's row because rowIndex only advances
                            // after each entry. For example, an adjustment starting at row 4 with
                            // two entries puts its head and entry 1 on row 4 and entry 2 on row 5.
                            Row entryRow = fileImportUtils.getRow(sheet, rowIndex);
                            for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
                                String key = headerEntry.getKey();
                                Header header = headerEntry.getValue();
                                String columnNum = header.getColumnNum();
                                Cell cell = fileImportUtils.getCell(entryRow, Integer.parseInt(key));
                                AdjustFieldInfo fieldInfo = fieldinfoMap.get(columnNum);
                                // Entry rows fill only the non-head columns, so the head values
                                // written on the first row are not overwritten.
                                if (fieldInfo != null && !fieldInfo.isHead()) {
                                    fileImportUtils.setCellStringValue(cell, getShowValue(entry, fieldInfo));
                                }
                            }
                            // excel 达到1000行，刷新内存
                            rowIndex++;
                            // SXSSF keeps recent rows in memory. flushRows(1000) writes out all
                            // but the latest 1000 rows each time rowIndex reaches a multiple of
                            // 1000, such as 1000 or 2000.
                            if(rowIndex % 1000 ==0) {
                                sheet.flushRows(1000);
                            }
                        }
                        // This extra advance leaves a blank row after each adjustment. Continuing
                        // the trace, rowIndex goes from 6 to 7, so row 6 stays empty and the next
                        // adjustment starts at row 7. An adjustment without entries occupies only
                        // its head row.
                        rowIndex++;
                    }
                    // The workbook is written under the template's name, and the returned string
                    // is collected for the caller.
                    urls.add(POIUtils.writeFile(workbook, importEntity.getTemplateName()));
                } catch (Exception e){
                    // A failure in any batch is rethrown as KDBizException carrying only the
                    // message. It escapes both forEach lambdas, so the remaining batches and
                    // business models are not exported.
                    throw new KDBizException(e.getMessage());
                }
            });
        });
        return urls;
    }

    /**
     * Builds the load query for one business model, with rows loaded as DataSetRow. Head fields
     * are all properties of the emr_rptadjust form plus the db signs of head infos. Entry fields
     * are all properties of the business model's entry form plus the db signs of the other infos.
     * Collecting to sets removes duplicates within each added group.
     */
    private static AdjustOperQueryParam getAdjustOperQueryParam(Long modelId, Long bizModelId, List<AdjustFieldInfo> fieldInfos) {
        AdjustOperQueryParam queryParam = new AdjustOperQueryParam(modelId, bizModelId);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        queryParam.addHeadFieldBatch(DynUtils.getDynamicTypeProperties("emr_rptadjust"));
        // 添加head字段查询
        queryParam.addHeadFieldBatch(fieldInfos.stream().filter(AdjustFieldInfo::isHead).map(AdjustFieldInfo::getDbFieldSign).collect(Collectors.toSet()));
        queryParam.addEntryFieldBatch(DynUtils.getDynamicTypeProperties(AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId)));
        queryParam.addEntryFieldBatch(fieldInfos.stream().filter(f -> !f.isHead()).map(AdjustFieldInfo::getDbFieldSign).collect(Collectors.toSet()));
        return queryParam;
    }

    //获取枚举值的名字
    public static String getShowValue(IDynamicRow dataRow, AdjustFieldInfo fieldInfo) {
        // Picks the conversion by field. balancetype, entrysource and linkcreatetype are matched
        // on column sign and turned into enum display text. islink is matched on db field sign and
        // read as a boolean. debit, credit and summoney are formatted as numbers, and anything
        // else is exported as its string value.
        if ("balancetype".equals(fieldInfo.getColumnSign())) {
            AdjustBalanceTypeEnum adjustBalanceTypeEnum = AdjustBalanceTypeEnum.getEnumByIndex(dataRow.getString(fieldInfo.getDbFieldSign()));
            if (adjustBalanceTypeEnum != null) {
                return adjustBalanceTypeEnum.getName();
            }
        } else if ("entrysource".equals(fieldInfo.getColumnSign())) {
            AdjustHeadEntrySourceEnum headEntrySourceEnum = AdjustHeadEntrySourceEnum.getEumByKey(dataRow.getString(fieldInfo.getDbFieldSign()));
            if (headEntrySourceEnum != null) {
                return headEntrySourceEnum.getText();
            }
        } else if ("linkcreatetype".equals(fieldInfo.getColumnSign())) {
            AdjustLinkCreateEnum adjustLinkCreateEnum = AdjustLinkCreateEnum.searchByStatus(dataRow.getString(fieldInfo.getDbFieldSign()));
            if (adjustLinkCreateEnum != null) {
                return adjustLinkCreateEnum.getText();
            }
        } else if ("islink".equals(fieldInfo.getDbFieldSign())) {
            // The boolean read from the row is mapped to its yes/no enum text.
            AdjustIsOrNotEnum adjustIsOrNotEnum = AdjustIsOrNotEnum.searchByStatus(dataRow.getBoolean(fieldInfo.getDbFieldSign()));
            if (adjustIsOrNotEnum != null) {
                return adjustIsOrNotEnum.getText();
            }
        } else if ("debit".equals(fieldInfo.getDbFieldSign())
                || "credit".equals(fieldInfo.getDbFieldSign())
                || "summoney".equals(fieldInfo.getDbFieldSign())) {
            BigDecimal value = dataRow.getBigDecimal(fieldInfo.getDbFieldSign());
            // Null and zero amounts export as empty cells. Other amounts drop trailing zeros in
            // plain notation: 1500.00 becomes "1500", not "1.5E+3", and 12.50 becomes "12.5".
            if (value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                return value.stripTrailingZeros().toPlainString();
            } else {
                return "";
            }
        } else {
            // A null string value is exported as an empty cell rather than the text "null".
            return dataRow.getString(fieldInfo.getDbFieldSign())==null?"":dataRow.getString(fieldInfo.getDbFieldSign());
        }
        // Reached only when an enum lookup returns null, so an unrecognised code exports as an
        // empty cell.
        return "";
    }

    /**
     * Builds the column definitions for a business model in fixed order. Entity codes come first,
     * then the present head dimensions, catalog, balance and source types, then group and
     * sequence, subject, main and other dimensions, and finally the amounts. The result is cached
     * in ThreadCache under "getAdjustFieldInfoList#modelId#bizModelId", so callers in the same
     * thread context may share one list instance. Both ids must be non-null, since toString is
     * called on them.
     */
    public static List<AdjustFieldInfo> getAdjustFieldInfoList(Long modelId, Long bizModelId) {
        return (List<AdjustFieldInfo>) ThreadCache.get(String.join("#", "getAdjustFieldInfoList" , modelId.toString(), bizModelId.toString()), () -> {
            List<AdjustFieldInfo> result = new LinkedList<>();
            // Records which of the five head dimension types this business model actually has. The
            // main-dimension loop below uses it to avoid adding them again as entry columns.
            List<DimTypeEnum> headHasDimTypes = new ArrayList<>(5);
            result.add(new AdjustFieldInfo("number", ResManager.loadKDString("分录编码", "AdjustEntryExportHelper_6", "epm-emr-business", new Object[]{}), "", null, true, true));
            result.add(new AdjustFieldInfo("name", ResManager.loadKDString("分录名称", "AdjustEntryExportHelper_7", "epm-emr-business", new Object[]{}), "", null, true, true));
            // 1 主体维度编码
            result.add(new AdjustFieldInfo("subjecttype.number", ResManager.loadKDString("主体维度编码", "AdjustEntryExportHelper_8", "epm-emr-business", new Object[]{}), "", null, true, true));
            result.add(new AdjustFieldInfo("subjecttype.name", ResManager.loadKDString("主体维度名称", "AdjustEntryExportHelper_9", "epm-emr-business", new Object[]{}), "", null, false, true));
            result.add(new AdjustFieldInfo("belongsubject.number", ResManager.loadKDString("所属主体成员编码", "AdjustEntryExportHelper_10", "epm-emr-business", new Object[]{}), "", null, true, true));
            result.add(new AdjustFieldInfo("belongsubject.name", ResManager.loadKDString("所属主体成员名称", "AdjustEntryExportHelper_11", "epm-emr-business", new Object[]{}), "", null, false, true));
            // 2、5个主维度
            headDimTypes.forEach(dimTypeEnum -> {
                // The result is null when the business model has no main dimension of this type,
                // and then no columns are added for it.
                DimensionBean dim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, dimTypeEnum);
                if (dim != null) {
                    headHasDimTypes.add(dimTypeEnum);
                    // The %s in the resource text is filled with the dimension's name, so a
                    // dimension named Year gets the label "Year编码". The sign prefix comes from
                    // getSignByDimType, for example "year.number".
                    result.add(new AdjustFieldInfo(getSignByDimType(dimTypeEnum) + ".number", ResManager.loadKDString("%s编码", "AdjustEntryExportHelper_12", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim, true, true));
                    result.add(new AdjustFieldInfo(getSignByDimType(dimTypeEnum) + ".name", ResManager.loadKDString("%s名称", "AdjustEntryExportHelper_13", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim, false, true));
                }
            });
            // 3、分录分类
            result.add(new AdjustFieldInfo("adjustcatalog.number", ResManager.loadKDString("分录分类编码", "AdjustEntryExportHelper_14", "epm-emr-business", new Object[]{}), ResManager.loadKDString("导入非必填，导入为空时默认设置为root分录分类。", "AdjustEntryExportHelper_15", "epm-emr-business", new Object[]{}), null, false, true));
            // List order matters downstream: setWorkBookHeader picks the first non-head info from
            // this list, and duplicate column signs resolve to the earlier entry.
            result.add(new AdjustFieldInfo("adjustcatalog.name", ResManager.loadKDString("分录分类名称", "AdjustEntryExportHelper_16", "epm-emr-business", new Object[]{}), "", null, false, true));
            // 4、平衡类型、分录类型、联动生成方式、说明；
            result.add(new AdjustFieldInfo("balancetype", ResManager.loadKDString("平衡类型", "AdjustEntryExportHelper_17", "epm-emr-business", new Object[]{}), "", null, true, true));
            result.add(new AdjustFieldInfo("entrysource", ResManager.loadKDString("分录类型", "AdjustEntryExportHelper_18", "epm-emr-business", new Object[]{}), "", null, true, true));
            result.add(new AdjustFieldInfo("linkcreatetype", ResManager.loadKDString("联动生成方式", "AdjustEntryExportHelper_19", "epm-emr-business", new Object[]{}), "", null, true, true));
            result.add(new AdjustFieldInfo("description", ResManager.loadKDString("说明", "AdjustEntryExportHelper_20", "epm-emr-business", new Object[]{}), "", null, false, true));
            // 5、分组号、序号
            result.add(new AdjustFieldInfo("groupnum", ResManager.loadKDString("分组号", "AdjustEntryExportHelper_21", "epm-emr-business", new Object[]{}), "", null, true, false));
            result.add(new AdjustFieldInfo("dseq", ResManager.loadKDString("序号", "AdjustEntryExportHelper_22", "epm-emr-business", new Object[]{}), "", null, true, false));
            // 6、摘要;
            result.add(new AdjustFieldInfo("description", ResManager.loadKDString("摘要", "AdjustEntryExportHelper_23", "epm-emr-business", new Object[]{}), "", null, false, false));
            // 7、8 其他维度 取业务模型中设置的维度
            AdjustBizModelBean bizModelBean = AdjustMainDimProvider.getBizModelBean(modelId, bizModelId);
            // 科目维度
            bizModelBean.getSubjectDimBeanMap().values()
                    .stream()
                    .sorted(Comparator.comparing(BaseDimensionBean::getDseq))
                    .forEach(dim -> {
                        // Subject dimensions are sorted by dseq. Each info carries the subject's
                        // main dimension bean, while its sign is built with convertFormName from
                        // the subject's own number.
                        result.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getNumber()) + ".number", ResManager.loadKDString("%s编码", "AdjustEntryExportHelper_12", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim.getMainDimensionBean(), true, false));
                        result.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getNumber()) + ".name", ResManager.loadKDString("%s名称", "AdjustEntryExportHelper_13", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim.getMainDimensionBean(), false, false));
                    });
            // 主维度
            bizModelBean.getMainDimType2IdMap().values()
                    .stream()
                    .filter(d -> !headHasDimTypes.contains(d.getDimType().getDimTypeEnum()))
                    .sorted(Comparator.comparing(BaseDimensionBean::getDseq))
                    .forEach(dim -> {
                        // A Route dimension gets false for the fifth constructor flag on its
                        // number column, while every other remaining main dimension gets true.
                        boolean isRouteDimType = dim.getDimType().getDimTypeEnum() == DimTypeEnum.Route;
                        result.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getNumber()) + ".number", ResManager.loadKDString("%s编码", "AdjustEntryExportHelper_12", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim, !isRouteDimType, false));
                        result.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getNumber()) + ".name", ResManager.loadKDString("%s名称", "AdjustEntryExportHelper_13", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim, false, false));
                    });
            // 其他维度
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            bizModelBean.getOtherDimBeanList()
                    .stream()
                    .map(fieldBean -> (DimensionBean) (Object) epbsModelCache.getDimensionById(fieldBean.getDimensionId()))
                    .sorted(Comparator.comparing(BaseDimensionBean::getDseq))
                    .forEach(dim -> {
                        // Other dimensions are looked up in EpbsModelCache by dimension id and
                        // sorted by dseq before their number and name columns are appended.
                        result.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getNumber()) + ".number", ResManager.loadKDString("%s编码", "AdjustEntryExportHelper_12", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim, true, false));
                        result.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getNumber()) + ".name", ResManager.loadKDString("%s名称", "AdjustEntryExportHelper_13", "epm-emr-business", new Object[]{dim.getNameString()}), "", dim, false, false));
                    });
            // 9、10、11、12 是否联动、借方、贷方、金额
            result.add(new AdjustFieldInfo("islink", ResManager.loadKDString("是否联动", "AdjustEntryExportHelper_24", "epm-emr-business", new Object[]{}), ResManager.loadKDString("联动分录不支持导入。", "AdjustEntryExportHelper_25", "epm-emr-business", new Object[]{}), null, true, false));
            // The amount columns come last. getShowValue recognises debit, credit and summoney by
            // these db signs, and the import hints describe how the values are read back.
            result.add(new AdjustFieldInfo("debit", ResManager.loadKDString("借方", "AdjustEntryExportHelper_26", "epm-emr-business", new Object[]{}), ResManager.loadKDString("导入时，同一行借贷不能同时填写数据。", "AdjustEntryExportHelper_27", "epm-emr-business", new Object[]{}), null, false, false));
            result.add(new AdjustFieldInfo("credit", ResManager.loadKDString("贷方", "AdjustEntryExportHelper_28", "epm-emr-business", new Object[]{}), ResManager.loadKDString("导入时，同一行借贷不能同时填写数据。", "AdjustEntryExportHelper_27", "epm-emr-business", new Object[]{}), null, false, false));
            result.add(new AdjustFieldInfo("summoney", ResManager.loadKDString("金额", "AdjustEntryExportHelper_29", "epm-emr-business", new Object[]{}), ResManager.loadKDString("导入时，优先以借贷填写的金额为准。", "AdjustEntryExportHelper_30", "epm-emr-business", new Object[]{}), null, false, false));
            return result;
        });
    }

    /**
     * Maps the five head dimension types to the sign prefix used in getAdjustFieldInfoList, for
     * example Period to "period". Any other type returns an empty string, since the switch has no
     * default.
     */
    public static String getSignByDimType(DimTypeEnum dimTypeEnum){
        String sign = "";
        switch (dimTypeEnum){
            case Scenario:
                sign = "scenario";
                break;
            case Year:
                sign = "year";
                break;
            case Period:
                sign = "period";
                break;
            case Process:
                sign = "process";
                break;
            case Currency:
                sign = "currency";
                break;
        }
        return sign;
    }

    public static SXSSFWorkbook getAdjustTemplate(Long modelId, Long bizModelId, ImportEntity importEntity) {
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
        // The template comes from FileImportUtils for this import entity. setWorkBookHeader then
        // adds the detail label and shading without the one-column shift used for isError.
        SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
        setWorkBookHeader(modelId, bizModelId, importEntity, workbook, false);
        return workbook;
    }

    public static void setWorkBookHeader(Long modelId, Long bizModelId,
                                         ImportEntity importEntity, SXSSFWorkbook workbook, boolean isError){
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
        List<AdjustFieldInfo> fieldInfoList = getAdjustFieldInfoList(modelId, bizModelId);
        Map<String, AdjustFieldInfo> fieldinfoMap = fieldInfoList.stream().collect(Collectors.toMap(AdjustFieldInfo::getColumnSign, v -> v, (v1, v2) -> v1));
        // The first non-head info in list order marks where the detail section begins. If the list
        // has no non-head info, the sheet is left unchanged.
        AdjustFieldInfo firstDetailField = fieldInfoList.stream().filter(fieldInfo -> !fieldInfo.isHead()).findFirst().orElse(null);
        if (firstDetailField != null) {
            SXSSFSheet sheet = workbook.getSheetAt(0);
            // The label and shading go into zero-based row 1 of the first sheet.
            Row row = fileImportUtils.getRow(sheet, 1);
            importEntity.getSheetHeaderMap().forEach((k, v) -> {
                // With isError set, every header column moves one cell to the right; for example,
                // key "3" is written to cell 4.
                Cell cell = fileImportUtils.getCell(row, isError ? (Integer.parseInt(k) + 1) : Integer.parseInt(k));
                if (v.getColumnNum().equals(firstDetailField.getColumnSign())) {
                    // The detail label is written only above the column whose number equals the
                    // first detail field's column sign.
                    cell.setCellValue(ResManager.loadKDString("分录明细","AdjustEntryExportHelper_31","epm-emr-business",new Object[0]));
                }
                // Every header's column number must match a field info's column sign. Otherwise
                // get returns null and this line throws NullPointerException.
                if (!fieldinfoMap.get(v.getColumnNum()).isHead()) {
                    CellStyle cellstyle = fileImportUtils.createCellstyle(cell);
                    // Non-head columns get a 25% grey background in the label row, setting the
                    // detail columns apart from the head columns.
                    fileImportUtils.setBackgroundColor(cellstyle, IndexedColors.GREY_25_PERCENT);
                }
            });
        }
    }



}

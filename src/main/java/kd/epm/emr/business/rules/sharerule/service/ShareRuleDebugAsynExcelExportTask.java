/*
 * Builds an Excel export of the share-rule debug grid from rows already shown on an open form
 * page. initExportService reads model ids, page id, file name and an optional sum row from the
 * parameter map. One of the two getExportPair variants turns every "wn_sign_" property of the
 * "entryentity" rows into column metadata and per-row value maps keyed by a derived column number.
 * Column metadata comes only from the first row, while every row adds values under the same
 * numbers. getCustomResult later packs the finished sheet urls and the service's over-limit tip
 * into the task result.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.excel.AbstractAsynExcelExportTask;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;

public class ShareRuleDebugAsynExcelExportTask extends AbstractAsynExcelExportTask {

    private final static Log LOG = LogFactory.getLog(ShareRuleDebugAsynExcelExportTask.class);

    
    /**
     * Builds the result map returned once the export ends. success is always true here, isStop
     * mirrors the task's stop flag, and urls holds one url per written sheet file.
     */
    @Override
    public Map<String, Object> getCustomResult(AbstractExcelExportService excelFileExportService, List<String> eachSheetUrl) {
        // The cast requires the service built by initExportService to be a
        // ShareRuleDebugExportService or a subtype of it.
        ShareRuleDebugExportService shareRuleDebugExportService = (ShareRuleDebugExportService)excelFileExportService; 
        Map<String, Object> result = new HashMap<>();
        result.put("success",true);
        result.put("isStop",isStop());
        // Stays null unless getTotalCount found more rows than the DataAdjustExportSize setting,
        // in which case it holds the localized truncation message.
        result.put("overMaxDataTip",shareRuleDebugExportService.getOverMaxDataTip());
        result.put("urls",eachSheetUrl);
        return result;
    }

    @Override
    public AbstractExcelExportService initExportService(Map<String, Object> paramMap) {
        Long modelId = LongUtil.toLong(paramMap.get("modelId"));
        Long bizModelId = LongUtil.toLong(paramMap.get("bizModelId"));
        Long originBizModelId = LongUtil.toLong(paramMap.get("originBizModelId"));
        String pageId = (String)paramMap.get("pageId");

        Pair<List<FieldInfo>, List<Map<String, Object>>> exportPair ;
        // When LongUtil.isvalidLong accepts originBizModelId, the four-argument variant runs and
        // resolves raw-source and raw-factor columns against the origin model. Otherwise the
        // simpler variant runs, which handles the "$mappingprefix_" columns.
        if(LongUtil.isvalidLong(originBizModelId)){
            exportPair = getExportPair(pageId, modelId, bizModelId, originBizModelId);
        }else {
            exportPair = getExportPair(pageId, modelId, bizModelId);
        }

        // Both variants return null only when the entry has no rows; a missing view throws inside
        // them instead.
        if(exportPair == null){
            throw new KDBizException(ResManager.loadKDString("无数据可导出。","ShareRuleDebugAsynExcelExportTask_1", "epm-emr-business"));
        }
        // The prefix test is case-insensitive on both sides. A single raw-factor column is enough
        // to switch to the target export service.
        if (exportPair.p1.stream().anyMatch(fieldInfo -> fieldInfo.getNumber()
            .toLowerCase(Locale.ENGLISH)
            .startsWith(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias().toLowerCase(Locale.ENGLISH)))) {
            // The sum row arrives as a JSON string and is appended after all data rows, so it is
            // exported as the last row.
            Map<String, Object> sumRow = (Map<String, Object>)JSONUtils.parse((String)paramMap.get("sumRow"), Map.class);
            exportPair.p2.add(sumRow);
            return new ShareRuleTargetDebugExportService(modelId, bizModelId, exportPair.p2, (String)paramMap.get("fileName"), exportPair.p1);
        }

        return new ShareRuleDebugExportService(modelId, bizModelId, exportPair.p2, (String)paramMap.get("fileName"), exportPair.p1);
    }

    private Pair<List<FieldInfo>, List<Map<String,Object>>> getExportPair(String pageId, Long modelId, Long bizModelId, Long originBizModelId) {

        // The view is looked up by page id in the current session; if it is absent the export
        // fails with a retry message rather than exporting nothing.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            LOG.debug("not found view,pageId :" + pageId);
            throw new KDBizException(ResManager.loadKDString("获取不到当前导出页面，请重试。","ShareRuleDebugAsynExcelExportTask_2", "epm-emr-business"));
        }
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        BizModelBean originBizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(originBizModelId);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        List<FieldInfo> fieldList = new ArrayList<>(16);
        List<Map<String, Object>> entryData = new ArrayList<>(entryEntity.size());

        int row = 0;
        // Keys are lower-cased dimension numbers so the lookups below ignore case, and dimensions
        // without a number are skipped. Collectors.toMap throws IllegalStateException if two
        // numbers differ only in case.
        Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimCollection().stream().filter(b->b.getNumber()!=null).collect(Collectors.toMap(b -> b.getNumber().toLowerCase(Locale.ENGLISH), Function.identity()));
        // This origin-model map serves only the raw-source and raw-factor prefixed columns; plain
        // columns use the map above.
        Map<String, IBizModelDim> originBizModelDimMap = originBizModelBean.getBizModelDimCollection().stream().filter(b->b.getNumber()!=null).collect(Collectors.toMap(b -> b.getNumber().toLowerCase(Locale.ENGLISH), Function.identity()));

        // The prefixes are lower-cased once outside the loop. startsWith below is case-sensitive,
        // so they match only field numbers written in lower case.
        String rawSourceLowerCase = ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().toLowerCase(Locale.ENGLISH);
        String rawFactorLowerCase = ShareRuleModelMappingEnum.RAW_FACTOR.getAlias().toLowerCase(Locale.ENGLISH);
        String hiddenLowerCase = ShareRuleModelMappingEnum.HIDDEN.getAlias().toLowerCase(Locale.ENGLISH);
        IBizModelDim bizModelDim;
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, Object> entryDataMap = new HashMap(16);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Only properties whose names contain "wn_sign_" are exported; every other
                // property of the row is ignored.
                if (name.contains("wn_sign_")) {
                    String fieldNumber = ShareFactorHelper.getNumberBySign(name);

                    bizModelDim = null;
                    String number;

                    // The prefix is stripped and the remainder is resolved in the origin model.
                    // The exported number is the upper-cased prefix followed by the dimension's
                    // own number, the unresolved remainder, or MEASURE_KEY.
                    if(fieldNumber.startsWith(rawSourceLowerCase)){
                        String fieldNumber1 = fieldNumber.substring(rawSourceLowerCase.length());
                        bizModelDim = originBizModelDimMap.get(fieldNumber1.toLowerCase(Locale.ENGLISH));
                        number = rawSourceLowerCase.toUpperCase(Locale.ENGLISH) + transferFieldNumber(bizModelDim, fieldNumber1);
                    }else if(fieldNumber.startsWith(rawFactorLowerCase)){
                        String fieldNumber1 = fieldNumber.substring(rawFactorLowerCase.length());
                        bizModelDim = originBizModelDimMap.get(fieldNumber1.toLowerCase(Locale.ENGLISH));
                        number = rawFactorLowerCase.toUpperCase(Locale.ENGLISH) + transferFieldNumber(bizModelDim, fieldNumber1);
                    }else if(fieldNumber.startsWith(hiddenLowerCase)){
                        String fieldNumber1 = fieldNumber.substring(hiddenLowerCase.length());
                        number = hiddenLowerCase.toUpperCase(Locale.ENGLISH) + fieldNumber1;
                    }else {
                        // Unprefixed fields are resolved against the current business model.
                        bizModelDim = bizModelDimMap.get(fieldNumber.toLowerCase(Locale.ENGLISH));
                        number = transferFieldNumber(bizModelDim, fieldNumber);
                    }

                    // Headers are built from the first row only, so all rows are read with the
                    // column layout of row 0.
                    if (row == 0) {
                        FieldInfo fieldInfo = new FieldInfo();
                        // This check runs before the dimension branch, so the raw-factor ratio
                        // column is always exported as text with a fixed caption.
                        if(fieldNumber.equalsIgnoreCase(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias()+"$ratio")){
                            fieldInfo.setType(BizModelErDataTypeEnum.STRING);
                            fieldInfo.setName(ResManager.loadKDString("因子系数","ShareRuleDebugAsynExcelExportTask_4", "epm-emr-business"));
                            fieldInfo.setNumber(number);
                            fieldList.add(fieldInfo);
                        }else if("colorfield".equals(fieldNumber)){
                            fieldInfo.setType(BizModelErDataTypeEnum.STRING);
                            fieldInfo.setNumber(number);
                            fieldList.add(fieldInfo);
                        }else if (bizModelDim != null) {
                            fieldInfo.setId(bizModelDim.getId());
                            fieldInfo.setDimId(bizModelDim.getDimensionId());
                            fieldInfo.setFieldLength(bizModelDim.getFieldSize());
                            fieldInfo.setType(bizModelDim.getDataType());
                            fieldInfo.setName(bizModelDim.getNameString());
                            fieldInfo.setNumber(number);
                            fieldList.add(fieldInfo);
                        } else { //隐藏列 / 非维度字段 $Measure
                            // "$ratio" must match exactly, while "$factorValKey" matches in any
                            // case. Their caption comes from ShareRuleHelper using the factor
                            // metric name cached on the page.
                            if (fieldNumber.equals("$ratio") || fieldNumber.equalsIgnoreCase("$factorValKey")) {  // 不存在其他隐藏列
                                fieldInfo.setType(BizModelErDataTypeEnum.NUMBER);
                                fieldInfo.setName(ShareRuleHelper.getDebugFieldShowName(fieldNumber, bizModelBean, view.getPageCache().get("cache_factormetricname")));
                                fieldInfo.setNumber(number);
                                fieldList.add(fieldInfo);
                            } else if(number.equals(DimConstant.MEASURE_KEY) || number.equals(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias()+DimConstant.MEASURE_KEY)){  // $Measure
                                fieldInfo.setType(BizModelErDataTypeEnum.STRING);
                                fieldInfo.setName(DimConstant.MEASURE_KEY);
                                fieldInfo.setNumber(number);
                                fieldList.add(fieldInfo);
                            }
                        }

                    }
                    // Every matched property of every row is stored under the derived number, so
                    // row maps and header numbers line up.
                    entryDataMap.put(number,dynamicObject.get(name));
                }
            }
            entryData.add(entryDataMap);
            row++;
        }
        return new Pair(fieldList,entryData);
    }

    /**
     * Normalises any casing of MEASURE_KEY to the constant's spelling. Otherwise it returns the
     * dimension's stored number, or the input unchanged when no dimension matched.
     */
    private String transferFieldNumber(IBizModelDim bizModelDim, String fieldNumber){
        if(DimConstant.MEASURE_KEY.equalsIgnoreCase(fieldNumber)){
            return DimConstant.MEASURE_KEY;
        }
        return bizModelDim == null ? fieldNumber : bizModelDim.getNumber();
    }

    /**
     * Simpler variant for exports without an origin model. It takes the field number straight from
     * the property name and recognises only the mapping prefix.
     */
    private Pair<List<FieldInfo>, List<Map<String,Object>>> getExportPair(String pageId, Long modelId, Long bizModelId) {

        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            LOG.debug("not found view,pageId :" + pageId);
            throw new KDBizException(ResManager.loadKDString("获取不到当前导出页面，请重试。","ShareRuleDebugAsynExcelExportTask_2", "epm-emr-business"));
        }
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        List<FieldInfo> fieldList = new ArrayList<>(16);
        List<Map<String, Object>> entryData = new ArrayList<>(entryEntity.size());

        int row = 0;
        Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimCollection().stream().filter(b->b.getNumber()!=null).collect(Collectors.toMap(b -> b.getNumber().toLowerCase(Locale.ENGLISH), Function.identity()));
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, Object> entryDataMap = new HashMap(16);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if (name.contains("wn_sign_")) {
                    String fieldNumber = name.substring("wn_sign_".length());
                    String realyFieldNumber = fieldNumber;
                    boolean isMapping = false;
                    // For mapped columns the prefix is stripped only for the dimension lookup. The
                    // number keeps the full prefixed field, so a mapped column and the plain
                    // column of the same dimension get different keys.
                    if (fieldNumber.contains("$mappingprefix_")) {
                        isMapping = true;
                        realyFieldNumber = fieldNumber.substring("$mappingprefix_".length());
                    }
                    IBizModelDim bizModelDim = bizModelDimMap.get(realyFieldNumber.toLowerCase(Locale.ENGLISH));
                    // Example: "$mappingprefix_entity" with a matching dimension keeps that string
                    // as its number and gets the caption "映射" plus the dimension name. A plain
                    // "entity" column uses the dimension's own number.
                    String number = (isMapping || bizModelDim == null) ? fieldNumber : bizModelDim.getNumber();
                    if (row == 0) {
                        FieldInfo fieldInfo = new FieldInfo();
                        if (bizModelDim != null) {
                            fieldInfo.setId(bizModelDim.getId());
                            fieldInfo.setDimId(bizModelDim.getDimensionId());
                            fieldInfo.setFieldLength(bizModelDim.getFieldSize());
                            fieldInfo.setType(bizModelDim.getDataType());
                            fieldInfo.setName(isMapping ?
                                    ResManager.loadKDString("映射%s","ShareRuleDebugAsynExcelExportTask_3", "epm-emr-business", bizModelDim.getNameString())
                                    : bizModelDim.getNameString());
                            fieldInfo.setNumber(number);
                            fieldList.add(fieldInfo);
                        } else { //隐藏列
                            // Same hidden-column rule as the other variant; unmatched fields other
                            // than these two add values but no header column.
                            if (fieldNumber.equals("$ratio") || fieldNumber.equalsIgnoreCase("$factorValKey")) {  // 不存在其他隐藏列
                                fieldInfo.setType(BizModelErDataTypeEnum.NUMBER);
                                fieldInfo.setName(ShareRuleHelper.getDebugFieldShowName(fieldNumber, bizModelBean, view.getPageCache().get("cache_factormetricname")));
                                fieldInfo.setNumber(number);
                                fieldList.add(fieldInfo);
                            }
                        }
                    }
                    entryDataMap.put(number,dynamicObject.get(name));
                }
            }
            entryData.add(entryDataMap);
            row++;
        }
        return new Pair(fieldList,entryData);
    }
}

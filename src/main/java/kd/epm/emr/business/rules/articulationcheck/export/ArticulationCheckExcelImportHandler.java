/*
 * Imports spreadsheet rows as articulation check rules for one model, business model and report
 * scheme, then saves them. For each row, transDataList runs toData, which validates the row with
 * the check methods and then converts it with transferData into a map of field values and entry
 * collections. Row errors are recorded against their row number without stopping the other rows.
 * The code rule's sequence is then advanced past any imported numbers it generated. save later
 * turns the maps into new records, or updates existing records when the operation is not an add.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CodeRuleUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Rows are Excel cell maps keyed by column index, and results are field-name maps; the context
 * supplies the model, business model, scheme, operation type, header row and row limit.
 */
public class ArticulationCheckExcelImportHandler extends ExcelImportHandler<ArticulationCheckImportContext, Map<String, Object>> {

    /**
     * Shared logger for the warnings written when transferData skips a malformed scope, detail
     * dimension or member token.
     */
    public static final Log log = LogFactory.getLog(ArticulationCheckExcelImportHandler.class);

    public ArticulationCheckExcelImportHandler(ArticulationCheckImportContext context) {
        super(context);
    }

    @Override
    protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        List<Map<String, Object>> excelDataList = getContext().getExcelDataList();
        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> headColumnMap = workBookData.getHeadIndexMap();

        //获取当前方案下的所有报表模板编码和id
        Long rptId = getContext().getSchemeId();
        // Template numbers are limited to templates of this model in the scheme's template groups;
        // checkMultiTemplate accepts only these, and transferData resolves them to ids.
        List<Long> groups = ReportSchemeProvider.getSchemeTemplateGroups(rptId);
        Map<String, Long> numToId = new HashMap<>(16);
        QueryServiceHelper.query("emr_templateentity", "id,number"
                , new QFilter[]{new QFilter("model", "=", getContext().getModelId())
                        .and("group", "in", groups)}).forEach(co -> {
            numToId.put(co.getString("number"), co.getLong("id"));
        });

        // Numbers of rules that already exist for this model, business model and scheme;
        // checkExistSetting uses them to reject duplicates when adding.
        Set<String> settingNum = ArticulationCheckHelper.getAllSetting(getContext().getModelId(),
                        getContext().getBusinessModelId(), getContext().getSchemeId()).stream().map(dc -> dc.getString("number"))
                .collect(Collectors.toSet());
        for (int i = 0; i < rows.size(); i++) {
            // Turns the zero-based data index into the sheet row number shown in errors: with a
            // header row index of 0, the first data row (i = 0) is reported as row 2.
            int rowIndex = i + getContext().getHeaderRowIndex() + 2;
            // The test is strictly greater, so indexes 0 through the limit are converted; with a
            // limit of 3, four rows are read before the loop stops.
            if (i > getContext().getLimit()) {
                break;
            }
            Map<Integer, String> row = rows.get(i);
            if (row.isEmpty()) {
                continue;
            }
            // Any exception from validation or conversion marks the whole workbook invalid and
            // stores its message under the row number, then the loop goes on to the next row.
            try {
                Map<String, Object> data = toData(numToId, settingNum, row, headColumnMap);
                if (data != null) {
                    excelDataList.add(data);
                }
            } catch (Exception e) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }

        //更新编码规则的seq
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        // A throwaway rule object with only a creation time set, so that the code rule service can
        // pick and check the rule for the new record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_artcheck");
        dynamicObject.set("createtime", TimeServiceHelper.now());
        CodeRuleInfo codeRule = codeRuleService.getCodeRule("emr_artcheck", dynamicObject, null);
        excelDataList.forEach(data -> {
            String number = (String) data.get("number");
            // Only numbers that match the code rule's pattern move the sequence; numbers typed
            // freely in the sheet are left alone.
            boolean isCodeRuleNumber = codeRuleService.checkNumber(dynamicObject, number, codeRule);
            if (isCodeRuleNumber) {
                // The last four characters of the number are read as the sequence value; for a
                // matching number ending in "0012" the rule is updated with 12.
                codeRuleService.updateNumber(codeRule,
                        "", NumberUtil.toInt(number.substring(number.length() - 4)));
            }
        });
        return excelDataList;
    }

    @Override
    public void save(List<Map<String, Object>> list) {
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        Map<String, Map<String, Object>> updateList = new HashMap<>(10);
        // When adding, every row becomes a new record, since checkExistSetting has already
        // rejected rows whose numbers exist.
        if (getContext().getOperationType() == MemberOperEnum.ADD) {
            for (Map<String, Object> data : list) {
                setDynamicObject(data, dynamicObjects);
            }
        } else {
            // In other modes each row is matched by number against the existing rules: known
            // numbers are updated in place and unknown ones are created.
            Set<String> settingNum = ArticulationCheckHelper.getAllSetting(getContext().getModelId(),
                    getContext().getBusinessModelId(), getContext().getSchemeId()).stream().map(dc -> dc.getString("number"))
                    .collect(Collectors.toSet());
            for (Map<String, Object> map : list) {
                if(settingNum.contains(map.get("number").toString())){
                    updateList.put(map.get("number").toString(), map);
                }else{
                    setDynamicObject(map, dynamicObjects);
                }
            }
        }

        if (!dynamicObjects.isEmpty()) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
        }
        if(!updateList.isEmpty()){
            // The lookup is scoped to the same model, business model and scheme used to build
            // settingNum, so rules with the same number under another scheme are not touched.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", "=", getContext().getModelId()));
            qfBuilder.add(new QFilter("businessmodel", "=", getContext().getBusinessModelId()));
            qfBuilder.add(new QFilter("reportscheme", "=", getContext().getSchemeId()));
            qfBuilder.add(new QFilter("number", "in", updateList.keySet()));
            Object[] array = QueryServiceHelper.query("emr_artcheck", "id",
                    qfBuilder.toArray()).stream().map(qu -> qu.getLong("id")).toArray();
            DynamicObject[] loads = BusinessDataServiceHelper.load(array,MetadataServiceHelper.getDataEntityType("emr_artcheck"));
            // Indexes the loaded records by number so that each imported map can find its target
            // record.
            Map<String, DynamicObject> numObjMap = new HashMap<>(loads.length);
            for(DynamicObject load : loads){
                numObjMap.put(load.getString("number"), load);
            }

            DynamicObject[] updates = new DynamicObject[updateList.size()];
            int i = 0;
            for(Map.Entry<String, Map<String, Object>> entry : updateList.entrySet()) {
                DynamicObject object = numObjMap.get(entry.getKey());
                // Only the keys present in the imported map are written; fields the row did not
                // supply keep their stored values.
                for(Map.Entry<String, Object> propEntry : entry.getValue().entrySet()){
                    object.set(propEntry.getKey(), propEntry.getValue());
                }
                updates[i] = object;
                i++;
            }
            SaveServiceHelper.save(updates);
        }
    }
    /**
     * Builds one new articulation check record from a converted row and appends it to the caller's
     * batch.
     */
    private void setDynamicObject(Map<String, Object> data, List<DynamicObject> dynamicObjects) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("emr_artcheck");
        dynamicObjects.add(object);
        for(Map.Entry<String, Object> entry : data.entrySet()) {
            object.set(entry.getKey(), entry.getValue());
        }
        // The context ids are set after the row values, so they always win over any same-named
        // keys in the row map.
        object.set("model", getContext().getModelId());
        object.set("businessmodel", getContext().getBusinessModelId());
        object.set("reportscheme", getContext().getSchemeId());
    }

    /**
     * The checks run in a fixed order before conversion, and the first one that throws decides the
     * error reported for the row.
     */
    protected Map<String, Object> toData(Map<String, Long> numToId, Set<String> settingNum, Map<Integer, String> rowData,
                                         Map<String, Integer> headMap) {
        checkExistSetting(settingNum, rowData, headMap);
        // Template numbers from the current scheme are passed here, so each referenced template
        // must belong to the scheme.
        checkMultiTemplate(numToId.keySet(), rowData, headMap);
        checkScope(MemberRangeTypeEnum.INBOUND, rowData, headMap);
        checkScope(MemberRangeTypeEnum.OUTBOUND, rowData, headMap);
        return transferData(numToId, settingNum, rowData, headMap);
    }

    //数据转换
    protected Map<String, Object> transferData(Map<String, Long> numToId, Set<String> settingNum,
                                               Map<Integer, String> rowData, Map<String, Integer> headMap) {
        // Keys are entity property names. Entry collections are stored under "multitemplate" and
        // "memberrange", and plain columns keep their cell text.
        Map<String, Object> data = new HashMap<>(16);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getContext().getModelId());
        // One row type serves inscope, outscope and detail entries, because all of them go into
        // the single memberrange collection.
        DynamicObjectType memberrangeType = BusinessDataServiceHelper.newDynamicObject("emr_artcheck")
                .getDynamicObjectCollection("memberrange").getDynamicObjectType();
        for (Map.Entry<String, Integer> entry : headMap.entrySet()) {
            String field = entry.getKey();
            String object = rowData.get(entry.getValue());
            switch (field) {
                case "multitemplate.number":
                    if(StringUtils.isNotEmpty(object)) {
                        DynamicObjectType multitemplateType = BusinessDataServiceHelper.newDynamicObject("emr_artcheck")
                                .getDynamicObjectCollection("multitemplate").getDynamicObjectType();
                        // Each comma-separated number becomes one multi-template entry whose base
                        // data is the template built from its id.
                        String[] splits = object.split(",");
                        DynamicObjectCollection doc = new DynamicObjectCollection();
                        for(String tempNumber : splits){
                            DynamicObject dynamicObject = new DynamicObject(multitemplateType);
                            DynamicObject dybase = getTemplateDynamic(numToId, tempNumber);
                            dynamicObject.set("fbasedataid", dybase);
                            doc.add(dynamicObject);
                        }
                        data.put("multitemplate",doc);
                    }
                    break;
                case "inscope.number":
                case "outscope.number":
                    if (StringUtils.isNotEmpty(object)) {
                        // 拆分维度
                        String[] dimArray = object.split(";");
                        for (String s : dimArray) {
                            // trim防止空白字符
                            if (StringUtils.isEmpty(s.trim())) {
                                continue;
                            }
                            //拆分成员
                            int indexOf = s.indexOf(":");
                            // A segment without a colon is only logged here; checkScope has
                            // already thrown for such segments earlier in toData.
                            if(indexOf == -1){
                                log.warn("ArticulationCheck import: dimStr missing colon, skipped: {}", s);
                                continue;
                            }
                            String dimNum = s.substring(0, indexOf);
                            String dimMemberStr = s.substring(indexOf + 1);

                            //根据维度获取所有视图
                            DimensionBean dimensionBean = modelCache.getDimension(dimNum);
                            if(dimensionBean == null){
                                log.warn("ArticulationCheck import: dimension not found for dimNum={}, skipped", dimNum);
                                continue;
                            }
                            Map<String, ViewBean> viewMapByDim = modelCache.getViewMapByDim(dimensionBean.getId());
                            String[] memberArray = dimMemberStr.split(",");
                            for (String memberStr : memberArray) {
                                if (StringUtils.isEmpty(memberStr.trim())) {
                                    continue;
                                }
                                //解析编码和层级，并根据编码+视图获取成员
                                MemberBean member;
                                // The member number must sit between the first "[" and the first
                                // "]"; text before the bracket is the range number.
                                int leftBracketIndex = memberStr.indexOf("[");
                                int rightBracketIndex = memberStr.indexOf("]");
                                if(leftBracketIndex == -1 || rightBracketIndex == -1 || leftBracketIndex >= rightBracketIndex){
                                    log.warn("ArticulationCheck import: memberStr has invalid brackets, skipped: {}", memberStr);
                                    continue;
                                }
                                String memberNumber = memberStr.substring(leftBracketIndex + 1, rightBracketIndex);
                                String rangeNum = "";
                                // When the bracketed number itself contains a colon, the leading
                                // text is not read as a range, and the range falls back to ONLY.
                                if (!memberNumber.contains(":")) {
                                    rangeNum = memberStr.substring(0, leftBracketIndex);
                                }
                                if (StringUtils.isEmpty(rangeNum)) {
                                    rangeNum = RangeEnum.ONLY.getNumber();
                                    log.warn("ArticulationCheck import: rangeNum is empty for memberStr={}, defaulting to ONLY", memberStr);
                                }
                                member = null;
                                // Views are tried in the map's iteration order, and the first view
                                // that holds the member number supplies it.
                                for(ViewBean viewBean : viewMapByDim.values()){
                                    EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(getContext().getModelId(), dimensionBean.getId());
                                    member = memberCache.getMember(viewBean.getNumber(), memberNumber);
                                    if(member !=null){
                                        break;
                                    }
                                }
                                // An unknown member fails the whole row, while malformed tokens
                                // above are only skipped with a warning.
                                if(member == null){
                                    log.warn("ArticulationCheck import: member not found for memberNumber={}, dimNum={}", memberNumber, dimNum);
                                    throw new KDBizException(ResManager.loadKDString("维度%1$s下不存在成员%2$s",
                                            "ArticulationCheckExcelImportHandler_6","epm-emr-business", dimNum, memberNumber));
                                }
                                int range = RangeEnum.getRangeByNumber(rangeNum).getIndex();
                                //生成对象
                                DynamicObject scope = new DynamicObject(memberrangeType);
                                scope.set("dimension", dimensionBean.getId());
                                scope.set("memberid", member.getId());
                                scope.set("membbound", range);
                                // The header field name picks the bound type: columns starting
                                // with "in" are inbound and the rest are outbound.
                                scope.set("boundtype", field.startsWith("in") ? MemberRangeTypeEnum.INBOUND.getType() : MemberRangeTypeEnum.OUTBOUND.getType());
                                //获取seq
                                DynamicObjectCollection colls = (DynamicObjectCollection) data.computeIfAbsent("memberrange", a-> new DynamicObjectCollection());
                                scope.set("seq", colls.size() + 1);
                                colls.add(scope);
                            }
                        }
                    }
                    break;
                case "detail.number":
                    if (StringUtils.isNotEmpty(object)) {
                        // Detail columns list bare dimension numbers separated by commas; each
                        // becomes an entry with a dimension and bound type but no member or range.
                        String[] splits1 = object.split(",");
                        for (String dim : splits1) {
                            if(StringUtils.isEmpty(dim.trim())){
                                continue;
                            }
                            DimensionBean detailDimBean = modelCache.getDimension(dim);
                            if(detailDimBean == null){
                                log.warn("ArticulationCheck import: detail dimension not found for dim={}, skipped", dim);
                                continue;
                            }
                            DynamicObjectCollection colls = (DynamicObjectCollection) data.computeIfAbsent("memberrange", a-> new DynamicObjectCollection());
                            DynamicObject scope = new DynamicObject(memberrangeType);
                            scope.set("dimension", detailDimBean.getId());
                            scope.set("boundtype", MemberRangeTypeEnum.DETAIL.getType());
                            scope.set("seq", colls.size() + 1);
                            colls.add(scope);
                        }
                    }
                    break;
                case "datamodel.number":
                    // optional column: an empty cell sets no data model
                    if (StringUtils.isNotEmpty(object)) {
                        // The cell holds the business model number, and the record stores its id.
                        BizModelBean bizModelBean = modelCache.getBizModelByNum(object);
                        data.put("datamodel", bizModelBean.getId());
                    }
                    break;
                default:
                    // Unhandled columns whose names contain a dot are dropped; plain columns are
                    // copied as raw cell strings.
                    if (!field.contains(".")) {
                        data.put(field, object);
                    }
            }
        }
        return data;
    }

    /**
     * Builds a reference object holding only the template id; callers pass numbers that
     * checkMultiTemplate has already found in the map.
     */
    protected DynamicObject getTemplateDynamic(Map<String, Long> numToId, String tempNumber) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType("emr_templateentity"), numToId.get(tempNumber));
    }


    /**
     * Checks only the dimension part of each semicolon-separated segment: it must contain a colon
     * and name a full dimension number of the model. Member tokens are checked later in
     * transferData.
     */
    protected void checkScope(MemberRangeTypeEnum rangeType, Map<Integer, String> rowData,Map<String, Integer> headMap) {
        String name = MemberRangeTypeEnum.INBOUND == rangeType ?
                ResManager.loadKDString("适用范围","ArticulationCheckExcelImportHandler_2","epm-emr-business", new Object[0])
                : ResManager.loadKDString("例外范围", "ArticulationCheckExcelImportHandler_3","epm-emr-business", new Object[0]);
        String scopeStr = MemberRangeTypeEnum.INBOUND == rangeType ? rowData.get(headMap.get("inscope.number"))
                : rowData.get(headMap.get("outscope.number"));
        if (StringUtils.isEmpty(scopeStr)) {
            return;
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());
        // The values of the short-to-full map are the model's full dimension numbers, so a short
        // dimension number in the cell is rejected.
        Set<String> dimNums = new HashSet<>(epbsModelCache.getShortDimNum2DimNum().values());
        String[] dimArray = scopeStr.split(";");
        for (String dimStr : dimArray) {
            int indexOf = dimStr.indexOf(":");
            if(indexOf == -1){
                throw new KDBizException(ResManager.loadKDString("“%s”不符合规范。",
                        "ArticulationCheckExcelImportHandler_4","epm-emr-business",name));
            }
            String dim = dimStr.substring(0, indexOf);
            if(!dimNums.contains(dim)){
                throw new KDBizException(ResManager.loadKDString("不存在维度%s",
                        "ArticulationCheckExcelImportHandler_5","epm-emr-business",dim));
            }
        }
    }

    /**
     * Throws only when adding; in other modes an existing number passes here, and save updates
     * that rule instead.
     */
    protected void checkExistSetting(Set<String> settingNum, Map<Integer, String> rowData, Map<String, Integer> headMap) {
        String setting = rowData.get(headMap.get("number"));
        if (getContext().getOperationType() == MemberOperEnum.ADD && settingNum.contains(setting)) {
            throw new KDBizException(ResManager.loadKDString("勾稽规则“%s”已存在。",
                    "ArticulationCheckExcelImportHandler_1","epm-emr-business",setting));
        }
    }

    /**
     * The caller passes the scheme's template numbers as the lookup set. An empty cell yields a
     * single empty name, which fails this check unless the set contains an empty string.
     */
    protected static void checkMultiTemplate(Set<String> settingNum, Map<Integer, String> rowData,Map<String, Integer> headMap) {
        String templateStr = rowData.get(headMap.get("multitemplate.number"));
        List<String> templates = new ArrayList<>(10);
        // Names are split on commas without trimming, so "T1, T2" is looked up as "T1" and " T2".
        if(templateStr.contains(",")){
            templates.addAll(Arrays.asList(templateStr.split(",")));
        }else{
            templates.add(templateStr);
        }
        for(String template : templates) {
            if (!settingNum.contains(template)) {
                throw new KDBizException(ResManager.loadKDString("报表模板“%s”不存在。",
                        "ArticulationCheckExcelImportHandler_0","epm-emr-business",template));

            }
        }
    }
}

/*
 * Refreshes the data rows of a trace sheet. It turns each measure's common-member map into
 * expected row keys and into per-dimension member lists and currency data. A query service is
 * chosen from a query context built from these, and the rows it returns are written as dimension
 * cells, metric values and origin cells, starting at row 1. In non-pivot mode every common row
 * goes into one query. In pivot mode each common row is queried and written separately, the next
 * free row number is carried from call to call, and the context's not-filter set is restored after
 * each row. Returned rows are matched by exact string equality of the built keys, so key order and
 * format must stay in step with what the query service produces.
 */
package kd.epm.emr.business.datatrace.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.datatrace.DataTraceFilterConditionResult;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;
import kd.epm.emr.business.datatrace.service.DatatraceQueryService;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.datatrace.utils.DatatraceQueryServiceFactory;
import kd.epm.emr.business.enums.DataTraceSourceEnum;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Uses the inherited ctx, allDimFieldMap and periodDimFieldNum, and reports itself to the query
 * layer as the REFRESH_DATA strategy.
 */
public class DatatraceFormRefreshDataStrategy extends AbstractDataTraceFormStrategy {

    private static final Log logger = LogFactory.getLog(DatatraceFormRefreshDataStrategy.class);

    /**
     * Always returns an empty string; the result of the refresh is written into ctx's sheet and
     * cell-value list.
     */
    @Override
    public String process() {
        Long modelId = ctx.getModelId();
        Long bizModelId = ctx.getBizModelId();
        List<DataTraceLinkParams.Measure> measureList = ctx.getMeasureList();


        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);

        ISheet sheet = ctx.getSheet();

        // One map per measure, in the same order as measureList; the pivot branch relies on that
        // order when it reads measureList.get(index).
        List<Map<String, Object>> commonMemberMapList = measureList.stream().map(DataTraceLinkParams.Measure::getCommonMemberMap)
                .collect(Collectors.toList());

        boolean isExtMultiModel = bizModel.isExtMultiModel();
        boolean needSum = false;

        // Stays an empty map unless the business model is relational or extended multi-model and
        // the trace was opened from a report; only then can dealInitCollectMap switch needSum on.
        Map<String, Pair<Boolean, Object>> collectMap = new HashMap<>(16);
        if (bizModel.isRelationModelOrExtMultiModel() && DataTraceSourceEnum.REPORT.getNumber().equals(ctx.getLinkSource())) {
            collectMap = DataTraceFormPluginHelper.buildCurrRowCollectMap(modelId, bizModelId, sheet, 0);
            needSum = DataTraceFormPluginHelper.dealInitCollectMap( allDimFieldMap, isExtMultiModel, collectMap);
        }


        // Collects the distinct concrete members of each common dimension across all rows.
        // FieldScope entries are skipped and null values are replaced by the dimension default.
        // For example, rows with entity E1, E1 and E2 give entity -> [E1, E2].
        Set<String> existFilterSet = new HashSet<>(16);
        Map<String, List<Object>> commonMembersMap = new HashMap<>(16);
        for (Map<String, Object> commonMemberMap : commonMemberMapList) {
            for (Map.Entry<String, Object> entry : commonMemberMap.entrySet()) {
                String number = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof FieldScope) {
                    continue;
                }
                if (DataTraceFormPluginHelper.isValueNull(value)) {
                    value = DataTraceFormPluginHelper.getDefaultValue(allDimFieldMap, number, isExtMultiModel);
                }
                if (existFilterSet.add(number + value)) {
                    commonMembersMap.computeIfAbsent(number, k -> new ArrayList<>(16)).add(value);
                }
            }
        }

        Map<String, String> entityCurrencyMap = new HashMap<>(16);
        Set<String> allCurrencyNums = new HashSet<>(16);
        // Fills entityCurrencyMap and allCurrencyNums. It may also put the currency dimension's
        // member list into commonMembersMap, which only the non-pivot query receives.
        handleCurrencyLogic(entityCurrencyMap, allCurrencyNums, commonMembersMap);
        // Row 0 holds the header cells (column index and dimension ids are read from it), so data
        // rows start at 1.
        int rowNum = 1;
        if (!ctx.getPivot()) {
            //非透视的，取所有common行里，公共值集合作为过滤条件
            Map<String, List<FieldScope>> commonFilterListMap = getCommonFilterMapFromCommonMapList(commonMemberMapList);
            // Needs at least one common row (get(0) throws on an empty list) and takes the first
            // row's key set as the key list for all rows.
            List<String> commonKeyList = new ArrayList<>(commonMemberMapList.get(0).keySet());
            buildData(commonMemberMapList, needSum, commonKeyList, entityCurrencyMap, allCurrencyNums, commonMembersMap, collectMap, commonFilterListMap, rowNum, null, null);
        } else {
            //透视的，综合行+维度列+公共行作为查询条件,必须分开查询，因为对于时间，必须保证查询单条，而不同的行，时间可能不一样
            int index = 0;
            // Each iteration writes rows starting at rowNum and receives back the next free row.
            // originRowNum marks where this row's output begins so its metric cells can be tagged
            // afterwards.
            for (Map<String, Object> commonMemberMap : commonMemberMapList) {
                int originRowNum = rowNum;
                Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
                Set<String> filterNumbers = new HashSet<>(16);
                Set<String> originNotFilterNumbers = new HashSet<>(ctx.getNotFilterNumbers());
                commonMemberMap.forEach((key, value) -> {
                    if (!(value instanceof FieldScope)) {
                        filterNumbers.add(key);
                        notFilterNumbers.remove(key);
                    }
                });

                //过滤求和
                DataTraceLinkParams.Measure measure = measureList.get(index);

                //取出本行公共维度中的，过滤求和维度
                Map<String, List<FieldScope>> commonFilterListMap = getCommonFilterMapFromCommonMapList(Collections.singletonList(commonMemberMap));

                // needSum is not reset between iterations, so after one row has a sum scope, every
                // later row is also built with needSum true.
                for (List<FieldScope> fieldScopes : commonFilterListMap.values()) {
                    if (fieldScopes.stream().anyMatch(FieldScope::isSum)) {
                        needSum = true;
                    }
                }
                //从本行公共维度中，删除过滤求和的部分，剩下的公共维度部分作为过滤求和行的公共维度
                Map<String, Object> singleCommonMemberMap = new HashMap<>(16);
                commonMemberMap.forEach((key, value) -> {
                    if (!commonFilterListMap.containsKey(key)) {
                        singleCommonMemberMap.put(key, value);
                    }
                });


                //根据本行过滤选中的公共维度，作为unikey部分（过滤求和的除外）
                //过滤求和的部分，查询条件为本行选中的值
                //其余，如果不是通配符，就是本行选中的，是通配符，就查询库里的（或默认值）
                List<String> commonKeyList = commonMemberMap.entrySet().stream()
                        .filter(entry -> !(entry.getValue() instanceof FieldScope) || !((FieldScope) entry.getValue()).isSum())
                        .map(Map.Entry::getKey).collect(Collectors.toList());
                // A null member-list map is passed here, so the pivot query is limited only by the
                // single-value filter and the condition scopes.
                rowNum = buildData(Collections.singletonList(commonMemberMap), needSum, commonKeyList, entityCurrencyMap, allCurrencyNums, null, collectMap, commonFilterListMap, rowNum, measure, singleCommonMemberMap);

                //填充过滤值，用于点击综合行后的单元格，过滤刷新
                for (int i = originRowNum; i < rowNum; i++) {
                    // Tags every metric cell written for this common row with the JSON list of its
                    // concrete dimensions, so that clicking a summary-row cell can refresh with
                    // those filters.
                    Optional.ofNullable(sheet.getCell(i, 0)).ifPresent(metricCell ->
                            metricCell.setUserObject("filterKey", JSONUtils.toString(new ArrayList(filterNumbers))));
                }
                index++;
                //因为公共行是逐个处理的，造成某一行的改变未添加需要过滤求和，未处理到的公共行是没有处理到的维度，不能重置
                ctx.setNotFilterNumbers(originNotFilterNumbers);

            }
        }


        return "";
    }


    /**
     * The steps must run in this order. buildAllUniqueKeyList fills buildUnikeyNums and may append
     * the currency dimension to commonKeyList, and buildQueryContext reads both lists. doBuildData
     * then matches the built keys against the map that queryData returns. The return value is the
     * next free row.
     */
    private int buildData(List<Map<String, Object>> commonMemberMapList, boolean needSum, List<String> commonKeyList, Map<String, String> entityCurrencyMap, Set<String> allCurrencyNums, Map<String, List<Object>> commonMembersMap, Map<String, Pair<Boolean, Object>> collectMap, Map<String, List<FieldScope>> commonFilterListMap, int rowNum, DataTraceLinkParams.Measure measure, Map<String, Object> singleCommonMemberMap) {
        List<String> buildUnikeyNums = new ArrayList<>(16);
        List<String> allUniqueKeyList = buildAllUniqueKeyList(buildUnikeyNums, commonMemberMapList, ctx.getFilterMemberMap(), needSum, commonKeyList, entityCurrencyMap, allCurrencyNums);

        DatatraceFormQueryContext datatraceFormQueryContext = buildQueryContext(needSum, commonMembersMap, buildUnikeyNums, commonKeyList, commonFilterListMap, measure, singleCommonMemberMap);
        DatatraceQueryService datatraceQueryService = DatatraceQueryServiceFactory.getDatatraceQueryService(datatraceFormQueryContext);
        Map<String, List<Map<String, Object>>> uniqueKeyMap = datatraceQueryService.queryData();

        rowNum = doBuildData(allUniqueKeyList, uniqueKeyMap, commonMemberMapList, commonKeyList, needSum, collectMap, commonFilterListMap, rowNum, measure);
        return rowNum;
    }

    /**
     * Walks the expected keys in order. Each matching query row becomes one sheet row: dimension
     * cells, origin cell, metric value and, when summing, a collect row cell. index advances once
     * per key, found or not, and picks the common-member map at the same position.
     */
    private int doBuildData(List<String> allUniqueKeyList, Map<String, List<Map<String, Object>>> uniqueKeyMap, List<Map<String, Object>> commonMemberMapList, List<String> commonKeyList, boolean needSum, Map<String, Pair<Boolean, Object>> collectMap, Map<String, List<FieldScope>> commonFilterListMap, int rowNum, DataTraceLinkParams.Measure measure) {
        Map<String, MemberBean> memberBeanMap = DataTraceFormPluginHelper.getMemberBeanMap(ctx.getModelId(), ctx.getBizModelId(), allDimFieldMap, commonMemberMapList);
        Set<Integer> hyperlinkSet = new HashSet<>(16);
        int index = 0;
        ISheet sheet = ctx.getSheet();
        // Copies are taken so that the removals below do not touch ctx. Filter-sum dimensions
        // already bound by the row's condition are taken out of both sets.
        Set<String> needSumNumbers = new HashSet<>(ctx.getNeedSumNumbers());
        Set<String> notFilterNumbers = new HashSet<>(ctx.getNotFilterNumbers());
        if (commonFilterListMap != null) {
            notFilterNumbers.removeIf(commonFilterListMap::containsKey);
            needSumNumbers.removeIf(commonFilterListMap::containsKey);
        }
        List<Map<String, Object>> cellValues = ctx.getCellValues();
        String metricNumber = DataTraceFormPluginHelper.getMetricNumber(sheet);

        //请求origepm的id的行数
        Map<Long, Integer> idRowNumMap = new HashMap<>(16);
        Map<Long, String> idTypeMap = new HashMap<>(16);
        Map<String, Integer> columnIndexMap = DataTraceFormPluginHelper.createColumnIndex(sheet);

        // Ensures only the first unmatched key is logged, together with one sample key from the
        // query result, rather than one error per missing key.
        boolean outputMsg = false;

        for (String key : allUniqueKeyList) {
            List<Map<String, Object>> mapList = uniqueKeyMap.get(key);
            if (mapList != null) {
                for (Map<String, Object> singleMap : mapList) {
                    Object measureValue = singleMap.get(metricNumber);


                    // Holds the member values actually returned for summed or unfiltered
                    // dimensions. buildNewCollectRowCell uses them to fill the collect row.
                    Map<String, Object> needManualCollectValueMap = new HashMap<>(16);

                    //取出行即列， 行中包含公共维度行，比较是否需要求和
                    Map<String, Object> curCommonMemberMap = commonMemberMapList.get(index);
                    //行没有， 列中包含维度列，用来确定时间范围。
                    Map<String, Object> curFilterMemberMap = buildCurFilterMemberMap(commonKeyList, singleMap);


                    // 1. 需要求和的维度,重新赋值unikey
                    //根据业务模型，构建对应的行数据
                    //2.过滤求和的维度,重新赋值unikey
                    //3.通配符维度，使用查询到的结果,重新赋值unikey
                    if (needSum && !needSumNumbers.isEmpty()) {
                        for (String needSumNumber : needSumNumbers) {
                            if (curCommonMemberMap.containsKey(needSumNumber)) {
                                curCommonMemberMap.put(needSumNumber, singleMap.get(needSumNumber));
                                needManualCollectValueMap.put(needSumNumber, singleMap.get(needSumNumber));
                            }
                        }
                    }

                    //公共值集合的值
                    if (!notFilterNumbers.isEmpty()) {
                        for (String notFilterNumber : notFilterNumbers) {
                            if (curCommonMemberMap.containsKey(notFilterNumber)) {
                                curCommonMemberMap.put(notFilterNumber, singleMap.get(notFilterNumber));
                                needManualCollectValueMap.put(notFilterNumber, singleMap.get(notFilterNumber));
                            }
                        }
                    }

                    // Writes this row's dimension cells from the common map as just overwritten,
                    // so summed and unfiltered dimensions show the member that actually came back.
                    DataTraceFormPluginHelper.buildNewCommonRowCell(ctx.getModelId(), ctx.getEasyInvoker(), sheet, cellValues, columnIndexMap,
                            curCommonMemberMap, memberBeanMap, rowNum, null, false, true, ctx.getShowType(), allDimFieldMap);

                    boolean isExtMultiModel = ctx.isExtMultiModel();
                    // Picks how the origin cell is filled. Summed rows and rows with a
                    // dynamic-calculation account get the plain fill. Multi-model rows get a fill
                    // that collects hyperlink rows and uses a period view id. Single-default-model
                    // rows are deferred to the batch after the loop.
                    if (needSum) {
                        fillOriginCell(sheet, rowNum, cellValues);
                    } else {
                        //判断是否包含动态科目，如果包含动态科目，跨模型取不了值，求和则科目求和
                        boolean isContainDyn = DataTraceFormPluginHelper.judgeCurrRowIsDynCalc(ctx.getModelId(), ctx.getBizModelId(), curFilterMemberMap, allDimFieldMap);
                        if (isContainDyn) {
                            fillOriginCell(sheet, rowNum, cellValues);
                        } else {

                            if (isExtMultiModel || ctx.isMultiAndNotExtModel()) {

                                //非单一默认模型，期间取自过滤期间，可能包含公式
                                Long tempPeriodViewId = ctx.getDataTraceFilterConditionResult().getPeriodViewId();

                                // 如果上述步骤未找到期间,则根据common字段的值反查
                                if (IDUtils.isNull(tempPeriodViewId)) {
                                    tempPeriodViewId = DataTraceFormPluginHelper.getPeriodViewIdFromCommonMap(periodDimFieldNum, curCommonMemberMap, memberBeanMap);
                                }
                                fillOriginCell(sheet, rowNum, cellValues, false,
                                        hyperlinkSet, curFilterMemberMap, tempPeriodViewId, false, null, null);
                            } else {
                                //单一默认模型
                                //单一附加模型，需要加载值之后， 再使用id溯源。
                                Long rowId = LongUtil.toLong(singleMap.get("id"));
                                idRowNumMap.put(rowId, rowNum);
                                idTypeMap.put(rowId, (String) singleMap.get("sourcetype"));
                            }

                        }
                    }
                    Cell metricCell = sheet.getCell(rowNum, 0);
                    // The formatted value is both set on the cell and recorded in cellValues, so
                    // the sheet and the update list agree.
                    measureValue = formatMerticValue(measureValue);
                    metricCell.setValue(measureValue);
                    // Gives each metric cell a freshly generated string id under cellFlag.
                    metricCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());

                    // In pivot mode the measure's own condition scope is stored on the cell as
                    // JSON next to its value.
                    if (measure != null && measure.getFieldScope() != null) {
                        metricCell.setUserObject("measureScope", JSONUtils.toString(measure.getFieldScope()));
                    }

                    cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(rowNum, 0, measureValue));
                    if (needSum) {
                        DataTraceFormPluginHelper.buildNewCollectRowCell(ctx.getModelId(), ctx.getBizModelId(), ctx.getEasyInvoker(), sheet,
                                cellValues, columnIndexMap, collectMap, rowNum, null, false, allDimFieldMap,
                                needManualCollectValueMap);
                    }
                    rowNum++;
                }
            } else {
                // A missing key writes nothing and does not advance rowNum; it only uses up its
                // position in commonMemberMapList.
                Iterator<String> iterator = uniqueKeyMap.keySet().iterator();
                if (!outputMsg && iterator.hasNext()) {
                    outputMsg = true;
                    logger.error("key not fount,uniqueKey:{} dbUniqueKey:{}", key, iterator.next());
                }
            }
            index++;
        }
        //处理单一附加模型数据，需要进一步校验输出的值信息，才能溯源。
        if (!idRowNumMap.isEmpty()) {
            // Batch-traces every deferred single-model row through the id map. It passes the next
            // free row, a zero period view id and the batch flag in place of per-row filter data.
            fillOriginCell(sheet, rowNum, cellValues, false, hyperlinkSet, null,
                    0L, true, idRowNumMap, idTypeMap);
        }
        //处理超链接展示
        for (Integer integer : hyperlinkSet) {
            int num = integer;
            ctx.getEasyInvoker().setHyperLinkCellSimple(num, 1, 1, 1, "openOriginInfo");
        }
        return rowNum;
    }


    /**
     * Builds the query input. Page filters, overlaid by the pivot row's fixed members, become
     * single-value conditions. Per-dimension member lists become list conditions. The page sum
     * scopes plus any measure scope become ordered condition filters.
     */
    private DatatraceFormQueryContext buildQueryContext(boolean needSum, Map<String, List<Object>> commonMembersMap, List<String> buildUnikeyNums, List<String> commonKeyList, Map<String, List<FieldScope>> commonFilterListMap, DataTraceLinkParams.Measure measure, Map<String, Object> singleCommonMemberMap) {
        //从表头获取到维度对应的所有成员，相同维度的成员必定是 in查询。
        //从所有行里，找到需要过滤或者求和的维度，其余的必定是一个值，or 查询

        List<String> selectFieldList = new ArrayList<>(16);

        Map<String, Object> filterMemberMap = new HashMap<>(ctx.getFilterMemberMap());
        if (singleCommonMemberMap != null) {
            filterMemberMap.putAll(singleCommonMemberMap);
        }
        selectFieldList.addAll(filterMemberMap.keySet());
        selectFieldList.addAll(commonKeyList);
        if (!ctx.isMultiAndNotExtModel()) {
            selectFieldList.add(DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
        }
        // Like doBuildData, drops the dimensions bound by filter-sum conditions from the
        // not-filter set. The sum set is passed on as ctx holds it.
        Set<String> notFilterNumbers = new HashSet<>(ctx.getNotFilterNumbers());
        if (commonFilterListMap != null) {
            notFilterNumbers.removeIf(commonFilterListMap::containsKey);
        }
        DatatraceFormQueryContext datatraceFormQueryContext = new DatatraceFormQueryContext();
        datatraceFormQueryContext.setModelId(ctx.getModelId());
        datatraceFormQueryContext.setBizModelId(ctx.getBizModelId());
        datatraceFormQueryContext.setMetricNum(DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
        datatraceFormQueryContext.setNeedSum(needSum);
        datatraceFormQueryContext.setSingleFilterMemberMap(filterMemberMap);
        datatraceFormQueryContext.setListFilterMemberMap(commonMembersMap);
        // A LinkedHashMap copy keeps the page scopes in order. The measure scope is added last,
        // under the measure's number.
        LinkedHashMap<String, FieldScope> conditionFilterMemberMap = new LinkedHashMap<>(ctx.getSumFilterMemberMap());
        if (measure != null && measure.getFieldScope() != null) {
            conditionFilterMemberMap.put(measure.getMeasureNumber(), measure.getFieldScope());
        }
        datatraceFormQueryContext.setConditionfilterMemberMap(conditionFilterMemberMap);
        datatraceFormQueryContext.setListConditionfilterMemberMap(commonFilterListMap);
        datatraceFormQueryContext.setNeedSumNumbers(ctx.getNeedSumNumbers());
        datatraceFormQueryContext.setBuildUnikeyNums(buildUnikeyNums);
        datatraceFormQueryContext.setNotFilterNumbers(notFilterNumbers);
        datatraceFormQueryContext.setSelectFiledNums(selectFieldList.stream().distinct().collect(Collectors.toList()));
        datatraceFormQueryContext.setTypeEnum(getTypeEnum());
        datatraceFormQueryContext.setReportEntityNumber(ctx.getEntityNum());
        return datatraceFormQueryContext;
    }

    /**
     * Builds one key per common row as comma-joined "dimension|value" pairs: page filters first,
     * in LinkedHashMap order, then common keys in list order. Summed, unfiltered and
     * currency-with-DC dimensions are left out. For example, filter {period:P1} and common
     * {entity:E1, account:A1} give "period|P1,entity|E1,account|A1". Dimension names are taken
     * only from the first row (index 0) into buildUnikeyNums.
     */
    private List<String> buildAllUniqueKeyList(List<String> buildUnikeyNums, List<Map<String, Object>> commonMemberMapList,
                                               LinkedHashMap<String, Object> filterMemberMap, boolean needSum,
                                               List<String> commonKeyList, Map<String, String> entityCurrencyMap, Set<String> allCurrencyNums) {


        Set<String> needSumNumbers = ctx.getNeedSumNumbers();
        Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
        DataTraceFilterConditionResult filterConditionResult = ctx.getDataTraceFilterConditionResult();
        BizModelBean bizModel = ctx.getBizModel();
        BizModelDomainBean domainBean = bizModel.getDomainBean();
        boolean isConsolidation = domainBean.isConsolidation();

        List<String> allCommonMemberKeyList = new ArrayList<>(16);

        String currencyDimNum = filterConditionResult.getCurrencyFieldDimNum();
        boolean isDimContainDC = filterConditionResult.isDimContainDC();
        boolean isEntityInPageDim = filterConditionResult.isEntityInPageDim();
        String reportEntityNum = ctx.getEntityNum();
        String processNum = ctx.getProcessNumber();
        String fromEntityNum = ctx.getFromEntityNumber();
        IBizModelDim reportEntityDim = bizModel.getBizModelDim(reportEntityNum);
        IBizModelDim fromEntityDim = bizModel.getBizModelDim(fromEntityNum);


        int index = 0;
        for (Map<String, Object> commonMemberMap : commonMemberMapList) {
            StringBuilder commonMemberkey = new StringBuilder();
            String currencyNum = null;
            for (Map.Entry<String, Object> entry : filterMemberMap.entrySet()) {
                String key = entry.getKey();

                //需要求和的成员，不需要构造公共维度+成员unikey部分，因为查询的时候要选择多值
                if ((needSum && needSumNumbers.contains(key)) || notFilterNumbers.contains(key) ||
                        key.equals(currencyDimNum) && isDimContainDC) {
                    continue;
                }
                Object value = entry.getValue();

                // A null page filter value is replaced by the dimension default, so the key
                // matches the stored default member.
                if (DataTraceFormPluginHelper.isValueNull(value)) {
                    value = DataTraceFormPluginHelper.getDefaultValue(allDimFieldMap, key, ctx.isExtMultiModel());
                }
                commonMemberkey.append(key).append("|").append(value).append(",");
                if (index == 0) {
                    buildUnikeyNums.add(key);
                }

            }


            //filter中一定有值，所以会找到，而common行只能查询，如果common值是通配符，filter中对应的值只能是单值（否则union将出错）.

            //另有问题，动态科目可能包含 common 行，动态科目，如果共同公式母公式，就能找到，如果不是 ，将找不到。

            for (String key : commonKeyList) {
                Object value = commonMemberMap.get(key);
                // A scope whose value is null stands for the default member and is keyed as that.
                // Any other scope is left out of the key because it matches many members.
                if (value instanceof FieldScope) {
                    if (CondFilterHelper.isNullValue((FieldScope) value)) {
                        value = DataTraceFormPluginHelper.getDefaultValue(allDimFieldMap, key, ctx.isExtMultiModel());
                    } else {
                        continue;
                    }
                }


                if ((needSum && needSumNumbers.contains(key)) || notFilterNumbers.contains(key)) {
                    continue;
                }
                if (DataTraceFormPluginHelper.isValueNull(value)) {
                    value = DataTraceFormPluginHelper.getDefaultValue(allDimFieldMap, key, ctx.isExtMultiModel());
                }
                // Normalises numbers so that keys match the text of the stored value. For example,
                // 10.500 becomes "10.5", and 100 becomes "100" rather than 1E+2.
                if (value instanceof BigDecimal) {

                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                // In a consolidation domain, the process member is converted using the report
                // entity (from the page, or from this row) and this row's from-entity before it
                // goes into the key.
                if (isConsolidation && key.equals(processNum)) {
                    MemberBean reportEntityMember;
                    if (isEntityInPageDim) {
                        reportEntityMember = filterConditionResult.getReportEntityMemberBean();
                    } else {
                        reportEntityMember = reportEntityDim.getMember((String) commonMemberMap.get(reportEntityNum));
                    }
                    value = DataTraceFormPluginHelper.convertProcess(bizModel, reportEntityMember, fromEntityDim.getMember((String) commonMemberMap.get(fromEntityNum)), (String) commonMemberMap.get(processNum));
                }
                commonMemberkey.append(key).append("|").append(value).append(",");
                if (index == 0) {
                    buildUnikeyNums.add(key);
                }
                //页面单位维度存在币种维度，且页面上报单位维度不在页面上，取一下本行上报单位维度的币种编码
                if (key.equals(ctx.getEntityNum()) && isDimContainDC && !isEntityInPageDim) {
                    currencyNum = entityCurrencyMap.get((String) value);
                }
            }
            // Removes the trailing comma left by the last appended pair; an empty builder is left
            // alone.
            if (commonMemberkey.length() > 0) {
                commonMemberkey.deleteCharAt(commonMemberkey.length() - 1);
            }
            //页面单位维度存在币种维度，且页面上报单位维度不在页面上，取一下本行上报单位维度的币种编码
            if (isDimContainDC && !isEntityInPageDim && StringUtils.isNotEmpty(currencyNum)) {
                commonMemberkey.append(",").append(currencyDimNum).append("|").append(currencyNum);
            }

            allCommonMemberKeyList.add(commonMemberkey.toString());
            index++;
        }
        //单位维度在页面上，币种维度也在页面上，且不需要单位维度求和，币种维度需要求和
        if (isDimContainDC) {
            commonKeyList.add(currencyDimNum);
            //添加的币种必定需要求和,dbUniqueKey能其中一个币种的dbkey
            buildUnikeyNums.add(currencyDimNum);
            //单位维度在页面上的时候，所有币种必定都会能查找到，所以可以提前建好行的unikey
            //(构造所有的币种+单位维度笛卡尔关系)
            if (isEntityInPageDim) {
                // Rebuilds the keys as currencies times rows, with currencies in the outer loop.
                // For example, rows r1 and r2 with currencies C1 and C2 give r1+C1, r2+C1, r1+C2,
                // r2+C2.
                List<String> tempList = new ArrayList<>(allCommonMemberKeyList);
                allCommonMemberKeyList.clear();

                for (String allCurrencyNum : allCurrencyNums) {
                    for (String temp : tempList) {
                        String finalKey = temp + "," + currencyDimNum + "|" + allCurrencyNum;
                        allCommonMemberKeyList.add(finalKey);
                    }
                }
            }


        }
        return allCommonMemberKeyList;
    }

    /**
     * Acts only when the filter result reports a currency dimension with DC. It fills the
     * entity-to-currency map and the set of all currencies, and when any currency was found it
     * also fills the currency member list.
     */
    private void handleCurrencyLogic(Map<String, String> entityCurrencyMap, Set<String> allCurrencyNums, Map<String, List<Object>> commonMembersMap) {

        DataTraceFilterConditionResult filterConditionResult = ctx.getDataTraceFilterConditionResult();
        boolean isDimContainDC = filterConditionResult.isDimContainDC();
        boolean isEntityInPageDim = filterConditionResult.isEntityInPageDim();
        String currencyDimNum = filterConditionResult.getCurrencyFieldDimNum();

        MemberBean reportEntityMemberBean = filterConditionResult.getReportEntityMemberBean();
        String reportEntityNum = ctx.getEntityNum();
        ISheet sheet = ctx.getSheet();
        Map<String, Integer> columnIndexMap = DataTraceFormPluginHelper.createColumnIndex(sheet);
        BizModelBean bizModel = EmrModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());

        if (isDimContainDC) {
            //1.当页面上有单位维度的时候，就取单位维度的默认币种
            //2.当单位维度不在页面上时，取表格中单位列各成员的默认币种
            if (isEntityInPageDim && reportEntityMemberBean != null) {
                String currencyNum = DataTraceFormPluginHelper.getDefCurrencyNum(reportEntityMemberBean);
                entityCurrencyMap.put(reportEntityMemberBean.getNumber(), currencyNum);
                allCurrencyNums.add(currencyNum);
            }
            if (!isEntityInPageDim) {
                //没有在页面上，有可能需要填充所有的数据，可能会超过两个币种。
                List<Object> reportEntityMemberNums = commonMembersMap.get(reportEntityNum);
                // Without an entity column on the sheet, or with only wildcard scopes as the rows'
                // entities, no per-row currency is collected.
                Integer col = columnIndexMap.get(reportEntityNum);
                if (col != null && reportEntityMemberNums != null) {
                    // Reads the entity column's header cell in row 0. Its dimId marks the column
                    // as a dimension, and its id selects the business-model dimension used to
                    // resolve each row's entity member.
                    Cell cell = sheet.getCell(0, col);
                    Long cellDimId = LongUtil.toLong(cell.getUserObject("dimId"));
                    if (IDUtils.isNotNull(cellDimId)) {
                        Long cellFieldId = LongUtil.toLong(cell.getUserObject("id"));
                        // Entity numbers that do not resolve to a member are skipped, so they add
                        // no currency.
                        for (Object reportEntityMemberNum : reportEntityMemberNums) {
                            MemberBean curReportEntityMemberBean = Optional.ofNullable(bizModel.getBizModelDim(cellFieldId))
                                    .map(modeldim -> modeldim.getMember(reportEntityMemberNum.toString())).orElse(null);
                            if (curReportEntityMemberBean != null) {
                                String currencyNum = DataTraceFormPluginHelper.getDefCurrencyNum(curReportEntityMemberBean);
                                entityCurrencyMap.put(curReportEntityMemberBean.getNumber(), currencyNum);
                                allCurrencyNums.add(currencyNum);
                            }
                        }
                    }
                }
            }
            //防止上方取币种编码失败
            if (!allCurrencyNums.isEmpty()) {
                commonMembersMap.put(currencyDimNum, new ArrayList<>(allCurrencyNums));
            }
        }
    }


    @Override
    protected DataTraceStrategyTypeEnum getTypeEnum() {
        return DataTraceStrategyTypeEnum.REFRESH_DATA;
    }
}

/*
 * Expands a clicked cell of a trace sheet into detail rows beneath it. The row's common dimension
 * members, summed fields and filter scopes are gathered from the sheet and from ctx, and turned
 * into a query context. A query service picked by a factory from that context returns rows grouped
 * by key. The strategy inserts blank rows, fills them with members, measures and origin links,
 * marks scope children, locks the block and pushes the collected cell values to the client.
 * Several ctx collections (needSumNumbers, notFilterNumbers, sumFilterMemberMap, cellValues) are
 * mutated in place, so the order of steps in process matters.
 */
package kd.epm.emr.business.datatrace.strategy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.datatrace.DataTraceFilterConditionResult;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;
import kd.epm.emr.business.datatrace.service.DatatraceQueryService;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.datatrace.utils.DatatraceQueryServiceFactory;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 穿透到单据的展开汇总复用父类逻辑
 */
public class DatatraceFormExpandSummaryStrategy extends AbstractDataTraceFormStrategy {

    /**
     * Drives the whole expansion. It returns a localized no-data message when the model kind is
     * excluded or the query finds nothing, throws when the clicked column's field is unknown, and
     * otherwise returns an empty string after the rows are written and sent to the client.
     */
    @Override
    public String process() {
        Long modelId = ctx.getModelId();
        Long bizModelId = ctx.getBizModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
        ISheet sheet = ctx.getSheet();

        Integer clickRowNum = ctx.getClickRowNum();
        Integer clickColNum = ctx.getClickColNum();
        // Row 0 is the header row: its cells carry the field number (and, elsewhere, dimId and id)
        // as user objects, so the field is resolved from the header of the clicked column.
        Cell headCell = sheet.getCell(0, clickColNum);
        Cell clickCell = sheet.getCell(clickRowNum, clickColNum);
        String clickFieldNumber = (String) headCell.getUserObject("number");
        // 多场景且非扩展模型的情况下不包含穿透展开汇总，返回无数据提示
        if (bizModel.isMultiAndNotExtModel()) {
            return ResManager.loadKDString("暂无数据，无法展开。",
                "DatatraceFormExpandSummaryStrategy_1", "epm-emr-business", new Object[0]);
        }
        // Column 0 of each data row is the measure cell, which stores per-row state such as
        // needSumNumbers and filterKey from earlier expansions.
        Cell cell = sheet.getCell(clickRowNum, 0);
        IBizModelDim bizModelDim = bizModel.getBizModelDim(clickFieldNumber);

        // Without a model dimension for the header number, neither the sum check nor the metric
        // check below can be made, so expansion stops with an error naming the field.
        if (bizModelDim == null) {
            throw new KDBizException(ResManager.loadKDString("找不到编码%s的字段。",
                "DatatraceFormExpandSummaryStrategy_2", "epm-emr-business", new Object[]{clickFieldNumber}));
        }
        // This is ctx's own set, not a copy: additions here are visible to buildQueryContext,
        // buildData and the row-marking loop below.
        Set<String> needSumNumbers = ctx.getNeedSumNumbers();
        // Measure columns are looked up only for extended multi-scene models; other models pass an
        // empty set to the sum check.
        Set<String> measureCols = bizModel.isExtMultiModel()
            ? BizModelServiceHelper.getColsByDimType(((ModelBean) bizModel.getModelCache().getModel()).getId(), bizModel.getId(), MDDimTypeEnum.MEASURE)
            : new HashSet<>(16);
        if (cell != null) {
            // needSumNumbers is stored as a JSON array string on the row's measure cell, inherited
            // from the expansion that produced this row; it is merged so nested expansions keep
            // summing the same fields.
            String needSumNumberstr = (String) cell.getUserObject().get("needSumNumbers");
            if (StringUtils.isNotEmpty(needSumNumberstr)) {
                List<String> needSumNumberList = JSONUtils.parseArray(needSumNumberstr, String.class);
                if (CollectionUtils.isNotEmpty(needSumNumberList)) {
                    needSumNumbers.addAll(needSumNumberList);
                }
            }
            // 点击字段支持汇总时加入需汇总字段
            boolean isSupportSum = bizModel.isRelationModel() ? FloatLogicHelper.isSupportSum(clickFieldNumber, bizModel, measureCols, false) : bizModelDim.isMetric();
            // For relation models the decision comes from FloatLogicHelper using the measure
            // columns; for other models the clicked field is summed only if its dimension is a
            // metric.
            if (isSupportSum) {
                needSumNumbers.add(clickFieldNumber);
            }
        }

        // 构建当前行的公共维度成员
        Map<String, Object> commonMemberMap = DataTraceFormPluginHelper.buildCurrRowCommonMemberMap(sheet, clickRowNum);
        // 行上记录的过滤字段不再作为非过滤字段
        String filterKey = cell != null ? (String) cell.getUserObject("filterKey") : null;
        // filterKey is a JSON array of field numbers; each listed field is taken out of ctx's
        // notFilterNumbers so it acts as a filter in the query.
        if (StringUtils.isNotEmpty(filterKey)) {
            List<String> filterKeyList = JSONUtils.parseArray(filterKey, String.class);
            if (CollectionUtils.isNotEmpty(filterKeyList)) {
                filterKeyList.forEach(ctx.getNotFilterNumbers()::remove);
            }
        }

        // 扩展模型
        boolean isExtMultiModel = bizModel.isExtMultiModel();
        // 是否存在点击字段以外的汇总
        AtomicReference<Boolean> needSumRef = new AtomicReference<>(false);
        // Each entry maps a field to a pair whose first element marks it as summed and whose
        // second holds the row's value; processCollectMap and buildData both read and update this
        // map.
        Map<String, Pair<Boolean, Object>> collectMap = DataTraceFormPluginHelper.buildCurrRowCollectMap(modelId, bizModelId, sheet, clickRowNum);

        // 处理汇总字段特殊情况
        Set<String> collectDetailNumbers = processCollectMap(needSumRef, collectMap, clickFieldNumber, isExtMultiModel, commonMemberMap);

        // 处理填报模型币值字段赋值
        handleCurrencyDimension(sheet, commonMemberMap);

        // Built only after processCollectMap and handleCurrencyDimension, because both add entries
        // to commonMemberMap that may become scopes here.
        Map<String, FieldScope> commonFilterMap = getCommonFilterMapFromCommonMap(commonMemberMap);
        // 点击字段以外存在汇总范围时，查询需要汇总
        if (!commonFilterMap.isEmpty()) {
            for (Map.Entry<String, FieldScope> entry : commonFilterMap.entrySet()) {
                String key = entry.getKey();
                FieldScope fieldScope = entry.getValue();
                // A summed scope on the clicked field itself does not force summing; only scopes
                // on other fields do, e.g. a summed scope on a period column while a product
                // column is clicked sets needSum to true.
                if (!key.equals(clickFieldNumber) && fieldScope.isSum()) {
                    needSumRef.set(true);
                }
            }
        }

        DataTraceLinkParams.Measure measure = getCurrentRowMeasure(clickRowNum);
        // 构造穿透展开查询方法所需入参
        DatatraceFormQueryContext datatraceFormQueryContext = buildQueryContext(clickFieldNumber, needSumRef.get(), collectDetailNumbers, commonMemberMap, commonFilterMap, measure);
        DatatraceQueryService datatraceQueryService = DatatraceQueryServiceFactory.getDatatraceQueryService(datatraceFormQueryContext);
        // Each map key yields one inserted row, so the number of keys decides how many blank rows
        // are inserted before buildData fills them.
        Map<String, List<Map<String, Object>>> uniqueKeyMap = datatraceQueryService.queryData();
        int insertRowCount = uniqueKeyMap.size();
        if (insertRowCount == 0) {
            return ResManager.loadKDString("暂无数据，无法展开。",
                "DatatraceFormExpandSummaryStrategy_1", "epm-emr-business", new Object[0]);
        }

        // 插入空行（穿透下一行添加数据）
        insertSpaceRow(clickRowNum, insertRowCount, sheet);
        // 构建插入行数据
        buildData(clickCell, insertRowCount, clickFieldNumber, needSumRef.get(), clickRowNum, uniqueKeyMap, commonMemberMap, collectMap, commonFilterMap, measure);
        // For relation models, a summed expansion of a summable clicked field is not turned into a
        // filter; for other models this holds whenever the clicked field is a metric.
        boolean isNotBeFilter = bizModel.isRelationModel() ? (needSumRef.get() && FloatLogicHelper.isSupportSum(clickFieldNumber, bizModel, measureCols, false)) : bizModelDim.isMetric();
        // Only a clicked cell of type isScope whose field is not turned into a filter gets its
        // child rows marked below.
        boolean isClickScopeAndNotBeFilter = "isScope".equals(clickCell.getUserObject("cellType")) && isNotBeFilter;
        // Runs the per-row marking only when there is something to write: scope children, a filter
        // key or sum fields.
        if (isClickScopeAndNotBeFilter || StringUtils.isNotEmpty(filterKey) || CollectionUtils.isNotEmpty(ctx.getNeedSumNumbers())) {
            for (int i = 1; i <= insertRowCount; i++) {
                if (isClickScopeAndNotBeFilter) {
                    // 点击的范围单元格展开后，子单元格标记为范围子节点，范围不再汇总
                    Optional.ofNullable(sheet.getCell(clickRowNum + i, clickColNum)).ifPresent(clickChildCell -> {
                        clickChildCell.setUserObject("isScopeChild", "true");
                        // Each child receives a copy of the parent's scope with sum turned off, so
                        // expanding a child does not re-aggregate the range.
                        FieldScope scopeValue = (FieldScope) JSONUtils.parse((String) clickCell.getUserObject("scopeValue"), FieldScope.class);
                        if (scopeValue != null) {
                            scopeValue.setSum(false);
                            clickChildCell.setUserObject("scopeValue", JSONUtils.toString(scopeValue));
                        }
                    });
                }

                // 为插入行添加横向汇总所需参数（添加到度量列上）
                Cell metricCell = sheet.getCell(clickRowNum + i, 0);
                if (metricCell != null) {
                    // The merged sum fields are written to every inserted row so a later expansion
                    // of that row reads them back at the check above.
                    if (CollectionUtils.isNotEmpty(ctx.getNeedSumNumbers())) {
                        metricCell.setUserObject("needSumNumbers", JSONUtils.toString(new ArrayList<>(ctx.getNeedSumNumbers())));
                    }

                    // When the clicked metric field is filtered rather than summed, its number is
                    // appended to the filter key list, and the result is stored on the inserted
                    // rows' measure cells.
                    if (!isNotBeFilter && bizModelDim.isMetric()) {
                        List<String> filterKeyList = JSONUtils.parseArray(filterKey, String.class);
                        if (CollectionUtils.isEmpty(filterKeyList)) {
                            filterKeyList = new ArrayList<>(16);
                        }
                        filterKeyList.add(clickFieldNumber);
                        filterKey = JSONUtils.toString(filterKeyList);
                    }
                    if (StringUtils.isNotEmpty(filterKey)) {
                        metricCell.setUserObject("filterKey", filterKey);
                    }
                }
            }
        }

        // Runs after buildData so the scope-child flags apply to cells that already hold their
        // values.
        fillInsertRowsScopeChild(sheet, clickColNum, clickRowNum, insertRowCount);

        // 锁定插入行，更新到前端执行脚本
        SpreadEasyInvoker easyInvoker = ctx.getEasyInvoker();
        // Locks the inserted block, from the row after the click through every column, so the
        // expanded detail cannot be edited.
        easyInvoker.lockCell(clickRowNum + 1, 0, insertRowCount, sheet.getMaxColumnCount());
        easyInvoker.startToInvoke();
        // Sends every value collected in ctx.getCellValues() during buildData, as one update call
        // after the invoker has run.
        SpreadClientInvoker.invokeUpdataValueMethod(ctx.getClientViewProxy(), ctx.getSpreadKey(), Lists.newArrayList(ctx.getCellValues()));
        return "";
    }

    /**
     * Writes one row per element of each list in uniqueKeyMap, starting at the row after the
     * click. Each row gets its common members, its measure in column 0, its collect cells, and
     * either plain origin cells or link cells. Rows whose origin can be looked up by id are
     * gathered and filled in batches, and the open counts and hyperlinks are set at the end.
     */
    private void buildData(Cell clickCell,
                           Integer insertRowCount,
                           String clickFieldNum,
                           Boolean needSum,  // 是否包含非过滤字段汇总
                           Integer clickRowNum,
                           Map<String, List<Map<String, Object>>> uniqueKeyMap,
                           Map<String, Object> commonMemberMap,
                           Map<String, Pair<Boolean, Object>> collectMap,
                           Map<String, FieldScope> commonFilterMap,
                           DataTraceLinkParams.Measure measure) {
        // Page filters are copied first and common members put over them, so on a shared key the
        // row's value wins.
        Map<String, Object> singleFilterMemberMap = new HashMap<>(ctx.getFilterMemberMap());
        singleFilterMemberMap.putAll(commonMemberMap);

        // 从点击行的下一行开始插入
        int insertRowNum = clickRowNum + 1;
        // Member beans are resolved once for the merged filter map and reused for every inserted
        // row and for the period view lookup.
        Map<String, MemberBean> memberBeanMap = DataTraceFormPluginHelper.getMemberBeanMap(ctx.getModelId(), ctx.getBizModelId(), allDimFieldMap, Collections.singletonList(singleFilterMemberMap));
        Set<Integer> hyperlinkSet = new HashSet<>(16);
        ISheet sheet = ctx.getSheet();
        // A copy, so removing summed scope fields here does not alter ctx's set, which process
        // writes back onto the rows afterwards.
        Set<String> needSumNumbers = new HashSet<>(ctx.getNeedSumNumbers());
        // Unlike needSumNumbers, this is ctx's set itself, so the removal below also changes it
        // for later callers.
        Set<String> notFilterNumbers = ctx.getNotFilterNumbers();

        // 汇总范围字段不再作为非过滤字段和需汇总字段处理
        if (commonFilterMap != null) {
            // A field whose common scope is summed is neither filtered nor split out per row.
            notFilterNumbers.removeIf(key -> {
                FieldScope fieldScope = commonFilterMap.get(key);
                return fieldScope != null && fieldScope.isSum();
            });
            needSumNumbers.removeIf(commonFilterMap::containsKey);
        }
        List<Map<String, Object>> cellValues = ctx.getCellValues();

        String metricNumber = DataTraceFormPluginHelper.getMetricNumber(sheet);
        Map<Long, Integer> idRowNumMap = new HashMap<>(16);
        Map<Long, String> idTypeMap = new HashMap<>(16);

        Map<String, Integer> columnIndexMap = DataTraceFormPluginHelper.createColumnIndex(sheet);
        for (Map.Entry<String, List<Map<String, Object>>> entry : uniqueKeyMap.entrySet()) {
            List<Map<String, Object>> mapList = entry.getValue();
            for (Map<String, Object> singleMap : mapList) {
                // 获取度量值
                Object measureValue = singleMap.get(metricNumber);

                Map<String, Object> needManualCollectValueMap = new HashMap<>(16);
                // Each row starts from a fresh copy of the common members so values set for one
                // row do not leak into the next.
                Map<String, Object> curCommonMemberMap = new HashMap<>(commonMemberMap);
                if (!needSumNumbers.isEmpty()) {
                    for (String needSumNumber : needSumNumbers) {
                        // Only fields already present among the common members are overwritten
                        // with the row's value; a sum field absent there is ignored and not
                        // recorded for manual collection.
                        if (curCommonMemberMap.containsKey(needSumNumber)) {
                            curCommonMemberMap.put(needSumNumber, singleMap.get(needSumNumber));
                            // 记录需要手动汇总的字段值
                            needManualCollectValueMap.put(needSumNumber, singleMap.get(needSumNumber));
                        }
                    }
                }

                if (!notFilterNumbers.isEmpty()) {
                    for (String notFilterNumber : notFilterNumbers) {
                        if (curCommonMemberMap.containsKey(notFilterNumber)) {
                            curCommonMemberMap.put(notFilterNumber, singleMap.get(notFilterNumber));
                            // 记录需要手动汇总的字段值
                            needManualCollectValueMap.put(notFilterNumber, singleMap.get(notFilterNumber));
                        }
                    }
                }
                // The clicked column shows the measure value in the new rows, e.g. clicking an
                // amount cell puts each detail row's amount under that column.
                if (curCommonMemberMap.containsKey(clickFieldNum)) {
                    // 点击字段取度量值
                    curCommonMemberMap.put(clickFieldNum, measureValue);
                }

                // 构建插入行公共维度字段信息
                DataTraceFormPluginHelper.buildNewCommonRowCell(ctx.getModelId(), ctx.getEasyInvoker(), sheet, cellValues, columnIndexMap, curCommonMemberMap, memberBeanMap, insertRowNum, clickCell, true, false, ctx.getShowType(), allDimFieldMap);
                // 获取点击字段的值
                Object clickFieldValue = singleMap.get(clickFieldNum);

                boolean isContainDyn;
                // With a sum on another field a row stands for several records, so it is treated
                // like a dynamically calculated row and gets no link back to its source.
                if (needSum) {//当存在非过滤字段汇总时,一定不能反穿
                    isContainDyn = true;
                } else {
                    // 包含点击行维度条件
                    Map<String, Object> allFilterMap = new HashMap<>(singleFilterMemberMap);
                    // Adds the clicked field's row value to the filters so the dynamic-calculation
                    // check sees this row's exact member combination.
                    allFilterMap.put(clickFieldNum, clickFieldValue);
                    isContainDyn = DataTraceFormPluginHelper.judgeCurrRowIsDynCalc(ctx.getModelId(), ctx.getBizModelId(), allFilterMap, allDimFieldMap);
                }

                // 包含动态计算或需要汇总时无法返回原始数据
                if (isContainDyn) {
                    // Dynamically calculated or summed rows get origin cells without any source
                    // lookup data.
                    fillOriginCell(sheet, insertRowNum, cellValues);
                } else {
                    // 构造当前行的过滤成员
                    Map<String, Object> curFilterMemberMap = buildCurFilterMemberMap(clickFieldNum, clickFieldValue, new ArrayList<>(curCommonMemberMap.keySet()), singleMap);

                    // Multi-scene rows are filled one by one with their own filter members and a
                    // period view id; other models defer to the batch fill by row id below.
                    if (ctx.isExtMultiModel() || ctx.isMultiAndNotExtModel()) {
                        // 多场景模型逐行填充原始数据单元格
                        Long tempPeriodViewId = ctx.getDataTraceFilterConditionResult().getPeriodViewId();
                        // When the filter result carries no period view id, it is derived from the
                        // period field among this row's common members.
                        if (IDUtils.isNull(tempPeriodViewId)) {
                            // 期间视图为空时从公共成员中获取
                            tempPeriodViewId = DataTraceFormPluginHelper.getPeriodViewIdFromCommonMap(periodDimFieldNum, curCommonMemberMap, memberBeanMap);
                        }
                        fillOriginCell(sheet, insertRowNum, cellValues, false, hyperlinkSet, curFilterMemberMap, tempPeriodViewId, false, null, null);
                    } else {
                        // 记录行id与来源类型，后续批量填充原始数据单元格
                        Long rowId = LongUtil.toLong(singleMap.get("id"));
                        // Records the target sheet row and source type of each record id; both
                        // maps are consumed by the batch fillOriginCell call after the inner loop.
                        idRowNumMap.put(rowId, insertRowNum);
                        idTypeMap.put(rowId, (String) singleMap.get("sourcetype"));
                    }

                }

                // 将度量值添加度量列
                Cell metricCell = sheet.getCell(insertRowNum, 0);
                // The raw measure is reformatted before it is shown in column 0 and queued for the
                // client, so both carry the same formatted value.
                measureValue = formatMerticValue(measureValue);
                metricCell.setValue(measureValue);
                // A fresh global id marks each inserted measure cell as a distinct cell.
                metricCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());

                if (measure.getFieldScope() != null) {
                    metricCell.setUserObject("measureScope", JSONUtils.toString(measure.getFieldScope()));
                }
                // 加入到返回前端数据集合
                cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(insertRowNum, 0, measureValue));

                // Dates are turned into formatted text before being stored as the clicked field's
                // collect value.
                if (clickFieldValue instanceof Date) {
                    clickFieldValue = DateTimeUtils.format((Date) clickFieldValue);
                }

                // The clicked field is stored as not summed with this row's value, overwriting the
                // shared collectMap entry before each row's collect cells are built.
                collectMap.put(clickFieldNum, new Pair<>(Boolean.FALSE, clickFieldValue));
                DataTraceFormPluginHelper.buildNewCollectRowCell(ctx.getModelId(), ctx.getBizModelId(), ctx.getEasyInvoker(), sheet, cellValues, columnIndexMap, collectMap, insertRowNum, clickCell, true, allDimFieldMap, needManualCollectValueMap);
                insertRowNum++;
            }

            // Batch-fills origin cells for the ids recorded in idRowNumMap, passing that map and
            // the source types instead of per-row filters.
            if (!idRowNumMap.isEmpty()) {
                fillOriginCell(sheet, insertRowNum, cellValues, false, hyperlinkSet, null, 0L, true, idRowNumMap, idTypeMap);
            }
        }

        // 更新展开的行数
        clickCell.setUserObject("openCount", insertRowCount);

        // 更新父级展开行数
        updateDataTraceParenOpenRowCount(sheet, clickCell, insertRowCount, true);
        SpreadEasyInvoker easyInvoker = ctx.getEasyInvoker();
        // Column 1 of each row collected in hyperlinkSet gets a hyperlink that fires
        // openOriginInfo.
        for (Integer integer : hyperlinkSet) {
            int num = integer;
            easyInvoker.setHyperLinkCellSimple(num, 1, 1, 1, "openOriginInfo");
        }
    }

    /**
     * Builds the query input from page filters, common members, scope filters and the measure's
     * own scope. It mutates ctx's sumFilterMemberMap and notFilterNumbers, which later steps see.
     * The chosen query service receives the strategy type from getTypeEnum.
     */
    private DatatraceFormQueryContext buildQueryContext(String clickFieldNum, Boolean needSum, Set<String> collectDetailNumbers, Map<String, Object> commonMemberMap, Map<String, FieldScope> commonFilterMap, DataTraceLinkParams.Measure measure) {
        // 展开汇总查询字段时，一定要添加过滤字段与当前点击的字段
        LinkedHashMap<String, Object> filterMemberMap = ctx.getFilterMemberMap();
        // Selected fields start with every page filter field. Then come common members except
        // summed scopes, the clicked field and the metric field; e.g. filters {org}, common
        // {product, period as a summed scope} and click amount select org, product, amount and the
        // metric.
        Set<String> selectFieldNums = new HashSet<>(filterMemberMap.keySet());
        selectFieldNums.addAll(commonMemberMap.entrySet().stream().filter(entry -> !(entry.getValue() instanceof FieldScope) || !((FieldScope) entry.getValue()).isSum()).map(Map.Entry::getKey).collect(Collectors.toList()));
        selectFieldNums.add(clickFieldNum);
        selectFieldNums.add(DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
        // Single-value filters are the page filters overlaid by common members, minus every field
        // that has a scope, since scoped fields are passed as range conditions instead.
        Map<String, Object> singleFilterMemberMap = new HashMap<>(filterMemberMap);
        singleFilterMemberMap.putAll(commonMemberMap);

        LinkedHashMap<String, FieldScope> sumFilterMemberMap = ctx.getSumFilterMemberMap();
        Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
        if (commonFilterMap != null) {
            for (String commonFilterKey : commonFilterMap.keySet()) {
                singleFilterMemberMap.remove(commonFilterKey);
            }
            // Scopes from the row are merged into ctx's condition map, which becomes the range
            // filter of the query.
            sumFilterMemberMap.putAll(commonFilterMap);
            notFilterNumbers.removeIf(key -> {
                FieldScope fieldScope = commonFilterMap.get(key);
                return fieldScope != null && fieldScope.isSum();
            });
        }
        // A measure scope is added under the measure's own number so the query also restricts the
        // measure range.
        if (measure.getFieldScope() != null) {
            sumFilterMemberMap.put(measure.getMeasureNumber(), measure.getFieldScope());
        }
        DatatraceFormQueryContext datatraceFormQueryContext = new DatatraceFormQueryContext();
        datatraceFormQueryContext.setModelId(ctx.getModelId());
        datatraceFormQueryContext.setBizModelId(ctx.getBizModelId());
        datatraceFormQueryContext.setMetricNum(DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
        datatraceFormQueryContext.setNeedSum(needSum);
        datatraceFormQueryContext.setSingleFilterMemberMap(singleFilterMemberMap);
        datatraceFormQueryContext.setConditionfilterMemberMap(sumFilterMemberMap);
        datatraceFormQueryContext.setNeedSumNumbers(ctx.getNeedSumNumbers());
        datatraceFormQueryContext.setNotFilterNumbers(notFilterNumbers);
        datatraceFormQueryContext.setSelectFiledNums(new ArrayList<>(selectFieldNums));
        datatraceFormQueryContext.setTypeEnum(getTypeEnum());
        datatraceFormQueryContext.setReportEntityNumber(ctx.getEntityNum());
        return datatraceFormQueryContext;
    }

    /**
     * Splits the row's collect entries. A summed entry on any field but the clicked one turns
     * needSum on. A non-summed entry becomes a common member and is returned as a detail field,
     * except metric fields of extended multi-scene models, which are skipped. For example, {area:
     * (true, x), product: (false, p1)} with amount clicked sets needSum and adds product=p1 to the
     * common members.
     */
    public Set<String> processCollectMap(AtomicReference<Boolean> needSumRef, Map<String, Pair<Boolean, Object>> collectMap, String fieldNumber, boolean isExtMultiModel, Map<String, Object> commonMemberMap) {
        // 非汇总的明细字段，作为公共成员参与查询
        Set<String> collectDetailNumbers = new HashSet<>(16);
        for (Map.Entry<String, Pair<Boolean, Object>> entry : collectMap.entrySet()) {
            String collectNumber = entry.getKey();
            Pair<Boolean, Object> pair = entry.getValue();
            // 扩展模型的指标字段不作为公共成员
            boolean isExtMultiModelMetric = isExtMultiModel && DataTraceFormPluginHelper.fieldIsMetric(allDimFieldMap, collectNumber);
            // The first pair element is the summed flag; a summed clicked field alone does not
            // force summing.
            if (pair.p1) {
                if (!collectNumber.equals(fieldNumber))
                    needSumRef.set(true);
            } else if (isExtMultiModelMetric) {
                continue;
            } else {
                // Writes into the caller's map, so the detail value takes part in the query as a
                // common member.
                commonMemberMap.put(collectNumber, pair.p2);
                collectDetailNumbers.add(collectNumber);
            }
        }
        return collectDetailNumbers;
    }

    /**
     * 币种维度处理
     */
    public void handleCurrencyDimension(ISheet sheet, Map<String, Object> commonMemberMap) {
        // 填报模型币种字段处理
        MemberBean reportEntityMemberBean = null;
        DataTraceFilterConditionResult dataTraceFilterConditionResult = ctx.getDataTraceFilterConditionResult();
        boolean isDimContainDC = dataTraceFilterConditionResult.isDimContainDC();
        boolean isEntityInPageDim = dataTraceFilterConditionResult.isEntityInPageDim();
        String reportEntityNum = ctx.getEntityNum();
        // 填报模型时该编码为币种编码
        String currencyDimNum = dataTraceFilterConditionResult.getCurrencyFieldDimNum();
        // Nothing is set unless the filter result reports a currency-bearing dimension.
        if (isDimContainDC) {
            if (isEntityInPageDim) {
                // 当实体在页面上时,币种取页面实体对应的基准币种
                reportEntityMemberBean = dataTraceFilterConditionResult.getReportEntityMemberBean();
            } else {
                // 当实体不在页面上时,币种取单元格中实体字段所对应的实体成员
                Integer col = DataTraceFormPluginHelper.createColumnIndex(sheet).get(reportEntityNum);
                String memberNum = (String) commonMemberMap.get(reportEntityNum);
                if (col != null) {
                    Cell cell = sheet.getCell(0, col);
                    Long cellDimId = LongUtil.toLong(cell.getUserObject("dimId"));
                    // Only a header with a dimension id is resolved: the field id from the header
                    // picks the model dimension, and its member with the row's entity number
                    // supplies the bean.
                    if (IDUtils.isNotNull(cellDimId)) {
                        Long cellFieldId = LongUtil.toLong(cell.getUserObject("id"));
                        // 获取单元格对应字段的成员
                        reportEntityMemberBean = (MemberBean) Optional.ofNullable(ctx.getBizModel().getBizModelDim(cellFieldId.longValue())).map(modeldim -> modeldim.getMember(memberNum)).orElse(null);
                    }
                }
            }
            // The entity's default currency number is written under the currency field, so the
            // query and inserted rows use that entity's currency.
            if (reportEntityMemberBean != null) {
                commonMemberMap.put(currencyDimNum, DataTraceFormPluginHelper.getDefCurrencyNum(reportEntityMemberBean));
            }
        }
    }

    /**
     * 构造当前行的过滤成员，点击字段非指标时也加入过滤成员
     */
    protected Map<String, Object> buildCurFilterMemberMap(String clickFieldNum, Object clickFieldValue, List<String> commonkeyList, Map<String, Object> singleMap) {
        // Starts from the parent's filter members for the common keys and this row's values.
        Map<String, Object> curFilterMemberMap = super.buildCurFilterMemberMap(commonkeyList, singleMap);
        // A non-metric clicked field is itself a dimension member, so its row value narrows the
        // origin lookup; a metric clicked field is a value and is left out.
        if (!DataTraceFormPluginHelper.fieldIsMetric(allDimFieldMap, clickFieldNum)) {
            curFilterMemberMap.put(clickFieldNum, clickFieldValue);
        }
        return curFilterMemberMap;
    }

    /**
     * Identifies this strategy to the query service as the expand-summary kind through
     * buildQueryContext.
     */
    @Override
    protected DataTraceStrategyTypeEnum getTypeEnum() {
        return DataTraceStrategyTypeEnum.EXPAND_SUMMARY;
    }
}

/*
 * Runs a report query against one business model for each data area of a sheet and returns one
 * result per area that carries a matching measure. For each area the flow is: match measures,
 * build the select list, build the page and view items, and swap the currency value "DC" in those
 * items. It then builds an EmrModelRequest with selects, group, sum flags and filters, sends it,
 * and sorts and trims the rows into DataRow values. The filter parse, the model bean and the
 * report context are shared by all areas. Each area runs in turn, and a failure in one area is
 * logged without stopping the others.
 */
package kd.epm.emr.business.report.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.helper.MergerEliminationHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.service.ViewFieldQueryService;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.report.query.BizModelQueryParam;
import kd.epm.emr.common.report.query.BizModelResult;
import kd.epm.emr.common.report.query.DataRow;
import kd.epm.emr.common.report.query.FieldCondition;
import kd.epm.emr.common.report.query.FieldDef;
import kd.epm.emr.common.report.query.FieldFilter;
import kd.epm.emr.common.report.query.FieldScopeConfig;
import kd.epm.emr.common.report.query.MemberScope;
import kd.epm.emr.common.report.query.PageDimItem;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 报表查询服务实现
 *
 */
public class ReportQueryServiceImpl {

    private static final Log logger = LogFactory.getLog(ReportQueryServiceImpl.class);

    /**
     * 查询报表业务模型数据
     *
     * @param sheetManager 模板领域服务
     * @param ctx          报表上下文
     * @param param        查询参数
     * @return 业务模型查询结果列表
     */
    public List<BizModelResult> queryBizModelData(ISheetManager sheetManager, ReportContext ctx, BizModelQueryParam param) {
        // An empty model number ends the call at once with an empty list, so no area is examined.
        String bizModel = param.getBizModel();
        if (StringUtils.isEmpty(bizModel)) {
            logger.warn("ReportQueryServiceImpl queryBizModelData: bizModel is null or empty, skip");
            return Collections.emptyList();
        }

        // Without requested measures there is nothing to select, so an empty list is returned
        // before the model cache is touched.
        List<String> paramMeasures = param.getMeasures();
        if (paramMeasures == null || paramMeasures.isEmpty()) {
            logger.warn("ReportQueryServiceImpl queryBizModelData: measures is null or empty, bizModel={}, skip", bizModel);
            return Collections.emptyList();
        }

        // The filters are parsed once and reused by every area. The measure set passed here keeps
        // measure fields out of the select prefix, because each area appends its own matched
        // measures later.
        FilterParseResult parseResult = parseFilterFields(param.getFilters(), new HashSet<>(paramMeasures));
        // One model bean is looked up by the context's model id. It serves every area, for field
        // names, member lookups and the sum decisions.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(ctx.getModelId().longValue()).getBizModelByNum(bizModel);
        List<BizModelResult> results = new ArrayList<>(16);

        // 每个区域独立查询
        for (IDataAreaSetting areaSetting : sheetManager.getAreaRanges()) {
            // A null result means the area belongs to another model, has no measures, or shares
            // none with the request, so the area adds nothing to the results.
            List<String> matchedMeasures = matchAreaMeasures(areaSetting, bizModel, bizModelBean, paramMeasures);
            if (matchedMeasures == null) {
                continue;
            }

            // Any exception in the steps below drops only this area. Because the add to results
            // comes last, a failed area never leaves a half-filled result in the list.
            try {
                List<String> selectFields = buildSelectFields(parseResult.filterFields, matchedMeasures);
                // This runs before the page and view items and the template filters are built, and
                // those later steps read ctx for this area, so the per-area steps keep this order.
                TranNumberHelper.updateReportContext(sheetManager, areaSetting, ctx);
                // The result's select list, page items and view items come from here.
                // fillBizModelData then reads them back from the result instead of recomputing
                // them.
                BizModelResult bizModelResult = buildAreaResult(parseResult.userSpecifiedFields, selectFields, sheetManager, areaSetting, bizModelBean, ctx);
                // The fields, datas and total are filled into the same result object. If the
                // select list is empty, or the response is empty, those fields stay unset, but the
                // result is still added.
                fillBizModelData(bizModelBean, param.getFilters(), bizModelResult, sheetManager, areaSetting, parseResult.userSpecifiedFields, ctx, param.getTop());
                results.add(bizModelResult);
            } catch (Exception e) {
                logger.error("ReportQueryServiceImpl queryBizModelData: area query failed, "
                                + "bizModel={}, area={}, error={}",
                        bizModel, areaSetting.getOriginalAreaRange(), e.getMessage(), e);
            }
        }

        // Areas appear in the order given by getAreaRanges, skipping areas that were unmatched or
        // that failed.
        return results;
    }

    /**
     * 解析过滤条件，提取用户指定字段集合和可查询的维度字段
     *
     * @param filters    过滤条件列表
     * @param measureSet 指标集合
     * @return 解析结果
     */
    private FilterParseResult parseFilterFields(List<kd.epm.emr.common.report.query.FieldFilter> filters, Set<String> measureSet) {
        // The set collects every named filter field, sum or not, and is later used to keep
        // template page and view items from overriding user filters. The list keeps only the plain
        // dimension fields that are to be selected.
        Set<String> userSpecifiedFields = new HashSet<>(16);
        List<String> filterFields = new ArrayList<>(16);

        if (filters != null) {
            for (kd.epm.emr.common.report.query.FieldFilter filter : filters) {
                if (filter == null || StringUtils.isEmpty(filter.getField())) {
                    continue;
                }
                userSpecifiedFields.add(filter.getField());
                // Example: the filters org, org again, amount (a measure) and period with sum=true
                // give userSpecifiedFields {org, amount, period} but filterFields [org]. The list
                // keeps first-seen order and has no duplicates.
                if (!filter.isSum() && !measureSet.contains(filter.getField())
                        && !filterFields.contains(filter.getField())) {
                    filterFields.add(filter.getField());
                }
            }
        }

        return new FilterParseResult(userSpecifiedFields, filterFields);
    }

    /**
     * 筛选当前区域包含的指标，不包含则返回null
     */
    private List<String> matchAreaMeasures(IDataAreaSetting areaSetting, String bizModel,
                                           BizModelBean bizModelBean, List<String> paramMeasures) {
        // An area bound to a different business model can never supply these measures.
        if (!bizModel.equals(areaSetting.getBizModelNum())) {
            return null;
        }
        // A non-relation area reports only the model measure key, so it matches only when that key
        // is among the requested measures.
        Set<String> areaMeasures = getAreaMeasures(areaSetting, bizModelBean);
        if (areaMeasures.isEmpty()) {
            return null;
        }
        List<String> matchedMeasures = new ArrayList<>(paramMeasures.size());
        for (String measure : paramMeasures) {
            if (areaMeasures.contains(measure)) {
                matchedMeasures.add(measure);
            }
        }
        // The order follows the requested measures, not the area's, so the select columns keep the
        // caller's order.
        return matchedMeasures.isEmpty() ? null : matchedMeasures;
    }

    /**
     * 构建单个区域的基础BizModelResult（page/view/select），
     * 包含单币种 DC 替换
     */
    private BizModelResult buildAreaResult(Set<String> userSpecifiedFields, List<String> selectFields,
                                           ISheetManager sheetManager, IDataAreaSetting areaSetting,
                                           BizModelBean bizModelBean, ReportContext ctx) {
        // 构建 page 条件（模板维度，用户过滤条件中已有的排除）
        List<PageDimItem> pageItems = buildPageItems(sheetManager, areaSetting, userSpecifiedFields, bizModelBean);
        // 构建 view 行列条件（用户过滤条件中已有的排除）
        List<PageDimItem> viewItems = buildViewItems(userSpecifiedFields, areaSetting, bizModelBean);

        // 单币种 DC 替换：page 和 view 中 number=币种维度 且 value=DC 的条目，替换为实际币种
        replaceDCInItems(pageItems, sheetManager, areaSetting, bizModelBean, ctx);
        // The view items go through the same swap as the page items, so a currency chosen at
        // either level is replaced consistently.
        replaceDCInItems(viewItems, sheetManager, areaSetting, bizModelBean, ctx);

        // The model id is stored as text, and the model number is taken from the area, which
        // matchAreaMeasures has already checked to equal the requested model.
        BizModelResult result = new BizModelResult();
        result.setBizModel(areaSetting.getBizModelNum());
        result.setBizModelId(String.valueOf(bizModelBean.getId()));
        result.setPage(pageItems);
        result.setView(viewItems);
        result.setSelect(selectFields);
        return result;
    }

    /**
     * 将 items 中 number=币种维度 且 value=DC 的条目，替换为实际币种编码和名称
     */
    private void replaceDCInItems(List<PageDimItem> items, ISheetManager sheetManager,
                                 IDataAreaSetting areaSetting, BizModelBean bizModelBean, ReportContext ctx) {
        // With no items, or no currency dimension in the context, nothing is replaced.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        String currencyDim = ctx.getCurrencyDim();
        if (currencyDim == null) {
            return;
        }
        for (PageDimItem item : items) {
            // Only an item whose number is the currency dimension and whose value is exactly "DC"
            // triggers the lookup.
            if (item != null && currencyDim.equals(item.getNumber()) && "DC".equals(item.getValue())) {
                // The page member map is fetched only when such an item exists. A null map ends
                // the method with the item left unchanged.
                Map<String, SimpleDimMember> pvMap = TranNumberHelper.getPageDimMemMap(
                        sheetManager, areaSetting, ctx, true);
                if (pvMap == null) {
                    return;
                }
                // When the map has no entry for the currency dimension, the item keeps "DC" and
                // the method still stops.
                SimpleDimMember sdm = pvMap.get(currencyDim);
                if (sdm != null) {
                    String realNumber = sdm.getNumber();
                    item.setValue(realNumber);
                    IBizModelDim currencyBizDim = bizModelBean != null ? bizModelBean.getBizModelDim(currencyDim) : null;
                    MemberBean memberBean = currencyBizDim != null ? currencyBizDim.getMember(realNumber) : null;
                    // The display name comes from the model's currency dimension. If the model,
                    // the dimension or the member is missing, the name is set to null rather than
                    // left as before.
                    item.setValueName(memberBean != null ? memberBean.getNameString() : null);
                }
                // Processing stops after the first matching item, whether or not it was replaced,
                // so later items in the list are not examined.
                return;
            }
        }
    }

    /**
     * 填充业务模型数据：构建EmrModelRequest、发起查询、填充datas/total
     */
    private void fillBizModelData(BizModelBean bizModelBean, List<FieldFilter> filters,
                                 BizModelResult bizModelResult, ISheetManager sheetManager,
                                 IDataAreaSetting areaSetting, Set<String> userSpecifiedFields,
                                 ReportContext ctx, int top) {
        // With no select fields there is nothing to query, so the result keeps only its page, view
        // and select values.
        List<String> selectFields = bizModelResult.getSelect();
        if (selectFields == null || selectFields.isEmpty()) {
            return;
        }

        // buildFieldDefs fills this map with the dimension and enum fields. fillDataRows later
        // uses it to emit a display name next to each raw value, matching the extra hidden
        // FieldDef column.
        Map<String, IBizModelDim> nameColDims = new HashMap<>(16);
        bizModelResult.setFields(buildFieldDefs(selectFields, bizModelBean, nameColDims));

        List<PageDimItem> pageItems = bizModelResult.getPage();
        List<PageDimItem> viewItems = bizModelResult.getView();

        // 构建查询请求
        EmrModelRequest queryRequest = buildQueryRequest(bizModelBean, selectFields, filters,
                pageItems, viewItems, sheetManager, areaSetting, userSpecifiedFields, ctx, top);
        // The request is sent here. An empty response leaves datas and total unset on the result.
        BizDataModelResponse response = BizDataQueryUtil.queryAndLog(queryRequest);
        if (BizDataQueryUtil.isEmpty(response)) {
            return;
        }

        // 构建排序维度列表（仅维度字段，按查询字段顺序）
        List<IBizModelDim> sortDims = new ArrayList<>(nameColDims.size());
        // Sort keys follow the select order but take only real dimension fields. Enum fields are
        // in nameColDims but are not sorted on, because they have no dimension id.
        for (String field : selectFields) {
            IBizModelDim d = nameColDims.get(field);
            if (d != null && IDUtils.isNotNull(d.getDimensionId())) {
                sortDims.add(d);
            }
        }

        // 填充datas
        fillDataRows(response, selectFields, nameColDims, bizModelResult, sortDims, top);
    }

    /**
     * 构建查询请求：创建请求 → 添加字段选择和sum标识 → 添加过滤条件 → 设置查询限制
     */
    private EmrModelRequest buildQueryRequest(BizModelBean bizModelBean, List<String> selectFields,
                                              List<FieldFilter> filters,
                                              List<PageDimItem> pageItems, List<PageDimItem> viewItems,
                                              ISheetManager sheetManager, IDataAreaSetting areaSetting,
                                              Set<String> userSpecifiedFields, ReportContext ctx, int top) {

        // A fresh request is bound to the context's model id and this business model's id.
        EmrModelRequest queryRequest = BizDataQueryUtil.newEmrModelRequest(ctx.getModelId(), bizModelBean.getId(), false);

        // 字段选择和sum声明
        buildQuerySelects(queryRequest, selectFields, filters, pageItems, viewItems, bizModelBean);

        // 构建过滤条件：1.请求参数过滤 2.template page/view过滤
        List<QFilter> qFilters = buildParamFilters(filters, bizModelBean);
        // The parameter filters come first and the template filters are appended, and both exclude
        // fields the user named, so a template value cannot be set against a user filter on the
        // same field.
        qFilters.addAll(buildTemplateFilters(sheetManager, areaSetting, bizModelBean, userSpecifiedFields, ctx));

        // Filters are attached only when at least one was built.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            BizDataQueryUtil.addFilters(queryRequest, qFilters);
        }

        // 合并抵消过滤
        MergerEliminationHelper.addMergerEliminationFilter(queryRequest, ctx.getAreaContext());
        // 设置查询限制，非多维模型设置top
        if (!bizModelBean.isMultiModel() && top > 0) {
            // Top goes into the request only for a non-multidimensional model with a positive
            // value. For other cases, including a negative top, trimming happens only after
            // sorting in fillDataRows.
            queryRequest.setTop(top);
        }
        return queryRequest;
    }

    /**
     * 填充datas行数据
     */
    private void fillDataRows(BizDataModelResponse response, List<String> selectFields,
                             Map<String, IBizModelDim> nameColDims, BizModelResult bizModelResult,
                             List<IBizModelDim> sortDims, int top) {
        // Rows are sorted before they are trimmed, so a top limit keeps the first rows in member
        // order rather than the first rows returned.
        List<Row> rows = sortRowsByMem(response, sortDims);
        // top 为负时默认最多取 1000 行
        int effectiveTop = top < 0 ? 1000 : top;
        // Example: with top 0 every row is kept, with top -1 at most 1000 rows are kept, and with
        // top 50 and 80 rows only the first 50 are kept.
        if (effectiveTop > 0 && rows.size() > effectiveTop) {
            rows = rows.subList(0, effectiveTop);
        }
        List<DataRow> datas = new ArrayList<>(rows.size());
        for (Row row : rows) {
            DataRow dataRow = new DataRow();
            for (String field : selectFields) {
                // Each select field adds its raw value. A dimension or enum field then adds its
                // display name as well, which lines up with the hidden code column plus the
                // visible column that buildFieldDefs produced.
                Object val = BizDataQueryUtil.getOriginalValue(row, field);
                dataRow.add(val);
                IBizModelDim dim = nameColDims.get(field);
                if (dim != null) {
                    dataRow.add(getDisplayName(dim, val));
                }
            }
            datas.add(dataRow);
        }

        // Datas are set even when the list is empty after sorting.
        bizModelResult.setDatas(datas);

        // The total comes from the response pager when one is present, so it can exceed the number
        // of rows returned after trimming.
        if (response.getPager() != null) {
            bizModelResult.setTotal(response.getPager().getTotal());
        }
    }

    /**
     * 按维度层级和顺序号排序。
     * 排序维度列表由调用侧提前计算。
     */
    private List<Row> sortRowsByMem(BizDataModelResponse response, List<IBizModelDim> sortDims) {
        // The response data is cast to BizResultDataSet, and the returned list is sorted in place.
        List<Row> rows = BizDataQueryUtil.getListRow((BizResultDataSet) response.getData());
        if (CollectionUtils.isEmpty(sortDims) || rows.isEmpty()) {
            return rows;
        }
        Comparator<Row> comparator = null;
        for (IBizModelDim dim : sortDims) {
            final IBizModelDim d = dim;
            // One comparator is built per sort dimension and chained in select order, so a later
            // dimension only breaks ties left by earlier ones.
            Comparator<Row> dimComparator = Comparator.comparingInt(row -> {
                MemberBean mb = d.getMember(row.getString(d.getNumber()));
                if (mb == null) {
                    // Values with no member in the dimension get the largest key, so those rows
                    // sort after every known member.
                    return Integer.MAX_VALUE;
                }
                // The key ranks by level first and then by sequence within a level. Example: level
                // 2 and dseq 15 give 2000015, which sorts before level 3 and dseq 1, giving
                // 3000001.
                return mb.getLevel().intValue() * 1000000 + mb.getDseq().intValue();
            });
            comparator = comparator == null ? dimComparator : comparator.thenComparing(dimComparator);
        }
        // List.sort is stable, so rows that tie on every dimension keep their response order.
        rows.sort(comparator);
        return rows;
    }

    /**
     * 构建FieldDef列表，同时识别维度字段（维度/枚举）构建nameColDims映射
     */
    private List<FieldDef> buildFieldDefs(List<String> selectFields, BizModelBean bizModelBean,
                                          Map<String, IBizModelDim> nameColDims) {
        // For a multidimensional non-extended model, the measure key is listed as a money field
        // and never gets a name column.
        boolean isMultiModel = bizModelBean.isMultiAndNotExtModel();
        List<FieldDef> fields = new ArrayList<>(selectFields.size() * 2);
        for (String field : selectFields) {
            // This skips the model lookup for the measure key, so it adds exactly one FieldDef.
            if (isMultiModel && DimConstant.MEASURE_KEY.equals(field)) {
                fields.add(new FieldDef(field, FacTabFieldDefEnum.FIELD_MONEY.getName()));
                continue;
            }
            IBizModelDim dim = bizModelBean.getBizModelDim(field);
            String fieldName = dim != null ? dim.getNameString() : null;

            // 维度字段：添加隐藏的编码字段和名称字段
            if (dim != null && (IDUtils.isNotNull(dim.getDimensionId()) || IDUtils.isNotNull(dim.getEnumId()))) {
                // A dimension or enum field gets a hidden code column before its visible column,
                // so it takes two FieldDefs, while a plain field or unknown field takes one, with
                // a null name when the model has no such field.
                nameColDims.put(field, dim);
                FieldDef codeField = new FieldDef(field, fieldName);
                codeField.setHidden(true);
                fields.add(codeField);
            }
            fields.add(new FieldDef(field, fieldName));
        }
        return fields;
    }

    /**
     * 构建查询字段选择，标识各字段的sum标志和合并group列表
     */
    private void buildQuerySelects(EmrModelRequest queryRequest, List<String> selectFields,
                                   List<FieldFilter> filters,
                                   List<PageDimItem> pageItems, List<PageDimItem> viewItems,
                                   BizModelBean bizModelBean) {

        // 收集sum信息和条件字段
        Set<String> conditionedFields = new HashSet<>(16);

        // The sum flags from page, view and filters are gathered, and conditionedFields collects
        // each field that already has a value or condition.
        boolean hasSum = collectSumInfo(pageItems, viewItems, filters, conditionedFields);

        // 收集指标字段列表（用于判断字段类型）
        Set<String> measureCols = new HashSet<>(16);
        // 收集无条件的非指标字段，查询时默认取全部
        Set<String> defaultAllFilters = new HashSet<>(16);
        // Every model field is put into one of two groups: a metric, which can be summed, or a
        // non-metric without a condition, which defaults to all members.
        for (IBizModelDim dim : bizModelBean.getBizModelDimCollection()) {
            if (dim == null || dim.getNumber() == null) {
                continue;
            }
            if (dim.isMetric()) {
                measureCols.add(dim.getNumber());
                continue;
            }
            // A non-metric field that appears in no page value, view condition or user filter is
            // left open, so the query includes all of its members.
            if (!conditionedFields.contains(dim.getNumber())) {
                defaultAllFilters.add(dim.getNumber());
            }
        }
        // In a multidimensional non-extended model the measure key is treated as a metric, so it
        // can be summed.
        if (bizModelBean.isMultiAndNotExtModel()) {
            // 多维模型的度量字段也视为指标
            measureCols.add(DimConstant.MEASURE_KEY);
        }

        boolean storeByMDD = bizModelBean.isMultiModel();
        // Grouping is needed when anything asks for a sum, or when some field is left open,
        // because open fields would otherwise return separate rows that are to be aggregated.
        boolean needSum = hasSum || !defaultAllFilters.isEmpty();
        List<BizDataModelRequest.SelectField> sfList = new ArrayList<>(selectFields.size());
        // Example: with model fields org, period, account and the metric amount, a page value on
        // org, a filter on period and select [period, amount], account is left open. needSum is
        // true, and if amount is summable the group is "period".
        java.util.StringJoiner groupJoiner = needSum ? new java.util.StringJoiner(",") : null;
        for (String field : selectFields) {
            // Summable fields get the SUM function, and every other selected field goes into the
            // group list when grouping is needed.
            if (FloatLogicHelper.isSupportSum(field, bizModelBean, measureCols, storeByMDD)) {
                BizDataModelRequest.SelectField sf = new BizDataModelRequest.SelectField(field, field);
                sf.setFunc(DataQueryGroupActionEnum.SUM.name());
                sfList.add(sf);
            } else {
                sfList.add(new BizDataModelRequest.SelectField(field, field));
                if (groupJoiner != null) {
                    groupJoiner.add(field);
                }
            }
        }

        queryRequest.setSelects(sfList);
        // A group clause is set only when at least one non-summed field was selected.
        if (groupJoiner != null && groupJoiner.length() > 0) {
            queryRequest.setGroup(groupJoiner.toString());
        }
        // The open fields go into the request so the query does not restrict them.
        if (!defaultAllFilters.isEmpty()) {
            queryRequest.setDefaultAllFilters(defaultAllFilters);
        }
    }

    /**
     * 收集 sum 信息：page、view 取 isSum()，filters 取 isSum()。
     * conditionedFields 收集 page/view 中有 fieldScope 条件或单值选择的字段号，以及用户过滤字段号。
     *
     * @return 是否有条件要求汇总
     */
    private boolean collectSumInfo(List<PageDimItem> pageItems, List<PageDimItem> viewItems,
                                   List<FieldFilter> filters, Set<String> conditionedFields) {
        // Page and view items are scanned first, then the user filters. The flag is true when any
        // of them asks for a sum.
        boolean hasSum = false;

        hasSum |= collectDimItemSumInfo(pageItems, conditionedFields);
        hasSum |= collectDimItemSumInfo(viewItems, conditionedFields);

        // filters 取 isSum，并将过滤字段计入条件字段
        if (filters != null) {
            // Every named filter field counts as conditioned even if it has no values or
            // conditions, so it is never added to the default all-member set.
            for (kd.epm.emr.common.report.query.FieldFilter filter : filters) {
                if (filter == null || filter.getField() == null) {
                    continue;
                }
                if (filter.isSum()) {
                    hasSum = true;
                }
                conditionedFields.add(filter.getField());
            }
        }
        return hasSum;
    }

    /**
     * 收集 page/view 项的 sum 信息：取 isSum，单值 value 和 fieldScope.conditions 字段号
     */
    private boolean collectDimItemSumInfo(List<PageDimItem> items, Set<String> conditionedFields) {
        // A null list adds no fields and reports no sum.
        if (items == null) {
            return false;
        }
        boolean hasSum = false;
        for (PageDimItem item : items) {
            if (item == null || item.getNumber() == null) {
                continue;
            }
            // An item counts as a sum when it is flagged itself, or when its field scope is.
            if (item.isSum() || (item.getFieldScope() != null && item.getFieldScope().isSum())) {
                hasSum = true;
            }
            // 有单值选择或条件范围的字段计入条件字段，不再加入默认全部过滤
            if (item.getValue() != null || (item.getFieldScope() != null
                    && CollectionUtils.isNotEmpty(item.getFieldScope().getConditions()))) {
                // A single chosen value, or at least one scope condition, marks the field as
                // conditioned. A field with only a sum flag stays open.
                conditionedFields.add(item.getNumber());
            }
        }
        return hasSum;
    }

    // ==================== 区域指标获取 ====================

    /**
     * 获取区域包含的所有指标名称集合
     */
    private Set<String> getAreaMeasures(IDataAreaSetting areaSetting, BizModelBean bizModelBean) {
        // Measures are taken from the relation settings only for relation areas, and any other
        // area yields just the model measure key.
        Set<String> measures = new HashSet<>(16);
        if (areaSetting.isRelation()) {
            Set<String> metricFieldSet = MemberDataTypeHelper.getMetricFields(bizModelBean, false);
            // In list mode, measures are the column headers that are neither dimensions nor
            // properties and that the model lists as metric fields.
            if (areaSetting.isRelationListMode()) {
                List<IHeaderInfo> colHeaders = areaSetting.getColHeaders();
                if (CollectionUtils.isNotEmpty(colHeaders)) {
                    colHeaders.forEach(header -> {
                        if (null == header) {
                            return;
                        }
                        String fieldNumber = header.getNumber();
                        // A header whose number is not a metric field in the model is ignored, so
                        // no column outside the model can enter the select list.
                        if (!header.isDimension() && !header.isProperty() && null != fieldNumber && metricFieldSet.contains(fieldNumber)) {
                            measures.add(fieldNumber);
                        }
                    });
                }
            } else {
                // Outside list mode, the relation info's metric list is taken as is, without
                // checking it against the model.
                RelationAreaInfo relationAreaInfo = areaSetting.getRelationAreaInfo();
                if (relationAreaInfo != null && relationAreaInfo.getMetrics() != null) {
                    measures.addAll(relationAreaInfo.getMetrics());
                }
            }
        } else {
            // A non-relation area always exposes the single measure key.
            measures.add(DimConstant.MEASURE_KEY);
        }
        return measures;
    }

    // ==================== 查询字段构建 ====================

    /**
     * 构建查询字段列表：过滤字段 + 指标
     */
    private List<String> buildSelectFields(List<String> filterFields, List<String> matchedMeasures) {
        // The filter fields come first and the measures after them, and fillDataRows and
        // buildFieldDefs keep this same column order.
        List<String> selectFields = new ArrayList<>(filterFields.size() + matchedMeasures.size());
        selectFields.addAll(filterFields);
        selectFields.addAll(matchedMeasures);
        return selectFields;
    }

    // ==================== 构建page条件 ====================

    /**
     * 构建page条件。
     * <p>
     * 筛选视图中与当前区域相关的页面维度 → PageDimItem
     */
    private List<PageDimItem> buildPageItems(ISheetManager sheetManager, IDataAreaSetting areaSetting,
                                             Set<String> userSpecifiedFields, BizModelBean bizModelBean) {
        // An empty list is returned when the sheet has no filter view, no page domain or no page
        // dimensions.
        List<PageDimItem> items = new ArrayList<>(16);

        FilterView filterView = sheetManager.getFilterView();
        // Each of these missing parts only shortens the result and never raises an error.
        if (filterView == null || filterView.getPageDomain() == null) {
            return items;
        }

        String originalAreaRange = areaSetting.getOriginalAreaRange();
        List<IDimension> pageDimensions = filterView.getPageDomain().getDimensions();

        if (pageDimensions == null || pageDimensions.isEmpty()) {
            return items;
        }

        for (IDimension dim : pageDimensions) {
            if (dim == null) {
                continue;
            }

            // 检查该维度是否在当前区域中
            Set<String> relatedAreas = dim.getRelatedAreas();
            // A page dimension is used only when its related areas include this area's original
            // range text.
            if (relatedAreas == null || !relatedAreas.contains(originalAreaRange)) {
                continue;
            }

            // 获取字段号（关联维度用维度属性字段，非关联维度用维度号）
            String fieldNum = dim.isRelationField() ? dim.getFieldNum() : dim.getNumber();
            // 跳过字段号为空 或 用户过滤条件中已有该字段
            if (StringUtils.isEmpty(fieldNum) || userSpecifiedFields.contains(fieldNum)) {
                // A field the user filtered on is skipped, so the template page value does not
                // compete with the user's filter.
                continue;
            }

            // 获取维度成员值，同时取名称
            String value = null;
            String valueName = null;
            List<IDimMember> members = dim.getMembers();
            // Only the first member is used as the page value. With no members the item is still
            // added with a null value, and it then counts as unconditioned in
            // collectDimItemSumInfo.
            if (members != null && !members.isEmpty()) {
                IDimMember firstMember = members.get(0);
                if (firstMember != null) {
                    value = firstMember.getNumber();
                    valueName = firstMember.getName();
                }
            }

            // For a relation field the item carries the dimension number as its reference
            // dimension. A plain dimension gets null there, and its field number is the dimension
            // number itself.
            PageDimItem item = buildDimItem(fieldNum, getNameFromModel(bizModelBean, fieldNum),
                    dim.isRelationField() ? dim.getNumber() : null, value, valueName);
            items.add(item);
        }

        return items;
    }

    // ==================== 构建view条件 ====================

    /**
     * 构建view条件。
     * <p>
     * 视点维度成员 → PageDimItem（维度类型，带 refDimension、value、valueName）；
     * 视点字段范围 → PageDimItem（FieldScopeConfig，带 sum 和条件范围）。
     * <p>
     * 过滤条件中已有的 fieldNum 排除。
     */
    private List<PageDimItem> buildViewItems(Set<String> userSpecifiedFields, IDataAreaSetting areaSetting,
                                             BizModelBean bizModelBean) {
        // The entries come from the area's viewpoint settings, and an area with none yields an
        // empty list.
        List<PageDimItem> items = new ArrayList<>(16);

        List<IViewPointDimensionEntry> viewEntries = areaSetting.getAreaViewpointmembentry();
        if (viewEntries == null || viewEntries.isEmpty()) {
            return items;
        }

        for (IViewPointDimensionEntry entry : viewEntries) {
            if (entry == null) {
                continue;
            }

            kd.epm.emr.business.template.dimension.IDimension dimension = entry.getDimension();
            boolean isRelationField = entry.isRelationField();

            // 关联字段从 entry 本身取字段号，否则取维度号
            String fieldNum = isRelationField ? entry.getNumber() : (dimension != null ? dimension.getNumber() : null);
            // An entry with no field number, or one the user already filtered on, is skipped.
            if (StringUtils.isEmpty(fieldNum) || userSpecifiedFields.contains(fieldNum)) {
                continue;
            }
            String fieldName = getNameFromModel(bizModelBean, fieldNum);
            // An entry with a dimension becomes a member item. An entry without one becomes a
            // field scope item, and either builder may return null, which drops the entry.
            PageDimItem item = dimension != null ? buildDimViewItem(entry, dimension, fieldNum, fieldName, isRelationField) : buildFieldViewItem(entry, fieldNum, fieldName);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 从业务模型获取字段名称
     *
     * @param bizModelBean 业务模型Bean
     * @param fieldNum     字段编号
     * @return 字段名称（国际化），未找到则返回null
     */
    private String getNameFromModel(BizModelBean bizModelBean, String fieldNum) {
        // Null is returned when the model is missing or has no such field, and callers then store
        // a null name.
        if (bizModelBean == null) {
            return null;
        }
        IBizModelDim dim = bizModelBean.getBizModelDim(fieldNum);
        return dim != null ? dim.getNameString() : null;
    }

    /**
     * 构建维度类型PageDimItem
     *
     * @param fieldNum     字段编号
     * @param fieldName    字段名称
     * @param refDimension 关联维度编码（关联字段 pass dimension number，非关联 pass null）
     * @param value        成员编码
     * @param valueName    成员名称
     * @return 维度类型条目
     */
    private PageDimItem buildDimItem(String fieldNum, String fieldName, String refDimension, String value, String valueName) {
        PageDimItem item = new PageDimItem();
        item.setNumber(fieldNum);
        item.setName(fieldName);
        // Page and view member items are never marked as sums. Only field scope items and user
        // filters can request summing.
        item.setIsSum(false);
        item.setRefDimension(refDimension);
        item.setValue(value);
        item.setValueName(valueName);
        return item;
    }

    /**
     * 构建维度类型 PageDimItem（有 dimension 的维度成员选择）。
     */
    private PageDimItem buildDimViewItem(IViewPointDimensionEntry entry,
                                         kd.epm.emr.business.template.dimension.IDimension dimension,
                                         String fieldNum, String fieldName, boolean isRelationField) {
        IDimensionMember member = entry.getMember();
        // A viewpoint dimension with no selected member produces no item.
        if (member == null) {
            return null;
        }
        // The reference dimension is set only for relation fields, the same rule buildPageItems
        // uses.
        String refDimension = isRelationField ? dimension.getNumber() : null;
        return buildDimItem(fieldNum, fieldName, refDimension, member.getNumber(), member.getName());
    }

    /**
     * 构建字段类型 PageDimItem（FieldScopeConfig，字段范围过滤）。
     */
    private PageDimItem buildFieldViewItem(IViewPointDimensionEntry entry, String fieldNum, String fieldName) {
        FieldScope fieldScope = entry.getFieldScope();
        if (fieldScope == null) {
            return null;
        }
        List<FieldScope.ScopeEntry> scopes = fieldScope.getScopes();
        boolean hasScopes = (scopes != null && !scopes.isEmpty());
        // A scope with neither a sum flag nor any conditions adds nothing and is dropped.
        if (!fieldScope.isSum() && !hasScopes) {
            return null;
        }
        FieldScopeConfig scopeConfig = new FieldScopeConfig();
        scopeConfig.setSum(fieldScope.isSum());
        scopeConfig.setSumType(fieldScope.getSumType());
        // The sum title is built from the full field scope by CondFilterHelper, whether or not
        // there are conditions.
        scopeConfig.setSumTitle(CondFilterHelper.transScopeInfo(fieldScope));
        if (hasScopes) {
            List<FieldCondition> conditions = new ArrayList<>(scopes.size());
            for (FieldScope.ScopeEntry scope : scopes) {
                FieldCondition cond = new FieldCondition();
                // Each scope entry maps one to one onto a condition, keeping its operator, value
                // and OR flag in order.
                cond.setQcp(scope.getCp());
                cond.setValue(scope.getValue());
                cond.setOr(scope.isOr());
                conditions.add(cond);
            }
            scopeConfig.setConditions(conditions);
        }
        PageDimItem item = new PageDimItem();
        item.setNumber(fieldNum);
        item.setName(fieldName);
        item.setFieldScope(scopeConfig);
        return item;
    }

    // ==================== 构建过滤条件 ====================

    /**
     * 从请求参数（List&lt;FieldFilter&gt;）构建过滤条件。
     * <p>
     * field.values / memberScope 含维度编码 → EPDM 过滤（维度值筛选）。
     * field.conditions 含属性条件 → 标准 QFilter 列表。
     *
     * @param filters 请求中的过滤条件列表
     * @return 构建好的过滤条件列表
     */
    private List<QFilter> buildParamFilters(List<FieldFilter> filters, BizModelBean bizModelBean) {
        // A null filter list gives an empty, mutable list, which buildQueryRequest then extends
        // with the template filters.
        List<QFilter> result = new ArrayList<>(16);
        if (filters == null) {
            return result;
        }

        for (FieldFilter filter : filters) {
            if (filter == null || StringUtils.isEmpty(filter.getField())) {
                continue;
            }
            String field = filter.getField();

            List<String> values = filter.getValues();
            List<MemberScope> memberScopes = filter.getMemberScope();
            List<FieldCondition> conditions = filter.getConditions();

            // 合并 values 与 memberScope 为统一的成员编码集合，
            // 统一通过 modifyOrGenerateEPDMFilter 生成 EPDM 过滤
            Set<String> memberNums = new HashSet<>(16);
            // Explicit values and expanded member scopes are merged into one set, so duplicates
            // collapse before the EPDM filter is built.
            if (CollectionUtils.isNotEmpty(values)) {
                memberNums.addAll(values);
            }
            if (CollectionUtils.isNotEmpty(memberScopes)) {
                memberNums.addAll(resolveMemberScopeNums(field, memberScopes, bizModelBean));
            }

            // When any member numbers exist, the attribute conditions of the same filter are
            // ignored. Conditions apply only when the values and scopes yield nothing.
            if (!memberNums.isEmpty()) {
                result.add(FloatLogicHelper.modifyOrGenerateEPDMFilter(null, field, memberNums));

            } else if (CollectionUtils.isNotEmpty(conditions)) {
                // A filter whose conditions all lack an operator yields null and adds no filter.
                QFilter qf = conditionsToQFilter(field, conditions);
                if (qf != null) {
                    result.add(qf);
                }
            }
        }

        return result;
    }

    /**
     * 根据 memberScope 配置，通过维度层级关系展开出所有成员编码集合。
     */
    private Set<String> resolveMemberScopeNums(String fieldNum, List<MemberScope> memberScopes,
                                               BizModelBean bizModelBean) {
        Set<String> result = new HashSet<>(16);
        // If the field is not a model dimension, every scope expands to nothing, so only explicit
        // values or conditions can filter this field.
        IBizModelDim dim = bizModelBean.getBizModelDim(fieldNum);
        if (dim == null) {
            return result;
        }
        for (MemberScope ms : memberScopes) {
            if (ms == null || StringUtils.isEmpty(ms.getNumber())) {
                continue;
            }
            String memberNum = ms.getNumber();
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(ms.getScope());
            // 范围无法识别时跳过该条目
            if (rangeEnum == null) {
                // A scope value that RangeEnum does not recognize skips that entry, and the rest
                // continue.
                continue;
            }
            // only 直接取本身，无需展开
            if (RangeEnum.ONLY == rangeEnum) {
                // ONLY adds the number without checking that the member exists in the dimension.
                result.add(memberNum);
                continue;
            }
            // Other ranges are expanded through the member bean, so an unknown member number adds
            // nothing.
            MemberBean memberBean = dim.getMember(memberNum);
            if (memberBean != null) {
                // The numbers that the member bean returns for the range are added to the set, so
                // overlapping scopes cannot duplicate a number.
                memberBean.getMembers(rangeEnum).forEach(m -> result.add(m.getNumber()));
            }
        }
        return result;
    }

    /**
     * Template page/view filter 构建。
     * <p>
     * page filter: 页面维度成员 → EPDM 过滤，按字段号排除 user specified fields。
     * view filter: 视点字段过滤，按字段号排除 user specified fields。
     */
    private List<QFilter> buildTemplateFilters(ISheetManager sheetManager, IDataAreaSetting areaSetting,
                                               BizModelBean bizModelBean, Set<String> userSpecifiedFields,
                                               ReportContext ctx) {
        // The page member filters are built first and the view field filters after them, and all
        // fields the user named are excluded from both.
        List<QFilter> result = new ArrayList<>(16);
        // 页面筛选维度过滤
        Map<String, SimpleDimMember> pvMap = TranNumberHelper.getPageDimMemMap(sheetManager, areaSetting, ctx, true);
        // When the page member map is null, only the view field filters are built.
        if (pvMap != null) {
            pvMap.forEach((field, sdm) -> {
                // Entries that lack a member or a member number are skipped, as are fields the
                // user filtered on.
                if (userSpecifiedFields.contains(field) || sdm == null
                        || sdm.getNumber() == null) {
                    return;
                }
                result.add(FloatLogicHelper.modifyOrGenerateEPDMFilter(null, field,
                        Collections.singleton(sdm.getNumber())));
            });
        }

        // The view field filters are keyed by field, which lets the user-field check apply per
        // field.
        ViewFieldQueryService viewFieldService = ViewFieldQueryService.getInstance(areaSetting, bizModelBean);
        viewFieldService.getFieldQFilterMap().forEach((field, qf) -> {
            // A view filter on a field the user already filtered is dropped, so the user's filter
            // on that field is the one that applies.
            if (!userSpecifiedFields.contains(field)) {
                result.add(qf);
            }
        });

        return result;
    }

    // ==================== 条件转换 ====================

    /**
     * 将 FieldCondition 列表转换为 QFilter（带 AND/OR 逻辑）
     *
     * @param field      字段名
     * @param conditions 条件列表
     * @return QFilter，条件无效时返回null
     */
    private QFilter conditionsToQFilter(String field, List<FieldCondition> conditions) {
        // Conditions are combined in list order. Null conditions, and conditions without an
        // operator, are skipped, and null is returned if none remain.
        QFilter result = null;
        for (FieldCondition cond : conditions) {
            if (cond == null || cond.getQcp() == null) {
                continue;
            }
            QFilter qf = new QFilter(field, cond.getQcp(), cond.getValue());
            // The first usable condition starts the filter, so its OR flag has no effect.
            if (result == null) {
                result = qf;

            } else if (cond.isOr()) {
                // Each later condition is joined to the filter built so far by OR when its flag is
                // set and by AND otherwise, in list order, with no other grouping.
                result.or(qf);

            } else {
                result.and(qf);
            }
        }
        return result;
    }

    // ==================== 显示名称 ====================

    /**
     * 获取维度字段的显示名称。
     * 维度成员编码优先从维度模型取成员名称，枚举按 code 取枚举值名称。
     *
     * @param dim   业务模型维度
     * @param val   字段值
     * @return 显示名称
     */
    private Object getDisplayName(IBizModelDim dim, Object val) {
        // A null value is returned unchanged, so an empty cell keeps a null name column.
        if (dim == null || val == null) {
            return val;
        }
        String code = val.toString();
        // A dimension field shows the member name, and an enum field shows the enum value name
        // looked up by the value's text.
        if (IDUtils.isNotNull(dim.getDimensionId())) {
            MemberBean member = dim.getMember(code);

            if (member != null) {
                return member.getNameString();
            }

        } else if (IDUtils.isNotNull(dim.getEnumId())) {
            // The enum lookup returns a pair, and its second element is cast to EnumValueBean.
            EnumValueBean enumValue = (EnumValueBean) SpreadDataModelUtil
                    .getEnumValue(dim.getModeId(), dim.getEnumId(), code).p2;

            if (enumValue != null) {
                return enumValue.getNameString();
            }
        }
        // When no name is found, the raw value is returned, so the name column repeats the code.
        return val;
    }

    /**
     * This holds the two outputs of parseFilterFields, which every area in queryBizModelData reads
     * without changing them.
     */
    private static class FilterParseResult {
        final Set<String> userSpecifiedFields;
        final List<String> filterFields;

        FilterParseResult(Set<String> userSpecifiedFields, List<String> filterFields) {
            this.userSpecifiedFields = userSpecifiedFields;
            this.filterFields = filterFields;
        }
    }
}

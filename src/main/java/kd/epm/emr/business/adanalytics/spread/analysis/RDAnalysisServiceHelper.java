/*
 * Builds query filters and layout information for analysis over a relation data package. Each
 * business-model dimension there is either backed by a model dimension or is a plain field with
 * enum items or free text. getFirstQuery ANDs filters from page and hidden dimensions, row and
 * column selections and an extra QFilter; getRowAndColFilter does the same with concrete row and
 * column values. Page selections use member numbers as given, while row and column selections are
 * expanded through member ranges. getExtendInfo and isSupportSum decide which measure columns are
 * summed rather than selected.
 */
package kd.epm.emr.business.adanalytics.spread.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDAnalysisExtend;
import kd.epm.emr.business.adanalytics.dto.spread.RelationMember;
import kd.epm.emr.business.adanalytics.dto.spread.RowColPageInfo;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 关联数据包
 */
public class RDAnalysisServiceHelper {

    public static String getMetricFieldNumber() {
        return FloatAreaHandler.coventFieldNum("Metric", true);
    }

    public static List<RowColPageInfo> getRowColPageInfos(Long modelId, Long bizModelId, Map<Long, RelationModelParam.SelectedItem> selectMemberMap) {
        // Creates one RowColPageInfo per selected business-model dimension id, in map order. A
        // dimension with no model dimension behind it is never treated as currency and passes a
        // null dimension bean.
        List<RowColPageInfo> result = new ArrayList<>(selectMemberMap.size());
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
        for (Map.Entry<Long, RelationModelParam.SelectedItem> select : selectMemberMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(select.getKey());
            boolean isCurrency = false;
            if (bizModelDim.getDimensionBean() != null) {
                isCurrency = bizModelDim.getDimensionBean().getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
            }
            RowColPageInfo rowColPageInfo = new RowColPageInfo(
                    bizModelDim.getNumber(), bizModelDim.getNameString(), isCurrency, bizModelDim, bizModelDim.getDimensionBean());
            result.add(rowColPageInfo);
        }
        return result;
    }

    public static Map<String, SimpleDimMember> getSdmPVMap(Long modelId, Long bizModelId, RelationModelParam relationModelParam) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
        Map<String, SimpleDimMember> sdmPVMap = new HashMap<>(100);
        // Page and hidden selections are merged into one map; hidden entries go in second, so for
        // an id present in both the hidden selection wins.
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new HashMap<>(relationModelParam.getPageMap().size() + relationModelParam.getHideMap().size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getPageMap().entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getHideMap().entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            RelationModelParam.SelectedItem selectedItem = entry.getValue();
            // Only dimensions backed by a model dimension id are used, and only their first
            // selected member. The key is the business-model dimension number, while the
            // SimpleDimMember carries the model dimension number.
            if (IDUtils.isNotEmptyLong(bizModelDim.getDimensionId())) {
                DimensionBean dimension = bizModelDim.getDimensionBean();
                if (selectedItem.getMembers().size() > 0) {
                    EmrDefaultDimMember dimMember = selectedItem.getMembers().get(0);
                    SimpleDimMember sdm = new SimpleDimMember(dimMember.getNumber(), dimMember.getViewNumber(), dimension.getNumber());
                    if (sdmPVMap != null) {
                        sdmPVMap.put(bizModelDim.getNumber(), sdm);
                    }
                }
            }
        }
        return sdmPVMap;
    }


    /**
     *  组装首次查询的过滤条件：页面维、隐藏维、行列维及筛选条件
     * @param modelId
     * @param bizModelBean
     * @param relationModelParam
     * @return 包含所有过滤条件的filter
     */
    public static EPDMFilter getFirstQuery(Long modelId, BizModelBean bizModelBean, RelationModelParam relationModelParam) {
        //添加公用筛选维度
        EPDMFilter filter = initPageForRD(bizModelBean, relationModelParam.getPageMap(), relationModelParam.getHideMap());
        // Filters are ANDed in a fixed order: page and hidden, then rows, columns and the
        // converted QFilter. Each step starts from the filter returned by the previous one, which
        // stays null until some step adds a condition.
        filter = initRowColForRD(filter, modelId, bizModelBean, relationModelParam.getRowMap());
        filter = initRowColForRD(filter, modelId, bizModelBean, relationModelParam.getColMap());
        filter = initFiltersResultForRD(filter, relationModelParam.getFiltersResult());
        return filter;
    }


    protected static EPDMFilter initPageForRD(BizModelBean bizModelBean, Map<Long, RelationModelParam.SelectedItem> pageMap, Map<Long, RelationModelParam.SelectedItem> hideMap) {
        EPDMFilter allFilter = null;
        Map<String, Object> valMap = new HashMap<>(16);
        // Same merge as in getSdmPVMap: for an id present in both maps, the hidden selection
        // overrides the page selection.
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new HashMap<>(pageMap.size() + hideMap.size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : pageMap.entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : hideMap.entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());

            RelationModelParam.SelectedItem selectedItem = entry.getValue();
            // createValForPage returns null when nothing usable is selected, and such dimensions
            // add no condition.
            Object val = createValForPage(bizModelDim, selectedItem);
            if (val != null) {
                valMap.put(bizModelDim.getNumber(), val);
            }
        }
        if (MapUtils.isNotEmpty(valMap)) {
            for (Map.Entry<String, Object> entry : valMap.entrySet()) {
                // Dimension-backed selections give a list and use in, even for one member; enum
                // and text values are single strings and use =. For example, members A and B of
                // org give org in [A, B], and text x for memo gives memo = x. If no dimension
                // yields a value, null is returned.
                if (entry.getValue() instanceof List) {
                    //这是创建了现在的查询条件
                    allFilter = AnalysisServiceHelper.epdmFilterAnd(allFilter, new EPDMFilter(entry.getKey(), "in", entry.getValue()));
                } else {
                    allFilter = AnalysisServiceHelper.epdmFilterAnd(allFilter, new EPDMFilter(entry.getKey(), "=", entry.getValue()));
                }
            }
        }
        return allFilter;
    }

    protected static EPDMFilter initRowColForRD(EPDMFilter epdmFilter, Long modelId, BizModelBean bizModelBean, Map<Long, RelationModelParam.SelectedItem> rowMap) {
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : rowMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            RelationModelParam.SelectedItem selectedItem = entry.getValue();
            String qcp = "=";
            Object val = createValForRowCol(modelId, bizModelDim, selectedItem);
            // A set from createValForRowCol switches the operator to in; a plain text value keeps
            // =.
            if (val instanceof List || val instanceof Set) {
                qcp = "in";
            }
            // Null values and values whose text is blank, such as an empty or whitespace-only
            // free-text entry, add no condition.
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                epdmFilter = AnalysisServiceHelper.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), qcp, val));
            }
        }
        return epdmFilter;
    }

    /**
     * Returns a set of numbers, a text value or null. For a dimension-backed field, each selected
     * member is expanded through its member range and all matched numbers are merged, so
     * overlapping ranges add each number once. A currency dimension leaves out the member numbered
     * "DC", and an empty result gives null. For a plain field, enum items give the set of their
     * numbers; otherwise the value text is returned.
     */
    protected static Object createValForRowCol(Long modelId, IBizModelDim bizModelDim, RelationModelParam.SelectedItem selectedItem) {
        if (bizModelDim == null || selectedItem == null) {
            return null;
        }
        Object val = null;
        DimensionBean dimensionBean = bizModelDim.getDimensionBean();

        if (dimensionBean != null) {
            if (CollectionUtils.isNotEmpty(selectedItem.getMembers())) {
                Set<String> numbers = new HashSet<>(16);
                boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum()== DimTypeEnum.Currency;
                for (EmrDefaultDimMember dimMember : selectedItem.getMembers()) {
                    MemberRangeItem memberRangeItem = SpreadMemberHelper.getMemberRangeItem(dimensionBean.getNumber(), dimMember, modelId);

                    memberRangeItem.matchItems(c->{
                        if (isCurrency&&"DC".equals(c.getNumber())){

                        }else{
                            numbers.add(c.getNumber());
                        }
                    });
                }
                if (CollectionUtils.isNotEmpty(numbers)) {
                    val = numbers;
                }
            }
        } else {
            if (selectedItem.getEnumItems() != null && selectedItem.getEnumItems().size() > 0) {
                val = selectedItem.getEnumItems().stream().map(m -> m.getNumber()).collect(Collectors.toSet());
            } else {
                val = selectedItem.getValText();
            }
        }
        return val;
    }

    /**
     * Unlike createValForRowCol, page values are not expanded, and the dimension id rather than
     * the bean decides the branch. A dimension-backed field gives the selected member numbers as a
     * list, or null when none is selected. A plain field gives only the first enum item's number,
     * else non-blank value text, else null.
     */
    protected static Object createValForPage(IBizModelDim bizModelDim, RelationModelParam.SelectedItem selectedItem) {
        if (bizModelDim == null || selectedItem == null) {
            return null;
        }
        Object val = null;
        Long dimensionId = bizModelDim.getDimensionId();
        if (IDUtils.isNotEmptyLong(dimensionId)) {
            DimensionBean dimension = bizModelDim.getDimensionBean();
            if (selectedItem.getMembers().size() > 0) {
                List<String> nums = new ArrayList<>(selectedItem.getMembers().size());
                for (EmrDefaultDimMember dimMember : selectedItem.getMembers()) {
                    nums.add(dimMember.getNumber());
                }
                val = nums;
            }
        } else {
            if (selectedItem.getEnumItems() != null && selectedItem.getEnumItems().size() > 0) {
                val = selectedItem.getEnumItems().get(0).getNumber();
            } else {
                String valText = selectedItem.getValText();
                if (StringUtils.isNotBlank(valText)) {
                    val = valText;
                }
            }
        }
        return val;
    }


    /**
     * A missing FiltersResult or QFilter leaves the filter unchanged; otherwise the QFilter is
     * converted and ANDed on.
     */
    protected static EPDMFilter initFiltersResultForRD(EPDMFilter allFilter, FiltersResult filtersResult) {
        if (filtersResult != null) {
            QFilter qFilter = filtersResult.getQFilter();
            if (qFilter != null) {
                // QFilter 转 EPDMFilter
                EPDMFilter epdmFilter = DataQueryHelper.toEPDMFilter(qFilter);
                allFilter = AnalysisServiceHelper.epdmFilterAnd(allFilter, epdmFilter);
            }
        }
        return allFilter;
    }

    /**
     * Starts with all row, column and measure columns as select fields, then moves each measure
     * whose business-model dimension is decimal into the sum fields. For example, rows {org},
     * columns {year} and measures [amount, remark], with only amount decimal, give select fields
     * [org, year, remark] and sum fields [amount]. A measure with no business-model dimension
     * stays a select field.
     */
    public static RDAnalysisExtend getExtendInfo(BizModelBean bizModelBean, Set<String> pageDims, Set<String> rowDims, Set<String> colDims, List<String> measureCols) {
        List<String> sumFields = new ArrayList<>(16);
        List<String> selectFields = new ArrayList<>(16);
        selectFields.addAll(rowDims);
        selectFields.addAll(colDims);
        selectFields.addAll(measureCols);

        //数值型的度量列参与汇总，不再单独查询
        for (String measureCol : measureCols) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(measureCol);
            if (bizModelDim == null || !bizModelDim.isDecimal()) {
                continue;
            }
            sumFields.add(measureCol);

            selectFields.remove(measureCol);
        }

        RDAnalysisExtend extend = new RDAnalysisExtend();
        extend.setSelectFields(selectFields);
        extend.setSumFields(sumFields);

        return extend;
    }

    //是否支持单独进行sum
    protected static boolean isSupportSum(BizModelBean bizModelBean, String fieldNumber, Set<String> measureColSet, boolean storeByMDD) {
        // With storeByMDD, a field can be summed only if it is one of the measure columns.
        // Otherwise its data type must be number or currency, and a field unknown to the business
        // model cannot be summed.
        if (storeByMDD) {
            return measureColSet.contains(fieldNumber);
        } else {
            IBizModelDim bean = bizModelBean.getBizModelDim(fieldNumber);
            if (bean != null) {
                return bean.getDataType().isNumberOrCurrency();
            }
        }
        return false;
    }

    public static EPDMFilter getRowAndColFilter(BizModelBean bizModelBean, RelationModelParam relationModelParam, List<RelationMember> rowMembers, List<RelationMember> colMembers) {
        // Starts from the page and hidden filter, adds one condition per row and column member,
        // then ANDs the extra QFilter.
        EPDMFilter allfilter = initPageForRD(bizModelBean, relationModelParam.getPageMap(), relationModelParam.getHideMap());
        List<RelationMember> allRowAndColFilters = new ArrayList<>(rowMembers.size() + colMembers.size());
        allRowAndColFilters.addAll(rowMembers);
        allRowAndColFilters.addAll(colMembers);
        for (RelationMember relationMember : allRowAndColFilters) {
            // 新建筛选器：字段为 relationMember 的编码，候选值为 relationMember 的成员值
            EPDMFilter filter = new EPDMFilter(relationMember.getNumber(), "in", convertToDbValue(relationMember.getMembers()));
            // A member with exactly one value uses = on that raw value and replaces the in filter
            // built above. So the null that convertToDbValue adds for blank strings only takes
            // effect with two or more values.
            if (relationMember.getMembers().size() == 1) {
                filter = new EPDMFilter(relationMember.getNumber(), "=", relationMember.getMembers().get(0));
            }
            allfilter = AnalysisServiceHelper.epdmFilterAnd(allfilter, filter);
        }
        allfilter = initFiltersResultForRD(allfilter, relationModelParam.getFiltersResult());
        return allfilter;
    }

    /**
     * Copies the values into a set, dropping duplicates, and adds null beside any empty or
     * single-space string. For example, [A, "", A] gives {A, "", null}.
     */
    protected static Set<Object> convertToDbValue(List<Object> sourceList) {
        Set<Object> list = new HashSet<>(sourceList.size());
        for (Object obj : sourceList) {
            list.add(obj);
            if (obj instanceof String) {
                if (obj.equals(" ") || obj.equals("")) {
                    list.add(null);
                }
            }
        }
        return list;
    }


}

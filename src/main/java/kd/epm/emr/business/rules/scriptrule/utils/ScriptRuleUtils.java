/*
 * Static helpers behind the GETDATASET script function. They turn scope information into query
 * descriptors, running the model query for a ScriptDataSet with a row cap. They also collect
 * dimension names, splitting out the single-valued ones as fixed filters. Other helpers raise the
 * read-only error used by ScriptDataSet and ScriptRow, and check a row against dynamically
 * calculated members. All methods are stateless apart from the shared logger.
 */
package kd.epm.emr.business.rules.scriptrule.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.rules.scriptrule.models.GetDataSetFunctionParameter;
import kd.epm.emr.business.rules.scriptrule.models.ScriptDataSet;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ScriptRuleUtils {

    private static final Log LOG = LogFactory.getLog(ScriptRuleUtils.class);

    /**
     * A null item is ignored. Otherwise its name is always added to dimensions, and when it
     * carries exactly one value it is also recorded as a fixed IN filter on that value.
     */
    public static void addDimension(DimensionFilterItem filterItem, List<String> dimensions,
                                     List<RelationDimensionFilterItem> relationFixedDimensions) {
        if (Objects.nonNull(filterItem)) {
            dimensions.add(filterItem.getName());
            if (Objects.nonNull(filterItem.getValues()) && filterItem.getValues().size() == 1) {
                relationFixedDimensions.add(new RelationDimensionFilterItem(filterItem.getName(), FieldConditionEnum.IN, filterItem.getValues().get(0)));
            }
        }

    }
    /**
     * Same as the overload above, but a single-valued item only counts as fixed when its condition
     * string equals the IN condition, so a one-value item with another condition is listed but not
     * fixed.
     */
    public static void addDimension(RelationDimensionFilterItem filterItem, List<String> dimensions,
                                    List<RelationDimensionFilterItem> relationFixedDimensions) {
        if (Objects.nonNull(filterItem)) {
            dimensions.add(filterItem.getName());
            if (Objects.nonNull(filterItem.getValues()) && filterItem.getValues().size() == 1 && filterItem.getCondition().equals(FieldConditionEnum.IN.getCondition())) {
                relationFixedDimensions.add(new RelationDimensionFilterItem(filterItem.getName(), FieldConditionEnum.IN, filterItem.getValues().get(0)));
            }
        }

    }

    /**
     * Keeps only the items with exactly one value, in the collection's iteration order. Items with
     * zero or several values are dropped.
     */
    public static List<DimensionFilterItem> getFixDims(Collection<DimensionFilterItem> filter){
        List<DimensionFilterItem> fixDims=new ArrayList<>();
        filter.forEach(dimensionFilterItem -> {
            if(dimensionFilterItem.getValues().size()==1){
                fixDims.add(dimensionFilterItem);
            }
        });
        return fixDims;
    }

    /**
     * Selects the number of every field in the scope's business model and copies the scope's
     * custom and join filters. Distinct-on-ID is set only when the join filter is non-empty.
     */
    public static RdQueryComInfo buildRdQueryComInfo(RelationScopeInfo scopeInfo){
        RdQueryComInfo rdQueryComInfo=new RdQueryComInfo(scopeInfo.getModelId(),scopeInfo.getBizmodelId());
        EPDMFilter epdmFilter = scopeInfo.outputEpdmFilter();
        rdQueryComInfo.setCustomFilter(epdmFilter);
        rdQueryComInfo.setJoinFilter(scopeInfo.getJoinFilter());
        BizModelBean bizModelBean = RuleUtil.getBizModelFromScope(scopeInfo);
        Map<Long, BizModelFieldBean> relationFieldMap = bizModelBean.getBizModelFieldMap();
        List<String> selects = new ArrayList<>();
        relationFieldMap.forEach((k,v) -> {
            selects.add(v.getNumber());
        });
        rdQueryComInfo.setSelects(selects);
        if(!rdQueryComInfo.isJoinFilterEmpty()){
            List<String> distinctFields=new ArrayList<>();
            distinctFields.add(ErTableColEnum.ID.getCode());
            rdQueryComInfo.setDistinctFields(distinctFields);
        }
        return rdQueryComInfo;
    }

    /**
     * Starts from all of the business model's dimension numbers. Each filter with one value is
     * removed from the select list. Filters with two or more values are kept in the select list.
     * Filters with no values are dropped entirely. For example, with dimensions A and B and
     * filters A=[x], B=[y,z], only B is selected. If A=[x] and B=[y], both are removed, so the
     * empty-list branch below restores A and B.
     */
    public static SelectCommandInfo buildSelectCommandInfo(ScopeInfo scopeInfo){
        EpbsModelCache epbsModelCache=EpbsModelCacheHelper.get(scopeInfo.getModelId());
        Set<Long> dimensions=epbsModelCache.getBizModelById(scopeInfo.getBizmodelId()).getDimensions();
        List<String> selectDims = new ArrayList<>();
        dimensions.forEach(dimensionId->{
            DimensionBean dimensionById = epbsModelCache.getDimensionById(dimensionId);
            selectDims.add(dimensionById.getNumber()) ;
        });
        Collection<DimensionFilterItem> targetFilters = scopeInfo.getFilters();
        List<DimensionFilterItem> filters =new ArrayList<>();
        for(DimensionFilterItem f:targetFilters){
            String key = f.getName();
            List<String> values = f.getValues();
            int size = values.size();
            if(size>1){
                filters.add(f);
            }
            if (size == 1) {
                selectDims.remove(key);
                filters.add(f);
            }
        }
        if(selectDims.isEmpty()){
            dimensions.forEach(dimensionId->{
                DimensionBean dimensionById = epbsModelCache.getDimensionById(dimensionId);
                selectDims.add(dimensionById.getNumber()) ;
            });
        }
        return new SelectCommandInfo(selectDims,
                Collections.singletonList(FacTabFieldDefEnum.FIELD_MONEY.getField()), filters);
    }

    public static ScriptDataSet getScriptDataSet(ScopeInfo scopeInfo,
                                                 GetDataSetFunctionParameter getDataSetFunctionParameter,
                                                 ComputingContext ctx) {
        // In group mode, select fields are summed and group-by fields are added as plain columns.
        // Query mode sets plain selects and, being applied second, replaces the group selects if
        // both modes are on.
        EmrModelRequest request=new EmrModelRequest(scopeInfo.getModelId(), scopeInfo.getBizmodelId(), true);
        if (getDataSetFunctionParameter.isGroupMode()) {
            request.setSelects(getDataSetFunctionParameter.getSelectFields().stream().map(f -> new BizDataModelRequest.SelectField(f, f, "SUM")).collect(Collectors.toList()));
            request.getSelects().addAll(getDataSetFunctionParameter.getGroupByFields().stream().map(f -> new BizDataModelRequest.SelectField(f, f)).collect(Collectors.toList()));
            request.setGroup(getDataSetFunctionParameter.getGroupByField());
        }
        if (getDataSetFunctionParameter.isQueryMode()) {
            request.setSelects(getDataSetFunctionParameter.getSelectFields().stream().map(f -> new BizDataModelRequest.SelectField(f, f)).collect(Collectors.toList()));
        }

        // The scope's EPDM filter is converted once and sent as the only filter of the request.
        QFilter qFilter = scopeInfo.outputEpdmFilter().toQFilter(false);
        request.setFilters(Collections.singletonList(qFilter));
        // 多取一条，用于判断是否超过最大数据量
        request.getPager().setPageSize(500001);
        BizDataModelResponse response = EmrModelQueryServiceHelper.query(request);
        // A successful response whose total exceeds 500000 throws. Null data yields null rather
        // than an empty set. The rows are copied into a new list before wrapping. A failed
        // response throws with the service's message.
        if (response.isSuccess()) {
            int total = response.getPager().getTotal();
            if (total > 500000) {
                throw new RuleException(ResManager.loadKDString("查询返回的数据量超过最大限制%s，请增加条件减少数据量。", "RelationModelFunctionHelper_1","epm-emr-business", 500000));
            }
            BizResultDataSet data = (BizResultDataSet) response.getData();
            return Optional.ofNullable(data)
                    .map(d -> new ScriptDataSet(data.getRowMeta(), new ArrayList<>(data.getRows()), ctx,
                            RuleUtil.getBizModelFromScope(scopeInfo))).orElseGet(() -> null);
        }
        throw new RuleException(response.getMessage());
    }

    /**
     * Always throws. The message tells script authors that a partial-field data set only supports
     * get, getSum and orderBy.
     */
    public static void throwException(){
        throw new RuleException(ResManager.loadKDString("当使用GETDATASET函数获取部分字段的数据时，仅可使用get、getSum或orderBy方法，请检查并修正。",
                "ScriptRuleUtils_1","epm-emr-business" ));
    }


    /**
     * Converts every row value with String.valueOf, so null values become the text "null". The row
     * passes only when the member service reports no dynamic-calculation member for the column. A
     * failing row is logged at info level, and the method returns false.
     */
    public static boolean checkDynamicCalculate(Map<String,Object> rowMap, String col, Long modelId, Long bizModelId){
        Map<String, String> newRowMap = rowMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> String.valueOf(entry.getValue())));
        boolean passed = new BizModelMemberServiceHelper(modelId, bizModelId).isDynamicCalcMember(newRowMap, col) == null;
        if(!passed){
            if (LOG.isInfoEnabled()) {
                LOG.info("当前组合存在动态计算的成员，无法新增或者修改数据。");
            }
        }
        return passed;
    }
}

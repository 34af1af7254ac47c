/*
 * Sorts the fields of a relation data area's viewpoint entries into sets for a unified-view query:
 * fields to hide, sum, group by, filter to all values, filter by a condition, or drop as unset
 * metrics. getInstance builds the service and runs initData, which sends each viewpoint entry
 * through processEntry and then, only if some field was hidden, splits the remaining effective
 * fields into sum and group-by sets. applySelectFieldsForEmrModelRequest turns those sets into
 * select, group and default-all settings on a request. createRowWrapper uses metricNotSets to
 * shape each returned row. The getters hand out the live collections, so the class and its callers
 * share them.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.report.model.RowWrapper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 *
 * Description 统一视图查询相关字段处理逻辑
 *
 */
public class ViewFieldQueryService {

    private IDataAreaSetting dsa;
    private BizModelBean bizModelBean;

    /**
     *
     * 未设置的度量字段
     */
    private Set<String> metricNotSets;

    /**
     *
     * 需要隐藏的字段
     */
    private Set<String> hideFields;

    /**
     *
     * 需要隐藏的字段 ,且支持sum 需要进行sum的字段
     */
    private Set<String> sumFields;

    /**
     *
     * 需要隐藏的字段 ,不支持sum 需要进行group by 的字段
     */
    private Set<String> selectFields;

    /**
     *
     * 需要隐藏的字段 ,且拼接全选条件
     */
    private Set<String> defaultAllFilters;

    /**
     *
     * 字段的过滤条件
     */
    private Map<String, QFilter> fieldQFilterMap;

    /**
     * Calling the constructor directly leaves every set empty until initData is run.
     */
    public static ViewFieldQueryService getInstance(IDataAreaSetting dsa, BizModelBean bizModelBean) {
        ViewFieldQueryService service = new ViewFieldQueryService(dsa, bizModelBean);
        service.initData();
        return service;
    }

    public ViewFieldQueryService(IDataAreaSetting dsa, BizModelBean bizModelBean) {
        this.dsa = dsa;
        this.bizModelBean = bizModelBean;

        this.metricNotSets = new HashSet<>(16);
        this.hideFields = new HashSet<>(16);
        this.sumFields = new HashSet<>(16);
        this.selectFields = new HashSet<>(16);
        this.defaultAllFilters = new HashSet<>(16);
        this.fieldQFilterMap = new HashMap<>(16);
    }

    public void initData() {
        // On early return all collections stay empty, so isSum is false and the request is left
        // untouched.
        if (dsa == null ||
            CollectionUtils.isEmpty(dsa.getAreaViewpointmembentry()) || bizModelBean == null
            || !dsa.isRelation()) {
            return;
        }
        //报表查询的有效字段
        Set<String> effectFields = dsa.getSelectFieldsForReport(true);
        //度量情况特殊处理
        Set<String> measureCols = MemberDataTypeHelper.getMetricFields(bizModelBean, false);
        dsa.getAreaViewpointmembentry()
                .forEach(entry -> processEntry(entry, effectFields, measureCols));

        // Fields removed here are neither summed nor grouped below.
        if (!dsa.isRelationListMode()) {
            //非列表模式下行列字段不参与汇总和分组
            effectFields.removeAll(dsa.getRelationAreaInfo().getRows());
            effectFields.removeAll(dsa.getRelationAreaInfo().getCols());
        }
        //存在隐藏字段时，支持汇总的字段进行sum，不支持汇总的字段进行分组
        if (CollectionUtils.isNotEmpty(hideFields)) {
            boolean storeByMDD = bizModelBean.isExtMultiModel();
            effectFields.forEach(f -> {
                if (FloatLogicHelper.isSupportSum(f, bizModelBean, measureCols, storeByMDD)) {
                    getSumFields().add(f);
                } else {
                    getSelectFields().add(f);
                }
            });
        }
    }

    /**
     * An entry with a dimension is recorded only when it has no member, meaning "all"; an entry
     * with a selected member adds nothing. An entry without a dimension is handled by its field
     * scope: missing, sum, or single selection.
     */
    public void processEntry(IViewPointDimensionEntry entry, Set<String> effectFields,
                             Set<String> measureCols) {
        String fieldNum = entry.getNumber();
        //分派维度隐藏取全部, 且不支持汇总
        if (entry.getDimension() != null) {
            if (entry.getMember() == null) {
                //处理全部的情况
                getHideFields().add(fieldNum);
                getDefaultAllFilters().add(fieldNum);
            }
        } else {
            FieldScope fieldScope = entry.getFieldScope();
            if (fieldScope == null) {
                //特殊处理
                processNoScopeEntry(fieldNum);
            } else if (fieldScope.isSum()) {
                //处理sum()情况
                applySumFieldFilter(fieldNum, fieldScope);
                //需要进行手动汇总的一定隐藏，且不对外展示也不对外Select
                effectFields.remove(fieldNum);
            } else {
                //普通的单选情况
                //度量字段不对外展示
                if (measureCols.contains(fieldNum)) {
                    // A metric with a plain selection is dropped from the effective fields but is
                    // not hidden.
                    effectFields.remove(fieldNum);
                }
                //处理is null
                if (CondFilterHelper.isNullValue(fieldScope)) {
                    applyNullValueFilter(fieldNum);
                    // An is-null field gets its filter and is kept out of sum and group-by.
                    effectFields.remove(fieldNum);
                }
            }
        }
    }

    /**
     * The field is hidden in both cases. Empty scopes mean all values, fetched through a
     * default-all filter; otherwise a filter is built from the scopes.
     */
    public void applySumFieldFilter(String fieldNum, FieldScope fieldScope) {
        getHideFields().add(fieldNum);
        if (CollectionUtils.isEmpty(fieldScope.getScopes())) {
            //SUM()情况需要进行数据的汇总, 需要取全部直接从SQL端获取
            getDefaultAllFilters().add(fieldNum);
        } else {
            getFieldQFilterMap().put(fieldNum, FloatLogicHelper
                    .getRdFilterFromFieldScopes(CondFilterHelper.getFieldScope(fieldNum, fieldScope)));
        }
    }

    public void applyNullValueFilter(String fieldNum) {
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
        // No filter is added for a field unknown to the model, or for a metric when the model is
        // an extended multi-model.
        if (bizModelDim == null) {
            return;
        }
        if (bizModelDim.isMetric() && bizModelBean.isExtMultiModel()) {
            return;
        }
        getFieldQFilterMap().put(fieldNum, CondFilterHelper.getIsNullQFilter(bizModelBean.isExtMultiModel(),
                fieldNum, bizModelDim.getDataType()));
    }

    private void processNoScopeEntry(String fieldNum) {
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
        if (bizModelDim == null) {
            return;
        }
        // Basic-data fields are hidden only for QUERY usage and never get a default-all filter or
        // a metric entry.
        if (bizModelDim.getRelationType() == RelationTypeEnum.BASICDATA) {

            if (DataAreaUsageEnum.QUERY == dsa.getUsage()) {
                //基础数据查询一定需要进行分组
                getHideFields().add(fieldNum);
            }
            return;
        }
        if (bizModelDim.isMetric()) {
            //未设置的度量字段
            getMetricNotSets().add(fieldNum);
        } else {
            //非度量维度默认进行分组
            getHideFields().add(fieldNum);
            //设定维度字段，初始化默认进行全部过滤
            getDefaultAllFilters().add(fieldNum);
        }
    }

    public Set<String> getMetricNotSets() {
        return metricNotSets;
    }

    public Set<String> getHideFields() {
        return hideFields;
    }

    public Set<String> getSumFields() {
        return sumFields;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public Set<String> getDefaultAllFilters() {
        return defaultAllFilters;
    }

    public Map<String, QFilter> getFieldQFilterMap() {
        return fieldQFilterMap;
    }

    /**
     * Order matters. Defaults fill only missing keys, then unset metrics are removed, then
     * mergeDims are set to null. So mergeDims override both row data and defaults. rowMap is
     * modified in place. An id-only row (a deleted record) gets no defaults, so that it stays a
     * delete row for RdSaveComInfoAdapter.isDelete and the save.
     */
    public RowWrapper createRowWrapper(Map<String, Object> rowMap, int index, Set<String> mergeDims) {
        if (bizModelBean != null && bizModelBean.isRelationModel()
                && rowMap.keySet().stream().anyMatch(k -> !IRdQueryService.ID_FIELD.equals(k))) {
            ReportCellInfoService.getDefaultValMap(bizModelBean, false).forEach(rowMap::putIfAbsent);
        }
        //去除度量字段等
        getMetricNotSets().forEach(rowMap::remove);
        //设定维度字段，初始化默认进行空值展示
        mergeDims.forEach(f -> rowMap.put(f, null));
        //创建标准格式行实体对象
        return RowWrapper.of(DataSetRowUtil.createRow(rowMap, bizModelBean, true), index);
    }

    /**
     * True whenever any field is hidden, the same condition under which initData fills the sum and
     * group-by sets.
     */
    public boolean isSum() {
        return CollectionUtils.isNotEmpty(getHideFields());
    }

    public void applySelectFieldsForEmrModelRequest(EmrModelRequest request) {
        //不存在需要统一汇总分组的字段
        if (CollectionUtils.isEmpty(getHideFields())) {
            return;
        }
        // Example: sum {amt} and select {org, dept} give selects amt with SUM, org and dept, and
        // group "org,dept" in HashSet iteration order. With no select fields the joiner yields an
        // empty group string.
        StringJoiner groups = new StringJoiner(",");
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(16);
        getSumFields().forEach(s -> {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(s, s);
            selectField.setFunc(DataQueryGroupActionEnum.SUM.name());
            selectFields.add(selectField);
        });
        getSelectFields().forEach(s -> {
            selectFields.add(new BizDataModelRequest.SelectField(s, s));
            groups.add(s);
        });
        //将选择的字段进行更新
        request.setSelects(selectFields);
        request.setGroup(groups.toString());
        //需要拼接全选条件的字段
        if (CollectionUtils.isNotEmpty(getDefaultAllFilters())) {
            // A new set is passed, so later changes to this service's set do not reach the
            // request.
            request.setDefaultAllFilters(new HashSet<>(getDefaultAllFilters()));
        }
    }
}

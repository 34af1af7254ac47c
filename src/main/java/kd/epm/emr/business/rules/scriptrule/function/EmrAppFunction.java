/*
 * Data function over one of this module's business models, identified by model id and business
 * model id. Whether that business model is multi-dimensional, as read from the model cache,
 * decides the scope class used in scopeInfo, whether a cube name is cached, and how queryData
 * turns the rows from queryDataSet into a result. Multi models must yield at most one value. Other
 * models use the measure field's type for defaults, summing decimals and requiring a single value
 * for other types.
 */
package kd.epm.emr.business.rules.scriptrule.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.vo.DataQueryVO;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrAppFunction extends AbstractAppFunction {

    protected long bizModelId;

    public EmrAppFunction(long modelId, long bizModelId) {
        super(modelId);
        this.bizModelId = bizModelId;
    }

    @Override
    public ScopeInfo scopeInfo(ScopeInfo contextScope, String expression) {
        // scope
        ScopeInfo scopeInfo = isMulti() ? new ScopeInfo() : new RelationScopeInfo();
        scopeInfo.setModelId(modelId);
        scopeInfo.setBizmodelId(bizModelId);
        scopeInfo.parserScopeExpr(modelId, expression);
        return scopeInfo.mergeReduce(contextScope);
    }

    @Override
    public boolean isMulti() {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiAndNotExtModel();
    }

    @Override
    public String getCube() {
        // Non-multi models never set the cube, so getCube returns null for them.
        if (cube == null && isMulti()) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
            cube = bizModelBean.getCube();
        }
        return cube;
    }

    @Override
    public Object[] queryData(DataQueryVO dataQueryVO) {
        List<Object> results = new ArrayList<>();
        // The try-with-resources closes the stream after every row's measure value is copied into
        // the list.
        try (DataSet rows = queryDataSet(dataQueryVO)) {
            for (Row row : rows) {
                results.add(row.get(dataQueryVO.getMeasure()));
            }
        }
        // Multi models ignore isAllowMoreThanOneResult: no rows gives zero, and more than one row
        // is an error.
        if (isMulti()) {
            if (CollectionUtils.isEmpty(results)) {
                return wrapObjectArray(BigDecimal.ZERO);
            }

            if (results.size() > 1) {
                throw new RuleException(String.format(
                        ResManager.loadKDString("DGET函数返回值不唯一，请检查维度或字段组合是否完整。",
                                "EmrAppFunction_1", "epm-emr-business")));
            } else {
                return wrapObjectArray(getValue(results.get(0)));
            }
        }


        String measure = dataQueryVO.getMeasure();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        IBizModelDim relationFieldBean = RuleUtil.findRelationFieldBean(bizModelBean, measure);

        // With no rows, the default value of the measure field's data type is returned instead of
        // zero.
        if (CollectionUtils.isEmpty(results)) {
            return wrapObjectArray(relationFieldBean.getDataType().getDefValue());
        }
        if (dataQueryVO.isAllowMoreThanOneResult()) {
            // These values are returned raw, not normalized by getValue.
            return results.toArray();
        } else {
            // Decimal fields are summed even when several rows match; nulls add zero and
            // non-numeric values are skipped, so 1.50, null and 2 give 3.5.
            if (relationFieldBean.isDecimal()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object value : results) {
                    Object valueByType = getValue(value);
                    if (valueByType instanceof BigDecimal) {
                        sum = sum.add((BigDecimal) valueByType);
                    }
                }
                return wrapObjectArray(sum);
            } else {
                if (results.size() > 1) {
                    throw new RuleException(String.format(
                            ResManager.loadKDString("DGET函数返回值不唯一，请检查维度或字段组合是否完整。",
                                    "EmrAppFunction_1", "epm-emr-business")));
                } else {
                    return wrapObjectArray(getValue(results.get(0)));
                }
            }
        }
    }

    /**
     * Filters by the scope's own model and business model ids, not this instance's fields, and
     * selects every field. It returns the open stream, which the caller must close.
     */
    private DataSet queryDataSet(DataQueryVO dataQueryVO) {
        ScopeInfo scopeInfo = dataQueryVO.getScopeInfo();
        QFilter qFilter = scopeInfo.outputEpdmFilter().toQFilter(false);
        EmrModelRequest request = new EmrModelRequest(dataQueryVO.getScopeInfo().getModelId(), dataQueryVO.getScopeInfo().getBizmodelId(), true);
        request.setFilters(Collections.singletonList(qFilter));
        request.setSelects(request.getAllSelectField());
        BizDataModelResponse response = EmrModelQueryServiceHelper.queryStream(request);
        if (!response.isSuccess()) {
            throw new RuleException(response.getMessage());
        }
        return (DataSet) response.getData();
    }
}

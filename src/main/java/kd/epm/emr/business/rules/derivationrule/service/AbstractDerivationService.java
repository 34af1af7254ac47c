/*
 * Shared steps for derivation services: turn the page scope plus the rule's run parameters into
 * dimension filters, find the data model that the rule segment points at, query that model's rows,
 * and work out which field numbers count as metrics. A subclass calls getDataModelFilter and
 * getDataModel first, then passes both results to getDataModelResponseData. The helpers keep no
 * state of their own.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExecuteParameter;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDerivationService implements IDerivationService<DerivationExecuteParameter> {

    /**
     * Starts from the page's data-model scope, or from a new list when that is null, and appends
     * one scope dimension for each rule parameter. Both number and field number take the key, and
     * the one member takes id p1 as text and number p2. For example, key "entity" with (100,
     * "E01") gives a dimension "entity" whose member is id "100", number "E01".
     */
    @NotNull
    protected List<RuleScopeDim> getDataModelFilter(DerivationExecuteParameter derivationExecuteParameter) {
        BizRuleExecParam.BizRuleExecCommonParam ruleParam = derivationExecuteParameter.getRuleParam();
        DerivationRulePageVO derivationRulePageVO = derivationExecuteParameter.getDerivationRulePageVO();
        //页面范围加上规则执行参数作为过滤条件
        List<RuleScopeDim> dataModelFilter = Optional.ofNullable(derivationRulePageVO.getDataModelScopeValue())
                .orElseGet(ArrayList::new);
        ruleParam.getParams().forEach((key, value) -> {
            RuleScopeDim ruleScopeDim = new RuleScopeDim();
            ruleScopeDim.setNumber(key);
            ruleScopeDim.setFieldNumber(key);
            List<RuleMember> members = new ArrayList<>(4);
            RuleMember ruleMember = new RuleMember();
            ruleMember.setId(value.p1 + "");
            ruleMember.setNumber(value.p2);
            members.add(ruleMember);
            ruleScopeDim.setMembers(members);
            dataModelFilter.add(ruleScopeDim);
        });
        return dataModelFilter;
    }

    /**
     * Builds one QFilter per scope dimension, finding each dimension by field number, asks for
     * every field, and streams the query. The caller must close the returned data set, which
     * derive does with try-with-resources.
     */
    protected BizResultDataSet getDataModelResponseData(long modelId, BizModelBean dataModel,
                                                     List<RuleScopeDim> dataModelFilter) {
        EmrModelRequest dataModelRequest = new EmrModelRequest(modelId, dataModel.getId(), true);
        //空间坐标
        List<QFilter> dataModelQFilters = dataModelFilter.stream().map(
                ruleScopeDim -> RuleUtil.buildFilter(getBizModelDim(ruleScopeDim, dataModel), ruleScopeDim,
                        dataModel.isMultiModel())).collect(Collectors.toList());
        dataModelRequest.setFilters(dataModelQFilters);
        dataModelRequest.setSelects(dataModelRequest.getAllSelectField());
        BizDataModelResponse dataModelResponse = EmrModelQueryServiceHelper.queryStream(dataModelRequest);
        return (BizResultDataSet) dataModelResponse.getData();
    }

    /**
     * Looks the dimension up by field number, not by number; getDataModelFilter sets both to the
     * parameter key.
     */
    protected IBizModelDim getBizModelDim(RuleScopeDim ruleScopeDim, BizModelBean dataModel) {
        return dataModel.getBizModelDim(ruleScopeDim.getFieldNumber());
    }

    /**
     * The model comes from the cached model set of modelId, using the biz model id that the rule
     * segment carries.
     */
    protected BizModelBean getDataModel(DerivationExecuteParameter derivationExecuteParameter) {
        long modelId = derivationExecuteParameter.getModelId();
        Rule ruleSegment = derivationExecuteParameter.getRuleSegment();
        return EpbsModelCacheHelper.get(modelId).getBizModelById(ruleSegment.getBizModelId());
    }

    /**
     * 收集模型的指标字段number
     * @param dataModel 模型
     * @return 指标集合
     */
    @NotNull
    protected Set<String> collectMetricNumber(BizModelBean dataModel) {
        //收集指标的number
        Set<String> metricFieldNumbers = dataModel.getMetricFields().stream().map(IBaseBizModelDim::getNumber).collect(Collectors.toSet());
        // An mddx model keeps its own metric numbers even if it is also multi-model. Otherwise a
        // multi, non-ext model collapses to the single measure key, and any other model keeps its
        // metric numbers.
        if (dataModel.isMddx()) return metricFieldNumbers;
        if (dataModel.isMultiAndNotExtModel()) {
            return Collections.singleton(DimConstant.MEASURE_KEY);
        }
        return metricFieldNumbers;

    }
}

/*
 * Helper bound to a computing context that runs the data-fetching rule function. getDataSet parses
 * the raw function arguments and requires a scope. It sends the statistics mode and the query mode
 * alike to ScriptRuleUtils.getScriptDataSet and handles a plain cell fetch itself.
 */
package kd.epm.emr.business.rules.scriptrule.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.emr.business.rules.scriptrule.models.GetDataSetFunctionParameter;
import kd.epm.emr.business.rules.scriptrule.models.ScriptCellSet;
import kd.epm.emr.business.rules.scriptrule.utils.ScriptRuleUtils;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;

/**
 * olap模型类型规则方法 helper
 */
public class OlapModelFunctionHelper {
    private final ComputingContext ctx;

    /**
     * Instances are made only through createInstance.
     */
    private OlapModelFunctionHelper(ComputingContext ctx) {
        this.ctx = ctx;
    }

    public ComputingContext getCtx() {
        return ctx;
    }

    public static OlapModelFunctionHelper createInstance(ComputingContext ctx) {
        return new OlapModelFunctionHelper(ctx);
    }

    /**
     * 取数方法
     *
     * @param params 为函数入参
     * @return ScriptCellSet
     */
    public ScriptCellSet getDataSet(Object[] params) {
        GetDataSetFunctionParameter getDataSetFunctionParameter = new GetDataSetFunctionParameter(params);
        // get scope
        ScopeInfo scopeInfo = getDataSetFunctionParameter.getScopeInfo();
        // A missing scope fails here, before any mode is chosen.
        Objects.requireNonNull(scopeInfo, "scope cannot be empty");

        if (getDataSetFunctionParameter.isGroupMode()) {
            // 统计模式
            return ScriptRuleUtils.getScriptDataSet(scopeInfo, getDataSetFunctionParameter, getCtx());
        } else if (getDataSetFunctionParameter.isQueryMode()) {
            // 查询模式
            return ScriptRuleUtils.getScriptDataSet(scopeInfo, getDataSetFunctionParameter, getCtx());
        } else {
            // Plain mode takes the fixed dimensions from the scope filters and queries the
            // business result set directly.
            List<DimensionFilterItem> fixDims = ScriptRuleUtils.getFixDims(scopeInfo.getFilters());
            try(BizResultDataSet dataModelResponseData = RuleHelper.queryBizResultDataSet(scopeInfo)){
                // The rows are copied into a new list before the try block closes the result set,
                // and the business model for the cell set is resolved from the scope.
                return new ScriptCellSet(dataModelResponseData.getRowMeta(), new ArrayList<>(dataModelResponseData.getRows()),
                        getCtx(), RuleUtil.getBizModelFromScope(scopeInfo), fixDims);
            }
        }
    }
}

/*
 * Builds the data set a script rule reads for a relation scope. Each instance holds one
 * ComputingContext and passes it to every cell set it builds. The raw call arguments are wrapped
 * in a GetDataSetFunctionParameter, and the scope must be a RelationScopeInfo. Group and query
 * modes hand off to ScriptRuleUtils. The plain mode queries the business result set itself, then
 * joins its rows with a field-to-fixed-dimension map built from the scope's filters.
 */
package kd.epm.emr.business.rules.scriptrule.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.scriptrule.models.GetDataSetFunctionParameter;
import kd.epm.emr.business.rules.scriptrule.models.ScriptCellSet;
import kd.epm.emr.business.rules.scriptrule.utils.ScriptRuleUtils;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;

import org.jetbrains.annotations.NotNull;

public class RelationModelFunctionHelper {
    private final ComputingContext ctx;

    private RelationModelFunctionHelper(ComputingContext ctx) {
        this.ctx = ctx;
    }

    public static RelationModelFunctionHelper getInstance(ComputingContext ctx) {
        return new RelationModelFunctionHelper(ctx);
    }

    public ComputingContext getCtx() {
        return this.ctx;
    }

    public ScriptCellSet getDataSet(Object[] params) {
        GetDataSetFunctionParameter getDataSetFunctionParameter = new GetDataSetFunctionParameter(params);
        // A scope of any other kind, or no scope at all, fails here with a RuleException before
        // any query runs.
        if (!(getDataSetFunctionParameter.getScopeInfo() instanceof RelationScopeInfo)) {
            throw new RuleException(ResManager.loadKDString("SCOPE函数类型不匹配，请检查函数参数内容。", "RelationModelFunctionHelper_3", "epm-emr-business", new Object[0]));
        } else {
            RelationScopeInfo scopeInfo = (RelationScopeInfo)getDataSetFunctionParameter.getScopeInfo();
            Objects.requireNonNull(scopeInfo, "scope cannot be empty");
            // Group mode and query mode make the same call; only the remaining mode builds the
            // cell set in this method.
            if (getDataSetFunctionParameter.isGroupMode()) {
                return ScriptRuleUtils.getScriptDataSet(scopeInfo, getDataSetFunctionParameter, this.getCtx());
            } else if (getDataSetFunctionParameter.isQueryMode()) {
                return ScriptRuleUtils.getScriptDataSet(scopeInfo, getDataSetFunctionParameter, this.getCtx());
            } else {
                // The map is built from the scope alone, before the query, so a bad filter fails
                // before a result set is opened that would need closing.
                Map<String, RelationDimensionFilterItem> relationField2relationFixedDimension = this.getField2RelationFixedDimension(scopeInfo);
                BizResultDataSet dataModelResponseData = RuleHelper.queryBizResultDataSet(scopeInfo);
                Throwable t = null;

                ScriptCellSet cellSet;
                try {
                    // The rows are copied into a new list, so the cell set still holds them after
                    // the result set is closed in the finally block below.
                    cellSet = new ScriptCellSet(dataModelResponseData.getRowMeta(), new ArrayList(dataModelResponseData.getRows()), this.getCtx(), RuleUtil.getBizModelFromScope(scopeInfo), relationField2relationFixedDimension);
                } catch (Throwable ex) {
                    // The failure is kept so that the finally block can attach any error from
                    // close to it instead of hiding it.
                    t = ex;
                    throw ex;
                } finally {
                    if (dataModelResponseData != null) {
                        // When construction failed, an exception from close becomes a suppressed
                        // exception on the first one, and the first one propagates; when
                        // construction succeeded, an exception from close propagates itself.
                        if (t != null) {
                            try {
                                dataModelResponseData.close();
                            } catch (Throwable ex) {
                                t.addSuppressed(ex);
                            }
                        } else {
                            dataModelResponseData.close();
                        }
                    }

                }

                return cellSet;
            }
        }
    }

    @NotNull
    private Map<String, RelationDimensionFilterItem> getField2RelationFixedDimension(RelationScopeInfo scopeInfo) {
        // The sum of both filter counts sizes the lists, assuming at most one entry per filter
        // item.
        int initialCapacity = scopeInfo.getFilters().size() + scopeInfo.getRelationFilters().size();
        List<String> dimensions = new ArrayList<>(initialCapacity);
        List<RelationDimensionFilterItem> relationFixedDimensions = new ArrayList<>(initialCapacity);
        // Plain filters are passed to addDimension before relation filters, and that order decides
        // which item is later in relationFixedDimensions.
        scopeInfo.getFilters().forEach((filterItem) -> {
            ScriptRuleUtils.addDimension(filterItem, dimensions, relationFixedDimensions);
        });
        scopeInfo.getRelationFilters().forEach((filterItem) -> {
            ScriptRuleUtils.addDimension(filterItem, dimensions, relationFixedDimensions);
        });
        Map<String, RelationDimensionFilterItem> relationField2relationFixedDimension = new HashMap();
        // Keys are filter names, so when two items share a name, the later one in
        // relationFixedDimensions replaces the earlier one in the map.
        relationFixedDimensions.forEach((fixDimension) -> {
            relationField2relationFixedDimension.put(fixDimension.getName(), fixDimension);
        });
        return relationField2relationFixedDimension;
    }
}

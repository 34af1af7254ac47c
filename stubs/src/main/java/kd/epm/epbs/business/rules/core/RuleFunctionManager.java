// Stand-in for the host platform: the object behind a rule script's functions; each public method becomes a global script function.
package kd.epm.epbs.business.rules.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class RuleFunctionManager implements RuleFunction {
    private final ComputingContext ctx;

    public RuleFunctionManager(ComputingContext ctx) {
        this.ctx = ctx;
    }

    public ComputingContext getRulesEngineContext() {
        return ctx;
    }

    /** SCOPE('bizModelNumber', D_Dim([...]), ...): a scope on that business model, or on the rule's own one. */
    @Override
    public ScopeInfo scope(Object[] args) {
        ScopeInfo scope = new ScopeInfo();
        scope.setModelId(ctx.getModelId());
        int start = 0;
        if (args.length > 0 && args[0] instanceof CharSequence) {
            EpbsModelCache cache = EpbsModelCacheHelper.get(ctx.getModelId());
            BizModelBean bizModel = cache.getBizModelByNum(args[0].toString());
            if (bizModel == null) {
                throw new RuleException("business model not found: " + args[0]);
            }
            scope.setBizmodelId(bizModel.getId());
            start = 1;
        } else if (ctx.getBizModelBean() != null) {
            scope.setBizmodelId(ctx.getBizModelBean().getId());
        }
        for (int i = start; i < args.length; i++) {
            if (args[i] instanceof DimensionFilterItem) {
                scope.getFilters().add((DimensionFilterItem) args[i]);
            }
        }
        return scope;
    }

    /** D_Dim(['m1','m2']) or D_Dim('view',['m1']) or D_Dim('m'): the members of one dimension (short or full number). */
    public DimensionFilterItem dim(String dimNumber, Object[] args) {
        String full = EpbsModelCacheHelper.get(ctx.getModelId()).getShortDimNum2DimNum().get(dimNumber);
        List<String> members = new ArrayList<>();
        Object last = args.length == 0 ? null : args[args.length - 1];
        if (last instanceof Object[]) {
            for (Object o : (Object[]) last) {
                members.add(String.valueOf(o));
            }
        } else if (last instanceof Collection) {
            for (Object o : (Collection<?>) last) {
                members.add(String.valueOf(o));
            }
        } else if (last != null) {
            members.add(String.valueOf(last));
        }
        return new DimensionFilterItem(full == null ? dimNumber : full, members);
    }

    /** The business model a DGET-like function names; a missing one throws the given message. */
    protected BizModelBean getBizModelBeanInDgetFunction(Long modelId, String bizModelNumber, String errMsg) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber);
        if (bizModel == null) {
            throw new RuleException(errMsg);
        }
        return bizModel;
    }

    /** MEMBERLIST(D_Dim('m'), 'RANGE'): the stand-in keeps the named member itself. */
    public DimensionFilterItem memberList(DimensionFilterItem item, String range) {
        return item;
    }
}

// Stand-in for the host platform: the object behind a rule script's functions; each public method becomes a global script function.
package kd.epm.epbs.business.rules.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Values;
import stubhost.data.OlapSection;

public class RuleFunctionManager implements RuleFunction {
    private final ComputingContext ctx;

    public RuleFunctionManager(ComputingContext ctx) {
        this.ctx = ctx;
    }

    public ComputingContext getRulesEngineContext() {
        return ctx;
    }

    /** SCOPE('bizModelNumber', D_Dim([...]), ...): a scope on that business model, or on the rule's own one (a RelationScopeInfo on a relational one). */
    @Override
    public ScopeInfo scope(Object[] args) {
        BizModelBean bizModel = ctx.getBizModelBean();
        int start = 0;
        if (args.length > 0 && args[0] instanceof CharSequence) {
            EpbsModelCache cache = EpbsModelCacheHelper.get(ctx.getModelId());
            bizModel = cache.getBizModelByNum(args[0].toString());
            if (bizModel == null) {
                throw new RuleException("business model not found: " + args[0]);
            }
            start = 1;
        }
        ScopeInfo scope = bizModel != null && bizModel.isRelationModel() ? new RelationScopeInfo() : new ScopeInfo();
        scope.setModelId(ctx.getModelId());
        if (bizModel != null) {
            scope.setBizmodelId(bizModel.getId());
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

    /**
     * RUNS(SCOPE(...), "C('Dim@m,...')=C('Dim@m,...')"): every cube cell of the scope (open dimensions take the run's own
     * members), read at the right-hand members, is written at the left-hand members; a dimension named only on the right
     * is written at the scope's member. "Dim@current" keeps the cell's member; a plain right-hand value is written as is.
     */
    public void runs(ScopeInfo scope, String assignment) {
        EpbsModelCache cache = EpbsModelCacheHelper.get(ctx.getModelId());
        BizModelBean bizModel = cache.getBizModelById(scope.getBizmodelId());
        int eq = assignment.indexOf('=');
        Map<String, String> left = cellPairs(assignment.substring(0, eq));
        String rightText = assignment.substring(eq + 1).trim();
        Map<String, String> right = rightText.startsWith("C(") ? cellPairs(rightText) : new LinkedHashMap<>();
        Map<String, List<String>> members = new LinkedHashMap<>();
        for (DimensionFilterItem f : scope.getFilters()) {
            members.put(f.getName(), f.getValues());
        }
        for (DimensionFilterItem f : ctx.getRuntimeScope().getFilters()) {
            members.putIfAbsent(f.getName(), f.getValues());
        }
        List<String> dims = new ArrayList<>();
        for (Long dimId : cache.getBizModelDomainById(bizModel.getBizModelDomainId()).getDimensions()) {
            dims.add(cache.getDimensionById(dimId).getNumber());
        }
        Map<String, List<String>> source = new LinkedHashMap<>(members);
        right.forEach((d, m) -> source.put(d, Collections.singletonList(m)));
        List<String> measures = new ArrayList<>(OlapSection.get().measures(bizModel.getCube()));
        Map<List<Object>, Object[]> written = new LinkedHashMap<>();
        for (Object[] row : OlapSection.get().query(bizModel.getCube(), dims, measures, source, true)) {
            Object[] target = row.clone();
            for (int i = 0; i < dims.size(); i++) {
                String d = dims.get(i);
                List<String> own = members.get(d);
                if (left.containsKey(d)) {
                    target[i] = left.get(d);
                } else if (right.containsKey(d) && own != null && own.size() == 1) {
                    target[i] = own.get(0);
                }
            }
            if (!rightText.startsWith("C(")) {
                Arrays.fill(target, dims.size(), target.length, new BigDecimal(rightText));
            }
            List<Object> key = Arrays.asList(Arrays.copyOf(target, dims.size()));
            Object[] sum = written.get(key);
            if (sum == null) {
                written.put(key, target);
            } else {
                for (int j = dims.size(); j < target.length; j++) {
                    sum[j] = sum[j] == null ? target[j] : target[j] == null ? sum[j] : Values.toDecimal(sum[j]).add(Values.toDecimal(target[j]));
                }
            }
        }
        OlapSection.get().save(bizModel.getCube(), new LinkedHashMap<>(), dims, measures, new ArrayList<>(written.values()));
    }

    /** C('Dim@member,...') -> dimension number -> member ("current" members left out). */
    private Map<String, String> cellPairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        String inner = text.trim();
        inner = inner.substring(inner.indexOf('(') + 1, inner.lastIndexOf(')')).trim().replace("'", "");
        Map<String, String> shortToFull = EpbsModelCacheHelper.get(ctx.getModelId()).getShortDimNum2DimNum();
        for (String pair : inner.split(",")) {
            String[] dm = pair.trim().split("@", 2);
            if (dm.length == 2 && !"current".equalsIgnoreCase(dm[1].trim())) {
                pairs.put(shortToFull.getOrDefault(dm[0].trim(), dm[0].trim()), dm[1].trim());
            }
        }
        return pairs;
    }

    /** MEMBERLIST(D_Dim('m'), 'RANGE'): the stand-in keeps the named member itself. */
    public DimensionFilterItem memberList(DimensionFilterItem item, String range) {
        return item;
    }
}

/*
 * Prepares and runs a multidimensional data query for one report area from an EmrModelRequest and
 * a ReportContext. The request is cloned, and filters on the currency and year/period-variable
 * dimensions are rewritten to concrete members: entity numbers, resolved currencies, and replaced
 * year and period members. When those dimensions are not fully in rows/columns, or year/period
 * holds variable members, they are also appended to the selected fields. Selected dimensions,
 * filter values and the three placement flags are computed lazily and cached, so they reflect the
 * state at their first call. addSpecialLogicFilter applies the same rewrite to the original
 * request in place instead of to a clone.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.MergerEliminationHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.report.result.MDResultMap;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

public class ReportMDQueryServices implements DimMemberConstant {

    private ReportContext ctx;

    private EmrModelRequest request;

    /**
     * Selected dimension numbers, filled on the first getSelectDims call and then extended in
     * place by addSelectDims, so later readers see the appended dimensions.
     */
    private List<String> selectDims;

    /**
     * Cache of filter values per dimension, built once from the filters the request holds at that
     * moment; filters added to the request later are not picked up.
     */
    private Map<String, Collection<String>> filterValueMap;

    /**
     * These cached flags stay null until their getter first runs. isPvMoveRC reads the fields
     * directly, so it is only valid after packComInfo has evaluated them; its short-circuit order
     * matches packComInfo, so it never unboxes a field left null.
     */
    private Boolean isNotContainVar;

    private Boolean isEPInRC;

    private Boolean isECInRC;


    public ReportMDQueryServices(ReportContext ctx, EmrModelRequest request) {
        this.ctx = ctx;
        this.request = request;

    }

    public ReportMDQueryServices(ReportContext ctx, EmrModelRequest request, List<String> selectDims) {
        this.ctx = ctx;
        this.request = request;
        this.selectDims = selectDims;
    }

    /**
     * Returns an empty map when there is no request, or when a year/period variable filter
     * resolved to no members, because those dimensions are required. Otherwise it runs the
     * rewritten query; when dimensions were moved into the selects, it wraps the rows in an
     * MDResultMap built with the rewritten select list.
     */
    public Map<String, Object> queryMDData() {
        if (request == null) {
            return new HashMap<>(16);
        }
        EmrModelRequest info = packComInfo();
        // replaceDimMems sets a variable-dimension filter to an empty list when no member could be
        // resolved, and such a filter means there is nothing to query.
        if (info.getFilters().stream()
                .anyMatch(f ->
                        ctx.getVarDims().contains(f.getProperty())
                                && CollectionUtils.isEmpty(BizDataQueryUtil.getCollectionValue(f.getValue())))) {
            return new HashMap<>(16);
        }
        MergerEliminationHelper.addMergerEliminationFilter(info, ctx.getAreaContext());
        Map<String, Object> map = BizDataQueryUtil.asMap(EmrModelQueryServiceHelper.query(info));
        if (!isPvMoveRC()) {
            return map;
        }
        MDResultMap result =
                new MDResultMap(ctx.getAreaContext(), BizDataQueryUtil.getSelects(info), false);
        result.putAll(map);
        return result;
    }


    /**
     * True when at least one of the currency, business-process or variable checks failed, which is
     * exactly the case where replaceDimMems ran with isChangeRC true.
     */
    private boolean isPvMoveRC() {
        return !isECInRC || !isEPInRC || !isNotContainVar;
    }

    /**
     * Returns a fresh set, so callers such as collectDimMemVal can modify it without touching the
     * cached filter values; a dimension with no filter yields an empty set.
     */
    public Set<String> getSelectDimVal(String dimNum) {
        Collection<String> vals = getFilterValueMap().get(dimNum);
        if (vals != null) {
            return new HashSet<>(vals);
        }
        return new HashSet<>(16);
    }

    /**
     * Defaults to the request's select fields, or to the area context's row/column dimensions when
     * there is no request.
     */
    public List<String> getSelectDims() {
        if (selectDims == null) {
            if (request != null) {
                selectDims = new ArrayList<>(BizDataQueryUtil.getSelects(request));
            } else {
                selectDims = ctx.getAreaContext().getRowColDims();
            }
        }
        return selectDims;
    }

    /**
     * Keeps only filters on currency or variable dimensions, on the area's from dimensions, or on
     * R_DIM; if a property appears in two filters, the later one wins.
     */
    public Map<String, Collection<String>> getFilterValueMap() {
        if (filterValueMap == null) {
            filterValueMap = new HashMap<>(16);
            Set<String> excDims = getExcDims();
            Set<String> fromDims = ctx.getAreaContext().getFromDims();
            if (request != null) {
                request.getFilters().forEach(f -> {
                    if (excDims.contains(f.getProperty()) ||
                            fromDims.contains(f.getProperty()) ||
                            R_DIM.equals(f.getProperty())) {
                        filterValueMap.put(f.getProperty(), BizDataQueryUtil.getCollectionValue(f.getValue()));
                    }
                });
            }
        }
        return filterValueMap;
    }


    /**
     * Works on a clone so the caller's request is left unchanged; isChangeRC is false only when
     * the currency dims, the business-process dims and the variable-member check all pass.
     */
    private EmrModelRequest packComInfo() {
        EmrModelRequest copyInfo = copyInfo(this.request);

        Set<String> selectCurrencyVal = new HashSet<>(16);
        Set<String> selectEntityVal = initEPC(selectCurrencyVal);

        if (isECInRC() && isEPInRC() && isNotContainVar()) {
            replaceDimMems(copyInfo, selectEntityVal, selectCurrencyVal, false);
        } else {
            replaceDimMems(copyInfo, selectEntityVal, selectCurrencyVal, true);
        }
        return copyInfo;
    }

    public Set<String> initEPC(Set<String> selectCurrencyVal) {
        Set<String> selectEntityVal = getSelectDimVal(ctx.getMainDimNum());
        if (ctx.getCurrencyDim() != null) {
            selectCurrencyVal.addAll(getSelectDimVal(ctx.getCurrencyDim()));
        }
        return selectEntityVal;
    }

    /**
     * Resolves concrete members per dimension and mutates selectCurrencyVal. Entity values become
     * member numbers, the value "DC" is replaced by each resolved entity's default currency, and
     * year and period values go through VarLogicHelper. For example, currencies {"DC", "X"} with
     * two entities whose defaults are A and B give {"X", "A", "B"}; without "DC" the currency set
     * passes through unchanged.
     */
    public Map<String, Set<String>> collectDimMemVal(Set<String> selectEntityVal, Set<String> selectCurrencyVal) {
        boolean isExitDC = selectCurrencyVal.contains("DC");
        Map<String, Set<String>> dimensionValuesMap = new HashMap<>(16);

        Set<String> orgSet = new HashSet<>(16);
        selectCurrencyVal.remove("DC");
        for (String split : selectEntityVal) {
            String[] splitMem = DimMemberTranUtils.getSplitMem(split);
            // Only entity values that split into exactly two parts are looked up; any other value,
            // or one with no matching member, is dropped from the entity set.
            if (splitMem.length == 2) {
                MemberBean memberBean = DimMemberTranUtils.getMemberBean(splitMem, ctx.getMainDimNum(), ctx.getModelId());
                if (memberBean != null) {
                    orgSet.add(memberBean.getNumber());
                    if (isExitDC) {
                        //DC替换为组织的默认币别
                        selectCurrencyVal.add(DimMemberTranUtils.getDefaultCurrency(memberBean));
                    }
                }
            }
        }
        // 替换结果中的年科目或期间
        Pair<Set<String>, Set<String>> pair = VarLogicHelper.replaceFYAndPeriodMem(ctx, getSelectDimVal(ctx.getYearDimNum()), getSelectDimVal(ctx.getPeriodDimNum()));
        // Without a currency dimension in the context, the currency set is stored under a null
        // key, which HashMap accepts.
        dimensionValuesMap.put(ctx.getCurrencyDim(), selectCurrencyVal);
        dimensionValuesMap.put(ctx.getMainDimNum(), orgSet);
        dimensionValuesMap.put(ctx.getYearDimNum(), pair.p1);
        dimensionValuesMap.put(ctx.getPeriodDimNum(), pair.p2);

        return dimensionValuesMap;
    }

    /**
     * Rewrites only filters on currency or variable dimensions, using the collected values keyed
     * by dimension number. A dimension with no resolved values keeps its original filter, unless
     * it is a year/period variable dimension; that one gets an empty list, which queryMDData
     * treats as no data.
     */
    public void replaceDimMems(EmrModelRequest copyInfo, Set<String> selectEntityVal, Set<String> selectCurrencyVal, boolean isChangeRC) {
        Map<String, Set<String>> dimensionValuesMap = collectDimMemVal(selectEntityVal, selectCurrencyVal);
        Set<String> excDims = getExcDims();
        copyInfo.getFilters().forEach(f -> {
            if (!excDims.contains(f.getProperty())) {
                return;
            }
            Set<String> values = dimensionValuesMap.get(f.getProperty());
            if (CollectionUtils.isNotEmpty(values)) {
                f.__setValue(new ArrayList<>(values));
            } else if (ctx.getVarDims().contains(f.getProperty())) {
                //年科目、期间参数是必填
                f.__setValue(new ArrayList<>(16));
            }
        });

        if (isChangeRC) {
            // The flags addSelectDims relies on were cached from the selects before this append,
            // so adding the dimensions does not change them.
            addSelectDims();
            copyInfo.getSelects().clear();
            copyInfo.setSelects(BizDataQueryUtil.getSelectFields(getSelectDims()));
        }

    }

    /**
     * Appends the currency dims, business-process dims or variable dims whenever their check
     * failed; each dimension is added at most once.
     */
    public void addSelectDims() {
        if (!isECInRC()) {
            iterableAddSelDims(ctx.getDcDims());
        }
        if (!isEPInRC()) {
            iterableAddSelDims(ctx.getBpDims());
        }
        if (!isNotContainVar()) {
            iterableAddSelDims(ctx.getVarDims());
        }

    }

    private void iterableAddSelDims(Iterable<String> dims) {
        for (String d : dims) {
            if (!getSelectDims().contains(d)) {
                getSelectDims().add(d);
            }
        }
    }

    /**
     * True only when no selected year value and no selected period value is a variable member; a
     * missing year or period filter counts as containing none.
     */
    private boolean isNotContainVar() {
        if (this.isNotContainVar == null) {
            //年科目、期间都不包含变量成员
            this.isNotContainVar = !getSelectDimVal(ctx.getYearDimNum()).stream().anyMatch(DimMemberTranUtils::isVariableMem)
                    && !getSelectDimVal(ctx.getPeriodDimNum()).stream().anyMatch(DimMemberTranUtils::isVariableMem);
        }

        return this.isNotContainVar;
    }

    /**
     * Only matters when the context has a process dimension and is in merge-offset mode. Then it
     * is true if the selected dimensions contain exactly two or none of the business-process dims,
     * and false for a partial set such as one of them.
     */
    private boolean isEPInRC() {
        if (this.isEPInRC == null) {
            if (ctx.getProcessDim() != null && ctx.isMergeOffset()) {
                Set<String> dims = new HashSet<>(getSelectDims());
                dims.retainAll(ctx.getBpDims());
                isEPInRC = dims.size() == 2 || dims.size() == 0;
            } else {
                isEPInRC = true;
            }
        }
        return this.isEPInRC;
    }

    /**
     * The same rule applied to the currency dims: true without a currency dimension, otherwise
     * true when the selects hold exactly two or none of them.
     */
    private boolean isECInRC() {
        if (this.isECInRC == null) {
            if (ctx.getCurrencyDim() == null) {
                this.isECInRC = true;
            } else {
                Set<String> dims = new HashSet<>(getSelectDims());
                dims.retainAll(ctx.getDcDims());
                this.isECInRC = dims.size() == 2 || dims.size() == 0;
            }
        }
        return this.isECInRC;
    }


    private static EmrModelRequest copyInfo(EmrModelRequest r) {
        return r.clone();
    }

    /**
     * In-place variant of packComInfo on the original request. Each currency or variable dimension
     * with resolved values gets its filter replaced or added, dimensions without values are
     * skipped, and the request is cancelled when a year/period dimension has none.
     */
    public void addSpecialLogicFilter() {
        if (request != null) {
            Set<String> selectCurrencyVal = new HashSet<>(16);
            Set<String> selectEntityVal = initEPC(selectCurrencyVal);
            Map<String, Set<String>> dimMemValMap = collectDimMemVal(selectEntityVal, selectCurrencyVal);
            for (String d : getExcDims()) {
                Set<String> vals = dimMemValMap.get(d);
                if (CollectionUtils.isEmpty(vals)) {
                    if(ctx.getVarDims().contains(d)){
                        //年科目或期间没有可用成员时取消请求
                        request.setCancel(true);
                        // Returning here skips addSelectDims, while filters already replaced
                        // earlier in the loop stay replaced.
                        return;
                    }
                    continue;
                }
                BizDataQueryUtil.replaceOrAddFilter(request, d, vals);
            }
            addSelectDims();
        }
    }

    /**
     * Builds a fresh union of the currency and variable dims on each call; a dimension present in
     * both lists appears once.
     */
    public Set<String> getExcDims() {
        Set<String> needExcDims = new HashSet<>(16);
        needExcDims.addAll(ctx.getDcDims());
        needExcDims.addAll(ctx.getVarDims());
        return needExcDims;
    }


}

/*
 * Looks up a stored value from a list of cell member strings, one for each selected dimension, by
 * first turning that list into a lookup key. getCrossMems fills each position with the area's
 * default member and overwrites it with the given members. It then rewrites year and period
 * variables into concrete offset members, a DC currency into the organisation's default currency,
 * and the process member. getOneData joins the positions with "|" and reads this map under that
 * text. Both steps share rcIndexMap, which maps each dimension in selectDims to its key position,
 * so every dimension written must appear in selectDims. When any step fails to resolve, the lookup
 * yields null.
 */
package kd.epm.emr.business.report.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Entries are expected under keys built the way getOneData builds them; isUseLock decides whether
 * those keys keep whole member strings or only element 0 of each split member.
 */
public class MDResultMap<T> extends HashMap<String, T> implements Serializable, DimMemberConstant {

    private static final long serialVersionUID = -326256442330018567L;

    private AreaContext ctx;
    /**
     * Maps a dimension number to its index in selectDims; if a dimension appears twice, the later
     * index wins.
     */
    private Map<String, Integer> rcIndexMap;
    private List<String> selectDims;
    private EpbsModelCache modelCache;
    /**
     * When true, keys keep full member strings and the process member is never exchanged; when
     * false, keys keep only the first split part, and merge-offset areas exchange the process
     * member.
     */
    private boolean isUseLock;

    public MDResultMap(AreaContext ctx, List<String> selectDims, boolean isUseLock) {
        this.ctx = ctx;
        this.selectDims = selectDims;
        // selectDims must already be assigned here, because the index map is built from it.
        this.rcIndexMap = getRCIndexMap();
        this.modelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        this.isUseLock = isUseLock;
    }

    private final Map<String, Integer> getRCIndexMap() {
        if (rcIndexMap == null) {
            rcIndexMap = new HashMap<>(16);
            for (int i = 0; i < selectDims.size(); i++) {
                rcIndexMap.put(selectDims.get(i), i);
            }
        }
        return rcIndexMap;
    }

    @Override
    public T get(Object key) {
        // An empty map short-circuits before any member resolution, which avoids the cache
        // lookups.
        if (this.isEmpty() || key == null) {
            return null;
        }
        // The key must be a List<String> aligned position by position with selectDims; a failed
        // resolution gives getOneData a null list, which returns null.
        return getOneData(getCrossMems(key));
    }

    public T getOneData(List<String> crossMems) {
        List<String> keys = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(crossMems)) {
            if (isUseLock) {
                keys.addAll(crossMems);
            } else {
                // Without the lock only element 0 of each split member string goes into the key.
                crossMems.forEach(s -> keys.add(DimMemberTranUtils.getSplitMem(s)[0]));
            }
        }
        // A null or empty member list yields null instead of a lookup; a null position joins as
        // the text "null".
        return CollectionUtils.isEmpty(keys) ? null : super.get(String.join("|", keys));
    }

    public List<String> getCrossMems(Object key) {
        List<String> crossMems = new ArrayList<>(16);
        List<String> params = (List<String>) key;
        // Starts with one area-default entry per selected dimension, so dimensions missing from
        // params still have a value.
        appendDimMems(crossMems);
        int yOffset = 0;
        int pOffset = 0;
        Integer pVarScope = null;
        String periodMemNum = null;
        boolean isExitDC = false;
        MemberBean orgMemBean = null;
        MemberBean yearMemberBean = null;
        MemberBean periodMemberBean = null;
        // Year and period count as variables only if at least one param is a variable member;
        // otherwise they are written through like ordinary dimensions.
        boolean isExitVar = params.stream().anyMatch(s1 -> DimMemberTranUtils.isVariableMem(s1));

        String processNum = null;
        String currencyView = null;
        String processView = null;
        String yearView = null;
        String periodView = null;

        // params is read by position against selectDims, so it must not be longer than selectDims.
        for (int i = 0; i < params.size(); i++) {
            String dimNum = selectDims.get(i);
            String s = params.get(i);
            String[] splitMem = DimMemberTranUtils.getSplitMem(s);
            String memNum = DimMemberTranUtils.getMemNum(splitMem);
            String viewNum = DimMemberTranUtils.getViewNum(splitMem);

            // Year and period variables are only captured here and written after the loop; other
            // variable dimensions keep the area default from appendDimMems.
            if (isExitVar && ctx.getVarDims().contains(dimNum)) {
                if (dimNum.equals(ctx.getYearDimNum())) {
                    yOffset = DimMemberTranUtils.getOffset(splitMem);
                    yearMemberBean = getMemberBean(splitMem, dimNum);
                    yearView = viewNum;
                } else if (dimNum.equals(ctx.getPeriodDimNum())) {
                    pOffset = DimMemberTranUtils.getOffset(splitMem);
                    periodMemberBean = getMemberBean(splitMem, dimNum);
                    periodView = viewNum;
                    pVarScope = DimMemberTranUtils.getVarScope(splitMem);
                    periodMemNum = memNum;
                }
            } else if (dimNum.equals(ctx.getCurrencyDim()) && "DC".equals(memNum)) {
                isExitDC = true;
                currencyView = viewNum;
            } else if (dimNum.equals(ctx.getProcessDim())) {
                processNum = memNum;
                processView = viewNum;
            } else {
                addMemNum(crossMems, dimNum, memNum, viewNum);
                if (dimNum.equals(ctx.getMainDimNum())) {
                    // The main-dimension member is remembered so that currency and process can be
                    // derived from this organisation rather than the area default.
                    orgMemBean = EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum, viewNum, memNum);
                }
            }
        }
        boolean isBreak = false;
        // A missing year or period falls back to the area's current member and view, so an offset
        // on one still resolves against the other.
        if (isExitVar) {
            if (yearMemberBean == null) {
                yearMemberBean = getCurMemberBean(ctx.getYearDimNum());
                SimpleDimMember sdm = ctx.getAreaDimMemMap().get(ctx.getYearDimNum());
                if (sdm != null) {
                    yearView = sdm.getViewNum();
                }
            }

            if (periodMemberBean == null) {
                periodMemberBean = getCurMemberBean(ctx.getPeriodDimNum());
                SimpleDimMember sdm = ctx.getAreaDimMemMap().get(ctx.getPeriodDimNum());
                if (sdm != null) {
                    periodView = sdm.getViewNum();
                }
            }

            // A failed offset resolution marks the whole key as unresolvable, and the currency and
            // process step is skipped.
            isBreak = !handleVarLogic(yOffset, pOffset, crossMems, yearMemberBean, periodMemberBean, yearView, periodView,
                    periodMemNum, pVarScope);
        }
        boolean isExcProcess = selectDims.contains(ctx.getProcessDim());
        boolean isExcCurrency = selectDims.contains(ctx.getCurrencyDim());
        if (!isBreak && (isExcCurrency || isExcProcess)) {
            // When params carried no process member or no DC currency, the area-default values
            // already pre-filled in crossMems are checked instead.
            if (processNum == null && isExcProcess) {
                String[] split = getMemAndViewFromKey(crossMems, ctx.getProcessDim());
                if (split != null) {
                    processNum = split[0];
                    processView = DimMemberTranUtils.getViewNum(split);
                }
            }
            if (!isExitDC && isExcCurrency) {
                String[] split = getMemAndViewFromKey(crossMems, ctx.getCurrencyDim());
                if (split != null && "DC".equals(split[0])) {
                    currencyView = DimMemberTranUtils.getViewNum(split);
                    isExitDC = true;
                }
            }
            isBreak = !handleEPCLogic(crossMems, orgMemBean, processNum, isExitDC, currencyView, processView);
        }
        return isBreak ? null : crossMems;
    }

    private String[] getMemAndViewFromKey(List<String> crossMems, String dimNum) {
        // Returns null when the dimension is not selected or its position holds no member.
        Integer i = getRCIndexMap().get(dimNum);
        String[] memView = null;
        if (i != null) {
            String key = crossMems.get(i);
            if (StringUtils.isNotEmpty(key)) {
                memView = DimMemberTranUtils.getSplitMem(key);
            }
        }
        return memView;
    }

    private void appendDimMems(List<String> crossMems) {
        for (int i = 0; i < selectDims.size(); i++) {
            String val = null;
            // crossMems arrives empty from getCrossMems, so each position gets the area default,
            // or null where the area has no member for that dimension.
            if (crossMems.size() <= i) {
                String dimNum = selectDims.get(i);
                SimpleDimMember sdm = ctx.getAreaDimMemMap().get(dimNum);
                if (sdm != null) {
                    val = DimMemberTranUtils.getCommonMem(sdm.getNumber(), sdm.getViewNum());
                }
            }
            crossMems.add(i, val);
        }
    }

    private MemberBean getMemberBean(String[] splitMem, String dimNum) {
        // A three-part split resolves to the area's current member for the dimension, and a
        // two-part split is looked up by its own view and number.
        if (splitMem.length == 3) {
            return getCurMemberBean(dimNum);
        }
        if (splitMem.length == 2) {
            return EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum,
                    DimMemberTranUtils.getViewNum(splitMem), DimMemberTranUtils.getMemNum(splitMem));
        }
        return null;
    }

    private MemberBean getCurMemberBean(String dimNum) {
        SimpleDimMember sdm = ctx.getAreaDimMemMap().get(dimNum);
        if (sdm != null) {
            return EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum, sdm.getViewNum(), sdm.getNumber());
        }
        return null;
    }

    private boolean handleEPCLogic(List<String> crossMems, MemberBean orgMemBean, String processNum, boolean isExitDC,
            String currencyView, String processView) {
        // Without an organisation from params or from the area there is no default currency or
        // leaf flag, so the key is rejected.
        if (orgMemBean == null) {
            orgMemBean = getCurMemberBean(ctx.getMainDimNum());
        }
        if (orgMemBean == null) {
            return false;
        }

        if (isExitDC) {
            addMemNum(crossMems, ctx.getCurrencyDim(), DimMemberTranUtils.getDefaultCurrency(orgMemBean),
                    currencyView);
        }
        if (processNum != null) {
            String excProcessNum = processNum;
            // In merge-offset mode without the lock, the process member is exchanged according to
            // whether the organisation is a leaf.
            if (!isUseLock && ctx.isMergeOffset()) {
                excProcessNum = DimMemberTranUtils.exchangeProcess(processNum, orgMemBean.isLeaf());
            }
            addMemNum(crossMems, ctx.getProcessDim(), excProcessNum, processView);
        }

        return true;
    }

    private boolean handleVarLogic(int yOffset, int pOffset, List<String> crossMems, MemberBean yearMemberBean,
            MemberBean periodMemberBean, String yearView, String periodView, String periodMemNum, Integer pVarScope) {
        try {
            // Any exception is reported as false, for example a missing year or period bean, or a
            // year bean that is not a YearMemberBean, and the key then resolves to null.
            Pair<MemberBean, MemberBean> pair = modelCache.getOffsetMember((YearMemberBean) yearMemberBean, periodMemberBean, yOffset, pOffset);
            addMemNum(crossMems, ctx.getYearDimNum(), pair.p1.getNumber(), yearView);

            // 期间范围为空，或者期间变量本身就是 期间类型，这里 F7VarEnum.Cur.getNumber().equals(periodMemNum) 为期间类型
            if (pVarScope != null && (!F7VarEnum.Cur.getNumber().equals(periodMemNum))) {
                addMemNum(crossMems, ctx.getPeriodDimNum(), periodMemNum, periodView);
            } else {
                addMemNum(crossMems, ctx.getPeriodDimNum(), pair.p2.getNumber(), periodView);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void addMemNum(List<String> crossMems, String dimNum, String memNum, String viewNum) {
        // The dimension must be in selectDims; an unknown dimension has no index, and unboxing the
        // missing index throws.
        crossMems.set(rcIndexMap.get(dimNum), DimMemberTranUtils.getCommonMem(memNum, viewNum));
    }
}

/*
 * Resolves, for one sort position of a quick-float analysis, the member numbers of the fixed
 * header dimensions, and replaces VAR-type year or period members and a "DC" currency member with
 * concrete members. getFixCrossMembersByDataSort resets three maps and fills headerObjectMap and
 * fixDimMemMap from the header objects at the requested index. Only when a VAR or "DC" member
 * shows up does it run handleVarLogic and then handleDCLogic. Those steps put resolved
 * SimpleDimMembers into sdmMap, and replaceVarMember copies their numbers over the raw header
 * numbers in fixDimMemMap. All three maps are per-instance state reset on each call, so nothing
 * carries over from an earlier sort index.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.SimpleVarDimMember;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.MemberBean;

public class VarMemberDataSortService {

    /**
     * Used here only to record the message of a KDBizException raised by the VAR conversion, which
     * is then swallowed.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, VarMemberDataSortService.class);
    private AreaContext ctx;
    private QuickFloatBean quickFloatBean;
    //快浮固定头维度在当前排序位置的头数据
    private Map<String, IHeaderObject> headerObjectMap;
    //快浮固定头维度在当前排序位置组合后的成员
    private Map<String, String> fixDimMemMap;
    /**
     * Dimension number to resolved member for the current sort position; replaceVarMember reads
     * from it to overwrite entries in fixDimMemMap.
     */
    private Map<String, SimpleDimMember> sdmMap;

    public VarMemberDataSortService(AreaContext ctx,
        QuickFloatBean quickFloatBean) {
        this.ctx = ctx;
        this.quickFloatBean = quickFloatBean;
        this.headerObjectMap = new HashMap<>(16);
        this.fixDimMemMap = new HashMap<>(16);
        this.sdmMap = new HashMap<>(16);
    }

    /**
     * Each non-property fixed info whose header list is longer than sortIndex contributes its
     * header object at that index; shorter lists and null entries are skipped. Example: with
     * sortIndex 2, an info holding two header objects adds nothing. Without VAR or DC the result
     * follows getFixInfos order; otherwise it is rebuilt in getFixDimNums order from fixDimMemMap.
     */
    public List<String> getFixCrossMembersByDataSort(int sortIndex) {
        clear();
        List<String> crossMembers = new ArrayList<>(16);
        // DC存在在数据排序中需要特殊处理
        boolean hasVar = false;
        for (IHeaderInfo info : quickFloatBean.getFixInfos()) {
            if (!info.isProperty()) {
                if (info.getHeaderObjects().size() > sortIndex) {
                    IHeaderObject ho = info.getHeaderObjects().get(sortIndex);
                    if (ho != null) {
                        headerObjectMap.put(info.getNumber(), ho);
                        crossMembers.add(ho.getNumber());
                        fixDimMemMap.put(info.getNumber(), ho.getNumber());
                        // The flag latches: once any member is VAR or "DC", later members cannot
                        // reset it to false.
                        if (!hasVar) {
                            hasVar = ho.isVarType()
                                || "DC".equals(ho.getNumber());
                        }
                    }
                }
            }
        }
        if (hasVar) {
            // The list is rebuilt from fixDimMemMap after replacement; if handleDCLogic reports no
            // support it stays empty.
            crossMembers.clear();
            // 处理VAR逻辑
            handleVarLogic();
            if (handleDCLogic()) {
                quickFloatBean.getFixDimNums()
                    .forEach(dim -> crossMembers.add(fixDimMemMap.get(dim)));
            }
        }
        return crossMembers;
    }

    /**
     * If both year and period have header objects at this position, they are converted together.
     * Otherwise a VAR period alone is shifted by its offset, or a VAR year is paired with a period
     * taken from the float setting or from the area context before conversion.
     */
    public void handleVarLogic() {
        String yearDimNum = ctx.getYearDimNum();
        String periodDimNum = ctx.getPeriodDimNum();
        SimpleDimMember yearSdm = getSimpleDimMember(yearDimNum);
        SimpleDimMember periodSdm = getSimpleDimMember(periodDimNum);
        if (yearSdm != null && periodSdm != null) {
            tranVarSimpleDimMember(yearSdm, periodSdm);
        } else {
            if (periodSdm instanceof SimpleVarDimMember) {
                //单一年期间属于VAR范围的情况。
                MemberBean offsetMemberBean = VarLogicHelper.getOffsetMemberBean(ctx, periodDimNum,
                    ((SimpleVarDimMember) periodSdm).getOffset().intValue());
                // When no member exists at the offset, the period keeps its header number in
                // fixDimMemMap.
                if (offsetMemberBean != null) {
                    periodSdm.replaceNum(offsetMemberBean.getNumber());
                    sdmMap.put(periodDimNum, periodSdm);
                    replaceVarMember(periodDimNum);
                }
            } else if (yearSdm instanceof SimpleVarDimMember) {
                //年属于VAR范围，期间是浮动的。
                IScopeInfo scopeInfo = quickFloatBean.getFloatInfo()
                    .getFloatSettingByDimNum(periodDimNum);
                if (scopeInfo != null) {
                    // Each pass overwrites periodSdm, so for a range only the last member counts;
                    // an empty member list leaves it null and the conversion below does nothing.
                    for (IDimensionMember member : scopeInfo.getRowColDimensionEntry()
                        .getMembers()) {
                        periodSdm = VarLogicHelper
                            .getSimpleDimMember(periodDimNum, member);
                    }
                } else {
                    periodSdm = ctx.getAreaDimMemMap().get(periodDimNum);
                }
                tranVarSimpleDimMember(yearSdm, periodSdm);
            }
        }
    }

    /**
     * Both members must be non-null. They are put into sdmMap under their own dimension numbers,
     * and the map is passed with the context to TranNumberHelper. A KDBizException is only logged,
     * and the finally block still copies whatever the map then holds into fixDimMemMap, so a
     * failed conversion does not stop the replacement.
     */
    public void tranVarSimpleDimMember(SimpleDimMember yearSdm,
        SimpleDimMember periodSdm) {
        if (yearSdm != null && periodSdm != null) {
            sdmMap.put(yearSdm.getDimNum(), yearSdm);
            sdmMap.put(periodSdm.getDimNum(), periodSdm);
            try {
                TranNumberHelper.handleVarLogic(sdmMap, ctx);
            } catch (KDBizException e) {
                log.info(e.getMessage());
            } finally {
                replaceVarMember(yearSdm.getDimNum());
                replaceVarMember(periodSdm.getDimNum());
            }
        }
    }

    public void replaceVarMember(String dimNum) {
        SimpleDimMember sdm = sdmMap.get(dimNum);
        // A dimension with no resolved member keeps the number taken from its header object.
        if (sdm != null) {
            fixDimMemMap.put(dimNum, sdm.getNumber());
        }
    }

    public SimpleDimMember getSimpleDimMember(String dimNum) {
        SimpleDimMember sdm = null;
        // Returns null when the dimension has no header object at the current sort position.
        IHeaderObject ho = headerObjectMap.get(dimNum);
        if (ho != null) {
            sdm = VarLogicHelper.getSimpleDimMember(dimNum, ho);
        }
        return sdm;
    }

    /**
     * 快速浮动分析的数据排序的币种维度获取默认币种。
     * @return 是否支持币种转换
     */
    public boolean handleDCLogic() {
        String currencyDim = ctx.getCurrencyDim();
        boolean isSupport = true;
        // isSupport turns false only when the main dimension has no header object here but has a
        // float setting that is floating; every other path returns true.
        if (currencyDim != null) {
            IHeaderObject ho = headerObjectMap.get(currencyDim);
            if (ho != null && "DC".equals(ho.getNumber())) {
                String mainDimNum = ctx.getMainDimNum();
                String viewNum = null;
                String memNum = null;
                // Main-dimension member source, in order: its header object at this position
                // (ignored if empty), else a non-floating float setting (last member), else the
                // area context.
                IHeaderObject mHo = headerObjectMap.get(mainDimNum);
                if (mHo != null) {
                    if (!mHo.isEmpty()) {
                        viewNum = mHo.getViewNumber();
                        memNum = mHo.getNumber();
                    }
                } else {
                    IScopeInfo scopeInfo = quickFloatBean.getFloatInfo()
                        .getFloatSettingByDimNum(mainDimNum);
                    if (scopeInfo != null) {
                        isSupport = !scopeInfo.isFloat();
                        if (isSupport) {
                            for (IDimensionMember member : scopeInfo.getRowColDimensionEntry()
                                .getMembers()) {
                                // 如果为区间，这里只取最后一个
                                viewNum = member.getViewNumber();
                                memNum = member.getNumber();
                            }
                        }

                    } else {
                        SimpleDimMember sdm = ctx.getAreaDimMemMap().get(mainDimNum);
                        if (sdm != null) {
                            viewNum = sdm.getViewNum();
                            memNum = sdm.getNumber();
                        }
                    }
                }
                // The default currency is looked up only when both numbers were found; otherwise
                // the "DC" number stays in fixDimMemMap.
                if (viewNum != null && memNum != null) {
                    SimpleDimMember sdm = DCLogicHelper
                        .getDefaultCurrency(ctx.getModelId(), mainDimNum, viewNum, memNum,
                            currencyDim);
                    if (sdm != null) {
                        sdmMap.put(currencyDim, sdm);
                        replaceVarMember(currencyDim);
                    }
                }
            }
        }
        return isSupport;
    }

    /**
     * Called at the start of every sort-position lookup so maps from a previous index do not leak
     * in.
     */
    public void clear() {
        headerObjectMap.clear();
        fixDimMemMap.clear();
        sdmMap.clear();
    }
}

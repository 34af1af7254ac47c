/*
 * Splits a report template's float area into groups of fixed-dimension members ("block float"), so
 * that each group can be worked through as its own pass. Callers use getBlockFloatInfo, which
 * builds the object and runs initData. initData reads the partition's row/column scope infos and
 * sorts them into float and fixed dimensions, recording each one's configured members and flags
 * for year/period variables and the currency DC member. When any fixed dimension has several
 * members, it resolves year and period variables against the area's current members, copies the
 * other fixed dimensions, and then builds fixDimMems and inputFixDimMems one group at a time. The
 * remaining getters read that state, cache derived lists lazily, and record offset lookup failures
 * in hasExcException instead of throwing.
 */
package kd.epm.emr.business.report.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.SimpleVarDimMember;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class BlockFloatInfo implements Serializable {
    private static final long serialVersionUID = 3712245820670190765L;

    Log log = LogFactory.getLog(BlockFloatInfo.class);
    /**
     * Supplies the dimension numbers (year, period, currency), model ids, variable dimensions and
     * current members that every resolution step reads.
     */
    private AreaContext areaContext;
    private IFloatInfo floatInfo;
    /**
     * Set only from fixed year entries, while hasFloatYearVar covers float ones; hasYearVar() ORs
     * the two.
     */
    private boolean hasYearVar;
    private boolean hasPeriodVar;
    private boolean hasFloatPeriodVar;
    private boolean hasFloatYearVar;
    private boolean hasDC;
    private List<String> fixDims; //排除浮动维度，含币种维度
    private List<String> fixDimsWithoutMetric; //排除度量维度的fixDims
    private List<String> floatDims; //跨行跨列配置的浮动维度 如 1000行，度量为全部浮动，用户再限定指标科目性质为流动负债，可以通过这里获取
    private List<List<Object>> fixDimMems;//多了度量维度
    private List<List<Object>> rdFixDimMemsExcludeMetric;//排除度量维度后的fixDimMems缓存
    private List<List<Object>> inputFixDimMems; //输入的数据
    private Map<String, List<String>> dimMemNumMap; //每个普通固定维度下面的成员
    private boolean hasBlockFloat; //只要有一个维度下面有多个成员，存在块浮动
    /**
     * Transient and lazily loaded by getModelCache, so after deserialization it is null and is
     * fetched again on first use; bizModelBean is handled the same way.
     */
    private transient EpbsModelCache modelCache;
    private transient BizModelBean bizModelBean;
    private Map<String, List<SimpleDimMember>> moreFixDimMap; //所有固定维度 包括年 期间的  简单维度成员
    private transient Set<String> yearMembers;
    private Map<String, List<IDimensionMember>> dimMemSettingMap;
    private Map<String, List<Object>> rdMoreFixValMap; // 包含度量维度
    /**
     * Set when the year or period dimension appears in any dimension entry, whether float or
     * fixed.
     */
    private boolean hasYearOrPeriod;
    /**
     * Set whenever an offset lookup throws KDBizException or a year/period resolution yields no
     * members; the failure is logged and processing carries on.
     */
    private boolean hasExcException;
    private List<Integer> yearOffsetList; //当期间有变量时，存在年偏移
    private Integer metricIndex; //度量维度index


    /**
     * Only allocates empty containers; nothing is filled until initData runs, and the lazily
     * derived lists stay null until their getters are first called.
     */
    public BlockFloatInfo(AreaContext areaContext, IFloatInfo floatInfo) {
        this.areaContext = areaContext;
        this.floatInfo = floatInfo;
        this.fixDims = new ArrayList<>(16);
        this.fixDimMems = new ArrayList<>(16);
        this.inputFixDimMems = new ArrayList<>(16);
        this.moreFixDimMap = new HashMap<>(16);
        this.floatDims = new ArrayList<>(16);
        this.dimMemSettingMap = new HashMap<>(16);
        this.dimMemNumMap = new HashMap<>(16);
        this.rdMoreFixValMap = new HashMap<>(16);
    }

    /**
     * Loaded once from the model cache by the area's business model id and reused on later calls.
     */
    public BizModelBean getBizModelBean() {
        if (bizModelBean == null) {
            bizModelBean = getModelCache().getBizModelById(areaContext.getBizModelId());
        }
        return bizModelBean;
    }

    /**
     * Handles a scope info that has no row/column dimension entry. A fixed scope with a number
     * gets one value per non-sum field scope, resolved through the business model's relation
     * field, or else one value per metric number. The values are stored in rdMoreFixValMap for
     * initData to read group by group. A float scope only records its number.
     */
    public void initFieldScopes(IScopeInfo scopeInfo) {
        List<Object> objects = new ArrayList<>(16); //每个维度的成员
        if (!scopeInfo.isFloat() && StringUtils.isNotEmpty(scopeInfo.getNumber())) {
            if (CollectionUtils.isNotEmpty(scopeInfo.getFieldScopes())) {
                scopeInfo.getFieldScopes().forEach(f -> {
                    // Skipping sum field scopes means the value list can be shorter than the field
                    // scope list, and the group count initData later takes from this list shrinks
                    // with it.
                    if (f.isSum()) {
                        //不支持合计
                        return;
                    }
                    objects.add(SpreadDataModelUtil.getRelationFieldValve(areaContext.getModelId(), getBizModelBean(), scopeInfo.getNumber(), CondFilterHelper.getSingleValue(f)));
                });
            } else if (CollectionUtils.isNotEmpty(scopeInfo.getMetricInfos())) {
                scopeInfo.getMetricInfos().forEach(m -> objects.add(m.getNumber()));
            }
        }

        if (scopeInfo.isFloat()) {
            getFloatDims().add(scopeInfo.getNumber());
        } else {
            getFixDims().add(scopeInfo.getNumber());
            getRdMoreFixValMap().put(scopeInfo.getNumber(), objects);
            // Each fixed scope combines its result with the flag set by the earlier ones.
            hasBlockFloat = hasBlockFloat || objects.size() > 1;
        }
    }

    /**
     * With a null floatInfo every list stays empty and hasBlockFloat stays false, so
     * getBlockFloatSize returns 1.
     */
    public void initData() {
        if (floatInfo == null) {
            return;
        }

        // This is the group count. It takes the largest member count of the fixed dimension
        // entries.
        int size = 1;
        for (IScopeInfo scopeInfo : floatInfo.getPartition().getRowColScopeInfos()) {
            IRowColDimensionEntry dimensionEntry;
            if ((dimensionEntry = scopeInfo.getRowColDimensionEntry()) == null) {
                //维度上下文选项
                initFieldScopes(scopeInfo);
                continue;
            }
            // A blank scope number falls back to the dimension's own number, and that key is used
            // in every map and list below.
            String fieldNum = StringUtils.isNotBlank(scopeInfo.getNumber()) ? scopeInfo.getNumber() : dimensionEntry.getDimension().getNumber();

            dimMemSettingMap.put(fieldNum, dimensionEntry.getMembers());

            // Float dimensions only add to floatDims and to the variable flags; they never
            // contribute to the group count.
            if (scopeInfo.isFloat()) {
                boolean isPeriod = StringUtils.equals(areaContext.getPeriodDimNum(), fieldNum);
                boolean isYear = StringUtils.equals(areaContext.getYearDimNum(), fieldNum);
                if (isYear || isPeriod) {
                    hasYearOrPeriod = true;
                    for (IDimensionMember member : dimensionEntry.getMembers()) {
                        if (QuoteTypeEnum.VAR.getValue().equals(member.getType())) {
                            if (isYear) {
                                hasFloatYearVar = true;
                            } else {
                                hasFloatPeriodVar = true;
                            }
                        }
                    }
                }
                floatDims.add(fieldNum);
            } else {
                fixDims.add(fieldNum);

                size = Math.max(size, dimensionEntry.getMembers().size());
                // Turns true as soon as any fixed entry so far has had more than one member; for
                // example, entries with 3 and then 1 members leave size at 3 and the flag true.
                hasBlockFloat = hasBlockFloat || size > 1;
                if (StringUtils.equals(areaContext.getCurrencyDim(), fieldNum)) {
                    // Each currency entry overwrites hasDC, so the flag reflects the last currency
                    // entry seen.
                    hasDC = dimensionEntry.getMembers().stream().anyMatch(m -> "DC".equals(m.getNumber())); //币种维度存在DC成员直接抛异常
                } else if (StringUtils.equals(areaContext.getYearDimNum(), fieldNum)) {
                    hasYearOrPeriod = true;
                    this.hasYearVar = dimensionEntry.getMembers().stream().anyMatch(m -> QuoteTypeEnum.VAR.getValue().equals(m.getType()));

                } else if (StringUtils.equals(areaContext.getPeriodDimNum(), fieldNum)) {
                    hasYearOrPeriod = true;
                    this.hasPeriodVar = dimensionEntry.getMembers().stream().anyMatch(m -> QuoteTypeEnum.VAR.getValue().equals(m.getType()));
                }
            }

        }
        if (hasBlockFloat) {
            if (MapUtils.isNotEmpty(getRdMoreFixValMap())) {
                // When field scopes filled rdMoreFixValMap, the group count becomes the value
                // count of whichever entry the HashMap yields first; for example, 4 values there
                // give 4 groups even if a dimension entry had 3 members.
                size = getRdMoreFixValMap().entrySet().iterator().next().getValue().size();
            }

            // Checked before any variable is resolved, so a DC currency member fails the whole
            // build with KDBizException.
            if (hasDC()) {
                throw new KDBizException(ResManager.loadKDString("块浮动不支持币种为DC的成员处理，请修改模板。", "FloatDataProviderServiceImpl_1", "epm-emr-formplugin", new Object[0]));
            }
            // Year must run before period, because the period handler reads the resolved year
            // members from moreFixDimMap and rewrites them in place. handleOtherDim then fills
            // only the fixed dimensions that are not area variable dimensions.
            handleYearVarLogic();
            handlePeriodVarLogic();

            handleOtherDim();

            //填充fixDimMems inputFixDimMems
            for (int i = 0; i < size; i++) {
                List<Object> oneGroupMem = new ArrayList<>(16);
                List<Object> oneGroupInputMem = new ArrayList<>(16);
                for (String fixDim : fixDims) {
                    List<SimpleDimMember> sdmList = moreFixDimMap.get(fixDim);
                    // A dimension with no member objects falls back to its field scope values, and
                    // one with neither adds nothing, so a group can be shorter than fixDims.
                    if (CollectionUtils.isEmpty(sdmList)) {
                        if (getRdMoreFixValMap().get(fixDim) != null) {
                            oneGroupMem.add(getRdMoreFixValMap().get(fixDim).get(i));
                        }
                    } else {
                        oneGroupMem.add(sdmList.get(i).getNumber());
                    }
                    // Input groups read the number strings captured when the handlers ran, whereas
                    // fixDimMems reads SimpleDimMember objects that period handling may later
                    // rewrite, so the year column of the two can differ.
                    List<String> numList = dimMemNumMap.get(fixDim);
                    if (CollectionUtils.isEmpty(numList)) {
                        if (getRdMoreFixValMap().get(fixDim) != null) {
                            oneGroupInputMem.add(getRdMoreFixValMap().get(fixDim).get(i));
                        }
                    } else {
                        oneGroupInputMem.add(numList.get(i));
                    }
                }
                fixDimMems.add(oneGroupMem);
                inputFixDimMems.add(oneGroupInputMem);
            }
        }

    }

    //获取请求数据中维度成员的索引 主要考虑块浮动这个像素
    //获取制定维度所有的成员即可 floatDims不考虑哦
    public int getFixDimMemIndex(String dimNum, String memNum) {
        // The result is 0 unless the dimension is fixed, block float is on and the dimension is an
        // area variable dimension. In that case it is memNum's position in dimMemNumMap, or -1
        // when memNum is not there.
        int index = 0;
        if (!getFloatDims().contains(dimNum)) {
            if (hasBlockFloat()) {
                if (getAreaContext().getVarDims().contains(dimNum)) {
                    //block float 变量维度
                    index = getDimMemNumMap().get(dimNum).indexOf(memNum);
                }
            }
        }
        return index;
    }

    /**
     * For each fixed dimension that is not a variable dimension, appends one SimpleDimMember and
     * one number per configured member, in configured order. computeIfAbsent appends to any list
     * already present rather than replacing it.
     */
    private void handleOtherDim() {
        getDimMemSettingMap().forEach((k, v) -> {
            if (!areaContext.getVarDims().contains(k)) {//如果不是变量维度
                if (getFixDims().contains(k)) {
                    v.forEach(m -> {
                        getMoreFixDimMap().computeIfAbsent(k, s -> new ArrayList<>(16)).add(VarLogicHelper.getSimpleDimMember(k, m));
                        getDimMemNumMap().computeIfAbsent(k, s -> new ArrayList<>(16)).add(m.getNumber());
                    });
                }
            }
        });
    }

    /**
     * Only runs when the year dimension is fixed and has configured members; float years are
     * resolved later by getYearMembers.
     */
    private void handleYearVarLogic() {
        List<IDimensionMember> memberList = getDimMemSettingMap().get(areaContext.getYearDimNum());
        if (CollectionUtils.isEmpty(memberList)) {
            return;
        }
        if (!getFixDims().contains(areaContext.getYearDimNum())) {
            return;
        }

        List<SimpleDimMember> yearMembers = new ArrayList<>(16);
        List<String> yearNums = new ArrayList<>(16);

        // With a variable, every configured member is shifted by its offset from the area's
        // current year member. If the current member is not a YearMemberBean, no members are added
        // and the empty-list check below raises the exception flag.
        if (hasYearVar()) {
            //基准成员
            MemberBean memberBean = getCurMemberBean(areaContext.getYearDimNum());
            if (memberBean instanceof YearMemberBean) {
                memberList.forEach(m -> {
                    SimpleDimMember sdm = VarLogicHelper.getSimpleDimMember(areaContext.getYearDimNum(), m);
                    // A failed offset lookup keeps the member with its configured number, so the
                    // group count still matches the configured member count.
                    try {
                        MemberBean offsetMember = VarLogicHelper.getYearOffsetMember(m, memberBean, true);
                        if (offsetMember != null) {
                            sdm.replaceNum(offsetMember.getNumber());
                        }
                    } catch (KDBizException e) {
                        setExcException(true);
                        log.info("BlockFloatInfo handleYearVarLogic Exceptions：", e);
                    }
                    yearMembers.add(sdm);
                    yearNums.add(sdm.getNumber());
                });
            }
        } else {
            memberList.forEach(m -> {
                yearMembers.add(VarLogicHelper.getSimpleDimMember(areaContext.getYearDimNum(), m));
                yearNums.add(m.getNumber());
            });
        }
        // The lists are stored even when empty, so the group loop in initData sees an empty year
        // column.
        if (CollectionUtils.isEmpty(yearMembers)) {
            //忽略取值异常
            setExcException(true);
        }
        getDimMemNumMap().put(areaContext.getYearDimNum(), yearNums);
        getMoreFixDimMap().put(areaContext.getYearDimNum(), yearMembers);
    }

    /**
     * Protected so subclasses can override it. Resolution also runs for a float period variable,
     * but the results are stored only when the period is a fixed dimension.
     */
    protected void handlePeriodVarLogic() {
        List<IDimensionMember> memberList = getDimMemSettingMap().get(areaContext.getPeriodDimNum());
        if (CollectionUtils.isEmpty(memberList)) {
            return;
        }
        if (!hasPeriodVar() && !getFixDims().contains(areaContext.getPeriodDimNum())) {
            return;
        }
        List<SimpleDimMember> periodMembers = new ArrayList<>(16);
        List<String> periods = new ArrayList<>(16);
        // yearInFix means handleYearVarLogic already stored year members; period i is then paired
        // with year i, so the year list must be at least as long as the period list.
        if (hasPeriodVar()) {//期间为变量
            List<SimpleDimMember> yearMems = getMoreFixDimMap().get(areaContext.getYearDimNum());
            boolean yearInFix = CollectionUtils.isNotEmpty(yearMems);

            MemberBean memberBean = getCurMemberBean(areaContext.getPeriodDimNum());
            if (memberBean != null) {

                for (int i = 0; i < memberList.size(); i++) {
                    IDimensionMember member = memberList.get(i);

                    SimpleDimMember sdm = VarLogicHelper.getSimpleDimMember(areaContext.getPeriodDimNum(), member);
                    if (QuoteTypeEnum.VAR.getValue().equals(member.getType())) {
                        try {
                            //期间变量+固定年
                            if (yearInFix) {
                                SimpleDimMember yearMem = yearMems.get(i);
                                MemberBean yearMemberBean = EpbsThreadCache.findMemberBeanByNum(areaContext.getModelId(), areaContext.getYearDimNum(), yearMem.getViewNum(), yearMem.getNumber());
                                if (yearMemberBean != null) {
                                    // The offset is applied to the year/period pair together: p1
                                    // becomes the group's year and p2 its period. The year member
                                    // is rewritten in place, which changes fixDimMems but not the
                                    // year numbers already stored in dimMemNumMap.
                                    Pair<MemberBean, MemberBean> pair = getModelCache().getOffsetMember((YearMemberBean) yearMemberBean, memberBean, 0, member.getOffset().intValue());
                                    // A SimpleVarDimMember has its number set directly, while
                                    // other members go through replaceNum.
                                    if (yearMem instanceof SimpleVarDimMember) {
                                        yearMem.setNumber(pair.p1.getNumber());
                                    } else {
                                        yearMem.replaceNum(pair.p1.getNumber());//这里替换掉offset
                                    }

                                    sdm.replaceNum(pair.p2.getNumber());//这里替换掉offset
                                }

                            } else {//期间变量+变量年
                                // Without a fixed year, the period is shifted from the current
                                // period member alone.
                                MemberBean offsetMemberBean = VarLogicHelper.getOffsetMemberBean(memberBean, member.getOffset().intValue(), false);
                                if (offsetMemberBean != null) {
                                    sdm.replaceNum(offsetMemberBean.getNumber());
                                }
                            }
                        } catch (KDBizException e) {
                            //忽略取值异常
                            setExcException(true);
                            log.info("BlockFloatInfo handlePeriodVarLogic Exceptions：", e);
                        }
                    }
                    // Non-variable members, and variable members whose lookup failed or found
                    // nothing, keep their configured number.
                    periods.add(sdm.getNumber());
                    periodMembers.add(sdm);
                }
            }

        } else {
            memberList.forEach(m -> {
                periodMembers.add(VarLogicHelper.getSimpleDimMember(areaContext.getPeriodDimNum(), m));
                periods.add(m.getNumber());
            });
        }
        if (CollectionUtils.isEmpty(periodMembers)) {
            //忽略取值异常
            setExcException(true);
        }

        if (getFixDims().contains(areaContext.getPeriodDimNum())) {
            getDimMemNumMap().put(areaContext.getPeriodDimNum(), periods);
            getMoreFixDimMap().put(areaContext.getPeriodDimNum(), periodMembers);
        }

    }

    /**
     * Looks up the dimension's current member from the area's dimension-member map; the result can
     * be null, which each caller checks before using it.
     */
    private MemberBean getCurMemberBean(String dimNum) {
        return (MemberBean) VarLogicHelper.getMemberBeanSupplier(areaContext.getAreaDimMemMap(), areaContext.getModelId(), dimNum).get();

    }

    /**
     * Loaded once per instance by model id, and reloaded after deserialization because the field
     * is transient.
     */
    public EpbsModelCache getModelCache() {
        if (modelCache == null) {
            modelCache = EpbsModelCacheHelper.get(areaContext.getModelId());
        }
        return modelCache;
    }

    /**
     * True for a year variable in either the fixed or the float configuration.
     */
    public boolean hasYearVar() {
        return this.hasYearVar || this.hasFloatYearVar;
    }

    public boolean hasPeriodVar() {
        return this.hasPeriodVar || this.hasFloatPeriodVar;
    }

    public boolean hasDC() {
        return hasDC;
    }

    public List<String> getFixDims() {
        return fixDims;
    }

    public List<List<Object>> getFixDimMems() {
        return fixDimMems;
    }

    public List<List<Object>> getInputFixDimMems() {
        return inputFixDimMems;
    }

    public boolean hasBlockFloat() {
        return hasBlockFloat;
    }

    public Map<String, List<SimpleDimMember>> getMoreFixDimMap() {
        return moreFixDimMap;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    /**
     * The only place that runs initData for callers. It may throw KDBizException for a DC currency
     * member, and everything else reads the fields this call fills.
     */
    public static BlockFloatInfo getBlockFloatInfo(AreaContext areaContext, IFloatInfo floatInfo) {
        BlockFloatInfo blockFloatInfo = new BlockFloatInfo(areaContext, floatInfo);
        blockFloatInfo.initData();
        return blockFloatInfo;
    }

    public Map<String, List<IDimensionMember>> getDimMemSettingMap() {
        return dimMemSettingMap;
    }

    public Map<String, List<String>> getDimMemNumMap() {
        return dimMemNumMap;
    }

    /**
     * Builds once and caches the year numbers the area covers; the set is empty when the year has
     * no configured members.
     */
    public Set<String> getYearMembers() {
        if (yearMembers == null) {
            yearMembers = new HashSet<>(16);

            List<IDimensionMember> memberList = getDimMemSettingMap().get(areaContext.getYearDimNum());
            if (CollectionUtils.isNotEmpty(memberList)) {
                MemberBean curMemberBean = getCurMemberBean(areaContext.getYearDimNum());

                // For a float year variable, only the first configured member's offset and scope
                // are used: the range is expanded from the shifted current member.
                if (getFloatDims().contains(areaContext.getYearDimNum())) {
                    if (hasFloatYearVar()) {
                        MemberBean offsetMember = VarLogicHelper.getOffsetMemberBean(curMemberBean, memberList.get(0).getOffset().intValue(), true);
                        if (offsetMember != null) {
                            offsetMember.getMembers(RangeEnum.getRangeByVal(memberList.get(0).getScope())).forEach(m -> yearMembers.add(m.getNumber()));
                        }
                    } else {
                        memberList.forEach(m -> yearMembers.addAll(SpreadMemberHelper.getMemberRangeItem(areaContext.getYearDimNum(), m, areaContext.getModelId()).getMemberNums()));
                    }
                } else {
                    // For a fixed year, variables are shifted from the current member and are
                    // skipped when there is no current member or no offset result; fixed members
                    // are added as configured.
                    memberList.forEach(m -> {
                        if (QuoteTypeEnum.VAR.getValue().equals(m.getType())) {
                            if (curMemberBean != null) {
                                MemberBean offsetMemberBean = VarLogicHelper.getOffsetMemberBean(curMemberBean, m.getOffset().intValue(), true);
                                if (offsetMemberBean != null) {
                                    yearMembers.add(offsetMemberBean.getNumber());
                                }
                            }
                        } else {
                            yearMembers.add(m.getNumber());
                        }

                    });
                }
            }
        }

        return yearMembers;
    }

    /**
     * Membership test against the cached year set from getYearMembers, matching exact member
     * numbers.
     */
    public boolean isYearInFloatMemRange(String memNum) {
        return getYearMembers().contains(memNum);
    }

    public Map<String, List<Object>> getRdMoreFixValMap() {
        return rdMoreFixValMap;
    }

    public boolean hasYearOrPeriod() {
        return hasYearOrPeriod;
    }

    public AreaContext getAreaContext() {
        return areaContext;
    }

    public boolean hasExcException() {
        return hasExcException;
    }

    public void setExcException(boolean hasExcException) {
        this.hasExcException = hasExcException;
    }

    public boolean hasFloatPeriodVar() {
        return hasFloatPeriodVar;
    }

    public boolean hasFloatYearVar() {
        return hasFloatYearVar;
    }

    public IFloatInfo getFloatInfo() {
        return floatInfo;
    }

    /**
     * Holds one year offset per configured period member: the offset computed for a variable
     * member and 0 for a fixed one. A failed lookup adds no entry, so later positions shift. The
     * list is cached, failures included, and stays empty when there is no period variable.
     */
    public List<Integer> getYearOffsetList() {
        if(yearOffsetList==null){
            yearOffsetList = new ArrayList<>(16);
            if (hasPeriodVar()) {
                List<IDimensionMember> memberList = getDimMemSettingMap().get(getAreaContext().getPeriodDimNum());
                if (CollectionUtils.isNotEmpty(memberList)) {
                    memberList.forEach(member -> {
                        if (QuoteTypeEnum.VAR.getValue().equals(member.getType())) {
                            try {
                                MemberBean memberBean = getCurMemberBean(getAreaContext().getPeriodDimNum());
                                Pair<Integer, MemberBean> pair = getModelCache().getYearOffsetAndNewPeriod(memberBean, member.getOffset());
                                yearOffsetList.add(pair.p1);
                            } catch (KDBizException e) {
                                //忽略取值异常
                                setExcException(true);
                                log.info("BlockFloatInfo getYearOffset Exceptions：", e);
                            }
                        } else {
                            yearOffsetList.add(0);
                        }
                    });
                }

            }
        }

        return yearOffsetList;
    }

    /**
     * Cached on first call as the metric dimension's position in fixDims, or -1, so it must not be
     * called before initData has filled fixDims.
     */
    public Integer getMetricIndex() {
        if (metricIndex == null) {
            metricIndex = getFixDims().indexOf(FloatAreaHandler.getMetricNum());
        }
        return metricIndex;
    }

    /**
     * Copies each group before removing the metric column; for example, [E1,M1,A1] with the metric
     * at position 1 becomes [E1,A1].
     */
    public List<List<Object>> getRdFixDimMemsExcludeMetric() {
        if (rdFixDimMemsExcludeMetric == null) {
            //逐组复制，避免修改fixDimMems
            rdFixDimMemsExcludeMetric = new ArrayList<>(getFixDimMems().size());
            getFixDimMems().forEach(dimMems -> rdFixDimMemsExcludeMetric.add(new ArrayList<>(dimMems)));
            int index = getMetricIndex();
            if (index != -1) {
                // index is a primitive int, so remove(int) drops by position rather than by value.
                rdFixDimMemsExcludeMetric.forEach(dimMems -> dimMems.remove(index));
            }
        }

        return rdFixDimMemsExcludeMetric;
    }

    /**
     * Cached copy of fixDims without the metric dimension, kept column-aligned with
     * getRdFixDimMemsExcludeMetric.
     */
    public List<String> getFixDimsWithoutMetric() {
        if (fixDimsWithoutMetric == null) {
            fixDimsWithoutMetric = new ArrayList<>(getFixDims());
            int index = getMetricIndex();
            if (index != -1) {
                fixDimsWithoutMetric.remove(index);
            }
        }
        return fixDimsWithoutMetric;
    }

    /**
     * Matches a whole group by List.equals, element by element, and returns the first matching
     * position or -1. The metric-free groups are used only when requested and when the metric is a
     * fixed dimension.
     */
    public Integer getOneGroupMemIndex(List<Object> mems, boolean isExcludeMetric) {
        int index;
        if (!isExcludeMetric || getMetricIndex() == -1) {
            index = getFixDimMems().indexOf(mems);
        } else {
            index = getRdFixDimMemsExcludeMetric().indexOf(mems);
        }

        return index;
    }

    /**
     * 获取走公式的次数， 默认1次，
     * 如果存在块浮动配置，则按照fixDimMems获取
     * @return size
     */
    public int getBlockFloatSize() {
        // When block float is off, fixDimMems stays empty, so callers get a single pass with no
        // per-group members.
        int count = 1;
        if (hasBlockFloat()) {
            count = getFixDimMems().size();
        }
        return count;
    }
}

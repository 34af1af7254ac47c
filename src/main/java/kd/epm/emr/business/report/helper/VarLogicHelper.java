/*
 * Resolves year and period "variable" members (a current member plus an offset and an optional
 * range) for report areas into concrete member numbers, and marks header objects and area contexts
 * that depend on them. Plain and variable members are modelled as SimpleDimMember and
 * SimpleVarDimMember, built from header objects, dimension members or
 * "number@view[@offset[@scope]]" strings. collectVarMembers pairs every year member with every
 * period member and shifts variable pairs from the area's current year and period through the
 * model cache. Matching numbers are gathered into "covered" sets, which updateMemNums then
 * intersects with the caller's member filter map. The only shared input is the context's
 * areaDimMemMap, read as the current member of each dimension, and hasPeriodVar caches its answer
 * per thread.
 */
package kd.epm.emr.business.report.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.SimpleVarDimMember;
import kd.epm.emr.business.report.model.BlockFloatInfo;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.report.model.YearOrPeriodVarParam;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class VarLogicHelper {

    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(VarLogicHelper.class);

    /**
     * Type value that hasVarHeaderObject compares against header object types.
     */
    public static final String VAR_TYPE = QuoteTypeEnum.VAR.getValue();
    /**
     * Prefix that validateVarExpression requires before an offset: "@" followed by the number of
     * the Cur variable.
     */
    public static final String VAR_SIGN = "@" + F7VarEnum.Cur.getNumber();
    /**
     * A variable header becomes a SimpleVarDimMember with its view and offset, and its number and
     * scope are copied only when a scope is present. Any other header becomes a plain member
     * holding number, view and dimension.
     */
    public static SimpleDimMember getSimpleDimMember(String dimNumber, IHeaderObject ho) {
        SimpleDimMember sdm;
        if (ho.isVarType()) {
            sdm = new SimpleVarDimMember(ho.getViewNumber(), dimNumber, ho.getOffset());
            if(ho.getVarScope() != null) {
                ((SimpleVarDimMember)sdm).setScope(ho.getVarScope());
                sdm.setNumber(ho.getNumber());
            }
        } else {
            sdm = new SimpleDimMember(ho.getNumber(), ho.getViewNumber(), dimNumber);
        }
        return sdm;
    }


    /**
     * For variable-type members, a scope whose range resolves to ONLY is left unset, so it behaves
     * like no scope. The member's own number is not copied onto the variable member.
     */
    public static SimpleDimMember getSimpleDimMember(String dimNum, IDimensionMember member) {
        if (QuoteTypeEnum.VAR.getValue().equals(member.getType())) {
            SimpleVarDimMember svdm = new SimpleVarDimMember(member.getViewNumber(), dimNum, member.getOffset());
            if(RangeEnum.ONLY != RangeEnum.getRangeByVal(member.getScope())){
                svdm.setScope(member.getScope());
            }
            return svdm;
        } else {
            return new SimpleDimMember(member.getNumber(), member.getViewNumber(), dimNum);
        }
    }


    /**
     * A null collection or null entries count as no variable.
     */
    public static boolean hasVarHeaderObject(Collection<IHeaderObject> headerObjects) {
        return headerObjects != null && headerObjects.stream().anyMatch( ho -> ho != null && VAR_TYPE.equals(ho.getType()));
    }

    /**
     * Only the first row/col scope info whose dimension number matches is inspected; later
     * matching scope infos never affect the result. Null input or no match gives false.
     */
    public static boolean hasVarFloatInfo(IFloatInfo fi, String dimNumber) {
        if (fi != null && dimNumber != null) {
            for (IScopeInfo si : fi.getPartition().getRowColScopeInfos()) {
                IRowColDimensionEntry entry;
                IDimension dim;
                if ((entry = si.getRowColDimensionEntry()) != null && (dim = entry.getDimension()) != null && dimNumber.equals(dim.getNumber())) {
                    return entry.getMembers().stream().anyMatch(m -> m != null && m.isOriginType(QuoteTypeEnum.VAR.getValue()));
                }
            }
        }
        return false;
    }

    /**
     * True when any non-null member of the scope's row/col entry originates as a variable type; a
     * scope without an entry gives false.
     */
    public static boolean hasVarScopeInfo(IScopeInfo scopeInfo) {
        if(scopeInfo != null && scopeInfo.getRowColDimensionEntry() != null) {
            return scopeInfo.getRowColDimensionEntry().getMembers().stream().anyMatch(m -> m != null && m.isOriginType(QuoteTypeEnum.VAR.getValue()));
        }
        return false;
    }


    /**
     * A negative Integer already prints its own minus sign, so only "+" is added: ("N", 2) gives
     * "N+2", ("N", -1) gives "N-1", and null or 0 returns the name unchanged.
     */
    public static String getNameByOffset(String name, Integer offset) {
        if (offset == null || offset == 0) {
            return name;
        }

        return name + (offset > 0 ? "+" : "") + offset;
    }


    public static String getNameByOffset(String name, String number, String type, Integer offset, boolean isExpression) {
        if (isExpression) {
            return QuoteTypeEnum.VAR.getValue().equals(type) ? "@" + getNameByOffset(number, offset) : getNameByOffset(number, offset);
        } else {
            return getNameByOffset(name, offset);
        }
    }

    /**
     * 获取SimpleDimMember
     *
     * @param mems 成员格式：number@view 或 number(Cur)@view@offset[@scope]
     */
    public static Set<SimpleDimMember> getSimpleDimMemberSet(String dimNum, Set<String> mems, Set<String> covMemSet) {
        // Splitting on "@" chooses the kind: three or more parts give a variable member (view in
        // part 1, offset in part 2, optional scope in part 4). Two parts give a plain member, and
        // a single part is skipped. "M@V@-1@2" becomes a variable member with view V, offset -1,
        // scope 2 and number M. A non-numeric offset or scope makes Integer.parseInt throw.
        Set<SimpleDimMember> sdmSet = new HashSet<>(16);
        mems.forEach(y -> {
            String[] splitMem = y.split("@");
            SimpleDimMember sdm = null;
            int length = splitMem.length;
            if (length >= 3) {
                sdm = new SimpleVarDimMember(splitMem[1], dimNum, Integer.parseInt(splitMem[2]));
                if (length == 4) {
                    ((SimpleVarDimMember) sdm).setScope(Integer.parseInt(splitMem[3]));
                }
                // The number is left unset when the first part is the Cur variable itself, so
                // addVarMemNum later expands it by range.
                if (!F7VarEnum.Cur.getNumber().equals(splitMem[0])) {
                    sdm.setNumber(splitMem[0]);
                }
            } else if (length == 2) {
                sdm = new SimpleDimMember(splitMem[0], splitMem[1], dimNum);
                // Plain numbers count as already resolved; callers compare this set's size with
                // the input size to see whether any entry still needs resolving.
                covMemSet.add(splitMem[0]);
            }
            if (sdm != null) {
                sdmSet.add(sdm);
            }
        });
        return sdmSet;
    }


    /**
     * 1.校验非变量成员 2.覆盖变量成员
     */
    public static Pair<Set<String>, Set<String>> replaceFYAndPeriodMem(ReportContext ctx,
                                                                       Set<String> yearMems, Set<String> periodMems) {
        Set<String> covYearSet = new HashSet<>(16);
        Set<String> covPeriodSet = new HashSet<>(16);
        Set<SimpleDimMember> yearSdmSet = getSimpleDimMemberSet(ctx.getYearDimNum(), yearMems, covYearSet);
        Set<SimpleDimMember> periodSdmSet = getSimpleDimMemberSet(ctx.getPeriodDimNum(), periodMems, covPeriodSet);
        // Variable resolution runs only when some input string did not produce a plain number.
        if (covYearSet.size() != yearMems.size() || covPeriodSet.size() != periodMems.size()) {
            // Passing false means conversion failures are only appended to the context messages
            // and never thrown.
            collectVarMembers(ctx, yearSdmSet, periodSdmSet, covYearSet, covPeriodSet, false);
        }
        return Pair.onePair(covYearSet, covPeriodSet);
    }

    public static void collectVarMembers(ReportContext ctx, Set<SimpleDimMember> yearSdmSet, Set<SimpleDimMember> periodSdmSet, Set<String> covYearSet, Set<String> covPeriodSet, boolean isThrowException) {
        Map<String, SimpleDimMember> areaDimMemMap = ctx.getAreaDimMemMap();
        // The suppliers are evaluated at once to get the area's current year and period beans. A
        // variable kept as the area's current member resolves to null, and then nothing is
        // collected.
        MemberBean yearMemberBean = getMemberBeanSupplier(areaDimMemMap, ctx.getModelId(), ctx.getYearDimNum()).get();
        MemberBean periodMemberBean = getMemberBeanSupplier(areaDimMemMap, ctx.getModelId(), ctx.getPeriodDimNum()).get();
        if (yearMemberBean == null || periodMemberBean == null) {
            return;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        // Only when exactly one year and one period are given can a single failure throw at once;
        // otherwise failures are gathered and may throw after the loop.
        boolean isOneMember = yearSdmSet.size() == 1 && periodSdmSet.size() == 1;
        String message = null;
        for (SimpleDimMember yearSdm : yearSdmSet) {
            YearOrPeriodVarParam yearVarParam = VarLogicHelper.getYearOrPeriodVarParam(yearSdm);

            // Every year is paired with every period; a pair is resolved if either side is a
            // variable, and a pair of plain members is added as is.
            for (SimpleDimMember periodSdm : periodSdmSet) {
                YearOrPeriodVarParam periodVarParam = VarLogicHelper.getYearOrPeriodVarParam(periodSdm);

                if (yearVarParam.isExitVar() || periodVarParam.isExitVar()) {
                    // A variable side uses the area's current bean, while a plain side is looked
                    // up by its own number, so the offset is applied from the correct base.
                    MemberBean pmb = getMemberBean(periodSdm, ctx.getModelId(), periodMemberBean);
                    YearMemberBean ymb = (YearMemberBean) getMemberBean(yearSdm, ctx.getModelId(), yearMemberBean);
                    try {
                        // Both offsets are applied in one lookup; p1 is the resulting year bean
                        // and p2 the resulting period bean.
                        Pair<MemberBean, MemberBean> offsetMember = modelCache.getOffsetMember(
                                ymb, pmb, yearVarParam.getOffset(), periodVarParam.getOffset());
                        VarLogicHelper.addVarMemNum(periodSdm.getNumber(), periodVarParam.getVarScope(), offsetMember.p2, covPeriodSet);
                        VarLogicHelper.addVarMemNum(yearSdm.getNumber(), yearVarParam.getVarScope(), offsetMember.p1, covYearSet);
                    } catch (Exception e) {
                        // The message prefers the resolved bean numbers and falls back to the
                        // member numbers when a lookup returned null.
                        String tips = ResManager.loadKDString("转换财年期间变量“%1$s”失败：“%2$s”",
                                "TranNumberServiceImpl_0", "epm-emr-business",
                                DimMemberTranUtils.getYearPeriodVarInfo(ymb != null ? ymb.getNumber() : yearSdm.getNumber(), yearVarParam.getOffset(), pmb != null ? pmb.getNumber() : periodSdm.getNumber(),
                                        periodVarParam.getOffset()), e.getMessage());
                        if (isThrowException && isOneMember) {
                            throw new KDBizException(tips);
                        }
                        ctx.getMessages().add(tips);
                        // Keeps the last failure so the final check can throw it.
                        message = tips;
                    }
                } else {
                    covYearSet.add(yearSdm.getNumber());
                    covPeriodSet.add(periodSdm.getNumber());
                }
            }
        }
        // Throws only when asked to and when at least one pair failed and the year or period
        // covered set ended up empty.
        if (isThrowException && message != null && (CollectionUtils.isEmpty(covPeriodSet) || CollectionUtils.isEmpty(covYearSet))) {
            throw new KDBizException(message);
        }

    }


    /**
     * With a scope, the Cur variable expands to every member of the bean in that range, and a
     * named variable adds its own number. Without a scope the resolved bean's number is added,
     * which for a plain side in a mixed pair is the looked-up bean after the lookup.
     */
    public static void addVarMemNum(String number, Integer varScope, MemberBean memberBean, Set<String> memNums) {
        if (varScope != null) {
            if (F7VarEnum.Cur.getNumber().equals(number)) {
                memberBean.getMembers(RangeEnum.getRangeByVal(varScope)).forEach(m -> memNums.add(m.getNumber()));
            } else {
                memNums.add(number);
            }
        } else {
            memNums.add(memberBean.getNumber());
        }
    }


    /**
     * Variable members return the caller's bean, so a null bean argument yields null for them.
     * Plain members are found in the thread cache by original number when non-blank, else by
     * number.
     */
    public static MemberBean getMemberBean(SimpleDimMember sdm, long modelId, MemberBean memberBean) {
        if (sdm instanceof SimpleVarDimMember) {
            return memberBean;
        }
        return EpbsThreadCache.findMemberBeanByNum(modelId, sdm.getDimNum(), sdm.getViewNum()
                , StringUtils.isNotBlank(sdm.getOriNum()) ? sdm.getOriNum() : sdm.getNumber());
    }

    /**
     * The map is read only when get() is called, not when the supplier is built.
     */
    public static Supplier<MemberBean> getMemberBeanSupplier(Map<String, SimpleDimMember> crossDimMap, long modelId, String dimNum) {
        return () -> {
            SimpleDimMember orgSdm = crossDimMap.get(dimNum);
            MemberBean memberBean = null;
            if (orgSdm != null) {
                memberBean = getMemberBean(orgSdm, modelId, null);
            }
            return memberBean;
        };
    }

    /**
     * Plain members give offset 0, no scope and their own number. For variable members, oriNum
     * becomes the Cur number, the offset and the range name joined by "@" when scoped, or
     * number@offset otherwise: number "N" with offset 2 and no scope gives "N@2".
     */
    public static YearOrPeriodVarParam getYearOrPeriodVarParam(SimpleDimMember sdm) {
        int offset = 0;
        Integer varScope = null;
        boolean exitVar = false;
        String oriNum = sdm.getNumber();
        if (sdm instanceof SimpleVarDimMember) {
            exitVar = true;
            offset = ((SimpleVarDimMember) sdm).getOffset();
            varScope = ((SimpleVarDimMember) sdm).getScope();
            if (varScope != null) {
                oriNum = String.join("@", F7VarEnum.Cur.getNumber(), offset + "", RangeEnum.getRangeByVal(varScope).getName());
            } else {
                oriNum = String.join("@", oriNum, offset + "");
            }
        }
        return new YearOrPeriodVarParam(offset, exitVar, oriNum, varScope);
    }


    /**
     * Only dimensions in the area's variable set that have configured members are handled. On
     * float dimensions the first member is used, except the year under a period variable, where
     * the header is moved back to its year before the offset. Off float dimensions the member at
     * the header's index is used, and -1 or an index outside the list leaves the header unchanged.
     */
    public static void updateHeaderObject4VarFloat(String dimNum, IHeaderObject ho, int index, BlockFloatInfo blockFloatInfo) {
        if(!blockFloatInfo.getAreaContext().getVarDims().contains(dimNum)) {
            return;
        }

        List<IDimensionMember> memberList = blockFloatInfo.getDimMemSettingMap().get(dimNum);
        if(CollectionUtils.isEmpty(memberList)) {
            return;
        }

        IDimensionMember member = null;
        if(blockFloatInfo.getFloatDims().contains(dimNum)) {
            boolean isYear = StringUtils.equals(blockFloatInfo.getAreaContext().getYearDimNum(), dimNum);
            if(blockFloatInfo.hasFloatYearVar() && isYear) {
                member = memberList.get(0);
            } else if(blockFloatInfo.hasPeriodVar()){
                if(isYear) {
                    // For a float year under a period variable, the header keeps its variable type
                    // and only its number is reset to the un-shifted year.
                    MemberBean beforeVarBean = getMemberBeanBeforeVar(blockFloatInfo, dimNum, ho.getNumber(), ho.getViewNumber());
                    if(beforeVarBean != null) {
                        ho.setNumber(beforeVarBean.getNumber());
                    }
                } else {
                    member = memberList.get(0);
                }
            }
        } else if(index != -1 && memberList.size() > index){
            member = memberList.get(index);
        }

        if(member != null) {
            fillVarForHeaderObject(blockFloatInfo, dimNum, ho, member);
        }
    }

    /**
     * Returns null when there are no year offsets or the current or header year cannot be found.
     * Any offset of 0 returns the header's year unchanged. Otherwise each non-zero offset is
     * applied negated to the same base bean, so the last non-zero offset decides: offsets [1] on
     * year Y give the year one step before Y. Exceptions are logged, and whatever was found by
     * then is returned.
     */
    public static MemberBean getMemberBeanBeforeVar(BlockFloatInfo blockFloatInfo, String dimNum, String yearNum, String yearView) {
        MemberBean offsetMember = null;
        try {
            if(!CollectionUtils.isNotEmpty(blockFloatInfo.getYearOffsetList())) {
                return offsetMember;
            }
            SimpleDimMember sdm = blockFloatInfo.getAreaContext().getAreaDimMemMap().get(dimNum);
            if(sdm == null) {
                return offsetMember;
            }
            MemberBean curMemberBean = getMemberBean(sdm, blockFloatInfo.getAreaContext().getModelId(), null);

            if(curMemberBean == null) {
                return offsetMember;
            }

            MemberBean memberBean;
            // The header number equal to the area's current year reuses that bean; otherwise it is
            // looked up in the header's view.
            if(StringUtils.equals(sdm.getNumber(), yearNum)) {
                memberBean = curMemberBean;
            } else {
                memberBean = EpbsThreadCache.findMemberBeanByNum(blockFloatInfo.getAreaContext().getModelId(),
                        dimNum, yearView, yearNum);
            }

            if(memberBean == null) {
                return offsetMember;
            }

            if(blockFloatInfo.getYearOffsetList().stream().anyMatch(yearOffset -> yearOffset == 0)) {
                offsetMember = memberBean;
            } else {
                for(Integer i : blockFloatInfo.getYearOffsetList()) {
                    if(i != 0) {
                        offsetMember = blockFloatInfo.getModelCache().getYearOffsetMember((YearMemberBean) memberBean, -i);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("updateHeaderObject4VarFloat getYearOffsetMember", e);
        }
        return offsetMember;
    }

    /**
     * Applies only to the period dimension when the year is not a column of the relation area. The
     * first variable member on the page entry turns the header into a variable with its offset and
     * scope; the header number is not touched.
     */
    public static void fillValHeaderObjectForList(final AreaContext ctx, String dimNum, IHeaderObject headerObject, RelationAreaInfo relationAreaInfo) {

        if (headerObject != null && StringUtils.equals(ctx.getPeriodDimNum(), dimNum)
                && !relationAreaInfo.getCols().contains(ctx.getYearDimNum())) {
            IPageDimensionEntry dimensionEntry = relationAreaInfo.getPageDimensionEntry(dimNum);
            if(dimensionEntry != null && CollectionUtils.isNotEmpty(dimensionEntry.getMembers())) {
                Optional<IDimensionMember> optional = dimensionEntry.getMembers().stream()
                        .filter(m -> m !=null && QuoteTypeEnum.VAR.getValue().equals(m.getType())).findFirst();
                if (optional.isPresent()) {
                    IDimensionMember member = optional.get();
                    headerObject.setType(QuoteTypeEnum.VAR.getValue());
                    headerObject.setOffset(member.getOffset());
                    if(RangeEnum.ONLY != RangeEnum.getRangeByVal(member.getScope())){
                        headerObject.setVarScope(member.getScope());
                    }
                }
            }

        }
    }

    /**
     * A variable member makes the header a variable with the member's offset and a scope unless
     * the range is ONLY. For the year dimension, the number also becomes the area's current year
     * shifted by the offset when that resolves. A plain member replaces the header number only
     * when it differs.
     */
    public static void fillVarForHeaderObject(BlockFloatInfo blockFloatInfo, String dimNum, IHeaderObject headerObject,
                                              IDimensionMember member) {
        if (member != null) {
            if(QuoteTypeEnum.VAR.getValue().equals(member.getType())) {
                headerObject.setType(QuoteTypeEnum.VAR.getValue());
                headerObject.setOffset(member.getOffset());
                if(RangeEnum.ONLY != RangeEnum.getRangeByVal(member.getScope())){
                    headerObject.setVarScope(member.getScope());
                }
                if(StringUtils.equals(blockFloatInfo.getAreaContext().getYearDimNum(), dimNum)) {
                    MemberBean offsetMember = getOffsetMemberBean(blockFloatInfo.getAreaContext(),dimNum, member.getOffset());
                    if(offsetMember != null) {
                        headerObject.setNumber(offsetMember.getNumber());
                    }
                }
            } else if (!StringUtils.equals(headerObject.getNumber(), member.getNumber())){
                headerObject.setNumber(member.getNumber());
            }
        }
    }

    /**
     * The result is cached per thread under area range id, float original range, period and year
     * dimension, so repeated calls in one thread reuse the first answer. It is true only when the
     * float has a year setting and the row/col has a period variable; the second argument is false
     * only for ROW floats.
     */
    public static boolean hasPeriodVar(IDataAreaSetting m, IFloatInfo f, String periodDim, String yearDim) {

      return(Boolean)ThreadCache.get(String.join("|", m.getAreaRangeId(), f.getOriginalRange(), periodDim,
                yearDim), () -> {
          return f.getFloatSettingByDimNum(yearDim) != null && m.rowColHasVar(periodDim, FloatTypeEnum.ROW != f.getFloatType());
      });
    }

    public static boolean hasYearOrPeriodVar(IDataAreaSetting dsa, String periodDim, String yearDim) {
        return dsa.hasVarForReport(periodDim) || dsa.hasVarForReport(yearDim);
    }



    /**
     * Only variable-type members are shifted; plain members give null.
     */
    public static MemberBean getYearOffsetMember(IDimensionMember m, MemberBean curMemberBean, boolean isYear) {
        MemberBean offsetMemberBean = null;
        if (QuoteTypeEnum.VAR.getValue().equals(m.getType())) {
            offsetMemberBean = getOffsetMemberBean(curMemberBean, m.getOffset(), isYear);
        }
        return offsetMemberBean;
    }

    /**
     * 如果是变量就取对应变量的成员 需要用区域原始横纵轴的成员 curMemberBean
     */
    public static MemberBean getOffsetMemberBean(AreaContext ctx, String dimNum, int offset) {
        // The dimension's current member from the area map is the base, and the shift is treated
        // as a year shift only when the dimension is the context's year dimension.
        SimpleDimMember sdm = ctx.getAreaDimMemMap().get(dimNum);
        return getOffsetMemberBean(sdm, ctx.getModelId(), offset, ctx.getYearDimNum().equals(dimNum));
    }

    /**
     * A null bean is passed on, so a variable-type current member gives a null result.
     */
    public static MemberBean getOffsetMemberBean(SimpleDimMember curSdm, long modelId, int offset, boolean isYear) {
        MemberBean memberBean = getMemberBean(curSdm, modelId, null);
        return getOffsetMemberBean(memberBean, offset, isYear);
    }

    /**
     * A null bean gives null, and offset 0 returns the bean itself. Years shift through
     * getYearOffsetMember, and other dimensions take the period part (p2) of
     * getYearOffsetAndNewPeriod. Any exception from the cache is swallowed and null is returned.
     */
    public static MemberBean getOffsetMemberBean(MemberBean memberBean, int offset, boolean isYear) {
        MemberBean offsetMemberBean = null;
        if (memberBean != null) {
            if (offset == 0) {
                return memberBean;
            }

            EpbsModelCache modelCache = EpbsModelCacheHelper.get(memberBean.getModelId());
            try {
                if (isYear) {
                    offsetMemberBean = modelCache.getYearOffsetMember((YearMemberBean) memberBean, offset);
                } else {
                    offsetMemberBean = modelCache.getYearOffsetAndNewPeriod(memberBean, offset).p2;
                }
            } catch (Exception ignored) {
            }
        }
        return offsetMemberBean;
    }


    public static boolean hasPeriodVarForListModel(String periodNum, IDataAreaSetting dsa) {
        boolean hasPeriodVar = false;
        // Only relation list mode is examined; it is true when any period field member has a
        // non-null, non-zero offset, so offset 0 variables are not counted.
        if (dsa.isRelationListMode()) {
            IScopeInfo scopeInfo = dsa.getRelationAreaInfo().getFieldScopes().get(periodNum);
            IRowColDimensionEntry rowColDimensionEntry;
            if (scopeInfo != null
                    && (rowColDimensionEntry = scopeInfo.getRowColDimensionEntry()) != null
                    && rowColDimensionEntry.getDimension() != null
                    && CollectionUtils.isNotEmpty(rowColDimensionEntry.getMembers())) {
                hasPeriodVar = rowColDimensionEntry.getMembers().stream().anyMatch(m -> m.getOffset() != null && m.getOffset() != 0);
            }
        }
        return hasPeriodVar;
    }

    /**
     * 看列表模型是否有变量，需要展开年
     */
    public static void handleVarLogicForListModel(ReportContext context, Map<String, Set<SimpleDimMember>> sdmMap,
                                                  Set<String> rowCols, Map<String, Set<String>> memberMap,
                                                  AtomicBoolean notExitData) {
        // Nothing changes unless the period set holds at least one variable member.
        Set<SimpleDimMember> periodSdmSet = sdmMap.get(context.getPeriodDimNum());
        Set<SimpleDimMember> yearSdmSet = sdmMap.get(context.getYearDimNum());

        boolean hasPeriodVar = CollectionUtils.isNotEmpty(periodSdmSet) && periodSdmSet.stream().anyMatch(s -> s instanceof SimpleVarDimMember);
        AreaContext areaContext = context.getAreaContext();
        Set<String> covYearSet = new HashSet<>(16);
        Set<String> covPeriodSet = new HashSet<>(16);
        if (hasPeriodVar) {
            // Without explicit years, the base is the area's current year. If year is a row/col
            // dimension, every year member of the business model dimension in the current view is
            // expanded; otherwise only the current year is used.
            if (CollectionUtils.isEmpty(yearSdmSet)) {
                yearSdmSet = new HashSet<>(16);
                SimpleDimMember yearSdm = areaContext.getAreaDimMemMap().get(context.getYearDimNum());
                if (yearSdm != null) {
                    if (rowCols.contains(context.getYearDimNum())) {
                        IBizModelDim bizModelDim = areaContext.getBizModelBean().getBizModelDim(context.getYearDimNum());
                        for (MemberBean m : bizModelDim.getMembers()) {
                            yearSdmSet.add(new SimpleDimMember(m.getNumber(), yearSdm.getViewNum(), context.getYearDimNum()));
                        }
                    } else {
                        yearSdmSet.add(yearSdm);
                        // Dropping the old year filter lets updateMemNums store the resolved years
                        // without intersecting them.
                        memberMap.remove(context.getYearDimNum());
                    }
                }
            }
            VarLogicHelper.collectVarMembers(context, yearSdmSet, periodSdmSet, covYearSet, covPeriodSet, false);
            // Years and periods are narrowed separately, and either coming out empty sets
            // notExitData.
            updateMemNums(memberMap, notExitData, context.getYearDimNum(), covYearSet);
            updateMemNums(memberMap, notExitData, context.getPeriodDimNum(), covPeriodSet);
        }
    }

    /**
     * The given numbers set is narrowed in place and stored as the map value. For example, numbers
     * {A,B} with filter {B,C} store {B}, while filter {C} leaves nothing, so the key is removed
     * and notExitData is set. An absent or empty filter keeps every number.
     */
    public static void updateMemNums(Map<String, Set<String>> memberMap, AtomicBoolean notExitData, final String k,
                                     Set<String> numbers) {
        Set<String> filters;
        if (CollectionUtils.isNotEmpty(numbers) && CollectionUtils.isNotEmpty(filters = memberMap.get(k))) {
            numbers.retainAll(filters);
        }

        if (CollectionUtils.isNotEmpty(numbers)) {
            memberMap.put(k, numbers);
        } else {
            notExitData.set(true);
            memberMap.remove(k);
        }
    }

    /**
     * 添加EC、EP和变量维度
     */
    public static void updateCrossDimsForAreaContext(AreaContext ctx, IDataAreaSetting dsa) {
        // Copies of the page and row/col dimension sets are passed, and the steps run in the order
        // EC, EP, variable. Each step adds its dimensions to the context only when neither set
        // alone holds all of them.
        Set<String> pvDims = new HashSet<>(SpreadMemberHelper.getPVDims(dsa));
        Set<String> rowColDims = new HashSet<>(dsa.getRowColDims());
        handleECLogicForAreaContext(ctx, rowColDims, pvDims);
        handleEPLogicForAreaContext(ctx, rowColDims, pvDims);
        handleVarLogicForAreaContext(ctx, rowColDims, pvDims, dsa);

    }

    public static void handleEPLogicForAreaContext(AreaContext areaContext, Set<String> rowColDims, Set<String> pvDims) {
        // Skipped unless offsets are merged and a process dimension exists.
        if (!areaContext.isMergeOffset() || areaContext.getProcessDim() == null) {
            return;
        }

        if (rowColDims.containsAll(areaContext.getBpDims()) || pvDims.containsAll(areaContext.getBpDims())) {
            return;
        } else {
            areaContext.getBpDims().forEach(areaContext::addDim);
        }
    }

    /**
     * Skipped without a currency dimension or when DC dimensions are already covered.
     */
    public static void handleECLogicForAreaContext(AreaContext areaContext, Set<String> rowColDims, Set<String> pvDims) {
        if (areaContext.getCurrencyDim() == null) {
            return;
        }
        if (rowColDims.containsAll(areaContext.getDcDims()) || pvDims.containsAll(areaContext.getDcDims())) {
            return;
        }
        // 币种在页签中且成员不是 DC 时，不需要展开
        if (pvDims.contains(areaContext.getCurrencyDim())) {
            SimpleDimMember sdm = areaContext.getAreaDimMemMap().get(areaContext.getCurrencyDim());
            if (sdm != null && !"DC".equals(sdm.getNumber())) {
                return;
            }
        }
        areaContext.getDcDims().forEach(areaContext::addDim);
    }

    public static void handleVarLogicForAreaContext(AreaContext areaContext, Set<String> rowColDims, Set<String> pvDims,
                                                     IDataAreaSetting dsa) {
        // Variable dimensions are added only when the area setting has a year or period variable.
        if (rowColDims.containsAll(areaContext.getVarDims()) || pvDims.containsAll(areaContext.getVarDims())) {
            return;
        }
        if (hasYearOrPeriodVar(dsa, areaContext.getPeriodDimNum(), areaContext.getYearDimNum())) {
            areaContext.getVarDims().forEach(areaContext::addDim);
        }
    }

    /**
     * 验证变量表达式
     */
    public static String validateVarExpression(String expression) {
        // Null means valid or not applicable: empty text, text not starting with VAR_SIGN, or
        // nothing after it. Otherwise the rest must be "+" or "-" followed by an integer: VAR_SIGN
        // + "+2" passes, while VAR_SIGN + "2" and VAR_SIGN + "-x" return the offset error.
        if(StringUtils.isNotEmpty(expression)){
            if(expression.startsWith(VAR_SIGN)){
                String offset = expression.substring(VAR_SIGN.length());
                if(StringUtils.isNotEmpty(offset)){
                    if(offset.startsWith("+") || offset.startsWith("-")){
                        String numberStr = offset.substring(1);
                        try {
                            Integer.parseInt(numberStr);
                        } catch (Exception e) {
                            return ResManager.loadKDString("变量表达式错误：请设置正确的偏移量。", "VarLogicHelper_1",
                                    "epm-emr-business");
                        }
                    }else{
                        return ResManager.loadKDString("变量表达式错误：请设置正确的偏移量。", "VarLogicHelper_1",
                                "epm-emr-business");
                    }
                }
            }
        }
        return null;
    }

}

/*
 * Translates dimension member numbers for report cells, page and viewpoint dimensions, and
 * row-data query groups and filters. Three conversions run: the "DC" currency placeholder becomes
 * the entity member's default currency, merge-offset process members are exchanged depending on
 * whether that entity member is a leaf, and year/period variable members become concrete members
 * through model offsets. Page and area member maps are built from the sheet filter view, then the
 * area filter view, then single-value field scopes, and then stripped of non-selected and
 * row/column dimensions. updateReportContext stores that map in the AreaContext, and most other
 * methods read it from there to fill in members a cell or row lacks. In handleLogic, currency runs
 * first and variables second; a variable failure makes callers drop the map, and process runs last
 * unless lock mode is on.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.SimpleVarDimMember;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.report.model.YearOrPeriodVarParam;
import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.domain.Domain;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * 替换编码
 */
public class TranNumberHelper {

    /**
     * Separator for combined member keys; String.join treats it literally, so ["A","B"] becomes
     * "A|B".
     */
    public static final String SPLIT_MEMBER = "|";


    /**
     * Builds a context for querying a template outside a concrete report. It reads the business
     * domain from the template base info and uses the first Entity dimension of that domain as the
     * main dimension. Scheme and report ids are fixed at 0, and the main-dimension member map
     * starts empty for callers to fill.
     */
    public static ReportContext buildReportQueryContext(long modelId, long templateId,
                                                        ITemplateModel templateModel) {
        long bizDomainId = templateModel.getTemplateBaseInfo().getBusinessDomain();
        ReportContext ctx = new ReportContext(modelId, bizDomainId);
        ctx.setMainDimMemMap(new HashMap<>());
        ctx.setTemplateInfo(Tuple.create(templateModel.getTemplateBaseInfo().getNumber(),
                templateId, templateModel.getTemplateBaseInfo().getGroup()));
        ctx.setSheetName(templateModel.getTemplateBaseInfo().getNameString());
        List<DimensionBean> entityDimBeans = EpbsModelCacheHelper.get(modelId)
                .getBizModelDomainById(bizDomainId)
                .getDimensionBeans(DimTypeEnum.Entity);
        // With no Entity dimension the main dimension is null, and the currency DC handling in
        // this class then finds no entity member to read a default currency from.
        ctx.setMainDimNum(entityDimBeans.isEmpty() ? null : entityDimBeans.get(0).getNumber());
        ctx.setRptSchemeId(0L);
        ctx.setReportId(0L);
        return ctx;
    }

    /**
     * Key order follows the list order, so callers must pass members in a fixed dimension order;
     * an empty list yields an empty string.
     */
    public static String getCombineKey(List<String> keys) {
        return String.join(SPLIT_MEMBER, keys);
    }

    /**
     * For list reports, replaces a "DC" currency member in sdmMap with the default currency of the
     * record's entity member. This happens only when the currency dimension is absent from the
     * row/column dimensions and the main dimension is present in them. Every early return leaves
     * sdmMap untouched.
     */
    public static void handleListReportDCLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx,
                                               Map<String, ReportRecordDimMember> mainDimMemMap) {
        String currencyDim = ctx.getCurrencyDim();
        String mainDimNum = ctx.getMainDimNum();
        // 不存在货币或主维度
        if (currencyDim == null || mainDimNum == null) {
            return;
        }

        List<String> rowColDims = ctx.getRowColDims();
        // 货币维度在行列区域或主维度不在行列区域，不处理
        if (rowColDims.contains(currencyDim) || !rowColDims.contains(mainDimNum)) {
            return;
        }

        SimpleDimMember currencySdm = sdmMap.get(currencyDim);
        if(currencySdm == null || !"DC".equals(currencySdm.getNumber())) {
            return;
        }

        // 不存在主维度的成员
        ReportRecordDimMember orgMem = mainDimMemMap.get(mainDimNum);
        if (orgMem == null) {
            return;
        }

        // The entity member is looked up by model, main dimension, view number and member number;
        // if it is not found, the "DC" member stays in place.
        MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(),
                mainDimNum, orgMem.getViewNumber(),
                orgMem.getNumber());

        if(memberBean != null) {
            String currencyNum = DimMemberTranUtils.getDefaultCurrency(memberBean);
            SimpleDimMember newCurrencySdm = new SimpleDimMember(currencyNum,
                    currencySdm.getViewNum(), currencySdm.getDimNum());
            // The replacement keeps the view and dimension numbers and records "DC" as the
            // original number, so later steps can still tell the member was converted.
            newCurrencySdm.setOriNum(currencySdm.getNumber());
            sdmMap.put(currencyDim, newCurrencySdm);
        }
    }

    /**
     * Record-map variant: it does not build a new member but changes the existing "DC" record
     * member in place through replaceNum. The entity member comes from the same map under the main
     * dimension number, and nothing changes when that entry is missing.
     */
    public static void handleECLogicWithoutBizModel(Map<String, ReportRecordDimMember> map,
                                                    ReportContext ctx) {
        String currencyDim = ctx.getCurrencyDim();
        if (StringUtils.isNotEmpty(currencyDim)) {
            ReportRecordDimMember member = map.get(currencyDim);
            if (member != null && "DC".equals(member.getNumber())) {
                ReportRecordDimMember orgMem = map.get(ctx.getMainDimNum());
                if (orgMem != null) {
                    member.replaceNum(DimMemberTranUtils.getDefaultCurrency(
                            EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(),
                                    ctx.getMainDimNum(), orgMem.getViewNumber(),
                                    orgMem.getNumber())));
                }
            }
        }
    }

    /**
     * groupFields and fieldValues are parallel lists for one grouped data row. Under merge offset,
     * the loop finds the process value and the entity value by comparing each field's model
     * dimension number. Only a process number in needCovProSet is exchanged, and the result
     * depends on whether the entity member is a leaf. The index is used only when a non-empty
     * process number was found, so its default of 0 is never written by mistake.
     */
    public static void handleEPLogicForRD(List<String> groupFields, List<Object> fieldValues,
                                          AreaContext ctx, BizModelBean bizModelBean) {
        if (groupFields.contains(ctx.getProcessDim())) {
            // 合并抵消
            if (ctx.isMergeOffset()) {
                String processNum = null;
                String orgNum = null;
                IBizModelDim orgFieldBean = null;
                int index = 0;
                for (int i = 0; i < groupFields.size(); i++) {
                    String fieldNum = groupFields.get(i);
                    IBizModelDim fieldBean = bizModelBean.getBizModelDim(fieldNum);
                    if (StringUtils.equals(fieldBean.getNumber(), ctx.getProcessDim())) {
                        processNum = fieldValues.get(i) != null ? (String) fieldValues.get(i) : null;
                        index = i;
                    }
                    if (StringUtils.equals(fieldBean.getNumber(), ctx.getMainDimNum())) {
                        orgNum = fieldValues.get(i) != null ? (String) fieldValues.get(i) : null;
                        orgFieldBean = fieldBean;
                    }
                }
                // 需要转换的情况
                if (StringUtils.isNotEmpty(processNum) &&
                        DimMemberConstant.needCovProSet.contains(processNum)) {
                    // A null entity value falls back to the area member for the main dimension
                    // inside getMemberBean; with no member at all, the process value stays
                    // unchanged.
                    MemberBean orgMemBean = getMemberBean(ctx, ctx.getMainDimNum(), orgFieldBean, orgNum);
                    if (orgMemBean != null) {
                        fieldValues.set(index, DimMemberTranUtils.exchangeProcess(processNum, orgMemBean.isLeaf()));
                    }
                }
            }
        }
    }

    /**
     * Replaces a "DC" currency value in a grouped row with the entity member's default currency.
     * It returns as soon as the currency column holds anything other than "DC", including null.
     * isExitDC guarantees that index points at the currency column before it is written.
     */
    public static void handleECLogicForRD(List<String> groupFields, List<Object> fieldValues,
                                          AreaContext ctx, BizModelBean bizModelBean) {
        // 货币不存在, 不处理
        if (ctx.getCurrencyDim() == null || !groupFields.contains(ctx.getCurrencyDim())) {
            return;
        }

        boolean isExitDC = false;
        String orgNum = null;
        IBizModelDim orgFieldBean = null;
        int index = 0;
        for (int i = 0; i < groupFields.size(); i++) {
            String fieldNum = groupFields.get(i);
            IBizModelDim fieldBean = bizModelBean.getBizModelDim(fieldNum);
            if (StringUtils.equals(fieldBean.getNumber(), ctx.getCurrencyDim())) {
                // 非DC货币, 不处理
                if (!"DC".equals(fieldValues.get(i))) {
                    return;
                }
                isExitDC = true;
                index = i;
            } else if (StringUtils.equals(fieldBean.getNumber(), ctx.getMainDimNum())) {
                orgNum = fieldValues.get(i) != null ? (String) fieldValues.get(i) : null;
                orgFieldBean = fieldBean;
            }
        }

        if (isExitDC) {
            MemberBean orgMemBean = getMemberBean(ctx, ctx.getMainDimNum(), orgFieldBean, orgNum);
            if (orgMemBean != null) {
                fieldValues.set(index, DimMemberTranUtils.getDefaultCurrency(orgMemBean));
            }
        }
    }

    /**
     * Resolves the member behind a row value. A null number means the dimension carries no value
     * in the row, so the area member for dim is resolved through VarLogicHelper. Otherwise the
     * number is looked up in the field's own model dimension. Returns null when neither path has
     * data.
     */
    public static MemberBean getMemberBean(AreaContext ctx, String dim, IBizModelDim orgFieldBean, String orgNum) {
        MemberBean orgMemBean = null;
        if (orgNum == null) {
            SimpleDimMember sdm = ctx.getAreaDimMemMap().get(dim);
            if (sdm != null) {
                orgMemBean = VarLogicHelper.getMemberBean(sdm, ctx.getModelId(), null);
            }
        } else {
            if (orgFieldBean != null) {
                orgMemBean = orgFieldBean.getMember(orgNum);
            }
        }
        return orgMemBean;
    }

    /**
     * Replaces year/period variables in a grouped row with concrete members. A value at a year or
     * period position is either an IHeaderObject variable, which gives its offset, or a plain
     * String number. Variable positions leave yearNum or periodNum null, so getMemberBean takes
     * the base member from the area map. Rows with no variable, or whose base year or period
     * cannot be resolved, are left unchanged.
     */
    public static void handleVarLogicForRD(List<String> groupFields, List<Object> fieldValues,
                                           AreaContext ctx, BizModelBean bizModelBean) throws KDBizException {
        // 年和期间都不在分组里, 不处理
        if (!(groupFields.contains(ctx.getYearDimNum()) || groupFields.contains(ctx.getPeriodDimNum()))) {
            return;
        }

        int yearIndex = -1;
        int periodIndex = -1;
        int yearOffset = 0;
        int periodOffset = 0;
        Integer varScope = null;
        String yearNum = null;
        String periodNum = null;
        String periodVarNum = null;
        IBizModelDim yearFieldBean = null;
        IBizModelDim periodFieldBean = null;
        boolean isExitVar = false;

        for (int i = 0; i < groupFields.size(); i++) {
            String fieldNum = groupFields.get(i);
            if (StringUtils.equals(fieldNum, ctx.getYearDimNum()) ||
                    StringUtils.equals(fieldNum, ctx.getPeriodDimNum())) {
                IBizModelDim fieldBean = bizModelBean.getBizModelDim(fieldNum);
                if(StringUtils.equals(fieldNum, ctx.getYearDimNum())){
                    yearFieldBean = fieldBean;
                }else{
                    periodFieldBean = fieldBean;
                }


                Object val = fieldValues.get(i);
                if (val instanceof IHeaderObject && ((IHeaderObject) val).isVarType()) {
                    isExitVar = true;
                    if (StringUtils.equals(fieldNum, ctx.getYearDimNum())) {
                        yearOffset = ((IHeaderObject) val).getOffset();
                        yearIndex = i;
                    } else {
                        periodOffset = ((IHeaderObject) val).getOffset();
                        periodIndex = i;
                        // Only the period variable carries a scope and its own number; these later
                        // decide whether the period keeps its variable number.
                        varScope = ((IHeaderObject) val).getVarScope();
                        periodVarNum = ((IHeaderObject) val).getNumber();
                    }
                } else if (val instanceof String) {
                    if (StringUtils.equals(fieldNum, ctx.getYearDimNum())) {
                        yearNum = (String) val;
                        yearIndex = i;
                    } else {
                        periodNum = (String) val;
                        periodIndex = i;
                    }
                }
            }
        }

        // 不存在变量, 不处理
        if (!isExitVar) {
            return;
        }

        MemberBean yearMemBean = getMemberBean(ctx, ctx.getYearDimNum(), yearFieldBean, yearNum);
        MemberBean periodMemBean = getMemberBean(ctx, ctx.getPeriodDimNum(), periodFieldBean, periodNum);

        if(yearMemBean == null || periodMemBean == null){
            return;
        }
        // The year bean is cast to YearMemberBean, so the year dimension must resolve to year
        // members. Any exception from the offset lookup is rethrown as KDBizException with a
        // localized message naming both members and offsets.
        try {
            Pair<MemberBean, MemberBean> pair =
                    EpbsModelCacheHelper.get(ctx.getModelId()).getOffsetMember((YearMemberBean) yearMemBean,
                            periodMemBean,
                            yearOffset,
                            periodOffset);
            // An index stays -1 when that dimension is not in the group, and only positions that
            // were found are overwritten.
            if(yearIndex != -1){
                fieldValues.set(yearIndex, pair.p1.getNumber());
            }
            if(periodIndex != -1){
                // A scoped period variable whose number is not the Cur variable keeps that
                // variable number; every other case takes the computed period member number.
                fieldValues.set(periodIndex,  (varScope != null && !F7VarEnum.Cur.getNumber().equals(periodVarNum))? periodVarNum : pair.p2.getNumber());
            }
        } catch (Exception e) {
            String tips = ResManager.loadKDString(
                    "转换财年期间变量“%1$s”失败：“%2$s”", "TranNumberServiceImpl_0",
                    "epm-emr-business",
                    DimMemberTranUtils
                            .getYearPeriodVarInfo(yearMemBean.getNumber(),
                                    yearOffset, periodMemBean.getNumber(),
                                    periodOffset), e.getMessage());
            throw new KDBizException(tips);
        }

    }

    /**
     * Pads fieldValues up to the length of groupFields with area member numbers, or null where the
     * area has none. For example, five group fields and three values add entries at indexes 3 and
     * 4. Then currency, process and variable conversions run on the completed row. The variable
     * step runs last because it can throw after the row has already been changed.
     */
    public static void exchangeDimMemForRD(List<String> groupFields, List<Object> fieldValues,
                                           AreaContext ctx, BizModelBean bizModelBean) throws KDBizException {
        for (int i = fieldValues.size(); i < groupFields.size(); i++) {
            String fieldNum = groupFields.get(i);
            SimpleDimMember sdm = ctx.getAreaDimMemMap().get(fieldNum);
            fieldValues.add(sdm != null ? sdm.getNumber() : null);
        }
        handleECLogicForRD(groupFields, fieldValues, ctx, bizModelBean);
        handleEPLogicForRD(groupFields, fieldValues, ctx, bizModelBean);
        handleVarLogicForRD(groupFields, fieldValues, ctx, bizModelBean);
    }

    /**
     * Rewrites a query's currency filter so that "DC" matches the default currencies of the
     * filtered entities. When the currency dimension is not a row/column dimension, the area
     * currency member must be "DC". When it is a row/column dimension, the filter itself must
     * contain "DC", which is removed before the rebuild.
     */
    public static void handECLogicForRD(AreaContext ctx, BizDataModelRequest request, boolean currencyInRC) {
        List<QFilter> filters = request.getFilters();
        String currencyDim = ctx.getCurrencyDim();

        if (!CollectionUtils.isNotEmpty(filters) || currencyDim == null) {
            return;
        }

        // 货币不在行列里时，区域成员须为DC
        if (!currencyInRC) {
            SimpleDimMember sdm = ctx.getAreaDimMemMap().get(currencyDim);
            if (sdm == null || !"DC".equals(sdm.getNumber())) {
                return;
            }
        }

        // 货币在过滤里
        Set<String> qcpSet = Sets.newHashSet("=", "!=", "in", "not in");
        QFilter currencyFilter = FloatLogicHelper.queryEPDMFilters4One(currencyDim, filters, qcpSet);
        if (currencyFilter != null) {
            Set<String> currencySet = FloatLogicHelper.getDimMemsFromEPDMFilter(currencyFilter);
            // Set.remove returns false when "DC" was not in the filter, so a row/column currency
            // filter without "DC" is left alone.
            if (currencyInRC && !currencySet.remove("DC")) {
                return;
            }
            Set<String> excMems = new HashSet<>(16);
            excMems.addAll(currencySet);

            // 单位在过滤里
            QFilter mainEntityFilter = FloatLogicHelper.queryEPDMFilters4One(ctx.getMainDimNum(), filters, qcpSet);
            // With no entity filter the currency filter is not rewritten, even though excMems was
            // filled.
            if (mainEntityFilter != null) {
                IBizModelDim bizModelDim = ctx.getBizModelBean().getBizModelDim(ctx.getMainDimNum());
                // The new filter value is the remaining explicit currencies plus each filtered
                // entity's default currency. For example, in (DC, USD) with entities E1 and E2
                // whose defaults are CNY and HKD becomes {USD, CNY, HKD}. correctMultiValueCP is
                // then applied to the filter after its values are replaced.
                FloatLogicHelper.getDimMemsFromEPDMFilter(mainEntityFilter).forEach(
                        n -> excMems.add(DimMemberTranUtils
                                .getDefaultCurrency(bizModelDim.getMember(n))));
                currencyFilter.__setValue(excMems);
                BizDataQueryUtil.correctMultiValueCP(currencyFilter);
            }
        }
    }

    /**
     * Turns year/period variable members into concrete query filters. Year members come from an
     * existing year filter, where they are static and get their view number looked up, or else
     * from sdmMap. A supplied year filter therefore marks no year variable, and only a period
     * variable can trigger conversion.
     */
    public static void handleVarLogicForRD(ReportContext ctx, Map<String, Set<SimpleDimMember>> sdmMap,
                                           QFilter yearFilter, List<QFilter> rcFilter) {
        Set<SimpleDimMember> yearMemSet = new HashSet<>(16);
        boolean yearVar = false;
        if (yearFilter != null && yearFilter.getValue() != null) {
            IBizModelDim bizModelDim = EpbsModelCacheHelper.get(ctx.getModelId())
                    .getBizModelById(ctx.getBizModelId())
                    .getBizModelDim(ctx.getYearDimNum());
            for (String s : FloatLogicHelper.getDimMemsFromEPDMFilter(yearFilter)) {
                // 过滤中的年成员为静态成员
                yearMemSet.add(new SimpleDimMember(s,
                        getViewNumFromMem(bizModelDim, s), ctx.getYearDimNum()));
            }
        } else if (CollectionUtils.isNotEmpty(sdmMap.get(ctx.getYearDimNum()))) {
            yearMemSet = sdmMap.get(ctx.getYearDimNum());
            yearVar = yearMemSet.stream().anyMatch(p -> p instanceof SimpleVarDimMember);
        }
        Set<SimpleDimMember> periodMemSet = sdmMap.containsKey(ctx.getPeriodDimNum()) ?
                sdmMap.get(ctx.getPeriodDimNum()) : new HashSet<>(16);
        boolean periodVar = CollectionUtils.isNotEmpty(periodMemSet) &&
                periodMemSet.stream().anyMatch(p -> p instanceof SimpleVarDimMember);

        if (yearVar || periodVar) {
            Set<String> yearSet = new HashSet<>(16);
            Set<String> periodSet = new HashSet<>(16);
            // An empty year or period set is seeded with the area member, so collectVarMembers
            // always has a base for the other dimension's variable.
            if (CollectionUtils.isEmpty(yearMemSet)) {
                yearMemSet.add(ctx.getAreaDimMemMap().get(ctx.getYearDimNum()));
            }
            if (CollectionUtils.isEmpty(periodMemSet)) {
                periodMemSet.add(ctx.getAreaDimMemMap().get(ctx.getPeriodDimNum()));
            }
            VarLogicHelper.collectVarMembers(ctx, yearMemSet, periodMemSet, yearSet, periodSet, true);
            // Year and period leave sdmMap because the filters added below replace them as
            // conditions.
            sdmMap.remove(ctx.getYearDimNum());
            sdmMap.remove(ctx.getPeriodDimNum());

            List<QFilter> rcYearFilters = BizDataQueryUtil.getQFilter(rcFilter, ctx.getYearDimNum(), true);
            QFilter rcYearFilter = CollectionUtils.isNotEmpty(rcYearFilters) ? rcYearFilters.get(0) : null;
            // The year filter passed in takes precedence over a year filter already in rcFilter; a
            // new one is appended only when neither exists.
            if (yearFilter == null && rcYearFilter == null) {
                rcFilter.add(FloatLogicHelper.modifyOrGenerateEPDMFilter(null, ctx.getYearDimNum(), yearSet));
            } else {
                FloatLogicHelper.modifyOrGenerateEPDMFilter(yearFilter != null ? yearFilter : rcYearFilter,
                        ctx.getYearDimNum(), yearSet);
            }
            // A single resolved period becomes an equality filter; several become an "in" filter.
            if (periodSet.size() == 1) {
                rcFilter.add(new QFilter(ctx.getPeriodDimNum(), "=", periodSet.iterator().next()));
            } else {
                rcFilter.add(new QFilter(ctx.getPeriodDimNum(), "in", periodSet));
            }
        }
    }

    /**
     * 获取视图编码, 带缓存
     */
    public static String getViewNumFromMem(IBizModelDim bizModelDim, String number) {
        // The supplier resolves the member's view through its view id and returns an empty string
        // when the member is not in the dimension.
        Supplier<String> viewSupplier = () -> {
            MemberBean memberBean = bizModelDim.getMember(number);
            String viewNum = "";
            if (memberBean != null) {
                // viewNumber在memberBean中不存在
                return EpbsThreadCache.findViewBeanById(bizModelDim.getModeId(),
                        memberBean.getViewId()).getNumber();
            }
            return viewNum;
        };

        // For Year dimensions the cache key omits the member number, so all year members of one
        // dimension share a single cached view number.
        if (DimTypeEnum.Year == bizModelDim.getDimType()) {
            return EpbsThreadCache.get("getViewNumFromMem", bizModelDim.getModeId(),
                    bizModelDim.getNumber(), () -> viewSupplier.get());
        }

        return EpbsThreadCache.get("getViewNumFromMem", bizModelDim.getModeId(),
                bizModelDim.getNumber(), number, () -> viewSupplier.get());
    }


    /**
     * mems and dims are parallel; if their lengths differ, an empty map is returned. Each member
     * string is split into member and view numbers, and strings that do not split into exactly two
     * parts are skipped. The loop runs from the last dimension, so cross members enter the map in
     * reverse order. The map is then completed with area members and converted.
     */
    public static Map<String, SimpleDimMember> getDimMemMapFromFloat(ReportContext ctx, IDataAreaSetting dsa,
                                                                     List<String> mems, List<String> dims) {
        Map<String, SimpleDimMember> crossDimMap = new LinkedHashMap<>(16);
        if (mems.size() != dims.size()) {
            return crossDimMap;
        }

        for (int i = dims.size() - 1; i >= 0; i--) {
            String dimNum = dims.get(i);
            String[] split = DimMemberTranUtils.getSplitMem(mems.get(i));
            if (split.length == 2) {
                crossDimMap.put(dimNum,
                        new SimpleDimMember(DimMemberTranUtils.getMemNum(split),
                                DimMemberTranUtils.getViewNum(split), dimNum));
            }
        }
        return getCompleteDimMemMap(crossDimMap, dsa, ctx);
    }

    /**
     * Maps each dimension to its member's combined key string, with getComKey called with false.
     */
    public static Map<String, String> getDimMemMap(Map<String, SimpleDimMember> crossDimMap) {
        Map<String, String> dimMap = new HashMap<>(16);
        crossDimMap.forEach((k, v) -> dimMap.put(k, v.getComKey(false)));
        return dimMap;
    }


    /**
     * Returns raw cell members with no area members and no conversions. If any row/column
     * dimension lacks a non-blank member, the result is an empty map, which callers can treat as
     * an incomplete cell.
     */
    public static Map<String, SimpleDimMember> getOrignalCrossDimMemMap(
            IDataAreaSetting dsa, int row, int col) {
        Map<String, SimpleDimMember> crossDimMap = new LinkedHashMap<>(16);
        Map<String, IHeaderObject> cellMember = dsa.getCellMember(row, col);
        collectCrossDimMem(crossDimMap, cellMember);

        if (crossDimMap.size() != dsa.getRowColDims().size()) {
            return new HashMap<>(16);
        }
        return crossDimMap;
    }


    /**
     * Builds one key per cross dimension in crossDims order. Variable members encode number, view
     * and offset, plus the scope when present; static members encode number and view. The result
     * is an empty list when inputs are empty, when sizes differ, or when a dimension is missing
     * from the map.
     */
    public static List<String> getCombineKeys(Map<String, IHeaderObject> map, List<String> crossDims) {
        List<String> keys = new ArrayList<>(16);
        if (MapUtils.isNotEmpty(map) &&
                CollectionUtils.isNotEmpty(crossDims) && crossDims.size() == map.size()) {
            crossDims.forEach(s -> {
                IHeaderObject ho = map.get(s);
                if (ho != null) {
                    if (ho.isVarType()) {
                        Integer varScope;
                        if ((varScope = ho.getVarScope()) != null) {
                            keys.add(DimMemberTranUtils.getVariableMem(ho.getNumber(), ho.getViewNumber(),
                                    ho.getOffset(), varScope));
                        } else {
                            keys.add(DimMemberTranUtils.getVariableMem(ho.getNumber(), ho.getViewNumber(),
                                    ho.getOffset()));
                        }
                    } else {
                        keys.add(DimMemberTranUtils.getCommonMem(ho.getNumber(), ho.getViewNumber()));
                    }
                }
            });
            // The map can have the right size but hold keys outside crossDims; the missing entries
            // then leave keys short, and the partial result is discarded.
            if (keys.size() != crossDims.size()) {
                keys.clear();
            }
        }
        return keys;
    }

    /**
     * 获取完整的单元格维度成员，包括区域成员和行列成员
     */
    public static Map<String, SimpleDimMember> getCompleteDimMemMap(Map<String, SimpleDimMember> crossDimMemMap,
                                                                    IDataAreaSetting dsa, ReportContext ctx) {
        // Area members come first and are trimmed of non-selected and row/column dimensions before
        // the cross members are laid over them. This order lets cell members win and keeps them
        // from being removed. A variable failure yields an empty map instead of a half-converted
        // one.
        Map<String, SimpleDimMember> sdmMap = new LinkedHashMap<>(16);
        sdmMap.putAll(ctx.getAreaDimMemMap());
        removeInvalidDims(dsa, sdmMap);
        sdmMap.putAll(crossDimMemMap);
        if (handleLogic(sdmMap, ctx.getAreaContext())) {
            return new HashMap<>(16);
        }
        return sdmMap;
    }


    public static void handleEPCLogicForPV(Map<String, SimpleDimMember> pvDimMap,
                                           AreaContext ctx, List<String> pvDims) {
        handleEPCLogicForPV( pvDimMap,  ctx,  pvDims,  false);
    }

    /**
     * 页面维成员的转换逻辑
     */
    public static void handleEPCLogicForPV(Map<String, SimpleDimMember> pvDimMap,
                                           AreaContext ctx, List<String> pvDims,boolean isUseLock) {

        if(ctx != null){
            if (ctx.getCurrencyDim() != null && pvDims.containsAll(ctx.getDcDims())) {
                // 货币DC转换
                handleECLogic(pvDimMap, ctx);
            }

            if(isUseLock){
                return;
            }

            if (ctx.isMergeOffset() && pvDims.containsAll(ctx.getBpDims())) {
                // 合并抵消叠加
                handleEPLogic(pvDimMap, ctx);
            }
        }

    }

    /**
     * Runs the full conversion, then removes from fixDims any currency dimension still holding
     * "DC", which happens when no entity member was found. It also removes dimensions whose
     * members are variables. The boolean failure result of handleLogic is not checked here.
     */
    public static void handleLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx,
                                   List<String> fixDims) {
        if(ctx != null) {
            handleLogic(sdmMap, ctx);
            sdmMap.forEach((k, v) -> {
                if (StringUtils.equals(k, ctx.getCurrencyDim()) && "DC".equals(v.getNumber())) {
                    fixDims.remove(k);
                }
                // 变量成员视为非公共维度
                if (v instanceof SimpleVarDimMember) {
                    fixDims.remove(k);
                }
            });
        }
    }

    /**
     * Returns true only when variable conversion throws KDBizException; the map may already hold
     * the converted currency. In lock mode the process exchange is skipped. A null context returns
     * false and leaves the map unchanged.
     */
    public static boolean handleLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx,boolean useLock) {
        if(ctx != null) {
            handleECLogic(sdmMap, ctx);
            try {
                handleVarLogic(sdmMap, ctx);
            } catch (KDBizException e) {
                return true;
            }

            if(useLock){
                return false;
            }

            handleEPLogic(sdmMap, ctx);
        }

        return false;
    }

    /**
     * 单元格区域的成员转换逻辑：合并抵消 + 变量转换 + 货币DC转换
     */
    public static boolean handleLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx) {
        return handleLogic(sdmMap, ctx,false);
    }

    /**
     * 货币DC转换
     */
    public static void handleECLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx) {
        if (ctx.getCurrencyDim() == null) {
            return;
        }

        SimpleDimMember currencySdm = sdmMap.get(ctx.getCurrencyDim());
        MemberBean orgMemBean;
        if (currencySdm != null && "DC".equals(currencySdm.getNumber()) &&
                (orgMemBean = getMemberBeanSupplier(sdmMap, ctx, true).get()) != null) {
            SimpleDimMember sdm = new SimpleDimMember(DimMemberTranUtils.getDefaultCurrency(orgMemBean),
                    currencySdm.getViewNum(), currencySdm.getDimNum());
            sdm.setOriNum(currencySdm.getNumber());
            sdmMap.put(currencySdm.getDimNum(), sdm);
        }
    }


    /**
     * 合并抵消叠加
     */
    public static void handleEPLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx) {
        if (ctx.isMergeOffset() && ctx.getProcessDim() != null) {
            SimpleDimMember processSdm = sdmMap.get(ctx.getProcessDim());
            MemberBean orgMemBean;
            if (processSdm != null &&
                    (orgMemBean = getMemberBeanSupplier(sdmMap, ctx, false).get()) != null) {
                String process = DimMemberTranUtils.exchangeProcess(processSdm.getNumber(),
                        orgMemBean.isLeaf());
                if (!StringUtils.equals(process, processSdm.getNumber())) {
                    SimpleDimMember sdm = new SimpleDimMember(process,
                            processSdm.getViewNum(), processSdm.getDimNum());
                    sdm.setOriNum(processSdm.getNumber());
                    sdmMap.put(processSdm.getDimNum(), sdm);
                }
            }
        }
    }

    /**
     * 年和期间变量转换
     */
    public static void handleVarLogic(Map<String, SimpleDimMember> sdmMap, AreaContext ctx) throws KDBizException {
        SimpleDimMember yearSdm = sdmMap.get(ctx.getYearDimNum());
        SimpleDimMember periodSdm = sdmMap.get(ctx.getPeriodDimNum());
        if (yearSdm == null || periodSdm == null) {
            return;
        }

        // 获取年和期间的变量信息
        YearOrPeriodVarParam yearFloatVar = VarLogicHelper.getYearOrPeriodVarParam(yearSdm);
        YearOrPeriodVarParam periodFloatVar = VarLogicHelper.getYearOrPeriodVarParam(periodSdm);

        if (yearFloatVar.isExitVar() || periodFloatVar.isExitVar()) {
            MemberBean yearMemberBean = getCurMemberBean(ctx.getYearDimNum(), ctx, yearSdm);
            MemberBean periodMemberBean = getCurMemberBean(ctx.getPeriodDimNum(), ctx, periodSdm);
            if (yearMemberBean != null && periodMemberBean != null) {
                try {
                    Pair<MemberBean, MemberBean> pair = EpbsModelCacheHelper.get(ctx.getModelId())
                            .getOffsetMember((YearMemberBean) yearMemberBean, periodMemberBean,
                                    yearFloatVar.getOffset(), periodFloatVar.getOffset());
                    // A year that is a variable is always replaced; setNumber then forces the
                    // computed number even when a variable scope made createSimpleDimMember keep
                    // the old one.
                    if (!StringUtils.equals(yearSdm.getNumber(), pair.p1.getNumber()) || yearFloatVar.isExitVar()) {
                        SimpleDimMember sdm = createSimpleDimMember(yearSdm, yearFloatVar, pair.p1);
                        sdm.setNumber(pair.p1.getNumber());
                        sdmMap.put(yearSdm.getDimNum(), sdm);
                    }
                    // The period goes through createSimpleDimMember unchanged, so a scoped period
                    // variable keeps its variable number while its view and original number are
                    // updated.
                    if (!StringUtils.equals(periodSdm.getNumber(), pair.p2.getNumber()) || periodFloatVar.isExitVar()) {
                        sdmMap.put(periodSdm.getDimNum(), createSimpleDimMember(periodSdm, periodFloatVar, pair.p2));
                    }
                } catch (KDBizException e) {
                    String tips = ResManager.loadKDString(
                            "转换财年期间变量“%1$s”失败：“%2$s”", "TranNumberServiceImpl_0",
                            "epm-emr-business",
                            DimMemberTranUtils
                                    .getYearPeriodVarInfo(yearMemberBean.getNumber(),
                                            yearFloatVar.getOffset(), periodMemberBean.getNumber(),
                                            periodFloatVar.getOffset()), e.getMessage());
                    throw new KDBizException(tips);
                }
            }
        }
    }

    /**
     * Builds the replacement member for a resolved year or period. When the old member was a
     * variable, its view number is replaced by the view of the resolved member. The original
     * number is taken from the variable parameter rather than from the old member.
     */
    public static SimpleDimMember createSimpleDimMember(SimpleDimMember oldSdm,
                                                        YearOrPeriodVarParam floatVarParam, MemberBean memberBean) {
        String viewNum = oldSdm.getViewNum();
        if (oldSdm instanceof SimpleVarDimMember) {
            viewNum = EpbsThreadCache.findViewBeanById(memberBean.getModelId(),
                    memberBean.getViewId()).getNumber();
        }
        // 有变量范围时保留原编码，否则取转换后的成员编码，并记录最初编码
        String memNum = floatVarParam.getVarScope() != null ? oldSdm.getNumber() : memberBean.getNumber();
        SimpleDimMember sdm = new SimpleDimMember(memNum, viewNum, oldSdm.getDimNum());
        sdm.setOriNum(floatVarParam.getOriNum());
        return sdm;
    }

    /**
     * A null or variable member falls back to the area member for the dimension, and null is
     * returned when there is none. A static member is looked up by its original number when set,
     * so an already-converted member resolves to its pre-conversion member.
     */
    public static MemberBean getCurMemberBean(String dimNum, AreaContext ctx,
                                              SimpleDimMember simpleDimMember) {
        if (simpleDimMember == null || simpleDimMember instanceof SimpleVarDimMember) {
            SimpleDimMember sdm = ctx.getAreaDimMemMap().get(dimNum);
            if (sdm != null) {
                return EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum,
                        sdm.getViewNum(), sdm.getNumber());
            }
            return null;
        }

        return EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum,
                simpleDimMember.getViewNum(), StringUtils.isNotBlank(simpleDimMember.getOriNum())?
                        simpleDimMember.getOriNum():simpleDimMember.getNumber());
    }

    /**
     * Builds the combined row/column key in rcDims order and appends a common member key per
     * dimension to the caller's keys list. Process (under merge offset) and "DC" currency are
     * converted on the fly, using the entity from crossDimMap. Dimensions missing from the map are
     * skipped with no count check, so the key can cover fewer dimensions than rcDims.
     */
    public static String getCrossDimMemKey(List<String> rcDims, Map<String, SimpleDimMember> crossDimMap,
                                           ReportContext ctx, List<String> keys) {
        List<String> mems = new ArrayList<>(16);
        Supplier<MemberBean> supplier = getMemberBeanSupplier(crossDimMap, ctx.getAreaContext(), false);

        for (String f : rcDims) {
            SimpleDimMember sdm = crossDimMap.get(f);
            if (sdm != null) {
                String number = sdm.getNumber();
                MemberBean memberBean;
                if (f.equals(ctx.getProcessDim()) && ctx.isMergeOffset()) {
                    if ((memberBean = supplier.get()) != null) {
                        number = DimMemberTranUtils.exchangeProcess(number, memberBean.isLeaf());
                    }
                } else if (f.equals(ctx.getCurrencyDim()) &&
                        "DC".equals(number)
                        && (memberBean = supplier.get()) != null) {
                    number = DimMemberTranUtils.getDefaultCurrency(memberBean);
                }
                mems.add(number);
                keys.add(DimMemberTranUtils.getCommonMem(number, sdm.getViewNum()));
            }
        }

        return getCombineKey(mems);
    }

    /**
     * Returns a lazy supplier for the entity member. The relation-model check, the only model
     * lookup here, is reached only when the entity is absent from the cross map and DC handling is
     * requested. In that case the supplier reads the area members instead.
     */
    public static Supplier<MemberBean> getMemberBeanSupplier(Map<String, SimpleDimMember> crossDimMap, AreaContext ctx, boolean isHandleDc) {
        // 关系模型下主维度不在交叉成员中时，从区域成员取
        if (crossDimMap.get(ctx.getMainDimNum()) == null && isHandleDc &&
                EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId()).isRelationModel()) {
            return VarLogicHelper.getMemberBeanSupplier(ctx.getAreaDimMemMap(),
                    ctx.getModelId(), ctx.getMainDimNum());
        }
        return VarLogicHelper.getMemberBeanSupplier(crossDimMap, ctx.getModelId(), ctx.getMainDimNum());
    }

    public static void collectCrossDimMem(Map<String, SimpleDimMember> crossDimMap,
                                          Map<String, IHeaderObject> cellMap) {

        // Null headers and blank member numbers are skipped, so those dimensions stay unset or
        // keep the value already in the map.
        cellMap.forEach((k, v) -> {
            if (v != null && StringUtils.isNotBlank(v.getNumber())) {
                crossDimMap.put(k, VarLogicHelper.getSimpleDimMember(k, v));

            }
        });
    }

    /**
     * 获取行列成员key
     */
    public static List<String> getRowColDimMembs(Map<String, SimpleDimMember> crossDimMap, List<String> rcDims, boolean containView) {
        List<String> keys = new ArrayList<>(16);
        rcDims.forEach(s -> {
            SimpleDimMember sdm = crossDimMap.get(s);
            if (sdm != null) {
                keys.add(FloatLogicHelper.getVarMemStr4SimpleDimMember(sdm, containView));
            }
        });
        if (keys.size() != rcDims.size()) {
            return null;
        }
        return keys;
    }

    /**
     * Appends member numbers to keys in dims order. It does nothing when the cell map is empty or
     * its size differs from dims. In original mode it uses raw cell numbers with no area members
     * or conversions. Otherwise area members form the base, conversions run, and nothing is
     * appended if variable conversion fails.
     */
    public static void fillCombineKeys(List<String> keys, Map<String, IHeaderObject> cellMember,
                                       List<String> dims, ReportContext ctx, boolean isOriginal) {
        Map<String, SimpleDimMember> crossDimMap = new LinkedHashMap<>(16);
        if (MapUtils.isEmpty(cellMember) || dims.size() != cellMember.size()) {
            return;
        }

        if (!isOriginal) {
            crossDimMap.putAll(ctx.getAreaDimMemMap());
        }
        collectCrossDimMem(crossDimMap, cellMember);
        if (!isOriginal && handleLogic(crossDimMap, ctx.getAreaContext())) {
            return;
        }
        dims.forEach(r -> {
            SimpleDimMember sdm = crossDimMap.get(r);
            if (sdm != null) {
                keys.add(sdm.getNumber());
            }
        });

    }

    /**
     * For relation areas, a currency still "DC" after page conversion is replaced, for example
     * when the DC dimensions were not all page dimensions. The replacement is the default currency
     * of the area's entity member, falling back to "CNY" when no entity member or bean is found.
     */
    public static Map<String, SimpleDimMember> getPageDimMemMap(ISheetManager sm, IDataAreaSetting m,
                                                                ReportContext ctx, boolean isRelation) {
        Map<String, SimpleDimMember> memberMap = getPageDimMemMap(sm, m, ctx);
        if(isRelation && ctx.getAreaContext() != null){
            SimpleDimMember sdm = memberMap.get(ctx.getAreaContext().getCurrencyDim());
            if (sdm != null && "DC".equals(sdm.getNumber())) {
                String number = "CNY";
                SimpleDimMember orgSdm = ctx.getAreaDimMemMap().get(ctx.getMainDimNum());
                if (orgSdm != null) {
                    MemberBean memberBean = VarLogicHelper.getMemberBean(orgSdm, ctx.getModelId(), null);
                    if (memberBean != null) {
                        number = DimMemberTranUtils.getDefaultCurrency(memberBean);
                    }
                }
                SimpleDimMember curSdm = new SimpleDimMember(number, sdm.getViewNum(), sdm.getDimNum());
                curSdm.setOriNum("DC");
                memberMap.put(sdm.getDimNum(), curSdm);
            }
        }
        return memberMap;
    }

    public static Map<String, SimpleDimMember> getPageDimMemMap(ISheetManager sm, IDataAreaSetting m,
                                                                ReportContext ctx) {
        // The original page map is built fresh on each call, so the conversion never changes
        // filter-view data.
        Map<String, SimpleDimMember> pageDimMemMap = getOrignalPageDimMemMap(sm, m);
        handleEPCLogicForPV(pageDimMemMap, ctx.getAreaContext(), SpreadMemberHelper.getPVDims(m));
        return pageDimMemMap;
    }

    /**
     * The area filter is applied after the sheet filter, so the area wins for the same field.
     * Single-value field scopes then override both. Removal runs last so that no later step adds
     * row/column or non-selected fields back.
     */
    public static Map<String, SimpleDimMember> getOrignalPageDimMemMap(ISheetManager sm, IDataAreaSetting m) {
        Map<String, SimpleDimMember> pageDimMemMap = new LinkedHashMap<>(16);

        // 添加表单成员过滤
        addMemberFilterFromFilter(m, sm.getFilterView(), pageDimMemMap, false);

        // 添加本区域过滤
        addMemberFilterFromFilter(m, m.getFilterView(), pageDimMemMap, false);

        // 添加字段单值范围
        addFiledSingleScopes(m, pageDimMemMap);

        // 移除非查询字段和行列维字段
        removeInvalidDims(m, pageDimMemMap);

        return pageDimMemMap;
    }

    /**
     * Relation areas take their row/column fields from the relation area info, and other areas use
     * the row/column dimensions. An entry stays only if it is a selected field and not a
     * row/column field. Null arguments make this a no-op.
     */
    public static void removeInvalidDims(IDataAreaSetting m, Map<String, SimpleDimMember> pageDimMemMap) {
        if(m != null && pageDimMemMap != null) {
            List<String> rowCols = m.isRelation() ? m.getRelationAreaInfo().getRowColFields()
                    : m.getRowColDims();
            Set<String> selectFields = m.getSelectFieldsForReport(false);
            pageDimMemMap.entrySet().removeIf(e -> !selectFields.contains(e.getKey()) ||
                    rowCols.contains(e.getKey()));
        }
    }

    /**
     * 获取页面维过滤成员，并补充记录中的维度成员
     */
    public static Map<String, SimpleDimMember> getOriginalAreaDimMemMap(ISheetManager sm,
                                                                        IDataAreaSetting dsa, Map<String, ReportRecordDimMember> recordDimMemberMap) {
        Map<String, SimpleDimMember> pageDimMemMap = new HashMap<>(16);

        // 添加表单成员过滤
        addMemberFilterFromFilter(dsa, sm.getFilterView(), pageDimMemMap, false);

        // 添加本区域过滤
        addMemberFilterFromFilter(dsa, dsa.getFilterView(), pageDimMemMap, false);

        removeInvalidDims(dsa, pageDimMemMap);

        recordDimMemberMap.forEach((k, v) -> pageDimMemMap.computeIfAbsent(k,
                k1 -> new SimpleDimMember(v.getNumber(), v.getViewNumber(), k)));

        return pageDimMemMap;
    }


    /**
     * Returns at once when the context already belongs to this area, so repeated calls for one
     * area rebuild nothing. Otherwise it loads the business model, builds the page map, and adds
     * main-dimension members for any dimension not already set. It then stores the map as the area
     * context and runs the page conversion.
     */
    public static void updateReportContext(ISheetManager sm, IDataAreaSetting dsa, ReportContext ctx) {
        if(ctx.getAreaContext() != null && StringUtils.equals(dsa.getAreaRangeId(), ctx.getAreaContext().getAreaId())){
            return;
        }

        ctx.fillBizModel(dsa.getBizModelNum());
        Map<String, SimpleDimMember> pageDimMemMap = getOrignalPageDimMemMap(sm, dsa);
        ctx.getMainDimMemMap().forEach((k, v) -> pageDimMemMap.computeIfAbsent(k,
                k1 -> new SimpleDimMember(v.getNumber(), v.getViewNumber(), k)));

        // Relation areas that are not in list mode take their row/column dimensions from the
        // relation area info; all others use the area's row/column dimensions.
        if (dsa.isRelation() && !dsa.isRelationListMode() && dsa.getRelationAreaInfo() != null) {
            ctx.setAreaContext(pageDimMemMap, dsa.getRelationAreaInfo().getRowColFields(false),
                    dsa.getAreaRangeId());
        } else {
            ctx.setAreaContext(pageDimMemMap, dsa.getRowColDims(), dsa.getAreaRangeId());
        }

        if (MapUtils.isNotEmpty(pageDimMemMap)) {
            handleEPCLogicForPV(pageDimMemMap, ctx.getAreaContext(), SpreadMemberHelper.getPVDims(dsa));
        }
    }

    public static Map<String, SimpleDimMember> getAreaPVMapFromAreaContext(IDataAreaSetting dsa, AreaContext ctx) {
        // The area map is copied so that trimming and conversion do not change the context's own
        // map.
        Map<String, SimpleDimMember> areaDimMemMap = new HashMap<>(ctx.getAreaDimMemMap());
        removeInvalidDims(dsa, areaDimMemMap);
        handleEPCLogicForPV(areaDimMemMap, ctx, SpreadMemberHelper.getPVDims(dsa));
        return areaDimMemMap;
    }

    /**
     * Flattens page members to plain numbers. A currency still "DC" after conversion becomes the
     * default currency of the entity member in the area map, and "CNY" when that entity member
     * cannot be resolved.
     */
    public static Map<String, String> getAreaPVDimMemFromAreaContext(IDataAreaSetting m,
                                                                     AreaContext ctx) {
        Map<String, String> pvMap = new HashMap<>(16);
        Map<String, SimpleDimMember> areaDimMemMap = getAreaPVMapFromAreaContext(m, ctx);
        areaDimMemMap.forEach((k, v) -> {
            if (StringUtils.equals(k, ctx.getCurrencyDim()) && "DC".equals(v.getNumber())) {
                MemberBean orgMemBean = VarLogicHelper.getMemberBeanSupplier(ctx.getAreaDimMemMap(),
                        ctx.getModelId(), ctx.getMainDimNum()).get();
                String number = "CNY";
                if (orgMemBean != null) {
                    number = DimMemberTranUtils.getDefaultCurrency(orgMemBean);
                }
                pvMap.put(k, number);
            } else {
                pvMap.put(k, v.getNumber());
            }
        });

        return pvMap;
    }

    /**
     * Builds field values for a relation area: page members are mapped to field values first.
     * Viewpoint entries bound to a dimension, or naming a field absent from the model, are
     * skipped. A null-value scope sets the field to null, except for metric fields in multi-model
     * areas. isClearData additionally clears metric fields that have scoped values.
     */
    public static Map<String, Object> getPVDataForRelation(IDataAreaSetting dsa, ReportContext context,
                                                           boolean isClearData) {
        Map<String, String> pvMap = getAreaPVDimMemFromAreaContext(dsa, context.getAreaContext());
        BizModelBean bizModelBean = context.getAreaContext().getBizModelBean();
        Map<String, Object> pvFieldValMap = SpreadDataModelUtil.adjustRelationValFromPageView(context.getModelId(),
                bizModelBean, pvMap, dsa.getAreaRange(), true, false);
        boolean multiModel = bizModelBean.isMultiModel();
        dsa.getAreaViewpointmembentry().forEach(v -> {
            if (v.getDimension() != null) {
                return;
            }
            IBizModelDim fieldBean = bizModelBean.getBizModelDim(v.getNumber());
            if (fieldBean == null) {
                return;
            }
            if (CondFilterHelper.isNullValue(v.getFieldScope())) {
                // 多模型跳过度量字段
                if (multiModel && fieldBean.isMetric()) {
                    return;
                }
                pvFieldValMap.put(v.getNumber(), null);
            } else {
                if (isClearData && fieldBean.isMetric()) {
                    pvFieldValMap.put(v.getNumber(), null);
                }

            }
        });
        return pvFieldValMap;
    }

    /**
     * Only dimensions linked to this area, or to no area at all, are taken from the area's filter
     * view.
     */
    public static Map<String, SimpleDimMember> getDimMemMapFromFilterView(IDataAreaSetting areaSetting, boolean isNeedId) {
        Map<String, SimpleDimMember> areaPVMap = new HashMap<>(16);
        // 添加区域成员过滤
        addMemberFilterFromFilter(areaSetting, areaSetting.getFilterView(), areaPVMap, isNeedId);
        return areaPVMap;
    }

    public static Map<String, SimpleDimMember> getDimMemMapFromFilterView(ISheetManager sm, boolean isNeedId) {
        Map<String, SimpleDimMember> areaPVMap = new HashMap<>(16);
        // A null area setting makes every dimension of the sheet filter apply, whatever its
        // related areas.
        addMemberFilterFromFilter(null, sm.getFilterView(), areaPVMap, isNeedId);
        return areaPVMap;
    }

    public static void addMemberFilterFromFilter(IDataAreaSetting areaSetting, FilterView filterView,
                                                 Map<String, SimpleDimMember> pvMap, boolean isNeedId) {
        // 添加页面维和视点维过滤
        if (filterView != null) {
            // The viewpoint domain is applied after the page domain, so the viewpoint member wins
            // when both set the same field.
            addMemberFilterFromDomain(areaSetting, filterView.getPageDomain(), pvMap, isNeedId);
            addMemberFilterFromDomain(areaSetting, filterView.getViewPointDomain(), pvMap, isNeedId);
        }
    }


    /**
     * The map key is the field number when set and the dimension number otherwise, while the
     * member always records the dimension number. With several members, each put overwrites the
     * previous one and the last member listed is kept. isNeedId also copies the member id and
     * parent number.
     */
    public static void addMemberFilterFromDomain(IDataAreaSetting areaSetting, Domain domain, Map<String, SimpleDimMember> pvMap,
                                                 boolean isNeedId) {
        if (domain != null) {
            domain.getDimensions().forEach(d -> {
                if (areaSetting == null || CollectionUtils.isEmpty(d.getRelatedAreas()) ||
                        d.getRelatedAreas().contains(areaSetting.getOriginalAreaRange())) {
                    String fieldNum = d.getFieldNum() != null ? d.getFieldNum() : d.getNumber();
                    for (IDimMember m : d.getMembers()) {
                        SimpleDimMember sdm = new SimpleDimMember(m.getNumber(), m.getViewNumber(), d.getNumber());
                        if (isNeedId) {
                            sdm.setId(m.getId());
                            sdm.setParentNum(m.getParentNum());
                        }
                        pvMap.put(fieldNum, sdm);
                    }
                }

            });
        }
    }


    /**
     * Applies only to relation areas. A viewpoint entry whose scope yields a single value adds
     * that value as a member with no view or dimension number, overwriting any filter member for
     * the same field.
     */
    public static void addFiledSingleScopes(IDataAreaSetting m,
                                            Map<String, SimpleDimMember> pageDimMemMap) {
        if (m != null && m.isRelation() && pageDimMemMap != null) {
            m.getAreaViewpointmembentry().forEach(e -> {
                Object value = CondFilterHelper.getSingleValue(e.getFieldScope());
                if (value != null) {
                    pageDimMemMap.put(e.getNumber(),
                            new SimpleDimMember(value.toString(), null, null));
                }
            });
        }
    }


    /**
     * Member filters set the value sets first, and "in" query filters are then intersected with
     * them.
     */
    public static Map<String, Set<String>> getValueInFilterMap(CondFilterDomain condFilterDomain) {
        Map<String, Set<String>> filterMap = new HashMap<>(16);
        addMemberFilters(condFilterDomain, filterMap, false);
        addValueInQFilters(condFilterDomain == null ? null : condFilterDomain.getqFilters(), filterMap, false);
        return filterMap;
    }

    /**
     * Only "in" filters with String[] values count. Each result is a new set stored in the map.
     * For example, existing {A,B} with in [B,C] gives {B} when intersecting and {A,B,C} when
     * taking the union; a field not yet in the map simply takes the filter's values.
     */
    public static void addValueInQFilters(List<QFilter> qFilters, Map<String, Set<String>> filterMap, boolean isUnion) {
        if (CollectionUtils.isNotEmpty(qFilters) && filterMap != null) {
            for (QFilter qFilter : qFilters) {
                String field = qFilter.getProperty();
                String qcp = qFilter.getCP();
                if ("in".equals(qcp) && qFilter.getValue() instanceof String[]) {
                    Set<String> valueSet = Arrays.stream((String[]) qFilter.getValue()).collect(Collectors.toSet());
                    if (filterMap.containsKey(field)) {
                        if (isUnion) {
                            valueSet.addAll(filterMap.get(field));
                        } else {
                            valueSet.retainAll(filterMap.get(field));
                        }
                    }
                    filterMap.put(field, valueSet);
                }
            }
        }

    }


    /**
     * Unlike addValueInQFilters, an existing set is changed in place, so any other holder of that
     * set sees the change. A domain with members {B,C} applied to {A,B} leaves {B} when
     * intersecting and {A,B,C} for a union.
     */
    public static void addMemberFilters(Domain domain, Map<String, Set<String>> filterMap, boolean isUnion) {
        if (domain != null) {
            domain.getDimensions().forEach(d -> {
                String fieldNum = d.getFieldNum() != null ? d.getFieldNum() : d.getNumber();
                Set<String> existingNums = filterMap.get(fieldNum);
                Set<String> nums = d.getMembers().stream()
                        .map(m -> m.getNumber()).collect(Collectors.toSet());
                if (existingNums == null) {
                    filterMap.put(fieldNum, nums);
                } else {
                    if (isUnion) {
                        existingNums.addAll(nums);
                    } else {
                        existingNums.retainAll(nums);
                    }
                }

            });
        }
    }

    /**
     * Takes the last element of the group key as the metric number; an empty key or a null last
     * element gives null.
     */
    public static String getMetricNum(List<Object> memberGroupKey) {
        String metricNum = null;
        Object val;
        if (CollectionUtils.isNotEmpty(memberGroupKey) &&
                (val = memberGroupKey.get(memberGroupKey.size() - 1)) != null) {
            metricNum = val.toString();
        }
        return metricNum;
    }

    /**
     * View numbers are included only for dimensions listed in needViewDims. Members that produce
     * the same string collapse into one entry, and null or empty members give an empty set.
     */
    public static Set<String> getMemberNums(Set<String> needViewDims, String dim,
                                            Set<SimpleDimMember> members) {
        boolean isNeedView = needViewDims.contains(dim);
        Set<String> memNums = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(members)) {
            members.forEach(m -> {
                memNums.add(FloatLogicHelper.getVarMemStr4SimpleDimMember(m, isNeedView));
            });
        }
        return memNums;
    }
}

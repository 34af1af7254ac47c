/*
 * Builds the data-model query request for one card trace query from a query context. Subclasses
 * change the behaviour only by overriding the boolean hooks (expand all, expand all dimensions,
 * direct child, self included, search tree) and the pager. A lazy, run-once initData walks the
 * context's data locator and fills the shared state: cached filters, select fields, sum fields,
 * default-all fields, dimension field info and the period view id. buildEmrModelRequest turns that
 * state into one EmrModelRequest, which is built on the first call and reused after that, and the
 * accessors call initData first so they return the same data whichever is called first.
 */
package kd.epm.emr.business.cardtrace.query.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.emr.business.cardtrace.dto.DimensionInfoDTO;
import kd.epm.emr.business.cardtrace.dto.FieldInfoDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.MergerEliminationHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据取证 请求构建器 基类
 *
 */
public abstract class AbstractCardTraceRequestBuilder implements CardTraceRequestBuilder {

    /**
     * Supplies model ids, the data locator, target dimension, paging and column filters; if it or
     * its biz model or locator is null, initData marks itself done without filling anything.
     */
    private CardTraceQueryContext ctx;

    /**
     * Maps a field number to its sum title; only buildQFilterForField writes it, for non-expanded
     * fields whose scope has a non-blank sum title.
     */
    private Map<String, String> sumTitleFieldMap;

    /**
     * Field numbers to select and group by when the context has no target dimension, kept in the
     * order they were added.
     */
    private List<String> selectFields;

    /**
     * Holds the first built request so later buildEmrModelRequest calls return the same object.
     */
    private EmrModelRequest emrModelRequest;

    /**
     * Maps a field number to its display value for the located cell: a member number, an OLAP date
     * string, the plain value text, the text "NULL" for an is-null filter, or the process
     * dimension value.
     */
    private Map<String, String> dimFieldInfo;

    private DataLocatorDTO currentDataLocator;

    /**
     * Set once initData has finished or found the context not ready, so the locator walk runs at
     * most once per builder.
     */
    private boolean initialized;

    /**
     * Filters gathered by initData; buildFiltersByModel hands out a new list holding these filters
     * rather than the field itself.
     */
    private List<QFilter> cachedQFilters;

    /**
     * Fields that default to "all": undecided expandable fields and scopes with no entries; the
     * request only receives them for external multi models.
     */
    private Set<String> cachedDefaultAllFilters;

    /**
     * Fields that are aggregated rather than grouped; a non-empty set is what makes
     * hasCondSumLogic true.
     */
    private Set<String> sumFields;

    private String periodDimNum;

    private Long periodViewId;

    /**
     * Collections start empty and nothing is read from the context until the first call that needs
     * initData.
     */
    public AbstractCardTraceRequestBuilder(CardTraceQueryContext ctx) {
        this.ctx = ctx;
        this.sumTitleFieldMap = new HashMap<>(16);
        this.selectFields = new ArrayList<>(16);
        this.cachedQFilters = new ArrayList<>(16);
        this.cachedDefaultAllFilters = new HashSet<>(16);
        this.sumFields = new HashSet<>(16);
        this.dimFieldInfo = new HashMap<>(16);
    }

    public CardTraceQueryContext getCtx() {
        return ctx;
    }

    public long getModelId() {
        return getCtx().getModelId();
    }

    public String getTargetFieldNum() {
        return getCtx().getTargetDimNum();
    }

    @Override
    public Map<String, String> getSumTitleFieldMap() {
        return sumTitleFieldMap;
    }

    @Override
    public List<String> getSelectFields() {
        return selectFields;
    }

    public void addSelectField(String fieldNum) {
        getSelectFields().add(fieldNum);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        if (initialized) {
            return;
        }
        // Marks the builder done even when the context is not ready, so getters return the empty
        // collections and a null locator instead of retrying.
        if (!isContextReady()) {
            initialized = true;
            return;
        }
        DataLocatorDTO dataLocatorDTO = ctx.getDataLocatorDTO();
        this.currentDataLocator = dataLocatorDTO;
        BizModelBean bizModel = ctx.getBizModel();
        // Multi-dimensional models that are not external locate the cell by dimension members; all
        // other models locate it by field entries.
        if (bizModel.isMultiAndNotExtModel()) {
            initMDDData(dataLocatorDTO);
        } else {
            initRDData(dataLocatorDTO, bizModel);
        }
        // Runs after all filters are collected, because it returns early on an empty list and its
        // process-dimension capture depends on sumFields being complete.
        appendMergerEliminationFilters(cachedQFilters);
        // addDimFieldQFilter may already have taken the view from the period member; otherwise the
        // model's default Period view is used, or null if there is none.
        if (periodViewId == null) {
            ViewBean defaultView = EpbsModelCacheHelper.get(getModelId()).getDefaultView(DimTypeEnum.Period.name());
            this.periodViewId = defaultView != null ? defaultView.getId() : null;
        }
        this.initialized = true;
    }

    private void initMDDData(DataLocatorDTO dataLocatorDTO) {
        if (CollectionUtils.isNotEmpty(dataLocatorDTO.getDimensions())) {
            dataLocatorDTO.getDimensions().forEach(dim -> {
                // Incomplete entries are skipped; the dimension number serves as both the field
                // number and the dimension number.
                if (dim == null || dim.getDimension() == null || dim.getNumber() == null) {
                    return;
                }
                String dimNum = dim.getDimension().getNumber();
                addDimFieldQFilter(cachedQFilters, dimNum, dimNum, dim);
            });
        }
    }

    private void initRDData(DataLocatorDTO dataLocatorDTO, BizModelBean bizModel) {
        if (CollectionUtils.isNotEmpty(dataLocatorDTO.getFields())) {
            // Each field takes the first matching case in this order: reference member, field
            // scope, plain value, no condition; fields the biz model does not know are skipped.
            for (FieldInfoDTO field : dataLocatorDTO.getFields()) {
                if (field == null) {
                    continue;
                }
                String fieldNum = field.getNumber();
                DimensionInfoDTO refMember = field.getRefDimensionMember();
                FieldScope fs = field.getFieldScope() != null ? FieldScope.fromJson(field.getFieldScope()) : null;
                Object fieldValue = field.getValue();
                IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldNum);
                if (bizModelDim == null) {
                    continue;
                }
                // A dimension id of zero marks a field with no dimension behind it, and
                // isNeedExpand lets expand-all-dims apply only to fields backed by a dimension.
                boolean isDimension = bizModelDim.getDimensionId().longValue() != 0L;

                // 场景1: refMember 有值 -> 按参照维度成员筛选
                if (refMember != null) {
                    // The member is resolved in the reference dimension, while the filter is
                    // applied to the field's own number.
                    addDimFieldQFilter(cachedQFilters, fieldNum, field.getRefDimension().getNumber(), refMember);
                    continue;
                }

                // 场景2: fs 有值
                if (fs != null) {
                    boolean isSingleValue = CondFilterHelper.isSingleValue(fs);
                    boolean needExpand = isNeedExpand(fieldNum, isDimension);
                    // 非单值 且 非展开所有维度 → 加入分组字段
                    if (!isSingleValue && !isExpandAllDims()) {
                        // Example: a scope with two entries in a builder that does not expand all
                        // dimensions makes the field a group column, so each value gets its own
                        // row.
                        addSelectField(fieldNum);
                    }
                    // buildQFilterForField checks expansion with isDimension false, so only
                    // expand-all or a target match count as expanded there.
                    QFilter qFilter = buildQFilterForField(fs, fieldNum);
                    if (qFilter != null) {
                        cachedQFilters.add(qFilter);
                    }
                    // 非展开字段: 范围为空或为汇总时按汇总处理，单值时记录字段值
                    if (!needExpand) {
                        // An empty scope list or the sum flag makes the field aggregated, which
                        // switches on conditional summing.
                        if (CollectionUtils.isEmpty(fs.getScopes()) || fs.isSum()) {
                            sumFields.add(fieldNum);
                        }
                        if (!bizModelDim.isMetric() && isSingleValue) {
                            putDimFieldInfo(bizModel, fieldNum, CondFilterHelper.getSingleValue(fs));
                        }
                    }
                    continue;
                }

                // 场景3: fs 为空但 fieldValue 有值
                if (fieldValue != null) {
                    // A fixed value becomes an equality filter; metrics are left out of the
                    // dimension field info.
                    cachedQFilters.add(new QFilter(fieldNum, "=", fieldValue));
                    if (!bizModelDim.isMetric()) {
                        putDimFieldInfo(bizModel, fieldNum, fieldValue);
                    }
                    continue;
                }

                // 场景4: fs 为空 且 fieldValue 为空（单元格无筛选条件）
                if (bizModelDim.isMetric()) {
                    continue;
                }
                // A field that cannot expand is filtered to null and shown as "NULL".
                if (!field.getCanExpand()) {
                    // 不可展开时按空值筛选
                    putDimFieldInfo(bizModel, fieldNum, null);
                    cachedQFilters.add(new QFilter(fieldNum, "is null", null));
                    continue;
                }
                // An expandable field is grouped when it is being expanded; otherwise it defaults
                // to "all" and is summed.
                boolean needExpand = isNeedExpand(fieldNum, isDimension);
                if (needExpand) {
                    addSelectField(fieldNum);
                } else {
                    // 待定,默认取"全部",按汇总处理
                    cachedDefaultAllFilters.add(fieldNum);
                    sumFields.add(fieldNum);
                }
            }
        }
    }

    @Override
    public EmrModelRequest buildEmrModelRequest() {
        // Once built, the request no longer reflects later changes to the context.
        if (this.emrModelRequest != null) {
            return this.emrModelRequest;
        }
        BizModelBean bizModel = ctx.getBizModel();
        EmrModelRequest request = new EmrModelRequest(ctx.getModelId(), ctx.getBizModelId());
        request.setBizModel(bizModel);
        // 构建前置过滤条件
        List<QFilter> filters = buildQFilters();
        if (CollectionUtils.isNotEmpty(filters)) {
            request.setFilters(filters);
        }
        // 待定维度统一默认取【全部】
        if (bizModel.isExtMultiModel() && CollectionUtils.isNotEmpty(cachedDefaultAllFilters)) {
            request.setDefaultAllFilters(cachedDefaultAllFilters);
        }
        StringJoiner groupJoiner = new StringJoiner(",");
        // buildSelects writes the group field names into groupJoiner, so it must run before the
        // joiner is read below.
        List<BizDataModelRequest.SelectField> selects = buildSelects(ctx, bizModel, groupJoiner);
        request.setSelects(selects);
        request.setPager(buildPager());
        // 有条件汇总：按分组维度执行聚合计算
        if (hasCondSumLogic()) {
            request.setGroup(groupJoiner.toString());
        }
        request.setCutMetic(true);
        // 无条件汇总：直接查询原始数据行（不聚合）
        if (!hasCondSumLogic()) {
            if (bizModel.isMultiModel()) {
                request.setWithSourceMeasure(true);
            } else {
                selects.add(new BizDataModelRequest.SelectField("id", "id"));
                selects.add(new BizDataModelRequest.SelectField("sourcetype", "sourcetype"));
            }
        }
        this.emrModelRequest = request;
        return this.emrModelRequest;
    }

    /**
     * Takes page size and index from the context; ExpandToChildRequestBuilder overrides this with
     * a default pager.
     */
    protected BizDataModelRequest.Pager buildPager() {
        return new BizDataModelRequest.Pager(ctx.getPageSize(), ctx.getPageIndex());
    }

    protected List<QFilter> buildQFilters() {
        // Filters are produced only when expanding all, expanding all dimensions or a target field
        // is set; otherwise the list is empty and initData is not run from here.
        if (!before()) {
            return Collections.emptyList();
        }
        return buildFiltersByModel();
    }

    protected boolean before() {
        return isExpandAll()
                || isExpandAllDims()
                || StringUtils.isNotBlank(getTargetFieldNum());
    }

    protected List<QFilter> buildFiltersByModel() {
        initData();
        return new ArrayList<>(this.cachedQFilters);
    }

    /**
     * 追加合并抵销过滤条件到传入的 filters 列表中
     */
    private void appendMergerEliminationFilters(List<QFilter> filters) {
        // Skips the step when there is no main dimension or no filters were collected.
        if (StringUtils.isEmpty(ctx.getMainDimNum()) || CollectionUtils.isEmpty(filters)) {
            return;
        }
        // The area context is built only to ask whether merge offset applies and which dimension
        // is the process dimension; it gets a copy of the current select fields.
        AreaContext areaContext = new AreaContext(
                ctx.getModelId(),
                ctx.getBizModelId(),
                new HashMap<>(0),
                new ArrayList<>(getSelectFields()),
                ctx.getMainDimNum(),
                null,
                null,
                ""
        );

        if (!areaContext.isMergeOffset()) {
            return;
        }

        // The helper receives the filters through a temporary request built from the same model
        // ids.
        EmrModelRequest tempRequest = new EmrModelRequest(ctx.getModelId(), ctx.getBizModelId());
        tempRequest.setFilters(filters);
        MergerEliminationHelper.addMergerEliminationFilter(tempRequest, areaContext);
        // 无条件汇总时，记录过程维度的筛选值
        if (CollectionUtils.isEmpty(sumFields)) {
            collectConvertedProcessDim(filters, areaContext.getProcessDim());
        }
    }

    private void collectConvertedProcessDim(List<QFilter> filters, String processDimNum) {
        if (StringUtils.isEmpty(processDimNum)) {
            return;
        }
        // Only the first filter on the process dimension is looked at: a String value is recorded
        // and the loop stops either way.
        for (QFilter qFilter : filters) {
            if (!processDimNum.equals(qFilter.getProperty())) {
                continue;
            }
            Object val = qFilter.getValue();
            if (val instanceof String) {
                dimFieldInfo.put(processDimNum, (String) val);
            }
            break;
        }
    }

    private QFilter buildQFilterForField(FieldScope fieldScope, String fieldNum) {
        if (fieldScope == null) {
            return null;
        }
        // Sum titles and default-all marks apply only to fields not being expanded, with expansion
        // checked as for a plain field.
        if (!isNeedExpand(fieldNum, false)) {
            if (StringUtils.isNotBlank(fieldScope.getSumTitle())) {
                getSumTitleFieldMap().put(fieldNum, fieldScope.getSumTitle());
            }
            if (CollectionUtils.isEmpty(fieldScope.getScopes())) {
                cachedDefaultAllFilters.add(fieldNum);
            }
        }
        return FloatLogicHelper.getQFilterByFieldScope(fieldScope, fieldNum);
    }

    /**
     * Required before initData reads the locator and biz model.
     */
    protected boolean isContextReady() {
        return ctx != null && ctx.getBizModel() != null && ctx.getDataLocatorDTO() != null;
    }

    public String getPeriodDimNum() {
        // Looked up lazily; a null result is looked up again on the next call.
        if (periodDimNum == null) {
            this.periodDimNum = DCLogicHelper.getDimNumByDimType(getModelId(), ctx.getBizModelId(), DimTypeEnum.Period, true);
        }
        return periodDimNum;
    }

    @Override
    public Long getPeriodViewId() {
        // Calls initData only while the id is null; after the first run initData returns at once,
        // so the id can stay null.
        if (periodViewId == null) {
            initData();
        }
        return periodViewId;
    }

    private void putDimFieldInfo(BizModelBean bizModel, String fieldNum, Object value) {
        // Date fields are stored in OLAP date form when the conversion gives a non-null string;
        // other values use toString and null is stored as "NULL".
        if (value != null) {
            IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldNum);
            if (bizModelDim != null && bizModelDim.getDataType() != null && bizModelDim.getDataType().isDate()) {
                String olapDate = OlapDateUtils.getOlapDateString(value);
                if (olapDate != null) {
                    dimFieldInfo.put(fieldNum, olapDate);
                    return;
                }
            }
            dimFieldInfo.put(fieldNum, value.toString());
        } else {
            dimFieldInfo.put(fieldNum, "NULL");
        }
    }

    public boolean isNeedExpand(String fieldNum, boolean isDimension) {
        // For dimension fields expand-all-dims also counts; for plain fields only expand-all or a
        // target match does.
        if (isDimension) {
            return isExpandAll() || isExpandAllDims() || isMatchField(fieldNum);
        }
        if (isExpandAll()) {
            return true;
        }
        return isMatchField(fieldNum);
    }

    public boolean isMatchField(String fieldNum) {
        return getTargetFieldNum() != null && getTargetFieldNum().equals(fieldNum);
    }

    /**
     * Resolves the member, fills in the locator entry when it had no id, records the member
     * number, takes the period view and adds the built filter.
     */
    public void addDimFieldQFilter(List<QFilter> qFilters, String fieldNum, String dimNum, DimensionInfoDTO memberInfo) {
        long curMemberId = memberInfo.getId() != null ? memberInfo.getId() : 0L;
        String curMemNumber = memberInfo.getNumber();
        // For the target field, an expand member id from the context replaces the located member,
        // and its number is cleared so the lookup goes by id.
        if (isMatchField(fieldNum) && StringUtils.isNotEmpty(ctx.getExpandDimMemId())) {
            curMemberId = LongUtil.toLong(ctx.getExpandDimMemId());
            curMemNumber = null;
        }
        MemberBean memberBean = getMemberBean(fieldNum, dimNum, curMemberId, curMemNumber);
        // Fills in the id, number and name on the locator entry, which getCurrentDataLocator later
        // returns.
        if (null != memberBean && memberInfo.getId() == null) {
            memberInfo.setId(memberBean.getId());
            memberInfo.setNumber(memberBean.getNumber());
            memberInfo.setName(memberBean.getNameString());
        }
        if (null != memberBean) {
            dimFieldInfo.put(fieldNum, memberBean.getNumber());
            if (periodViewId == null && dimNum.equals(getPeriodDimNum())) {
                periodViewId = memberBean.getViewId();
            }
        }
        QFilter qFilter = buildFilterForDimField(memberBean, fieldNum, dimNum, memberInfo.getCanExpand());
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    public QFilter buildFilterForDimField(MemberBean memberBean, String fieldNum, String dimNum, boolean canExpand) {
        // Non-leaf members become group columns; an unresolved member that is not expanded makes
        // the field summed.
        if (memberBean != null && !memberBean.isLeaf()) {
            addSelectField(fieldNum);
        }
        if (memberBean == null && !isNeedExpand(fieldNum, true)) {
            sumFields.add(fieldNum);
        }
        // A search tree on the target field puts no filter on that field.
        if (isSearchTree() && isMatchField(fieldNum)) {
            return null;
        }
        // Expanded fields that can expand are filtered to their child numbers, falling back to
        // FloatLogicHelper's common filter when the set is empty; otherwise the filter is equality
        // on the member number, or on null when no member resolved.
        if (isNeedExpand(fieldNum, true) && canExpand) {
            Set<String> nums = getChildMemberNumsByModel(memberBean, fieldNum);
            if (CollectionUtils.isNotEmpty(nums)) {
                return new QFilter(fieldNum, "in", nums);
            } else {
                return FloatLogicHelper.getCommonQFilter(false);
            }
        } else {
            return new QFilter(fieldNum, "=", memberBean != null ? memberBean.getNumber() : null);
        }
    }

    public MemberBean getMemberBean(String fieldNum, String dimNum, long memId, String memNumber) {
        // The id wins when IDUtils sees it as set; otherwise the number is looked up through the
        // field's biz model dimension, and if neither is usable the result is null.
        if (IDUtils.isNotNull(memId)) {
            return EpbsThreadCache.findMemberBeanById(getModelId(), dimNum, memId);
        } else if (StringUtils.isNotBlank(memNumber)) {
            IBizModelDim bizModelDim = ctx.getBizModel().getBizModelDim(fieldNum);
            if (bizModelDim != null) {
                return bizModelDim.getMember(null, memNumber);
            }
        }
        return null;
    }

    /**
     * Uses the dimension number as the field number, so it suits only fields named after their
     * dimension.
     */
    public MemberBean getMemberBeanById(String dimNum, long memId) {
        return getMemberBean(dimNum, dimNum, memId, null);
    }

    /**
     * Three modes: direct children plus optionally the member itself, with no column filter
     * applied; a stored member alone if it matches the filter; otherwise every stored descendant
     * that matches. Example: a non-stored parent with stored children A1 and A2 and filter "A1"
     * gives {"A1"}.
     */
    public Set<String> getChildMemberNumsByModel(MemberBean memberBean, String fieldNum) {
        Set<String> memNums = new HashSet<>(16);
        if (memberBean == null) {
            return memNums;
        }
        Map<String, String> columnFilters = getCtx().getColumnFilters();
        String filterVal = columnFilters != null ? columnFilters.get(fieldNum) : null;
        if (isDirectChildExpand()) {
            memberBean.getChildren().forEach(child -> memNums.add(child.getNumber()));
            if (isSelfIncluded()) {
                memNums.add(memberBean.getNumber());
            }
        } else if (MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
            if (isMatchColumnFilter(memberBean, filterVal)) {
                memNums.add(memberBean.getNumber());
            }
        } else {
            memberBean.getAllChildren().forEach(child -> {
                if (MemberStorageTypeEnum.STORED.getValue().equals(child.getStorageType())
                        && isMatchColumnFilter(child, filterVal)) {
                    memNums.add(child.getNumber());
                }
            });
        }
        return memNums;
    }

    private boolean isMatchColumnFilter(MemberBean member, String filterVal) {
        // A null filter matches every member; otherwise a substring match on number or name is
        // enough.
        if (filterVal == null) {
            return true;
        }
        return (member.getNumber() != null && member.getNumber().contains(filterVal))
                || (member.getNameString() != null && member.getNameString().contains(filterVal));
    }

    /**
     * Hook methods that subclasses override to pick the expansion mode; all are off by default.
     */
    public boolean isSelfIncluded() { return false; }

    public boolean isDirectChildExpand() { return false; }

    public boolean isExpandAll() { return false; }

    public boolean isExpandAllDims() { return false; }

    public boolean isSearchTree() { return false; }

    @Override
    public boolean hasCondSumLogic() {
        initData();
        return CollectionUtils.isNotEmpty(this.sumFields);
    }

    @Override
    public Map<String, String> getDimFieldInfo() {
        initData();
        return dimFieldInfo;
    }

    protected BizDataModelRequest.SelectField buildMetricSelectField(String metricNum, BizModelBean bizModel) {
        // The metric is selected plainly only when nothing is summed and the metric does not
        // support summing; otherwise it is selected with SUM.
        if (!hasCondSumLogic() && !FloatLogicHelper.isSupportSum(metricNum, bizModel, null, bizModel.isMultiModel())) {
            return new BizDataModelRequest.SelectField(metricNum, metricNum);
        }
        return new BizDataModelRequest.SelectField(metricNum, metricNum, DataQueryGroupActionEnum.SUM.name());
    }

    /**
     * 构建 Select 字段列表，同时将分组字段写入 groupJoiner
     *
     * @param ctx        查询上下文
     * @param bizModel   业务模型
     * @param groupJoiner 用于收集分组字段名（逗号分隔）
     * @return 要查询的 SelectField 列表
     */
    protected List<BizDataModelRequest.SelectField> buildSelects(CardTraceQueryContext ctx, BizModelBean bizModel, StringJoiner groupJoiner) {
        initData();
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        String metricNum = ctx.getMetricNum();
        String targetDimNum = ctx.getTargetDimNum();
        // A target dimension replaces the collected select fields as the single group column; the
        // metric is always added last.
        if (StringUtils.isNotEmpty(targetDimNum)) {
            selects.add(new BizDataModelRequest.SelectField(targetDimNum, targetDimNum));
            groupJoiner.add(targetDimNum);
        } else {
            getSelectFields().forEach(f -> {
                selects.add(new BizDataModelRequest.SelectField(f, f));
                groupJoiner.add(f);
            });
        }
        selects.add(buildMetricSelectField(metricNum, bizModel));
        return selects;
    }

    @Override
    public DataLocatorDTO getCurrentDataLocator() {
        // Null when the context was not ready.
        initData();
        return currentDataLocator;
    }

    @Override
    public Set<String> getSumFields() {
        initData();
        return sumFields;
    }
}

/*
 * Turns the dimension-member settings of a spreadsheet report template into member range items and
 * query filters, picks a valid member for each filter (page) dimension, and builds the filter view
 * a sheet starts with. The getMemberRangeItem overloads feed getMemberRangeFilter, isMatch and
 * isVaildMember. getValidPageDimMember uses these to try the saved record member first, then the
 * last filter view, then the first permitted template member. initSpreadFilter calls
 * initCommonPageDims and then initAreaPageViewDims, but only while the sheet has no filter view.
 * Other methods convert F7 selections to SelectedData, narrow F7 lookups and paste lookups by
 * view, currency and permission, and load float-group members by typed values.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.domain.Domain;
import kd.epm.emr.common.spread.domain.PageDimDomain;
import kd.epm.emr.common.spread.domain.ViewPointDimDomain;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.member.range.strategy.SimpleItem;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.IViewInfo;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Holds no fields and every method is static, so calls share state only through the model, member,
 * property and thread caches they read.
 */
public class SpreadMemberHelper {

    public static List<String> getAllDims(IDataAreaSetting dsa) {
        // Page and viewpoint field numbers come first, then the row and column dimensions;
        // duplicates across the two groups are kept.
        List<String> allDims = new ArrayList<>(getPVDims(dsa));
        allDims.addAll(dsa.getRowColDims());
        return allDims;
    }

    public static List<String> getPVDims(IDataAreaSetting dsa) {
        return getPVFields(dsa, true);
    }

    public static List<String> getPVFields(IDataAreaSetting dsa, boolean isOnlyDim) {
        List<String> pvFields = new ArrayList<>(16);
        // Page entries are always included; only viewpoint entries are filtered by isOnlyDim.
        dsa.getPagemembentryNoFilterDim().forEach(p -> pvFields.add(getFieldNumForModel(p)));
        dsa.getAreaViewpointmembentry().forEach(p -> {
            // A viewpoint entry without a dimension is dropped only when isOnlyDim is true, so
            // getPVFields(dsa, false) also returns plain viewpoint fields.
            if (!(isOnlyDim && p.getDimension() == null)) {
                pvFields.add(getFieldNumForModel(p));
            }
        });
        return pvFields;
    }

    public static String getFieldNumForModel(IBaseEntry entry) {
        // 先取Number，如果Number没有值，则取维度的Number
        String fieldNum = entry.getNumber();
        if (fieldNum != null) {
            return fieldNum;
        }
        if (entry instanceof IViewPointDimensionEntry) {
            fieldNum = ((IViewPointDimensionEntry) entry).getDimension().getNumber();
        }else if (entry instanceof IPageDimensionEntry) {
            fieldNum = ((IPageDimensionEntry) entry).getDimension().getNumber();
        }
        return fieldNum;
    }

    public static Set<String> getViewNumsByDimensionEntry(IPageDimensionEntry pageDimensionEntry) {
        Set<String> viewNums = new HashSet<>(16);
        if (pageDimensionEntry != null) {
            String viewNum = pageDimensionEntry.getViewNumber();
            // A view number set on the entry hides the per-member views; the members' views are
            // gathered only when that is empty. A null entry or one with no view and no members
            // gives an empty set.
            if (StringUtils.isNotEmpty(viewNum)) {
                viewNums.add(viewNum);
            } else if (CollectionUtils.isNotEmpty(pageDimensionEntry.getMembers())) {
                pageDimensionEntry.getMembers().forEach(m -> viewNums.add(m.getViewNumber()));
            }
        }
        return viewNums;
    }

    public static QFilter getPageDimFilter(IPageDimensionEntry pageEntry, ReportContext ctx) {
        if (pageEntry != null) {
            return getMemberRangeFilter(ctx, pageEntry.getDimension().getNumber(), pageEntry.getMembers());
        }
        return null;
    }

    public static List<Long> getViewIdsFromMemberScope(long modelId, String dimNum, List<IDimensionMember> dimensionMembers) {
        List<Long> ids = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dimensionMembers)) {
            // Views missing from the thread cache are skipped, so the result can be shorter than
            // the member list; repeated views give repeated ids.
            dimensionMembers.forEach(m -> {
                ViewBean viewBean = EpbsThreadCache.findViewBeanByNum(modelId, dimNum, m.getViewNumber());
                if (viewBean != null) {
                    ids.add(viewBean.getId());
                }
            });
        }
        return ids;
    }
    
    public static MemberBean getOffsetMember(ReportContext ctx, String dimNum, int offset) {
        // Gives null unless the context has a current record member for dimNum and dimNum is the
        // context's year or period dimension; other dimensions never get an offset member.
        MemberBean offsetMember = null;
        ReportRecordDimMember recordDimMember = ctx.getMainDimMemMap().get(dimNum);
        if (recordDimMember != null) {
            MemberBean curMemberBean = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), dimNum, recordDimMember.getId());
            if (curMemberBean != null) {
                if (StringUtils.equals(ctx.getYearDimNum(), dimNum)) {
                    offsetMember = EpbsModelCacheHelper.get(ctx.getModelId()).getYearOffsetMember((YearMemberBean) curMemberBean, offset);
                } else if (StringUtils.equals(ctx.getPeriodDimNum(), dimNum)) {
                    // For the period dimension the pair's second element is the shifted period
                    // member; the first element is not used here.
                    offsetMember = EpbsModelCacheHelper.get(ctx.getModelId()).getYearOffsetAndNewPeriod(curMemberBean, offset).p2;
                }
            }
        }
        return offsetMember;
    }

    public static QFilter getMemberRangeFilter(ReportContext ctx, String dimNum,
                                               List<IDimensionMember> dimensionMembers) {
        // A null or empty member list gives null, meaning no range restriction, not an empty
        // result.
        if (CollectionUtils.isEmpty(dimensionMembers)) {
            return null;
        }
        QFilter qFilter = null;
        for (IDimensionMember member : dimensionMembers) {
            IDimensionMember dimMember  = null;
            // Variable members are resolved against the current record member by their offset. A
            // variable that cannot be resolved adds no condition, so if no member resolves the
            // method returns null.
            if (StringUtils.equals(QuoteTypeEnum.VAR.getValue(), member.getType())) {
                MemberBean offsetMember = getOffsetMember(ctx, dimNum, member.getOffset());
                if (offsetMember != null) {
                    // The resolved number and view are set on a deep copy so the template's own
                    // member keeps its variable form for later reports.
                    dimMember = (IDimensionMember) ObjectSerialUtil.deepCopy(member);
                    dimMember.setNumber(offsetMember.getNumber());
                    dimMember.setViewId(offsetMember.getViewId());
                    ViewBean viewBean = EpbsThreadCache.findViewBeanById(ctx.getModelId(), offsetMember.getViewId());
                    if (viewBean != null) {
                        dimMember.setViewNumber(viewBean.getNumber());
                    }
                }
            } else {
                dimMember = member;
            }
            if (dimMember != null) {
                MemberRangeItem item = getMemberRangeItem(dimNum, dimMember, ctx.getModelId());
                // The first item's filter becomes the accumulator and later ones are ORed in. The
                // return value of or is dropped, so this depends on or changing qFilter itself.
                if (qFilter == null) {
                    qFilter = item.buildFilterByScope();
                }else {
                    qFilter.or(item.buildFilterByScope());
                }
            }
        }
        return qFilter;
    }

    /**
     * Same OR accumulation as getMemberRangeFilter, but for items already built, so no variable
     * resolution happens here.
     */
    public static QFilter getQFilterForMemberRangeItems(List<MemberRangeItem> itemList) {
        QFilter qFilter = null;
        if (CollectionUtils.isEmpty(itemList)) {
            return null;
        }
        for (MemberRangeItem item : itemList) {
            if (qFilter == null) {
                qFilter = item.buildFilterByScope();
            } else {
                qFilter.or(item.buildFilterByScope());
            }
        }
        return qFilter;
    }

    public static List<MemberRangeItem> getMemberRangeItems(long modelId, String dimNum, List<IDimensionMember> dimensionMembers) {
        // Members map one to one to items with no variable resolution, unlike
        // getMemberRangeFilter.
        List<MemberRangeItem> itemList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(dimensionMembers)) {
            dimensionMembers.forEach(m -> {
                itemList.add(getMemberRangeItem(dimNum, m, modelId));
            });
        }
        return itemList;
    }

    public static boolean isMatch(List<MemberRangeItem> itemList, long id) {
        // A null or empty item list never matches. Because of this, isVaildMember and the
        // getValidPageMem methods reject every member when the template gives no range.
        return CollectionUtils.isNotEmpty(itemList) && itemList.stream().anyMatch(i -> i.isMatch(id));
    }

    public static boolean hasPerm(long modelId, long memId, String dimNum, DataPermTypeEnum dataPermType) {
        // A new permission context is built on every call, so loops calling this once per
        // candidate build one per candidate.
        PermContext ctx = new EpbsPermContext(modelId, dataPermType);
        return DimPermFactory.getInstance().check(ctx, dimNum, memId);
    }

    public static boolean isVaildMember(List<MemberRangeItem> itemList, String dimNum, long id, long modelId) {
        // The range match runs first; the permission check runs only for ids inside the range.
        return isMatch(itemList, id) && hasPerm(modelId, id, dimNum, DataPermTypeEnum.READ_WRITE);
    }

    public static MemberRangeItem getMemberRangeItem(String dimNum, IDimensionMember member, long modelId) {
        PropertyValueEntry propertyValue = member.getPropertyValue();
        MemberRangeItem item = null;
        // Without a property value the item is a member range built from the member number. With
        // one, it is built from the property number, value number, filter condition and value id.
        // Both cases convert the stored scope through RangeEnum.getRangeByVal.
        if (propertyValue == null) {
            item = new MemberRangeItem(modelId, dimNum, member.getViewNumber(), member.getNumber(),
                    RangeEnum.getRangeByVal(member.getScope()), true);
        } else {
            item = new MemberRangeItem(modelId, dimNum, member.getViewNumber(), propertyValue.getPropNum(),
                    propertyValue.getNumber(), RangeEnum.getRangeByVal(member.getScope()), member.getPropertyValue().getFilterCondition()
                    , propertyValue.getId(), true);
        }
        return item;
    }

    public static MemberRangeItem getMemberRangeItem(String dimNum, EpbsSelectedMember member, long modelId) {
        // Goes through getIDimensionMember so that property selections are resolved against the
        // property cache before the item is built.
        IDimensionMember dm = getIDimensionMember(modelId, dimNum, member);
        MemberRangeItem item;
        // 属性类型 属性+属性值
        PropertyValueEntry pv;
        // The view number and scope come from the selected F7 member; only the property parts come
        // from the converted member.
        if ((pv = dm.getPropertyValue()) != null) {
            item = new MemberRangeItem(modelId, dimNum, member.getViewNumber(), pv.getPropNum(), pv.getNumber(),
                    RangeEnum.getRangeByVal(member.getScope()), pv.getFilterCondition(), pv.getId(), true);
        } else {
            item = new MemberRangeItem(modelId, dimNum, member.getViewNumber(), member.getNumber(),
                    RangeEnum.getRangeByVal(member.getScope()), true);
        }

        return item;
    }

    public static MemberRangeItem getMemberRangeItem(Long modelId, TemplateMemberQuote q) {
        MemberRangeItem item = null;
        // Gives null for a null quote, missing model or dimension id, or any quote type other than
        // MEMBER or PROPERTY.
        if (IDUtils.isNotNull(modelId) && q != null && IDUtils.isNotNull(q.getDimensionId())) {
            // 成员类
            if (QuoteTypeEnum.MEMBER.getValue().equals(q.getType()) && IDUtils.isNotNull(q.getMemberId())) {
                // Member quotes use the id-based constructor, so no cache lookup of dimension or
                // view numbers is needed here.
                item = new MemberRangeItem(modelId, q.getDimensionId(), q.getViewId(), q.getMemberId(),
                        RangeEnum.getRangeByVal(q.getRange()), true);
            }
            // 属性类
            else if (QuoteTypeEnum.PROPERTY.getValue().equals(q.getType()) && IDUtils.isNotNull(q.getPropId())) {
                // Property quotes need numbers, so the dimension, property and view are resolved
                // from caches; if any is missing the result stays null.
                DimensionBean dimension = EpbsModelCacheHelper.get(modelId).getDimensionById(q.getDimensionId());
                PropBean prop = EpbsPropCacheHelper.get(modelId, q.getDimensionId()).getProp(q.getPropId());
                ViewBean viewBean = EpbsThreadCache.findViewBeanById(modelId, q.getViewId());
                if (dimension != null && prop != null && viewBean != null) {
                    // No property value number is passed; the quote's member id goes in the
                    // value-id slot together with the filter condition.
                    item = new MemberRangeItem(modelId, dimension.getNumber(), viewBean.getNumber(), prop.getNumber(),
                            null, RangeEnum.getRangeByVal(q.getRange()), q.getFilterCondition(), q.getMemberId(), true);
                }
            }
        }
        return item;
    }

    public static IDimensionMember getIDimensionMember(Long modelId, String dimNum, EpbsSelectedMember m){
        PropertyValueEntry pve = null;

        // Starts as a plain member; the branches below may change it to a property or variable
        // type.
        IDimensionMember member = new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope(),
                m.getViewId(), m.getViewNumber(), m.getParentNumber());
        // 默认为成员
        member.setType(QuoteTypeEnum.MEMBER.getValue());

        PropBean prop = null;
        // 属性类
        if ("2".equals(m.getType()) && (prop = EpbsPropCacheHelper.get(modelId, dimNum).getProp(m.getPropId())) != null) {
            member.setType(QuoteTypeEnum.PROPERTY.getValue());
            // A filter condition gives a property entry with no value id or number; otherwise the
            // selected id is looked up as a value of the property.
            if (StringUtils.isNotEmpty(m.getFilterCondition())) {
                pve = new PropertyValueEntry(null, m.getName(), null, prop.getId(), prop.getNumber(),
                        m.getFilterCondition(), m.getScope());
            }
            else{
                IPropValue pv;
                if (IDUtils.isNotNull(m.getId()) && (pv = prop.getPropValue(m.getId())) != null) {
                    pve = new PropertyValueEntry(pv.getId(), pv.getNameString(), pv.getNumber(), prop.getId(),
                            prop.getNumber(), null, m.getScope());
                }
            }
            // If neither a condition nor a known value is found, the member is typed PROPERTY but
            // carries no property value.
            if (pve != null) {
                pve.setPropId(prop.getId());
                member.setPropertyValue(pve);
            }
        } else if ("3".equals(m.getType())) {
            // 变量
            member.setType(QuoteTypeEnum.VAR.getValue());
            // Type "3" is a variable member; only its offset is carried, and getMemberRangeFilter
            // later resolves it against the current record member.
            member.setOffset(m.getOffset());
        }

        return member;
    }

    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, LookUpDataArgs args, String entityName,QFilter qFilter) {
        // Default columns for the lookup list: id, number, name and the member's view id and
        // number.
        String selects = "id,number,name,view.id,view.number";
        spreadF7lookUpData(clientViewProxy, spreadKey, args, entityName, qFilter, selects);
    }

    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, LookUpDataArgs args, String entityName,QFilter qFilter, String selects) {
        // Queries one page of matches and pushes the packaged rows to the client spread under
        // spreadKey.
        DynamicObjectCollection dynamicObjects = querySpreadF7LookUpData(args, qFilter, entityName, selects);
        SpreadClientInvoker.invokeSetLookupData(clientViewProxy, spreadKey,
                PlatformBean.packageF7lookUpData(args, dynamicObjects));
    }

    protected static DynamicObjectCollection querySpreadF7LookUpData(LookUpDataArgs args, QFilter qFilter, String entityNum, String selects) {
        final List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(qFilter);
        // The caller's filter is ANDed with a name-or-number LIKE on the trimmed typed value,
        // wrapped in the args' left and right patterns.
        qFilters.add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight()).or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        final ORM orm = ORM.create();
        // Defaults to 20 rows; a non-zero countEnd replaces it. For example, countStart 1 and
        // countEnd 0 query 20 rows ordered by number and copy them from index 0.
        int top = 20;
        if (args.getCountEnd() != 0) {
            top = args.getCountEnd();
        }
        // try-with-resources closes the DataSet once its rows are copied into the plain
        // collection.
        try (final DataSet ds = orm.queryDataSet("querySpreadF7LookUpData", entityNum, selects, qFilters.toArray(new QFilter[0]), "number", top)) {
            // countStart is one-based, hence the minus one for the start index.
            return orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);
        }
    }

    public static List<Long> getViewIdsByDimNum(String dimNum, long modelId, long dimBizModelId) {
        // Gives the view ids set on the business model field for this dimension, or an empty list
        // when the dimension, business model or field is not found.
        List<Long> viewIds = new ArrayList<>(16);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimension = modelCache.getDimension(dimNum);
        BizModelBean bizModelBean = modelCache.getBizModelById(dimBizModelId);
        if (dimension != null && bizModelBean != null){
            BizModelFieldBean bizModelDimBean = bizModelBean.getBizModelFieldMap().get(dimension.getId());
            if (bizModelDimBean != null){
                viewIds = bizModelDimBean.getViewIds();
            }
        }
        return viewIds;
    }

    public static QFilter getViewQFilter(List<Long> ids) {
        // The fallback compares the constant 1 with 0, so an empty or null id list lets no view
        // through instead of lifting the restriction.
        QFilter qFilter = new QFilter("1", "=", 0);
        if (CollectionUtils.isNotEmpty(ids)) {
            // Ids are put into a set, so duplicates are dropped from the IN list.
            qFilter = new QFilter("view", "in", new HashSet<>(ids));
        }
        return qFilter;
    }

    public static void addViewQFilterForF7Param(MemberF7Parameter f7Param, List<QFilter> qFilters, List<Long> viewIds, boolean isNotDC) {
        // When the caller gives no views and the F7 has a business model, the views configured for
        // the dimension on that model are used instead.
        if (CollectionUtils.isEmpty(viewIds) && f7Param.getBizModelId() != 0) {
            viewIds = SpreadMemberHelper.getViewIdsByDimNum(f7Param.getDimensionNumber(),
                    f7Param.getModelId(), f7Param.getBizModelId());
        }
        if (CollectionUtils.isNotEmpty(viewIds)) {
            // The views go both into the F7 parameter's view filter and into the query filters, so
            // both stay in line.
            f7Param.setViewFilterList(viewIds);
            qFilters.add(SpreadMemberHelper.getViewQFilter(viewIds));
        }
        // For a currency-type dimension, the member numbered "DC" is excluded when isNotDC is
        // true.
        if (isNotDC) {
            DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(f7Param.getModelId()).getDimTypeEnumByDimNumber(f7Param.getDimensionNumber());
            if (DimTypeEnum.Currency == dimTypeEnum) {
                qFilters.add(new QFilter("number", "!=", "DC"));
            }
        }
        // The caller's qFilters list is added to and then handed to the F7 as custom filters;
        // nothing is added when the list ends up empty.
        if (CollectionUtils.isNotEmpty(qFilters)) {
            f7Param.addCustomCommFilter(qFilters);
        }
    }

    public static void addRelationDimFilter(BizModelFieldBean fieldBean, MemberF7Parameter f7Param) {
        if (fieldBean != null) {
            // Only a relation field that yields views changes the F7; a fresh filter list is used
            // and currency exclusion is always on.
            List<Long> viewIds = RelationModelBeanProvider.getViewIdsByFieldBean(fieldBean);
            if (CollectionUtils.isNotEmpty(viewIds)) {
                SpreadMemberHelper.addViewQFilterForF7Param(f7Param, new ArrayList<>(16), viewIds, true);
            }
        }
    }

    public static void updateCellsNotChange(ISheetManager sm) {
        // 全部单元格设置为未变更
        sm.getSheet().iteratorCells(cell -> cell.setChangeVal(false));
    }

    public static void updateCellsChange(ISheetManager sm, IDataAreaSetting dsa, IFloatInfo floatInfo) {
        // Only cells inside the value ranges FloatLogicHelper gives for this float are touched.
        List<RangeModel> ranges = FloatLogicHelper.getValRangeModels(dsa, floatInfo);
        ranges.forEach(rangeModel -> sm.getSheet().iteratorRangeCells(rangeModel, cell -> {
            // Empty cells with permission are left alone, so they are not marked changed. Cells
            // that held a value or a no-permission marker are cleared, flagged changed, and lose
            // all user objects.
            if (cell.getValue() != null || CellUserObjectHelper.isNoPermCell(cell)) {
                cell.setValue(null);
                cell.setChangeVal(true);
                cell.clearAllUserObject();
            }
        }));
    }

    public static IDimMember getValidPageMemFromRecordDim(List<MemberRangeItem> itemList, ReportRecordDimMember rrdm,
                                                          long modelId, IDimension dimension) {
        IDimMember member = null;
        // Rejects a saved member that is outside the template range or no longer read-write
        // permitted, so stale saved values fall through to the next source.
        if (rrdm != null && isVaildMember(itemList, dimension.getNumber(), rrdm.getId(), modelId)) {
            member = ObjectConvertUtils.toDimMember(rrdm, dimension);
            // The record's id is set again after conversion so the page member carries the saved
            // member id.
            member.setId(rrdm.getId());
        }
        return member;
    }

    public static IDimMember getValidPageMemFromFilterView(List<MemberRangeItem> itemList, IDimension dim,
                                                           long modelId, Map<String, IDimension> dimensionMap) {
        IDimMember member = null;
        // Relation fields are looked up by their field number and plain dimensions by their
        // number, so two relation fields on one dimension keep separate saved values.
        String key = (dim.isRelationField() ? dim.getFieldNum() : dim.getNumber());
        IDimension dimension;
        if ((dimension = dimensionMap.get(key)) != null && CollectionUtils.isNotEmpty(dimension.getMembers())) {
            // Only the first saved member of the dimension is considered.
            IDimMember oldMember = dimension.getMembers().get(0);
            if (oldMember != null) {
                MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dim.getNumber(),
                        oldMember.getViewNumber(), oldMember.getNumber());
                if (memberBean != null && isVaildMember(itemList, dimension.getNumber(), memberBean.getId(), modelId)) {
                    // The member object from the old filter view is updated in place with its
                    // current id and name and then reused.
                    oldMember.setId(memberBean.getId());
                    oldMember.setName(memberBean.getNameString());
                    member = oldMember;
                }
            }
        }
        return member;
    }

    public static IDimMember getValidPageMemFromTemplate(List<MemberRangeItem> itemList, IDimension dim, long modelId) {
        IDimMember member = null;
        // An AtomicReference is used because the lambda below can only assign through an
        // effectively final holder.
        AtomicReference<SimpleItem> simpleItem = new AtomicReference<>();
        for (MemberRangeItem item : itemList) {
            // Both checks stop after the first permitted candidate; the lambda check skips the
            // rest of an item's matches, and this one skips the remaining items.
            if (simpleItem.get() != null) {
                break;
            }
            item.matchItems(c -> {
                if (simpleItem.get() != null) {
                    return;
                }
                if (hasPerm(modelId, c.getId(), dim.getNumber(), DataPermTypeEnum.READ_WRITE)) {
                    simpleItem.set(c);
                }
            });
        }
        ViewBean viewBean = null;
        MemberBean memberBean = null;
        // If no candidate passes the permission check, the fallback takes the root member of the
        // first item view that has one, so the page dimension still gets a member.
        if (simpleItem.get() == null) {
            for (MemberRangeItem item : itemList) {
                viewBean = EpbsThreadCache.findViewBeanByNum(modelId, dim.getNumber(), item.getViewNum());
                if (viewBean != null && (memberBean = EpbsMemberCacheHelper.get(modelId, dim.getNumber()).getRootMember(viewBean.getId())) != null) {
                    break;
                }
            }
        } else {
            // A permitted candidate is resolved by id, and its view comes from the member's own
            // view id.
            memberBean = EpbsThreadCache.findMemberBeanById(modelId, dim.getNumber(), simpleItem.get().getId());
            if (memberBean != null){
                viewBean = EpbsThreadCache.findViewBeanById(modelId, memberBean.getViewId());
            }
        }
        // Gives null when no member or view could be resolved, including when itemList is empty.
        if (memberBean != null && viewBean != null) {
            member = ObjectConvertUtils.memBeanToDimMember(memberBean, dim, viewBean.getNumber());
            member.setName(memberBean.getNameString());
            member.setId(memberBean.getId());
            member.setViewId(viewBean.getId());
        }
        return member;
    }



    public static IDimMember getValidPageDimMember(IDimension dim, ReportRecordDimMember rdm, IPageDimensionEntry entry,
                                                   long modelId, Map<String, IDimension> dimensionMap) {
        // The range comes straight from the entry's members, so a template with no members leaves
        // the dimension with no member at all.
        List<MemberRangeItem> itemList = getMemberRangeItems(modelId, dim.getNumber(), entry.getMembers());
        IDimMember member = null;
        if (CollectionUtils.isNotEmpty(itemList)) {
            // 1、之前保存过的值（可能是失效的值）
            member = getValidPageMemFromRecordDim(itemList, rdm, modelId, dim);
            if (member == null) {
                // 2、保存过筛选值
                member = getValidPageMemFromFilterView(itemList, dim, modelId, dimensionMap);
            }
            if (member == null) {
                // 3、模板中的值 如果是范围的，则取第一个有权限的成员
                member = getValidPageMemFromTemplate(itemList, dim, modelId);
            }
        }
        return member;
    }

    /**
     * 初始化下模板范围的筛选维度
     */
    public static void initAreaPageViewDims(IDataAreaSetting dsa, long modelId, FilterView oldFilterView) {
        // Builds a fresh filter view for one data area from its viewpoint and page entries.
        // Viewpoint entries keep their fixed member, and page entries get a member from
        // getValidPageDimMember using the area's previous filter view.
        PageDimDomain pageDimDomain = new PageDimDomain();
        IDimension dimension = null;
        IDimMember member = null;
        // 视图维
        ViewPointDimDomain viewPointDimDomain = new ViewPointDimDomain();
        for (IViewPointDimensionEntry v : dsa.getAreaViewpointmembentry()) {
            // Entries without a dimension are skipped before any cache lookup, so they never reach
            // the domain.
            if (v.getDimension() == null) {
                // 没有维度的数据为脏数据
                continue;
            }
            DimensionBean dimensionBean = EpbsModelCacheHelper.get(modelId).getDimension(v.getDimension().getNumber());
            dimension = ObjectConvertUtils.toIDimension(v.getDimension(), v.getNumber(), null,
                    EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionNumber(v.getDimension().getNumber()));
            // A viewpoint entry without a member is left out of the domain entirely, although its
            // dimension has already been converted.
            if (v.getMember() == null) {
                continue;
            }
            member = ObjectConvertUtils.toDimMember(v.getMember(), dimension);
            dimension.addMember(member);
            dimension.setName(dimensionBean.getNameString());

            // 填充视图和成员ID
            fillId(modelId,dimension,member);
            // 填充字段
            fillFieldName(dimension,modelId, dsa);
            viewPointDimDomain.addDimension(dimension);
        }
        //上次筛选的维度
        Map<String, IDimension> dimensionMap = DomainProvider.groupPageDomain(oldFilterView);
        for (IPageDimensionEntry p : dsa.getPagemembentry(false)) {
            dimension = ObjectConvertUtils.toIDimension(p.getDimension(), p.getNumber(), null,
                    EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionNumber(p.getDimension().getNumber()));
            // 获取存储过的筛选值
            member = getValidPageDimMember(dimension, null, p, modelId, dimensionMap);
            DimensionBean dimensionBean = EpbsModelCacheHelper.get(modelId).getDimension(p.getDimension().getNumber());
            dimension.setName( dimensionBean.getNameString());
            // The chosen member may be null and is added as it is.
            dimension.addMember(member);

            // 填充字段
            fillFieldName(dimension,modelId, dsa);

            pageDimDomain.addDimension(dimension);
        }

        // Replaces the area's filter view; only the condition filter domain is carried over from
        // the old view.
        dsa.setFilterView(new FilterView(viewPointDimDomain, pageDimDomain
                , oldFilterView == null ? null : oldFilterView.getCondFilterDomain()));
    }

    public static void fillFieldName(IDimension dimension, long modelId,IDataAreaSetting dsa){
        // Only relation areas and relation-field dimensions get a field name; others keep theirs.
        if (dsa.isRelation() && dimension.isRelationField()){
            BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(modelId,dsa.getBizModelNum(),dimension.getFieldNum());
            if (fieldBean != null){
                dimension.setFieldName(fieldBean.getNameString());
            }
        }
    }

    public static void fillId(long modelId, IDimension dimension, IDimMember member) {
        // The view id is set once the view is found, even if the member number is then not found
        // in that view.
        ViewBean viewBean = EpbsThreadCache.findViewBeanByNum(modelId, dimension.getNumber(), member.getViewNumber());
        if (viewBean != null) {
            member.setViewId(viewBean.getId());
            MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimension.getNumber(),
                    viewBean.getId(), member.getNumber());

            if (memberBean != null) {
                member.setId(memberBean.getId());
            }
        }
    }

    /**
     * 初始化公共的筛选维度
     */
    public static PageDimDomain initCommonPageDims(Map<String, ReportRecordDimMember> recordDimMap, long modelId,
                                                   Map<String, IPageDimensionEntry> mergePageEntries) {
        // Builds the page dimensions shared by the whole sheet from the merged page entries, keyed
        // by merge key. A null or empty entry map gives an empty domain rather than null.
        PageDimDomain pageDimDomain = new PageDimDomain();
        if (MapUtils.isEmpty(mergePageEntries)) {
            return pageDimDomain;
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // 获取维度信息
        for (Map.Entry<String, IPageDimensionEntry> entry : mergePageEntries.entrySet()) {
            String mergePageKey = entry.getKey();
            IPageDimensionEntry pe = entry.getValue();
            String dimNumber = pe.getDimension().getNumber();
            DimensionBean dimensionBean = EpbsModelCacheHelper.get(modelId).getDimension(dimNumber);
            // Dimensions no longer in the model cache are dropped from the shared domain.
            if (dimensionBean == null) {
                continue;
            }
            String memberEntity = modelCache.getMemberTreeModelByDimensionNumber(dimNumber);
            IDimension dimension = ObjectConvertUtils.dimBeanToIDimension(dimensionBean, memberEntity, pe.getRelatedAreas());
            // 关联字段且带业务模型编码时，视为新建字段
            String bizModelNum = pe.getBizModelNum();
            // A relation field with a business model number counts as newly created and is kept
            // apart from the plain dimension's saved value.
            boolean isNewCreateField = pe.isRelationField() && StringUtils.isNotEmpty(bizModelNum);
            if (pe.isRelationField()) {
                dimension.setFieldNum(pe.getNumber());
                if (StringUtils.isNotEmpty(bizModelNum)) {
                    dimension.setBizModelNum(bizModelNum);
                    BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(modelId, bizModelNum, dimension.getFieldNum());
                    if (fieldBean != null) {
                        dimension.setFieldName(fieldBean.getNameString());
                    }
                }
            }

            ReportRecordDimMember object = null;
            if (MapUtils.isNotEmpty(recordDimMap)) {
                // The saved member is first looked up by merge key. Only fields that are not new
                // fall back to the dimension number, so a new relation field never inherits the
                // plain dimension's value.
                object = recordDimMap.get(mergePageKey);
                // 非新建时，且未获取到则以默认的维度成员信息
                if (object == null &&  !isNewCreateField) {
                    object = recordDimMap.get(dimNumber);
                }
            }
            // 加载保存的筛选值
            dimension.addMember(getValidPageDimMember(dimension, object, pe, modelId, new HashMap<>(16)));
            pageDimDomain.addDimension(dimension);
        }
        return pageDimDomain;
    }


    public static void initSpreadFilter(ISheetManager sm, long modelId, Map<String, ReportRecordDimMember> recordDimMap,
                                        Map<String, FilterView> filterViewMap) {
        // Runs only while the sheet has no filter view, so calling it again keeps whatever filters
        // the user already has.
        if (sm.getFilterView() == null) {
            // 初始化公共的筛选维度
            sm.setFilterView(new FilterView(new ViewPointDimDomain(),
                    initCommonPageDims(recordDimMap, modelId, sm.getMergedPageEntries(modelId)), null));
            // 初始化模板范围的筛选维度
            sm.getAreaRanges().forEach(dsa -> {
                // Each area gets its own previous filter view by area range id; filterViewMap must
                // not be null, though a missing key just gives a null old view.
                initAreaPageViewDims(dsa, modelId, filterViewMap.get(dsa.getAreaRangeId()));
            });
        }
    }

    public static Pair<String, MemberBean> getMemberBeanForRelation(IPageDimensionEntry pageDimEntry, BizModelFieldBean fieldBean, long modelId, String number) {
        String viewNum = null;
        MemberBean memberBean = null;
        // With a page entry, the member is searched in the entry's views; without one, fieldBean
        // must not be null.
        if (pageDimEntry != null) {
            return getMemberBeanForRelation(pageDimEntry.getDimension().getNumber(), number, getViewNumsByDimensionEntry(pageDimEntry), modelId);
        } else {
            // Only MODEL and DIMLIB relations can give a member from the field bean; other
            // relation types return a pair of nulls.
            if (RelationTypeEnum.MODEL == fieldBean.getRelationType() || RelationTypeEnum.DIMLIB == fieldBean.getRelationType()) {
                memberBean = fieldBean.getMember(number);
                if (memberBean != null) {
                    ViewBean viewBean = EpbsThreadCache.findViewBeanById(modelId, memberBean.getViewId());
                    if (viewBean != null) {
                        viewNum = viewBean.getNumber();
                    }
                }
            }
        }
        return Pair.onePair(viewNum, memberBean);
    }

    /**
     * 获取关联字段带出的视图编码和成员Bean
     */
    public static Pair<String, MemberBean> getMemberBeanForRelation(String dimNum, String number, Set<String> views, long modelId) {
        // The first view, in the set's iteration order, that holds the number wins; if none does,
        // both parts of the pair are null.
        String viewNum = null;
        MemberBean memberBean = null;
        for (String view : views) {
            memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, view, number);
            if (memberBean != null) {
                viewNum = view;
                break;
            }
        }
        return Pair.onePair(viewNum, memberBean);
    }

    public static List<SelectedData> getF7SelectedData(MultiF7Result f7Result) {
        List<SelectedData> selected = new ArrayList<>(16);
        // A null F7 result gives an empty list.
        if (f7Result == null) {
            return selected;
        }
        for (EpbsSelectedMember m : f7Result.getSelectedMemberList()) {
            SelectedData d = new SelectedData(m.getDimId(), m.getId(), m.getScope());
            // With a filter condition the property id takes the id slot and carries the condition;
            // otherwise the selected member id stays and the property id goes in the propId slot.
            if (StringUtils.isNotEmpty(m.getFilterCondition())) {
                d.setFilterCondition(m.getFilterCondition());
                d.setId(m.getPropId());
            } else {
                d.setPropId(m.getPropId());
            }
            selected.add(d);
        }
        return selected;
    }

    public static List<SelectedData> getF7SelectedData(Long modelId, String dimNumber, String viewNumber, List<IDimensionMember> members) {
        List<SelectedData> selected = new ArrayList<>(16);
        // 将范围成员转换为F7已选数据
        if (IDUtils.isNotNull(modelId) && StringUtils.isNotEmpty(dimNumber) && CollectionUtils.isNotEmpty(members)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            Long dimId = modelCache.getDimension(dimNumber).getId();
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimId);
            EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, dimId);
            for (IDimensionMember m : members) {
                // 处理属性和属性值
                PropertyValueEntry pv;
                PropBean prop;
                IPropValue iPropValue;
                // A property value whose property number is not in the cache is not dropped; it
                // falls to the member and variable branch below.
                if ((pv = m.getPropertyValue()) != null && (prop = propCache.getProp(pv.getPropNum())) != null) {
                    // 缺少属性值ID时按编码补全
                    Long id = pv.getId();
                    // A missing value id is filled by value number; for example, a value numbered
                    // "A" with no id gets the id the property holds for "A".
                    if (IDUtils.isNull(id) && pv.getNumber() != null && (iPropValue = prop.getPropValue(pv.getNumber())) != null) {
                        id = iPropValue.getId();
                    }
                    if (IDUtils.isNotNull(id)) {
                        SelectedData d = new SelectedData(dimId, id, pv.getScope());
                        d.setPropId(prop.getId());
                        selected.add(d);
                    }
                    // 属性但是无属性值类型,添加属性条件过滤
                    else if (StringUtils.isNotEmpty(pv.getFilterCondition())) {
                        SelectedData d = new SelectedData(dimId, prop.getId(), pv.getScope());
                        d.setFilterCondition(pv.getFilterCondition());
                        selected.add(d);
                    }
                } else {
                    if (QuoteTypeEnum.MEMBER.getValue().equals(m.getType())) {
                        if (IDUtils.isNotNull(m.getId())) {
                            selected.add(new SelectedData(dimId, m.getId(), m.getScope()));
                        } else {
                            String viewNum;
                            if (m.getNumber() != null &&
                                    (viewNum = m.getViewNumber() != null ? m.getViewNumber() : viewNumber) != null) {
                                MemberBean mb = memberCache.getMember(viewNum, m.getNumber());
                                if (mb != null) {
                                    selected.add(new SelectedData(dimId, mb.getId(), m.getScope()));
                                }
                            }
                        }
                    } else if (QuoteTypeEnum.VAR.getValue().equals(m.getType())) {
                        // Variable members are sent as the current-member F7 variable with their
                        // offset and scope.
                        SelectedData selectedData = new SelectedData(dimId, F7VarEnum.Cur.getId());
                        selectedData.setOffset(m.getOffset());
                        selectedData.setScope(m.getScope());
                        selected.add(selectedData);
                    }

                }
            }
        }
        return selected;
    }

    public static  Map<Long,Integer> getF7SelectedRange(Long modelId, String dimNumber, List<IDimensionMember> members) {
        // Insertion order follows the members. A property member expands into every member it
        // matches, each with the ONLY range index; a later entry for the same id overwrites an
        // earlier one.
        Map<Long, Integer> range = new LinkedHashMap<>(16);
        members.forEach(e -> {
            if (e.getPropertyValue() != null) {
                getMemberRangeItem(dimNumber,e,modelId).matchItems(m -> {
                    range.put(m.getId(), RangeEnum.ONLY.getIndex());
                });
            }else{
                range.put(e.getId(), e.getScope());
            }
        });
        return range;
    }

    public static String getViewNumber(long modelId, String dimNum, String memNum, List<IDimensionMember> rangeMembers) {
        if (IDUtils.isNotNull(modelId) && StringUtils.isNotEmpty(dimNum) && StringUtils.isNotEmpty(memNum) && CollectionUtils.isNotEmpty(rangeMembers)) {
            // A single range member gives its view at once, without checking that memNum exists
            // there.
            if (rangeMembers.size() == 1) {
                return rangeMembers.get(0).getViewNumber();
            } else if (rangeMembers.size() > 1) {
                Set<String> viewNums = rangeMembers.stream().map(IViewInfo::getViewNumber).collect(Collectors.toSet());
                // Several range members sharing one view give that view; otherwise the first view,
                // in set order, that holds memNum is used, and null when none does or an argument
                // is missing.
                if (viewNums.size() == 1) {
                    return viewNums.iterator().next();
                }
                EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimNum);
                for (String viewNum : viewNums) {
                    ViewBean viewBean = EpbsThreadCache.findViewBeanByNum(modelId, dimNum, viewNum);
                    if (viewBean != null && memberCache.isExist(viewBean.getId(), memNum)) {
                        return viewNum;
                    }
                }
            }
        }
        return null;
    }

    public static DynamicObject[] queryMembersByPasteValue(Object pasteValue, String entity, MemberF7Parameter f7Parameter) {
        DynamicObject[] mems = null;
        if (pasteValue != null && StringUtils.isNotEmpty(entity) && f7Parameter != null) {
            // 按编码或名称查询
            QFilter qfNumberName = new QFilter("number", "=", pasteValue + "").or(new QFilter("name", "=", pasteValue + ""));
            String selectField = "id,number,name,view.id,view.number,parent.number,reftype";
            // Gives null when the value, entity or F7 parameter is missing, and possibly an empty
            // array when nothing matches.
            mems = BusinessDataServiceHelper.load(entity, selectField, new QFilter[]{f7Parameter.listFilter().toFilter(), qfNumberName});
        }
        return mems;
    }

    /**
     * 按编码或名称查询唯一的数据，查到多条且编码都相同时优先取第一个非共享成员，否则取第一个；
     * 编码不唯一时返回多匹配标识
     */
    public static Pair<Boolean,DynamicObject> queryOneMemberByPasteValue(Object pasteValue, String entity, MemberF7Parameter f7Parameter) {
        // Gives null when nothing is found. One row gives (false, row). Several rows with more
        // than one distinct number give (true, null).
        DynamicObject mem = null;
        DynamicObject[] mems = queryMembersByPasteValue(pasteValue, entity, f7Parameter);
        if (mems != null) {
            if (mems.length == 1) {
                return Pair.onePair(false,mems[0]);
            } else if (mems.length > 1) {
                // 编码是否唯一
                boolean multiMatch = Arrays.stream(mems).map(e -> e.getString("number")).distinct().count() > 1;
                if (!multiMatch) {
                    // If all rows share one number, the first row whose reftype is not SHARE is
                    // taken, else the first row. For example, three rows numbered "A" where only
                    // the third is not shared give (false, third row).
                    mem = Arrays.stream(mems).filter(e -> !MemberRefTypeEnum.SHARE.getValue().equals(e.getString("reftype"))).findFirst().orElse(mems[0]);
                }
                return Pair.onePair(multiMatch,mem);
            }
        }
        return null;
    }

    public static void  addIDimension(Domain domain,List<IDimension> dimensions){
        // A null domain or one without dimensions adds nothing.
        if (domain != null && CollectionUtils.isNotEmpty(domain.getDimensions())){
            dimensions.addAll(domain.getDimensions());
        }
    }

    /**
     * 根据filterView获取筛选维度的成员信息
     */
    public static Map<String, ReportRecordDimMember> getPageViewDimMems(Map<String, ReportRecordDimMember> map, FilterView filterView, long modelId) {
        // Resolves each page and then viewpoint dimension's first member into a record member,
        // keyed by field number.
        Map<String, ReportRecordDimMember> dimMemMap = new HashMap<>(16);
        if (filterView != null) {
            List<IDimension> dimensions = new ArrayList<>(16);
            addIDimension(filterView.getPageDomain(),dimensions);
            addIDimension(filterView.getViewPointDomain(),dimensions);
            for (IDimension d : dimensions) {
                String fieldNum = CellInfo.getFieldNum(d);
                // A non-empty map limits the result to field numbers it holds with a non-null
                // value; a null or empty map lets every dimension through.
                if (!MapUtils.isEmpty(map) && map.get(fieldNum) == null) {
                    continue;
                }
                IDimMember member = d.getMembers().get(0);
                if (member == null) {
                    continue;
                }
                // Members no longer found by view and number are skipped, so the map's own value
                // for that field stays.
                MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, d.getNumber(), member.getViewNumber(), member.getNumber());
                if (memberBean != null){
                    dimMemMap.put(fieldNum, ReportRecordDimMember.loadReportRecordDimMember(memberBean, modelId));
                }
            }
        }
        if (MapUtils.isNotEmpty(map)) {
            // putIfAbsent lets the filter-view values win. For example, map {A: r1, B: r2} with A
            // resolved to r3 gives {A: r3, B: r2}.
            map.forEach(dimMemMap::putIfAbsent);
        }
        return dimMemMap;
    }

    /**
     * 获取维度成员的权限过滤条件，管理员不过滤
     */
    public static QFilter getDimMemPermFilter(long modelId, String dimNum) {
        // Read-write context; an admin gets null, which callers treat as no permission filter.
        kd.epm.epbs.business.permission.data.context.PermContext permContext = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
        QFilter permFilter = null;
        if (!permContext.isAdmin()) {
            // The permission filter is built on the "id" column of the member entity.
            permFilter = DimPermFactory.getInstance().getQFitler(permContext, dimNum, "id", Collections.emptyList());
        }
        return permFilter;
    }

    /**
     * 加载浮动组字段级别下维度成员数据
     */
    public static Collection<DynamicObject> loadFloatDimFieldData(IPageDimensionEntry entry, IBizModelDim bizModelDim, ReportContext context, Set<String> inputValues) {
        // A null business-model dimension or dimension bean gives an empty list without querying.
        if (bizModelDim != null) {
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            if (dimensionBean != null) {
                // 维度筛选、筛选维度
                QFilter templateQFilter = SpreadMemberHelper.getPageDimFilter(entry, context);
                // With no template range, because the entry is null or has no members, the members
                // are limited to the business-model dimension's views.
                if (templateQFilter == null) {
                    templateQFilter = new QFilter("view", "in", bizModelDim.getViewIds());
                }
                QFilter qFilter = new QFilter("model", "=", context.getModelId());
                qFilter.and("dimension", "=", dimensionBean.getId());
                // Each typed value may match either a member number or a member name.
                qFilter.and(new QFilter("number", "in", inputValues).or("name", "in", inputValues));
                qFilter.and(templateQFilter);
                qFilter.and("enable", "=", "1");
                QFilter permFilter = SpreadMemberHelper.getDimMemPermFilter(context.getModelId(), dimensionBean.getNumber());
                // The permission filter is added only for non-admin users.
                if (permFilter != null) {
                    qFilter.and(permFilter);
                }
                String entityName = dimensionBean.getMemberTreemodel();
                // Loads from the dimension's member tree entity through the cache and returns only
                // the loaded objects, not their keys.
                return BusinessDataServiceHelper.loadFromCache(entityName, "id,number,name,reftype", qFilter.toArray()).values();
            }
        }
        return Collections.emptyList();
    }

}

/*
 * Rebuilds the viewpoint and page dimension entries of each data area in a sheet from stored
 * template member quotes, and snapshots or restores those entries. Quotes of use type view, page,
 * common page and filter are read for the given templates, grouped by template and then by data
 * range, and applied in seq order to the matching data area. Each quote becomes either a viewpoint
 * entry or a page entry. Page entries are shared per dimension-and-field key, so several quotes
 * can add members to one entry. Member, view, property and business model details come from the
 * model caches keyed by the model id.
 */
package kd.epm.emr.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.IViewInfo;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 为模板报表界面提供数据域原始数据，并辅以追加一些其他业务
 */
public class DomainProvider {

    // 根据报表模型ID 模板ID  获取所有与当前模板关联的报表模型的数据域
    public static void loadViewAndPageDimsByQuote(Long modelId, Long templateId, ISheetManager sheetManager) {
        // Wraps the single template and its sheet manager into a one-entry map so the map overload
        // does all the work.
        loadViewAndPageDimsByQuote(modelId, MapInitHelper.ofMap(templateId, sheetManager));
    }

    // 根据报表模型ID 模板ID  获取所有与当前模板关联的报表模型的数据域
    public static void loadViewAndPageDimsByQuote(Long modelId, Map<Long, ISheetManager> templateSheetManagers) {
        // With no model id or no sheet managers, nothing is queried and every area keeps its
        // current entries.
        if(IDUtils.isNull(modelId) || MapUtils.isEmpty(templateSheetManagers)) {
            return;
        }

        // 通过模板引用表获取于当前模板关联的报表模型和关联的字段信息
        List<TemplateMemberQuote> allQuotes = TemplateMemberQuoteServiceImpl.getInstance().queryTemplateMemberQuoteByTemplate(
                "emr_tplmemberquote",
                Lists.newArrayList(templateSheetManagers.keySet()),
                Sets.newHashSet(QuoteUseTypeEnum.VIEW.getValue(),
                        QuoteUseTypeEnum.PAGE.getValue(),
                        QuoteUseTypeEnum.COMMONPAGE.getValue(),
                        QuoteUseTypeEnum.FILTER.getValue()));
        if(CollectionUtils.isEmpty(allQuotes)) {
            return;
        }


        // Grouping by template id hands each sheet manager only its own quotes; a template id with
        // no sheet manager gives null, which the callee's null check skips.
        Map<Long, List<TemplateMemberQuote>> quotesByTemplate = allQuotes.stream()
                .collect(Collectors.groupingBy(TemplateMemberQuote::getTemplateId));

        for(Map.Entry<Long, List<TemplateMemberQuote>> entry : quotesByTemplate.entrySet()) {
            List<TemplateMemberQuote> quotes = entry.getValue();

            ISheetManager sheetManager = templateSheetManagers.get(entry.getKey());

            loadViewAndPageDimsToSheetManager(modelId, sheetManager, quotes);
        }
    }

    /**
     * @param modelId 报表模型ID
     * @param sheetManager sheet
     * @param quotes 报表模型模板关联数据
     */
    private static void loadViewAndPageDimsToSheetManager(Long modelId, ISheetManager sheetManager, List<TemplateMemberQuote> quotes) {
        // Returns before any area is cleared, so a template with no quotes keeps its existing
        // viewpoint and page entries.
        if (IDUtils.isNull(modelId) || sheetManager == null || CollectionUtils.isEmpty(quotes)) {
            return;
        }

        // 维度缓存信息
        Map<Long, IDimension> dimensionMap = new HashMap<>(16);
        // 数据区域与关联数据进行分组
        Map<String, List<TemplateMemberQuote>> map = quotes.stream().collect(Collectors.groupingBy(TemplateMemberQuote::getDataRange));

        // 关联报表模型模型的维度树信息
        Map<Long, DimensionBean> dimensionBeanMap = EmrModelCacheHelper.get(modelId).getDimensionMap();

        // 加载到数据区域上
        sheetManager.getAreaRanges().forEach(m -> {
            // 先清空所有视角维度
            m.getAreaViewpointmembentry().clear();
            // 先清空所有页面维度
            m.getPagemembentry().clear();

            // The lists were cleared just above, so an area with no quotes for its range id ends
            // up with no viewpoint or page dimensions at all.
            List<TemplateMemberQuote> memberQuotes = map.get(m.getAreaRangeId());
            if (CollectionUtils.isEmpty(memberQuotes)) {
                return;
            }

            // 获取当前数据区域关联的表
            BizModelBean rmb = getRelationModelBean(modelId, m);
            // A fresh map per area means page entries merge only within one area, never across
            // areas.
            Map<String, IPageDimensionEntry> pageMap = Maps.newHashMap();
            // 按照seq进行正序排序
            memberQuotes = memberQuotes.stream().sorted(Comparator.comparing(TemplateMemberQuote::getSeq)).collect(Collectors.toList());
            // The seq order decides the order entries and members are added, and which quote's
            // common and filter flags last win on a shared page entry.
            memberQuotes.forEach(quote -> loadViewAndPageDimsByOneQuote(modelId, m, quote, dimensionMap, dimensionBeanMap, rmb, pageMap));
        });

        // 仅兼容业务域
        List<TemplateMemberQuote> historyCommonPageData = quotes
                .stream()
                .filter(e -> StringUtils.isEmpty(e.getDataRange())
                        && QuoteUseTypeEnum.COMMONPAGE.getValue().equals(e.getUseType())
                        && QuoteTypeEnum.BIZDOMAIN.getValue().equals(e.getType()))
                .collect(Collectors.toList());
        // Older common-page quotes with an empty data range and business-domain type are applied
        // to every area, after the range-specific quotes. Each quote gets its own empty page map
        // per area, so two such quotes on one dimension create two separate page entries rather
        // than merging.
        if (CollectionUtils.isNotEmpty(historyCommonPageData)) {
            historyCommonPageData.forEach(quote -> {
                sheetManager.getAreaRanges().forEach(m -> {
                    // 获取当前数据区域关联的表
                    BizModelBean rmb = getRelationModelBean(modelId, m);
                    Map<String, IPageDimensionEntry> pageMap = Maps.newHashMap();
                    loadViewAndPageDimsByOneQuote(modelId, m, quote, dimensionMap, dimensionBeanMap, rmb, pageMap);
                });
            });
        }
    }


    /**
     * Turns one quote into an entry on the area. dimensionMap is shared across all areas of the
     * sheet manager and fills lazily, while pageMap is per area and merges page quotes by
     * dimension and field.
     */
    private static void loadViewAndPageDimsByOneQuote(Long modelId, IDataAreaSetting m, TemplateMemberQuote quote, Map<Long, IDimension> dimensionMap, Map<Long, DimensionBean> dimensionBeanMap, BizModelBean rmb, Map<String, IPageDimensionEntry> pageMap) {
        if (IDUtils.isNull(modelId) || m == null || quote == null || dimensionMap == null || dimensionBeanMap == null || pageMap == null) {
            return;
        }
        Long dimId = quote.getDimensionId();
        Long memId = quote.getMemberId();
        Long viewId = quote.getViewId();
        Long fieldId = quote.getFieldId();
        String useType = quote.getUseType();
        QuoteUseTypeEnum useTypeEnum = QuoteUseTypeEnum.getByValule(useType);
        IDimension dimension = dimensionMap.get(dimId);
        DimensionBean dimensionBean = dimensionBeanMap.get(dimId);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // A view quote whose dimension id is not in the model's dimension map is treated as a
        // plain field: the entry carries only the related field number and the field scope parsed
        // from the filter condition, with no dimension or member.
        if (dimensionBean == null && useTypeEnum == QuoteUseTypeEnum.VIEW) {
            IViewPointDimensionEntry ventry = new DefaultViewPointDimensionEntry();
            BizModelFieldBean rfb;
            if (rmb != null && IDUtils.isNotNull(fieldId) && (rfb = rmb.getBizModelFieldMap().get(fieldId)) != null) {
                ventry.setNumber(rfb.getNumber());
            }
            ventry.setFieldScope(FieldScope.fromJson(quote.getFilterCondition()));
            m.addAreaViewpointmembentry(ventry);
            return;
        } else if (dimension == null && dimensionBean != null) {
            // Creates the dimension once per id and caches it, so every entry in the sheet for
            // that dimension reuses the same instance.
            dimension = new DefaultDimension(dimId, dimensionBean.getNameString(), dimensionBean.getNumber());
            dimensionMap.put(dimId, dimension);
        }

        String number = null;
        String name = null;
        String viewNum = null;

        // Member name and number are looked up only when the dimension is known; otherwise they
        // stay null and the member built later has no name or number.
        if (IDUtils.isNotNull(memId) && dimensionBean != null) {
            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimensionBean.getNumber(), memId);
            if (memberBean != null) {
                number = memberBean.getNumber();
                name = memberBean.getNameString();
            }
        }

        if (IDUtils.isNotNull(viewId)) {
            ViewBean viewBean = EpbsThreadCache.findViewBeanById(modelId, viewId);

            if (viewBean != null) {
                viewNum = viewBean.getNumber();
            }
        }

        // A view quote with a known dimension but no member id matches neither branch and adds
        // nothing.
        if (useTypeEnum == QuoteUseTypeEnum.VIEW && IDUtils.isNotNull(memId)) {
            IViewPointDimensionEntry ventry = new DefaultViewPointDimensionEntry();
            ventry.setDimension(dimension);
            ventry.setMember(getIDimensionMember(modelId, quote, name, number, viewNum));
            BizModelFieldBean rfb;
            if (rmb != null && IDUtils.isNotNull(fieldId) && (rfb = rmb.getBizModelFieldMap().get(fieldId)) != null) {
                ventry.setNumber(rfb.getNumber());
            }
            m.addAreaViewpointmembentry(ventry);
        } else if (useTypeEnum ==QuoteUseTypeEnum.PAGE || useTypeEnum ==  QuoteUseTypeEnum.COMMONPAGE || useTypeEnum == QuoteUseTypeEnum.FILTER) {
            // Key is dimension id and field id joined by "#", for example dimension 101 with no
            // field gives "101#null", so one dimension bound to two different fields yields two
            // page entries.
            IPageDimensionEntry pEntry = pageMap.get( dimId + "#" +  fieldId);
            if(pEntry == null) {
                pEntry = new DefaultPageDimensionEntry();
                pEntry.setDimension(dimension);
                // 记录视角信息
                fillViewInfo(pEntry, viewId, viewNum);

                if (rmb != null) {
                    BizModelFieldBean rfb;
                    if (IDUtils.isNotNull(fieldId) && (rfb = rmb.getBizModelFieldMap().get(fieldId)) != null) {
                        pEntry.setNumber(rfb.getNumber());
                        //新增字段时 记录biz模型编码
                        if (BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(rfb.getCreateType())) {
                            // For a field added as a new field, the entry also records the number
                            // of the business model named by the quote.
                            pEntry.setBizModelNum(modelCache.getBizModelById(quote.getBizModelId()).getNumber());
                        }
                    } else if(dimension != null) {
                        // Without a matching related field, the dimension number is used. When the
                        // area has no related model, the number is left unset.
                        pEntry.setNumber(dimension.getNumber());
                    }
                }
                // 先加入数据area 这样可以把这个对象中存入entry
                m.addPagemembentry(pEntry);

                pageMap.put(dimId + "#" +  fieldId, pEntry);
            }
            // 标记是否为公共页面维度及过滤维度
            pEntry.setCommon(useTypeEnum == QuoteUseTypeEnum.COMMONPAGE);
            pEntry.setFilterDim(useTypeEnum == QuoteUseTypeEnum.FILTER);

            IDimensionMember dimMember;
            // 根据模板维度成员引用关联报表公共页面维度时 如果未选择成员取每个维度的在第一个可用视角下的系统默认值(根成员)
            if (IDUtils.isNull(memId) && useTypeEnum == QuoteUseTypeEnum.COMMONPAGE &&
                    QuoteTypeEnum.BIZDOMAIN.getValue().equals(quote.getType())) {
                // A common-page business-domain quote with no member selected gets the root member
                // of the first view configured for that dimension in the business domain.
                dimMember = defaultCommonPageMember(modelId, dimId, quote.getBizModelId());
            } else {
                dimMember = getIDimensionMember(modelId, quote, name, number, viewNum);
            }

            if(dimMember != null) {
                // The entry's view info is overwritten by each added member's view, so with
                // several members the last one's view remains.
                fillViewInfo(pEntry, dimMember.getViewId(), dimMember.getViewNumber());
                pEntry.addOneMember(dimMember);
            }
        }
    }

    /**
     * Entries and members both implement IViewInfo, so one setter pair serves both; either
     * argument may be null and is stored as given.
     */
    public static void fillViewInfo(IViewInfo viewInfo, Long viewId, String viewNum) {
        viewInfo.setViewId(viewId);
        viewInfo.setViewNumber(viewNum);
    }

    /**
     * Returns null when any id is null or the first view has no root member. Otherwise the member
     * gets range ALL, type MEMBER and its view number from the model cache.
     */
    private static IDimensionMember defaultCommonPageMember(Long modelId, Long dimId, Long bizDomainId) {
        IDimensionMember member = null;
        if(IDUtils.isNotNull(modelId) && IDUtils.isNotNull(dimId) && IDUtils.isNotNull(bizDomainId)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimId);

            List<Long> views = modelCache.getBizModelDomainById(bizDomainId).getDimViewMap().get(dimId);
            MemberBean defMem = memberCache.getRootMember(views.get(0));
            if(defMem != null) {
                member = new EmrDefaultDimMember(defMem.getId(), defMem.getNameString(), defMem.getNumber(), RangeEnum.ALL.getIndex(),
                        defMem.getViewId(), modelCache.getViewById(defMem.getViewId()).getNumber(), null);
                member.setType(QuoteTypeEnum.MEMBER.getValue());
            }
        }

        return member;
    }

    /**
     * Only areas marked as related have a business model, found by the related model number; null
     * here later disables every field-number lookup for the area.
     */
    public static BizModelBean getRelationModelBean(long modelId, IDataAreaSetting dsa) {
        BizModelBean rmb = null;
        if (dsa.isRelation()) {
            rmb = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getRelationAreaInfo().getRelationModel());
        }
        return rmb;
    }

    /**
     * 获取每个维度成员对应对象信息对象
     */
    public static IDimensionMember getIDimensionMember(Long modelId, TemplateMemberQuote quote, String name, String number,
                                                       String viewNum) {
        // Member-type quotes with a member id and property-type quotes with a dimension and
        // property id produce a member; every other quote returns null. The quote range string is
        // parsed with Integer.parseInt, so a non-numeric range throws NumberFormatException.
        IDimensionMember member = null;
        // 此处根据成员取引用维度成员对应成员
        if(IDUtils.isNotNull(quote.getMemberId()) && QuoteTypeEnum.MEMBER.getValue().equals(quote.getType())) {
            member = new EmrDefaultDimMember(quote.getMemberId(), name, number, Integer.parseInt(quote.getRange()));
            member.setType(quote.getType());
            fillViewInfo(member, quote.getViewId(), viewNum);
        } else if(QuoteTypeEnum.PROPERTY.getValue().equals(quote.getType())
                && IDUtils.isNotNull(quote.getDimensionId()) && IDUtils.isNotNull(quote.getPropId())) {
            EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, quote.getDimensionId());
            PropBean prop = propCache.getProp(quote.getPropId());
            PropertyValueEntry pve = null;

            if(prop != null) {
                // The member is created before the property value is resolved, so it is returned
                // even when no property value entry is built.
                member = new EmrDefaultDimMember(quote.getMemberId(), name, number, Integer.parseInt(quote.getRange()));
                member.setType(quote.getType());
                fillViewInfo(member, quote.getViewId(), viewNum);

                // 表达式表达
                if(StringUtils.isNotEmpty(quote.getFilterCondition())) {
                    // Expression form: the filter condition is kept as the expression and the
                    // member number becomes the property number.
                    pve = new PropertyValueEntry(null, name, null, prop.getId(), prop.getNumber(),
                            quote.getFilterCondition(), Integer.parseInt(quote.getRange()));
                    member.setNumber(prop.getNumber());
                } else {
                    // 直接获取属性值的表达
                    IPropValue pv;
                    // Direct-value form: the quote's member id is used to look up a value of this
                    // property, and the member number becomes that value's number.
                    if(IDUtils.isNotNull(quote.getMemberId()) && (pv = prop.getPropValue(quote.getMemberId())) != null) {
                        pve = new PropertyValueEntry(pv.getId(), pv.getNameString(), pv.getNumber(), prop.getId(), prop.getNumber(),
                                null, Integer.parseInt(quote.getRange()));
                        member.setNumber(pve.getNumber());
                    }
                }

                if(pve != null) {
                    pve.setPropId(prop.getId());
                    member.setPropertyValue(pve);
                }
            }
        }

        return member;
    }


    /**
     * Snapshots each area by range id. The entry lists are copied into new lists, so clearing the
     * area afterwards leaves the snapshot intact; the filter view is kept as the same reference.
     */
    public static void collectDomainFromSheetManager(ISheetManager sm, Map<String, FilterView> filterViewMap,
                                          Map<String, List<IViewPointDimensionEntry>> viewMap,
                                          Map<String, List<IPageDimensionEntry>> pageMap,
                                          boolean isClear) {
        sm.getAreaRanges().forEach(m -> {
            filterViewMap.put(m.getAreaRangeId(), m.getFilterView());
            viewMap.put(m.getAreaRangeId(), new ArrayList<>(m.getAreaViewpointmembentry()));
            pageMap.put(m.getAreaRangeId(), new ArrayList<>(m.getPagemembentry()));

            // With isClear the areas are emptied after the snapshot, ready for a later
            // fillDomainFromSheetManager call to put the saved state back.
            if(isClear) {
                m.setFilterView(null);
                m.getAreaViewpointmembentry().clear();
                m.getPagemembentry().clear();
            }
        });
    }
    /**
     * Restores a snapshot from collectDomainFromSheetManager by area range id, replacing whatever
     * entries the areas hold now.
     */
    public static void fillDomainFromSheetManager(ISheetManager sm, Map<String, FilterView> filterViewMap,
                                            Map<String, List<IViewPointDimensionEntry>> viewMap,
                                            Map<String, List<IPageDimensionEntry>> pageMap) {
        sm.getAreaRanges().forEach(m -> {
            m.getPagemembentry().clear();
            m.getAreaViewpointmembentry().clear();

            m.setFilterView(filterViewMap.get(m.getAreaRangeId()));
            m.addAreaViewpointmembentry(viewMap.get(m.getAreaRangeId()));
            m.addPagemembentrys(pageMap.get(m.getAreaRangeId()));
        });
    }
     /** 收集所有数据区域的过滤视图 */
    public static Map<String, FilterView> collectFilterView(ISheetManager sm) {
        // Maps each area range id to its filter view; a later area with the same id overwrites an
        // earlier one.
        Map<String, FilterView> filterViewMap = new HashMap<>(16);
        sm.getAreaRanges().forEach(m -> filterViewMap.put(m.getAreaRangeId(), m.getFilterView()));
        return filterViewMap;
    }

    // 按维度编码(关联字段取字段编码)对页面域维度分组
    public static Map<String, kd.epm.emr.common.spread.model.IDimension> groupPageDomain(FilterView filterView) {
        // Returns an empty map when there is no filter view or page domain.
        Map<String, kd.epm.emr.common.spread.model.IDimension> dimensionMap = new HashMap<>(16);
        if (filterView != null && filterView.getPageDomain() != null) {
            filterView.getPageDomain().getDimensions().forEach(d -> {
                // Related fields are keyed by field number so two fields on one dimension stay
                // apart; a repeated key keeps the last dimension.
                String number = d.isRelationField() ? d.getFieldNum() : d.getNumber();
                dimensionMap.put(number, d);
            });
        }
        return dimensionMap;
    }

    public static boolean isFromRouteDims(DimTypeEnum dimTypeEnum) {
        // True only for the From and Route dimension types.
        return dimTypeEnum == DimTypeEnum.From || dimTypeEnum == DimTypeEnum.Route;
    }

    public static boolean isFromRouteDims(DimensionBean dimension) {
        // Null dimension or missing dimension type gives false rather than an exception.
        return dimension != null
                && dimension.getDimType() != null
                && isFromRouteDims(dimension.getDimType().getDimTypeEnum());
    }

    public static boolean isFromRouteDims(BizModelFieldBean fieldBean) {
        // Null field or field without a dimension gives false.
        return fieldBean != null
                && fieldBean.getDimensionBean() != null
                && isFromRouteDims(fieldBean.getDimensionBean());
    }
}

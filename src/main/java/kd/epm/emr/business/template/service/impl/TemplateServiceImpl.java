/*
 * Saves, deletes and loads report templates, and derives the member-quote rows that record which
 * business model, dimensions, members, views and relation fields each data area of a template
 * references. saveTemplate validates the quotes against the model cache, then replaces the
 * template record and its quotes in one transaction before invalidating the template cache.
 * Loading builds TemplateInfo instances by reflection and wraps them in template models whose view
 * and page dimensions are filled from stored quotes. buildMemberQuote walks every area of a sheet
 * manager, emitting the business-model row first, then viewpoint, page, row and column quotes, and
 * finally placeholder rows for dimensions or fields the headers left unreferenced. updateViewpoint
 * appends view quotes to templates that already use a business model when that model gains
 * dimensions or fields.
 */
package kd.epm.emr.business.template.service.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.business.template.model.TemplateSheet;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.service.ITemplateMemberQuoteService;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Holds the two collaborating services in protected fields; every instance is built through
 * getInstance, as the constructor is private.
 */
public class TemplateServiceImpl implements ITemplateService {

    private static final Log log = LogFactory.getLog(TemplateServiceImpl.class);
    /**
     * Supplied by the caller through getInstance and exposed through getTemplateMemberService.
     */
    protected ITemplateMemberService templateMemberService;

    /**
     * Obtained in the constructor from TemplateMemberQuoteServiceImpl.getInstance; every quote
     * read, write and delete in this class goes through getMemberQuoteService rather than the
     * field.
     */
    protected ITemplateMemberQuoteService templateMemberQuoteService;

    /**
     * Each call builds a new service around the given member service; there is no shared singleton
     * here.
     */
    public static ITemplateService getInstance(ITemplateMemberService memberService) {

        return new TemplateServiceImpl(memberService);
    }

    private TemplateServiceImpl(ITemplateMemberService memberService) {

        this.templateMemberService = memberService;
        this.templateMemberQuoteService = TemplateMemberQuoteServiceImpl.getInstance();
    }

    /**
     * Used by every quote operation in this class instead of the field directly.
     */
    public ITemplateMemberQuoteService getMemberQuoteService() {

        return this.templateMemberQuoteService;
    }

    public ITemplateMemberService getTemplateMemberService() {

        return this.templateMemberService;
    }

    /**
     * Loads only the templatecatalog column of records whose catalog is one of oldCatalogIds,
     * points each at newCatalogId and saves them in a single batch; when nothing matches, nothing
     * is saved.
     */
    @Override
    public void updateTemplateCatalog(String entityNumber, Collection<Long> oldCatalogIds, Long newCatalogId) {

        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, "templatecatalog",
                new QFilter("templatecatalog", "in", oldCatalogIds).toArray());
        if (ArrayUtils.isNotEmpty(dyns)) {
            for (DynamicObject d : dyns) {
                d.set("templatecatalog", newCatalogId);
            }
            SaveServiceHelper.save(dyns);
        }
    }

    /**
     * 清理无效的模板成员引用
     * 
     * @param modelId
     */
    @Override
    public void clearInvalidQuotes(Long modelId) {

        // The filter starts as "all quote rows of this model" and is narrowed only when the model
        // still has templates.
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only template ids are fetched; they define which quote rows still have an owner.
        DynamicObjectCollection allTemplates = QueryServiceHelper.query("emr_templateentity", "id",
                new QFilter[] { new QFilter("model", "=", modelId) });
        // With no templates in the model the narrowing is skipped, so the delete removes every
        // quote row of the model. Otherwise only rows whose template id is not among the existing
        // templates are removed.
        if (CollectionUtils.isNotEmpty(allTemplates)) {
            qFilter = qFilter.and(new QFilter("template", "not in",
                    allTemplates.stream().map(e -> e.getLong("id")).collect(Collectors.toSet())));
        }
        DeleteServiceHelper.delete("emr_tplmemberquote", new QFilter[] { qFilter });
    }

    @Override
    public <T extends TemplateInfo> void saveTemplate(T template, List<TemplateMemberQuote> quotes) {

        // A null template is ignored without validation or writes.
        if (null == template) {
            return;
        }
        // Validation runs before the transaction opens; any messages are joined with newlines into
        // one KDBizException, so an invalid quote list writes nothing.
        List<String> msg = validateMemberQuote(quotes);
        if (CollectionUtils.isNotEmpty(msg)) {
            throw new KDBizException(String.join("\n", msg));
        }
        try (TXHandle required = TX.required("saveTemplate")) {
            try {
                // The stored record is deleted by id and then saved again from genDynamicObject,
                // so the save is a full replace rather than a field update.
                BusinessDataWriter.delete(template.getDataEntityNumber(), new QFilter("id", "=", template.getId()).toArray());
                // A creator id of 0 means unset and is filled with the current request user; a
                // null effective date becomes the current time.
                if (template.getCreatorId() == 0L) {
                    template.setCreatorId(RequestContext.get().getCurrUserId());
                }
                if (template.getEffectivedate() == null) {
                    template.setEffectivedate(new Date());
                }
                // Saves the freshly generated object inside the same transaction as the delete
                // above.
                SaveServiceHelper.save(new DynamicObject[]{template.genDynamicObject()});
                // 保存模板的成员引用关系
                this.getMemberQuoteService().saveTemplateMemberQuote(template.getMemberQuoteEntityNumber(), Long.valueOf(template.getId()), quotes);
            } catch (Exception ex) {
                // Marks the transaction for rollback before rethrowing, so the caller gets the
                // original exception and no partial save is committed.
                required.markRollback();
                throw ex;
            }
        }

        // Runs only after the transaction block completes without an exception, so a failed save
        // leaves the cache untouched.
        TemplateCacheHelper.invalidateCache(template.getModelId(), template.getId());
    }

    /**
     * 删除模板
     * 
     * @param clazz
     * @param templateIds
     */
    @Override
    public <T extends TemplateInfo> void deleteTemplate(Class<T> clazz, Collection<Long> templateIds) {

        // A blank instance of clazz is created only to supply the entity numbers and model id; no
        // record is loaded into it.
        T template = ReflectUtils.newInstance(clazz);
        try (TXHandle required = TX.required("deleteTemplate")) {
            try {
                // 1. 先删除自己
                DeleteServiceHelper.delete(template.getDataEntityNumber(), new QFilter("id", "in", templateIds).toArray());
                // 2. 删除成员关系
                this.getMemberQuoteService().deleteTemplateMemberQuote(template.getMemberQuoteEntityNumber(), templateIds);
                // 3.清除缓存
                TemplateCacheHelper.batchInvalidateCache(template.getModelId(), new HashSet<>(templateIds));
            } catch (Exception ex) {
                // Any failure in the three steps rolls back both deletes before the exception
                // propagates.
                required.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Loads only the base-info part of one template by delegating with onlyBaseInfo set.
     */
    @Override
    public <T extends TemplateInfo> T getSimpleTemplateInfo(Class<T> clazz, Long templateId) {

        return this.getTemplateInfo(clazz, templateId, true);
    }

    /**
     * Creates a new instance of clazz by reflection and lets its genModel load itself from
     * templateId; onlyBaseInfo is passed through unchanged.
     */
    @Override
    public <T extends TemplateInfo> T getTemplateInfo(Class<T> clazz, Long templateId, boolean onlyBaseInfo) {

        T templateBaseInfo = ReflectUtils.newInstance(clazz);
        templateBaseInfo.genModel(templateId, onlyBaseInfo);
        return templateBaseInfo;
    }

    /**
     * Passing null select properties makes the overload below select the class's base-info fields.
     */
    @Override
    public <T extends TemplateInfo> List<T> getSimpleTemplateInfo(Class<T> clazz, QFilter[] filters, String orderBy, int top) {

        return this.getSimpleTemplateInfo(clazz, null, filters, orderBy, top);
    }

    @Override
    public <T extends TemplateInfo> List<T> getSimpleTemplateInfo(Class<T> clazz, String selectProperties, QFilter[] filters, String orderBy,
            int top) {

        T templateBaseInfo = ReflectUtils.newInstance(clazz);
        // An empty or null select list falls back to the base-info fields of clazz, joined with
        // commas for the load call.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = String.join(",", templateBaseInfo.getBaseInfoFields());
        }
        // filters, orderBy and top are passed straight to the load, so top caps how many instances
        // are built.
        DynamicObject[] dynas = BusinessDataServiceHelper.load(templateBaseInfo.getDataEntityNumber(), selectProperties, filters, orderBy, top);
        List<T> list = new ArrayList<T>(dynas.length);
        for (DynamicObject dyna : dynas) {
            T t = ReflectUtils.newInstance(clazz);
            // Each loaded row gets its own new instance, filled in base-info mode; the cast
            // returns genModel's result as T.
            list.add((T) t.genModel(dyna, true));
        }

        return list;
    }

    /**
     * Loads the full template (onlyBaseInfo false) before building the model around it.
     */
    @Override
    public <T extends TemplateInfo> ITemplateModel<T> getTemplateModel(Class<T> clazz, Long templateId) {

        T template = getTemplateInfo(clazz, templateId, false);
        return getTemplateModel(template);
    }

    @Override
    public <T extends TemplateInfo> ITemplateModel<T> getTemplateModel(String className, Long templateId) {
        Class<T> clazz = null;
        try {
            // The name must resolve to a TemplateInfo subclass; the unchecked cast is not verified
            // here, and a missing class surfaces as a RuntimeException wrapping
            // ClassNotFoundException.
            clazz = (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        T template = getTemplateInfo(clazz, templateId, false);
        return getTemplateModel(template);
    }

    @Override
    public <T extends TemplateInfo> ITemplateModel<T> getTemplateModel(T template) {

        // Each call gets a new model; its sheet manager is filled from the template's stored
        // quotes before it is returned.
        ITemplateModel<T> templateModel = TemplateModel.getInstance();
        templateModel.setTemplateBaseInfo(template);
        this.loadViewAndPageDimsByQuote(templateModel);
        return templateModel;
    }

    @Override
    public <T extends TemplateInfo> List<ITemplateModel<T>> getTemplateModels(List<T> templates) {

        // A null or empty input returns an empty list without touching DomainProvider.
        List<ITemplateModel<T>> templateModels = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(templates)) {
            // Sheet managers are keyed by template id so that one DomainProvider call can fill all
            // templates at once; two entries with the same id would leave only the later manager
            // in this map.
            Map<Long, ISheetManager> templateSheetManagers = new HashMap<>(16);
            for (T template : templates) {
                ITemplateModel<T> templateModel = TemplateModel.getInstance();
                templateModel.setTemplateBaseInfo(template);
                templateSheetManagers.put(template.getId(), templateModel.getSheetManager());
                templateModels.add(templateModel);
            }
            // 填充页面维度（路由维）、视点维
            DomainProvider.loadViewAndPageDimsByQuote(templates.get(0).getModelId(), templateSheetManagers);
        }
        return templateModels;
    }

    @Override
    public <T extends TemplateInfo> void loadViewAndPageDimsByQuote(ITemplateModel<T> templateModel) {

        // Fills the model's own sheet manager from the template's stored quotes and sets it back
        // on the model afterwards.
        T template = templateModel.getTemplateBaseInfo();
        ISheetManager sheetManager = templateModel.getSheetManager();
        // 填充页面维度（路由维）、视点维
        DomainProvider.loadViewAndPageDimsByQuote(template.getModelId(), template.getId(), sheetManager);
        templateModel.setSheetManager(sheetManager);
    }

    /**
     * Only the model id and template id are read from templateModel; the areas themselves come
     * from sheetManager.
     */
    @Override
    public <T extends TemplateInfo> List<TemplateMemberQuote> buildMemberQuote(ITemplateModel<T> templateModel, ISheetManager sheetManager) {

        // Collects the quotes of every area into one list. Each area gets its own sequence counter
        // and duplicate-key set inside buildMemberQuoteForDataArea, so duplicates are only
        // suppressed within an area.
        List<TemplateMemberQuote> list = new ArrayList<>(16);
        sheetManager.getAreaRanges().forEach(areaSetting -> {
            this.buildMemberQuoteForDataArea(templateModel.getTemplateBaseInfo().getModelId(), templateModel.getTemplateBaseInfo().getId(), areaSetting,
                    list);
        });
        return list;
    }

    /**
     * Resolves missing ids on member in place from the thread and model caches, using its numbers;
     * a null dimension or member is a no-op.
     */
    public static void fillIDimensionMember(long modelId, IDimension dimension, IDimensionMember member) {
        if (dimension == null || null == member) {
            return;
        }
        // A view given only by number gets its id from the thread cache; an unknown number leaves
        // the view id unset.
        if (IDUtils.isNull(member.getViewId()) && StringUtils.isNotEmpty(member.getViewNumber())) {
            ViewBean viewBean = EpbsThreadCache.findViewBeanByNum(modelId, dimension.getNumber(), member.getViewNumber());
            if (viewBean != null) {
                member.setViewId(viewBean.getId());
            }
        }
        // A member carrying a property value is resolved through the property cache and never
        // through the member-number lookup in the else branch.
        if (member.getPropertyValue() != null) {
            PropertyValueEntry pv = member.getPropertyValue();
            // Only a property value without a prop id is resolved, by its prop number.
            if (IDUtils.isNull(pv.getPropId())) {
                EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, dimension.getNumber());
                PropBean propBean = IDUtils.isNotNull(pv.getPropId()) ? propCache.getProp(pv.getPropId().longValue()) : propCache.getProp(pv.getPropNum());
                IPropValue propValue = null;
                if (propBean != null) {
                    pv.setPropId(propBean.getId());
                    // An empty member name is filled from the property's name when a filter
                    // condition exists, otherwise from the property value's name when the value id
                    // is set and found.
                    if (StringUtils.isEmpty(member.getName()) && StringUtils.isNotEmpty(pv.getFilterCondition())) {
                        member.setName(propBean.getNameString());
                    } else if (StringUtils.isEmpty(member.getName()) && IDUtils.isNotNull(pv.getId()) && (propValue = propCache.getPropValue(pv.getId())) != null) {
                        member.setName(propValue.getNameString());
                    }
                }
            }
        } else if (IDUtils.isNull(member.getId()) && StringUtils.isNotEmpty(member.getNumber())) {
            MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimension.getNumber(), member.getViewNumber(), member.getNumber());
            if (memberBean != null) {
                member.setId(memberBean.getId());
                member.setName(memberBean.getNameString());
            }
        }
    }

    /**
     * Only a non-null dimension without an id is touched; its id and name are looked up by number
     * in the model cache.
     */
    public static void fillIDimension(long modelId, IDimension dimension) {
        if (dimension != null && IDUtils.isNull(dimension.getId())) {
            DimensionBean dimensionBean = EpbsModelCacheHelper.get(modelId).getDimension(dimension.getNumber());
            if (dimensionBean != null) {
                dimension.setId(dimensionBean.getId());
                dimension.setName(dimensionBean.getNameString());
            }
        }
    }

    /**
     * Writes the business model id back into the area setting when only its number is known and
     * the number exists in the model cache.
     */
    public static void fillBizModel(long modelId, IDataAreaSetting dsa) {
        if (IDUtils.isNull(dsa.getBizModelId()) && StringUtils.isNotEmpty(dsa.getBizModelNum())) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getBizModelNum());
            if (bizModelBean != null) {
                dsa.setBizModelId(bizModelBean.getId());
            }
        }
    }

    /**
     * Builds all quotes for one data area and appends them to list. The business model is found by
     * the area's number; if it is unknown, the area contributes no quotes at all.
     */
    private void buildMemberQuoteForDataArea(long modelId, long templateId, IDataAreaSetting dsa, List<TemplateMemberQuote> list) {
        BizModelBean modelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getBizModelNum());
        if (modelBean == null) {
            return;
        }
        // Sequence counter shared by the viewpoint and page quotes of this area, so they are
        // numbered 0, 1, 2 in the order built; other quotes carry seq 0.
        AtomicInteger inc = new AtomicInteger(0);
        // Keys from getUniqueKey for this area; only the paths that consult it drop duplicates.
        Set<String> uniqueSet = new HashSet<>(16);
        // Fills the area's own business model id as a side effect; the quotes below use the id of
        // modelBean.
        fillBizModel(modelId, dsa);
        Long bizModelId = modelBean.getId();

        // 业务模型
        if (IDUtils.isNotNull(bizModelId)) {
            // The business-model row is added first, with range ONLY, zero dimension and member
            // ids, and seq 0 outside the counter.
            TemplateMemberQuote quote = new TemplateMemberQuote(modelId, templateId, bizModelId, 0L, 0L, QuoteTypeEnum.BIZMODEL.getValue(),
                    QuoteUseTypeEnum.BIZMODEL.getValue(), RangeEnum.ONLY.getIndStr(), 0L, 0, dsa.getAreaRangeId(), 0L, 0L, null);
            list.add(quote);
        }
        // 视点
        dsa.getAreaViewpointmembentry().forEach(v -> {
            // Relation areas look the entry up by field number, other areas by dimension number;
            // an entry not found in the business model is skipped.
            IBizModelDim bizModelDim = modelBean.getBizModelDim(dsa.isRelation() ? v.getNumber() : v.getDimension().getNumber());
            if (bizModelDim == null) {
                return;
            }
            // Only relation or extended multi models have field-backed dims, which is why the cast
            // is limited to them; other models record field id 0.
            Long fieldId = modelBean.isRelationModelOrExtMultiModel() ? ((BizModelFieldBean) bizModelDim).getId() : 0L;
            // An entry with a fixed member yields a numbered VIEW member quote; without one it
            // becomes a field quote that may carry the entry's field scope as its filter.
            if (v.getMember() != null) {
                list.add(this.buildMemberQuoteItem(QuoteUseTypeEnum.VIEW, modelId, templateId, bizModelId, v.getDimension(), v.getMember(), inc,
                        dsa.getAreaRangeId(), fieldId));
            } else {
                TemplateMemberQuote fieldQuote = this.buildRelationFieldQuoteItem(modelId, templateId, modelBean, v.getDimension(), dsa, v.getNumber(),
                        uniqueSet, list, QuoteUseTypeEnum.VIEW);
                // fieldQuote is null when the area is not relational or the field number is
                // unknown, and then no filter is set.
                if (v.getFieldScope() != null && fieldQuote != null) {
                    fieldQuote.setFilterCondition(JSONUtils.toString(v.getFieldScope()));
                }
            }
        });
        // 页面维
        dsa.getPagemembentry().forEach(p -> {
            // Common wins over filter: a common entry is COMMONPAGE even when it is also a filter
            // dimension, a filter-only entry is FILTER, and anything else is PAGE.
            QuoteUseTypeEnum useTypeEnum = p.isCommon() ? QuoteUseTypeEnum.COMMONPAGE : (p.isFilterDim() ? QuoteUseTypeEnum.FILTER : QuoteUseTypeEnum.PAGE);
            this.addPageEntryQuotes(modelId, templateId, dsa, list, p, modelBean, useTypeEnum, bizModelId, inc, uniqueSet);
        });
        // 数据区域
        if (dsa.isRelationListMode()) {
            RelationAreaInfo relationAreaInfo = dsa.getRelationAreaInfo();
            // Columns that receive member quotes below are removed from this list; whatever
            // remains afterwards gets placeholder field quotes.
            List<String> cols = relationAreaInfo.getCols();
            relationAreaInfo.getFieldScopes().forEach((k, v) -> {
                // Scopes without a row/column dimension entry produce no quotes and leave their
                // column in cols.
                if (v.getRowColDimensionEntry() == null) {
                    return;
                }
                BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(modelBean, k);
                // A missing field, a field without a dimension, or a dimension number that no
                // longer matches the scope aborts the whole build with a KDBizException naming the
                // model.
                if (rfb == null || rfb.getDimensionBean() == null || !rfb.getDimensionBean().getNumber().equals(v.getRowColDimensionEntry().getDimension().getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("关系模型“%s”已被修改，请退出模板编辑后重新设置再保存。",
                            "TemplateServiceImpl_5", "epm-emr-business", modelBean.getName()));
                }
                // Members that are null or lack a number are dropped; each remaining one becomes a
                // COL quote with seq 0 and the field's id, and no duplicate check is made.
                v.getRowColDimensionEntry().getMembers().stream()
                    .filter(m -> null != m && StringUtils.isNotEmpty(m.getNumber()))
                    .forEach(m -> {
                        list.add(this.buildMemberQuoteItem(QuoteUseTypeEnum.COL, modelId, templateId, modelBean.getId(), v.getRowColDimensionEntry().getDimension(), m, null, dsa.getAreaRangeId(), rfb.getId()));
                        // Repeated removal for each member is harmless, since removing an absent
                        // element leaves the list unchanged.
                        cols.remove(rfb.getNumber());
                    });
            });
            // Adds field quotes for every column left in cols.
            this.addRowColDimsQuote(templateId, QuoteUseTypeEnum.COL, uniqueSet, list, dsa, modelBean, cols);
        } else {
            // Rows are handled before columns; both passes share this area's duplicate-key set, so
            // a quote key seen in the row pass is not added again in the column pass.
            this.buildMemberQuoteItemForRC(modelId, templateId, bizModelId, dsa.getRowHeaders(), QuoteUseTypeEnum.ROW, uniqueSet, list, dsa, modelBean);
            this.buildMemberQuoteItemForRC(modelId, templateId, bizModelId, dsa.getColHeaders(), QuoteUseTypeEnum.COL, uniqueSet, list, dsa, modelBean);
        }
    }

    /**
     * Adds the quotes for one page-dimension entry using the same field-or-dimension lookup as
     * viewpoints; an entry unknown to the business model adds nothing.
     */
    private void addPageEntryQuotes(long modelId, long templateId, IDataAreaSetting dsa, List<TemplateMemberQuote> list, IPageDimensionEntry p,
            BizModelBean modelBean, QuoteUseTypeEnum useTypeEnum, Long bizModelId, AtomicInteger inc, Set<String> uniqueSet) {
        IBizModelDim bizModelDim = modelBean.getBizModelDim(dsa.isRelation() ? p.getNumber() : p.getDimension().getNumber());
        if (bizModelDim == null) {
            return;
        }
        Long fieldId = modelBean.isRelationModelOrExtMultiModel() ? ((BizModelFieldBean) bizModelDim).getId() : 0L;
        // Explicit members each get a numbered quote; a relation field with no members gets a
        // field quote; anything else gets one quote with a null member, which buildMemberQuoteItem
        // turns into type MEMBER with range ONLY.
        if (CollectionUtils.isNotEmpty(p.getMembers())) {
            p.getMembers().forEach(m -> {
                list.add(this.buildMemberQuoteItem(useTypeEnum, modelId, templateId, bizModelId, p.getDimension(), m, inc, dsa.getAreaRangeId(),
                        fieldId));
            });
        } else if (p.isRelationField()) {
            this.buildRelationFieldQuoteItem(modelId, templateId, modelBean, p.getDimension(), dsa, p.getNumber(), uniqueSet, list, useTypeEnum);
        } else {
            list.add(this.buildMemberQuoteItem(useTypeEnum, modelId, templateId, bizModelId, p.getDimension(), null, inc, dsa.getAreaRangeId(), fieldId));
        }
    }

    /**
     * Returns a FIELD quote for fieldNum, or null when the area is not relational, the bean is
     * null or the field is unknown. The quote is appended to list only if its key is new.
     */
    private TemplateMemberQuote buildRelationFieldQuoteItem(long modelId, long templateId, BizModelBean bizModelBean, IDimension dimension,
            IDataAreaSetting dsa, String fieldNum, Set<String> uniqueSet, List<TemplateMemberQuote> list, QuoteUseTypeEnum quoteUseTypeEnum) {
        if (dsa.isRelation() && bizModelBean != null) {
            // Stays 0 when no dimension is given; otherwise the dimension's id is resolved by
            // number first, so it can still be unset when the number is unknown.
            Long dimensionId = 0L;
            if (dimension != null) {
                fillIDimension(modelId, dimension);
                dimensionId = dimension.getId();
            }
            BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
            if (rfb != null) {
                // No counter is passed, so field quotes always carry seq 0.
                return this.buildMemberQuoteItem(quoteUseTypeEnum, modelId, templateId, bizModelBean.getId(), dimensionId, rfb.getId(), null,
                        dsa.getAreaRangeId(), uniqueSet, list);
            }
        }
        return null;
    }

    /**
     * Builds row or column quotes for one area. dims starts with every row (or column) dimension
     * or field of the area; each one that receives a quote is removed, and the leftovers become
     * placeholder quotes at the end.
     */
    private void buildMemberQuoteItemForRC(long modelId, long templateId, long bizModelId, List<IHeaderInfo> infos, QuoteUseTypeEnum quoteUseTypeEnum,
            Set<String> uniqueSet, List<TemplateMemberQuote> list, IDataAreaSetting dsa, BizModelBean bizModelBean) {
        List<String> dims = new ArrayList<>(16);
        boolean isRow = QuoteUseTypeEnum.ROW == quoteUseTypeEnum;

        if (!dsa.isRelation()) {
            // Plain areas track dimension numbers.
            dims.addAll(isRow ? dsa.getRowdims() : dsa.getColdims());
            infos.forEach(hi -> {
                hi.getHeaderObjects().stream().filter(ho -> ho != null).forEach(ho -> {
                    // Header objects of type MEMBER with a number go through the header overload
                    // and are added only when their key is new; the dimension counts as used only
                    // in that case.
                    if (StringUtils.isNotEmpty(ho.getNumber()) && QuoteTypeEnum.MEMBER.getValue().equals(ho.getType())) {
                        TemplateMemberQuote quote =
                                this.buildMemberQuoteItem(quoteUseTypeEnum, modelId, templateId, bizModelId, hi, ho, null, dsa.getAreaRangeId());
                        if (uniqueSet.add(this.getUniqueKey(quote))) {
                            list.add(quote);
                            dims.remove(hi.getDimNumber());
                        }
                    } else if (ho.getScopeInfo() != null && ho.getScopeInfo().isFloat()) {
                        // 浮动区间
                        IDimension dimension = ho.getScopeInfo().getRowColDimensionEntry().getDimension();
                        // A floating scope adds one quote per scope member with field id 0,
                        // without a duplicate check, and marks the header's dimension as used.
                        ho.getScopeInfo().getRowColDimensionEntry().getMembers().forEach(m -> {
                            list.add(this.buildMemberQuoteItem(quoteUseTypeEnum, modelId, templateId, bizModelId, dimension, m, null, dsa.getAreaRangeId(), 0L));
                            dims.remove(hi.getDimNumber());
                        });
                    }
                });
            });
        } else {
            // 关系模型区域
            dims.addAll(isRow ? dsa.getRelationAreaInfo().getRows() : dsa.getRelationAreaInfo().getCols());
            // Metric fields join the tracked list only on the side where metrics sit: with metrics
            // in rows the row pass adds them (true == true) and the column pass does not (false !=
            // true).
            if (dsa.getRelationAreaInfo().isMetricInRow() == isRow) {
                // 指标在行（列），且当前为行（列）
                dims.addAll(dsa.getRelationAreaInfo().getMetrics());
            }
            infos.forEach(hi -> {
                // The header number is resolved as a relation field; an unknown field gives field
                // id 0 and a null dimension for every quote of this header.
                BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, hi.getNumber());
                Long fieldId = rfb != null ? rfb.getId() : 0L;
                DimensionBean dimBean = rfb == null ? null : rfb.getDimensionBean();
                IDimension dimension = dimBean != null ? new DefaultDimension(dimBean.getId(), dimBean.getNameString(), dimBean.getNumber()) : null;

                hi.getHeaderObjects().stream().filter(ho -> ho != null).forEach(ho -> {
                    if (StringUtils.isNotEmpty(ho.getNumber()) && QuoteTypeEnum.MEMBER.getValue().equals(ho.getType())) {
                        // A temporary member carrying only view number and number, so the generic
                        // overload can resolve its ids through the caches.
                        IDimensionMember dimMember = new DefaultDimMember();
                        dimMember.setViewNumber(ho.getViewNumber());
                        dimMember.setNumber(ho.getNumber());
                        TemplateMemberQuote quote = this.buildMemberQuoteItem(quoteUseTypeEnum, modelId, templateId, bizModelId, dimension, dimMember, null,
                                dsa.getAreaRangeId(), fieldId);
                        if (uniqueSet.add(this.getUniqueKey(quote))) {
                            list.add(quote);
                            // The header's field number is removed here, whereas the plain branch
                            // removes the header's dimension number.
                            dims.remove(hi.getNumber());
                        }
                    } else if (ho.getScopeInfo() != null) {
                        // Scoped headers either list members, each becoming a quote without a
                        // duplicate check, or name a field that becomes a deduplicated field
                        // quote.
                        if (ho.getScopeInfo().getRowColDimensionEntry() != null) {
                            ho.getScopeInfo().getRowColDimensionEntry().getMembers().forEach(m -> {
                                if (rfb != null) {
                                    dims.remove(rfb.getNumber());
                                }
                                list.add(this.buildMemberQuoteItem(quoteUseTypeEnum, modelId, templateId, bizModelBean.getId(), dimension, m, null, dsa.getAreaRangeId(), fieldId));
                            });
                        } else if (QuoteTypeEnum.FIELD.getValue().equals(ho.getType())) {
                            this.buildRelationFieldQuoteItem(modelId, templateId, bizModelBean, dimension, dsa, ho.getNumber(), uniqueSet, list, quoteUseTypeEnum);
                            dims.remove(ho.getNumber());
                        }
                    }
                });
            });
        }
        // Runs for both plain and relation areas with whatever names are still in dims.
        this.addRowColDimsQuote(templateId, quoteUseTypeEnum, uniqueSet, list, dsa, bizModelBean, dims);
    }

    // 添加排除的维度
    private void addRowColDimsQuote(long templateId, QuoteUseTypeEnum quoteUseTypeEnum, Set<String> uniqueSet, List<TemplateMemberQuote> list,
            IDataAreaSetting dsa, BizModelBean bizModelBean, List<String> dims) {
        // The model id is taken from the business model's own cache rather than passed in.
        long modelId = ((ModelBean) bizModelBean.getModelCache().getModel()).getId();
        dims.forEach(f -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(f);
            IDimension dimension = null;
            DimensionBean dimensionBean;
            // A dim without a dimension bean leaves dimension null, which
            // buildRelationFieldQuoteItem turns into dimension id 0.
            if ((dimensionBean = bizModelDim.getDimensionBean()) != null) {
                dimension = new DefaultDimension(dimensionBean.getId(), dimensionBean.getNameString(), dimensionBean.getNumber());
            }
            if (dsa.isRelation()) {
                this.buildRelationFieldQuoteItem(modelId, templateId, bizModelBean, dimension, dsa, f, uniqueSet, list, quoteUseTypeEnum);
            } else {
                list.add(this.buildMemberQuoteItem(quoteUseTypeEnum, modelId, templateId, bizModelBean.getId(), dimension, null, null, dsa.getAreaRangeId(), 0L));
            }
        });
    }

    /**
     * Builds one quote from a dimension and an optional member. It first resolves missing ids on
     * both arguments in place, then fills defaults for whatever the member leaves unset.
     */
    protected TemplateMemberQuote buildMemberQuoteItem(QuoteUseTypeEnum useType, Long modelId, Long templateId, Long bizModelId, IDimension dim,
            IDimensionMember dimMember, AtomicInteger inc, String dataArea, Long fieldId) {
        // dim is dereferenced below for its id, so callers must pass a dimension; dimMember may be
        // null.
        fillIDimension(modelId, dim);
        fillIDimensionMember(modelId, dim, dimMember);
        Long memberId = null != dimMember ? dimMember.getId() : null;
        Long viewId = null != dimMember ? dimMember.getViewId() : null;
        // A null member, or a member without a type, is recorded as type MEMBER; a null member
        // also gets range ONLY and no member or view id.
        String type = null != dimMember ? dimMember.getType() : QuoteTypeEnum.MEMBER.getValue();
        type = null != type ? type : QuoteTypeEnum.MEMBER.getValue();
        String range = null != dimMember ? String.valueOf(dimMember.getScope()) : RangeEnum.ONLY.getIndStr();
        // getAndIncrement hands out the current value, so a counter at 0 yields seq 0 and leaves 1
        // for the next quote; without a counter seq is 0.
        int seq = null != inc ? inc.getAndIncrement() : 0;
        PropertyValueEntry pv = dimMember != null ? dimMember.getPropertyValue() : null;
        Long propId = pv == null ? null : pv.getPropId();
        String propFilter = pv == null ? null : pv.getFilterCondition();
        // A property value with its own id overrides the member id, so the quote points at the
        // property value rather than the member.
        if (pv != null && IDUtils.isNotNull(pv.getId())) {
            memberId = pv.getId();
        }
        TemplateMemberQuote quote = new TemplateMemberQuote(modelId, templateId, IDUtils.toLong(bizModelId), dim.getId(), IDUtils.toLong(memberId), type, useType.getValue(),
                range, IDUtils.toLong(viewId), seq, dataArea, IDUtils.toLong(fieldId), propId, propFilter);
        return quote;
    }


    /**
     * Builds a quote from a header object. It always uses range ONLY, field id 0, prop id 0 and no
     * filter.
     */
    protected TemplateMemberQuote buildMemberQuoteItem(QuoteUseTypeEnum useType, Long modelId, Long templateId, Long bizModelId, IHeaderInfo dim,
            IHeaderObject dimMember, AtomicInteger inc, String dataArea) {
        // remove takes the id out of the header object's map, so a later call on the same object
        // finds no id and falls back to the number lookup below.
        Long memberId = (Long) dimMember.getObjects().remove("id");
        Long viewId = dimMember.getViewId();

        QuoteTypeEnum typeEnum = QuoteTypeEnum.getByValule(dimMember.getType());
        // A type string not known to QuoteTypeEnum is stored as an empty string.
        String type = null != typeEnum ? typeEnum.getValue() : "";
        String range = RangeEnum.ONLY.getIndStr();
        int seq = null != inc ? inc.getAndIncrement() : 0;
        // A missing dimension id is written back onto the header info from the model cache, by its
        // number.
        if (IDUtils.isNull(dim.getId())) {
            dim.setId(EpbsModelCacheHelper.get(modelId).getDimension(dim.getNumber()).getId());
        }
        // When either the member id or the view id is missing on a MEMBER object, both are taken
        // from the member looked up by number; for other types they stay as found.
        if ((IDUtils.isNull(memberId) || IDUtils.isNull(viewId)) && typeEnum == QuoteTypeEnum.MEMBER) {
            MemberBean mb = EpbsThreadCache.findMemberBeanByNum(modelId, dim.getNumber(), dimMember.getViewNumber(), dimMember.getNumber());
            if (mb != null) {
                memberId = mb.getId();
                viewId = mb.getViewId();
            }
        }
        TemplateMemberQuote quote = new TemplateMemberQuote(modelId, templateId, IDUtils.toLong(bizModelId), dim.getId(), IDUtils.toLong(memberId), type,
                useType.getValue(), range, IDUtils.toLong(viewId), seq, dataArea, 0L, 0L, null);
        return quote;
    }

    /**
     * Builds a FIELD quote with zero member and view ids and range ONLY, and appends it to list
     * only when its key is not yet in uniqueSet.
     */
    protected TemplateMemberQuote buildMemberQuoteItem(QuoteUseTypeEnum useType, Long modelId, Long templateId, Long relaModelId, Long dimensionId,
            Long fieldId, AtomicInteger inc, String dataArea, Set<String> uniqueSet, List<TemplateMemberQuote> list) {
        Long memberId = 0L;
        Long viewId = 0L;
        String type = QuoteTypeEnum.FIELD.getValue();
        String range = RangeEnum.ONLY.getIndStr();
        int seq = null != inc ? inc.getAndIncrement() : 0;
        TemplateMemberQuote memberQuote = new TemplateMemberQuote(modelId, templateId, relaModelId, dimensionId, memberId, type, useType.getValue(), range,
                IDUtils.toLong(viewId), seq, dataArea, fieldId, 0L, null);
        // The quote is returned even when it was not added to the list.
        if (uniqueSet.add(this.getUniqueKey(memberQuote))) {
            list.add(memberQuote);
        }
        return memberQuote;
    }

    /**
     * Two quotes clash when dimension, member, range, view, type, use type, data range and field
     * all match; model, template, business model, seq, prop id and filter are ignored. For
     * example, two VIEW quotes for dimension 10, member 20 in the same area that differ only in
     * seq give the same key, and the second is dropped.
     */
    protected String getUniqueKey(TemplateMemberQuote quote) {

        // Guava's Joiner rejects null parts, so each joined getter must yield a non-null value;
        // only the member id is normalised through IDUtils.toLong.
        return Joiner.on("_").join(quote.getDimensionId(), IDUtils.toLong(quote.getMemberId()), quote.getRange(), quote.getViewId(), quote.getType(),
                quote.getUseType(), quote.getDataRange(), quote.getFieldId());
    }

    @Override
    public Map<Long, Tuple<String, String>> getTemplateNumberName(String entityNumber, Collection<Long> templateIds) {

        // A mutable list is required because queryTemplateDyns appends "id" to it.
        List<String> selects = Lists.newArrayList("number", "name");
        DynamicObjectCollection list = this.queryTemplateDyns(entityNumber, templateIds, selects);

        // Maps each template id to its (number, name) pair; if a row id repeats, the first pair is
        // kept.
        return list.stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> Tuple.create(e.getString("number"), e.getString("name")), (k1, k2) -> k1));
    }

    @Override
    public DynamicObjectCollection queryTemplateDyns(String entityNumber, Collection<Long> templateIds, List<String> selects) {

        QFilter filter = new QFilter("id", "in", templateIds);
        // Appends "id" to the caller's list itself, so an unmodifiable list fails here, and a list
        // reused across calls collects another "id" each time.
        selects.add("id");
        String selectFields = String.join(",", selects);
        return QueryServiceHelper.query(entityNumber, selectFields, new QFilter[] { filter });

    }

    @Override
    public Map<Long, List<TemplateSheet>> getTemplateSheet(String entityNumber, Collection<Long> templateIds, List<String> selects) {

        // Each loaded record is read for its sheetentry collection, so selects needs to cover it.
        DynamicObject[] templateDyns =
                BusinessDataServiceHelper.load(entityNumber, String.join(",", selects), new QFilter("id", "in", templateIds).toArray());
        // Ids with no stored record are simply absent from the result.
        Map<Long, List<TemplateSheet>> templateSheets = new HashMap<>(templateIds.size());
        for (DynamicObject t : templateDyns) {
            // The primary key is cast to Long as the map key; each record's sheet entries are
            // turned into TemplateSheet objects tied to entityNumber.
            templateSheets.put((Long) t.getPkValue(),
                    new TemplateSheet(entityNumber).loadDynaObject(t.getDynamicObjectCollection("sheetentry"), () -> entityNumber));
        }
        return templateSheets;
    }

    @Override
    public void updateViewpoint(String templateEntityNumber, String memberQuoteEntityNumber, Long modelId, Long bizModelId, Map<BaseBean, Tuple<Long, Long>> dimAndMember) {
        // A null id set means every template that references the business model is updated.
        this.updateViewpoint(templateEntityNumber, memberQuoteEntityNumber, modelId, bizModelId, dimAndMember, null);
    }


    @Override
    public void updateViewpoint(String templateEntityNumber, String memberQuoteEntityNumber, Long modelId, Long bizModelId, Map<BaseBean, Tuple<Long, Long>> dimAndMember, Set<Long> updateTplIds) {
        // Nothing happens when either the model id or the business model id is unset.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId)) {
            return;
        }
        // 1.模板和数据区域
        List<TemplateMemberQuote> bizModelQuotes =
                this.getMemberQuoteService().queryTemplateMemberQuoteByBizModel(memberQuoteEntityNumber, Lists.newArrayList(bizModelId),
                        Lists.newArrayList(QuoteTypeEnum.BIZMODEL.getValue()));
        // Without any template area that references this business model there is nothing to
        // extend.
        if (CollectionUtils.isEmpty(bizModelQuotes)) {
            return;
        }
        // An empty or null id set keeps all referencing areas; a set matching none leaves no
        // areas, yet steps 2 and 3 still run.
        if (CollectionUtils.isNotEmpty(updateTplIds)) {
            bizModelQuotes = bizModelQuotes.stream().filter(e -> updateTplIds.contains(e.getTemplateId())).collect(Collectors.toList());
        }
        Set<Long> templateIds = bizModelQuotes.stream().map(e -> e.getTemplateId()).collect(Collectors.toSet());
        // Area keys join template id and data range with '#', e.g. template 100 and range A1 give
        // "100#A1"; the update methods split them back apart.
        Set<String> templateAreas = bizModelQuotes.stream().map(e -> e.getTemplateId() + "#" + e.getDataRange()).collect(Collectors.toSet());
        // 2.删除同一业务模型被作为字段引用的成员引用行
        this.getMemberQuoteService().deleteFieldRefTemplate(modelId, memberQuoteEntityNumber, bizModelId, QuoteUseTypeEnum.getQuoteUseTypeValues(true));
        // 3.模板已有的成员引用
        List<TemplateMemberQuote> quotes = this.getMemberQuoteService().queryTemplateMemberQuoteByTemplate(memberQuoteEntityNumber, templateIds, null);
        // 4.新增 维度或字段关联成员行
        BizModelBean bmb = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // Relation and extended multi models are extended field by field; other models are
        // extended by dimension, and only when dimAndMember has entries.
        if (bmb.isRelationModelOrExtMultiModel()) {
            this.updateViewpoint_relation(memberQuoteEntityNumber, modelId, bizModelId, templateAreas, this.getHistoryDataFromArea(quotes, true), bmb);
        } else {
            if (MapUtils.isNotEmpty(dimAndMember)) {
                this.updateViewpoint_multi(memberQuoteEntityNumber, modelId, bizModelId, templateAreas, this.getHistoryDataFromArea(quotes, false), dimAndMember);
            }
        }
        // All affected templates are invalidated even when no new quote was written.
        TemplateCacheHelper.batchInvalidateCache(modelId, templateIds);
    }

    /**
     * 获取已有的维度或字段
     * 
     * @param quotes
     * @param isRelation
     * @return <模板id#dataRange,<已有字段或维度, 视点数量>>
     */
    private Map<String, Pair<Set<Long>, Integer>> getHistoryDataFromArea(List<TemplateMemberQuote> quotes, boolean isRelation) {
        // Per area key, collects the ids already referenced by any quote (field ids for relation
        // models, dimension ids otherwise) and counts the VIEW quotes, which becomes the starting
        // seq for new view rows. For example, area "100#A1" with quotes on dimensions 1, 2 and 3,
        // two of them VIEW, maps to ({1, 2, 3}, 2). Areas without quotes are absent.
        Map<String, Pair<Set<Long>, Integer>> pairMap = new HashMap<>(16);
        Map<String, Integer> viewSizeMap = new HashMap<>(16);
        Map<String, Set<Long>> dimMap = new HashMap<>(16);
        quotes.forEach(e -> {
            String key = e.getTemplateId() + "#" + e.getDataRange();
            long id = isRelation ? e.getFieldId() : e.getDimensionId();
            dimMap.computeIfAbsent(key, v -> new HashSet<>(16)).add(id);
            if (StringUtils.equals(QuoteUseTypeEnum.VIEW.getValue(), e.getUseType())) {
                // computeIfAbsent seeds the count at 0, so the first VIEW quote of an area stores
                // 1.
                Integer size = viewSizeMap.computeIfAbsent(key, v -> 0);
                viewSizeMap.put(key, size + 1);
            }
        });
        dimMap.forEach((k, v) -> {
            Integer seq = viewSizeMap.getOrDefault(k, 0);
            pairMap.put(k, Pair.onePair(v, seq));
        });
        return pairMap;
    }

    /**
     * Adds a VIEW quote for each dimension in dimAndMember that an area does not yet reference,
     * using the member id and view id paired with it, and saves all new rows in one call.
     */
    public void updateViewpoint_multi(String memberQuoteEntityNumber, Long modelId, Long bizModelId,
        Set<String> templateAreas, Map<String, Pair<Set<Long>, Integer>> areaDims, Map<BaseBean, Tuple<Long, Long>> dimAndMember) {
        List<TemplateMemberQuote> newQuoteList = Lists.newArrayList();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        for (String templateArea : templateAreas) {
            String[] ids = templateArea.split("#");
            // A key that does not split into exactly two parts is skipped, e.g. a data range
            // containing '#' itself.
            if (ids.length != 2) {
                continue;
            }
            Long templateId = IDUtils.toLong(ids[0]);
            String dataRange = ids[1];
            Set<Long> dimIds = new HashSet<>(16);
            Pair<Set<Long>, Integer> pair = areaDims.get(templateArea);
            // New rows continue numbering after the area's existing VIEW rows; an area without
            // history starts at 0.
            int seq = 0;
            if (pair != null) {
                dimIds.addAll(pair.p1);
                seq = pair.p2;
            }
            for (Map.Entry<BaseBean, Tuple<Long, Long>> dimmember : dimAndMember.entrySet()) {
                Long dimId = dimmember.getKey().getId();
                Long memberId = dimmember.getValue().item1;
                Long viewId = dimmember.getValue().item2;
                // A dimension is skipped when the area already references it under any use type,
                // or when DomainProvider reports it as a route dimension.
                if (dimIds.contains(dimId) ||
                    DomainProvider.isFromRouteDims((DimensionBean)modelCache.getDimensionById(dimId))) {
                    continue;
                }
                TemplateMemberQuote quote =
                    new TemplateMemberQuote(modelId, templateId, bizModelId, dimId, memberId, QuoteTypeEnum.MEMBER.getValue(),
                                            QuoteUseTypeEnum.VIEW.getValue(), RangeEnum.ONLY.getIndStr(),
                                            viewId, seq++, dataRange, 0L, 0L,
                                            null);
                newQuoteList.add(quote);
            }
        }
        this.getMemberQuoteService().saveTemplateMemberQuote(memberQuoteEntityNumber, newQuoteList);
    }

    /**
     *
     * @param memberQuoteEntityNumber
     * @param modelId
     * @param bizModelId
     * @param templateAreas
     * @param tplFieldMap <模板id#dataRange,<已有字段, 视点数量>>
     * @param bmb
     */
    public void updateViewpoint_relation(String memberQuoteEntityNumber, Long modelId, Long bizModelId, Set<String> templateAreas, Map<String, Pair<Set<Long>, Integer>> tplFieldMap, BizModelBean bmb) {
        // Adds a VIEW quote for each field of the business model that an area does not yet
        // reference and that is not a route field, then saves all new rows in one call.
        Map<Long, BizModelFieldBean> fieldMap = bmb.getBizModelFieldMap();
        boolean useMultiCube = bmb.isExtMultiModel();
        List<TemplateMemberQuote> newQuoteList = Lists.newArrayList();
        for (String templateArea : templateAreas) {
            String[] ids = templateArea.split("#");
            if (ids.length != 2) {
                continue;
            }
            Long templateId = IDUtils.toLong(ids[0]);
            String areaId = ids[1];
            Pair<Set<Long>, Integer> pair = tplFieldMap.get(templateArea);
            Set<Long> fieldIds = new HashSet<>(16);
            int seq = 0;
            if (null != pair) {
                fieldIds.addAll(pair.p1);
                seq = pair.p2;
            }
            for (Map.Entry<Long, BizModelFieldBean> entry : fieldMap.entrySet()) {
                Long fieldId = entry.getKey();
                BizModelFieldBean fieldBean = entry.getValue();
                // A field already referenced in the area under any use type is skipped, so
                // re-running adds nothing twice.
                if (fieldIds.contains(fieldId) || DomainProvider.isFromRouteDims(fieldBean)) {
                    continue;
                }
                long memberId = 0L;
                long viewId = 0;
                String type = QuoteTypeEnum.FIELD.getValue();
                // Plain fields get FIELD type with an is-null scope filter. Metrics drop the
                // filter but stay FIELD even when they have a dimension, because the metric check
                // comes first; other dimension-backed fields become MEMBER without a filter.
                String filterCondition = FieldScope.ofIsNullScope().toJson();
                if (fieldBean.isMetric()) {
                    filterCondition = null;
                } else if (fieldBean.getDimensionId() != 0) {
                    type = QuoteTypeEnum.MEMBER.getValue();
                    filterCondition = null;
                }
                // 取默认成员
                MemberBean mb = this.getDefaultMemberBean(fieldBean, bizModelId, useMultiCube);
                if (mb != null) {
                    memberId = mb.getId();
                    viewId = mb.getViewId();
                }
                TemplateMemberQuote quote =
                    new TemplateMemberQuote(modelId, templateId, bizModelId, fieldBean.getDimensionId(), memberId,
                                            type, QuoteUseTypeEnum.VIEW.getValue(), RangeEnum.ONLY.getIndStr(),
                                            viewId, seq++, areaId, fieldId, 0L, filterCondition);
                newQuoteList.add(quote);
            }
        }
        this.getMemberQuoteService().saveTemplateMemberQuote(memberQuoteEntityNumber, newQuoteList);
    }

    /**
     * 获取默认成员
     * @param fieldBean
     * @param bizModelId
     * @param useMultiCube
     * @return
     */
    private MemberBean getDefaultMemberBean(BizModelFieldBean fieldBean, long bizModelId, boolean useMultiCube) {
        // Returns null unless the business model is an extended multi model and the field has a
        // dimension. The lookup uses the cache of the field's own model via getModeId, not the
        // caller's model id.
        MemberBean mb = null;
        if (!useMultiCube) {
            return mb;
        }
        Long dimensionId = fieldBean.getDimensionId();
        if (IDUtils.isNotNull(dimensionId)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(fieldBean.getModeId());
            mb = modelCache.getDefaultMember(bizModelId, fieldBean.getId());
        }
        return mb;
    }

    @Override
    public List<Long> getTemplateIdsByBusinessDomain(String entityNumber, Long modelId, Collection<Long> businessDomainIds) {

        // Builds a model filter, chains the businessdomain condition onto it with and, and returns
        // the id column of each matching row in query order.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("businessdomain", "in", businessDomainIds);
        return QueryServiceHelper.query(entityNumber, "id", filter.toArray()).stream().map(e -> e.getLong("id")).collect(Collectors.toList());

    }

    @Override
    public List<String> validateMemberQuote(List<TemplateMemberQuote> quotes) {

        // Messages are collected rather than thrown; saveTemplate turns a non-empty list into an
        // exception. A null or empty quote list yields no messages.
        List<String> msg = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(quotes)) {
            // The model id of the first quote is used to check every quote.
            Long modelId = quotes.get(0).getModelId();
            Set<Long> bizModelIds = new HashSet<>();
            Map<Long, Set<Long>> bizModelDims = new HashMap<>();
            Map<Long, Set<Long>> viewMems = new HashMap<>();
            for (TemplateMemberQuote quote : quotes) {
                if (IDUtils.isNotNull(quote.getBizModelId())) {
                    bizModelIds.add(quote.getBizModelId());
                    if (IDUtils.isNotNull(quote.getDimensionId())) {
                        // computeIfAbsent already creates and stores the set, so putIfAbsent finds
                        // it and returns that same set, never null.
                        Set<Long> dimIds = bizModelDims.putIfAbsent(quote.getBizModelId(), bizModelDims.computeIfAbsent(quote.getBizModelId(), f -> new HashSet<>()));
                        dimIds.add(quote.getDimensionId());
                    }
                }
                // Only MEMBER quotes with both a view id and a member id are checked against their
                // view.
                if (IDUtils.isNotNull(quote.getViewId()) && IDUtils.isNotNull(quote.getMemberId()) && QuoteTypeEnum.MEMBER.getValue().equals(quote.getType())) {
                    Set<Long> memIds = viewMems.putIfAbsent(quote.getViewId(), viewMems.computeIfAbsent(quote.getViewId(), f -> new HashSet<>()));
                    memIds.add(quote.getMemberId());
                }
            }
            // 校验数据
            if (IDUtils.isNotNull(modelId)) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

                Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();

                bizModelIds.forEach(e -> {
                    // A business model counts as existing when it is in the model's business-model
                    // map or has a business-model domain under that id.
                    if (!bizModelMap.containsKey(e) && modelCache.getBizModelDomainById(e) == null) {
                        msg.add(ResManager.loadKDString("业务模型“%s”不存在。", "TemplateServiceImpl_0", "epm-emr-business", e));
                    }
                });

                bizModelDims.forEach((bizModelId, dimIds) -> {
                    BizModelBean bizModelBean = bizModelMap.get(bizModelId);
                    // Dimension membership is checked only for multi models that are not extended;
                    // other models, or ids found only as domains, pass.
                    if (bizModelBean != null && bizModelBean.isMultiAndNotExtModel()) {
                        Set<Long> dims = bizModelBean.getDimensions();
                        for (Long d : dimIds) {
                            if (!dims.contains(d)) {
                                msg.add(ResManager.loadKDString("维度%1$s在业务模型%2$s中不存在。", "TemplateServiceImpl_1", "epm-emr-business", d, bizModelBean.getNameString()));
                            }
                        }
                    }
                });

                viewMems.forEach((viewId, memIds) -> {
                    ViewBean viewBean = modelCache.getViewById(viewId);
                    if (viewBean != null) {
                        for (Long m : memIds) {
                            // The member is looked up in the member cache of the view's dimension;
                            // a missing member and a member belonging to another view give
                            // different messages.
                            MemberBean mb = EpbsMemberCacheHelper.get(modelId, viewBean.getDimensionId()).getMember(m);
                            if (mb == null) {
                                msg.add(ResManager.loadKDString("成员“%s”不存在。", "TemplateServiceImpl_2", "epm-emr-business", m));
                            } else if (!IDUtils.equals(mb.getViewId(), viewId)) {
                                msg.add(ResManager.loadKDString("成员%1$s在视图%2$s中不存在。", "TemplateServiceImpl_3", "epm-emr-business", mb.getNameString(), viewBean.getNameString()));
                            }
                        }
                    } else {
                        // An unknown view is reported once, and its members are not checked.
                        msg.add(ResManager.loadKDString("视图“%s”不存在。", "TemplateServiceImpl_4", "epm-emr-business", viewId));
                    }
                });
            }
        }
        return msg;
    }
}

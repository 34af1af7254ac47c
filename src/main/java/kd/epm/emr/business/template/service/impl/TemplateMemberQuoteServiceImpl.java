/*
 * Stores and reads template member quote records, which link a template to model, business model,
 * dimension, member, field and property ids, in whichever entity number the caller passes. Saving
 * maps each TemplateMemberQuote bean to a DynamicObject and batch-saves it. Replacing a template's
 * quotes deletes its rows before inserting the new ones. Every query goes through
 * queryTemplateMemberQuote's shared field list and turns rows back into beans with
 * buildTemplateMemberQuote. The field-reference check and delete start from buildFilter and then
 * add either a dimension or a fieldid condition, depending on the business model bean.
 */
package kd.epm.emr.business.template.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.ITemplateMemberQuoteService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

public class TemplateMemberQuoteServiceImpl implements ITemplateMemberQuoteService {
    private static final Log log = LogFactory.getLog(TemplateMemberQuoteServiceImpl.class);

    /**
     * Returns a new instance on every call, so callers share no state through it.
     */
    public static ITemplateMemberQuoteService getInstance() {
        return new TemplateMemberQuoteServiceImpl();
    }

    /**
     * Creates a throwaway dynamic object only to get the entity's type. Subclasses can override
     * this.
     */
    protected DynamicObjectType getDynamicObjectType(final String entityNumber) {
        return ORM.create().newDynamicObject(entityNumber).getDynamicObjectType();
    }

    @Override
    public void saveTemplateMemberQuote(final String entityNumber, final List<TemplateMemberQuote> quotes) {
        // An empty quote list returns at once, so no type lookup or save call is made.
        if (CollectionUtils.isEmpty(quotes)) {
            return;
        }

        final DynamicObjectType objectType = getDynamicObjectType(entityNumber);

        final List<DynamicObject> list = new ArrayList<>(quotes.size());
        for (TemplateMemberQuote quote : quotes) {
            // The property keys set here must match the select list in queryTemplateMemberQuote
            // and the reads in buildTemplateMemberQuote. The sequence is stored under "dseq".
            final DynamicObject dyn = new DynamicObject(objectType);

            dyn.set("model", quote.getModelId());
            dyn.set("bizmodel", quote.getBizModelId());
            dyn.set("dimension", quote.getDimensionId());
            dyn.set("member", quote.getMemberId());
            dyn.set("type", quote.getType());
            dyn.set("template", quote.getTemplateId());
            dyn.set("usetype", quote.getUseType());
            dyn.set("range", quote.getRange());
            dyn.set("view", quote.getViewId());
            dyn.set("dseq", quote.getSeq());
            dyn.set("datarange", quote.getDataRange());
            dyn.set("fieldid", quote.getFieldId());
            dyn.set("property", quote.getPropId());
            dyn.set("filtercondition", quote.getFilterCondition());
            list.add(dyn);
        }
        // All rows go to storage in one batch save call.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    @Override
    public void saveTemplateMemberQuote(final String entityNumber, final Long templateId,
                                        final List<TemplateMemberQuote> quotes) {
        // Deletes every existing row of templateId before saving. The quotes keep their own
        // templateId values, which are not overwritten from the parameter, so the caller must have
        // set them to templateId.
        deleteTemplateMemberQuote(entityNumber, Lists.newArrayList(templateId));
        saveTemplateMemberQuote(entityNumber, quotes);
    }

    @Override
    public void deleteTemplateMemberQuote(final String entityNumber, final Collection<Long> templateIds) {
        DeleteServiceHelper.delete(entityNumber, new QFilter("template", "in", templateIds).toArray());
    }

    @Override
    public DynamicObjectCollection queryTemplateMemberQuote(final String entityNumber, final QFilter filter) {
        // This list must hold every property that buildTemplateMemberQuote reads, or those reads
        // fail on the returned rows.
        final String selectFields = "model, bizmodel, dimension, member, type, usetype, range, view, dseq, template," +
                "datarange,fieldid,property,filtercondition";
        final DynamicObjectCollection dyns =
                QueryServiceHelper.query(entityNumber, selectFields, filter.toArray());
        return dyns;
    }

    @Override
    public List<TemplateMemberQuote> queryTemplateMemberQuoteByTemplate(final String entityNumber,
                                                                        final Collection<Long> templateIds, final Collection<String> usetypes) {
        // Passes the entity number, template ids and use types to EpbsThreadCache.get together
        // with a lambda that runs the actual query and builds the beans.
        return (List<TemplateMemberQuote>) EpbsThreadCache.get(entityNumber, templateIds, usetypes, () -> {
            final QFilter filter = new QFilter("template", "in", templateIds);
            // A null or empty usetypes adds no condition, so quotes of every use type for the
            // templates come back.
            if (CollectionUtils.isNotEmpty(usetypes)) {
                filter.and("usetype", "in", usetypes);
            }
            final DynamicObjectCollection dyns = queryTemplateMemberQuote(entityNumber, filter);
            // The raw List cast turns the stream's collected list into the declared List of
            // TemplateMemberQuote.
            return (List) dyns.stream().map(e -> buildTemplateMemberQuote(e)).collect(Collectors.toList());
        });
    }

    @Override
    public List<TemplateMemberQuote> queryTemplateMemberQuoteByMember(final String entityNumber,
                                                                      final Collection<Long> memberIds, final Collection<String> types) {
        final QFilter filter = new QFilter("member", "in", memberIds);
        // As with use types, an empty types collection leaves the member query unrestricted by
        // type.
        if (CollectionUtils.isNotEmpty(types)) {
            filter.and("type", "in", types);
        }
        final DynamicObjectCollection dyns = queryTemplateMemberQuote(entityNumber, filter);
        return (List) dyns.stream().map(e -> buildTemplateMemberQuote(e)).collect(Collectors.toList());
    }

    @Override
    public List<TemplateMemberQuote> queryTemplateMemberQuoteByBizModel(final String entityNumber,
                                                                        final Collection<Long> bizModelIds, final Collection<String> types) {
        final QFilter filter = new QFilter("bizmodel", "in", bizModelIds);
        // Types filter the "type" property here, not "usetype". Empty types return all quotes of
        // the business models.
        if (CollectionUtils.isNotEmpty(types)) {
            filter.and("type", "in", types);
        }
        final DynamicObjectCollection dyns = queryTemplateMemberQuote(entityNumber, filter);
        return (List) dyns.stream().map(e -> buildTemplateMemberQuote(e)).collect(Collectors.toList());
    }

    @Override
    public TemplateMemberQuote buildTemplateMemberQuote(final DynamicObject dyn) {
        // Reads each column under the same key used when saving. For example, the sequence comes
        // from "dseq" as an int.
        final Long modelId = dyn.getLong("model");
        final Long templateId = dyn.getLong("template");

        final Long bizModelId = dyn.getLong("bizmodel");
        final Long dimId = dyn.getLong("dimension");
        final Long memId = dyn.getLong("member");
        final String type = dyn.getString("type");
        final String usetype = dyn.getString("usetype");
        final String range = dyn.getString("range");
        final Long view = dyn.getLong("view");
        final int seq = dyn.getInt("dseq");
        final String dataRange = dyn.getString("datarange");

        final Long fieldId = dyn.getLong("fieldid");
        final Long propId = dyn.getLong("property");
        final String fcn = dyn.getString("filtercondition");


        // Arguments follow the constructor's parameter order, so adding a column means changing
        // both places.
        return new TemplateMemberQuote(modelId, templateId, bizModelId, dimId, memId, type,
                usetype, range, view, seq, dataRange, fieldId, propId, fcn);
    }

    @Override
    public boolean existMember(final String entityNumber, final Long memberId, final String type) {
        // Returns true if any row references the member. An empty type checks all types.
        final QFilter filter = new QFilter("member", "=", memberId);
        if (StringUtils.isNotEmpty(type)) {
            filter.and("type", "=", type);
        }
        return QueryServiceHelper.exists(entityNumber, filter.toArray());
    }

    @Override
    public void copyMemberQuote(Map<Long, Long> sourceTargetIds) {
        // A null or empty map does nothing.
        if (MapUtils.isNotEmpty(sourceTargetIds)) {
            // Loads every quote of the source templates with no use-type restriction (null),
            // points each one at its target template, and saves them as new rows. The source rows
            // are left as they are. For example, with the map {10→20}, each quote of template 10
            // is saved again with template 20.
            List<TemplateMemberQuote> srcQuotes = queryTemplateMemberQuoteByTemplate(
                    "emr_tplmemberquote", sourceTargetIds.keySet(), null);
            for (TemplateMemberQuote q : srcQuotes) {
                q.setTemplateId(sourceTargetIds.get(q.getTemplateId()));
            }
            saveTemplateMemberQuote("emr_tplmemberquote", srcQuotes);
        }

    }

    @Override
    public boolean checkFieldHasRefTemplate(long modelId, String entityNumber, long bizModelId, long fieldId, Collection<String> types) {
        // Model, business model and optional use types form the base filter. The field condition
        // is then added according to how the business model stores references.
        QFilter filter = buildFilter(modelId, bizModelId, types);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        appendFieldEqFilter(filter, bizModelBean, fieldId);
        return QueryServiceHelper.exists(entityNumber, filter.toArray());
    }

    @Override
    public void deleteFieldRefTemplate(long modelId, String entityNumber, long bizModelId, Collection<String> types) {
        // Deletes quotes under the model, business model and use types whose dimension or fieldid
        // is not a key of the business model's current field map.
        QFilter filter = buildFilter(modelId, bizModelId, types);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        appendFieldNotInFilter(filter, bizModelBean);
        DeleteServiceHelper.delete(entityNumber, filter.toArray());
    }

    /**
     * Types are matched against "usetype". Empty types add no condition.
     */
    protected QFilter buildFilter(long modelId, long bizModelId, Collection<String> types) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("bizmodel", "=", bizModelId);
        if (CollectionUtils.isNotEmpty(types)) {
            filter.and("usetype", "in", types);
        }
        return filter;
    }

    private void appendFieldEqFilter(QFilter filter, BizModelBean bizModelBean, long fieldId) {
        // For business models where isMultiAndNotExtModel is true, references are matched by
        // dimension, so the field id is translated to its dimension id. If no dimension is found,
        // no field condition is added and the check covers every quote of the model and business
        // model.
        if (bizModelBean.isMultiAndNotExtModel()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
            if (bizModelDim != null) {
                filter.and("dimension", "=", bizModelDim.getDimensionId());
            }
        } else {
            filter.and("fieldid", "=", fieldId);
        }
    }

    private void appendFieldNotInFilter(QFilter filter, BizModelBean bizModelBean) {
        if (bizModelBean.isMultiAndNotExtModel()) {
            // Both branches compare against the keys of getBizModelFieldMap.
            filter.and("dimension", "not in", bizModelBean.getBizModelFieldMap().keySet());
        } else {
            filter.and("fieldid", "not in", bizModelBean.getBizModelFieldMap().keySet());
        }
    }
}

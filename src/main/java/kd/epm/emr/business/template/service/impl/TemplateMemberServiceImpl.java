/*
 * Abstract base for template member services that holds a model id, which scopes every
 * relation-model lookup. newInstance loads an implementation by class name through its no-argument
 * constructor and then sets the model id. Both getRelationModel overloads pass the stored id to
 * RelationModelBeanProvider, so the id must be set before they are called. getDimMemberMessageMap
 * packs member details into a string map.
 */
package kd.epm.emr.business.template.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public abstract class TemplateMemberServiceImpl implements ITemplateMemberService {

    private Long modelId;

    /**
     * className must name a concrete class that implements ITemplateMemberService and has an
     * accessible no-argument constructor. Any failure, including in setModelId, is rethrown
     * wrapped in a RuntimeException.
     */
    public static ITemplateMemberService newInstance(final String className, final Long modelId) {
        ITemplateMemberService service = null;
        try {
            final Class<ITemplateMemberService> clazz =
                    (Class<ITemplateMemberService>) Class.forName(className);
            service = clazz.newInstance();
            service.setModelId(IDUtils.toLong(modelId));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        return service;
    }

    /**
     * Used by newInstance. It leaves modelId null until setModelId is called.
     */
    public TemplateMemberServiceImpl() {

    }

    public TemplateMemberServiceImpl(final Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(final Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public BizModelBean getRelationModel(final Long bizModelId) {
        // Uses the current modelId, so a null id is passed on unchanged to the provider.
        return RelationModelBeanProvider.getRelationModelBeanById(getModelId(), bizModelId);
    }

    @Override
    public BizModelBean getRelationModel(final String bizNum) {
        return RelationModelBeanProvider.getRelationModelBeanByNum(getModelId(), bizNum);
    }

    public Map<String, String> getDimMemberMessageMap(final Long memberId,
                                                      final String memberNumber, final String memberName, final int scope, final String type,
                                                      final Long viewId, final String parentNum) {
        // Fills the keys id, number, name, scope, view and parentnum. "type" is added only when
        // type is non-empty. scope is written as decimal text, for example 3 becomes "3".
        final Map<String, String> map = new HashMap<>(8);
        map.put("id", IDUtils.toString(memberId));
        map.put("number", memberNumber);
        map.put("name", memberName);
        map.put("scope", String.valueOf(scope));
        if (StringUtils.isNotEmpty(type)) {
            map.put("type", type);
        }
        map.put("view", IDUtils.toString(viewId));
        map.put("parentnum", parentNum);
        return map;
    }
}

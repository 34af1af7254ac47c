/*
 * For a multi-dimension business model, collects each dimension that has a nonzero dimension id,
 * is not enabled and has a default member, and maps its dimension bean to that member's id and
 * view id. The map is passed to the template service's updateViewpoint, together with the data
 * entity and member-quote entity of the template that the subclass returns from getTemplateInfo. A
 * KDBizException becomes a failed result carrying its message; otherwise the result is success.
 */
package kd.epm.emr.business.template.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefResult;
import kd.epm.epbs.business.model.bizmodel.muitlref.IBizModelMuitlEnableRef;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public abstract class TemplateAddViewDimOp<T extends TemplateInfo> implements IBizModelMuitlEnableRef, ITemplateMemberRef<T> {

    @Override
    public BizModelMuitlRefResult execute(Long modelId, Long bizModelId, BizModelMuitlRefParam bizModelMuitlRefParam) {
        try {
            Map<BaseBean, Tuple<Long, Long>> dimAndMember = new HashMap<>(16);
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
            if (bizModelBean.isMultiModel()) {
                Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
                for (IBizModelDim bizModelDim : bizModelDimCollection) {
                    // A dimension id of 0 is skipped. Only disabled dimensions get their default
                    // member pinned as a fixed viewpoint; enabled ones stay free.
                    if (bizModelDim.getDimensionId() != 0 && !bizModelDim.getEnable()) {
                        MemberBean defaultMember = bizModelDim.getDefaultMember();
                        if (defaultMember != null) {
                            Tuple<Long, Long> node = Tuple.create(defaultMember.getId(), defaultMember.getViewId());
                            dimAndMember.put(bizModelDim.getDimensionBean(), node);
                        }
                    }
                }
            }
            // The map can still be empty here, for a model that is not multi or has no disabled
            // dimensions, and it is passed on as it is.
            T template = getTemplateInfo();
            if (template != null) {
                getTemplateService().updateViewpoint(template.getDataEntityNumber(), template.getMemberQuoteEntityNumber(), modelId, bizModelId, dimAndMember);
            }
        } catch (KDBizException ex) {
            // Only KDBizException is turned into a failed result; any other exception propagates
            // to the caller.
            return BizModelMuitlRefResult.fail(ex.getMessage());
        }
        return BizModelMuitlRefResult.success();
    }
}

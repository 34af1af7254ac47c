/*
 * Rewrites old ids to new ids on each imported report scheme row, using the per-entity old-to-new
 * id maps held by the import context. The business model id is remapped from one of two maps
 * chosen by biztype, and each dimension member entry gets its view, property and member ids
 * remapped. The status is then reset to the plan value. Each rewrite is skipped when the context
 * has no map for that entity, so the field keeps its old id.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.enums.RptSchemeStatusEnum;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EmrRptSchemeImportAction extends BaseImportAction {

    public EmrRptSchemeImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        Map<String, Map<Long, Long>> oldNewIdMap = this.getImportContext().getOldNewIdMap();
        String bizType = newDy.getString("biztype");
        // An empty biztype skips the business model remap, and so does a type that getBizModelType
        // does not resolve.
        if (StringUtils.isNotEmpty(bizType)) {
            // 业务模型id修正
            BizModelTypeEnum bizModelType = BizModelTypeEnum.getBizModelType(bizType);
            if (bizModelType != null) {
                // DOMAIN looks the id up in the business-domain map, and any other type whose
                // isBizModel() is true uses the biz model map. A type that is neither keeps
                // bizmodelid unchanged.
                if (BizModelTypeEnum.DOMAIN == bizModelType) {
                    Map<Long, Long> bizModelIdMap = oldNewIdMap.get("emr_businessdomain");
                    if (bizModelIdMap != null) {
                        newDy.set("bizmodelid", bizModelIdMap.get(newDy.getLong("bizmodelid")));
                    }
                } else if (bizModelType.isBizModel()) {
                    Map<Long, Long> bizModelIdMap = oldNewIdMap.get("emr_bizmodel");
                    if (bizModelIdMap != null) {
                        newDy.set("bizmodelid", bizModelIdMap.get(newDy.getLong("bizmodelid")));
                    }
                }
            }
        }
        DynamicObjectCollection dimMemEntryEntity = newDy.getDynamicObjectCollection("dimmems_entryentity");
        // These four maps are read once, outside the loop, and any of them may be null.
        Map<Long, Long> viewIdMap = oldNewIdMap.get("emr_struct_view");
        Map<Long, Long> propIdMap = oldNewIdMap.get("emr_propertydefined");
        Map<Long, Long> propValIdMap = oldNewIdMap.get("emr_propertydefinedvalue");
        Map<Long, Long> enumValueMap = oldNewIdMap.get("emr_enum_val");
        if (CollectionUtils.isNotEmpty(dimMemEntryEntity)) {
            for (DynamicObject dy : dimMemEntryEntity) {
                // 维度视图id视图：修正
                long viewId = dy.getLong("view");
                // IDUtils.isNotNull skips entries whose view is unset, so they are not looked up.
                if (IDUtils.isNotNull(viewId) && viewIdMap != null) {
                    dy.set("view", viewIdMap.get(viewId));
                }
                
                // 自定义属性id修正
                long propId = dy.getLong("property");
                if (IDUtils.isNotNull(propId) && propIdMap != null) {
                    dy.set("property", propIdMap.get(propId));
                }
                
                //成员id修正
                Map<Long, Long> memberOldNewIdMap = this.getImportContext().getMemberOldNewIdMap(dy.getLong("memberdim_id"));
                long memberId = dy.getLong("member");
                String memberType = dy.getString("type");
                if (IDUtils.isNotNull(memberId)) {
                    // A MEMBER entry uses the dimension's member map. A PROPERTY entry tries the
                    // defined-property-value map first, and any other type keeps its member id.
                    if (QuoteTypeEnum.MEMBER.getValue().equals(memberType)) {
                        if (memberOldNewIdMap != null)
                            dy.set("member", memberOldNewIdMap.get(memberId));
                    } else if (QuoteTypeEnum.PROPERTY.getValue().equals(memberType)) {
                        if (propValIdMap != null && propValIdMap.get(memberId) != null) {
                            dy.set("member", propValIdMap.get(memberId));
                        } else if (enumValueMap != null && enumValueMap.get(memberId) != null) {
                            dy.set("member", enumValueMap.get(memberId));
                        }
                    }
                }
            }
        }
        // 方案状态默认设置为编制中
        newDy.set("status", RptSchemeStatusEnum.PLAN.getValue());

    }
}

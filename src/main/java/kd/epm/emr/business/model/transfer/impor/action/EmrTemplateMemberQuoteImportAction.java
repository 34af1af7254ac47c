/*
 * Rewrites the references on an imported template member quote row. The row is pinned to the
 * current model, and its template and business model ids are remapped. For every type except
 * BIZMODEL it then remaps the dimension, member, view, property and relation field ids. All
 * lookups use the per-entity old-to-new maps from the import context. The member lookup depends on
 * the dimension being resolved first, so that order must be kept.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.common.util.IDUtils;

public class EmrTemplateMemberQuoteImportAction extends BaseImportAction {

    public EmrTemplateMemberQuoteImportAction(EmrModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        Map<String, Map<Long, Long>> oldNewIdMap = this.getImportContext().getOldNewIdMap();
        String type = newDy.getString("type");
        // The model is always overwritten with getModelId(), whatever the imported row held.
        newDy.set("model", getModelId());
        // 模板id修正
        Map<Long, Long> templateMap = oldNewIdMap.get("emr_templateentity");
        long templateId = newDy.getLong("template");
        if (templateMap != null && IDUtils.isNotNull(templateId)) {
            newDy.set("template", templateMap.get(templateId));
        }
        // 业务模型id修正
        Map<Long, Long> bizModelIdMap = oldNewIdMap.get("emr_bizmodel");
        long bizModelId = newDy.getLong("bizmodel");
        if (bizModelIdMap != null && IDUtils.isNotNull(bizModelId)) {
            newDy.set("bizmodel", bizModelIdMap.get(bizModelId));
        }
        // 业务模型级引用直接返回
        if (QuoteTypeEnum.BIZMODEL.getValue().equals(type)) {
            return;
        }
        Map<Long, Long> dimensionMap = oldNewIdMap.get("emr_dimension");
        long dimensionId = newDy.getLong("dimension");
        // The member remap is nested in this branch. Without a dimension map or a set dimension
        // id, the member keeps its old id even when a member map exists.
        if (dimensionMap != null && IDUtils.isNotNull(dimensionId)) {
            newDy.set("dimension", dimensionMap.get(dimensionId));
            //成员id修正
            long memberId = newDy.getLong("member");
            if (IDUtils.isNotNull(memberId)) {
                if (QuoteTypeEnum.MEMBER.getValue().equals(type)) {
                    // The member map is fetched by the new dimension id. For example, if old
                    // dimension 10 maps to 20, members are looked up in the map for dimension 20.
                    Map<Long, Long> memberOldNewIdMap = this.getImportContext().getMemberOldNewIdMap(dimensionMap.get(dimensionId));
                    if (memberOldNewIdMap != null)
                        newDy.set("member", memberOldNewIdMap.get(memberId));
                } else if (QuoteTypeEnum.PROPERTY.getValue().equals(type)) {
                    Map<Long, Long> propValIdMap = oldNewIdMap.get("emr_propertydefinedvalue");
                    Map<Long, Long> enumValueMap = oldNewIdMap.get("emr_enum_val");
                    // The defined-property-value map wins, and the enum value map is used only
                    // when it has no entry. Any other quote type leaves member unchanged.
                    if (propValIdMap != null && propValIdMap.get(memberId) != null) {
                        newDy.set("member", propValIdMap.get(memberId));
                    } else if (enumValueMap != null && enumValueMap.get(memberId) != null) {
                        newDy.set("member", enumValueMap.get(memberId));
                    }
                }

            }

        }
        // 维度视图id视图：修正
        long viewId = newDy.getLong("view");
        // The view, property and fieldid remaps run whether or not the dimension branch ran, and
        // each is guarded by its own id check and map presence.
        if (IDUtils.isNotNull(viewId)) {
            Map<Long, Long> viewMap = oldNewIdMap.get("emr_struct_view");
            if (viewMap != null) {
                newDy.set("view", viewMap.get(viewId));
            }
        }
        // 自定义属性id修正
        long propId = newDy.getLong("property");
        if (IDUtils.isNotNull(propId)) {
            Map<Long, Long> propertyMap = oldNewIdMap.get("emr_propertydefined");
            if (propertyMap != null) {
                newDy.set("property", propertyMap.get(propId));
            }
        }
        // 关系表单id修正
        long fieldId = newDy.getLong("fieldid");
        if (IDUtils.isNotNull(fieldId)) {
            Map<Long, Long> fieldMap = oldNewIdMap.get("emr_relationmodelentity");
            if (fieldMap != null) {
                newDy.set("fieldid", fieldMap.get(fieldId));
            }
        }
    }
}

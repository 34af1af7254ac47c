/*
 * Entity dimension preset whose createPreset is empty, so no members are created for entity
 * dimensions.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 主体维度预设
 *
 */
public class EntityPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj , DimTypeBean dimTypeBean , long parentId) {

    }
}

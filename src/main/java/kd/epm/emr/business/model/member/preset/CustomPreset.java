/*
 * Custom dimension preset that only creates the single undifferentiated None member through the
 * interface's shared createNone routine.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 自定义维预设
 *
 */
public class CustomPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj , DimTypeBean dimTypeBean , long parentId) {
        this.createNone(viewObj,dimTypeBean, parentId);
    }
}

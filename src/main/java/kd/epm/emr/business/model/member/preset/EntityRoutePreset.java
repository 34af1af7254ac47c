/*
 * Entity-route dimension preset that creates only the None member via createNone, which gives
 * route dimensions their own fixed localized name.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 主体路径维度预设
 *
 */
public class EntityRoutePreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj , DimTypeBean dimTypeBean , long parentId) {
        this.createNone(viewObj,dimTypeBean,parentId);
    }
}

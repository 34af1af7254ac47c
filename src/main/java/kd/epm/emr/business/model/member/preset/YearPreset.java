/*
 * Implements createPreset for years with an empty body, so no members are created.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class YearPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId) {
    }
}

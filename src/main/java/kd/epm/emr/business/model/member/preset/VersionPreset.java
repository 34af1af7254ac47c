/*
 * Presets a version dimension by passing its view, dimension type and parent id straight to
 * createNone.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class VersionPreset implements IMemberPreset {
    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId) {
        createNone(viewObj, dimTypeBean, parentId);
    }
}

/*
 * Declares three scenario string constants and implements createPreset with an empty body, so
 * calling it on this class creates nothing.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class ScenarioPreset implements IMemberPreset{

    public static final String Occupation = "Occupation";
    public static final String Execute  = "Execute";
    public static final String BgControl  = "BgControl";

    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId) {
    }
}

/*
 * Account dimension preset whose createPreset is empty, so no members are preset for account
 * dimensions.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 科目维预设
 *
 */
public class AccountPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj , DimTypeBean dimTypeBean , long parentId) {

    }
}

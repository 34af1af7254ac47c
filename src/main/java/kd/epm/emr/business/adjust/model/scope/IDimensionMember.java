/*
 * Contract for one entry of a dimension member scope, with an apply type, that turns a dimension
 * scope into resolved members, display text and selection data.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.io.Serializable;
import java.util.Map;

import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 维度成员 值
 */
public interface IDimensionMember extends Serializable {

    ApplyTypeEnum getApplyType();

    /**
     * Returns the matched members keyed by member id.
     */
    Map<Long, MemberBean> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition);

    String toPlantString(DimensionVersionScope ds, ShowTypeEnum showType);

    SelectedData getSelectRange(DimensionVersionScope ds);
}

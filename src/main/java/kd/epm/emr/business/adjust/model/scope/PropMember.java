/*
 * Models a dimension scope entry fixed to one value of a property, identified by the property id
 * and the id of that value, flagged as applicable or as an exception. Members carrying that value
 * are resolved from the dimension's property cache within the caller's view. Display text names
 * both the property and the value, each shaped by the display type. Selection data carries the
 * dimension, property and value ids, and the exclude flag.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

public class PropMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private final ApplyTypeEnum applyType;
    private final long propId;
    private final long memberId;

    public PropMember(long propId, long memberId) {
        // Defaults the apply type to APPLICABLE.
        this(propId, memberId, ApplyTypeEnum.APPLICABLE);
    }

    public PropMember(long propId, long memberId, ApplyTypeEnum applyType) {
        this.propId = propId;
        this.memberId = memberId;
        this.applyType = applyType;
    }


    @Override
    public ApplyTypeEnum getApplyType() {
        return applyType;
    }

    @Override
    public Map<Long, MemberBean> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition) {
        // The value id is passed to the cache as a string; the matching members are keyed by id,
        // and a later duplicate id wins.
        return (Map) EpbsPropCacheHelper.get(ds.getModelId(), ds.getDimensionId())
                .getMembers(this.getPropId(), String.valueOf(this.memberId),filterCondition.getViewId()).stream()
                .collect(Collectors.toMap(BaseBean::getId, p -> p, (p1, p2) -> p2));
    }


    @Override
    public String toPlantString(DimensionVersionScope ds, ShowTypeEnum showType) {
        PropBean propBean = EpbsPropCacheHelper.get(ds.getModelId(), ds.getDimensionId()).getProp(getPropId());
        // Each failed lookup returns its own marker text rather than an exception, so a missing
        // property and a missing value can be told apart.
        if (propBean == null) {
            return "prop not found";
        }
        IPropValue iPropValue = propBean.getPropValue(this.getMemberId());
        if(iPropValue == null) {
            return "propValue not found";
        }
        // Format is apply-type name, property text, a colon, then value text, each text shaped by
        // showType.
        return getApplyType().getNameString() + AdjustCommonUtil.getShowText(showType, propBean.getNumber(),propBean.getNameString()) + ":" + AdjustCommonUtil.getShowText(showType, iPropValue.getNumber(),iPropValue.getNameString());
    }

    @Override
    public SelectedData getSelectRange(DimensionVersionScope ds) {
        SelectedData selectRange = new SelectedData(ds.getDimensionId(), this.getPropId(), this.getMemberId());
        // Exclude is true only for EXCEPTION; otherwise the selection includes the value.
        selectRange.setExclude(ApplyTypeEnum.EXCEPTION == getApplyType());
        return selectRange;
    }


    public long getPropId() {
        return propId;
    }

    public long getMemberId() {
        return memberId;
    }
}

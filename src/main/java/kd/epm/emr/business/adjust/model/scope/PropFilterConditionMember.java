/*
 * Models a dimension scope entry defined by a property and a filter expression over its values,
 * flagged as applicable or as an exception. Members are resolved through the dimension's property
 * cache within the caller's view. Display text joins the apply type, the property and the raw
 * expression. Selection data carries the dimension, the property and the expression, with the
 * exclude flag taken from the apply type.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

public class PropFilterConditionMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private final ApplyTypeEnum applyType;
    private final long propId;
    private final String filterCondition;

    public PropFilterConditionMember(long propId, String filterCondition) {
        // Defaults the apply type to APPLICABLE.
        this(propId, filterCondition, ApplyTypeEnum.APPLICABLE);
    }

    public PropFilterConditionMember(long propId, String filterCondition, ApplyTypeEnum applyType) {
        this.propId = propId;
        this.filterCondition = filterCondition;
        this.applyType = applyType;
    }


    @Override
    public ApplyTypeEnum getApplyType() {
        return applyType;
    }

    @Override
    public Map<Long, MemberBean> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition) {
        // The filterCondition parameter shadows the field, so the view id comes from the parameter
        // while the expression comes from the getter. Members matching the expression are keyed by
        // id, and if two beans share an id the later one wins.
        return (Map) EpbsPropCacheHelper.get(ds.getModelId(), ds.getDimensionId())
                .getMembersByPropValFilter(this.getPropId(),filterCondition.getViewId(), this.getFilterCondition()).stream()
                .collect(Collectors.toMap(BaseBean::getId, p -> p, (p1, p2) -> p2));
    }


    @Override
    public String toPlantString(DimensionVersionScope ds, ShowTypeEnum showType) {
        PropBean propBean = EpbsPropCacheHelper.get(ds.getModelId(), ds.getDimensionId()).getProp(getPropId());
        // Returns a fixed marker text instead of throwing when the property id is unknown in this
        // dimension.
        if (propBean == null) {
            return "prop not found";
        }
        // Format is apply-type name, property text shaped by showType, a colon, then the
        // expression as stored.
        return getApplyType().getNameString() + AdjustCommonUtil.getShowText(showType, propBean.getNumber(),propBean.getNameString()) + ":" + getFilterCondition();
    }

    @Override
    public SelectedData getSelectRange(DimensionVersionScope ds) {
        // Member id is 0 here; the expression travels through setFilterCondition, and exclude is
        // true only for EXCEPTION.
        SelectedData selectRange = new SelectedData(ds.getDimensionId(), this.getPropId(), 0L);
        selectRange.setFilterCondition(this.getFilterCondition());
        selectRange.setExclude(ApplyTypeEnum.EXCEPTION == getApplyType());
        return selectRange;
    }

    public long getPropId() {
        return propId;
    }


    public String getFilterCondition() {
        return filterCondition;
    }
}

/*
 * Scope entry that selects one member and a range around it in a dimension, marked as applicable
 * or as an exception. The model and dimension come from the DimensionVersionScope passed into each
 * method. resolveItems reads the range from the member cache. For entity dimensions, when the
 * filter carries an org-structure parameter, it keeps only members valid in that version.
 * toPlantString builds display text, and getSelectRange converts the entry for the member
 * selector.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DimensionMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private final ApplyTypeEnum applyType;

    private final long memberId;

    private final int scope;

    /**
     * Without an apply type the entry counts as APPLICABLE.
     */
    public DimensionMember(long memberId, int scope) {
        this(memberId, scope, ApplyTypeEnum.APPLICABLE);
    }

    public DimensionMember(long memberId, int scope, ApplyTypeEnum applyType) {
        this.applyType = applyType;
        this.memberId = memberId;
        this.scope = scope;
    }

    @Override
    public ApplyTypeEnum getApplyType() {
        return applyType;
    }

    @Override
    public Map<Long, MemberBean> resolveItems(DimensionVersionScope ds, FilterCondition filterCondition) {
        // The stored int scope is turned into a RangeEnum to pick which members around memberId
        // are returned.
        List<MemberBean> scopeList = EpbsMemberCacheHelper.get(ds.getModelId(), ds.getDimensionId())
                .getMembers(getMemberId(), RangeEnum.getRangeByVal(getScope()));

        // Members are keyed by id; if an id repeats, the later bean wins.
        Map<Long, MemberBean> memberMap = scopeList.stream()
                .collect(Collectors.toMap(BaseBean::getId, p -> p, (p1, p2) -> p2));

        DimensionBean dimension = EpbsModelCacheHelper.get(ds.getModelId()).getDimensionById(ds.getDimensionId());
        // Only a dimension that is found, has a type and is of Entity type gets version filtering;
        // every other dimension returns the full range.
        if (dimension != null && dimension.getDimType() != null
                && dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Entity) {
            // DimensionVersionScope passes an empty condition in place of null, so this call is
            // reached with a non-null condition there.
            if (filterCondition.getOrgStructParam() != null) {
                // 维度版本作用域
                memberMap.keySet().retainAll(EntityVersioningUtil
                        .filterEntityByVersion(filterCondition.getOrgStructParam(), memberMap.keySet()));
            }
        }
        return memberMap;
    }

    @Override
    public String toPlantString(DimensionVersionScope ds, ShowTypeEnum showType) {
        MemberBean memberBean = EpbsMemberCacheHelper.get(ds.getModelId(), ds.getDimensionId()).getMember(getMemberId());
        // An unknown member yields fixed text instead of an exception, so joined scope text still
        // builds.
        if (memberBean == null) {
            return "member not found";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.getApplyType().getNameString());
        sb.append(AdjustCommonUtil.getShowText(showType, memberBean.getNumber(), memberBean.getNameString()));
        // For scope values other than 0 and 10, the text gets the localized "的" followed by the
        // range name.
        if (this.getScope() != 0 && this.getScope() != 10) {
            sb.append(ResManager.loadKDString("的", "DimensionMember_1", "epm-emr-business"))
                    .append(RangeEnum.getRangeByVal(getScope()).getName());
        }
        return sb.toString();
    }

    @Override
    public SelectedData getSelectRange(DimensionVersionScope ds) {
        SelectedData selectRange = new SelectedData(ds.getDimensionId(), this.getMemberId(), this.getScope());
        // exclude is true only for EXCEPTION entries.
        selectRange.setExclude(ApplyTypeEnum.EXCEPTION == this.getApplyType());
        return selectRange;
    }

    public long getMemberId() {
        return memberId;
    }

    public int getScope() {
        return scope;
    }
}

// Stand-in for the host platform: a member (or a property value) with a range, resolved to the members it covers through the
// member and property caches.
package kd.epm.epbs.common.member.range;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.range.strategy.SimpleItem;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

public class MemberRangeItem {
    private final Long modelId;
    private final String dimNum;
    private final String viewNum;
    private final Long viewId;
    private Long memberId;
    private final RangeEnum rangeEnum;
    private String propNum;
    private String filterCondition;
    private Long propValueId;
    private List<SimpleItem> items;

    public MemberRangeItem(Long modelId, String dimNum, Long viewId, Long memberId, RangeEnum range, boolean withPerm) {
        this.modelId = modelId;
        this.dimNum = dimNum;
        this.viewId = viewId;
        ViewBean v = EpbsModelCacheHelper.get(modelId).getViewById(viewId);
        this.viewNum = v == null ? null : v.getNumber();
        this.memberId = memberId;
        this.rangeEnum = range;
    }

    public MemberRangeItem(Long modelId, Long dimId, Long viewId, Long memberId, RangeEnum range, boolean withPerm) {
        this(modelId, EpbsModelCacheHelper.get(modelId).getDimensionById(dimId).getNumber(), viewId, memberId, range,
                withPerm);
    }

    public MemberRangeItem(Long modelId, String dimNum, String viewNum, String memberNumber, RangeEnum range,
            boolean withPerm) {
        this.modelId = modelId;
        this.dimNum = dimNum;
        this.viewNum = viewNum;
        ViewBean v = EpbsModelCacheHelper.get(modelId).getView(dimNum, viewNum);
        this.viewId = v == null ? null : v.getId();
        MemberBean m = EpbsMemberCacheHelper.get(modelId, dimNum).getMember(viewNum, memberNumber);
        this.memberId = m == null ? 0L : m.getId();
        this.rangeEnum = range;
    }

    /** A property-value range: the members of the view that carry the value (any value when it is null). */
    public MemberRangeItem(Long modelId, String dimNum, String viewNum, String propNum, String propValueNumber,
            RangeEnum range, String filterCondition, Long propValueId, boolean withPerm) {
        this(modelId, dimNum, viewNum, (String) null, range, withPerm);
        this.propNum = propNum;
        this.filterCondition = filterCondition;
        PropBean prop = EpbsPropCacheHelper.get(modelId, dimNum).getProp(propNum);
        IPropValue pv = prop == null || propValueNumber == null ? null : prop.getPropValue(propValueNumber);
        this.propValueId = pv != null ? pv.getId() : propValueId;
        this.memberId = this.propValueId;
    }

    private List<SimpleItem> items() {
        if (items == null) {
            items = new ArrayList<>();
            EpbsMemberCache mc = EpbsMemberCacheHelper.get(modelId, dimNum);
            List<MemberBean> members;
            if (isCustom()) {
                PropBean prop = EpbsPropCacheHelper.get(modelId, dimNum).getProp(propNum);
                members = new ArrayList<>();
                if (prop != null) {
                    for (java.util.Map.Entry<Long, Long> e : prop.getMemberValues().entrySet()) {
                        MemberBean m = mc.getMember(e.getKey());
                        boolean valueOk = propValueId == null || propValueId == 0L || propValueId.equals(e.getValue());
                        if (m != null && valueOk && (viewId == null || viewId.equals(m.getViewId()))) {
                            members.add(m);
                        }
                    }
                }
            } else {
                members = mc.getMembers(memberId, rangeEnum);
            }
            for (MemberBean m : members) {
                items.add(new SimpleItem(m.getId(), m.getNumber()));
            }
        }
        return items;
    }

    public void matchItems(Consumer<SimpleItem> consumer) {
        items().forEach(consumer);
    }

    public Set<String> getMemberNums() {
        Set<String> nums = new LinkedHashSet<>();
        for (SimpleItem i : items()) {
            nums.add(i.getNumber());
        }
        return nums;
    }

    public boolean isMatch(Long id) {
        for (SimpleItem i : items()) {
            if (i.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Filter on the member entity's ids that the range covers. */
    public QFilter buildFilterByScope() {
        List<Long> ids = new ArrayList<>();
        for (SimpleItem i : items()) {
            ids.add(i.getId());
        }
        return new QFilter("id", "in", ids);
    }

    /** A property-value range rather than a member range. */
    public boolean isCustom() {
        return propNum != null;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getViewNum() {
        return viewNum;
    }

    public Long getMemberId() {
        return memberId;
    }

    public RangeEnum getRangeEnum() {
        return rangeEnum;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
        this.items = null;
    }

    /** A key naming the range (model, dimension, view, member or property value, range) plus a suffix. */
    public String genKey(String suffix) {
        return "MemberRangeItem|" + modelId + "|" + dimNum + "|" + viewNum + "|" + propNum + "|" + memberId + "|"
                + (rangeEnum == null ? null : rangeEnum.name()) + "|" + filterCondition + "|" + suffix;
    }
}

/*
 * Member scope for one dimension of a model. It is an ordered list of entries, each of which
 * includes or excludes members. Entries come from selector output or direct calls, and every add
 * path resets the cache key. Resolution groups entries by apply type, unions the members of the
 * applicable entries, then removes those of the exception entries, giving ids or numbers. Results
 * and contains checks are memoized in EpbsThreadCache under cachePkId, which is regenerated lazily
 * after any change, so results cached before a change are not reused.
 */
package kd.epm.emr.business.adjust.model.scope;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epdm.common.spread.common.util.StringUtil;

public class DimensionVersionScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stands in when a caller passes null, so resolveItems can read getOrgStructParam directly and
     * the cache key never holds null.
     */
    private static final FilterCondition EMPTY_FILTER_CONDITION = new FilterCondition();

    /**
     * 0 means no key yet; getCachePkId creates one on first use.
     */
    private long cachePkId;

    private final long modelId;

    private final long bizModelId;

    private final long dimensionId;

    /**
     * Insertion order is kept and drives the order of toPlantString and getSelectRangeList.
     */
    private final List<IDimensionMember> dimensionMembers = new ArrayList<>();

    public DimensionVersionScope(long modelId, long bizModelId, long dimensionId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimensionId = dimensionId;
    }

    public void addDimeMemRangeList(List<EpbsSelectedMember> dimMember) {
        if (CollectionUtils.isNotEmpty(dimMember)) {
            // A selector row's exclude flag becomes an EXCEPTION entry, and a row without it
            // becomes APPLICABLE.
            dimMember.forEach(e -> addDimeMemRange(e, e.isExclude() ? ApplyTypeEnum.EXCEPTION : ApplyTypeEnum.APPLICABLE));
        }
    }

    public void addDimeMemRange(EpbsSelectedMember dimMember, ApplyTypeEnum applyType) {
        if (dimMember == null) {
            return;
        }
        // Type "3" and any unlisted type add nothing.
        switch (dimMember.getType()) {
            // 成员
            case "1":
                addDimeMemRange(dimMember.getId().longValue(), dimMember.getScope(), applyType);
                break;
            // 属性
            case "2":
                // A property row with no filter text records the selected id as a property member;
                // otherwise the filter text becomes the entry.
                if(StringUtil.isEmptyString(dimMember.getFilterCondition())) {
                    addDimPropMemRange(dimMember.getPropId(), dimMember.getId(), applyType);
                } else {
                    addDimPropFilterRange(dimMember.getPropId(), dimMember.getFilterCondition(), applyType);
                }
                break;
            case "3":
                break;
            default:
                break;

        }
    }

    public void addDimeMemRange(long memberId, int scope, ApplyTypeEnum applyType) {
        addDimeMemRange(new DimensionMember(memberId, scope, applyType));
    }

    public void addDimPropMemRange(long propId, long memberId, ApplyTypeEnum applyType) {
        addDimeMemRange(new PropMember(propId, memberId, applyType));
    }

    public void addDimPropFilterRange(long propId, String filterCondition, ApplyTypeEnum applyType) {
        addDimeMemRange(new PropFilterConditionMember(propId, filterCondition, applyType));
    }

    /**
     * Each add path ends here, and resetting the key makes the next lookup use a fresh cache
     * entry.
     */
    public void addDimeMemRange(IDimensionMember dimMember) {
        this.dimensionMembers.add(dimMember);
        cachePkId = 0L;
    }

    public boolean containsNum(FilterCondition filterCondition, String memNum) {
        // Cached per key, filter and number; on a miss the whole number set is resolved, and that
        // set is itself cached.
        return EpbsThreadCache.get(getCachePkId(), "containsNum", filterCondition, memNum, () -> {
            return getResolveScopeMemNumSet(filterCondition).contains(memNum);
        });
    }

    public boolean containsId(FilterCondition filterCondition, long memId) {
        return EpbsThreadCache.get(getCachePkId(), "containsId", filterCondition, memId, () -> {
            return getResolveScopeMemIdSet(filterCondition).contains(memId);
        });
    }

    public Set<String> getResolveScopeMemNumSet(FilterCondition filterCondition) {
        FilterCondition filterConditionClone = filterCondition == null ? EMPTY_FILTER_CONDITION : filterCondition;
        return EpbsThreadCache.get(getCachePkId(), "getResolveScopeMemNumSet", filterConditionClone, () -> {
            // Grouped anew on each cache miss from the current entries.
            Map<ApplyTypeEnum, Set<IDimensionMember>> resolveScopeMemMap = getResolveScopeMemMap();
            Set<IDimensionMember> applyMemberScops = resolveScopeMemMap.get(ApplyTypeEnum.APPLICABLE);
            if (CollectionUtils.isNotEmpty(applyMemberScops)) {
                Set<String> applyIds = new HashSet<>(16);
                applyMemberScops
                        .forEach(dimensionMember -> dimensionMember.resolveItems(this, filterConditionClone).forEach((pk, memberBean) -> applyIds.add(memberBean.getNumber()))
                        );
                // Exception entries are resolved only when something was included. For example,
                // applicable members A, B and C with exception B give the numbers of A and C.
                if (!applyIds.isEmpty()) {
                    resolveScopeMemMap.getOrDefault(ApplyTypeEnum.EXCEPTION, Collections.emptySet())
                            .forEach(dimensionMember -> dimensionMember.resolveItems(this, filterConditionClone).forEach((pk, memberBean) -> applyIds.remove(memberBean.getNumber()))
                            );
                }
                return applyIds;
            }
            // A scope with no applicable entries resolves to an empty, immutable set, even if it
            // has exception entries.
            return Collections.emptySet();
        });
    }

    public Set<Long> getResolveScopeMemIdSet(FilterCondition filterCondition) {
        FilterCondition filterConditionClone = filterCondition == null ? EMPTY_FILTER_CONDITION : filterCondition;
        return EpbsThreadCache.get(getCachePkId(), "getResolveScopeMemIdSet", filterConditionClone, () -> {
            Map<ApplyTypeEnum, Set<IDimensionMember>> resolveScopeMemMap = getResolveScopeMemMap();
            Set<IDimensionMember> applyMemberScops = resolveScopeMemMap.get(ApplyTypeEnum.APPLICABLE);
            if (CollectionUtils.isNotEmpty(applyMemberScops)) {
                Set<Long> applyIds = new HashSet<>(16);
                applyMemberScops.forEach(dimensionMember -> applyIds.addAll(
                        dimensionMember.resolveItems(this, filterConditionClone).keySet())
                );
                if (!applyIds.isEmpty()) {
                    resolveScopeMemMap.getOrDefault(ApplyTypeEnum.EXCEPTION, Collections.emptySet())
                            .forEach(dimensionMember -> applyIds.removeAll(dimensionMember.resolveItems(this, filterConditionClone).keySet())
                            );
                }
                return applyIds;
            }
            return Collections.emptySet();
        });
    }

    private Map<ApplyTypeEnum, Set<IDimensionMember>> getResolveScopeMemMap() {
        Map<ApplyTypeEnum, Set<IDimensionMember>> resultMap = new HashMap<>(this.getDimensionMembers().size());
        for (IDimensionMember dimensionMember : this.getDimensionMembers()) {
            resultMap.computeIfAbsent(dimensionMember.getApplyType(), applyTypeKey -> Sets.newHashSet())
                    .add(dimensionMember);
        }
        return resultMap;
    }

    public List<SelectedData> getSelectRangeList() {
        // Produces one SelectedData per entry, in insertion order.
        return this.getDimensionMembers().stream().map(p -> p.getSelectRange(this)).collect(Collectors.toList());
    }

    public String toPlantString() {
        return toPlantString(ShowTypeEnum.NUMNAME);
    }

    public String toPlantString(ShowTypeEnum showType) {
        // Each entry's text is joined with ";".
        StringJoiner sb = new StringJoiner(";");
        this.getDimensionMembers().forEach(dimensionMember -> sb.add(dimensionMember.toPlantString(this, showType)));
        return sb.toString();
    }

    public long getDimensionId() {
        return dimensionId;
    }

    private List<IDimensionMember> getDimensionMembers() {
        return dimensionMembers;
    }

    /**
     * True only when the scope is exactly one applicable DimensionMember with the ONLY range, that
     * is, a single member with no range around it.
     */
    public boolean isNotScope() {
        if (this.getDimensionMembers().size() == 1) {
            IDimensionMember dimensionMember = this.getDimensionMembers().get(0);
            return dimensionMember instanceof DimensionMember && dimensionMember.getApplyType() == ApplyTypeEnum.APPLICABLE
                    && ((DimensionMember) dimensionMember).getScope() == RangeEnum.ONLY.getIndex();
        }
        return false;
    }

    public void clear() {
        this.getDimensionMembers().clear();
        // Resetting the key keeps lookups after clear from returning results cached for the old
        // entries.
        cachePkId = 0L;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getCachePkId() {
        // The key is made on demand, so a scope that is never resolved never draws an id.
        if (cachePkId == 0L) {
            cachePkId = GlobalIdUtil.genGlobalLongId();
        }
        return cachePkId;
    }

    public String toByteSerialized() {
        // The key is not transient, so it is zeroed before writing. The copy then starts with no
        // key, and this instance draws a new one on its next lookup.
        cachePkId = 0L;
        return ObjectSerialUtil.toByteSerialized(this);
    }

    public static DimensionVersionScope deSerializedBytes(String json) {
        // The string must come from toByteSerialized on this class; any other object fails the
        // cast with ClassCastException.
        return (DimensionVersionScope) ObjectSerialUtil.deSerializedBytes(json);
    }
}

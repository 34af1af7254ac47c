/*
 * Holds the scope of a data-lock or unlock request: the model and business model ids, fiscal
 * years, periods, and organisations grouped by entity dimension. addOrgIds looks up each org in
 * the member cache and records its source member in srcOrgMap, which is what the lock service
 * filters on and writes. The setters return this so calls can be chained, and the lock service
 * reads every field through the getters.
 */
package kd.epm.emr.business.datalock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class DataLockDto {
    private Long modelId;
    private Long bizModelId;
    private Collection<Long> fyIds;
    private Collection<Long> periodIds;
    /**
     * One pair for each addOrgIds call, holding the entity dimension id and the org ids exactly as
     * passed, before any share resolution.
     */
    private List<Pair<Long, Collection<Long>>> dim2OrgIds = new ArrayList<>(2);
    private boolean isMerge;
    private Map<Long, MemberBean> srcOrgMap = new HashMap<>(16);


    public DataLockDto(Long modelId, Long bizModelId) {
       this(modelId, bizModelId, false);
    }

    public DataLockDto(Long modelId, Long bizModelId, boolean isMerge) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.isMerge = isMerge;
    }

    public List<Pair<Long, Collection<Long>>> getDim2OrgIds() {
        return dim2OrgIds;
    }

    public DataLockDto setFyIds(Collection<Long> fyIds) {
        this.fyIds = fyIds;
        return this;
    }

    public DataLockDto setPeriodIds(Collection<Long> periodIds) {
        this.periodIds = periodIds;
        return this;
    }

    public DataLockDto addOrgIds(Long entityDimId, Collection<Long> orgIds) {
        this.dim2OrgIds.add(Pair.onePair(entityDimId, orgIds));
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(), entityDimId);
        for (Long orgId : orgIds) {
            MemberBean member = epbsMemberCache.getMember(orgId);

            if (member == null){
                continue;
            }

            // A shared member is keyed by the id of the member it refers to, so two shares of one
            // org collapse into a single entry. Ids the cache does not know are skipped above, but
            // they still remain in dim2OrgIds.
            if (member.isShare()){
                srcOrgMap.put(member.getRefMemberId(), epbsMemberCache.getMember(member.getRefMemberId()));
            }else{
                srcOrgMap.put(orgId, member);
            }
        }
        return this;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Collection<Long> getFyIds() {
        return fyIds;
    }

    public Collection<Long> getPeriodIds() {
        return periodIds;
    }

    public boolean isMerge() {
        return isMerge;
    }

    @Override
    public String toString() {
        return "DataLockDto{" +
                "modelId=" + modelId +
                ", bizModelId=" + bizModelId +
                ", fyIds=" + fyIds +
                ", periodIds=" + periodIds +
                ", orgIds=" + dim2OrgIds +
                ", isMerge=" + isMerge +
                '}';
    }

    public Map<Long, MemberBean> getSrcOrgMap() {
        return srcOrgMap;
    }
}

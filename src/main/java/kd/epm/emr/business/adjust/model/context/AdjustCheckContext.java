/*
 * Check-time context that adds an entity dimension id, a lazily created recompute locker and a set
 * of amount dimension-combination strings to AbstractContext. addPreparedLockKey builds a group id
 * prefix from the cube, the biz model id and the scenario, year and period member numbers, caches
 * that prefix in ThreadCache, appends the caller's group id, and registers the key with the
 * recompute locker.
 */
package kd.epm.emr.business.adjust.model.context;

import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.lock.ApplicationLocker;
import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 调整上下文信息
 *
 */
public class AdjustCheckContext extends AbstractContext {
    private String specialSign;

    //实体维度ID
    private long entityDimId;

    //应用锁
    private ApplicationLocker locker;

    //当前金额维度组合id集合
    private Set<String> dimCombineSet = new HashSet<>(300);

    public AdjustCheckContext(long modelId, long sceneId, long fyId, long periodId, long bizModelId, long entityDimId) {
        super(modelId, sceneId, fyId, periodId);

        // The superclass constructor takes no biz model id, so it is set here; this also clears
        // any cached biz model bean.
        setBizModelId(bizModelId);
        this.entityDimId = entityDimId;
    }


    /**
     * 重算锁
     * @return
     */
    public ApplicationLocker getRecomputeLocker() {
        // Created on first use and then reused, so every prepared key lands in the same locker.
        if (this.locker == null) {
            this.locker = new ApplicationLocker(LockOperTypeEnum.RecomputeLocker);
        }
        return locker;
    }

    /**
     * 添加重算锁KEY
     */
    public void addPreparedLockKey(String groupId, String lockKey) {
        MemberBean sceneMemBean = getSceneMemberBean();
        MemberBean fyMemBean = getFyMemberBean();
        MemberBean periodMemBean = getPeriodMemberBean();
        //此处新建新的groupid
        String cacheKey = "cachekey_" + getBizModelBean().getCube() + "_" + getBizModelBean().getId()
                + "_" + (sceneMemBean == null ? " " : sceneMemBean.getNumber())
                + "_" + (fyMemBean == null ? " " : fyMemBean.getNumber())
                + "_" + (periodMemBean == null ? " " : periodMemBean.getNumber());
        // The prefix is looked up in ThreadCache under cacheKey and built by the supplier when
        // absent. For example, cube "C1", id 5, scenario "S", year "FY" and period "M01" give
        // "C1_5_S_FY_M01", and groupId "g" then yields "C1_5_S_FY_M01_g". A missing member
        // contributes a single space as its segment.
        String newGroupId = ((String) ThreadCache.get(cacheKey,
                () ->
                new StringJoiner("_")
                .add(getBizModelBean().getCube())
                .add(getBizModelBean().getId() + "")
                .add(sceneMemBean == null ? " " : sceneMemBean.getNumber())
                .add(fyMemBean == null ? " " : fyMemBean.getNumber())
                .add(periodMemBean == null ? " " : periodMemBean.getNumber())
                .toString()
                )).concat("_")
                .concat(groupId);
        // The localized message is what the locker reports when this dimension combination is
        // already being recomputed.
        getRecomputeLocker().addPreparedLockKey(newGroupId, lockKey, ResManager.loadKDString("当前维度组合正在数据重算中，请勿操作。", "AdjustCheckContext_1", "epm-emr-business", new Object[0]));

    }




    //====================getter setter======================
    public Set<String> getDimCombineSet() {
        return dimCombineSet;
    }

    public void addDimCombine(String dimcombine) {
        // A null argument swaps in a fresh empty set, dropping every collected combination, and
        // the null itself is then added to that set.
        if (dimcombine == null) {
            this.dimCombineSet = new HashSet<>(16);
        }
        this.dimCombineSet.add(dimcombine);
    }

    public String getSpecialSign() {
        return specialSign;
    }

    public void setSpecialSign(String specialSign) {
        this.specialSign = specialSign;
    }

    public long getEntityDimId() {
        return entityDimId;
    }

    public void setEntityDimId(long entityDimId) {
        this.entityDimId = entityDimId;
    }
}

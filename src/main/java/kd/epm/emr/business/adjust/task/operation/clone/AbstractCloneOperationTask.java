/*
 * A shared base for copy-style adjustment tasks. copyHead turns a source head into a temp-saved
 * head for the context's scenario, year and period. copyEntry copies an entry under that head with
 * remapped ids. resetNewEntityId reassigns an entry's entity, from, route and currency members
 * according to the head's process. The task keeps a source-to-new entry id map and a lazily built
 * org filter across calls, so one instance holds state for one run. copyHead must come before
 * copyEntry, because entries link to the new head's data and read its scenario, year and period.
 */
package kd.epm.emr.business.adjust.task.operation.clone;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.enums.AdjustHeadSourceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 复制/拆分复制 操作公共抽象类
 */
public abstract class AbstractCloneOperationTask extends AbstractBatchLoadOperationTask {

    /**
     * A dotted path read on the head to get its process number, which picks the branch in
     * resetNewEntityId.
     */
    private static final String PROCESS_NUMBER = "process.number";
    /**
     * Entity names for the stubs built by convertDynamicObject for the from, route and currency
     * fields.
     */
    private static final String EMR_STRUCTOFFROM = "emr_structoffrom";
    private static final String EMR_MEMBEROFROUTE = "emr_memberofroute";
    private static final String EMR_MEMBEROFCURRENCY = "emr_memberofcurrency";

    /**
     * Built on first use by getFilterOrgStructParam and then reused for the life of this task,
     * even if the context changes later.
     */
    private FilterOrgStructParam filterOrgStructParam;
    /**
     * Maps a source entry id to a new entry id and is filled by copyEntry for both an entry's own
     * id and its mainentry, so links between copied entries stay consistent whatever the copy
     * order. Example: if entry 101 with mainentry 100 is copied first, 100 gets new id N there,
     * and copying entry 100 later reuses N.
     */
    private final Map<Long, Long> srcAndNewEntryIds = new HashMap<>(16);

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        // The parent's preparation runs first, so the LoadNoFields settings for head and entry
        // override whatever it set.
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.LoadNoFields);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.LoadNoFields);
    }

    /**
     * 复制类操作不需要互斥
     */
    @Override
    protected boolean isNeedMutex() {
        return false;
    }

    /**
     * 复制 公共逻辑
     *
     * @param newElim
     */
    protected IDynamicRow copyHead(IDynamicRow newElim) {
        // All later sets go to the row returned by copy(true), which is what the method returns.
        newElim = newElim.copy(true);
        newElim.set("id", getIdDistributor().getLongId());
        // Creator and modifier are both the current user, and the two times come from separate
        // now() calls.
        newElim.set("creator", convertDynamicObject("bos_user", RequestContext.getOrCreate().getCurrUserId()));
        newElim.set("createtime", TimeServiceHelper.now());
        newElim.set("modifier", convertDynamicObject("bos_user", RequestContext.getOrCreate().getCurrUserId()));
        newElim.set("modifytime", TimeServiceHelper.now());
        // Year, period and scenario come from the context, the copy target, not from the source
        // head; copyEntry later copies them onto entries.
        newElim.set("year", convertDynamicObject("emr_memberofyear", _ctx().getFyId()));
        newElim.set("period", convertDynamicObject("emr_memberofperiod", _ctx().getPeriodId()));
        newElim.set("scenario", convertDynamicObject("emr_memberofscenario", _ctx().getSceneId()));
        // Marks the head as a copy and clears the submit, review and callback data plus spreadjson
        // and data, so the new head starts unsubmitted with status TEMPSAVE.
        newElim.set("ismanualmodified", "0");
        newElim.set("sourcetype", AdjustHeadSourceTypeEnum.COPY.getValue());
        newElim.set("fromsign", " ");
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        newElim.set("spreadjson", null);
        newElim.set("data", null);
        newElim.set("status", AdjustHeadStatusEnum.TEMPSAVE.status());

        return newElim;
    }

    /**
     * 复制分录
     *
     * @param newHeader
     * @param newEntry
     */
    protected IDynamicRow copyEntry(IDynamicRow newHeader, IDynamicRow newEntry) {
        // The new id is taken from the map by the source id before copying, so an id already
        // assigned while this entry was another entry's mainentry is reused.
        long newEntryId = srcAndNewEntryIds.computeIfAbsent(newEntry.getLong("id"),
                (key) -> getIdDistributor().getLongId());
        newEntry = newEntry.copy(true);
        long mainentry;
        // A mainentry is remapped only when IDUtils treats it as non-null; otherwise it keeps the
        // copied value.
        if (IDUtils.isNotNull(mainentry = newEntry.getLong("mainentry"))) {
            newEntry.set("mainentry", srcAndNewEntryIds.computeIfAbsent(mainentry,
                    (key) -> getIdDistributor().getLongId()));
        }
        newEntry.set("id", newEntryId);
        // Links the entry to the new head's data object.
        newEntry.set("adjust", newHeader.getData());
        // The row's scenario, year and period follow the new head (the copy target), as a save fills them.
        for (DimTypeEnum type : new DimTypeEnum[]{DimTypeEnum.Scenario, DimTypeEnum.Year, DimTypeEnum.Period}) {
            // Dimensions absent from the model return null and are skipped. The target field is
            // the converted dimension number, and the value comes from the head field named by the
            // lower-cased enum name, e.g. Period reads the head field period set by copyHead.
            DimensionBean dim = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(), _ctx().getBizModelId(), type);
            if (dim != null) {
                newEntry.set(AdjustDDLServiceHelper.convertFormName(dim.getNumber()), newHeader.get(type.name().toLowerCase()));
            }
        }

        return newEntry;
    }

    /**
     * 重置新分录的主体、穿透及币别
     *
     * @param newHead
     * @param newEntry
     */
    protected void resetNewEntityId(IDynamicRow newHead, IDynamicRow newEntry) {
        // Both rows are required; a null throws IllegalArgumentException before any lookup.
        if (newHead == null || newEntry == null) {
            throw new IllegalArgumentException("newHead or newEntry cannot be null.");
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(_ctx().getModelId())
                .getBizModelById(_ctx().getBizModelId());
        // The subject dimension comes from the head's subjecttype, and its converted number names
        // the entity field on the entry; mergeEntityId is the head's belongsubject.
        SubjectDimensionBean subjectDimension = AdjustMainDimProvider.getSubjectDimById(_ctx().getModelId(),
                _ctx().getBizModelId(), newHead.getBaseDataId("subjecttype"));
        DimensionBean routeDimBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(),
                _ctx().getBizModelId(), DimTypeEnum.Route);
        String entityFieldKey = AdjustDDLServiceHelper.convertFormName(subjectDimension.getNumber());
        long mergeEntityId = newHead.getBaseDataId("belongsubject");

        // There are three cases by process number. A related process maps the old entity to its
        // effective org under the merge node. CADJ puts the merge entity on the entry. Any other
        // process uses the merge entity with the route dimension's none member.
        if (AdjustMainDimProvider.isRelaProcess(newHead.getString(PROCESS_NUMBER))) {
            MemberBean oldEntityBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), newHead.getBaseDataId("subjecttype"))
                    .getMember(newEntry.getBaseDataId(entityFieldKey));
            // If the entry's entity is not a member of the subject dimension, the method returns
            // at once, leaving entity, from, route and currency as copied.
            if (oldEntityBean == null) {
                return;
            }
            // 取变更后对应的组织
            long newEntityId = InvChangeTypeHelper.queryEffectiveOrg(getFilterOrgStructParam(),
                    mergeEntityId, oldEntityBean.getNumber(), false);
            // With no effective org, a warning is logged, the entity, from and route fields are
            // cleared, and the method returns before the currency step.
            if (IDUtils.isNull(newEntityId)) {
                getLogger().addWarningMsg(String.format(
                        ResManager.loadKDString("分录%1$s分组号%2$s序号%3$s的分录主体已被置空，原因为当前合并节点不包含有效的该行组织(%4$s)。",
                                "SpiltCopyOperationTask_5", "epm-emr-business", new Object[0]),
                        newHead.getString("number"), newEntry.getString("groupnum"), newEntry.getString("dseq"),
                        oldEntityBean.getNumber()));
                newEntry.set(entityFieldKey, null);
                setFromDimension(newEntry, subjectDimension, 0L);
                newEntry.set(AdjustDDLServiceHelper.convertFormName(routeDimBean.getNumber()), null);
                return;
            }
            newEntry.set(entityFieldKey, convertDynamicObject("emr_memberofentity", newEntityId));
            setFromDimension(newEntry, subjectDimension, newEntityId);
            // The route is the route member of the merge node's direct child that contains the new
            // entity, or id 0 when there is none.
            newEntry.set(AdjustDDLServiceHelper.convertFormName(routeDimBean.getNumber()),
                    convertDynamicObject(EMR_MEMBEROFROUTE, getEntityRouteId(subjectDimension.getId(), mergeEntityId,
                            newEntityId)));
        } else if ("CADJ".equals(newHead.getString(PROCESS_NUMBER))) {
            // 合并调整 行列同一主体
            newEntry.set(entityFieldKey, convertDynamicObject("emr_memberofentity", mergeEntityId));
            setFromDimension(newEntry, subjectDimension, mergeEntityId);
            // The route is computed with the merge entity as both parent and child.
            newEntry.set(AdjustDDLServiceHelper.convertFormName(routeDimBean.getNumber()),
                    convertDynamicObject(EMR_MEMBEROFROUTE, getEntityRouteId(subjectDimension.getId(), mergeEntityId,
                            mergeEntityId)));
        } else {
            // 合并调整之外
            newEntry.set(entityFieldKey, convertDynamicObject("emr_memberofentity", mergeEntityId));
            setFromDimension(newEntry, subjectDimension, mergeEntityId);
            // The none member is looked up by number; if it is not found, the route field gets a
            // stub with a null id.
            MemberBean routeMemberBean = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean,
                    routeDimBean.getNumber(), routeDimBean.getNoneMemberNumber());
            // 穿透取穿透维的空成员
            newEntry.set(AdjustDDLServiceHelper.convertFormName(routeDimBean.getNumber()),
                    convertDynamicObject(EMR_MEMBEROFROUTE, routeMemberBean == null ? null : routeMemberBean.getId()));
        }

        // Every branch except the two early returns reaches this step. When the head's currency
        // member number is DC, the entry currency becomes the default currency of the merge
        // entity's base member, looked up in the entity dimension, even when a related process
        // moved the entry to another entity.
        DimensionBean currencyDimBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(),
                _ctx().getBizModelId(), DimTypeEnum.Currency);
        // 本币 新的组织默认币别可能变化
        if (currencyDimBean != null) {
            MemberBean currencyBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), currencyDimBean.getId())
                    .getMember(newHead.getBaseDataId("currency"));
            if (currencyBean != null && "DC".equals(currencyBean.getNumber())) {
                newEntry.set(AdjustDDLServiceHelper.convertFormName(currencyDimBean.getNumber()),
                        convertDynamicObject(EMR_MEMBEROFCURRENCY,
                                // 统一由本币切换
                                EpbsMemberCacheHelper.get(_ctx().getModelId(), _ctx().getEntityDimId()).getMember(
                                                mergeEntityId)
                                        .getBaseMemberBean().getDefcurrency()));
            }
        }
    }

    /**
     * Sets the from field only when the subject dimension has a from dimension; entity id 0 from
     * the clearing branch, or any id with no from member, leaves the field null.
     */
    private void setFromDimension(IDynamicRow newEntry, SubjectDimensionBean subjectDimension, long entityId) {
        DimensionBean fromDimension = subjectDimension.getFromDimensionBean();
        if (fromDimension != null) {
            // 取变更后对应的from
            MemberBean fromBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), subjectDimension.getId())
                    .getFromEntityMember(entityId);
            newEntry.set(AdjustDDLServiceHelper.convertFormName(fromDimension.getNumber()),
                    fromBean == null ? null : convertDynamicObject(EMR_STRUCTOFFROM, fromBean.getId()));
        }
    }

    /**
     * 取上级组织下包含该组织的直接下级对应的穿透成员id
     *
     * @param entityDimId
     * @param pId
     * @param entityId
     * @return 穿透成员id，无则为0
     */
    protected long getEntityRouteId(long entityDimId, long pId, long entityId) {
        // Both members are looked up in the same dimension; getParentDirectChild picks the
        // parent's direct child on the path to the entity, and the route member of that child is
        // returned.
        MemberBean pBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), entityDimId).getMember(pId);
        MemberBean detailBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), entityDimId).getMember(entityId);
        MemberBean routeBean = AdjustCommonUtil.getParentDirectChild(pBean, detailBean);
        return routeBean == null ? 0L : EpbsMemberCacheHelper.get(_ctx().getModelId(), entityDimId)
                .getEntityRouteMember(routeBean.getId()).getId();
    }

    protected String buildFromSign(IDynamicRow formHead) {
        // 情景 + 年 + 期间 + 主体类型(归属主体) + 单号
        StringJoiner sj = new StringJoiner(",");
        // Scenario is added only when the context has a scene id, so the sign has four or five
        // comma-joined parts, e.g. S1,Y1,P1,T1(E1),NO1 or, without a scene, Y1,P1,T1(E1),NO1.
        if (IDUtils.isNotNull(_ctx().getSceneId())) {
            sj.add(formHead.getString("scenario.number"));
        }
        sj.add(formHead.getString("year.number"));
        sj.add(formHead.getString("period.number"));
        sj.add(String.format("%s(%s)", formHead.getString("subjecttype.number"),
                formHead.getString("belongsubject.number")));
        sj.add(formHead.getString("number"));
        return sj.toString();
    }

    protected DynamicObject convertDynamicObject(String entityName, Object pkId) {
        // Keyed by the method name, entity name and id in EpbsThreadCache; on a miss the supplier
        // builds a new object of that entity holding only the id.
        return (DynamicObject)EpbsThreadCache.get("convertDynamicObject", entityName, pkId, () -> {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject(entityName);
            entity.set("id", pkId);
            return entity;
        });
    }

    protected FilterOrgStructParam getFilterOrgStructParam() {
        // Built at the first call from the context and the biz model's domain id.
        if (filterOrgStructParam == null) {
            BizModelBean bizModel = EpbsModelCacheHelper.get(_ctx().getModelId())
                    .getBizModelById(_ctx().getBizModelId());
            filterOrgStructParam = new FilterOrgStructParam(_ctx().getModelId(), bizModel.getBizModelDomainId(),
                    _ctx().getEntityDimId(), _ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId());
        }
        return filterOrgStructParam;
    }
}

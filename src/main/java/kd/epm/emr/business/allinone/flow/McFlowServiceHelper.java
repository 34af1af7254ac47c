/*
 * Reads, creates and updates rows of the emr_mergecontrolstatus entity, each holding the merge,
 * calculate and flow status of one organization number, business model and currency number within
 * a model, domain, scenario, year, period, entity dimension and view group. The read paths build a
 * McFlowContext through buildFlowContext, run one query restricted by buildMergeControlFlowQfilter
 * plus a set of organization numbers, and index the rows by
 * "orgnumber#bizmodel.id#currencynumber". buildFlowNode then picks the entity-currency and
 * parent-currency rows out of that index, for the domain level (business model 0) and for each
 * business model in the context. The write paths load matching rows, set status fields and save
 * them. updateParentMergeStatusByCurrencyNum first climbs the organization tree to find the
 * ancestors whose merge status must be reset.
 */
package kd.epm.emr.business.allinone.flow;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.invest.MergeDataSetHelper;
import kd.epm.emr.business.invest.MergeStructHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.allinone.enums.MergeMessage;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.emr.common.invest.MergeDataSourceEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;

import org.apache.commons.lang3.ArrayUtils;

public class McFlowServiceHelper {

    /**
     * Matched case-insensitively in getECPCCurrencyNum, where a parent currency equal to it is
     * replaced by the parent organization's default currency; buildFlowContext stores it when no
     * parent currency is passed in.
     */
    public static final String CURRENCY_DC = "DC";

    /**
     * Fallback currency number used when an organization has no default currency or no parent
     * currency can be resolved; it is then used in flow-map keys and new rows like any real
     * currency number.
     */
    public static final String CURRENCY_NONE = "NONE";

    /**
     * 返回合并流程表的需要查询的字段
     */
    public static Set<String> getAllSelectFields() {
        // Copies the metadata field names into a new set so that the added reference paths do not
        // touch the cached key set; "bizmodel.id" must be present because every flow-map key is
        // built from it.
        Set<String> keySet = new HashSet<>(EntityMetadataCache.getDataEntityType("emr_mergecontrolstatus").getAllFields().keySet());
        keySet.add("flowmodifier.name");
        keySet.add("modifier.name");
        keySet.add("bizmodel.id");
        keySet.add("id");
        return keySet;
    }

    public static McFlow queryMergeFlowTree(McFlowContext context) {
        // Parameters are validated before any cache or query is used.
        context.checkParam();

        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(context.getModelId(), context.getEntityDim().p1);
        MemberBean memberBean = emrMemberCache.getMember(context.getEntityMember().p1);
        // The version filter gets the root and all of its descendants; buildFlowTree later drops
        // every child whose ID is not in the returned set, together with that child's whole
        // subtree.
        FilterOrgStructParam param = new FilterOrgStructParam(context.getModelId(), context.getEntityDim().p1, context.getSceneMemberBean(), (YearMemberBean) context.getFyMemberBean(), context.getPeriodMemberBean());
        List<Long> allOrgIds = memberBean.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toList());
        allOrgIds.add(context.getEntityMember().p1);

        Set<Long> effectOrgSet = EntityVersioningUtil.filterEntityByVersion(param, allOrgIds);

        //获取树形结构关联关系配置
        Table<String, String, Boolean> mergeStructInfoSetting = MergeStructHelper.getMergeStructInfoSetting(context.getModelId(), context.getEntityDim().p1, memberBean.getViewGpId(), context.getScene().p1, context.getYear().p1, context.getPeriod().p1);
        //获取数据来源设置
        Map<String, String> dataSet = MergeDataSetHelper.geAllMergeDs(context.getModelId(), context.getEntityDim().p1, memberBean.getViewGpId(), context.getScene().p1, context.getYear().p1, context.getPeriod().p1);

        // Query scope covers the root and all descendants by number, including organizations that
        // the version filter removes; their rows are loaded but no node is built for them.
        Set<String> allEntityNums = emrMemberCache.getMember(memberBean.getId()).getAllChildren().stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        allEntityNums.add(memberBean.getNumber());

        QFilter qf = buildMergeControlFlowQfilter(context, memberBean.getViewGpId());
        qf.and("orgnumber", "in", allEntityNums);

        // Key example: the domain-level row of organization "A01" in currency "X" becomes
        // "A01#0#X", and for business model 7 it becomes "A01#7#X". When two rows share a key, the
        // first one returned is kept.
        Map<String, DynamicObject> flowMap = QueryServiceHelper.query("emr_mergecontrolstatus", String.join(",", getAllSelectFields()), qf.toArray())
                .stream().collect(Collectors.toMap(k -> String.join("#", k.getString("orgnumber"), k.getString("bizmodel.id"),
                        k.getString("currencynumber")), v -> v, (v1, v2) -> v1));
        return buildFlowTree(context, memberBean, mergeStructInfoSetting, dataSet, flowMap, effectOrgSet);
    }

    /**
     * Returns one flat node per entity ID that the member cache resolves, in the iteration order
     * of the context's entity IDs; IDs without a member are dropped, and an empty ID set yields an
     * empty list.
     */
    public static List<McFlow> queryMergeFlowData(McFlowContext context) {
        List<McFlow> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(context.getEntityIds())) {
            return result;
        }
        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(context.getModelId(), context.getEntityDim().p1);

        List<MemberBean> memberBeanList = context.getEntityIds().stream().map(emrMemberCache::getMember).filter(Objects::nonNull).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(memberBeanList)) {
            // The first member's view group drives the structure settings, the data sources and
            // the query filter for every member in the list.
            Long viewGroupId = memberBeanList.get(0).getViewGpId();
            Table<String, String, Boolean> mergeStructInfoSetting = MergeStructHelper.getMergeStructInfoSetting(context.getModelId(), context.getEntityDim().p1, viewGroupId, context.getScene().p1, context.getYear().p1, context.getPeriod().p1);
            Map<String, String> dataSet = MergeDataSetHelper.geAllMergeDs(context.getModelId(), context.getEntityDim().p1, viewGroupId, context.getScene().p1, context.getYear().p1, context.getPeriod().p1);

            QFilter qf = buildMergeControlFlowQfilter(context, viewGroupId);
            qf.and("orgnumber", "in", memberBeanList.stream().map(BaseBean::getNumber).collect(Collectors.toSet()));

            Map<String, DynamicObject> flowMap = QueryServiceHelper.query("emr_mergecontrolstatus", String.join(",", getAllSelectFields()), qf.toArray())
                    .stream().collect(Collectors.toMap(k -> String.join("#", k.getString("orgnumber"), k.getString("bizmodel.id"),
                            k.getString("currencynumber")), v -> v, (v1, v2) -> v1));
            // Nodes are built without children here, unlike queryMergeFlowTree.
            memberBeanList.forEach(memberBean -> {
                result.add(buildFlowNode(context, memberBean, mergeStructInfoSetting, dataSet, flowMap));
            });
        }
        return result;
    }


    /**
     * 构造流程树形结构
     */
    private static McFlow buildFlowTree(McFlowContext context, MemberBean memberBean, Table<String, String, Boolean> mergeStructInfoSetting,
                                        Map<String, String> dataSet, Map<String, DynamicObject> flowMap, Set<Long> effectOrgSet) {
        // Recursion is one level per tree depth; the root is never checked against effectOrgSet,
        // so it always appears even if its own version filtering excluded it.
        McFlow rootFlowNode = buildFlowNode(context, memberBean, mergeStructInfoSetting, dataSet, flowMap);
        if (memberBean.getChildren() != null) {
            memberBean.getChildren().forEach(child -> {
                if (effectOrgSet.contains(child.getId())) {
                    McFlow childFlowNode = buildFlowTree(context, child, mergeStructInfoSetting, dataSet, flowMap, effectOrgSet);
                    rootFlowNode.addChild(childFlowNode);
                }
            });
        }
        return rootFlowNode;
    }

    /**
     * 构造流程节点数据
     */
    private static McFlow buildFlowNode(McFlowContext ctx, MemberBean memberBean, Table<String, String, Boolean> mergeStructInfoSetting,
                                        Map<String, String> dataSet, Map<String, DynamicObject> flowMap) {
        // The node carries the context's parent currency string and business model ID; for a
        // domain-wide context the business model ID is whatever the context holds when
        // buildFlowContext did not set it.
        McFlow rootFlowNode = new McFlow(memberBean, ctx.getPcCurrency().p2, ctx.getBizModelId());

        rootFlowNode.setMergeDataSource(MergeDataSourceEnum.getValueByIndex(dataSet.get(memberBean.getNumber())));
        MemberBean parent = memberBean.getParent();
        if (parent != null) {
            // The setting is looked up by (parent number, child number), so only an explicit false
            // turns merging off for this link.
            Boolean isMerge = mergeStructInfoSetting.get(parent.getNumber(), memberBean.getNumber());
            //如果没有配置或者配置为true,都是合并
            rootFlowNode.setMergeFlag(isMerge == null || isMerge);
        } else {
            //顶层单位默认都需要合并
            rootFlowNode.setMergeFlag(true);
        }

        //设置本位币流程数据
        Pair<String, String> currencyNumPair = getECPCCurrencyNum(ctx.getPcCurrency().p2, memberBean);
        // Domain-level rows are addressed with business model "0", which matches the 0 added in
        // buildMergeControlFlowQfilter; with EC "X" and PC "Y" for organization "A01", the EC key
        // is "A01#0#X" and the PC key is "A01#0#Y".
        DynamicObject domainECFlowData = flowMap.get(String.join("#", memberBean.getNumber(), "0", currencyNumPair.p1));
        //母币数据
        DynamicObject domainPCFlowData = flowMap.get(String.join("#", memberBean.getNumber(), "0", currencyNumPair.p2));
        //其他币种抛转数据
        List<DynamicObject> allConvertData = flowMap.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(String.join("#",
                        memberBean.getNumber(), "0")) && !String.join("#", memberBean.getNumber(), "0", currencyNumPair.p1).equals(entry.getKey()))
                .map(e -> e.getValue()).collect(Collectors.toList());

        // The convert list holds every row whose key starts with "number#0" except the EC row, so
        // it also holds the PC row when EC and PC differ; when they are equal, the PC lookup
        // returns the same row as the EC lookup.
        rootFlowNode.setDomainFlowDetail(new McFlowDetail(0L, domainECFlowData, domainPCFlowData, currencyNumPair, allConvertData));
        //设置业务模型的流程信息
        ctx.getBizModelList().forEach(bizMoelPair -> {
            // Same lookups as the domain level, using the business model ID as the middle key
            // part; details are added in the order of the context's business model list.
            DynamicObject bizModelECFlowData = flowMap.get(String.join("#", memberBean.getNumber(), bizMoelPair.p1.toString(), currencyNumPair.p1));
            //业务模型母币数据
            DynamicObject bizModelPCFlowData = flowMap.get(String.join("#", memberBean.getNumber(), bizMoelPair.p1.toString(), currencyNumPair.p2));
            //其他币种抛转数据
            List<DynamicObject> allConvertData2 = flowMap.entrySet().stream()
                    .filter(entry -> entry.getKey().startsWith(String.join("#",
                            memberBean.getNumber(), bizMoelPair.p1.toString()))
                            && !String.join("#", memberBean.getNumber(), bizMoelPair.p1.toString(), currencyNumPair.p1).equals(entry.getKey()))
                    .map(e -> e.getValue()).collect(Collectors.toList());
            rootFlowNode.addBizModelFlowDetails(new McFlowDetail(bizMoelPair.p1, bizModelECFlowData, bizModelPCFlowData, currencyNumPair, allConvertData2));
        });
        return rootFlowNode;
    }

    /**
     * 返回 本体币，母币 币种编码信息
     */
    public static Pair<String, String> getECPCCurrencyNum(String pcCurrency, MemberBean memberBean) {
        //本体币
        String ecCurrencyNum = CURRENCY_NONE;
        // EC is the member's default currency number, or NONE when it has none.
        MemberBean defCurrencyBean = memberBean.getDefCurrencyBean();
        if (defCurrencyBean != null) {
            ecCurrencyNum = defCurrencyBean.getNumber();
        }
        //母币
        String pcCurrencyNum = pcCurrency;
        // Examples with the member's default currency "X": a top-level member gives (X, X); a
        // child with pcCurrency "DC" and a parent default of "Y" gives (X, Y); a child with "DC"
        // and a parent without a default gives (X, NONE); a child with an explicit "Q" gives (X,
        // Q).
        if (memberBean.getParent() == null) {
            //如果为顶层单位,则 母币等于本币
            pcCurrencyNum = ecCurrencyNum;
        } else {
            //如果没有传递 母币币种信息，则这里自动获取
            if ((StringUtils.isEmpty(pcCurrency) || CURRENCY_DC.equalsIgnoreCase(pcCurrency))
                    && memberBean.getParent() != null && memberBean.getParent().getDefCurrencyBean() != null) {
                pcCurrencyNum = memberBean.getParent().getDefCurrencyBean().getNumber();
            }
            //母币仍为空或为 DC 时，置为 NONE
            if (StringUtils.isEmpty(pcCurrencyNum) || CURRENCY_DC.equalsIgnoreCase(pcCurrencyNum)) {
                pcCurrencyNum = CURRENCY_NONE;
            }
        }
        // p1 is always the entity currency and p2 the parent currency; callers build flow-map keys
        // and new rows from them in this order.
        return Pair.onePair(ecCurrencyNum, pcCurrencyNum);
    }


    /**
     * Shared filter for every read in this class; the organization restriction is added by each
     * caller.
     */
    private static QFilter buildMergeControlFlowQfilter(McFlowContext context, Long viewGroupId) {
        QFilter qf = new QFilter("model", "=", context.getModelId());
        qf.and("domain", "=", Long.valueOf(context.getDomainId()));
        qf.and("scenario", "=", context.getScene().p1);
        qf.and("year", "=", context.getYear().p1);
        qf.and("period", "=", context.getPeriod().p1);
        qf.and("subjecttype", "=", context.getEntityDim().p1);
        qf.and("viewgroup", "=", viewGroupId);

        // Business model 0 is added so that domain-level rows come back in the same query; because
        // this is a set, the 0 pair that batchInitMcStatus puts into the list does not repeat.
        Set<Long> bizModelIds = context.getBizModelList().stream().map(p -> p.p1).collect(Collectors.toSet());
        bizModelIds.add(0L);
        qf.and("bizmodel", "in", bizModelIds);
        return qf;
    }


    /**
     * 修改合并状态
     */
    public static void batchUpdateMergeStatus(Long modelId, Long domainId, Long scenarioId, Long yearId, Long periodId,
                                              Long entityDimId, Long viewGroupId, Collection<String> orgNums) {
        // Unlike the read filter, there is no business model or currency condition, so rows of
        // every business model and currency of the listed organizations are matched.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("domain", "=", domainId);
        qf.and("scenario", "=", scenarioId);
        qf.and("year", "=", yearId);
        qf.and("period", "=", periodId);
        qf.and("subjecttype", "=", entityDimId);
        qf.and("viewgroup", "=", viewGroupId);
        qf.and("orgnumber", "in", orgNums);
        // Rows whose flow status is "C" are left unchanged.
        qf.and("flowstatus", "!=", "C");

        // Only the mergestatus field is loaded, because it is the only field that is written back.
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("emr_mergecontrolstatus", "mergestatus", qf.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        for (DynamicObject dyn : mergeObjs) {
            dyn.set("mergestatus", "B");
        }
        SaveServiceHelper.update(mergeObjs);
    }

    /**
     * 根据币种修改合并计算状态
     */
    public static void batchUpdateCalculateStatus(Long modelId, Long domainId, Long scenarioId, Long yearId, Long periodId,
                                                  Long entityDimId, String currencyNum, Collection<String> orgNums) {
        // This filter restricts by currency but not by view group or business model, so the listed
        // organizations in every view group of the dimension are matched for that currency.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("domain", "=", domainId);
        qf.and("scenario", "=", scenarioId);
        qf.and("year", "=", yearId);
        qf.and("period", "=", periodId);
        qf.and("subjecttype", "=", entityDimId);
        qf.and("currencynumber", "=", currencyNum);
        qf.and("orgnumber", "in", orgNums);
        qf.and("flowstatus", "!=", "C");

        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("emr_mergecontrolstatus", "mergestatus,calculatestatus", qf.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        // Both statuses are set together for each matched row, and all rows are saved in one
        // update call.
        for (DynamicObject dyn : mergeObjs) {
            dyn.set("mergestatus", "B");
            dyn.set("calculatestatus", "B");
        }
        SaveServiceHelper.update(mergeObjs);
    }


    /**
     * Resets the merge status of the ancestors that the given organization feeds into for the
     * given currency, across every shared copy of the organization in the domain's dimension
     * views. Rows are updated only in the organization's own view group, inside one transaction.
     */
    public static void updateParentMergeStatusByCurrencyNum(Long modelId, Long domainId, Long scenarioId, Long yearId, Long periodId,
                                                            Long entityDimId, MemberBean orgBean, String currencyNumber) {
        //是否计算的是本位币
        boolean isEc = true;
        // If the organization has no default currency, isEc stays true and currencyNumber is left
        // as passed.
        MemberBean curMemberBean = orgBean.getDefCurrencyBean();
        if (curMemberBean != null) {
            if (null == currencyNumber) {
                //如果币种为空,则是本位币状态
                currencyNumber = curMemberBean.getNumber();
            } else {
                // Example: with default currency "X", currency "Y" gives isEc false, and "X" gives
                // true.
                isEc = curMemberBean.getNumber().equals(currencyNumber);
            }
        }

        BizModelDomainBean domainBean = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(domainId);
        domainBean.getDimViewIds(entityDimId);
        //需要变更的共享组织ID
        Set<Long> changeShareOrgIds = new HashSet<>(16);
        // Each dimension view may hold a shared node with the same number; each node found is a
        // separate starting point for the ancestor search.
        for (Long viewId : domainBean.getDimViewIds(entityDimId)) {
            //所有共享组织
            MemberBean shareNode = EpbsMemberCacheHelper.get(modelId, entityDimId).getMember(viewId, orgBean.getNumber());
            // For the entity currency every shared node counts. For another currency, a node
            // counts only if it has a parent and that parent has no default currency or has that
            // currency. Example: for "Y", a copy under a "Y" parent counts, while a copy under an
            // "X" parent or a top-level copy does not.
            if (shareNode != null &&
                    (isEc ||
                            (shareNode.getParent() != null &&
                                    (shareNode.getParent().getDefCurrencyBean() == null || currencyNumber.equals(shareNode.getParent().getDefCurrencyBean().getNumber()))
                            ))) {
                changeShareOrgIds.add(shareNode.getId());
            }
        }

        //计算会被影响的父组织id
        Set<Long> allChangeParentOrgIds = findParentOrgIdsForIsMergeAndCSTE(modelId, entityDimId, orgBean.getViewGpId(), scenarioId, yearId, periodId, changeShareOrgIds);

        //改变对应的母组织的 合并状态为 B 未计算
        if (!allChangeParentOrgIds.isEmpty()) {
            // Ancestor IDs are turned into numbers before the update, so shared copies with the
            // same number become one filter entry.
            PlatUtil.executeWithTX(tx ->
                    batchUpdateMergeStatus(modelId, domainId, scenarioId, yearId, periodId, entityDimId,
                            orgBean.getViewGpId(), getOrgNumber4Id(modelId, entityDimId, allChangeParentOrgIds)));
        }
    }

    /**
     * Resolves each ID through the EPBS member cache; distinct IDs that share a number produce a
     * single entry.
     */
    private static Set<String> getOrgNumber4Id(Long modelId, Long entityDimId, Collection<Long> orgIds) {
        Set<String> orgNumbers = new HashSet<>(orgIds.size());
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, entityDimId);
        for (Long orgId : orgIds) {
            MemberBean orgNode = memberCache.getMember(orgId);
            String orgNumber = orgNode.getNumber();
            orgNumbers.add(orgNumber);
        }
        return orgNumbers;
    }


    /**
     * 查找【合并】标志 为 true 所有上级
     */
    public static Set<Long> findParentOrgIdsForIsMergeAndCSTE(Long modelId, Long entityDimId, Long viewGpId, Long scenarioId, Long yearId, Long periodId, Set<Long> orgIdSet) {
        // Empty or null input gives an empty result without loading the cache or the settings.
        Set<Long> partMergeOrgIdSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return partMergeOrgIdSet;
        }
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, entityDimId);
        // The merge settings are loaded once and reused for every level of every walk.
        Table<String, String, Boolean> isMergeMap = MergeStructHelper.getMergeStructInfoSetting(modelId, entityDimId, viewGpId, scenarioId, yearId, periodId);
        for (Long tempOrgId : orgIdSet) {
            MemberBean orgNode = memberCache.getMember(tempOrgId);
            // Only ancestors are collected, never the starting organizations themselves; an
            // ancestor reached from several starting organizations is stored once.
            initParentOrgs(orgNode, partMergeOrgIdSet, modelId, scenarioId, yearId, periodId, isMergeMap);
        }
        return partMergeOrgIdSet;
    }

    /**
     * Climbs from orgNode toward the root, adding each parent that this node merges into, and
     * stops at the root, at a CSTE node or at a link configured false. Example chain C→B→A with
     * (B,C) unset and (A,B)=false: starting at C adds B, then stops at the B→A link, so the result
     * is {B}.
     */
    private static void initParentOrgs(MemberBean orgNode, Set<Long> orgIds, Long modelId, Long scenarioId, Long yearId, Long periodId,
                                       Table<String, String, Boolean> isMergeMap) {
        if (null == orgNode) {
            return;
        }
        MemberBean nodeParent = orgNode.getParent();
        if (nodeParent != null) {
            // The data source settings are fetched again at each level, using the node's own
            // dimension and view group, and the node is looked up by its number.
            MergeDataSourceEnum dataSourceEnum = MergeDataSourceEnum.getValueByIndex(MergeDataSetHelper.geAllMergeDs(modelId, orgNode.getDimensionId(),
                    orgNode.getViewGpId(), scenarioId, yearId, periodId).get(orgNode.getNumber()));
            //内部交易组织，则不计算，本身就是来自内部交易，不会影响别人
            if (MergeDataSourceEnum.CSTE == dataSourceEnum) {
                return;
            }

            // The setting is keyed by (parent number, child number), the same way as in
            // buildFlowNode.
            Boolean isMerge = isMergeMap.get(nodeParent.getNumber(), orgNode.getNumber());
            //未配置或为 true 时，对上层会有影响
            if (!Boolean.FALSE.equals(isMerge)) {
                Long nodeParentId = nodeParent.getId();
                orgIds.add(nodeParentId);
                // Recursion depth equals the number of levels climbed; a parent already in the set
                // is still climbed through again.
                initParentOrgs(nodeParent, orgIds, modelId, scenarioId, yearId, periodId, isMergeMap);
            }
        }
    }

    /**
     * Loads rows by primary key, stamps the new flow status with the current user and time, and
     * saves them in one call; an empty load returns without saving.
     */
    public static void batchUpdateFlowStatus(Collection<Long> flowIds, String flowStatus) {
        QFilter qf = new QFilter("id", "in", flowIds);
        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("emr_mergecontrolstatus", "id,flowstatus,flowmodifier,flowmodifytime", qf.toArray());
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }
        // A single timestamp is shared by all rows of the batch.
        Date now = TimeServiceHelper.now();
        for (DynamicObject dyn : mergeObjs) {
            dyn.set("flowstatus", flowStatus);
            dyn.set("flowmodifier", RequestContext.get().getCurrUserId());
            dyn.set("flowmodifytime", now);
        }
        SaveServiceHelper.update(mergeObjs);
    }

    /**
     * The first entity ID only fills the context's entity member; an empty entityIds set makes
     * iterator().next() throw NoSuchElementException. The result is keyed by entity member ID, and
     * entities the cache cannot resolve are absent.
     */
    public static Map<Long, McFlow> batchGetMcStatus(Long modelId, Long domainId, Long bizModelId, Long scenarioId, Long yearId, Long periodId,
                                                     Long entityDimId, Set<Long> entityIds, String pcCurrencyNumber) {
        //构建流程上下文
        McFlowContext flowContext = buildFlowContext(modelId, domainId, bizModelId, scenarioId, yearId, periodId, entityDimId, entityIds.iterator().next(), pcCurrencyNumber);
        flowContext.setEntityIds(entityIds);
        flowContext.checkParam();
        List<McFlow> mcFlows = queryMergeFlowData(flowContext);
        return mcFlows.stream().collect(Collectors.toMap(k -> k.getEntityMember().getId(), v -> v, (v1, v2) -> v1));
    }

    /**
     * 批量初始化合并流程数据
     */
    public static void batchInitMcStatus(Long modelId, Long domainId, Long bizModelId, Long scenarioId, Long yearId, Long periodId,
                                         Long entityDimId, Set<Long> entityIds, String currencyNumber) {
        //构建流程上下文
        McFlowContext context = buildFlowContext(modelId, domainId, bizModelId, scenarioId, yearId, periodId, entityDimId, entityIds.iterator().next(), currencyNumber);
        // Adding business model 0 makes domain-level rows get initialized too: a specific
        // bizModelId gives the list [bizModelId, 0], while 0 gives every business model of the
        // domain plus 0.
        context.getBizModelList().add(Pair.onePair(0L, ""));
        context.setEntityIds(entityIds);
        context.checkParam();

        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(context.getModelId(), context.getEntityDim().p1);

        List<MemberBean> memberBeanList = context.getEntityIds().stream().map(id -> emrMemberCache.getMember(id)).collect(Collectors.toList());
        // As in queryMergeFlowData, the first member's view group is used for the filter and for
        // every new row.
        Long viewGroupId = memberBeanList.get(0).getViewGpId();

        QFilter qf = buildMergeControlFlowQfilter(context, viewGroupId);
        qf.and("orgnumber", "in", memberBeanList.stream().map(BaseBean::getNumber).collect(Collectors.toSet()));

        // Existing rows are indexed with the same key format as the read paths, so a row that
        // already exists is found and not created again.
        Map<String, DynamicObject> flowMap = QueryServiceHelper.query("emr_mergecontrolstatus", String.join(",", getAllSelectFields()), qf.toArray())
                .stream().collect(Collectors.toMap(k -> String.join("#", k.getString("orgnumber"), k.getString("bizmodel.id"),
                        k.getString("currencynumber")), v -> v, (v1, v2) -> v1));

        List<DynamicObject> needSaveFlowDatas = new ArrayList<>(16);
        memberBeanList.forEach(memberBean -> {
            Pair<String, String> currencyNumPair = getECPCCurrencyNum(context.getPcCurrency().p2, memberBean);
            context.getBizModelList().forEach(bizMoelPair -> {
                DynamicObject bizModelECFlowData = flowMap.get(String.join("#", memberBean.getNumber(), bizMoelPair.p1.toString(), currencyNumPair.p1));
                //业务模型母币数据
                DynamicObject bizModelPCFlowData = flowMap.get(String.join("#", memberBean.getNumber(), bizMoelPair.p1.toString(), currencyNumPair.p2));
                // Only missing rows are created: with EC "X" and PC "Y" and no rows for business
                // model 7, two rows are created (currencies X and Y); when EC equals PC only the
                // EC row is created, since the second check needs the currencies to differ.
                if (bizModelECFlowData == null) {
                    needSaveFlowDatas.add(initMcStatusData(context, bizMoelPair.p1, viewGroupId, memberBean.getNumber(), currencyNumPair.p1));
                }

                //不是本位币且不存在的流程数据，需要初始化
                if (bizModelPCFlowData == null && !Objects.equals(currencyNumPair.p1, currencyNumPair.p2)) {
                    needSaveFlowDatas.add(initMcStatusData(context, bizMoelPair.p1, viewGroupId, memberBean.getNumber(), currencyNumPair.p2));
                }
            });
        });
        if (!needSaveFlowDatas.isEmpty()) {
            // All new rows are saved in one call; rows that already existed are not touched.
            SaveServiceHelper.save(needSaveFlowDatas.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 构建数据
     */
    private static DynamicObject initMcStatusData(McFlowContext ctx, Long bizModelId, Long viewGroupId, String entityNumber, String currencyNumber) {
        // Returns an unsaved object; callers save it themselves, either in a batch or after
        // changing further fields.
        Date now = TimeServiceHelper.now();
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_mergecontrolstatus");
        newDynamicObject.set("model", ctx.getModelId());
        newDynamicObject.set("domain", ctx.getDomainId());
        newDynamicObject.set("bizmodel", bizModelId);
        newDynamicObject.set("scenario", ctx.getScene().p1);
        newDynamicObject.set("year", ctx.getYear().p1);
        newDynamicObject.set("period", ctx.getPeriod().p1);
        newDynamicObject.set("subjecttype", ctx.getEntityDim().p1);
        newDynamicObject.set("viewgroup", viewGroupId);

        newDynamicObject.set("orgnumber", entityNumber);
        newDynamicObject.set("currencynumber", currencyNumber);
        // New rows start with all three statuses set to "B", progress 0, no begin or end time, no
        // flow modifier and the current user as modifier.
        newDynamicObject.set("mergestatus", "B");
        newDynamicObject.set("calculatestatus", "B");
        newDynamicObject.set("flowstatus", "B");
        newDynamicObject.set("progressid", 0L);
        newDynamicObject.set("begintime", null);
        newDynamicObject.set("endtime", null);
        newDynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        newDynamicObject.set("modifytime", now);

        newDynamicObject.set("flowmodifier", 0);
        newDynamicObject.set("flowmodifytime", null);
        return newDynamicObject;
    }

    /**
     * Does nothing and returns an empty ResultBox unless at least one status or time field is set.
     * Errors are collected per flow detail, and the details without errors are still saved.
     */
    public static ResultBox updateMcCalculateStatus(Long modelId, Long domainId, Long bizModelId, Long scenarioId,
                                                    Long yearId, Long periodId, Long entityDimId,
                                                    Long entityId, String pcCurrencyNumber, McFlowStatus status) {
        ResultBox resultBox = ResultBox.of();
        if (StringUtils.isNotEmpty(status.mergeStatus) || StringUtils.isNotEmpty(status.ecStatus) || StringUtils.isNotEmpty(status.pcStatus)
                || status.beginTime != null || status.endTime != null) {
            //构建流程上下文
            McFlowContext flowContext = buildFlowContext(modelId, domainId, bizModelId, scenarioId, yearId, periodId, entityDimId, entityId, pcCurrencyNumber);
            flowContext.setEntityIds(Sets.newHashSet(entityId));
            flowContext.checkParam();

            EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, entityDimId);

            MemberBean memberBean = emrMemberCache.getMember(entityId);

            // The flow data is queried for this single entity, so the list has at most one node.
            McFlow mcFlow = queryMergeFlowData(flowContext).get(0);

            List<McFlowDetail> needUpdateList = new ArrayList<>(16);
            // A bizModelId of null or 0 updates the domain-level detail and every business model
            // detail; otherwise only the first business model detail, which buildFlowContext made
            // the single entry for bizModelId.
            if (LongUtil.toLong(bizModelId) == 0L) {
                needUpdateList.add(mcFlow.getDomainFlowDetail());
                needUpdateList.addAll(mcFlow.getBizModelFlowDetails());
            } else {
                needUpdateList.add(mcFlow.getBizModelFlowDetails().get(0));
            }
            // The pair is recomputed from the raw currency argument; an empty value is handled in
            // getECPCCurrencyNum the same way as the "DC" stored in the context, so the result
            // matches the flow lookup.
            Pair<String, String> currencyNumPair = getECPCCurrencyNum(pcCurrencyNumber, memberBean);
            needUpdateList.forEach(mcFlowDetail -> {
                DynamicObject pcDyn = null;
                DynamicObject ecDyn = null;
                // A submitted EC flow blocks only merge and EC status changes; a change of begin
                // or end time alone goes ahead.
                if (StringUtils.isNotEmpty(status.mergeStatus) || StringUtils.isNotEmpty(status.ecStatus) || status.beginTime != null || status.endTime != null) {
                    //本位币流程已提交，状态无法修改
                    if (new McStatus(mcFlowDetail.getEcFlowStatus()).isFlowSubmit() && (StringUtils.isNotEmpty(status.mergeStatus) || StringUtils.isNotEmpty(status.ecStatus))) {
                        resultBox.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), memberBean.getNumber()));
                        // This return leaves only the current detail of the forEach; the other
                        // details are still processed.
                        return;
                    }
                }

                if (StringUtils.isNotEmpty(status.mergeStatus) || StringUtils.isNotEmpty(status.ecStatus) || status.beginTime != null || status.endTime != null) {
                    //如果存在则用原始数据，否则初始化一条
                    if (mcFlowDetail.getEcData() != null) {
                        // The full entity object is loaded by ID because flowMap holds only rows
                        // from a plain query; when no row exists, a new one is built with the EC
                        // currency.
                        ecDyn = BusinessDataServiceHelper.loadSingle(mcFlowDetail.getEcData().getLong("id"), "emr_mergecontrolstatus");
                    } else {
                        ecDyn = initMcStatusData(flowContext, mcFlowDetail.getBizModelId(), memberBean.getViewGpId(), memberBean.getNumber(), currencyNumPair.p1);
                    }

                    if (StringUtils.isNotEmpty(status.mergeStatus)) {
                        ecDyn.set("mergestatus", status.mergeStatus);
                    }
                    if (StringUtils.isNotEmpty(status.ecStatus)) {
                        ecDyn.set("calculatestatus", status.ecStatus);
                    }
                    if (status.beginTime != null) {
                        ecDyn.set("begintime", status.beginTime);
                    }
                    if (status.endTime != null) {
                        ecDyn.set("endtime", status.endTime);
                    }
                    // The modifier and modify time are written on the EC row for every EC change.
                    ecDyn.set("modifier", RequestContext.get().getCurrUserId());
                    ecDyn.set("modifytime", TimeServiceHelper.now());
                    // Each detail's row is saved separately, inside the loop.
                    SaveServiceHelper.save(new DynamicObject[]{ecDyn});
                }

                // Only the PC branch can still run when the EC branch was skipped because only
                // pcStatus was set.
                if (StringUtils.isNotEmpty(status.pcStatus)) {
                    //顶层组织不收集母币
                    if (memberBean.getParent() != null && new McStatus(mcFlowDetail.getPcFlowStatus()).isFlowSubmit()) {
                        resultBox.addError(String.format(MergeMessage.NEED_PCBACK.getText(), memberBean.getNumber(), currencyNumPair.p2));
                        // The EC row of this detail may already be saved at this point; only its
                        // PC update is skipped.
                        return;
                    }
                    // When EC and PC are the same currency and no PC row exists, the EC object
                    // updated in this pass is reused, so it is saved a second time with the PC
                    // calculate status.
                    if (mcFlowDetail.getPcData() != null) {
                        pcDyn = BusinessDataServiceHelper.loadSingle(mcFlowDetail.getPcData().getLong("id"), "emr_mergecontrolstatus");
                    } else if (Objects.equals(currencyNumPair.p1, currencyNumPair.p2) && ecDyn != null) {
                        //如果本位币等于母币，而且合并数据存在，则直接复用
                        pcDyn = ecDyn;
                    } else {
                        pcDyn = initMcStatusData(flowContext, mcFlowDetail.getBizModelId(), memberBean.getViewGpId(), memberBean.getNumber(), currencyNumPair.p2);
                    }
                    //重新计算，清空结束时间
                    if (status.pcStatus.equals("Z") || status.pcStatus.equals("B")) {
                        pcDyn.set("endtime", null);
                    }
                    // The PC calculate status is written to the reused or newly loaded object and
                    // saved immediately.
                    pcDyn.set("calculatestatus", status.pcStatus);
                    SaveServiceHelper.save(new DynamicObject[]{pcDyn});
                }
            });
        }
        return resultBox;
    }

    /**
     * 构建流程上下文
     */
    public static McFlowContext buildFlowContext(Long modelId, Long domainId, Long bizModelId, Long scenarioId,
                                                 Long yearId, Long periodId, Long entityDimId,
                                                 Long entityId, String pcCurrencyNumber) {
        // Only IDs matter in the pairs built here; their names are left blank except for business
        // models loaded from the cache.
        McFlowContext context = new McFlowContext(modelId, domainId);
        List<Pair<Long, String>> bizModels = new ArrayList<>(16);
        // A bizModelId of null or 0 loads every business model of the given domain from the model
        // cache and leaves the context's own business model ID unset; any other value becomes the
        // single entry.
        if (LongUtil.toLong(bizModelId) == 0L) {
            EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
            modelCache.getBizModelMap().values().stream()
                    .filter(bizModel -> domainId.equals(bizModel.getBizModelDomainId()))
                    .forEach(bizModel -> bizModels.add(Pair.onePair(bizModel.getId(), bizModel.getNumber())));
        } else {
            context.setBizModelId(bizModelId);
            bizModels.add(Pair.onePair(bizModelId, ""));
        }
        context.setBizModelList(bizModels);
        context.setScene(Pair.onePair(scenarioId, ""));
        context.setYear(Pair.onePair(yearId, ""));
        context.setPeriod(Pair.onePair(periodId, ""));
        // An empty parent currency is stored as "DC", so getECPCCurrencyNum later resolves it to
        // the parent organization's default currency.
        context.setPcCurrency(Pair.onePair(0L, StringUtils.isEmpty(pcCurrencyNumber) ? CURRENCY_DC : pcCurrencyNumber));
        context.setEntityDim(Pair.onePair(entityDimId, ""));
        context.setEntityMember(Pair.onePair(entityId, ""));
        return context;
    }

}

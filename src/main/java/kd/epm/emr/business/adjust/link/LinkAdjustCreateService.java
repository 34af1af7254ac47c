/*
 * Generates linkage adjustment entries for a set of adjustment documents. createLinkAdjust deletes
 * the generated link entries of unaudited documents in one transaction, loads the documents'
 * details, passes them to buildLinkAdjust and saves the returned entries in a second transaction.
 * buildLinkAdjust groups documents by owning entity number and loads the enabled linkage
 * configurations. For each non-link row whose dynamic-index member has source items, it queues a
 * task. The task matches the row against the items and builds one entry per target item of another
 * group. Tasks run on a shared pool and add to a CopyOnWriteArrayList because they write
 * concurrently.
 */
package kd.epm.emr.business.adjust.link;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkageTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class LinkAdjustCreateService {

    /**
     * Supplies the model, business model, scene, year, period and entity dimension ids used by
     * every query below.
     */
    private final AdjustOperationContext _ctx;

    private final LinkAdjustCreateParam param;

    public LinkAdjustCreateService(AdjustOperationContext ctx, LinkAdjustCreateParam param) {
        this._ctx = ctx;
        this.param = param;
    }

    /**
     * 调整单联动生成
     *
     * @param pkIds 调整单数据包ID集合
     */
    public void createLinkAdjust(Collection<Long> pkIds) {
        // 0.删除已生成的联动数据
        doDeleteLinkAdjust(pkIds);
        
        // Old link rows are already gone before loading, so re-running on the same documents does
        // not stack a second set of generated entries.
        AdjustOperQueryParam queryParam = buildAdjustOperQueryParam();
        
        //1、加载调整明细
        Map<Long, AdjustDataBean<IDynamicRow>> adjustMap = AdjustQueryServiceHelper.loadAdjustDataBeans(queryParam,new ArrayList<>(pkIds));
        // buildLinkAdjust may return an empty list, in which case an empty array is saved.
        List<DynamicObject> toSaveList= buildLinkAdjust(adjustMap.values());
        PlatUtil.executeWithTX(tx->{
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[]{}));
        });
    }

    /**
     * Both header and entries are loaded as DataSetRow so rows can be read through IDynamicRow
     * accessors.
     */
    private AdjustOperQueryParam buildAdjustOperQueryParam() {
        AdjustOperQueryParam operQueryParam = new AdjustOperQueryParam(_ctx.getModelId(), _ctx.getBizModelId());
        operQueryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        operQueryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
        return operQueryParam;
    }

    /**
     * 删除联动数据
     *
     * @param pkIds 调整单数据包ID集合
     */
    public void doDeleteLinkAdjust(Collection<Long> pkIds) {

        // Removes only rows flagged islink = 1 of the given documents that are not audited, so
        // audited documents keep their generated rows and hand-entered rows are never touched.
        PlatUtil.executeWithTX(tx -> {
            QFilter filter = new QFilter("model", "=", _ctx().getModelId());
            filter.and("adjust", "in", pkIds);
            filter.and("adjust.status", "!=", AdjustHeadStatusEnum.AUDIT.status());
            filter.and("islink", "=", "1");

            DeleteServiceHelper.delete(AdjustDDLServiceHelper.queryEntryFormNum(_ctx().getModelId(),
                    _ctx().getBizModelId()), new QFilter[]{filter});
        });

    }

    /**
     * 构建待保存的联动条目数据集合
     *
     * @param adjustList 调整明细集合
     * @return 待保存的联动条目数据集合
     */
    public List<DynamicObject> buildLinkAdjust(Collection<AdjustDataBean<IDynamicRow>> adjustList) {
        // Only enabled linkage configurations take part; the map is keyed by configuration id.
        QFBuilder qfBuilder = new QFBuilder("status", "in", StatusEnum.ENABLE.getCode());
        Map<Long, LinkageConfiguration> linkConfigMap = AdjustLinkMappingHelper.queryLinkMappingConfigByQFBuilder(_ctx().getModelId(),
                _ctx().getBizModelId(), qfBuilder);
        // Documents whose owning entity cannot be resolved fall under the key "".
        Map<String, List<AdjustDataBean<IDynamicRow>>> groupEntriesByOrg = groupEntriesByOrg(adjustList);
        // 联动映射数据
        HashMultimap<String, Long> attributeByOrgNum = AdjustLinkMappingHelper.initAttrLinkMapping(
                _ctx().getModelId(),
                _ctx().getBizModelId(),
                _ctx().getSceneId(),
                _ctx().getFyId(),
                _ctx().getPeriodId(),
                _ctx().getEntityDimId(),
                groupEntriesByOrg.keySet(), linkConfigMap.values());

        //1、联动映射 维度 排除 单据分录主维度 排除年度,会计期间 剩下部分为 动态索引名称
        List<IBizModelDim> toCheckDimList = AdjustLinkMappingHelper.findToCheckDimList(_ctx().getModelId(), _ctx().getBizModelId());
        // Without any dimension to check there is no dynamic index, so nothing is generated.
        if (CollectionUtils.isEmpty(toCheckDimList)) {
            // 无有效维度, 直接跳过
            return Collections.emptyList();
        }
        // remove(0) mutates the helper's list: the first dimension becomes the dynamic index and
        // the rest stay as the dimensions each item is matched on, e.g. [A, B, C] gives index A
        // and checks B and C.
        IBizModelDim dynamicIndex = toCheckDimList.remove(0);
        if (dynamicIndex == null) {
            //无有效维度,直接跳过
            return Collections.emptyList();
        }
        // 动态索引字段
        String dynamicIndexField = AdjustDDLServiceHelper.convertFormName(dynamicIndex.getNumber());

        //2.维度与源/目标联动设置映射字典
        Table<String, Long, List<LinkageItem>> srcDynaDictionary = AdjustLinkMappingHelper.buildDynamicDictionary(dynamicIndex, linkConfigMap.values(), true);

        //3.执行匹配；
        List<DynamicObject> resultList = new CopyOnWriteArrayList<>();
        // One task per qualifying row, built up front and then executed together on the pool.
        List<Runnable> taskList = new ArrayList<>(16);
        groupEntriesByOrg.forEach((orgNum, adjustDataBeanList) -> {
            Set<Long> linkIdsForOrgSet = attributeByOrgNum.get(orgNum);
            // An entity with no mapped linkage skips all of its documents.
            if (CollectionUtil.isEmpty(linkIdsForOrgSet)) {
                // 目标对象无有效联动, 直接跳过
                return;
            }
            for (AdjustDataBean<IDynamicRow> bean : adjustDataBeanList) {
                // Read once per document so each configuration can be checked against the
                // document's process.
                long processId = bean.getHead().getBaseDataId("process");
                for (IDynamicRow rowBean : bean.getEntries()) {
                    // Rows produced by linkage are skipped so generated entries never trigger
                    // further linkage.
                    if (rowBean.getBoolean("islink")) {
                        // 联动的调整项,不会再次参与计算生成联动
                        continue;
                    }
                    // Resolves the row's member on the dynamic index dimension; a missing member
                    // means the row cannot be looked up in the dictionary.
                    MemberBean dynamicDimMemNode = EpbsThreadCache.findMemberBeanById(_ctx().getModelId(),
                            dynamicIndex.getNumber(), rowBean.getBaseDataId(dynamicIndexField));
                    if (dynamicDimMemNode == null) {
                        // 动态索引维度无成员, 不产生联动
                        continue;
                    }
                    // Dictionary row for this member number, mapping configuration id to its
                    // linkage items; empty means no configuration covers the member.
                    Map<Long, List<LinkageItem>> srcLinkMap = srcDynaDictionary.row(dynamicDimMemNode.getNumber());
                    if(srcLinkMap.isEmpty()){
                        continue;
                    }
                    // 产生联动
                    taskList.add((Runnable) () -> {
                        // Counter shared by every configuration of this row and starting at 1, so
                        // a row yielding two entries from one configuration and one from another
                        // numbers them 1, 2, 3 in map iteration order. It is atomic so the lambda
                        // can increment it.
                        AtomicInteger srcLinkCount = new AtomicInteger(1);
                        srcLinkMap.forEach((linkHeadKey, linkItemList) -> {
                            if (linkItemList.isEmpty()) {
                                return;
                            }
                            // A configuration id that is missing from the enabled map, or has no
                            // base info, is skipped.
                            LinkageConfiguration headConfiguration = linkConfigMap.get(linkHeadKey);
                            if (headConfiguration == null || headConfiguration.getBaseInfo() == null) {
                                return;
                            }
                            // 检查联动映射生效程序
                            if (!headConfiguration.getBaseInfo().isApplyProcess(processId)) {
                                return;
                            }

                            // Takes the first item whose scopes fit the row on every remaining
                            // check dimension. The lambda maps a dimension to the row's member
                            // number, or null when the row has none. List order therefore decides
                            // which group counts as the source.
                            Optional<LinkageItem> linkageItemOp = linkItemList.stream().filter(linkageItem ->
                                    AdjustLinkMappingHelper.checkIsMatch(null, linkageItem, toCheckDimList,
                                    dim -> {
                                        MemberBean memberBean = EpbsThreadCache.findMemberBeanById(_ctx().getModelId(),
                                                dim.getNumber(),
                                                rowBean.getBaseDataId(AdjustDDLServiceHelper.convertFormName(dim.getNumber())));
                                        return memberBean == null ? null : memberBean.getNumber();
                                    })).findFirst();

                            // Every target item of the same configuration outside the matched
                            // group yields an entry; e.g. matched group G1 with items G1-TAR,
                            // G2-TAR and G2-SRC produces only one entry, from G2-TAR.
                            if(linkageItemOp.isPresent()){
                                // 检查联动数据源维度 只查询非当前比较的行
                                // 当查询到生效联动项后, 产生联动调整数据
                                String groupNum = linkageItemOp.get().getGroupNum();
                                for (LinkageItem item : headConfiguration.getItemList()) {
                                    if (item.getLinkageType() == AdjustLinkageTypeEnum.TAR && !StringUtils.equals(groupNum, item.getGroupNum())) {
                                        DynamicObject linkDynaEntry = AdjustLinkMappingHelper.buildLinkDynamicEntry(_ctx().getModelId(),
                                                _ctx().getBizModelId(), headConfiguration, item,
                                                rowBean, srcLinkCount.getAndIncrement());
                                        // The helper may return null for an item, which is then
                                        // left out.
                                        if (linkDynaEntry != null) {
                                            resultList.add(linkDynaEntry);
                                        }
                                    }
                                }
                            }
                        });
                    });
                }
            }
        });
        // Runs the collected tasks on the link-creation pool; the list is empty when no row
        // qualified.
        ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_LINK_CREATE_POOLS).batchExecute4Await(taskList);


        // Entry order follows task scheduling, not document or row order.
        return resultList;
    }

    /**
     * 单据按主体编码分组
     *
     * @param adjustList 调整明细集合
     * @return kv = 主体编码 - 调整明细集合
     */
    private Map<String, List<AdjustDataBean<IDynamicRow>>> groupEntriesByOrg(Collection<AdjustDataBean<IDynamicRow>> adjustList) {
        // Groups by the owning entity's member number, looked up through the entity dimension's
        // member cache.
        return adjustList.stream().collect(Collectors.groupingBy(head -> {
            long belongSubjectId = head.getHead().getLong("belongsubject");
            MemberBean belongSubject = EpbsMemberCacheHelper.get(_ctx.getModelId(),_ctx.getEntityDimId()).getMember(belongSubjectId);
            // An unknown entity maps to "", so all such documents share one group.
            return belongSubject==null?"":belongSubject.getNumber();
        }));
    }

    /**
     * Accessor used inside the lambdas in place of the field.
     */
    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    public LinkAdjustCreateParam getParam() {
        return param;
    }

}

/*
 * Splits each adjustment voucher into new copies, one per smallest common parent entity found for
 * its grouped detail rows under a chosen target entity. beforeValidatorData resolves the target
 * entity from a user parameter, checks write permission on it and fills orgScopeTable with its
 * version-effective descendants plus itself. onAddValidators adds permission, currency and process
 * checks, and dispose copies heads and entries per parent node, numbers the heads and saves
 * everything in one transaction. tarEntityBean is set in beforeValidatorData and read by the
 * validator and dispose, so that step must run first.
 */
package kd.epm.emr.business.adjust.task.operation.clone;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AbstractDynaValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class SpiltCopyOperationTask extends AbstractCloneOperationTask {

    /**
     * Key of the user parameter holding the target entity's member ID; when it is absent the
     * lookup uses 0L.
     */
    public static final String TAR_ENTITY = "tarEntity";
    /**
     * Stays null until beforeValidatorData resolves it.
     */
    private MemberBean tarEntityBean;

    /** 行- 编码 列- ID 值- 成员 **/
    private final HashBasedTable<String, Long, MemberBean> orgScopeTable = HashBasedTable.create();

    @Override
    protected void beforeValidatorData(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        super.beforeValidatorData(adjustDataBeans);
        // Looks the target up in the cached members of the entity dimension, so an ID not present
        // there yields null.
        tarEntityBean = EpbsMemberCacheHelper.get(
                _ctx().getModelId(), _ctx().getEntityDimId())
                .getMember(IDUtils.toLong2(getUserDefineParam(TAR_ENTITY, 0L)));
        // Stops the whole operation before any validator runs when no target member is found.
        if (tarEntityBean == null) {
            throw new KDBizException(ResManager.loadKDString("目标主体为空，请检查。", "SpiltCopyOperationTask_1", "epm-emr-business"));
        }
        // 校验目标主体的写入权限
        SubjectDimensionBean subjectDimension = AdjustMainDimProvider.getSubjectDimById(_ctx().getModelId(), _ctx().getBizModelId(), _ctx().getEntityDimId());
        PermContext writePermCtx = new EpbsPermContext(_ctx().getModelId(), DataPermTypeEnum.WRITE);
        // Admins skip the check; everyone else needs write permission on the target ID within the
        // subject dimension named by its number.
        if (!writePermCtx.isAdmin() && !DimPermFactory.getInstance().check(writePermCtx, subjectDimension.getNumber(), tarEntityBean.getId())) {
            throw new KDBizException(ResManager.loadKDString("目标主体无写入权限，请检查。", "SpiltCopyOperationTask_2", "epm-emr-business"));
        }
        // 获取有效的子节点
        List<MemberBean> allChildMembers = tarEntityBean.getAllChildren();
        // Keeps only descendant IDs that the version filter from getFilterOrgStructParam returns;
        // other children are left out of the scope table.
        Set<Long> effectiveOrgs = EntityVersioningUtil
                .filterEntityByVersion(getFilterOrgStructParam(), allChildMembers.stream().map(BaseBean::getId).collect(Collectors.toList()));
        // 有效的范围
        for (MemberBean child : allChildMembers) {
            if (effectiveOrgs.contains(child.getId())) {
                orgScopeTable.put(child.getNumber(), child.getId(), child);
            }
        }
        // The target itself is always put into the scope, bypassing the version filter.
        orgScopeTable.put(tarEntityBean.getNumber(), tarEntityBean.getId(), tarEntityBean);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        // 检查主体权限
        e.addValidator(new AdjustCheckPermValidator(Collections.singleton(_ctx().getEntityDimId())));
        // Checks the source vouchers against the target entity's currency setup and their process.
        e.addValidator(new AbstractDynaValidator() {
            @Override
            public void validate() {
                // Reads the default currency of the target's base member, which may be unset.
                Long tarDefcurrency = tarEntityBean.getBaseMemberBean().getDefcurrency();
                DimensionBean currencyDimBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(), _ctx().getBizModelId(), DimTypeEnum.Currency);
                // 无币别维度或目标主体无默认币别时，不继续校验
                if (currencyDimBean == null || !IDUtils.isNotNull(tarDefcurrency)) {
                    // Returning here skips the process check too, so no voucher is rejected by
                    // this validator when either value is missing.
                    return;
                }
                // 非关联过程（RADJ、CADJ）的分录不支持拆单复制
                ((Map<Long, AdjustDataBean<IDynamicRow>>) getCheckData()).values().forEach(adjustDataBean -> {
                    IDynamicRow header = adjustDataBean.getHead();
                    // Vouchers for which isRelaProcess returns false get an error-level message
                    // keyed by the head's ID.
                    if (!AdjustMainDimProvider.isRelaProcess(header.getString("process.number"))) {
                        addMessage(header.getLong("id"), String.format(ResManager.loadKDString("分录%s不可复制，原因为RADJ和CADJ的分录不支持拆单复制，请检查。", "SpiltCopyOperationTask_3", "epm-emr-business"), header.getString("number")), ErrorLevel.Error);
                    }
                });

            }
        });
    }

    /**
     * Builds all copies in memory first, then numbers and saves them together.
     */
    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        // Sized by the number of source vouchers only as an initial capacity; one voucher can
        // yield several heads.
        List<DynamicObject> needSaveHeads = new ArrayList<>(adjustDataBeans.size());
        List<DynamicObject> needSaveEntries = new ArrayList<>(adjustDataBeans.size());
        // These temporary lists are reused for every group and voucher and must be cleared after
        // each use, or rows would carry over into the next copy.
        List<AdjustDataBean<DynamicObject>> tempBeanList = new ArrayList<>(16);
        List<DynamicObject> tempEntries = new ArrayList<>(16);
        for (AdjustDataBean<IDynamicRow> adjustDataBean : adjustDataBeans.values()) {
            // 仅处理关联过程的分录
            if (AdjustMainDimProvider.isRelaProcess(adjustDataBean.getHead().getString("process.number"))) {
                // Computed once per source voucher and stamped on every copy made from it.
                String fromSign = buildFromSign(adjustDataBean.getHead());
                // 拆单后：最小共同父级节点:分录
                Map<MemberBean, List<IDynamicRow>> cpMap = resolveCommonParentNode(adjustDataBean.getHead(), adjustDataBean.getEntries(), tarEntityBean);
                // 生成新的单据
                cpMap.forEach((cpNode, entrys) -> {
                    // 主表
                    IDynamicRow newHead = copyHead(adjustDataBean.getHead());
                    // 存储新增单据分组主体处理
                    newHead.set("subjecttype", _ctx().getEntityDimId());
                    // Each new voucher belongs to the common parent node of its group rather than
                    // to the source voucher's entity.
                    newHead.set("belongsubject", convertDynamicObject("emr_memberofentity", cpNode.getId()));
                    newHead.set("fromsign", fromSign);

                    // 根据分组后的明细批量复制，头合并
                    for (IDynamicRow newEntry : entrys) {
                        // 明细
                        newEntry = copyEntry(newHead, newEntry);
                        // Runs after copyEntry so the new entry is already tied to the new head.
                        resetNewEntityId(newHead, newEntry);
                        tempEntries.add((DynamicObject) newEntry.getData());
                    }
                    // A parent node with no rows produces no head; the entries are copied into a
                    // new list because tempEntries is cleared right after.
                    if (CollectionUtils.isNotEmpty(tempEntries)) {
                        tempBeanList.add(new AdjustDataBean<>((DynamicObject) newHead.getData(), new ArrayList<>(tempEntries)));
                        tempEntries.clear();
                    }
                });

                // The success count rises once per source voucher, and only if at least one copy
                // was built.
                if (CollectionUtils.isNotEmpty(tempBeanList)) {
                    for (AdjustDataBean<DynamicObject> tempEntry : tempBeanList) {
                        needSaveHeads.add(tempEntry.getHead());
                        needSaveEntries.addAll(tempEntry.getEntries());
                    }
                    tempBeanList.clear();
                    addSuccessCount();
                }
            }
        }
        // Numbers are assigned to the new heads before saving, outside the transaction.
        AdjustCommonServiceHelper.batchSetNumbers("emr_rptadjust", needSaveHeads);
        // Heads are saved before entries inside one transaction; empty lists are skipped.
        PlatUtil.executeWithTX(tx -> {
            if (!needSaveHeads.isEmpty()) {
                SaveServiceHelper.save(needSaveHeads.toArray(new DynamicObject[0]));
            }
            if (!needSaveEntries.isEmpty()) {
                SaveServiceHelper.save(needSaveEntries.toArray(new DynamicObject[0]));
            }
        });

    }

    /**
     * 根据该分录、父子树形结构计算出所有明细行的父节点，并按照父节点分组
     *
     * @param header          分录表头
     * @param adjustEntryList 分录明细行
     * @param mergeOrgNode    所选合并节点
     * @return 最小共同父级节点与其明细行的映射
     */
    private Map<MemberBean, List<IDynamicRow>> resolveCommonParentNode(IDynamicRow header, List<IDynamicRow> adjustEntryList,
                                                                       MemberBean mergeOrgNode) {

        // 最小共同父级 ：明细行
        Map<MemberBean, List<IDynamicRow>> cpMap = new HashMap<>();

        // With no rows the map is empty, so dispose creates nothing for this voucher.
        if (CollectionUtil.isEmpty(adjustEntryList)) {
            return cpMap;
        }

        // 按分组号分组
        Map<String, List<IDynamicRow>> groupByGroupNum = adjustEntryList.stream().collect(Collectors.groupingBy(p -> p.getString("groupnum")));
        // Each groupnum is resolved on its own; groups that reach the same node share one entry of
        // the map.
        groupByGroupNum.forEach((groupNum, entrys) -> {
            // A failure inside one group only drops that group with a warning; the other groups
            // still run.
            try {
                // 寻找最小父节点
                MemberBean commonParentNode = AdjustCommonServiceHelper.resolveCommonParentNode(_ctx().getBizModelId(), getFilterOrgStructParam(), entrys, mergeOrgNode);
                // When no common parent is found, the group is promoted to the selected merge node
                // instead of being dropped.
                if (commonParentNode == null) {
                    getLogger().addWarningMsg(String.format(ResManager.loadKDString("当前分录%1$s（%2$s）分组%3$s最小共同父级解析失败，已自动提升至所选合并节点，原因为 ：部分明细行组织在当前合并节点下无法找到。", "SpiltCopyOperationTask_6", "epm-emr-business"), header.getString("number"), header.getString("name"), groupNum));
                    commonParentNode = mergeOrgNode;
                }
                // 【合并节点的币别】与【原分录币别】不一致的分组，不生成新分录。
                DimensionBean currencyDimBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(), _ctx().getBizModelId(), DimTypeEnum.Currency);
                // The source currency comes from the voucher head; a missing currency member skips
                // the currency check and keeps the group.
                MemberBean currencyBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), currencyDimBean.getId()).getMember(header.getBaseDataId("currency"));
                if (currencyBean != null) {
                    // For the DC currency, the head's own entity is looked up in its subjecttype
                    // dimension and its default currency is used instead.
                    if ("DC".equals(currencyBean.getNumber())) {
                        currencyBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), header.getBaseDataId("subjecttype")).getMember(header.getBaseDataId("belongsubject")).getDefCurrencyBean();
                    }
                    // The comparison is against the merge node's default currency, not the
                    // resolved parent's. For example, a head in a currency other than the merge
                    // node's default drops the group.
                    if (currencyBean != null && !currencyBean.getId().equals(mergeOrgNode.getBaseMemberBean().getDefcurrency())) {
                        getLogger().addWarningMsg(String.format(ResManager.loadKDString("当前分录%1$s（%2$s）分组%3$s最小共同父级解析失败，原因为 ：%4$s。", "SpiltCopyOperationTask_8", "epm-emr-business"), header.getString("number"), header.getString("name"), groupNum, ResManager.loadKDString("计算后最小共同父级和源分录币别不一致，无法进行复制。", "SpiltCopyOperationTask_9", "epm-emr-business")));
                        // Leaves only this group's lambda; the remaining groups are still
                        // processed.
                        return;
                    }
                }
                // Rows of groups that resolve to the same parent are merged, e.g. groups 1 and 2
                // both resolving to node P give one list holding both groups' rows, hence one new
                // voucher.
                cpMap.computeIfAbsent(commonParentNode, a -> Lists.newArrayList()).addAll(entrys);
            } catch (Throwable t) {
                // 解析异常时记录警告，跳过该分组
                getLogger().addWarningMsg(String.format(ResManager.loadKDString("当前分录%1$s（%2$s）分组%3$s最小共同父级解析失败，原因为 ：%4$s。", "SpiltCopyOperationTask_8", "epm-emr-business"), header.getString("number"), header.getString("name"), groupNum, AdjustCommonServiceHelper.toString(t)));
            }
        });

        // Groups skipped by a currency mismatch or an exception are absent from the map.
        return cpMap;
    }

}

/*
 * Copies adjustments to another target entity, given by a user parameter. Before validation it
 * resolves that entity and stops the whole operation if the entity is missing or the user may not
 * write to it. A validator then rejects adjustments that fail the process check or whose currency
 * differs from the target's default currency. Dispose copies the remaining heads and entries,
 * repoints each new head at the target entity, numbers the heads and saves everything in one
 * transaction. The tarEntityBean field is shared by all three steps, so beforeValidatorData must
 * run before the validator and dispose.
 */
package kd.epm.emr.business.adjust.task.operation.clone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

public class SkipCopyOperationTask extends AbstractCloneOperationTask {

    public static final String TAR_ENTITY = "tarEntity";
    /**
     * Set only in beforeValidatorData. It is non-null afterwards, because a missing member throws
     * there.
     */
    private MemberBean tarEntityBean;

    @Override
    protected void beforeValidatorData(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        super.beforeValidatorData(adjustDataBeans);
        // The target id defaults to 0L when the parameter is absent. It is looked up among the
        // members of the context's entity dimension, and a miss stops the operation with a
        // business exception.
        tarEntityBean = EpbsMemberCacheHelper
                .get(_ctx().getModelId(), _ctx().getEntityDimId())
                .getMember(IDUtils.toLong2(getUserDefineParam(TAR_ENTITY, 0L)));
        if (tarEntityBean == null) {
            throw new KDBizException(ResManager.loadKDString("目标主体为空，请检查。",
                    "SkipCopyOperationTask_1", "epm-emr-business", new Object[0]));
        }

        //校验主体维度写权限
        SubjectDimensionBean subjectDimension = AdjustMainDimProvider.
                getSubjectDimById(_ctx().getModelId(), _ctx().getBizModelId(), _ctx().getEntityDimId());
        // Administrators skip the write-permission check on the entity dimension. Everyone else
        // needs write permission on the target member.
        PermContext writePermCtx = new EpbsPermContext(_ctx().getModelId(), DataPermTypeEnum.WRITE);
        if (!writePermCtx.isAdmin() &&
                !DimPermFactory.getInstance().check(writePermCtx, subjectDimension.getNumber(), tarEntityBean.getId())) {
            throw new KDBizException(ResManager.loadKDString("目标主体无写入权限，请检查。",
                    "SkipCopyOperationTask_2", "epm-emr-business", new Object[0]));
        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        // The permission validator is limited to the entity dimension id only.
        e.addValidator(new AdjustCheckPermValidator(Collections.singleton(_ctx().getEntityDimId())));
        e.addValidator(new AbstractDynaValidator() {
            @Override
            public void validate() {
                Long tarDefcurrency = tarEntityBean.getBaseMemberBean().getDefcurrency();
                DimensionBean currencyDimBean = AdjustMainDimProvider.getMainDimByDimType(
                        _ctx().getModelId(), _ctx().getBizModelId(), DimTypeEnum.Currency);
                // If the model has no currency dimension or the target has no default currency, no
                // head is checked at all, including the process check below.
                if (currencyDimBean != null && IDUtils.isNotNull(tarDefcurrency)) {
                    getCheckData().values().forEach(adjustDataBean -> {
                        IDynamicRow header = adjustDataBean.getHead();
                        //RADJ和CADJ的分录不支持跨主体复制
                        if (!AdjustMainDimProvider.isRelaProcess(header.getString("process.number"))) {
                            addMessage(header.getLong("id"),
                                    String.format(ResManager.loadKDString("分录%s不可复制，" +
                                                    "原因为RADJ和CADJ的分录不支持跨主体复制，请检查。",
                                            "SkipCopyOperationTask_3", "epm-emr-business", new Object[0]),
                                            header.getString("number")),
                                    ErrorLevel.Error);
                            return;
                        }
                        //需要对比分录各币种的值，如果为原始币种则对本位币对比
                        MemberBean currencyBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), currencyDimBean.getId())
                                .getMember(header.getBaseDataId("currency"));
                        // If the head's currency is not a member of the currency dimension, no
                        // message is added.
                        if (currencyBean != null) {
                            // For the "DC" member, the comparison uses the default currency of the
                            // head's own entity. That entity is read from the dimension in
                            // subjecttype and the member in belongsubject.
                            if ("DC".equals(currencyBean.getNumber())) {
                                currencyBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), header.getBaseDataId("subjecttype"))
                                        .getMember(header.getBaseDataId("belongsubject"))
                                        .getDefCurrencyBean();
                            }
                            // Example: target default currency id 10 and resolved head currency id
                            // 20 give an error. Equal ids, or no resolved currency, pass.
                            if (currencyBean != null && !tarDefcurrency.equals(currencyBean.getId())) {
                                addMessage(header.getLong("id"),
                                        String.format(ResManager.loadKDString("分录%1$s不可复制，" +
                                                        "原因为目标主体币种与分录%2$s主体币种不一致，请检查。",
                                                "SkipCopyOperationTask_4", "epm-emr-business", new Object[0]),
                                                header.getString("number"), header.getString("number")),
                                        ErrorLevel.Error);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        List<DynamicObject> needSaveHeads = new ArrayList<>(adjustDataBeans.size());
        List<DynamicObject> needSaveEntries = new ArrayList<>(adjustDataBeans.size());
        List<DynamicObject> tempEntries = new ArrayList<>(16);
        for (AdjustDataBean<IDynamicRow> adjustDataBean : adjustDataBeans.values()) {
            IDynamicRow newHead = copyHead(adjustDataBean.getHead());
            // The copy is moved from the source entity to the target: subjecttype becomes the
            // entity dimension and belongsubject becomes the target member.
            newHead.set("subjecttype", _ctx().getEntityDimId());
            newHead.set("belongsubject", convertDynamicObject("emr_memberofentity", tarEntityBean.getId()));
            newHead.set("fromsign", buildFromSign(adjustDataBean.getHead()));
            for (IDynamicRow newEntry : adjustDataBean.getEntries()) {
                newEntry = copyEntry(newHead, newEntry);
                // Unlike the plain copy, the entity id of each entry is always reset here, with no
                // user flag.
                resetNewEntityId(newHead, newEntry);
                tempEntries.add((DynamicObject) newEntry.getData());
            }
            // A head with no copied entries is logged as an error and skipped without being
            // counted.
            if (CollectionUtils.isEmpty(tempEntries)) {
                getLogger().addErrorMsg(String.format(
                        ResManager.loadKDString("分录%s不可复制，原因为当前合并节点不包含有效的分录行。",
                                "SkipCopyOperationTask_5", "epm-emr-business", new Object[0]),
                        adjustDataBean.getHead().getString("number")));
                continue;
            }
            needSaveHeads.add((DynamicObject) newHead.getData());
            needSaveEntries.addAll(tempEntries);
            tempEntries.clear();
            addSuccessCount();
        }

        //生成单据编号
        AdjustCommonServiceHelper.batchSetNumbers("emr_rptadjust", needSaveHeads);

        // Heads and entries are saved in one transaction, heads first, and an empty list is not
        // saved.
        PlatUtil.executeWithTX(tx -> {
            if (!needSaveHeads.isEmpty()) {
                SaveServiceHelper.save(needSaveHeads.toArray(new DynamicObject[0]));
            }
            if (!needSaveEntries.isEmpty()) {
                SaveServiceHelper.save(needSaveEntries.toArray(new DynamicObject[0]));
            }
        });
    }

}

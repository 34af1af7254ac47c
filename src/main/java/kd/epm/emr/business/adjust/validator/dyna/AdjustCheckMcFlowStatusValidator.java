/*
 * Blocks operations on adjustment documents whose entry organization (head field belongsubject) is
 * locked for the context's fiscal year and period, or whose relevant flow is already submitted. It
 * returns early when there is no data or the model has no main process dimension. Before looping,
 * it fetches lock data and flow statuses for all distinct organizations in two batch calls. For
 * each document, a lock produces an error and skips the flow check. Otherwise the process member
 * chooses the flow to check: for processes that allow currency changes, the getPcFlow flow or the
 * conversion flow of the document's currency; for all others, the general flow.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 校验分录组织是否被锁定以及流程是否已提交
 */
public class AdjustCheckMcFlowStatusValidator extends AbstractDynaValidator {

    @Override
    public void validate() {
        if (CollectionUtils.isEmpty(getCheckData().entrySet())) {
            return;
        }
        DimensionBean processDimBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(), _ctx().getBizModelId(), DimTypeEnum.Process);
        if (processDimBean == null) {
            return;
        }
        // The currency dimension may be absent; curBean then stays null and the getPcFlow path is
        // used.
        DimensionBean curDimBean = AdjustMainDimProvider.getMainDimByDimType(_ctx().getModelId(), _ctx().getBizModelId(), DimTypeEnum.Currency);

        BizModelBean bizModel = EpbsModelCacheHelper.get(_ctx().getModelId()).getBizModelById(_ctx().getBizModelId());
        // The set removes duplicate organizations, so each one is queried once. Both batch results
        // are later read per document by this same id.
        Set<Long> orgIds = getCheckData().values().stream().map(checkData -> checkData.getHead().getBaseDataId("belongsubject")).collect(Collectors.toSet());
        DataLockDto param = new DataLockDto(_ctx().getModelId(), bizModel.getBizModelDomainId());
        param.setFyIds(Lists.newArrayList(_ctx().getFyId()));
        param.setPeriodIds(Lists.newArrayList(_ctx().getPeriodId()));
        param.addOrgIds(_ctx().getEntityDimId(), new ArrayList<>(orgIds));
        // One lock query covers every organization, for the single fiscal year and period taken
        // from the context.
        DataLockResult lockResult = DataLockServiceHelper.getLockData(param);

        // Flow statuses for all organizations are fetched in one call and keyed by organization
        // id.
        Map<Long, McFlowStatus> mcFlowStatusMap = McFlowStatus.batchGetMcStatus(_ctx().getModelId(), bizModel.getBizModelDomainId(), _ctx().getBizModelId(), _ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId(),
                _ctx().getEntityDimId(), orgIds);
        for (AdjustDataBean<IDynamicRow> adjustDataBean : getCheckData().values()) {
            MemberBean processBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), processDimBean.getId())
                    .getMember(adjustDataBean.getHead().getBaseDataId("process"));
            // A document whose process member cannot be resolved is skipped and gets no error.
            if (processBean == null) {
                continue;
            }
            MemberBean curBean = curDimBean == null ? null : EpbsMemberCacheHelper.get(_ctx().getModelId(), curDimBean.getId())
                    .getMember(adjustDataBean.getHead().getBaseDataId("currency"));

            // 校验分录组织是否被锁定
            long belongsubject = adjustDataBean.getHead().getBaseDataId("belongsubject");
            // A locked organization gets one error and then continue, so a document never receives
            // both the lock message and a flow message.
            if (lockResult.check(_ctx().getFyId(), _ctx().getPeriodId(), belongsubject)) {
                addMessageAutoJoinHead(adjustDataBean.getHead().getBaseDataId("id"), ResManager.loadKDString("分录组织已经被锁定，无法进行操作。", "AdjustCheckMcFlowStatusValidator_1", "epm-emr-business", new Object[0]), ErrorLevel.Error);
                continue;
            }
            McFlowStatus flowStatus = mcFlowStatusMap.get(belongsubject);
            // 可以改币种的过程
            if (AdjustMainDimProvider.isAccessibleChangeCurrency(processBean.getNumber())) {
                // A missing currency member, or a currency number that isEffectCurencyNumber does
                // not accept, falls back to the flow from getPcFlow.
                if (curBean == null || !AdjustMainDimProvider.isEffectCurencyNumber(curBean.getNumber())) {
                    // 本位币，判断本位币流程
                    if (flowStatus.getPcFlow().isFlowSubmit()) {
                        addMessageAutoJoinHead(adjustDataBean.getHead().getBaseDataId("id"), ResManager.loadKDString("分录组织流程已提交，无法进行操作。", "AdjustCheckMcFlowStatusValidator_2", "epm-emr-business", new Object[0]), ErrorLevel.Error);
                    }
                } else {
                    // 折算本位币，判断具体的折算本位币流程
                    if (flowStatus.getConvert(curBean.getNumber()).isFlowSubmit()) {
                        addMessageAutoJoinHead(adjustDataBean.getHead().getBaseDataId("id"), ResManager.loadKDString("分录组织流程已提交，无法进行操作。", "AdjustCheckMcFlowStatusValidator_2", "epm-emr-business", new Object[0]), ErrorLevel.Error);
                    }
                }
            } else {
                // Processes that cannot change currency are checked only against the flow from
                // getFlow.
                if (flowStatus.getFlow().isFlowSubmit()) {
                    addMessageAutoJoinHead(adjustDataBean.getHead().getBaseDataId("id"), ResManager.loadKDString("分录组织流程已提交，无法进行操作。", "AdjustCheckMcFlowStatusValidator_2", "epm-emr-business", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckMcFlowStatusValidator";
    }
}

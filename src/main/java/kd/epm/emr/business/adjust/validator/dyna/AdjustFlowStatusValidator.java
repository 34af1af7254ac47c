/*
 * Allows each operation only on documents whose head status is in a set chosen by the context's
 * operation type, and adds one error for each document whose status is outside that set. Operation
 * types not listed leave the set empty, which turns the check off.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

/**
 * 校验单据头的流程状态，根据不同的操作类型验证是否可被操作
 */
public class AdjustFlowStatusValidator extends AbstractDynaValidator {
    @Override
    public void validate() {
        // 各操作允许的前置状态
        Set<AdjustHeadStatusEnum> checkStatusEnumSet = new HashSet<>(4);
        // For example, an audit on a document already in AUDIT status fails, because the audit set
        // holds only BACK and SAVE.
        switch (_ctx().getOperTypeEnum()) {
            case AUDITOPERATION:
                // 审核操作只能对退回或者保存的单据执行
                checkStatusEnumSet.add(AdjustHeadStatusEnum.BACK);
                checkStatusEnumSet.add(AdjustHeadStatusEnum.SAVE);
                break;
            case BACKOPERATION:
            case YEARCONTINUEOPERATION:
            case PERIODCONTINUEOPERATION:
                // 退回、年结转、期间结转只能对已审核的单据执行
                checkStatusEnumSet.add(AdjustHeadStatusEnum.AUDIT);
                break;
            case DELETELINK:
            case CREATELINK:
            case SAVEOPERATION:
            case DELETEOPERATION:
                // 增删关联、保存、删除只有保存、退回或者暂存才可以执行
                checkStatusEnumSet.add(AdjustHeadStatusEnum.BACK);
                checkStatusEnumSet.add(AdjustHeadStatusEnum.SAVE);
                checkStatusEnumSet.add(AdjustHeadStatusEnum.TEMPSAVE);
                break;
            default:
                // 其他操作不校验状态
        }
        // The allowed status texts are listed in the message. They come from a HashSet, so their
        // order in the message is not fixed.
        List<String> statusList = checkStatusEnumSet.stream().map(AdjustHeadStatusEnum::text).collect(Collectors.toList());

        for (AdjustDataBean<IDynamicRow> bean : getCheckData().values()) {
            IDynamicRow head = bean.getHead();
            AdjustHeadStatusEnum headStatusEnum = AdjustHeadStatusEnum.getStatusEnumBy(bean.getHead().getString("status"));
            // The empty-set test is what lets unlisted operations pass whatever the head status
            // is.
            if (!checkStatusEnumSet.isEmpty() && !checkStatusEnumSet.contains(headStatusEnum)) {
                addMessageAutoJoinHead(head.getLong("id"),
                        String.format(ResManager.loadKDString("%1$s操作前置状态必须为 %2$s  。"
                                , "AdjustFlowStatusValidator_1", "epm-emr-business", new Object[0]),
                                _ctx().getOperTypeEnum().getName(), statusList), ErrorLevel.Error);
            }
        }
    }

    @Override
    protected String getValidatorKey() {
        return "flowStatus#AdjustFlowStatusValidator";
    }
}

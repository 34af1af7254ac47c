/*
 * Blocks an adjust-entry button action unless the head model's current status is one of the
 * statuses that button allows, and records a single sheet-level error if it is not.
 */
package kd.epm.emr.business.adjust.validator.spread;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;

/**
 * 调整录入-校验流程状态
 *
 */
public class AdjustCheckFlowStatusSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckFlowStatusSpreadValidator(AdjustInformationCollector informationCollector, String itemKey) {
        super(informationCollector, itemKey);
    }

    @Override
    protected void dealValidate() {
        // Item keys not listed here match no case, so no status check runs and no error is added.
        switch (getItemKey()) {
            case "btn_tempsave":
            case "btn_save":
            case "btn_submit":
                // Temporary save, save and submit may run only from saved, temporarily saved or
                // returned status.
                validateStatus(AdjustHeadStatusEnum.SAVE, AdjustHeadStatusEnum.TEMPSAVE, AdjustHeadStatusEnum.BACK);
                break;
            case "btn_back":
                // Sending back is allowed only from audited status, and auditing only from saved
                // or returned status.
                validateStatus(AdjustHeadStatusEnum.AUDIT);
                break;
            case "btn_audit":
                validateStatus(AdjustHeadStatusEnum.SAVE, AdjustHeadStatusEnum.BACK);
                break;
        }
    }

    /**
     * 校验流程状态
     *
     * @param canOpEnum 允许操作的状态
     * @return 当前状态是否允许操作
     */
    private boolean validateStatus(AdjustHeadStatusEnum... canOpEnum) {
        // The head's status is matched with equals against each allowed enum's status() value;
        // when none match, the error names the current status text at row -1.
        if (Arrays.stream(canOpEnum).noneMatch(e -> e.status().equals(getHeadModel().getStatus()))) {
            addErrorMessage(-1, String.format(
                    ResManager.loadKDString("当前分录是%1$s状态,不可执行操作。", "AdjustCheckFlowStatusSpreadValidator_5", "epm-emr-business", new Object[0]),
                    AdjustHeadStatusEnum.getStatusEnumBy(getHeadModel().getStatus()).text()));
            return false;
        }
        return true;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckFlowStatusSpreadValidator";
    }

}

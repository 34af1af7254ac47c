/*
 * Hides or disables controls according to the adjustment's head status. In the button pass, the
 * status picks which buttons to hide and whether the back button is hidden too. In the text and
 * base-data passes it acts only on AUDIT, disabling every control whose map value is 0; other
 * statuses leave those controls untouched.
 */
package kd.epm.emr.business.adjust.controller.manual;

import java.util.Map;

import kd.epm.emr.business.adjust.controller.AbstractNewAdjustStrategy;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.enums.AdjustControlTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;

public class ManualAdjustFlowStatusStrategy extends AbstractNewAdjustStrategy<AdjustManualModel> {

    @Override
    public void check(Map<String, Integer> getPageControls, AdjustControlTypeEnum controlTypeEnum) {
        // 根据单据状态 锁定界面的按钮或者控件
        AdjustManualModel manualModel = _ctx().getData();
        AdjustHeadStatusEnum status = AdjustHeadStatusEnum.getStatusEnumBy(manualModel.getStatus());
        switch (controlTypeEnum) {
            case BTN_CONTROL:
                // TEMPSAVE hides the audit button and then falls through to hiding btn_back. SAVE
                // and BACK hide only btn_back. AUDIT and any other status return early, so
                // btn_back is not hidden for them.
                switch (status) {
                    // 根据单据的状态，隐藏界面上按钮
                    case TEMPSAVE:
                        hideControl("btn_audit");
                        break;
                    case SAVE:
                    case BACK:
                        break;
                    case AUDIT:
                        hideControl("btn_tempsave");
                        hideControl("btn_audit");
                        hideControl("btn_clearlinkage");
                        hideControl("btn_addentry");
                        // The save button is disabled rather than hidden, so it stays on screen
                        // greyed out.
                        disableControl("btn_save");
                        hideControl("btn_group");
                        hideControl("btn_autogroup");
                        hideControl("btn_cleargroup");
                        hideControl("btn_clearallgroup");
                        return;
                    default:
                        return;
                }
                // 暂存、保存、打回状态下隐藏打回按钮
                hideControl("btn_back");
                break;
            case TEXT_CONTROL:
            case BASEDATA_CONTROL:
                if (status == AdjustHeadStatusEnum.AUDIT) {
                    getPageControls.forEach((controlKey, permType) -> {
                        // Only value 0 is disabled. For example, a common-dimension key added with
                        // 0 is disabled on an audited adjustment, while a key with value 1 stays
                        // enabled.
                        if (permType == 0) {
                            disableControl(controlKey);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}

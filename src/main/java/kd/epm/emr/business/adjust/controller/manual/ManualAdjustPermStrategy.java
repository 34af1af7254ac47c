/*
 * Acts only when the context reports no operation permission. In the button pass it hides keys
 * whose value is 0; in every other pass it disables them. With permission granted it adds nothing.
 */
package kd.epm.emr.business.adjust.controller.manual;

import java.util.Map;

import kd.epm.emr.business.adjust.controller.AbstractNewAdjustStrategy;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.enums.AdjustControlTypeEnum;

public class ManualAdjustPermStrategy extends AbstractNewAdjustStrategy<AdjustManualModel> {

    @Override
    public void check(Map<String, Integer> getPageControls, AdjustControlTypeEnum controlTypeEnum) {
        if(!_ctx().hasOperationPerm()){
            if(AdjustControlTypeEnum.BTN_CONTROL == controlTypeEnum){
                // For a map with btn_save at 0 and another key at 1, only btn_save is hidden; keys
                // not at 0 keep their state.
                getPageControls.forEach((controlKey,permType)->{
                    if(permType == 0){
                        hideControl(controlKey);
                    }
                });
            }else{
                getPageControls.forEach((controlKey,permType)->{
                    if(permType == 0){
                        disableControl(controlKey);
                    }
                });
            }
        }
    }
}

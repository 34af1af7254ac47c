/*
 * Hides the link-info text control when the page was not opened as a link page; it adds nothing in
 * the button or base-data passes.
 */
package kd.epm.emr.business.adjust.controller.manual;

import java.util.Map;

import kd.epm.emr.business.adjust.controller.AbstractNewAdjustStrategy;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.enums.AdjustControlTypeEnum;

public class ManualAdjustLinkPageStrategy extends AbstractNewAdjustStrategy<AdjustManualModel> {

    @Override
    public void check(Map<String, Integer> getPageControls, AdjustControlTypeEnum controlTypeEnum) {
        // Unboxing a missing "isLinkPage" property would throw NullPointerException, so the
        // controller stores it before any strategy runs.
        boolean isLinkPage = (boolean) _ctx().getProperty("isLinkPage");
        switch (controlTypeEnum) {
            case TEXT_CONTROL:
                if (!isLinkPage) {
                    hideControl("linkinfo");
                }
                break;
            default:
                break;
        }
    }
}

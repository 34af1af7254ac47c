// Stand-in for the host platform: opens a form in a new tab of the main page.
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenStyleUtil {
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView parentView, String appId) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (appId != null) {
            parameter.setAppId(appId);
        }
        if (parentView != null) {
            parameter.setParentPageId(parentView.getPageId());
        }
    }
}

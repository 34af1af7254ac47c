/*
 * Shows a tip with the Account value from the clicked cell's field value map; when the cell has no
 * Account, the tip reads "account null".
 */
package kd.epm.emr.business.report.rightClick;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.epm.emr.model.CellInfoParameter;
import kd.sdk.epm.emr.report.IReportExtAction;

/** A customer's menu action (configured in report/sheet.json): shows the account of the clicked cell. */
public class ShowCellAction implements IReportExtAction {
    @Override
    public void execute(IFormView formView, IPageCache pageCache, CellInfoParameter parameter) {
        formView.showTipNotification("account " + parameter.getFieldValueMap().get("Account"));
    }
}

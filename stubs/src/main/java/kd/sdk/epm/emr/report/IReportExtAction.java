// Stand-in for the host platform: an extension action run from a report cell's right-click menu.
package kd.sdk.epm.emr.report;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.epm.emr.model.CellInfoParameter;

public interface IReportExtAction {
    void execute(IFormView formView, IPageCache pageCache, CellInfoParameter parameter);
}

/*
 * Bundles what a table operation needs: running parameters, the spread invoker, the analysis
 * sheet, the form plugin, the client view proxy and the spread key.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.spread.SpreadEasyInvoker;

public class TableInput {
    /**
     * 表格运行信息
     */
    private TableRunningParam runningParam;

    private SpreadEasyInvoker invoker;

    private AnalysisSheet sheet;

    private AbstractFormPlugin plugin;

    private IClientViewProxy clientViewProxy;

    private String spreadKey;

    public SpreadEasyInvoker getInvoker() {
        return invoker;
    }

    public void setInvoker(SpreadEasyInvoker invoker) {
        this.invoker = invoker;
    }

    public AnalysisSheet getSheet() {
        return sheet;
    }

    public void setSheet(AnalysisSheet sheet) {
        this.sheet = sheet;
    }

    public TableRunningParam getRunningParam() {
        return runningParam;
    }

    public void setRunningParam(TableRunningParam runningParam) {
        this.runningParam = runningParam;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
        // Takes the client view proxy from the plugin's view at set time, so the plugin must
        // already have a view. A later setClientViewProxy call overrides it, and a later setPlugin
        // call replaces it again.
        this.clientViewProxy = this.plugin.getView().getService(IClientViewProxy.class);
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public IClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    /**
     * Lets a caller supply a proxy directly, without going through a plugin.
     */
    public void setClientViewProxy(IClientViewProxy clientViewProxy) {
        this.clientViewProxy = clientViewProxy;
    }
}

// Stand-in for the host platform: which plug-in is called back, with which action id, when a form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return (plugin == null ? "" : plugin.getClass().getName()) + "#" + actionId;
    }
}

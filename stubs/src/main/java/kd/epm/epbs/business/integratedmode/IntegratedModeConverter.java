// Stand-in for the host platform: turns an integrated-mode flow into the job JSON of the data model engine (the flow itself plus the run's variables and page).
package kd.epm.epbs.business.integratedmode;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.UiData;

public class IntegratedModeConverter {
    /** The flow's last node (nodes are kept in flow order). */
    public static FlowNodeSerialize getLastNode(UiData data) {
        List<FlowNodeSerialize> nodes = data.getFlowNodes();
        return nodes == null || nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public static JSONObject convert(UiData data, Map<String, Object> variables, Integer page) {
        JSONObject job = new JSONObject();
        job.put("flow", JSON.toJSON(data));
        JSONObject vars = new JSONObject();
        if (variables != null) {
            variables.forEach((k, v) -> vars.put(k, String.valueOf(v)));
        }
        job.put("variables", vars);
        job.put("page", page);
        return job;
    }
}

// Stand-in for the host platform: an integration flow as the designer saves it (JSON bean).
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UiData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String ruleId;
    private String app;
    private UiDataModeEnum mode;
    private List<FlowNodeSerialize> flowNodes = new ArrayList<>();
    private List<Map<String, Object>> flowEdges = new ArrayList<>();

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public UiDataModeEnum getMode() {
        return mode;
    }

    public void setMode(UiDataModeEnum mode) {
        this.mode = mode;
    }

    public List<FlowNodeSerialize> getFlowNodes() {
        return flowNodes;
    }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) {
        this.flowNodes = flowNodes;
    }

    public List<Map<String, Object>> getFlowEdges() {
        return flowEdges;
    }

    public void setFlowEdges(List<Map<String, Object>> flowEdges) {
        this.flowEdges = flowEdges;
    }
}

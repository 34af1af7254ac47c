// Stand-in for the host platform: fields of an integrated-mode flow, read from the nodes' table definitions ("table.fields").
package kd.epm.epbs.business.integratedmode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;

public class IntegratedModeUtils {
    /** Field number -> name of the flow's result: the last node's fields, or all nodes' when allNodes. */
    public static Map<String, String> getFields(UiData data, boolean allNodes) {
        Map<String, String> result = new LinkedHashMap<>();
        List<FlowNodeSerialize> nodes = data.getFlowNodes();
        if (nodes == null || nodes.isEmpty()) {
            return result;
        }
        List<FlowNodeSerialize> from = allNodes ? nodes : java.util.Collections.singletonList(IntegratedModeConverter.getLastNode(data));
        for (FlowNodeSerialize node : from) {
            for (TableField f : fieldsOf(node)) {
                String key = f.getAlias() != null && !f.getAlias().isEmpty() ? f.getAlias() : f.getNumber();
                result.put(key, f.getName());
            }
        }
        return result;
    }

    /** The fields a table node hands on. */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<?> edges) {
        return fieldsOf(node);
    }

    static List<TableField> fieldsOf(FlowNodeSerialize node) {
        List<TableField> list = new ArrayList<>();
        JSONObject json = (JSONObject) JSON.toJSON(node);
        JSONObject table = json == null ? null : json.getJSONObject("table");
        JSONArray fields = table == null ? null : table.getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                list.add(fields.getJSONObject(i).toJavaObject(TableField.class));
            }
        }
        return list;
    }
}

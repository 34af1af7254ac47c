/*
 * Holds child actions keyed by their own action sign and builds its instruction by asking each
 * child for its instruction, in insertion order.
 */
package kd.epm.emr.common.adjust.model.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Several actions of one client method sent together; the instruction is the list of the
 * children's instructions.
 */
public class BatchActionModel extends ActionModel {

    private final Map<String, ActionModel> actions = new LinkedHashMap<>(16);

    public BatchActionModel(String actionSign) {
        super(actionSign);
    }

    /**
     * A child whose sign is already present replaces the earlier child, so each sign appears at
     * most once in the batch.
     */
    public void addSingleAction(ActionModel action) {
        actions.put(action.getActionSign(), action);
    }

    public ActionModel searchActionBySign(String sign) {
        return actions.get(sign);
    }

    public RangeActionModel searchRangeActionBySign(String sign) {
        ActionModel action = actions.get(sign);
        // Returns null both when no child has the sign and when the matching child is not a
        // RangeActionModel.
        return action instanceof RangeActionModel ? (RangeActionModel) action : null;
    }

    @Override
    public Object createInstruction() {
        List<Object> list = new ArrayList<>(actions.size());
        for (ActionModel action : actions.values()) {
            list.add(action.createInstruction());
        }
        return list;
    }
}

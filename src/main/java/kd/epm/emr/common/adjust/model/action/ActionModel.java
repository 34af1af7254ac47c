/*
 * Base of the action models: properties are filled through addProperty or setProperties, and each
 * subclass decides in createInstruction how they become the payload.
 */
package kd.epm.emr.common.adjust.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A queued spread client action: the client method (action sign) and its properties. The
 * instruction is what is sent to the client for it.
 */
public abstract class ActionModel {

    private final String actionSign;
    /**
     * A LinkedHashMap keeps insertion order, so properties appear in the instruction in the order
     * they were added. Adding a repeated key overwrites the value but keeps the key's first
     * position.
     */
    protected final Map<String, Object> properties = new LinkedHashMap<>(8);

    protected ActionModel(String actionSign) {
        this.actionSign = actionSign;
    }

    public String getActionSign() {
        return actionSign;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * A null map is ignored; returning this lets calls be chained.
     */
    public ActionModel setProperties(Map<String, Object> props) {
        if (props != null) {
            properties.putAll(props);
        }
        return this;
    }

    public abstract Object createInstruction();
}

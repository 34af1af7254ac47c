// Stand-in for the host platform: a numbering rule: a fixed prefix followed by a 4-digit serial number.
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityId;
    private final String prefix;

    public CodeRuleInfo(String entityId, String prefix) {
        this.entityId = entityId;
        this.prefix = prefix;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getPrefix() {
        return prefix;
    }
}

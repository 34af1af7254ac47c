// Stand-in for the host platform: one segment (logic) of a rule: its script or configuration content and the business model it belongs to.
package kd.epm.epbs.business.rules.api;

import java.io.Serializable;

public class Rule implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long id;
    private final String name;
    private final String content;
    private final Long bizModelId;

    public Rule(long id, String name, String content, Long bizModelId) {
        this.id = id;
        this.name = name;
        this.content = content;
        this.bizModelId = bizModelId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public Long getBizModelId() {
        return bizModelId;
    }
}

/*
 * Plain config that carries a list of ids under the RuleTaskConfig type.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.List;

/**
 * Config of a rule or rule category node: the ids of the rules (or categories) it runs.
 */
public class RuleTaskConfigCommon implements RuleTaskConfig {
    /**
     * Null until set; the list is kept by reference.
     */
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

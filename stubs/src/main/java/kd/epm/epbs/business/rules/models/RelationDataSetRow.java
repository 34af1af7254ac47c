// Stand-in for the host platform: one row of a relational data set seen by a rule script.
package kd.epm.epbs.business.rules.models;

import kd.epm.epbs.business.relation.model.RdRow;

public class RelationDataSetRow {
    private final RdRow row;

    public RelationDataSetRow(RdRow row) {
        this.row = row;
    }

    public RdRow getRow() {
        return row;
    }
}

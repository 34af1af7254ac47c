// Stand-in for the host platform: rows of a relational business model handed to a rule script.
package kd.epm.epbs.business.rules.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.epbs.business.relation.model.RdRow;

public class RelationDataSet implements Iterable<RelationDataSetRow> {
    private final List<RelationDataSetRow> rows = new ArrayList<>();

    public RelationDataSet(List<RdRow> rows) {
        for (RdRow row : rows) {
            this.rows.add(new RelationDataSetRow(row));
        }
    }

    @Override
    public Iterator<RelationDataSetRow> iterator() {
        return rows.iterator();
    }
}

// Stand-in for the host platform: a data-model filter (field, compare type, value) that combines with and/or
// and converts to a QFilter. A join filter also names the joined model and table.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class EPDMFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String qcp;
    private Object value;
    private String joinModelNumber;
    private String joinTable;
    private final List<Object[]> nests = new ArrayList<>();

    public EPDMFilter() {
    }

    public EPDMFilter(String field, String qcp, Object value) {
        this.field = field;
        this.qcp = qcp;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getQcp() {
        return qcp;
    }

    public void setQcp(String qcp) {
        this.qcp = qcp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setJoinModelNumber(String joinModelNumber) {
        this.joinModelNumber = joinModelNumber;
    }

    public void setJoinTable(String joinTable) {
        this.joinTable = joinTable;
    }

    public EPDMFilter and(EPDMFilter other) {
        nests.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public EPDMFilter or(EPDMFilter other) {
        nests.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    /** The same condition as a QFilter (case handling is left to the in-memory filters). */
    public QFilter toQFilter(boolean ignoreCase) {
        QFilter q = new QFilter(field, qcp, value);
        for (Object[] n : nests) {
            QFilter o = ((EPDMFilter) n[1]).toQFilter(ignoreCase);
            if ((Boolean) n[0]) {
                q.and(o);
            } else {
                q.or(o);
            }
        }
        return q;
    }

    @Override
    public String toString() {
        return toQFilter(false).toString();
    }
}

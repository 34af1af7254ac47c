// Stand-in for the host platform: one permission item of a referenced (relation) model: permitted fields by id
// and a row filter.
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RefModelPermValItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> fields;
    private final QFilter qf;

    public RefModelPermValItem(Map<String, Object> fields, QFilter qf) {
        this.fields = fields;
        this.qf = qf;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public QFilter getQf() {
        return qf;
    }
}

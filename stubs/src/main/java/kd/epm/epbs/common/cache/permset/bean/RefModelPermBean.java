// Stand-in for the host platform: the data permission on a relation model: a row filter (when configured) and
// the fields the user may not see.
package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

public class RefModelPermBean<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final QFilter qFilter;
    private final boolean qfPermConfig;
    private final T hiddenFields;

    public RefModelPermBean(QFilter qFilter, boolean qfPermConfig, T hiddenFields) {
        this.qFilter = qFilter;
        this.qfPermConfig = qfPermConfig;
        this.hiddenFields = hiddenFields;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public boolean hasQfPermConfig() {
        return qfPermConfig;
    }

    public T getHiddenFields() {
        return hiddenFields;
    }
}

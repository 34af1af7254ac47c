// Stand-in for the host platform: turns the permission items of a relational model into hidden fields and a row filter.
package kd.epm.epbs.business.permission.data.handler;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public abstract class AbstractRefModelHanler<T> {
    protected IPermContext ctx;
    protected Long refModelId;
    protected T fields;
    protected QFilter qf;

    public void init(IPermContext ctx, Long refModelId) {
        this.ctx = ctx;
        this.refModelId = refModelId;
        this.qf = null;
    }

    public abstract void handle(RefModelPermValItem item);

    public T getFields() {
        return fields;
    }

    public QFilter getQf() {
        return qf;
    }
}

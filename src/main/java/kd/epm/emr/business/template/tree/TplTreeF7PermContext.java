/*
 * Wraps the template tree context with a data permission context. setPermCxt builds it for the
 * given model and entity with read-write permission, the template handler, type 5 and this object
 * as its parameters, and returns this. getPermContext returns null before setPermCxt has been
 * called.
 */
package kd.epm.emr.business.template.tree;

import kd.epm.emr.business.dataperm.EmrBizPermContext;
import kd.epm.emr.business.dataperm.EmrBizTmpPermHandler;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 模板F7权限上下文
 */
public class TplTreeF7PermContext extends TplTreeF7Context {


    private EmrBizPermContext permCtx = null;

    public TplTreeF7PermContext(String baseEntityId) {
        super(baseEntityId);
    }

    public TplTreeF7PermContext setPermCxt(Long modelId, String entityNum) {
        permCtx = new EmrBizPermContext(modelId, entityNum, DataPermTypeEnum.READ_WRITE);
        permCtx.setHandler(new EmrBizTmpPermHandler());
        permCtx.setType(5);
        permCtx.setParams(this);
        return this;
    }

    public EmrBizPermContext getPermContext() {
        return permCtx;
    }
}

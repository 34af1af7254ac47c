/*
 * Extends the shared business permission context with two caller-set values, an int type code and
 * an untyped params object, which the handler that receives the context reads.
 */
package kd.epm.emr.business.dataperm;

import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 模板目录/模板组权限上下文：type 选择处理器要构建的结果（1 目录列表，2 目录编辑，3 模板维护，4 模板使用，5 模板树），
 * params 携带调用方参数（如模板 F7 树上下文）
 */
public class EmrBizPermContext extends BizPermContext {

    /**
     * Defaults to 0, which is none of the listed codes, until setType is called.
     */
    private int type;
    /**
     * Untyped, so readers must cast it to the type they expect; null until set.
     */
    private Object params;

    public EmrBizPermContext(Long modelId, String permKey, DataPermTypeEnum dataPermType) {
        super(modelId, permKey, dataPermType);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }
}

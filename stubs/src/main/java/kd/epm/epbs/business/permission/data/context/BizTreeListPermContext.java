// Stand-in for the host platform: permission check on a catalog tree with its bill list (operation type, custom tree parameters).
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizTreeListPermContext extends BizPermContext {
    private Object customParam;
    private int opType;

    public BizTreeListPermContext(Long modelId, String permKey, DataPermTypeEnum dataPermType) {
        super(modelId, permKey, dataPermType);
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }
}

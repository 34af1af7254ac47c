// Stand-in for the host platform: the operations written to the operation log.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.bean.IOperationTypeInfo;

public enum OperationTypeEnum implements IOperationTypeInfo {
    ADD("add", "新增"),
    SAVE("save", "保存"),
    UPDATE("update", "修改"),
    DELETE("delete", "删除"),
    UP("up", "上移"),
    DOWN("down", "下移"),
    LOCK("lock", "锁定"),
    UNLOCK("unlock", "解锁"),
    ASSIGN("assign", "分配"),
    CUSTOM_SYNC("custom_sync", "同步"),
    CUSTOM_DELETE("custom_delete", "删除");

    private final String opKey;
    private final String opName;

    OperationTypeEnum(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return ResManager.loadKDString(opName, "OperationTypeEnum_" + name(), "epm-epbs-common");
    }
}

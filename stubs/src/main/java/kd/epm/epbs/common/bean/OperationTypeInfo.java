// Stand-in for the host platform: an operation given by key and name (e.g. a toolbar button).
package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationTypeInfo implements IOperationTypeInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private final String opKey;
    private final MultiLangEnumBridge opName;

    public OperationTypeInfo(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName == null ? null : opName.loadKDString();
    }
}

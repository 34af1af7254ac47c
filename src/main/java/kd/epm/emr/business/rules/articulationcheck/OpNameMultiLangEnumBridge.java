/*
 * Wraps an operation's multi-language name together with an operation key; genOpNameBridge copies
 * description, resource id and system type from another bridge and then sets the key.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 操作名称多语言至操作端不变
 */
public class OpNameMultiLangEnumBridge extends MultiLangEnumBridge {
    /**
     * 操作key
     */
    private String opKey;
    public OpNameMultiLangEnumBridge(String description, String resourceID, String systemType,String opKey) {
        super(description, resourceID, systemType);
        this.opKey=opKey;
    }
    public static OpNameMultiLangEnumBridge genOpNameBridge(MultiLangEnumBridge opName,String opKey) {
        OpNameMultiLangEnumBridge bridge =  new OpNameMultiLangEnumBridge(opName.getDescription(),opName.getResourceID(),opName.getSystemType());
        bridge.setOpKey(opKey);
        return bridge;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * Private, so outside code gets a bridge only through the public keyed constructor or
     * genOpNameBridge.
     */
    private OpNameMultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }

    @Override
    public String toString() {
        // Printing the bridge yields its description, so it can be shown directly as the operation
        // name.
        return getDescription();
    }


}

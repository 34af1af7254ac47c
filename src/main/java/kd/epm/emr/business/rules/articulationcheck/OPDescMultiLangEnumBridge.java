/*
 * Extends the multi-language text bridge with an argument array kept alongside the description,
 * resource id and system type. Factories copy those three values from an existing bridge and
 * attach arguments, or wrap a plain description through the one-argument parent constructor;
 * getArgs exposes the array.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 操作描述多语言至操作端不变
 */
public class OPDescMultiLangEnumBridge extends MultiLangEnumBridge {
    private String[] args;

    public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType, String[] args) {
        super(description, resourceID, systemType);
        this.args = args;
    }
    public OPDescMultiLangEnumBridge(MultiLangEnumBridge bridge, String[] args) {
        super(bridge.getDescription(),bridge.getResourceID(),bridge.getSystemType());
        this.args = args;
    }
    public static OPDescMultiLangEnumBridge genUnTransBridge(String description) {
        return new OPDescMultiLangEnumBridge(description);
    }
    public static OPDescMultiLangEnumBridge genOpDescBridge(MultiLangEnumBridge opName, String[] args) {
        OPDescMultiLangEnumBridge bridge = new OPDescMultiLangEnumBridge(opName.getDescription(), opName.getResourceID(), opName.getSystemType());
        bridge.setArgs(args);
        return bridge;
    }

    public static String[] genBridgeArgs(String... values) {
        // Returns the varargs array itself, so a caller passing an array gets that same array
        // back.
        return values;
    }
    public static String[] genObjectBridgeArgs(Object... objs) {
        String[] strs = new String[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // String.valueOf turns a null element into the text "null" rather than failing.
            strs[i] = String.valueOf(objs[i]);
        }
        return strs;
    }
    @Override
    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }

    private OPDescMultiLangEnumBridge(String description) {
        super(description);
    }
}

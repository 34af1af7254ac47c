// Stand-in for the host platform: a translatable text (default text, resource id, system type, format args).
package kd.epm.epbs.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;
    private final Object[] args;

    public MultiLangEnumBridge(String description) {
        this(description, null, null);
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType, Object... args) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
        this.args = args;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /** The text in the current language, formatted with the args. */
    public String loadKDString() {
        String text = ResManager.loadKDString(description, resourceID, systemType);
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public LocaleString getLocaleString() {
        return new LocaleString(loadKDString());
    }

    @Override
    public String toString() {
        return loadKDString();
    }

    public Object[] getArgs() {
        return args;
    }
}

// Stand-in for the host platform: the text of a resource in the current language.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.resource.ResManager;

public class LanguageUtil {
    public static String getValue(String description, String resourceId, String systemType) {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}

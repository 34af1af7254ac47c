// Stand-in for the host platform: the current user.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

public class UserUtils {
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

// Stand-in for the host platform: calls a micro service of the EMR application: the implementation registered
// with Host.registerService("emr", name, impl), run in this process.
package kd.epm.epbs.business.utils;

import stubhost.Host;

public class DispatchUtils {
    public static Object invokeEmrService(String serviceName, String methodName, Object[] args) {
        return Host.invokeService("emr", serviceName, methodName, args);
    }
}

// Stand-in for the host platform: calls a micro-service of another app. The stand-in host knows the services
// registered with stubhost.Host.registerService; any other call fails naming the service.
package kd.bos.servicehelper;

import stubhost.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Host.invokeService(appId, serviceName, methodName, params);
    }
}

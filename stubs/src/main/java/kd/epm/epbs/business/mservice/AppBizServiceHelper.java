// Stand-in for the host platform: calls another application's business service. No other application runs
// beside the stand-in host, so every call answers with no data.
package kd.epm.epbs.business.mservice;

import java.util.Map;

import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class AppBizServiceHelper {

    public static EpbsContext<Map<String, Object>> invokeBizService(AppTypeEnum app, EpbsContext<Object> context) {
        return null;
    }
}

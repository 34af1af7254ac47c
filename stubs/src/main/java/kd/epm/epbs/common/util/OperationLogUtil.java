// Stand-in for the host platform: the operation log; entries are recorded (Host.record: operationLog).
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import stubhost.Host;

public class OperationLogUtil {
    public static void writeLog(String formId, IOperationTypeInfo operation, MultiLangEnumBridge description) {
        writeLog(null, formId, operation, description, null);
    }

    public static void writeLog(String appNum, String formId, IOperationTypeInfo operation, MultiLangEnumBridge description,
            Object keyword) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("app", appNum);
        log.put("form", formId);
        log.put("opKey", operation == null ? null : operation.getOpKey());
        log.put("opName", operation == null ? null : operation.getOpName());
        log.put("description", description == null ? null : description.loadKDString());
        log.put("keyword", keyword);
        log.put("user", RequestContext.get().getCurrUserId());
        Host.record("operationLog", log);
    }
}

// Stand-in for the host platform: runs an operation through the stand-in operation framework
// (stubhost.op.OperationRunner, written with the forms stand-ins). The stand-in framework takes no options.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubhost.Host;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return (OperationResult) Host.call("stubhost.op.OperationRunner", "run",
                new Class<?>[]{String.class, String.class, DynamicObject[].class}, operationKey, entityNumber, dataEntities);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return (OperationResult) Host.call("stubhost.op.OperationRunner", "run",
                new Class<?>[]{String.class, String.class, List.class}, operationKey, entityNumber, Arrays.asList(pks));
    }
}

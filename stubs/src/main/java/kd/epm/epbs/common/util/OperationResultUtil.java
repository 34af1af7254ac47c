// Stand-in for the host platform: runs operations and turns a failed result into an exception.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationResultUtil {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        if (result != null && !result.isSuccess()) {
            throwOperationResult(result);
        }
        return result;
    }

    public static void throwOperationResult(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (sb.length() > 0) {
                sb.append(System.lineSeparator());
            }
            sb.append(info.getMessage());
        }
        if (sb.length() == 0 && result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        throw new KDBizException(sb.toString());
    }
}

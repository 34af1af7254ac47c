// Stand-in for the host platform: the outcome of an operation (success flag, pks done, errors).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    private boolean success = true;
    private int billCount;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** An Error-level message makes the result unsuccessful; warnings do not. */
    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        if (!ErrorLevel.Warning.name().equals(info.getErrorLevel())) {
            success = false;
        }
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<IOperateInfo>(allErrorInfo);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", billCount=" + billCount + ", successPkIds=" + successPkIds
                + (message == null ? "" : ", message=" + message) + ", errors=" + allErrorInfo + "}";
    }
}

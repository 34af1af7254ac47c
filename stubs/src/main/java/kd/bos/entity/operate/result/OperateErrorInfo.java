// Stand-in for the host platform: an error or warning of an operation, tied to a data entity's pk.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String errorLevel;
    private String title;
    private String message;
    private Object pkValue;
    private int rowIndex = -1;

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public String getLevel() {
        return errorLevel;
    }

    @Override
    public String toString() {
        return "[" + errorLevel + "] pk=" + pkValue + (rowIndex >= 0 ? " row=" + (rowIndex + 1) : "") + ": " + message;
    }
}

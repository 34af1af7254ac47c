// Stand-in for the host platform: base of an operation validator; collects its error messages per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(ErrorLevel.Error.name());
        info.setTitle(getClass().getName());
        info.setMessage(message);
        if (dataEntity != null) {
            info.setPkValue(dataEntity.getBillPkId());
            info.setRowIndex(dataEntity.getDataEntityIndex());
        }
        errors.add(info);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}

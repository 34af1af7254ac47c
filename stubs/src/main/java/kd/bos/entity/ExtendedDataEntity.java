// Stand-in for the host platform: a data entity handed to validators, with its row index and bill number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, String billNo) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return rowIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}

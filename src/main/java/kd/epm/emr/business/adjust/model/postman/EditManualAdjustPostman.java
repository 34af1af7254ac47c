/*
 * Postman for editing an existing adjustment document, with the given id and EDIT status.
 */
package kd.epm.emr.business.adjust.model.postman;

import kd.bos.bill.OperationStatus;

/**
 * 编辑调整单时使用的传递参数
 */
public class EditManualAdjustPostman extends ManualAdjustPostman {

    public EditManualAdjustPostman(long pkId) {
        super.setPkId(pkId);
        super.setOpenStatus(OperationStatus.EDIT);
    }
}

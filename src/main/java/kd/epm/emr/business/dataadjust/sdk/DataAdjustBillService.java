/*
 * Exposes data-adjustment bill creation through the SDK service interface and wraps the helper
 * call, so callers receive an EpmResult instead of an exception.
 */
package kd.epm.emr.business.dataadjust.sdk;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.helper.DataAdjBillApiHelper;
import kd.sdk.epm.emr.model.EmrAdjBillParameter;
import kd.sdk.epm.emr.service.dataadjust.IDataAdjustBillService;
import kd.sdk.epm.service.EpmResult;

public class DataAdjustBillService implements IDataAdjustBillService {
    @Override
    public EpmResult<String> createDataAdjBill(EmrAdjBillParameter emrAdjBillParameter) {
        try {
            String objectId = DataAdjBillApiHelper.createBillByApi(emrAdjBillParameter);
            return new EpmResult<>(200, ResManager.loadKDString("创建成功", "DataAdjustBillService_1", "epm-emr-business", new Object[0]), objectId);
        }catch (Throwable t){
            return new EpmResult<>(500, t.getMessage(), "");
        }
    }
}

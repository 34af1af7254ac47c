// Stand-in for the host platform: SDK service that creates a data adjustment bill.
package kd.sdk.epm.emr.service.dataadjust;

import kd.sdk.epm.emr.model.EmrAdjBillParameter;
import kd.sdk.epm.service.EpmResult;

public interface IDataAdjustBillService {
    EpmResult<String> createDataAdjBill(EmrAdjBillParameter parameter);
}

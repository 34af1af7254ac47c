// Stand-in for the host platform: callbacks around each query of a batch.
package kd.epm.epbs.business.mservice.helper;

import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;

public interface QueryBatchHandler {

    void before(BizDataModelRequest request);

    void after(BizDataModelRequest request, BizDataModelResponse response);

    void onError(BizDataModelRequest request, Throwable e);
}

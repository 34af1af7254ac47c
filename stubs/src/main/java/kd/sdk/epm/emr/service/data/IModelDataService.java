// Stand-in for the host platform: SDK service to query, upsert and delete business-model data.
package kd.sdk.epm.emr.service.data;

import kd.sdk.epm.emr.model.EmrDeleteParameter;
import kd.sdk.epm.emr.model.EmrQueryParameter;
import kd.sdk.epm.emr.model.EmrUpsertParameter;
import kd.sdk.epm.service.EpmResult;
import kd.sdk.epm.service.PageResult;

public interface IModelDataService {

    EpmResult<PageResult> queryData(EmrQueryParameter parameter);

    EpmResult<Boolean> upsertData(EmrUpsertParameter parameter);

    EpmResult<Boolean> deleteData(EmrDeleteParameter parameter);
}

// Stand-in for the host platform: SDK service that assigns data permission records to a role.
package kd.sdk.epm.epbs.dataperm.service;

import java.util.List;

import kd.sdk.epm.epbs.dataperm.bean.DataPermCategory;
import kd.sdk.epm.service.EpmResult;

public interface IDataPermService {
    EpmResult assignRecords(String roleNumber, List<? extends DataPermCategory> records);
}

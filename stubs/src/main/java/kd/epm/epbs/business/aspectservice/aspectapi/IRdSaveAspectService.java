// Stand-in for the host platform: hooks around a relational model save.
package kd.epm.epbs.business.aspectservice.aspectapi;

import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public interface IRdSaveAspectService {
    void beforeService(RdSaveComInfo rdSaveComInfo);

    void afterService(RdSaveComInfo rdSaveComInfo, RdResultSave rdResultSave);
}

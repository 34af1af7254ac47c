// Stand-in for the host platform: saves of relation-model rows.
package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public interface IRdSaveService {

    RdResultSave saveDataMult(RdSaveComInfo info);
}

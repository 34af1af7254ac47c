// Stand-in for the host platform: queries of relation-model rows.
package kd.epm.epbs.business.relation;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;

public interface IRdQueryService {

    /** The pk field of relation-model rows. */
    String ID_FIELD = "id";

    RdResultSet queryData(RdQueryComInfo info, int pageNum, int pageSize);
}

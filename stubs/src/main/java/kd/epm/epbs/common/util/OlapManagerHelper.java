// Stand-in for the host platform: connections to the cubes of a data source (one cube store in process).
package kd.epm.epbs.common.util;

import kd.bos.olap.dataSources.OlapConnection;

public class OlapManagerHelper {
    public static OlapConnection getOlapConnection(String dataSource, String cube) {
        return new OlapConnection(cube);
    }
}

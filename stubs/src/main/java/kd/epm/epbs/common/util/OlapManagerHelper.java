// Stand-in for the host platform: connections to the cubes of a data source (one cube store in process). The cubes of
// a named data source (a model's "datasource") are kept apart from those the models' own connections reach: in the
// cube section they are addressed "<data source>/<cube number>".
package kd.epm.epbs.common.util;

import kd.bos.olap.dataSources.OlapConnection;

public class OlapManagerHelper {
    public static OlapConnection getOlapConnection(String dataSource, String cube) {
        return new OlapConnection(dataSource == null || dataSource.isEmpty() ? cube : dataSource + "/" + cube);
    }
}

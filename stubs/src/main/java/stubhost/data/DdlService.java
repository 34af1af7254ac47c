// Stand-in for the host platform: the data-model DDL micro-service of the epdm app ("MainModelDDLService").
// Tables are created and columns added in the store only through the form metadata deployed with them, so the
// service records each statement it is asked for (table, columns with types) and answers as the service does.
package stubhost.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import stubhost.Host;

public class DdlService {

    /** params: table, biz, fields (column maps: field, datatype, datalen, ...), link. */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        List<String> columns = new ArrayList<>();
        for (Object f : (List<?>) params.get("fields")) {
            columns.add(column((Map<?, ?>) f));
        }
        return done("create table " + params.get("table") + " " + columns, params);
    }

    /** params: table, biz, field (one column map), dbRoute, link. */
    public EPDMDataResponse<Map<String, Object>> addField(Map<String, Object> params) {
        return done("alter table " + params.get("table") + " add " + column((Map<?, ?>) params.get("field")), params);
    }

    private static String column(Map<?, ?> f) {
        return f.get("field") + " " + f.get("datatype") + (f.get("datalen") == null ? "" : "(" + f.get("datalen") + ")");
    }

    private static EPDMDataResponse<Map<String, Object>> done(String ddl, Map<String, Object> params) {
        if (params.get("table") == null || params.get("table").toString().trim().isEmpty()) {
            return new EPDMDataResponse<>(500, "no table name");
        }
        Host.record("ddl", ddl);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("table", params.get("table"));
        return new EPDMDataResponse<>(200, "SUCCESS", data);
    }
}

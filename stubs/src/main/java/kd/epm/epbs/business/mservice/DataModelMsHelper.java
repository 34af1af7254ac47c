// Stand-in for the host platform: the data-model micro-service over the "bizdata" rows kept under the data model
// id: a query or write is registered (getQueryId / getMultCUDId) and then run by id.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import stubhost.Filters;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class DataModelMsHelper {

    private static final Map<String, Object> REQUESTS = new HashMap<>();

    public String getQueryId(EPDMDataRequest request) {
        return register(request);
    }

    public String getMultCUDId(List<EPDMCUDRequest> requests) {
        return register(new ArrayList<>(requests));
    }

    private static synchronized String register(Object request) {
        String id = String.valueOf(Store.newId());
        REQUESTS.put(id, request);
        return id;
    }

    private static synchronized Object take(Object id) {
        return REQUESTS.remove(String.valueOf(id));
    }

    /** Runs a registered query ("queryData"): data = the matching rows (selected fields) as a list of maps. */
    public EPDMDataResponse<Map<String, Object>> invokeBizService(String service, String method, Object queryId) {
        EPDMDataRequest request = (EPDMDataRequest) take(queryId);
        if (request == null) {
            return new EPDMDataResponse<>(500, "unknown query id " + queryId);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        BizDataSection section = BizDataSection.get();
        synchronized (section) {
            QFilter[] fa = toQFilters(request.getFilters());
            for (Map<String, Object> row : section.rows(request.getModel())) {
                if (Filters.test(fa, f -> BizDataSection.value(row, f))) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    if (request.getSelectFields() == null) {
                        m.putAll(row);
                    } else {
                        for (String f : request.getSelectFields()) {
                            m.put(f, BizDataSection.value(row, f));
                        }
                    }
                    out.add(m);
                }
            }
        }
        EPDMDataResponse response = new EPDMDataResponse<>(200, "SUCCESS");
        response.setData(out);
        return response;
    }

    /** Runs registered writes ("delete" removes the rows matching each request's filters); params hold "CUDid". */
    public EPDMDataResponse<Map<String, Object>> invokeBizServiceCUD(String method, Map<String, Object> params) {
        List<EPDMCUDRequest> requests = (List<EPDMCUDRequest>) take(params.get("CUDid"));
        if (requests == null || !"delete".equals(method)) {
            return new EPDMDataResponse<>(500, "the stand-in data-model service cannot run " + method);
        }
        int n = 0;
        BizDataSection section = BizDataSection.get();
        synchronized (section) {
            for (EPDMCUDRequest r : requests) {
                QFilter[] fa = toQFilters(r.getFilters());
                for (Iterator<Map<String, Object>> it = section.rows(r.getModel()).iterator(); it.hasNext(); ) {
                    Map<String, Object> row = it.next();
                    if (Filters.test(fa, f -> BizDataSection.value(row, f))) {
                        it.remove();
                        section.recordChange(r.getModel(), "deleted", row);
                        n++;
                    }
                }
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("count", n);
        return new EPDMDataResponse<>(200, "SUCCESS", data);
    }

    private static QFilter[] toQFilters(List<EPDMFilter> filters) {
        List<QFilter> qs = new ArrayList<>();
        if (filters != null) {
            for (EPDMFilter f : filters) {
                qs.add(f.toQFilter(false));
            }
        }
        return qs.toArray(new QFilter[0]);
    }
}

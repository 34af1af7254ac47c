// Stand-in for the host platform: the data-model write service (epdm DataModelCUDService). createCUDid keeps a
// request (the business model whose data model it names, and its filters) under a new id; update writes the given
// field values into that business model's rows that match the filters.
package stubhost.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import stubhost.Filters;
import stubhost.Store;

public class DataModelCUDService {

    private static final Map<String, Object[]> REQUESTS = new ConcurrentHashMap<>();

    public EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request) {
        Long bizModelId = null;
        for (Map<String, Object> bm : Store.rows("emr_bizmodel")) {
            if (String.valueOf(bm.get("datamodelid")).equals(request.getModel())) {
                bizModelId = ((Number) bm.get("id")).longValue();
            }
        }
        if (bizModelId == null || !"U".equals(request.getAction())) {
            return new EPDMDataResponse<>(500, "no business model for data model " + request.getModel()
                    + " or action " + request.getAction() + " not supported");
        }
        String id = String.valueOf(Store.newId());
        REQUESTS.put(id, new Object[]{bizModelId, request.where().getFilters().toArray(new QFilter[0])});
        Map<String, Object> data = new HashMap<>();
        data.put("CUDid", id);
        return new EPDMDataResponse<>(200, "SUCCESS", data);
    }

    public EPDMDataResponse<Map<String, Object>> update(Map<String, Object> params) {
        Object[] req = REQUESTS.remove(String.valueOf(params.get("CUDid")));
        if (req == null) {
            return new EPDMDataResponse<>(500, "unknown CUDid " + params.get("CUDid"));
        }
        Long bizModelId = (Long) req[0];
        Map<String, Object> values = (Map<String, Object>) params.get("row");
        BizDataSection section = BizDataSection.get();
        int count = 0;
        for (Map<String, Object> row : section.rows(bizModelId)) {
            if (!Filters.test((QFilter[]) req[1], f -> BizDataSection.value(row, f))) {
                continue;
            }
            for (Map.Entry<String, Object> v : values.entrySet()) {
                // a table column is "f" + the field number
                String field = v.getKey();
                if (!hasField(row, field) && field.length() > 1 && hasField(row, field.substring(1))) {
                    field = field.substring(1);
                }
                BizDataSection.put(row, field, v.getValue());
            }
            section.recordChange(bizModelId, "updated", row);
            count++;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("count", count);
        return new EPDMDataResponse<>(200, "SUCCESS", data);
    }

    private static boolean hasField(Map<String, Object> row, String field) {
        for (String k : row.keySet()) {
            if (k.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }
}

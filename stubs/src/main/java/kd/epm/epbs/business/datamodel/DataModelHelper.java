// Stand-in for the host platform: data model look-ups: the main resource of data models (entity
// "epdm_datamodel", field "mainresource") and the parameters of collection tasks ("epdm_etl_task", entry "params").
package kd.epm.epbs.business.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataModelHelper {
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dataModelIds) {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("epdm_datamodel", "id,mainresource",
                new QFilter[] {new QFilter("id", "in", dataModelIds)})) {
            map.put(row.getLong("id"), row.getLong("mainresource"));
        }
        return map;
    }

    public static DynamicObjectCollection getParamsByTaskIds(Collection<Long> taskIds) {
        return QueryServiceHelper.query("epdm_etl_task", "id,params.param_number,params.param_name,params.param_value",
                new QFilter[] {new QFilter("id", "in", taskIds)});
    }
}

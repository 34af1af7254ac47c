// Stand-in for the host platform: imports a combined (union) data model from its JSON into the store entity "epdm_unionmodel"; returns its id.
package kd.epm.epbs.business.integratedmode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ComboModelExportImportService {
    public static Long importComboModel(String json, String number, String name, String catalog) {
        long id = DB.genGlobalLongId();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("epdm_unionmodel");
        obj.set("id", id);
        obj.set("number", number);
        obj.set("name", name);
        obj.set("catalog", catalog);
        obj.set("config", json);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return id;
    }
}

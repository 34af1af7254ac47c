// Stand-in for the host platform: gives a new model the preset authorization settings: the preset rows (model 0) of the store
// entity "epbs_authset" for the application are copied to the model when needAuthSet accepts them.
package kd.epm.epbs.business.permission.authset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class PermPrefabricationDataService {
    private static final String ENTITY = "epbs_authset";

    public void genDefaultAuthSet(long modelId, AppTypeEnum app) {
        DynamicObject[] presets = BusinessDataServiceHelper.load(ENTITY, "id,number,name,authtype,app,model,entryentity",
                new QFilter[]{new QFilter("model", "=", 0L).and(new QFilter("app", "=", app.getAppNum()))});
        List<DynamicObject> created = new ArrayList<>();
        for (DynamicObject preset : presets) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            dy.set("id", DB.genGlobalLongId());
            dy.set("number", preset.getString("number"));
            dy.set("name", preset.getString("name"));
            dy.set("authtype", preset.getInt("authtype"));
            dy.set("app", app.getAppNum());
            dy.set("model", modelId);
            dy.set("model_id", modelId);
            for (DynamicObject e : preset.getDynamicObjectCollection("entryentity")) {
                DynamicObject entry = dy.getDynamicObjectCollection("entryentity").addNew();
                entry.set("dimnumber", e.getString("dimnumber"));
                entry.set("entitynumber", e.getString("entitynumber"));
            }
            if (needAuthSet(dy)) {
                created.add(dy);
            }
        }
        if (!created.isEmpty()) {
            SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        }
    }

    /** Whether a preset applies to the model (an application may adapt it here). */
    protected boolean needAuthSet(DynamicObject dy) {
        return true;
    }
}

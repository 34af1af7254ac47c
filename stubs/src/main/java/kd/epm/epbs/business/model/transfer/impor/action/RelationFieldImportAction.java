// Stand-in for the host platform: imports the exported rows of the relation field entity into the target model, then
// remaps the imported business models' uniquecheck.
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import stubhost.Rows;

public class RelationFieldImportAction extends BaseImportAction {
    public RelationFieldImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
    }

    @Override
    protected String[] getRefFields() {
        return new String[] {"bizmodel", "dimension", "enumid", "reffield"};
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        remapEntry(newDy, "dimmembers", "view");
    }

    /** Once the fields have their new ids, the imported business models' uniquecheck (dimension and field ids) is remapped. */
    @Override
    public List<DynamicObject> execute() {
        List<DynamicObject> saved = super.execute();
        Map<Long, Long> all = getImportContext().getAllOldNewIdMap();
        Map<Long, Long> bizModels = getImportContext().getOldNewIdMap().get("emr_bizmodel");
        for (Long id : bizModels == null ? new ArrayList<Long>() : bizModels.values()) {
            DynamicObject bm = Rows.load("emr_bizmodel", id);
            String check = bm == null ? null : bm.getString("uniquecheck");
            if (check == null || check.trim().isEmpty()) {
                continue;
            }
            List<String> ids = new ArrayList<>();
            for (String s : check.split(",")) {
                Long newId = all.get(Long.valueOf(s.trim()));
                ids.add(newId == null ? s : String.valueOf(newId));
            }
            bm.set("uniquecheck", String.join(",", ids));
            Rows.save("emr_bizmodel", bm);
        }
        return saved;
    }
}

// Stand-in for the host platform: imports the exported row of the model entity: the target model keeps its own row, and the
// source model's id maps to the target model's.
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelContext;

public class ModelImportAction extends BaseImportAction {
    private final DynamicObject[] rows;

    public ModelImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        super(context, entityKey, dynamicObjects);
        this.rows = dynamicObjects == null ? new DynamicObject[0] : dynamicObjects;
    }

    @Override
    public List<DynamicObject> execute() {
        for (DynamicObject dy : rows) {
            getImportContext().getOldNewIdMap().computeIfAbsent(getEntityKey(), k -> new HashMap<>()).put(dy.getLong("id"), getModelId());
        }
        return Collections.emptyList();
    }
}

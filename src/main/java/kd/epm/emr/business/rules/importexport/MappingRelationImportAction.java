/*
 * Imports mapping relation rows. After the base import has set up each new row,
 * EmrMappingImportHelper rewrites the ids stored in it through the import context's old-to-new id
 * map.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.utils.EmrMappingImportHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

public class MappingRelationImportAction extends BaseImportAction {
    public MappingRelationImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(modelContext, entityKey, dynamicObjects);
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        // The base setup runs first, so the helper replaces ids on a row the base has already
        // filled.
        super.setExtInfo(newDy);
        Map<Long, Long> allOldNewIdMap = getImportContext().getAllOldNewIdMap();
        EmrMappingImportHelper.getInstance(newDy).replaceId(allOldNewIdMap);
    }
}

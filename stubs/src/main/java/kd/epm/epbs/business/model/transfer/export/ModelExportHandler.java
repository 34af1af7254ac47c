// Stand-in for the host platform: runs the export actions of a model export context.
package kd.epm.epbs.business.model.transfer.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;

public class ModelExportHandler<C extends ModelExportContext> {
    private final C exportContext;

    public ModelExportHandler(C exportContext) {
        this.exportContext = exportContext;
    }

    public C getExportContext() {
        return exportContext;
    }

    /** Entity -> its exported rows, in the order of the actions. */
    public Map<String, DynamicObject[]> export() {
        Map<String, DynamicObject[]> data = new LinkedHashMap<>();
        for (BaseExportAction a : exportContext.getExportActionList()) {
            if (a.getEntityKey() != null) {
                data.put(a.getEntityKey(), a.exportData());
            }
        }
        return data;
    }
}

/*
 * Reads the selected row of an entry grid on a form plugin and turns a missing selection into a
 * KDBizException rather than an index or null error.
 */
package kd.epm.emr.business.report.export.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExportSchemeSelectionHelper {


    public static DynamicObject getSelectDynamicObject(AbstractFormPlugin plugin, String entryEntity) {
        int selectRow = getSelectRow(plugin, entryEntity);
        DynamicObject dynamicObject = plugin.getView().getModel().getEntryRowEntity(entryEntity, selectRow);
        if(dynamicObject == null){
            throw new KDBizException("not find selected dynamic object");
        }
        return dynamicObject;
    }

    /**
     * Only the first selected row is returned when several are selected.
     */
    public static int getSelectRow(AbstractFormPlugin plugin, String entryEntity) {
        EntryGrid entryGrid = plugin.getControl(entryEntity);
        if(entryGrid == null || entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0){
            throw new KDBizException("not find selected row");
        }
        return entryGrid.getSelectRows()[0];
    }
}

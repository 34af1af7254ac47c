/*
 * Exports member properties through MemberPropExportAction and, on import, hands them to
 * EmrMemberPropImportAction under the same entity key.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrMemberPropImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.MemberPropExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 成员属性 导出
 */
public class EmrMemberPropExportAction extends MemberPropExportAction {

    /**
     * Requires the EMR export context rather than the general ModelExportContext, as most actions
     * in this package do.
     */
    public EmrMemberPropExportAction(EmrModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * Each call yields a new importer. An import context outside the EMR type fails the cast with
     * ClassCastException.
     */
    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext,
                                            DynamicObject[] dynamicObjects) {
        return new EmrMemberPropImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
                dynamicObjects);
    }
}

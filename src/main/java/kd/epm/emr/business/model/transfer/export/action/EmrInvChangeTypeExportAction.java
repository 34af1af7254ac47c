/*
 * Exports investment change types straight through BaseExportAction, with no specialised export
 * parent, and uses EmrInvChangeTypeImportAction to load them back.
 */
package kd.epm.emr.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.impor.action.EmrInvChangeTypeImportAction;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;

/**
 * 投资变动类型 导出
 */
public class EmrInvChangeTypeExportAction extends BaseExportAction {

	public EmrInvChangeTypeExportAction(ModelExportContext exportContext, String entityKey) {
		super(exportContext, entityKey);
	}

	/**
	 * The import context is cast to EmrModelImportContext, while the export side takes any
	 * ModelExportContext. The rows pass to the importer as given.
	 */
	@Override
	public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
		return new EmrInvChangeTypeImportAction((EmrModelImportContext) modelImportContext, getEntityKey(),
				dynamicObjects);
	}
}

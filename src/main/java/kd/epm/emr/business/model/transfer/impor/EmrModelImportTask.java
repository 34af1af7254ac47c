/*
 * Fits model-specific handlers into the inherited import task. The target model id yields an
 * import handler and the source model id yields an export handler, each with a fresh context. When
 * the import finishes, default authorization settings are generated for the target model before
 * the inherited finishing steps run.
 */
package kd.epm.emr.business.model.transfer.impor;

import kd.epm.emr.business.dataperm.EmrPermPrefabricationDataService;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.export.EmrModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 数据导入
 */
public class EmrModelImportTask extends ModelImportTask<EmrModelExportContext, EmrModelImportContext> {


	@Override
	protected ModelImportHandler<EmrModelImportContext> getModelImportHandler(Long tarModelId) {
		return new EmrModelImportHandler(new EmrModelImportContext(tarModelId));
	}

	@Override
	protected ModelExportHandler<EmrModelExportContext> getModelExportHandler(Long srcModelId) {
		return new EmrModelExportHandler(new EmrModelExportContext(srcModelId));
	}


	@Override
	protected void finishModelImport(Long tarModelId) {
		// Runs before the super call, so the default authorization set already exists when the
		// base finishing logic runs.
		new EmrPermPrefabricationDataService().genDefaultAuthSet(tarModelId, AppTypeEnum.EMR);
		super.finishModelImport(tarModelId);
	}
}

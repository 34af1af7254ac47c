/*
 * Recreates linked adjustments for a batch of loaded adjustment records. The query hooks ask for
 * head and entry data as data-set rows, and flow-status and permission validators are added after
 * the base ones. dispose then picks the records whose head linkcreatetype is not the COMMONADJUST
 * status. For those it deletes any existing links and builds and saves fresh ones inside one
 * executeWithTX call.
 */
package kd.epm.emr.business.adjust.task.operation.link;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.link.LinkAdjustCreateService;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustFlowStatusValidator;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;

/**
 * description: create link adjust task
 *
 */
public class CreateLinkOperationTask extends AbstractBatchLoadOperationTask {

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }


    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckPermValidator());
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {

        Map<Long, AdjustDataBean<IDynamicRow>> toCreateLinkMap = new HashMap<>(adjustDataBeans.size());

        // Every record is counted as a success, even one skipped for being a common adjustment; a
        // null linkcreatetype does not equal the status, so that record is kept for linking.
        adjustDataBeans.forEach((pkId, bean) -> {
            if (!AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(bean.getHead().getString("linkcreatetype"))) {
                toCreateLinkMap.put(pkId, bean);
            }
            this.addSuccessCount();
        });

        LinkAdjustCreateService linkAdjustCreateService = new LinkAdjustCreateService(_ctx(), null);

        PlatUtil.executeWithTX(tx -> {
            // The delete uses the same key set that feeds the build, so each selected record's old
            // links are cleared in the same transaction body that saves its new ones.
            linkAdjustCreateService.doDeleteLinkAdjust(toCreateLinkMap.keySet()); // delete first. force
            List<DynamicObject> toSaveList = linkAdjustCreateService.buildLinkAdjust(toCreateLinkMap.values());
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
        });
    }
}

/*
 * Reuses the inherited batch-load flow and does no further processing of the loaded adjustment
 * beans.
 */
package kd.epm.emr.business.adjust.task.operation.clone;

import java.util.Map;

import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

public class ContinueOperationTask extends AbstractBatchLoadOperationTask {
    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {

    }
}

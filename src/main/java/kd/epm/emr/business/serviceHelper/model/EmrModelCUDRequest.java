/*
 * Extends the base create, update and delete request with a consolidation entity number and a
 * convert-process flag, both plain fields with a getter and a setter. The flag is false and the
 * entity number null until set. The constructors only forward the model id, business model id and
 * filters to the base class.
 */
package kd.epm.emr.business.serviceHelper.model;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;

public class EmrModelCUDRequest extends BizDataModelCUDRequest {
    private static final long serialVersionUID = -3412558557686541842L;
    private String consolidationEntityNumber;
    private boolean isConvertProcess = false;

    public EmrModelCUDRequest() {
    }

    public EmrModelCUDRequest(Long modelId, Long bizModelId) {
        super(modelId, bizModelId);
    }

    public EmrModelCUDRequest(Long modelId, Long bizModelId, List<QFilter> filters) {
        super(modelId, bizModelId, filters);
    }

    public String getConsolidationEntityNumber() {
        return consolidationEntityNumber;
    }

    public void setConsolidationEntityNumber(String consolidationEntityNumber) {
        this.consolidationEntityNumber = consolidationEntityNumber;
    }

    public boolean isConvertProcess() {
        return isConvertProcess;
    }

    public void setConvertProcess(boolean convertProcess) {
        isConvertProcess = convertProcess;
    }
}

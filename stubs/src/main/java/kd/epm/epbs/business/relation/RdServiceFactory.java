// Stand-in for the host platform: the relation-model save service and the cube save over the in-memory sections, with the save hooks registered for them.
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.aspectservice.aspectapi.IOlapSaveAspectService;
import kd.epm.epbs.business.aspectservice.aspectapi.IRdSaveAspectService;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import stubhost.data.OlapSection;

public class RdServiceFactory {

    /**
     * Saves the rows (by their "id", new rows get one) through the business-model save, between the registered save
     * hooks (ServiceLoader; before the save they may drop rows).
     */
    public static IRdSaveService getSaveService(RdSaveComInfo info) {
        return i -> {
            List<IRdSaveAspectService> aspects = new ArrayList<>();
            ServiceLoader.load(IRdSaveAspectService.class).forEach(aspects::add);
            for (IRdSaveAspectService aspect : aspects) {
                aspect.beforeService(i);
            }
            RdResultSave result = write(i);
            for (IRdSaveAspectService aspect : aspects) {
                aspect.afterService(i, result);
            }
            return result;
        };
    }

    private static RdResultSave write(RdSaveComInfo i) {
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(i.getModelId(), i.getBizModelId());
        for (RdRow r : i.getRdRows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (RdColumn c : r.getMetaData().getColMetaDatas()) {
                m.put(c.getMdName(), r.get(c.getMdName()));
            }
            request.add(m);
        }
        BizDataModelCUDResponse response = BizModelSaveServiceHelper.upsert(request);
        RdResultSave result = new RdResultSave();
        result.setCode(response.getCode());
        result.setMessage(response.getMessage());
        return result;
    }

    /**
     * Writes the cell set into the cube: fixed dimensions plus each cell's members; null values clear cells. The
     * registered save hooks (ServiceLoader) run before (they may drop cells) and after the write.
     */
    public static VerifyResult olapSave(OlapSaveParameter parameter) {
        List<IOlapSaveAspectService> aspects = new ArrayList<>();
        ServiceLoader.load(IOlapSaveAspectService.class).forEach(aspects::add);
        for (IOlapSaveAspectService aspect : aspects) {
            aspect.beforeService(parameter);
        }
        VerifyResult result = write(parameter);
        for (IOlapSaveAspectService aspect : aspects) {
            aspect.afterService(parameter, result);
        }
        return result;
    }

    private static VerifyResult write(OlapSaveParameter parameter) {
        SaveCommandInfo info = parameter.getInfo();
        CellSet cells = parameter.getCellSets();
        Map<String, String> fixed = new LinkedHashMap<>();
        for (FixedDimension f : info.getFixedDimensions()) {
            fixed.put(f.getName(), f.getValue());
        }
        List<Object[]> rows = cells.rows();
        OlapSection.get().save(parameter.getCubeNumber(), fixed, java.util.Arrays.asList(cells.getDimensions()),
                java.util.Arrays.asList(cells.getMeasures()), rows);
        return new VerifyResult();
    }
}

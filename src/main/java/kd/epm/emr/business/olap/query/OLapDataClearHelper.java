/*
 * Helpers that build the filters for a model data clear and send the delete request.
 * clearModelData is the public entry point and hands the work to DataClearService, which calls
 * back into the protected helpers here.
 */
package kd.epm.emr.business.olap.query;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class OLapDataClearHelper {

    /**
     * A null member map means the whole entity dimension; otherwise the filter also limits the
     * entity ids to the map's keys.
     */
    protected static QFilter getEntityQfilter(Long dimId, Map<Long, String> tmp) {
        if (tmp == null) {
            return new QFilter("entitydim", "=", dimId);
        }
        return new QFilter("entitydim", "=", dimId).and("entity", "in", tmp.keySet());
    }

    public static <T> EpbsOperationResult<T> clearModelData(CleanDataContext context) {
        return new DataClearService(context).clearModelData();
    }

    /**
     * Sends one delete request for the given filters; the list passed in is changed, because a
     * filter is appended to it for each dimension in dimmap.
     */
    protected static BizDataModelCUDResponse clearData(CleanDataContext context,
            List<QFilter> fieldQFilters, Map<String, Map<Long, String>> dimmap,
            Function<String, Boolean> dimFunc) {
        EmrModelCUDRequest request = new EmrModelCUDRequest(context.getModelId(), context.getBizModelId());
        dimmap.forEach((dimNum, members) -> {
            // dimFunc leaves out dimensions that the caller already filters exactly, such as a
            // fixed year or period.
            if (dimFunc.apply(dimNum)) {
                // The filter matches member numbers, not ids.
                fieldQFilters.add(new QFilter(dimNum, "in", members.values()));
            }
        });
        request.setFilters(fieldQFilters);
        return EmrModelSaveServiceHelper.delete(request);
    }

    /**
     * Uses the member map in map when there is one; otherwise it takes every member of the
     * business model dimension with the same number.
     */
    protected static Map<Long, String> getDimMembers(BizModelBean bizModelBean, DimensionBean dim,
            Map<String, Map<Long, String>> map) {
        Objects.requireNonNull(dim);
        Map<Long, String> res = map.get(dim.getNumber());
        if (res == null) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dim.getNumber());
            res = bizModelDim.getMembers()
                    .stream().collect(Collectors.toMap(k -> k.getId(), k -> k.getNumber()));
        }
        return res;
    }

}

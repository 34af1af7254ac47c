/*
 * Logs save (create, update, delete) requests and responses for the business-data model.
 * printRequest writes the model ids, any filters and custom params, the row meta, and the values
 * of at most the first ten rows; it can also start the shared watch afterwards so the save that
 * follows is timed. printResponse logs the response's custom params and the response itself.
 */
package kd.epm.emr.business.report.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;

public class BizDataSaveUtil {

    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, BizDataSaveUtil.class);


    /**
     * Every row must be an AbstractRow, and the meta is taken from the first row only. Example: 25
     * rows log "top 10 of 25 rows" followed by ten value arrays. The watch starts only after the
     * log line is written.
     */
    public static void printRequest(EmrModelCUDRequest request, boolean startWatch) {
        StringBuilder sb = new StringBuilder("BizDataSaveUtil#printRequest:");
        if (request != null) {
            sb.append(" modelId=").append(request.getModelId());
            sb.append(" bizModelId=").append(request.getBizModelId());
            if (CollectionUtils.isNotEmpty(request.getFilters())) {
                sb.append(" filters=").append(request.getFilters());
            }
            if (MapUtils.isNotEmpty(request.getCustomParam())) {
                sb.append(" customParam=").append(request.getCustomParam());
            }
            List<Row> rows = request.getRows();
            if (CollectionUtils.isNotEmpty(rows)) {
                RowMeta rowMeta = BizDataQueryUtil.getRowMeta(rows.get(0));
                int size = rows.size();
                int top = Math.min(size, 10);
                sb.append(rowMeta);
                sb.append(String.format(" top %d of %d rows:", top, size));
                for (int i = 0; i < top; i++) {
                    Object[] rowValues = ((AbstractRow) rows.get(i)).values();
                    sb.append(Arrays.toString(rowValues)).append(";");
                }
            }
        } else {
            sb.append(" null");
        }
        logger.info(sb.toString());
        if (startWatch) {
            logger.startWatch();
        }
    }

    /**
     * Logs without starting the watch.
     */
    public static void printRequest(EmrModelCUDRequest request) {
        printRequest(request, false);
    }

    /**
     * A null response is logged as " null".
     */
    public static void printResponse(BizDataModelCUDResponse response) {
        StringBuilder sb = new StringBuilder("BizDataSaveUtil#printResponse:");
        if (response != null) {
            sb.append(" customParam=").append(response.getCustomParam());
            sb.append(response);
        } else {
            sb.append(" null");
        }
        logger.info(sb.toString());
    }
}

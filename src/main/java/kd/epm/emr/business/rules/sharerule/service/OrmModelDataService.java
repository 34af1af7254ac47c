/*
 * Reads and writes relational business-model data. saveData turns each DataSet row into an RdRow
 * with metadata built from the field names, copies the trace fields into the save info, and saves
 * all rows in one call. It throws KDBizException when the save result is not ok. queryData fetches
 * all rows for the query info and rebuilds the column metadata with data types taken from the
 * business model's dimensions. The two-argument constructor leaves the query info null, so
 * queryData then fails its null check.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.dataset.RdRowInput;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 数据关系查询服务
 */
public class OrmModelDataService implements DataSaveService, DataQueryService {

    private static final Log LOG = LogFactory.getLog(OrmModelDataService.class);

    private final long modelId;

    private final long bizModelId;

    /**
     * Needed only by queryData; set only by the three-argument constructor.
     */
    private RdQueryComInfo rdQueryComInfo;

    public OrmModelDataService(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public OrmModelDataService(long modelId, long bizModelId, RdQueryComInfo rdQueryComInfo) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.rdQueryComInfo = rdQueryComInfo;
    }

    @Override
    public void saveData(DataSet dataSet, TraceInfoParam traceInfoParam) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // The metadata is built once from the DataSet's field names and reused for every row.
        RdResultSetMetaData rdResultSetMetaData = RdRow.buildMetaData(Arrays.asList(rowMeta.getFieldNames()));
        RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(modelId, bizModelId);
        // Without trace info, the event type, source ID and operation name and description stay
        // unset.
        if (traceInfoParam != null) {
            rdSaveComInfo.setEventTypeEnum(traceInfoParam.getEventType());
            rdSaveComInfo.setSourceId(traceInfoParam.getSourceId());
            rdSaveComInfo.setOpName(traceInfoParam.getOpName());
            rdSaveComInfo.setOpDesc(traceInfoParam.getOpDesc());
        }
        List<RdRow> rdRows = new ArrayList<>();
        dataSet.forEach(row -> {
            // Each row is cast to AbstractRow before conversion.
            rdRows.add(RdRow.buildRow((AbstractRow) row, rowMeta, rdResultSetMetaData));
        });
        rdSaveComInfo.setRdRows(rdRows);
        // The factory picks the save service from the save info, and all rows go through one
        // saveDataMult call.
        IRdSaveService saveService = RdServiceFactory.getSaveService(rdSaveComInfo);
        RdResultSave resultSave = saveService.saveDataMult(rdSaveComInfo);
        if (!resultSave.isOk()) {
            throw new KDBizException(resultSave.getMessage());
        }
    }

    @Override
    public Input queryData() {
        Objects.requireNonNull(rdQueryComInfo, "rdSaveComInfo is null");
        if (LOG.isDebugEnabled()) {
            LOG.debug("rdQueryComInfo:{}", rdQueryComInfo);
        }
        List<RdRow> rows = RuleUtil.getAllRdRows(rdQueryComInfo, false);
        // With no rows there is no first row to take metadata from, so an empty input with fresh
        // metadata is returned.
        if (CollectionUtils.isEmpty(rows)) {
            return new RdRowInput(rows.toArray(new RdRow[0]), new RdResultSetMetaData());
        }
        // The first row's metadata stands for the columns of all rows.
        RdResultSetMetaData metaData = rows.get(0).getMetaData();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(rdQueryComInfo.getModelId()).getBizModelById(rdQueryComInfo.getBizModelId());
        List<RdColumn> colMetaDataList = metaData.getColMetaDatas().stream().map(column ->
        {
            // A column with no matching dimension keeps its name and index but gets a null data
            // type.
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(column.getMdName());
            String dataType = null;
            if (bizModelDim != null) {
                dataType = bizModelDim.getDataType().getCode();
            }
            return new RdColumn(column.getMdName(), column.getColIndex(), dataType);
        }).collect(Collectors.toList());
        metaData.setColMetaDatas(colMetaDataList);
        return new RdRowInput(rows.toArray(new RdRow[0]), metaData);
    }
}

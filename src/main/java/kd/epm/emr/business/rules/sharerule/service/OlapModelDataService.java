/*
 * Reads and writes OLAP data for a business model. saveData builds a save command whose dimensions
 * are the DataSet's field names minus the measure key, with that key as the only measure. It then
 * writes each row with its last column moved to the front and logs the trace info. queryData runs
 * the SQL builder given at construction and returns the rows in memory. The two-argument
 * constructor leaves the builder null, so that instance can save but its queryData fails the null
 * check.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.Collections;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.rules.support.dataset.OlapRowInput;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 数据查询服务
 */
public class OlapModelDataService implements DataSaveService, DataQueryService {

    private static final Log LOG = LogFactory.getLog(OlapModelDataService.class);

    private final long modelId;

    private final long bizModelId;

    /**
     * Needed only by queryData; set only by the three-argument constructor.
     */
    private SQLBuilder sqlBuilder;

    public OlapModelDataService(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public OlapModelDataService(long modelId, long bizModelId, SQLBuilder sqlBuilder) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.sqlBuilder = sqlBuilder;
    }

    @Override
    public void saveData(DataSet dataSet, TraceInfoParam traceInfoParam) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dataSet.getRowMeta().getFieldNames());
        // The measure column is removed from the dimensions because it is written as the single
        // measure instead.
        saveCommandInfo.getDimensions().remove(DimConstant.MEASURE_KEY);
        saveCommandInfo.setMeasures(new String[]{DimConstant.MEASURE_KEY});
        OlapCommand olapCommand = new OlapCommand(bizModelBean.getOlapConnection(), saveCommandInfo);
        OlapServiceHelper.setTraceId(saveCommandInfo, false);
        try (OlapDataWriter writer = olapCommand.CreateWriter()) {
            // 最后一列（度量值）移到首位
            dataSet.forEach(row -> {
                Object[] values = ((AbstractRow) row).values();
                Object[] newValues = new Object[values.length];
                System.arraycopy(values, 0, newValues, 1, values.length - 1);
                newValues[0] = values[values.length - 1];
                writer.setValues(newValues);
            });
            // Buffered values are flushed before try-with-resources closes the writer.
            writer.flush();
        }
        // A failure in trace logging is only logged, so it neither fails nor reverses data already
        // written.
        try{
            if (traceInfoParam != null){
                DataTraceHelper.logDataTrace(Collections.singletonList(traceInfoParam));
            }
        }catch (Exception e){
            LOG.error("logDataTrace error!",e);
        }
    }

    @Override
    public Input queryData() {
        Objects.requireNonNull(sqlBuilder, "sqlBuilder is null");
        if (LOG.isDebugEnabled()) {
            LOG.debug("sqlBuilder:{}", sqlBuilder);
        }
        // The result set is closed once its rows are wrapped in OlapRowInput.
        try (MDResultSet mdResultSet = OlapServiceHelper.queryData(sqlBuilder)) {
            // 返回内存Input
            return new OlapRowInput(mdResultSet.getRows(), mdResultSet.getMetaData());
        }
    }
}

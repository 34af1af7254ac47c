/*
 * Moves business models into MDDX storage and moves them back, tracking each run in
 * emr_bizmodel_mddx_rd records. upgrade logs a PROCESSING record and saves the model's prior type,
 * cube number and data model id as JSON in that record. It then switches the model to MDDX, clears
 * caches and copies the stored data. If the copy fails, it puts the old settings back.
 * reverseUpgrade reads that JSON later and applies it through setOldInfo. Both data paths buffer
 * rows and write them in batches through save, reading either from the old cube one measure at a
 * time or from a relational table stream.
 */
package kd.epm.emr.business.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.bizmodel.enums.BizModelToMddxStatusEnum;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.mservice.helper.MDDSaveServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.StringUtils;

public class BizModeltoMDDXService {
    /**
     * Rows buffered before each write; every full batch opens and flushes its own writer in save.
     */
    public static final int batchSize = 5000;

    /**
     * 手动还原升级
     * @param bizModelIdSet
     */
    public void reverseUpgrade(Set<Long> bizModelIdSet) {
        // Only models that have an upgrade record can be restored, since the model query below is
        // keyed on these records.
        DynamicObjectCollection records = QueryServiceHelper.query(
                "emr_bizmodel_mddx_rd", "bizmodel,status,oldinfo",
                new QFilter("bizmodel", "in", bizModelIdSet).toArray());
        // If a model has several records, the merge function keeps the last one seen.
        Map<Long, DynamicObject> recordMap = records.stream()
                .collect(Collectors.toMap(o -> o.getLong("bizmodel"), o -> o, (o1, o2) -> o2));

        // Ids whose model is not currently stored as MDDX are not loaded, so they are left
        // unchanged.
        QFilter qFilter = new QFilter("id", "in", recordMap.keySet())
                .and("storagedbtype", "=", DataSourceTypeEnum.MDDX.getNumber());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_bizmodel",
                "id,model,isextmulti,storagedbtype,cubenumber,datamodelid,type", qFilter.toArray());
        Set<Long> modelIdSet = new HashSet<>();
        // When nothing qualifies, nothing is saved and no log is written.
        if (dynamicObjects.length != 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject record = recordMap.get(dynamicObject.getLong("id"));
                if (record != null) {
                    String oldInfo = record.getString("oldinfo");
                    if (StringUtils.isNotEmpty(oldInfo)) {
                        // With no saved snapshot, only the storage type falls back to MDD; type,
                        // cube number and data model id keep their MDDX values.
                        setOldInfo(dynamicObject, JSONUtils.parse(oldInfo, BizModelOldInfo.class));
                    } else {
                        dynamicObject.set("storagedbtype", DataSourceTypeEnum.MDD.getNumber());
                    }
                }
                // Owning model ids are collected into a set so each model's cache is invalidated
                // once after the batch save.
                modelIdSet.add(dynamicObject.getLong("model_id"));
            }
            SaveServiceHelper.save(dynamicObjects);

            for (Long modelId : modelIdSet) {
                EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            }
            // Every cached connection address under this prefix is dropped, not only those of the
            // restored cubes.
            GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("_conn_adr_");
            // The log covers the whole input set, so ids that were skipped above still get a
            // RETRACT_SUCCESS record, created if missing.
            saveUpgradeLog(bizModelIdSet, BizModelToMddxStatusEnum.RETRACT_SUCCESS, null, null);
        }
    }

    /**
     * 手动升级
     *
     * @param modelId
     * @param bizModelId
     */
    public void upgrade(long modelId, long bizModelId) {
        // PROCESSING stamps a new start time and clears the end time before any work starts.
        saveUpgradeLog(bizModelId, BizModelToMddxStatusEnum.PROCESSING, null, null);
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizModelId,
                    "emr_bizmodel", "id,number,isextmulti,modelsource,type,enable,storagedbtype,cubenumber,datamodelid");
            DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.getDataSourceType(dynamicObject.getString("storagedbtype"));
            // Rejection throws into the outer catch, so the caller sees a FAIL log entry rather
            // than an exception.
            if (dataSourceType == DataSourceTypeEnum.MDDX || BizModelSourceEnum.EDAH.getValue().equals(dynamicObject.getString("modelsource"))) {
                throw new KDBizException(ResManager.loadKDString("MDDX模型或会计事件库模型不允许升级。",
                        "BizModeltoMDDXService_3", "epm-emr-business"));
            }
            // The snapshot is taken before any field is changed and is stored right away, so
            // reverseUpgrade can restore the model even if a later step fails.
            BizModelOldInfo bizModelOldInfo = new BizModelOldInfo(dynamicObject.getString("type"),
                    dynamicObject.getString("cubenumber"), dynamicObject.getString("datamodelid"));
            // A null status leaves status and times as they are; the null info argument does clear
            // the record's info field.
            saveUpgradeLog(bizModelId, null, null, JSONUtils.toJson(bizModelOldInfo));

            dynamicObject.set("storagedbtype", DataSourceTypeEnum.MDDX.getNumber());
            dynamicObject.set("type", BizModelTypeEnum.MUITL.getValue());
            dynamicObject.set("isextmulti", true);
            // A relational model gets a new cube number generated from its number and id, and its
            // data model id is reset to 0; multidimensional models keep their cube number.
            if (BizModelTypeEnum.RELATION.getValue().equals(bizModelOldInfo.getModelType())) {
                String cubeNumber = BizModelServiceHelper.getNewBizModelCubeNumber(dynamicObject.getString("number"), dynamicObject.getLong("id"));
                dynamicObject.set("cubenumber", cubeNumber);
                dynamicObject.set("datamodelid", 0L);
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            // Only the connection address of the cube now in use is invalidated.
            GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("_conn_adr_" + dynamicObject.getString("cubenumber"));
            try {
                // When enable holds "2", the model is switched without copying any data.
                if (!"2".equals(dynamicObject.getString("enable"))) {
                    upgradeData(modelId, bizModelId, bizModelOldInfo);
                }
            } catch (Exception e) {
                // On a copy failure, the old storage settings are written back before rethrowing,
                // so the outer catch logs FAIL.
                setOldInfo(dynamicObject, bizModelOldInfo);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                throw e;
            }
            saveUpgradeLog(bizModelId, BizModelToMddxStatusEnum.SUCCESS, null, null);
        } catch (Exception e) {
            saveUpgradeLog(bizModelId, BizModelToMddxStatusEnum.FAIL, e.getMessage(), null);
        }
    }

    /**
     * A null snapshot changes nothing. A relational type also turns off isextmulti, while MDD
     * leaves isextmulti at the value set during upgrade.
     */
    protected void setOldInfo(DynamicObject dynamicObject, BizModelOldInfo bizModelOldInfo) {
        if (bizModelOldInfo != null) {
            dynamicObject.set("cubenumber", bizModelOldInfo.getCubeNumber());
            dynamicObject.set("datamodelid", bizModelOldInfo.getDataModelId());
            dynamicObject.set("type", bizModelOldInfo.getModelType());
            String modelType = bizModelOldInfo.getModelType();
            if (BizModelTypeEnum.RELATION.getValue().equals(modelType)) {
                dynamicObject.set("storagedbtype", DataSourceTypeEnum.RELATION.getNumber());
                dynamicObject.set("isextmulti", false);
            } else {
                dynamicObject.set("storagedbtype", DataSourceTypeEnum.MDD.getNumber());
            }
        }
    }

    /**
     * 迁移业务模型原有数据到MDDX存储
     *
     * @param modelId
     * @param bizModelId
     * @param bizModelOldInfo
     */
    protected void upgradeData(long modelId, long bizModelId, BizModelOldInfo bizModelOldInfo) {
        // The cache is rebuilt after the save in upgrade, so the bean reflects the new MDDX
        // settings.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        BizModelBean mddxBizModel = modelCache.getBizModelById(bizModelId);
        // batchEnable returns a message per id only on failure; any message aborts before data is
        // copied.
        Map<Long, String> result = new EmrBizModelService(modelId).batchEnable(true, new Long[]{bizModelId});
        if (result.get(bizModelId) != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("启用失败：%s",
                    "BizModeltoMDDXService_2", "epm-emr-business"), result.get(bizModelId)));
        }
        // The enabled flag was read from the cache before enabling, so a model that was disabled
        // is disabled again after the enable step.
        if (!mddxBizModel.isEnable()) {
            new EmrBizModelService(modelId).batchEnable(false, new Long[]{bizModelId});
        }
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        try {
            // Dimension and measure numbers keep the collection's order; the save commands rely on
            // this order matching the column order of each row.
            List<String> dimList = mddxBizModel.getBizModelDimCollection().stream().filter(d -> !d.isMetric())
                    .map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
            List<String> measures = mddxBizModel.getBizModelDimCollection().stream().filter(IBaseBizModelDim::isMetric)
                    .map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
            // The snapshot's type picks the source: multidimensional data is read from the old
            // cube, relational data from the old table.
            if (BizModelTypeEnum.MUITL.getValue().equals(bizModelOldInfo.getModelType())) {
                mddUpgradeData(modelCache, mddxBizModel, dimList, measures);
            } else if (BizModelTypeEnum.RELATION.getValue().equals(bizModelOldInfo.getModelType())) {
                relationUpgradeData(bizModelOldInfo, mddxBizModel, dimList, measures);
            } else {
                throw new KDBizException("not support model type.");
            }
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("升级数据失败: %s",
                    "BizModeltoMDDXService_1", "epm-emr-business"), e.getMessage()));
        }
    }

    protected void mddUpgradeData(EpbsModelCache modelCache, BizModelBean mddxBizModel, List<String> dimList, List<String> measures) {
        // Reads through the model's data source for the same cube number, while writes go through
        // the bean's MDDX connection.
        OlapConnection olapConnection = OlapManagerHelper.getOlapConnection(modelCache.getModel().getDataSource(),
                mddxBizModel.getCube());
        // One query per measure. The select filters the Metric dimension to that member and
        // returns the money column, which is then saved as the measure's value. For example, dims
        // [Entity, Period] and measure Amount turn row [E1, P1, 100] into Amount=100 at E1/P1.
        for (String measure : measures) {
            OlapCommand queryCmd = new OlapCommand(olapConnection, getSelectCommandInfo(dimList, measure));
            OlapCommand saveCmd = new OlapCommand(mddxBizModel.getOlapConnection(), getSaveCommandInfo(dimList, measure));
            try (OlapDataReader olapDataReader = queryCmd.executeReader(StringMetadataBuilder.INSTANCE)) {
                List<Object[]> newValuesList = new ArrayList<>(batchSize);
                while (olapDataReader.next()) {
                    Object[] values = new Object[olapDataReader.getFieldCount()];
                    olapDataReader.getValues(values);
                    newValuesList.add(values);
                    // Batching example: 12000 rows are written as 5000, 5000 and then the 2000
                    // left over after the loop.
                    if (newValuesList.size() == batchSize) {
                        save(saveCmd, newValuesList);
                        newValuesList.clear();
                    }
                }
                if (!newValuesList.isEmpty()) {
                    save(saveCmd, newValuesList);
                }
            }
        }
    }

    public void relationUpgradeData(BizModelOldInfo bizModelOldInfo, BizModelBean mddxBizModel,
                                    List<String> dimList, List<String> measures) {
        // The relational source is addressed by the cube number kept in the snapshot.
        BizTableRequest request = new BizTableRequest(bizModelOldInfo.getCubeNumber());
        // Each column is aliased to its own name, with dimensions first and then measures, so
        // column names resolve to model dims and order matches the save command.
        List<BizDataModelRequest.SelectField> fields = new ArrayList<>(10);
        dimList.forEach(dim -> fields.add(new BizDataModelRequest.SelectField(dim, dim)));
        measures.forEach(dim -> fields.add(new BizDataModelRequest.SelectField(dim, dim)));
        request.setSelects(fields);
        // No row cap is applied and ids are left out, so only dimension and measure columns come
        // back.
        request.setTop(Integer.MAX_VALUE);
        request.setIgnoreId(true);
        BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(request);
        if (response.isSuccess()) {
            OlapCommand saveCmd = new OlapCommand(mddxBizModel.getOlapConnection(), getSaveCommandInfo(dimList, measures));
            try (BizResultDataSet dataSet = (BizResultDataSet) response.getData()) {
                // A successful response with no data set copies nothing and returns.
                if (dataSet == null) {
                    return;
                }
                List<Object[]> newValuesList = new ArrayList<>(batchSize);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Rows that are not AbstractRow are skipped, since only that type exposes raw
                    // values and field metadata.
                    if (row instanceof AbstractRow) {
                        Object[] values = ((AbstractRow) row).values();
                        Field[] rowFields = ((AbstractRow) row).getRowMeta().getFields();
                        for (int i = 0; i < rowFields.length; i++) {
                            String fieldName = rowFields[i].getName();
                            // Each column name is looked up as a model dimension; measures go
                            // through handleMeasureValue and other dimensions through the
                            // extension-member conversion.
                            IBizModelDim bizModelDim = mddxBizModel.getBizModelDim(fieldName);
                            Object value = values[i];
                            values[i] = bizModelDim.isMetric() ? handleMeasureValue(value) : MDDSaveServiceHelper.handleExtDimMember(value);
                        }
                        newValuesList.add(values);
                    }
                    // The batch check runs after every row, so writes stay at batchSize rows each.
                    if (newValuesList.size() == batchSize) {
                        save(saveCmd, newValuesList);
                        newValuesList.clear();
                    }
                }
                if (!newValuesList.isEmpty()) {
                    save(saveCmd, newValuesList);
                }
            }
        } else {
            // A failed query surfaces its message, which upgradeData then wraps.
            throw new KDBizException(response.getMessage());
        }
    }

    /**
     * Dates are converted to the OLAP date form, empty strings become null, and any other value,
     * including null, passes through unchanged.
     */
    public static Object handleMeasureValue(Object original) {
        if (original instanceof Date) {
            return OlapDateUtils.parseOlapDate((Date) original);
        } else {
            if (original instanceof String && StringUtils.isEmpty(original.toString())) {
                return null;
            } else {
                return original;
            }
        }
    }

    /**
     * Wraps a single id in a set so that one routine handles both single and batch logging.
     */
    protected void saveUpgradeLog(long bizModelId, BizModelToMddxStatusEnum status, String info, String oldInfo) {
        Set<Long> idSet = new HashSet<>(16);
        idSet.add(bizModelId);
        saveUpgradeLog(idSet, status, info, oldInfo);
    }

    protected void saveUpgradeLog(Set<Long> bizModelIdSet, BizModelToMddxStatusEnum status, String info, String oldInfo) {
        QFilter[] filters = new QFilter("bizmodel", "in", bizModelIdSet).toArray();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_bizmodel_mddx_rd", "bizmodel,starttime,endtime,status,info,oldinfo", filters);
        // Existing records are keyed by the referenced model id; duplicates keep the last one.
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getLong("bizmodel_id"), o -> o, (o1, o2) -> o2));
        List<DynamicObject> newDys = new ArrayList<>(bizModelIdSet.size() - dynamicObjectMap.size());
        for (Long bizModelId : bizModelIdSet) {
            Date now = TimeServiceHelper.now();
            DynamicObject dynamicObject = dynamicObjectMap.get(bizModelId);
            // A model without a record gets a new one, which is saved separately from the loaded
            // records.
            if (dynamicObject == null) {
                dynamicObject = DynamicObjectUtils.newDynamicObject("emr_bizmodel_mddx_rd");
                dynamicObject.set("endtime", null);
                newDys.add(dynamicObject);
            }
            // PROCESSING restarts the timing; any other non-null status ends it; a null status
            // touches neither times nor status.
            if (status == BizModelToMddxStatusEnum.PROCESSING) {
                dynamicObject.set("starttime", now);
                dynamicObject.set("endtime", null);
            } else {
                if (status != null) {
                    dynamicObject.set("endtime", now);
                }
            }
            dynamicObject.set("bizmodel", bizModelId);
            if (status != null) {
                dynamicObject.set("status", status.getValue());
            }
            // Info is cut to its first 2000 characters, and a null argument clears any earlier
            // message.
            dynamicObject.set("info", info != null && info.length() > 2000 ? info.substring(0, 2000) : info);
            // The snapshot is only written when given, so later status updates keep it for
            // reverseUpgrade.
            if (oldInfo != null) {
                dynamicObject.set("oldinfo", oldInfo);
            }
        }
        // New records are saved first, then the loaded ones with their updated fields.
        if (!newDys.isEmpty()) {
            SaveServiceHelper.save(newDys.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * The select asks for the money column only, skips null and dynamically calculated cells, and
     * limits Metric to the one measure.
     */
    protected SelectCommandInfo getSelectCommandInfo(List<String> dimList, String measure) {
        SelectCommandInfo selectInfo = new SelectCommandInfo();
        selectInfo.setDimensions(new ArrayList<>(dimList));
        selectInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        selectInfo.setExcludeNull(true);
        selectInfo.setExcludeDynamicCalcResult(true);
        selectInfo.addFilter("Metric", new String[]{measure});
        return selectInfo;
    }

    /**
     * Builds a save layout of the dimensions plus that one measure, matching the per-measure rows
     * read by getSelectCommandInfo.
     */
    protected SaveCommandInfo getSaveCommandInfo(List<String> dimList, String measure) {
        return getSaveCommandInfo(dimList, new ArrayList(Collections.singletonList(measure)));
    }

    protected SaveCommandInfo getSaveCommandInfo(List<String> dimList, List<String> measures) {
        SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
        saveCommandInfo.setDimensions(dimList);
        saveCommandInfo.setMeasures(measures);
        return saveCommandInfo;
    }

    /**
     * Each call opens a writer, sends every row in order and flushes once; the writer is closed
     * even if a row fails.
     */
    protected void save(OlapCommand cmd, List<Object[]> rows) {
        try (OlapDataWriter writer = cmd.CreateWriter()) {
            for (Object[] row : rows) {
                writer.setValues(row);
            }
            writer.flush();
        }
    }

}

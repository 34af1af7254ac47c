/*
 * Answers lookup requests for the analysis layer. It lists the EMR models the current user may
 * access, the business models of one model, and the dimension and measure columns of a business
 * model. The two lists come from database queries on epbs_model and emr_bizmodel. The columns come
 * from cached model metadata via EpbsModelCacheHelper. The methods share no state, can be called
 * in any order, and return plain DTOs with ids turned into strings.
 */
package kd.epm.emr.business.analysis.qing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.analysis.qing.base.QingConstant;
import kd.epm.emr.business.analysis.qing.base.QingDataTypeEnum;
import kd.epm.emr.business.analysis.qing.dto.BizModelInfo;
import kd.epm.emr.business.analysis.qing.dto.DimensionAndMeasureDto;
import kd.epm.emr.business.analysis.qing.dto.FieldColumn;
import kd.epm.emr.business.analysis.qing.dto.ModelInfo;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

public class QingHelper {

    /**
     * Returns the permitted models ordered by shownumber. The permission lookup runs for
     * AppTypeEnum.EMR with a null second argument and a fixed code string, and its id collection
     * drives one IN query.
     */
    public static List<ModelInfo> getModelList() {
        Collection<Long> modelIds = ModelPermHelper.getModelPermByUser(AppTypeEnum.EMR, null, "47150e89000000ac");
        List<ModelInfo> list = new ArrayList<>(modelIds.size());
        // When no ids are permitted, no query runs, so an empty IN filter never reaches the
        // database.
        if (modelIds.size() == 0) {
            return new ArrayList<>(1);
        }

        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "in", modelIds.toArray()));
        DynamicObjectCollection modelDys = QueryServiceHelper.query("epbs_model", "id,shownumber,name", qFilters.toArray(new QFilter[] {}), "shownumber");
        for (DynamicObject dy : modelDys) {
            ModelInfo modelInfo = new ModelInfo();
            modelInfo.setId(dy.getString("id"));
            modelInfo.setNumber(dy.getString("shownumber"));
            modelInfo.setName(dy.getString("name"));
            list.add(modelInfo);
        }

        return list;
    }

    /**
     * Lists the business models of one model in dseq order. Rows whose enable code is neither the
     * ENABLE nor the DISABLE code are left out, and enable is queried but not copied into
     * BizModelInfo.
     */
    public static List<BizModelInfo> getBizModelList(Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        List<String> enables = new ArrayList<>(1);
        enables.add(StatusEnum.ENABLE.getCode());
        enables.add(StatusEnum.DISABLE.getCode());
        qFilter.and("enable", "in", enables.toArray(new String[] {}));
        DynamicObjectCollection dyList = QueryServiceHelper.query("emr_bizmodel", "id,number,name,enable", new QFilter[] { qFilter }, "dseq asc");

        List<BizModelInfo> list = new ArrayList<>(dyList.size());
        for (DynamicObject dy : dyList) {
            BizModelInfo bizModelInfo = new BizModelInfo();
            bizModelInfo.setId(dy.getString("id"));
            bizModelInfo.setNumber(dy.getString("number"));
            bizModelInfo.setName(dy.getString("name"));
            list.add(bizModelInfo);
        }

        return list;
    }

    /**
     * Builds the columns of one business model in dseq order: fields with a dimension bean become
     * dimension columns, and all others become measure columns. The DTO holds the same list
     * objects that are filled below, so the early returns yield empty but non-null lists.
     */
    public static DimensionAndMeasureDto getDimensionAndMeasureList(Long modelId, Long bizModelId) {
        List<FieldColumn> dimensions = new ArrayList<>(100);
        List<FieldColumn> measures = new ArrayList<>(100);
        DimensionAndMeasureDto measureDto = new DimensionAndMeasureDto();
        measureDto.setDimensions(dimensions);
        measureDto.setMeasures(measures);

        if (!LongUtil.isvalidLong(modelId)) {
            return measureDto;
        }
        if (!LongUtil.isvalidLong(bizModelId)) {
            return measureDto;
        }

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
        // The result is re-sorted by dseq, so column order does not depend on the order of the
        // returned collection.
        Collection<IBizModelDim> fields = bizModel.getBizModelDimCollection(true);
        fields = fields.stream().sorted(Comparator.comparing(IBizModelDim::getDseq)).collect(Collectors.toList());
        for (IBizModelDim bizModelDim : fields) {
            boolean isMustInput = false;
            if (bizModelDim.getDimensionBean() != null) {
                // A dimension column is must-input only when isFromDomain() holds.
                if (bizModelDim.isFromDomain()) {
                    isMustInput = true;
                }
                dimensions.add(new FieldColumn(bizModelDim.getId().toString(), bizModelDim.getNumber(), bizModelDim.getNameString(), isMustInput));
                continue;
            }

            // The type starts as string and becomes number for decimal fields. The switch then
            // forces string for STRING, DATETIME and ENUMTP, and any other data type keeps the
            // decimal-based choice.
            QingDataTypeEnum qingDataTypeEnum = QingDataTypeEnum.STRING;
            if (bizModelDim.isDecimal()) {
                qingDataTypeEnum = QingDataTypeEnum.NUMBER;
            }
            switch (bizModelDim.getDataType()) {
                case STRING:
                    qingDataTypeEnum = QingDataTypeEnum.STRING;
                    break;
                case DATETIME:
                    qingDataTypeEnum = QingDataTypeEnum.STRING;
                    break;
                case ENUMTP:
                    qingDataTypeEnum = QingDataTypeEnum.STRING;
                    break;
                default:
                    break;
            }
            measures.add(new FieldColumn(bizModelDim.getId().toString(), bizModelDim.getNumber(), bizModelDim.getNameString(), qingDataTypeEnum.getCode()));

        }

        // Unless the business model is a relation or extended multi-model, a numeric measure with
        // the constant id and number is appended. It uses the label keyed QingHelper_10 and is
        // added only when no existing measure number matches the constant ignoring case, so it
        // never appears twice.
        if (!bizModel.isRelationModelOrExtMultiModel()) {
            FieldColumn find = measures.stream().filter(m -> m.getNumber().equalsIgnoreCase(QingConstant.MD_MEASURE_FILED_NUMBER)).findFirst().orElse(null);
            if (find == null) {
                measures.add(new FieldColumn(QingConstant.MD_MEASURE_FILED_ID.toString(), QingConstant.MD_MEASURE_FILED_NUMBER, ResManager.loadKDString("金额", "QingHelper_10", "epm-emr-business", new Object[0]), QingDataTypeEnum.NUMBER.getCode()));
            }
        }

        return measureDto;
    }

}

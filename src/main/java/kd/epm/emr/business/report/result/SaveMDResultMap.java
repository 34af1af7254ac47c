/*
 * Gathers cell values entered in a report area and turns them into save requests for the model.
 * Dimensional values go into areaData, keyed by member numbers in getCrossDims order, and
 * getSaveCommandInfo turns each one into a row of members plus the money field. Relation values go
 * into relationAreaData, which keeps insertion order, and getRelationSaveCommandInfo turns each
 * one into a row keyed by metric and field numbers. getCrossDims lazily builds the key order: the
 * row and column dimensions, then one from-entity dimension for each dimension in getNeedFromDims.
 * It fills dim2FromDimMap in the same pass, and getDimIndexMap and getDim2FromDimMap rely on it.
 */
package kd.epm.emr.business.report.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.helper.ReportMDDataHelper;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class SaveMDResultMap implements Serializable, DimMemberConstant {

    AreaContext areaContext;
    /**
     * Each key list holds one member number per entry of getCrossDims, at the same positions.
     */
    private Map<List<String>, Object> areaData;
    private Map<List<Object>, Object> relationAreaData;
    private List<String> crossDims;

    /**
     * Maps an appended from-entity dimension to the dimension it was derived from; only
     * getCrossDims fills it.
     */
    Map<String, String> dim2FromDimMap;
    /**
     * Position of each cross dimension in getCrossDims, used to copy members into from-entity
     * slots.
     */
    Map<String, Integer> dimIndexMap;

    public SaveMDResultMap(AreaContext areaContext) {
        this.areaContext = areaContext;
        this.areaData = new HashMap<>(16);
        this.relationAreaData = new LinkedHashMap<>(16);
    }

    public AreaContext getAreaContext() {
        return areaContext;
    }

    public Map<List<String>, Object> getAreaData() {
        return areaData;
    }

    public Map<List<Object>, Object> getRelationAreaData() {
        return relationAreaData;
    }

    /**
     * A key list equal to an existing one replaces that value while keeping the entry's original
     * position.
     */
    public void addRelationAreaData(List<Object> fieldVals, Object val) {
        this.relationAreaData.put(fieldVals, val);
    }

    public void addSingleCrossVal(Map<String, SimpleDimMember> allDimMemMap, Object val) {
        List<String> memNumList = getCrossMemNumList(allDimMemMap);
        addSingleCrossVal(memNumList, val);
    }

    public void addSingleCrossVal(List<String> memNumList, Object val) {
        this.areaData.put(memNumList, val);
    }

    public List<String> getCrossMemNumList(Map<String, SimpleDimMember> allDimMemMap) {
        List<String> crossMemNumList = new ArrayList<>(16);
        // 维度顺序决定key的顺序
        this.getCrossDims().forEach(d -> {
            String key = d;
            // A from-entity dimension reads the member of its source dimension, so with cross dims
            // [E, P, fromE] the member of E fills both the first and last positions.
            if (StringUtils.isNotEmpty(this.getDim2FromDimMap().get(d))) {
                key = this.getDim2FromDimMap().get(d);
            }
            SimpleDimMember sdm = allDimMemMap.get(key);
            // Dimensions without a member get a null entry, so positions stay aligned with
            // getCrossDims().
            crossMemNumList.add(sdm != null ? sdm.getNumber() : null);
        });

        return crossMemNumList;
    }

    public boolean isExit(List<String> memNumList) {
        List<String> keys = new ArrayList<>(16);
        // Incoming strings may carry a view, so each is reduced to its member number to match
        // stored keys.
        memNumList.forEach(m -> keys.add(DimMemberTranUtils.getMemNum(DimMemberTranUtils.getSplitMem(m))));

        // A list shorter than getCrossDims lacks the appended from-entity slots; each slot is
        // filled by copying the member at its source index if that index is within the list. For
        // example, with cross dims [E, P, fromE] and members [e, p], fromE maps to E at index 0,
        // so keys become [e, p, e].
        int size = keys.size();
        if (size != getCrossDims().size()) {
            for (int i = size; i < getCrossDims().size(); i++) {
                String dim = this.getDim2FromDimMap().get(getCrossDims().get(i));
                Integer index = null;
                if (StringUtils.isNotEmpty(dim) && (index = getDimIndexMap().get(dim)) != null && index < size) {
                    keys.add(keys.get(index));
                }
            }
        }
        // A slot that cannot be filled leaves the list shorter than stored keys, so the check is
        // false.
        return getAreaData().containsKey(keys);
    }

    public boolean isEmpty() {
        return getAreaData().isEmpty() && getRelationAreaData().isEmpty();
    }

    public List<String> getCrossDims() {
        if (crossDims == null) {
            // Copies the context list so that appending from-entity dimensions leaves the
            // context's row and column dimensions untouched.
            crossDims = new ArrayList<>(this.getAreaContext().getRowColDims());

            this.dim2FromDimMap = new HashMap<>(16);
            for (int i = 0; i < this.getAreaContext().getRowColDims().size(); i++) {
                String d = this.getAreaContext().getRowColDims().get(i);
                if (this.getAreaContext().getNeedFromDims().contains(d)) {
                    String fromEntityDim = DimMemberTranUtils.getFromEntityDim(d);
                    crossDims.add(fromEntityDim);
                    dim2FromDimMap.put(fromEntityDim, d);
                }
            }
        }
        return crossDims;
    }

    public Map<String, Integer> getDimIndexMap() {
        if (dimIndexMap == null) {
            dimIndexMap = new HashMap<>(16);
            for (int i = 0; i < this.getCrossDims().size(); i++) {
                dimIndexMap.put(getCrossDims().get(i), i);
            }
        }
        return dimIndexMap;
    }

    public Map<String, String> getDim2FromDimMap() {
        if (dim2FromDimMap == null) {
            getCrossDims();
        }
        return dim2FromDimMap;
    }

    public EmrModelCUDRequest getSaveCommandInfo(Map<String, SimpleDimMember> areaDimMemMap) {
        EmrModelCUDRequest request = new EmrModelCUDRequest(areaContext.getModelId(), areaContext.getBizModelId());
        BizModelMemberServiceHelper serviceHelper = new BizModelMemberServiceHelper(areaContext.getModelId(),
                areaContext.getBizModelId());
        // The members shared by every row come from the area's page and view dimensions.
        Map<String, String> pvMembers = ReportMDDataHelper.addPVDimMemToCommandInfo(request, areaDimMemMap, getAreaContext());
        if (CollectionUtils.isNotEmpty(this.getAreaContext().getNeedFromDims())) {
            // When from-entity dimensions exist, every row gets R_DIM set to "RNone".
            pvMembers.put(R_DIM, "RNone");
        }

        for (Map.Entry<List<String>, Object> entry : getAreaData().entrySet()) {
            // Empty keys are skipped; any other key must have at least one entry per cross
            // dimension, or indexing fails.
            if (CollectionUtils.isEmpty(entry.getKey())) {
                continue;
            }
            // Each row gets its own copy, so the cross members of one row never leak into the
            // next.
            Map<String, String> memberMap = new HashMap<>(pvMembers);
            Object value = entry.getValue();
            for (int i = 0; i < this.getCrossDims().size(); i++) {
                memberMap.put(getCrossDims().get(i), entry.getKey().get(i));
            }
            // The data type is resolved for each member combination, and only date-typed cells are
            // converted to the OLAP date string.
            if (serviceHelper.getMemberDataType(memberMap).getMemberDataTypeEnum() == MemberDataTypeEnum.DATETP) {
                // 特殊处理日期类型，确保入库格式符合预期
                value = OlapDateUtils.getOlapDateString(value);
            }

            Map<String, Object> rowData = new HashMap<>(memberMap);
            rowData.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
            request.add(rowData);
        }

        return request;
    }

    public EmrModelCUDRequest getRelationSaveCommandInfo(Map<String, Object> pvDataMap) {
        EmrModelCUDRequest request = new EmrModelCUDRequest(areaContext.getModelId(), areaContext.getBizModelId());

        // This writes R_DIM into the caller's map, so the change is visible after the call.
        if (CollectionUtils.isNotEmpty(this.getAreaContext().getNeedFromDims())) {
            pvDataMap.put(R_DIM, "RNone");
        }
        request.setUnifiedRowMeta(false);

        Set<String> dimFields = this.getAreaContext().getField2DimMap().keySet();
        for (Map.Entry<List<Object>, Object> entry : getRelationAreaData().entrySet()) {
            if (CollectionUtils.isEmpty(entry.getKey())) {
                continue;
            }
            // Entries whose key yields no metric number produce no row.
            String metricNum = TranNumberHelper.getMetricNum(entry.getKey());
            if (metricNum == null) {
                continue;
            }
            Map<String, Object> rowDataMap = new HashMap<>(16);
            rowDataMap.putAll(pvDataMap);
            rowDataMap.put(metricNum, exchangeVal(request.getBizModel(), metricNum, entry.getValue()));
            for (int i = 0; i < getCrossDims().size(); i++) {
                String fieldNum = getCrossDims().get(i);
                Object val = entry.getKey().get(i);
                // String values on dimension fields are reduced to the member number; other fields
                // pass through to exchangeVal unchanged.
                if (dimFields.contains(fieldNum) && val instanceof String) {
                    val = DimMemberTranUtils.getMemNum(DimMemberTranUtils.getSplitMem(val.toString()));
                }
                rowDataMap.put(fieldNum, exchangeVal(request.getBizModel(), fieldNum, val));
            }

            // 合并模式补全来源字段，用于数据保存处理时进行处理
            if (this.getAreaContext().isMergeOffset()) {
                this.getAreaContext().getNeedFromDims().forEach(d -> {
                    String fromDim = areaContext.getEntityToFromEntityMap().get(d);
                    if (fromDim != null) {
                        // Each from-entity field copies the value already written for its entity
                        // field, so it must run after the cross-dimension loop.
                        rowDataMap.put(fromDim, rowDataMap.get(d));
                    }
                });
            }

            request.getRows().add(DataSetRowUtil.createRow(rowDataMap, request.getBizModel(), true));
        }

        return request;
    }

    public Object exchangeVal(BizModelBean modelBean, String fieldNum, Object val) {
        // Resolves the field definition from the business model and converts the raw cell value
        // through SpreadDataModelUtil for that field.
        BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(modelBean, fieldNum);
        return SpreadDataModelUtil.getValveFromCell(this.getAreaContext().getModelId(), fieldBean, val, "exchangeVal", true,
                false);
    }

}

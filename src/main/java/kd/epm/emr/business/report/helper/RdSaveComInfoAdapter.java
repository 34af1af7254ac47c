/*
 * Rewrites the rows of a save request for a data area that has relation area info, but only when
 * the context's business model is an extended multi-model. First, every row gets source-dimension
 * values copied in, R set to "RNone", and possibly a switched process member. The rows are then
 * split into insert, update and delete by primary key and content, and the request's row list is
 * rebuilt. Inserts pass through unchanged, updates that touch non-metric fields get a delete row
 * built from the original auto-float values placed ahead of them, and deletes are rebuilt from
 * those originals with measures cleared. Changed fields travel in the request's custom params
 * under UPDATE_FIELD_MAP.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.business.report.model.AutoFloatResultInfo;
import kd.epm.emr.business.report.service.ViewFieldQueryService;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * An instance changes the request it was given and hands back that same object from check; the
 * model bean and measure set are cached per instance.
 */
public class RdSaveComInfoAdapter {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, RdSaveComInfoAdapter.class);
    /**
     * Key in the request's custom params; the value maps a field name to the set of row ids whose
     * value for that field was changed.
     */
    public static final String UPDATE_FIELD_MAP = "UPDATE_FIELD_MAP";
    private AreaContext         ctx;
    private IDataAreaSetting    areaSetting;
    /**
     * Merged into every rebuilt delete row after the original values are filled in, so its entries
     * win over them.
     */
    private Map<String, Object> pvMap;
    private EmrModelCUDRequest  request;
    private BizModelBean        bizModelBean;


    public RdSaveComInfoAdapter(AreaContext ctx, IDataAreaSetting areaSetting, Map<String, Object> pvMap, EmrModelCUDRequest saveComInfo) {
        this.ctx = ctx;
        this.areaSetting = areaSetting;
        this.pvMap = pvMap;
        this.request = saveComInfo;
    }

    /**
     * Returns the same request object; its rows are replaced only when relation area info exists
     * and the business model is an extended multi-model, otherwise it is returned untouched.
     */
    public EmrModelCUDRequest check(){
        if (areaSetting.getRelationAreaInfo()!= null && ctx != null && ctx.getBizModelBean() != null
                && ctx.getBizModelBean().isExtMultiModel()) {
            transMDDSaveComInfo();
        }
        return request;
    }



    /**
     * 需要特殊处理：
     * 多维度模型的行数据insert, 需要将复用的其他业务模型的维度值从原始值改成替换成快照的值
     * 且R维度变为None的成员值，
     */
    private void transMDDSaveComInfo() {
        //对数据做特殊处理，因为要用R
        specialHandle(request);
        // Classification must follow specialHandle, because that step only leaves delete-looking
        // rows untouched if they really are deletes.
        Tuple<List<Row>, List<Row>, List<Row>> cud = splitRows(request.getRows());
        List<Row> transRows = new ArrayList<>(16);
        // The three lists from splitRows are separate lists, so clearing the request's list does
        // not lose those rows.
        request.getRows().clear();
        transMDDRows_insert(cud.p1, transRows);
        transMDDRows_update(cud.p2, transRows);
        transMDDRows_delete(cud.p3, transRows);

        request.setRows(transRows);
        logger.info(String.format("MDDAdapter#printRequest save split insert rows=%s, update rows=%s, delete rows=%s",
                cud.p1.size(), cud.p2.size(), cud.p3.size()));
    }


    /**
     * A null id means create; otherwise a row with any non-null non-id value is an update and the
     * rest are deletes. For example, id 5 with every other field null is a delete, while id 5 with
     * one filled field is an update.
     */
    public static Tuple<List<Row>, List<Row>, List<Row>> splitRows(List<Row> rows) {
        List<Row> createRows = Lists.newArrayList();
        List<Row> updateRows = Lists.newArrayList();
        List<Row> deleteRows = Lists.newArrayList();
        for (Row row : rows) {
            if (isCreateRow(row)) {
                createRows.add(row);
            }
            else if(!isDelete(row)){
                updateRows.add(row);
            }
            else{
                deleteRows.add(row);
            }
        }
        return Tuple.create(createRows, updateRows, deleteRows);
    }

    public static boolean isCreateRow(Row row){
        return IDUtils.isNull(getPkId(row));
    }

    /**
     * True only for an AbstractRow that has at least one value and whose non-id values are all
     * null; any other row type, or an empty value array, counts as not a delete.
     */
    public static boolean isDelete(Row row){
        if (row instanceof AbstractRow) {
            Object[] values = ((AbstractRow) row).values();
            if (values != null && values.length > 0){
                // Field names are looked up by position, so value index i pairs with the meta's
                // field i.
                RowMeta rowMeta = BizDataQueryUtil.getRowMeta(row);

                for (int i = 0 ; i <values.length ; i++) {
                    if (values[i] != null && !IRdQueryService.ID_FIELD.equals(rowMeta.getFieldName(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing at all, including the merge-offset process switch, unless the context lists
     * needed source dims and there are rows. For each non-null row it copies each dim's original
     * value into that dim's mapped source field and sets R, then, under merge offset, swaps the
     * process member according to whether the org member is a leaf.
     */
    public void handleEPLogic(List<Row> rows) {

        // ctx.getNeedFromDims() must not be null, since the ArrayList copy constructor throws on
        // null.
        List<String> needFromDims = new ArrayList<>(ctx.getNeedFromDims());
        if (CollectionUtils.isNotEmpty(needFromDims) && CollectionUtils.isNotEmpty(rows)){

            for (Row row : rows) {
                if (row == null) {
                    continue;
                }

                for (String dim : needFromDims){
                    String fromEntity = ctx.getEntityToFromEntityMap().get(dim);
                    //删除行不设置来源维度的值
                    if (!RdSaveComInfoAdapter.isDelete(row)) {
                        DataSetRowUtil.setValue(row, fromEntity, BizDataQueryUtil.getOriginalValue(row, dim));
                    }
                }
                if (!RdSaveComInfoAdapter.isDelete(row)) {
                 //删除行不设置R
                    DataSetRowUtil.setValue(row, DimMemberConstant.R_DIM, "RNone");
                }
                // Unlike the two steps above, this step is not restricted to non-delete rows.
                if(ctx.isMergeOffset()){
                    // 获取流程维度的值
                    String processNum = BizDataQueryUtil.getStringValue(row,ctx.getProcessDim());
                    //获取组织维度的值
                    String orgDim = BizDataQueryUtil.getStringValue(row,ctx.getMainDimNum());
                    //判断组织成员是否是叶子节点
                    IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(ctx.getMainDimNum());
                    MemberBean memberBean = bizModelDim.getMember(orgDim);
                    // An org member not found in the dimension leaves the process value as it is.
                    if(memberBean != null){
                        String exchangeProcess = DimMemberTranUtils.exchangeProcess(processNum,memberBean.isLeaf());
                        if(!StringUtils.equals(processNum,exchangeProcess)){
                            DataSetRowUtil.setValue(row,ctx.getProcessDim(),exchangeProcess);
                        }
                    }
                }
            }
        }

    }



    private void specialHandle(EmrModelCUDRequest request) {
        if (request != null && CollectionUtils.isNotEmpty(request.getRows())) {
            handleEPLogic(request.getRows());
        }
    }

    /**
     * Insert rows go through as they are and end up first in the rebuilt list.
     */
    private void transMDDRows_insert(List<Row> rows, List<Row> transRows) {
        if (CollectionUtils.isNotEmpty(rows)){
            transRows.addAll(rows);
        }
    }

    private void transMDDRows_update(List<Row> rows, List<Row> transRows) {

        if (CollectionUtils.isNotEmpty(rows) &&
                //有更新字段，才需要特殊处理
                MapUtils.isNotEmpty(getUpdateFieldMap(request))) {
            List<Row> deleteRows = new ArrayList<>(16);
            List<Row> updateRows = new ArrayList<>(16);
            AutoFloatResultInfo autoFloatResultInfo = getAutoFloatResultInfo();
            Map<Long, Object[]> autoFloatValues = (autoFloatResultInfo == null ? new HashMap<>(16) : autoFloatResultInfo.getAutoFloatValues());
            Map<Long, Set<String>> updatedRowFields = getUpdatedRowFields(rows);
            Set<String> metricFields = getMeasureCols();
            List<String> allCols = areaSetting.getRelationAreaInfo().getCols();
            Object[] originValues;
            for (Row row : rows) {
                Set<String> updateFields = updatedRowFields.get(getPkId(row));
                if (updateFields == null){
                    continue;
                }
                //指标的话不处理，直接update
                if (metricFields.containsAll(updateFields)) {
                    updateRows.add(row);
                }
                else if((originValues = autoFloatValues.get(getPkId(row))) != null){
                    //除指标列以外，其他更新字段也当做维度列
                    Row deleteRow = cloneIt(row);
                    int valueSize = originValues.length;
                    // Columns are matched to originValues by position. For example, with cols [A,
                    // B, M], two original values and M a measure, the delete row gets A=orig[0],
                    // B=orig[1] and M=null.
                    for (int i = 0; i < allCols.size(); i++){
                        String colName = allCols.get(i);
                        Object colValue = !getMeasureCols().contains(colName) && i < valueSize ? originValues[i] : null;
                        DataSetRowUtil.setValue(deleteRow, colName, colValue);
                    }
                    deleteRows.add(deleteRow);
                    updateRows.add(row);
                }
            }
            // Delete rows are added ahead of the updates, so the old key combination is removed
            // before the new values are written.
            transRows.addAll(deleteRows);
            transRows.addAll(updateRows);
        }
    }


    public static Long getPkId(Row row) {
        return row == null ? null : row.getLong(IRdQueryService.ID_FIELD);
    }
    private Map<String, Set<Long>> getUpdateFieldMap(EmrModelCUDRequest request){
        // When there is no entry, a fresh empty map is returned that is not stored back in the
        // request.
        return request != null && request.getCustomParam() != null && request.getCustomParam().containsKey(UPDATE_FIELD_MAP) ? (Map) request.getCustomParam().get(UPDATE_FIELD_MAP) : new HashMap<>(16);
    }

    /**
     * Records that one field of one row changed. It ignores a null request, an empty field or a
     * null id, creates the params map and the field map when missing, and a repeated id for the
     * same field is kept only once.
     */
    public static void addUpdateField(EmrModelCUDRequest request, String field, Long dataId){
        if (request != null && StringUtils.isNotEmpty(field) && dataId != null) {
            if (request.getCustomParam() == null) {
                request.setCustomParam(new HashMap<>(16));
            }
            Map<String, Set<Long>> updateFieldMap = (Map) request.getCustomParam().get(UPDATE_FIELD_MAP);
            if (updateFieldMap == null){
                updateFieldMap = new HashMap<>(16);
            }
            updateFieldMap.computeIfAbsent(field, k -> new HashSet<>()).add(dataId);
            request.getCustomParam().put(UPDATE_FIELD_MAP, updateFieldMap);
        }
    }

    private Row cloneIt(Row row) {
        // Relies on the row surviving a Base64 serialization round trip through
        // SerializationUtils.
        return (Row) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(row));
    }
    /**
     * Reverses field-to-ids into id-to-fields, limited to the given rows. For example, {A:[1,2],
     * B:[2]} with row ids 2 and 3 yields {2:{A,B}}.
     */
    private Map<Long, Set<String>> getUpdatedRowFields(List<Row> rows) {
        Set<Long> pkIds = rows.stream().map(e -> getPkId(e)).collect(Collectors.toSet());
        Map<Long, Set<String>> updatedRowFields = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : getUpdateFieldMap(request).entrySet()){
            for (Long pkId : pkIds){
                if (entry.getValue().contains(pkId)){
                    Set<String> fields = updatedRowFields.computeIfAbsent(pkId, f -> new HashSet<>(16));
                    fields.add(entry.getKey());
                }
            }
        }
        return updatedRowFields;
    }

    private void transMDDRows_delete(List<Row> rows, List<Row> transRows) {
        if (CollectionUtils.isNotEmpty(rows)) {
            RowMeta originMetaData = getAutoFloatRsMetaData();
            Map<Long, Object[]> autoFloatValues = getAutoFloatValues();
            Long pkId;
            Object[] originValues;
            for (Row row : rows) {
                // A delete is rebuilt only when the auto-float results hold original values for
                // its id.
                if (isDelete(row) && (originValues = autoFloatValues.get(pkId = getPkId(row))) != null) {
                    // The rebuilt row carries the original dimension values so the delete row
                    // names the full stored key, not just the id.
                    Map<String,Object> valueMap = getColValueMap(originMetaData, originValues);
                    valueMap.put(IRdQueryService.ID_FIELD, pkId);
                    Row deleteRow = DataSetRowUtil.createRow(valueMap, getBizModelBean(), true);
                    // Measures are nulled so the rebuilt row again passes the
                    // all-non-id-values-null test where only dimensions matter.
                    clearMeasures(deleteRow);
                    transRows.add(deleteRow);
                }
            }
        }

    }



    /**
     * Pairs the metadata field names with originValues by position and stops once the values run
     * out, then overlays pvMap and, under merge offset, the source-field copies, R and the process
     * switch.
     */
    private Map<String, Object> getColValueMap(RowMeta rsMetaData, Object[] originValues) {
        Map<String, Object> colValues = new HashMap<>(16);
        if (rsMetaData != null && isNotEmpty(originValues)) {
            int i = 0, size = originValues.length;
            for (String col : rsMetaData.getFieldNames()){
                if (i < size) {
                    colValues.put(col, originValues[i++]);
                }
            }
        }
        if (MapUtils.isNotEmpty(pvMap)) {
            colValues.putAll(pvMap);
        }
        if (ctx.isMergeOffset()){

            //设置实际值，用于保存
            ctx.getEntityToFromEntityMap().forEach((k,v) -> colValues.put(v, colValues.get(k)));
            //替换成R
            colValues.put(DimMemberConstant.R_DIM, "RNone");

            //针对删除的关联模型数据,也要判断是不是转子流程
            String processDim = ctx.getProcessDim();
            String mainDimNum = ctx.getMainDimNum();
            if(StringUtils.isNotEmpty(processDim) && StringUtils.isNotEmpty(mainDimNum)){
                // 获取流程维度的值
                String processNum = (String)colValues.get(processDim);
                //获取组织维度的值
                String orgDim = (String)colValues.get(mainDimNum);
                //判断组织成员是否是叶子节点
                IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(mainDimNum);
                // Unlike handleEPLogic, a missing dimension or empty org value is tolerated here,
                // and the process is then left unchanged.
                if(bizModelDim != null && StringUtils.isNotEmpty(orgDim)){
                    MemberBean memberBean = bizModelDim.getMember(orgDim);
                    if(memberBean != null){
                        String exchangeProcess = DimMemberTranUtils.exchangeProcess(processNum,memberBean.isLeaf());
                        if(!StringUtils.equals(processNum,exchangeProcess)){
                            colValues.put(processDim,exchangeProcess);
                        }
                    }
                }
            }
        }

        return colValues;
    }

    public static boolean isNotEmpty(Object[] values) {
        return values != null && values.length > 0;
    }

    private AutoFloatResultInfo getAutoFloatResultInfo() {
        // Requires relation area info, which check guarantees before any of this runs.
        return areaSetting.getRelationAreaInfo().getAutoFloatResultInfo();
    }

    private RowMeta getAutoFloatRsMetaData(){
        AutoFloatResultInfo autoFloatResultInfo = getAutoFloatResultInfo();
        return autoFloatResultInfo == null ? null : autoFloatResultInfo.getRsMetaData();
    }
    private Map<Long, Object[]> getAutoFloatValues(){
        AutoFloatResultInfo autoFloatResultInfo = getAutoFloatResultInfo();
        return autoFloatResultInfo == null ? new HashMap<>(16) : autoFloatResultInfo.getAutoFloatValues();
    }


    /**
     * Sets every measure column, as computed by getMeasureCols, to null.
     */
    private void clearMeasures(Row row){
        for (String colName : getMeasureCols()){
            DataSetRowUtil.setValue(row, colName, null);
        }
    }
    /**
     * Built on first use from the model's metric fields, minus those the view field service
     * reports as not set; it is never refreshed for the rest of the instance's life.
     */
    private Set<String> measureCols = null;
    public Set<String> getMeasureCols(){
        if (measureCols == null) {
            measureCols = new HashSet<>(MemberDataTypeHelper.getMetricFields(getBizModelBean(), false));
            ViewFieldQueryService.getInstance(areaSetting, getBizModelBean()).getMetricNotSets().forEach(f -> measureCols.remove(f));
        }
        return measureCols;
    }
    public BizModelBean getBizModelBean(){
        if (bizModelBean == null) {
            // Loaded once from the model cache by model id and business model id, then reused.
            bizModelBean = EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());
        }
        return bizModelBean;
    }

}

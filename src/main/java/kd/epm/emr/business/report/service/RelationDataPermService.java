/*
 * Checks a user's row permissions on a business model by building a one-row in-memory data set
 * from entered values plus per-field defaults, then filtering it with the permission QFilter; the
 * row is allowed when it survives the filter. getInstance builds the service and runs initData,
 * which loads the filter, hidden fields and hasPermConfig flag for relation models and sets
 * hasPermConfig to true for others. The model bean, row metadata, defaults, permitted row ids and
 * field sets load on first access and are then cached. inputValMap and crossDimMemMap are cleared
 * and refilled on every call, so a returned map is overwritten by the next call.
 */
package kd.epm.emr.business.report.service;

import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.business.relation.RdQueryService;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;

public class RelationDataPermService {

    private long modelId;
    private long bizModelId;
    private BizModelBean modelBean;
    private RowMeta rowMeta;
    /**
     * Keys are dimension numbers in the model's dimension order; the LinkedHashMap keeps that
     * order so getSingleVirtualRow produces values in the same positions as the fields built by
     * getRowMeta.
     */
    private Map<String, Object> allFieldDefVals; // 最终应该是需要所有字段的结构，缺省字段取默认值
    private QFilter permQFilter; //子表本级权限 使用&返回值
    private Set<String> hiddenFields;
    /**
     * Name of the long id column that getRowMeta appends for ext multi models; the random suffix
     * makes a clash with a real dimension field name unlikely.
     */
    private String pkIdNum;
    /**
     * Ids of existing rows the permission filter lets the user see; null until getIds first loads
     * them.
     */
    private Set<Long> ids;
    /**
     * Stays false for a relation model without a permission bean; with a filter present,
     * doRelationRowPerm then rejects every row.
     */
    private boolean hasPermConfig;
    private EPDMFilter pvFilter;
    private Set<String> mustInputFields;
    private Map<String, Object> pvMap;

    private Set<String> dynamicMetricFields;

    private Set<String> metricFields;

    private Map<String, String> field2DimMap;

    private List<String> uniqueCheckFields;


    /**
     * Runs initData before returning, so the permission filter and hidden fields are set before
     * any check is made.
     */
    public static RelationDataPermService getInstance(long modelId, long bizModelId){
        RelationDataPermService  permService = new RelationDataPermService(modelId, bizModelId);
        permService.initData();
        return permService;
    }

    /**
     * Resolves the business model number to its id through the model cache, then delegates to the
     * id-based factory.
     */
    public static RelationDataPermService getInstance(long modelId, String bizModel){
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModel);
        return getInstance(modelId, bizModelBean.getId());
    }

    private RelationDataPermService(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        hiddenFields = new HashSet<>(16);
    }

    /**
     * Only relation models read a RefModelPermBean; other models get no filter and no hidden
     * fields.
     */
    public void initData() {
            if (this.getModelBean().isRelationModel()) {
                RefModelPermBean<Set<String>> permBean = MemberDataTypeHelper.getRefModelPermBean(this.getModelId(), this.getBizModelId());
                if (permBean != null) {
                    this.permQFilter = permBean.getQFilter();
                    this.hasPermConfig = permBean.hasQfPermConfig();
                    if (CollectionUtils.isNotEmpty(permBean.getHiddenFields())) {
                        this.hiddenFields.addAll(permBean.getHiddenFields());
                    }
                }
            }else {
                this.hasPermConfig = true;
            }
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public BizModelBean getModelBean() {
        if (modelBean == null) {
            modelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId());
        }
        return modelBean;
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = this.getRowMeta(getModelBean(), getPkIdNum());
        }
        return rowMeta;
    }

    /**
     * The map is rebuilt whenever it is empty, so a model without dimensions recomputes it on
     * every call.
     */
    public Map<String, Object> getAllFieldDefVals() {
        if(MapUtils.isEmpty(allFieldDefVals)){
            allFieldDefVals = this.getDefaultVals(getModelBean());
        }
        return allFieldDefVals;
    }

    public QFilter getPermQFilter() {
        return permQFilter;
    }

    public Set<String> getHiddenFields() {
        return hiddenFields;
    }

    /**
     * Loaded once; a non-relation model always gets an empty set.
     */
    public Set<Long> getIds() {
        if(ids == null){
            ids = new HashSet<>(16);
            if(this.getModelBean().isRelationModel()){
             addOnePageIds4Relation(ids);
            }
        }
        return ids;
    }

    /**
     * Queries only the id column, 100000 rows per page, and collects the ids into this.ids. The
     * first page is read, then the loop fetches pages 2 up to getLast(); if getLast() returns 3,
     * the loop runs for i = 1 and 2 and fetches pages 2 and 3. Does nothing unless a permission
     * config and filter both exist.
     */
    public void addOnePageIds4Relation(Set<Long> ids){
        if(this.hasPermConfig() && this.getPermQFilter()!=null) {
            RdQueryComInfo comInfo = this.getRdQueryComInfo(getPvFilter());
            RdQueryService queryService = new RdQueryService();
            int pageSize = 100000;
            int pageNum = 1;
            try(RdResultSet rdResultSet = queryService.queryData(comInfo, pageNum, pageSize)) {
                int total = rdResultSet.getPager().getTotal();
                // When called from getIds the set is still empty, so any positive total replaces
                // it with a set presized to hold all ids.
                if(total > ids.size()) {
                    this.ids = new HashSet<>(total);
                }
                rdResultSet.iteratorRows(r -> this.ids.add(r.getPkId()));
                for (int i = 1; i < rdResultSet.getPager().getLast(); i++) {
                    try (RdResultSet rrs = queryService.queryData(comInfo, i + 1, pageSize)) {
                        rrs.iteratorRows(r -> this.ids.add(r.getPkId()));
                    }
                }
            }
        }
    }

    public String getPkIdNum(){
        if(pkIdNum == null){
            pkIdNum = IRdQueryService.ID_FIELD + "_" +  new SecureRandom().nextLong();
        }
        return pkIdNum;
    }



    /**
     * Number and currency dimensions become BigDecimal columns, datetime dimensions become
     * Timestamp columns, and all other types become strings. Column names go through
     * convertFieldName so the permission filter expression can refer to them.
     */
    public RowMeta getRowMeta(BizModelBean bizModelBean, String pkIdNum){
        List<Field> fields = new ArrayList<>(16);
        boolean useMultiCube = bizModelBean.isExtMultiModel();
        bizModelBean.getBizModelDimCollection().forEach(dim -> {
            DataType dataType;
            switch (dim.getDataType()) {
                case NUMBER:
                case CURRENCY:
                    dataType = DataType.BigDecimalType;
                    break;
                case DATETIME:
                    dataType = DataType.TimestampType;
                    break;
                default:
                    dataType = DataType.StringType;
            }
            fields.add(new Field(BizModelErInitHelper.convertFieldName(dim.getNumber()), dataType, useMultiCube));
        });
        if(bizModelBean.isExtMultiModel()){
            fields.add(new Field(pkIdNum, DataType.LongType, false));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }


    /**
     * For an ext multi model every default is null; for other models each field gets its data
     * type's default value.
     */
    public static Map<String, Object> getDefaultVals(BizModelBean bizModelBean){
        Map<String, Object> defValMap = new LinkedHashMap<>(16);
        boolean useMultiCube = bizModelBean.isExtMultiModel();
        bizModelBean.getBizModelDimCollection().forEach(dim -> {
            Object val = null;
            if(!useMultiCube){
                val = dim.getDataType().getDefValue();
            }
            defValMap.put(dim.getNumber(), val);

        });
        return defValMap;
    }

    /**
     * Walks the defaults in order and takes the entered value for each key, or the default when
     * nothing was entered. A string entered for a field whose default is null gets a date parse;
     * if the parse throws, the string is kept. Example: defaults {a: 0, b: null} and input {b: a
     * string} give [0, parsed or original string].
     */
    public static List<Object> getSingleVirtualRow(Map<String, Object> allFieldDefVals, Map<String, Object> inputValMap){
        List<Object> row = new ArrayList<>(16);
        allFieldDefVals.forEach((k, v)->{
            Object val = inputValMap.get(k);
            if(val == null){
                val = v;
            }else {
                try {
                    if (v == null && val instanceof String) {
                        val = DateTimeUtils.parseStrDate(val.toString());
                    }
                }catch (Exception ex){
                }
            }
            row.add(val);
        });
        return row;
    }


    /**
     * Returns null when the row is allowed or the model is not relational; otherwise returns a
     * localized message with the row number inserted.
     */
    public String verifyDataPerm(Map<String, Object> inputValMap, Long dataRowId, int row){
        String tips = null;
        if (getModelBean().isRelationModel()) {
            if (!doRelationRowPerm(inputValMap, dataRowId)) {
                tips = ResManager.loadKDString("用户无第%s行的记录权限，不允许保存。","MDDataHandlerServiceImpl_6", "epm-emr-formplugin", row);
            }
        }
        return tips;
    }

    /**
     * 仅关系型模型
     */
    public boolean doRelationRowPerm(Map<String, Object> inputValMap, Long dataRowId){
        // Passes when there is no filter; fails when a filter exists but no permission config was
        // found. An existing row must also be among the ids the user can see. The entered values
        // are then evaluated against the filter as a one-row data set.
        if(this.getPermQFilter()!=null){
                if(!this.hasPermConfig()){
                    return false;
                }else {
                    if(IDUtils.isNotNull(dataRowId)){
                        if(!this.getIds().contains(dataRowId)){
                            return false;
                        }
                    }
                    List<Object[]> list = new ArrayList<>(16);
                    list.add(this.getSingleVirtualRow(getAllFieldDefVals(), inputValMap).toArray(new Object[0]));
                    // The filter's string form serves as the data set filter expression, and
                    // try-with-resources closes the data set.
                    try(DataSet dataSet = getDataSetByFilter("verifyRelationData", getRowMeta(), list, this.getPermQFilter().toString())) {
                        return !dataSet.isEmpty();
                    }
                }
        }
        return true;
    }


    /**
     * Builds a report query that selects only the id field, limited by the caller's pvFilter and
     * the permission filter.
     */
    private RdQueryComInfo getRdQueryComInfo(EPDMFilter filter){
        RdQueryComInfo queryComInfo = new RdQueryComInfo(getModelId(), getBizModelId());
        queryComInfo.setSelects(Lists.newArrayList(IRdQueryService.ID_FIELD));
        queryComInfo.setReport(true);
        queryComInfo.setCustomFilter(filter);
        queryComInfo.setPermQFilter(this.getPermQFilter());
        queryComInfo.setCustomSelect(true);
        return queryComInfo;
    }

    /**
     * 过滤 自动浮动区排除的数据，关系型
     */
    public void filterDelDataByPerm(IDataAreaSetting dsa) {
        Set<Long> autoFloatDataIds = dsa.getRelationAreaInfo().getAutoFloatDataIds();
        if(CollectionUtils.isEmpty(autoFloatDataIds)){
            return;
        }
        if(getPermQFilter()!=null){
           autoFloatDataIds.retainAll(getIds());
        }
    }

    /**
     * Wraps the rows in a CollectionDataSet under the given algo key and returns it filtered by
     * the expression.
     */
    public static DataSet getDataSetByFilter(String algoKey, RowMeta rowMeta, List<Object[]> rows, String expr) {
        return new CollectionDataSet((Environment) Algo.create(algoKey), rows, rowMeta).filter(expr);
    }

    public boolean hasPermConfig() {
        return hasPermConfig;
    }

    public EPDMFilter getPvFilter() {
        return pvFilter;
    }

    public void setPvFilter(EPDMFilter pvFilter) {
        this.pvFilter = pvFilter;
    }

    public Set<String> getMustInputFields() {
        if(mustInputFields == null){
            mustInputFields = RelationModelBeanProvider.getMustInputFields(this.getModelBean(), true);
        }
        return  mustInputFields;
    }

    public Map<String, Object> getPvMap() {
        return pvMap;
    }

    public void setPvMap(Map<String, Object> pvMap) {
        this.pvMap = pvMap;
    }


    /**
     * Holds the numbers of metric fields marked as dynamic calculation, collected once.
     */
    public Set<String> getDynamicMetricFields() {
        if(dynamicMetricFields == null){
            dynamicMetricFields = new HashSet<>(16);
            this.getModelBean().getMetricFields().forEach(m->{
                if(m.isDynamicCalcMetric()){
                    dynamicMetricFields.add(m.getNumber());
                }
            });
        }
        return dynamicMetricFields;
    }

    public Map<String, String> getField2DimMap() {
        if(field2DimMap == null){
            field2DimMap = MemberDataTypeHelper.getField2DimMap(this.getModelBean());
        }
        return field2DimMap;
    }

    /**
     * Holds the numbers of all metric fields of the model, collected once.
     */
    public Set<String> getMetricFields() {
        if(metricFields == null){
            metricFields = new HashSet<>(16);
            this.getModelBean().getMetricFields().forEach(m->{
                metricFields.add(m.getNumber());
            });
        }
        return metricFields;
    }

    /**
     * Reused buffer for doLockControl, cleared at the start of each call.
     */
    Map<String, Object> inputValMap = new HashMap<>(16);
    /**
     * Returns true when the cell must be locked. Hidden metrics are always locked. Otherwise
     * pvMap, which must be set beforehand, is merged with the group key, where fields.get(i) pairs
     * with memberGroupKey.get(i) and overrides any pvMap entry with the same key. The row check is
     * run with a null row id, so only the filter decides.
     */
    public boolean doLockControl(String metricFieldNum, List<Object> memberGroupKey, List<String> fields){
        if (!this.getModelBean().isRelationModel()){
            return false;
        }
        if(getHiddenFields().contains(metricFieldNum)){
           return true; //子表本级权限中被隐藏的度量，需锁定
        }
        inputValMap.clear();
        inputValMap.putAll(getPvMap());
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            Object object = memberGroupKey.get(i);
            //维度字段的成员串转为成员编码
            if(this.getField2DimMap().containsKey(field) && object instanceof String){
                // Member strings of dimension fields are reduced to the member number so they
                // match what the filter compares against.
                object = DimMemberTranUtils.getMemNum(DimMemberTranUtils.getSplitMem(object.toString()));
            }
            inputValMap.put(field, object);
        }
        return !this.doRelationRowPerm(inputValMap, null);
    }

    //仅交叉表区域成员使用
    Map<String, SimpleDimMember> crossDimMemMap = new HashMap<>(16);
    /**
     * Starts from the area's members for dimension fields, then lets each dimension field in the
     * group key override them with a member built from its member number, view number and mapped
     * dimension.
     */
    public Map<String, SimpleDimMember> getCrossDimMemMap(AreaContext ctx, List<Object> memberGroupKey, List<String> fields) {
        crossDimMemMap.clear();

        ctx.getAreaDimMemMap().forEach((k, v) -> {
            if(this.getField2DimMap().containsKey(k)){
                crossDimMemMap.put(k, v);
            }
        });
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            Object object = memberGroupKey.get(i);
            //维度字段的成员串拆分为成员编码与视图编码
            if(this.getField2DimMap().containsKey(field) && object instanceof String){
                String[] splitMem = DimMemberTranUtils.getSplitMem(object.toString());
                crossDimMemMap.put(field, new SimpleDimMember(DimMemberTranUtils.getMemNum(splitMem), DimMemberTranUtils.getViewNum(splitMem), this.getField2DimMap().get(field)));
            }
        }
        return crossDimMemMap;
    }

    /**
     * Scans the filter's nested conditions and returns a message naming the first one that tests a
     * metric field; returns null when there is none or no filter.
     */
    public String checkMetricHasRowFilter() {
        if(this.getPermQFilter()!=null){
           Optional<QFilter.QFilterNest> qFilterNest = this.getPermQFilter().getNests(true).stream().filter(q->this.getMetricFields().contains(q.getFilter().getProperty())).findFirst();
           if(qFilterNest.isPresent()){
               return ResManager.loadKDString("度量字段“%s”设置了行记录权限，交叉表不允许修改。","RelationDataPermService_0", "epm-emr-business", BizStatusHelper.getFieldInfo(qFilterNest.get().getFilter().getProperty(), this.getModelBean()));
           }
        }
        return null;
    }

    /**
     * Holds the field numbers used for the uniqueness check, loaded once from the model.
     */
    public List<String> getUniqueCheckFields() {
        if(uniqueCheckFields == null){
            uniqueCheckFields = RelationModelBeanProvider.getUniqueCheckNums(this.getModelBean());
        }
        return uniqueCheckFields;
    }
}

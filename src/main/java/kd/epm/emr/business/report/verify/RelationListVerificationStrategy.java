/*
 * Validates a relation list data area on a report sheet and returns the first problem found in a
 * VerifyResult. execute runs the base checks and permission filtering, then walks every row of the
 * area range and builds a field-to-value map for each row. For changed rows it checks required
 * fields and metrics. It then converts the values, finds duplicate rows within the sheet and
 * checks data permissions. Finally it pages through stored model data to find duplicates against
 * the database. The row keys collected in rowMaps, changeRowMaps and idMap are shared between
 * checkRepeatFloatData and verifyUniqueValFromDB. verifyUpdateValues handles pre-update cell
 * checks and dimension member matching.
 */
package kd.epm.emr.business.report.verify;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.service.ReportCellUpdateService;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.IRdQueryService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 校验区域校验处理类
 *  - 申明字段重复行校验逻辑
 *
 */
public class RelationListVerificationStrategy extends DefaultVerificationStrategy{

    public RelationListVerificationStrategy(ReportContext ctx, ISheetManager sm, IDataAreaSetting dsa, boolean isClearData) {
        super(ctx, sm, dsa, isClearData);
    }

    /**
     * 获取度量指标信息
     * @return 度量编码|名称，以逗号分隔
     */
    public Supplier<String> getMetricInfoSupplier(){
        // The string is built lazily, only when the consumer calls the supplier. It keeps headers
        // that are neither property nor dimension and whose model dimension is a metric; two such
        // headers X and Y give "X|<name of X>,Y|<name of Y>".
        return ()-> {
            BizModelBean bizModelBean = getContext().getAreaContext().getBizModelBean();
            return getDsa().getColHeaders().stream().filter(info-> !info.isProperty() && !info.isDimension())
                    .filter(info -> {
                        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(info.getNumber());
                        return bizModelDim != null && bizModelDim.isMetric();
                    })
                    .map(info-> {
                        return info.getNumber() + "|" + bizModelBean.getBizModelDim(info.getNumber()).getNameString();
                    }).collect(Collectors.joining(","));
        };
    }

    @Override
    public VerifyResult execute() {
        // Base validation runs first, and its result object is the one returned from every exit
        // below.
        VerifyResult vr = super.execute();
        RangeModel rangeModel = new RangeModel(getDsa().getAreaRange());
        List<IHeaderInfo> colHeaders = getDsa().getColHeaders();
        BizModelBean bizModelBean = getContext().getAreaContext().getBizModelBean();

        //获取当前单元格的批量运行的范围
        Map<String, Object> pvMap = TranNumberHelper.getPVDataForRelation(getDsa(), this.getContext(), false);
        // 联查关系控件过滤已删除的权限
        getRelationDataPermService().setPvFilter(FloatLogicHelper.getEPDMFilterForPV(pvMap,bizModelBean));
        // This runs before the clear-data return, so permission filtering also happens when the
        // area is being cleared.
        getRelationDataPermService().filterDelDataByPerm(getDsa());

        // When clearing, no row checks are made and the base result is returned as is.
        if (this.isClearData()){
            return vr;
        }
        Set<String> mustInputFields = this.getMustInputFields();
        // 行重复校验-字段
        List<String> uniqueCheckNums = this.getUniqueCheckFields();
        List<String> repeatFloatFields = getRepeatFloatFields(getDsa());

        int firstCol = rangeModel.getX_start();
        ISheet sheet = this.getEffectiveSheet();
        // 临时变量，用于判断后台数据重复一次（k:行重复的值,v:第一次出现在前台的行索引）
        Map<List<Object>, Integer> rowMaps = new HashMap<>(16);
        // Filled only for changed rows of relation models; this map, not rowMaps, is what the
        // database duplicate check receives.
        Map<List<Object>, Integer> changeRowMaps = new HashMap<>(16);
        // 临时变量，保存变更行Id信息
        Map<List<Object>, Long> idMap = new HashMap<>(16);
        // Gives one sheet column per header; for example firstCol 2 with 5 headers covers columns
        // 2 to 6.
        int endCol = firstCol + colHeaders.size() - 1;
        // 获取是否为明细模型
        boolean storeByMDD = bizModelBean.isExtMultiModel();
        Set<String> measureCols = this.getMetricFields();
        Supplier<String> metricInfoSupplier = getMetricInfoSupplier();

        // Links field numbers to sheet columns so required-field tips can point at a cell; a field
        // with no column falls back to column 0.
        Map<String,Integer> fieldColIndexMap = new HashMap<>(16);
        // 字段属性与数据表格中索引对应
        for (int j = firstCol; j <= endCol; j++) {
            IHeaderInfo headerInfo = colHeaders.get(j - firstCol);
            if (headerInfo == null
                    || DimPropertyHelper.isPropertyHeader(headerInfo)) {
                continue;
            }
            fieldColIndexMap.put(headerInfo.getNumber(),j);

        }

        // i is the absolute sheet row, while header objects are indexed relative to Y_start.
        for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
            Map<String, Object> valMap = new HashMap<>(16);
            // The id comes only from the first column's cell and stays null if that cell is
            // absent. isChange becomes true if any cell in the row is changed and is not reset
            // afterwards.
            Long id = null;
            boolean isChange = false;
            for (int j = firstCol; j <= endCol; j++) {
                IHeaderInfo headerInfo = colHeaders.get(j - firstCol);
                String colNum = headerInfo.getNumber();
                Cell cell = sheet.getCell(i,j,false);
                if (cell != null) {
                    if (!isChange){
                        isChange = cell.isChangeVal();
                    }
                    if (j == firstCol) {
                        id = CellUserObjectHelper.getAutoFloatRelationDataId(cell);
                    }
                }
                Object val = null;
                if (!DimPropertyHelper.isPropertyHeader(headerInfo)){
                    if (headerInfo.isDimension()){
                        // Dimension values come from the row header object, not from the cell; a
                        // blank member number leaves the value null.
                        IHeaderObject ho = headerInfo.getHeaderObjects().get(i - rangeModel.getY_start());
                        if (ho != null && StringUtils.isNotEmpty(ho.getNumber())){
                            val = ho.getNumber();
                        }
                    }else {
                        // Non-dimension fields are read from the cell, which may be null here.
                        val = CellUserObjectHelper.getEnumCellVal(cell);
                    }
                    valMap.put(colNum,val);
                }
            }
            // Rows whose values are all null or empty strings are skipped entirely, with no
            // required, duplicate or permission checks.
            boolean isExitData = valMap.entrySet().stream().anyMatch(e -> e.getValue() != null && StringUtils.isNotEmpty(e.getValue().toString()));
            if (isExitData) {
                //行数据增加对应数据批量运行的范围信息
                valMap.putAll(pvMap);
                // Each unique check field gets a key even when absent, so conversion can fill its
                // default and duplicate keys always have an entry for it. pvMap was merged first,
                // so its values replace same-named cell values.
                uniqueCheckNums.forEach(n->{
                    if (!valMap.containsKey(n)){
                        valMap.put(n,null);
                    }
                });
                //变更行，校验必录字段不能为空
                if (isChange){
                    for(String f : mustInputFields){
                        // The Point is built as (column, row) for the tip text.
                        String rowColInfo = new Point(fieldColIndexMap.getOrDefault(f,0), i).toString();
                        if (!FloatLogicHelper.verifyMustInputTips(bizModelBean,rangeModel,vr,f,valMap.get(f),rowColInfo)){
                            return vr;
                        }
                    }
                    // The metric check, like the required-field check, applies only to changed
                    // rows.
                    if(!FloatLogicHelper.verifyMetricHasValue(metricInfoSupplier, vr, storeByMDD, measureCols,valMap,rangeModel,i)){
                        return vr;
                    }
                }
                //转换字段值
                if (!checkAndConvertValMap(valMap,bizModelBean,rangeModel,uniqueCheckNums,vr)){
                    return vr;
                }

                String tips;
                // Relation models compare rows on the unique check fields, other models on the
                // non-metric row and column fields.
                if (((tips = checkRepeatFloatData(bizModelBean.isRelationModel() ? uniqueCheckNums : repeatFloatFields,valMap,rowMaps,changeRowMaps,idMap,isChange,i,id,rangeModel)) != null)) {
                    vr.addVerifyMsg(tips);
                    return vr;
                }
                //校验悬浮数据的操作权限
                if (isChange && (tips = getRelationDataPermService().verifyDataPerm(valMap,id,i+1)) != null){
                    vr.addVerifyMsg(tips);
                    return vr;
                }
            }
        }
        // 最终和后台数据库匹配当前构建的行数据，是否有重复
        verifyUniqueValFromDB(changeRowMaps,idMap,vr,bizModelBean);
        return vr;
    }

	/**
	 * Each non-null value that has a relation field bean is converted through
	 * adjustRelationValFromCell and getValByPurpose. A null value of a unique check field is
	 * replaced by its global default, which may itself be null. Any conversion exception adds its
	 * message and returns false.
	 */
	public boolean checkAndConvertValMap(Map<String,Object> valMap,BizModelBean bizModelBean,RangeModel rangeModel,List<String> uniqueCheckNums,VerifyResult vr){
		for (Map.Entry<String,Object> entry : valMap.entrySet()){
			String k = entry.getKey();
			Object v = entry.getValue();
			if (v != null){
				try {
					BizModelFieldBean relationFieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, k);
					if (relationFieldBean != null) {
						Pair<Object,Boolean> pair = SpreadDataModelUtil.adjustRelationValFromCell(getContext().getModelId(),relationFieldBean,v,rangeModel.getAreaRangeStr(),true,false);
						v = SpreadDataModelUtil.getValByPurpose(pair.p1,false);
					}

				}catch (Exception e){
					vr.addVerifyMsg(e.getMessage());
					return false;
				}
			}else if (uniqueCheckNums.contains(k)){
				//空值匹配全局默认值
				v = getAllFieldDefVals().get(k);
			}
			// This replaces the value of a key that already exists, which is not a structural
			// change, so iterating entrySet does not throw ConcurrentModificationException.
			valMap.put(k,v);
		}
		return true;
	}

    /**
     * 和数据库匹配内容校验
     */
    public void verifyUniqueValFromDB(Map<List<Object>, Integer> rowMaps, Map<List<Object>, Long> idMap, VerifyResult vr, BizModelBean relationModel) {
        // There is nothing to compare when no changed rows or no unique check fields exist.
        if (MapUtils.isNotEmpty(rowMaps) && CollectionUtils.isNotEmpty(this.getUniqueCheckFields())) {
            EmrModelRequest request = BizDataQueryUtil.newEmrModelRequest(getContext().getModelId(),
                    relationModel.getId(), getContext().isUseExport());
            // Only the unique check fields are selected, in the same order used to build the row
            // keys.
            request.setSelects(BizDataQueryUtil.getSelectFields(this.getUniqueCheckFields()));
            // 排除本次的数据信息
            if (getDsa().getRelationAreaInfo() != null && CollectionUtils.isNotEmpty(getDsa().getRelationAreaInfo().getAutoFloatDataIds())){
                // Stored rows whose ids are among this area's auto float data ids are left out of
                // the query.
                request.setFilters(Lists.newArrayList(new QFilter(IRdQueryService.ID_FIELD,"not in",getDsa().getRelationAreaInfo().getAutoFloatDataIds())));
            }
            Map<String, Set<Object>> valMap = new HashMap<>(16);
            Set<String> ignoreFields = new HashSet<>(16);
            Map<List<Object>, Integer> changeMap = new HashMap<>(16);
            // Date values inside each key list are replaced in place by OA dates. This changes the
            // key's content after insertion, so the converted keys are put again below, and
            // lookups with converted values then find the row.
            rowMaps.forEach((k, v) -> {
                boolean isExitChange = false;
                for (int i1 = 0; i1 < this.getUniqueCheckFields().size(); i1 ++){
                    String fieldNum = this.getUniqueCheckFields().get(i1);
                    Object val = k.get(i1);
                    if (val instanceof Date) {
                        isExitChange = true;
                        k.set(i1,DateTimeUtils.convertToOADate(((Date) val)));
                    }
                    // If a field is null in any row, that field gets no in-filter at all. For
                    // example, if field A holds 1 and 2 and B is null in one row, only "A in
                    // (1,2)" is added. The set receives the value read before the date conversion.
                    if (!ignoreFields.contains(fieldNum)){
                        if (val == null){
                            ignoreFields.add(fieldNum);
                        }else {
                            valMap.computeIfAbsent(fieldNum,k1->new HashSet<>(16)).add(val);
                        }
                    }
                }
                if (isExitChange){
                    changeMap.put(k,v);
                }
            });
            if (MapUtils.isNotEmpty(changeMap)){
                rowMaps.putAll(changeMap);
            }
            //构建生成查询
            valMap.forEach((k, v) -> {
                if (!ignoreFields.contains(k)){
                    FloatLogicHelper.addCustomFilter(new QFilter(k,"in",v), request);
                }
            });

            //执行查询返回工具对象
            BizDataModelResponse rdResultSet = EmrModelQueryServiceHelper.query(request);
            // The first page uses the request's default pager; a true result means a duplicate was
            // reported.
            if (verifyUniqueValFromDB((BizResultDataSet)rdResultSet.getData(),rowMaps,idMap,vr)) {
                return;
            }
            // This requests pages 2 through last with size 50000; for example, last = 3 requests
            // pages 2 and 3.
            for (int i = 1; i < rdResultSet.getPager().getLast(); i++) {
                request.setPager(new BizDataModelRequest.Pager(50000, i + 1));
                rdResultSet = EmrModelQueryServiceHelper.query(request);
                if (verifyUniqueValFromDB((BizResultDataSet)rdResultSet.getData(),rowMaps,idMap,vr)) {
                    return;
                }
            }
        }
    }

    /**
     * 校验跟db中的数据比较，不允许有重复数据
     * @param ds 构建的查询
     * @param rowMaps k: 行重复的值，v:第一次出现在dsa中的行索引
     * @return 成功or失败
     */
    public boolean verifyUniqueValFromDB(BizResultDataSet ds, Map<List<Object>, Integer> rowMaps,Map<List<Object>,Long> idMap,VerifyResult vr){
        // Each stored row becomes a list of unique check values in field order. It is a duplicate
        // when that list is a key in rowMaps and either no id is recorded for it or the recorded
        // id differs from the row's primary key. The message uses the one-based row index.
        if (ds != null && ds.hasNext()){
            List<Object> uniqueVals = new ArrayList<>(16);
            while (ds.hasNext()){
                Row row = ds.next();
                // 构建行内容
                this.getUniqueCheckFields().forEach(u->{
                    uniqueVals.add(BizDataQueryUtil.getOriginalValue(row, u));
                });
                //判断行数据是否重复
                Integer index;
                if ((index = rowMaps.get(uniqueVals)) != null && (idMap.get(uniqueVals) == null || !idMap.get(uniqueVals).equals(ds.getPkId(row)))){
                    vr.addVerifyMsg(ResManager.loadKDString("数据区域【%1$s】存在重复行：行%2$s与数据库中重复；请调整。","MDDataHandlerServiceImpl_4","epm-emr-formplugin", this.getDsa().getAreaRange(),index+1));
                    return true;
                }
                // The list is reused, so it is cleared before the next stored row.
                uniqueVals.clear();
            }
            // Reached only after a full scan without duplicates.
            ds.resetIterator();
        }
        return false;
    }

    /**
     * The model bean comes from the permission service, not the context. Metric fields are
     * dropped, and the list is empty when dsa or its relation info is null.
     */
    public List<String> getRepeatFloatFields(IDataAreaSetting dsa){
        List<String> repeatFloatFields = new ArrayList<>(16);
        if (dsa != null && dsa.getRelationAreaInfo() != null){
            BizModelBean bizModelBean = getRelationDataPermService().getModelBean();
            dsa.getRelationAreaInfo().getRowColFields().forEach(f->{
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(f);
                if (bizModelDim != null && !bizModelDim.isMetric()){
                    repeatFloatFields.add(f);
                }
            });
        }
        return repeatFloatFields;
    }

    /**
     * 校验重复行数据
     * @param checkFields 待校验字段集合
     * @param valMap uniqueCheckNums字段,值的集合
     * @param rowMaps 按行存储的内容
     * @param i 行索引
     * @param id 行数据Id
     * @return 重复行提示信息，无重复时返回null
     */
    public String checkRepeatFloatData(List<String> checkFields, Map<String,Object> valMap, Map<List<Object>, Integer> rowMaps, Map<List<Object>, Integer> changeRowMaps, Map<List<Object>, Long> idMap, boolean isChange, int i, Long id, RangeModel rangeModel){
        // With no check fields, nothing is tracked and null is returned. Keys follow checkFields
        // order, and the first row holding a key wins; a later row with equal values gets a tip
        // naming both rows.
        if (CollectionUtils.isNotEmpty(checkFields)){
            List<Object> uniqueVals = new ArrayList<>(16);
            checkFields.forEach(n->uniqueVals.add(valMap.get(n)));
            Integer index;
            if ((index = rowMaps.get(uniqueVals)) != null) {
                // 获取重复行的Tips信息
                return FloatLogicHelper.getRepeatFloatDataTips(true,rangeModel,index,i);
            }
            //缓存数据，后面跟数据库数据进行校验
            rowMaps.put(uniqueVals,i);
            // Only relation models record changed rows for the database check, and the id is
            // stored only when it is valid.
            if (getRelationDataPermService().getModelBean().isRelationModel()) {
                if (isChange) {
                    if (LongUtil.isvalidLong(id)){
                        idMap.put(uniqueVals,id);
                    }
                    changeRowMaps.put(uniqueVals,i);
                }
            }
        }
        return null;
    }

    @Override
    public DataVerifyResult verifyUpdateValues(List<Map<String, Object>> cellValues, boolean isNeedModify) {
        // Cells are matched to headers by column relative to X_start. Null or property headers are
        // skipped, and non-null values are adjusted against their model dimension. Dimension
        // columns collect their distinct values and cell maps per column.
        DataVerifyResult result = super.verifyUpdateValues(cellValues, isNeedModify);
        if (CollectionUtils.isNotEmpty(cellValues)){
            Map<Integer, IHeaderInfo> headerInfoMap = groupIndex2HeaderInfoMap(false,getRangeModel().getX_start());
            Map<Integer,Set<Object>> fieldValMap = new HashMap<>(16);
            Map<Integer,List<Map<String, Object>>> floatDimMemValues = new HashMap<>(16);
            cellValues.forEach(m->{
                int col = ReportCellUpdateService.getCol(m);
                IHeaderInfo headerInfo = headerInfoMap.get(col);
                if (headerInfo == null || headerInfo.isProperty()){
                    //非字段和属性不冲走数据权限的校验
                }else {
                    if (ReportCellUpdateService.getValue(m) != null){
                        IBizModelDim bizModelDim = this.getBizModelDim(headerInfo.getNumber());
                        if (bizModelDim != null){
                            adjustCellValue(m, result, bizModelDim, isNeedModify);
                            if (headerInfo.isDimension()){
                                fieldValMap.computeIfAbsent(col,v->new HashSet<>(16)).add(ReportCellUpdateService.getValue(m));
                                floatDimMemValues.computeIfAbsent(col,v-> new ArrayList<>(16)).add(m);
                            }
                        }
                    }
                }
            });
            // 处理联查关系控件的维度成员值转换
            fieldValMap.forEach((k,v)->{
                // For each dimension column, members are matched against the page dimension entry
                // first, and then invalid cell values for that field are filtered.
                IHeaderInfo headerInfo = headerInfoMap.get(k);
                List<Map<String, Object>> mapList = floatDimMemValues.get(k);
                if (headerInfo != null && CollectionUtils.isNotEmpty(mapList)){
                    IPageDimensionEntry entry = getDsa().getRelationAreaInfo().getPageDimensionEntry(headerInfo.getNumber());
                    matchDimMember(result,entry,headerInfo.getNumber(),v);
                    filterInvalidCellValues(result,headerInfo.getNumber(),mapList);
                }
            });
        }
        return result;
    }

}

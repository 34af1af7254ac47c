/*
 * Builds data-trace information and SDK cell parameters for one report cell. getTraceInfo chooses
 * a path by area type. Relational view areas go through getRDTraceInfo, which either builds an
 * OLAP trace key from field values (when bizModelBean.isExtMultiModel() is true) or queries the
 * relational store for the matching row's id and source type. Multidimensional cells go straight
 * to getOlapTraceInfo. getAllFieldMap merges view filters, the cell's dimension members and its
 * row/column fields, then fills defaults; it feeds the trace key, the relational query filters and
 * the SDK field values. Default-value maps are cached per thread, keyed by business model id and
 * the null-member flag.
 */
package kd.epm.emr.business.report.service;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.DimMember;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.sdk.epm.emr.model.CellInfoParameter;

/**
 * Holds no instance state; every member is static, so methods can be called from any report
 * context without setup.
 */
public class ReportCellInfoService {
    private static final Log log = LogFactory.getLog(ReportCellInfoService.class);

    /**数据来源类型字段*/
    public static final String SOURCETYPE = "sourcetype";
    /**空值的默认的值*/
    public static final String DEFAULT_NULL_VALUE = "NULL";

    /**默认的指标列*/
    public static final String DEFAULT_METRIC_COL = "Metric";
    /**
     * 获取单元格溯源信息
     * @param cellInfo
     * @return
     */
    public static TraceInfo getTraceInfo(CellInfo cellInfo){
        // 浮动区域为空、公式单元格、合计单元格，均不需要获取溯源ID
        TraceInfo traceInfo = null;
        IDataAreaSetting dsa;
        // Sum cells and cells outside any data area end with null. The assignment inside the
        // condition keeps the area setting for the branches below.
        if((dsa=cellInfo.getAreaSetting())!=null && !cellInfo.isSum()){
            if(dsa.isRelation()){//视图模式
                // In view mode, only effective cells bound to a field number are traced.
                if(cellInfo.isEffectiveCell() && StringUtils.isNotBlank(cellInfo.getFieldNum())){
                    traceInfo = getRDTraceInfo(cellInfo);
                }
            }else if(cellInfo.isMDCell() && MapUtils.isNotEmpty(cellInfo.getDimMemberMap())){
                BizModelBean bizModelBean = getBizModelBean(cellInfo);

                // The supplier defers building the member map, so nothing is built when
                // getOlapTraceInfo bails out on a dynamic member.
                traceInfo = getOlapTraceInfo(cellInfo, bizModelBean, () ->cellInfo.getAllDimMemMap());
            }
        }
        return traceInfo;
    }

    /**
     * 构造olap的溯源id
     * @param cellInfo
     * @param bizModelBean
     * @param traceDimMemberSupplier
     * @return
     */
    public static TraceInfo getOlapTraceInfo(CellInfo cellInfo, BizModelBean bizModelBean,Supplier<Map<String, String>> traceDimMemberSupplier) {
        // 动态计算成员不做溯源
        DimMember dm = new BizModelMemberServiceHelper(cellInfo.getModelId(), bizModelBean.getId()).isDynamicCalcMember(cellInfo.getAllDimMemMap());
        // A non-null result means the cell hits a dynamically calculated member; such cells get no
        // trace info, and the supplier is never invoked.
        if(dm != null){
            return null;
        }

        String periodDimNum = cellInfo.getContext().getPeriodDimNum();
        // 获取期间维，并将期间维视图成员号转换为期间维视图 id
        Long periodViewId = 0L;
        // periodViewId stays 0 when the cell has no period-dimension member or its view number
        // does not resolve to a view.
        SimpleDimMember sdm = cellInfo.getDimMemberMap().get(periodDimNum);
        if(sdm!=null){
            ViewBean viewBean = EpbsThreadCache.findViewBeanByNum(cellInfo.getModelId(), periodDimNum, sdm.getViewNum());
            if(viewBean!=null){
                periodViewId = viewBean.getId();
            }
        }
        // collect dim member
        Map<String, String> result = traceDimMemberSupplier.get();

        // 穿透时需要加路由维,取二级根节点
        addMergeOffsetDims(result, cellInfo.getContext().getAreaContext());

        // The key map sent here is whatever the supplier returned, plus any entries
        // addMergeOffsetDims wrote into it, so the supplier must hand back a mutable map.
        return DataTraceHelper.getOlapTraceInfo(cellInfo.getModelId(),
                bizModelBean.getCube(), result, periodViewId);
    }

    /**
     * Traces only metric fields. Extended multi-model business models reuse the OLAP path with a
     * key built from relational field values. Other models look up the stored row and its trace
     * record.
     */
    public static TraceInfo getRDTraceInfo(CellInfo cellInfo) {
        TraceInfo traceInfo = null;
        BizModelBean bizModelBean = getBizModelBean(cellInfo);

        IBizModelDim dim = bizModelBean.getBizModelDim(cellInfo.getFieldNum());
        // A null field number, or one the business model does not know, counts as non-metric and
        // yields null.
        boolean isMetric = cellInfo.getFieldNum()!=null && dim!=null && dim.isMetric();
        //是指标维度才获取
        if(!isMetric){
            return null;
        }
        if(bizModelBean.isExtMultiModel()){
            traceInfo = getOlapTraceInfo(cellInfo, bizModelBean, () ->{
                // 过滤条件 - 维度过滤，左侧设置的维度过滤，都是基于关系轴上的维度进行过滤，所以需要区分下
                Map<String, String> result = new HashMap<>(16);

                // Passing true makes non-metric dimensions missing from the cell default to
                // "NULL", matching how this branch keys OLAP data.
                getAllFieldMap(bizModelBean, cellInfo, true).forEach((k, v) -> {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(k);
                    String fieldNum = k;

                    //过滤元数据
                    if(bizModelDim != null && bizModelDim.isMetric()){
                        // Metric fields other than the cell's own are dropped. The cell's own
                        // metric goes under the "Metric" column with its field number as the
                        // value; for example, field "amount" becomes Metric -> "amount".
                        if(!StringUtils.equals(k, cellInfo.getFieldNum())){
                            return;
                        }
                        fieldNum = DEFAULT_METRIC_COL;
                        v = k;
                    }

                    //填充过滤维度数据
                    result.put(fieldNum, v==null ? null : v.toString());
                });
                return result;
            });
        }else {
            // The request filters on every field value and selects only id and sourcetype.
            EmrModelRequest request = buildEmrModelRequest(cellInfo);
            BizDataModelResponse response = EmrModelQueryServiceHelper.query(request);
            // Only the first returned row is used. A failed or empty response leaves traceInfo
            // null.
            if(response.isSuccess() && ((BizResultDataSet) response.getData()).hasNext()){
                Row row = ((BizResultDataSet) response.getData()).next();
                // The batch lookup gets a single id -> sourcetype entry, and its result is read
                // back by the same id.
                Map<Long, TraceInfo> batchObj = (Map<Long, TraceInfo>)DataTraceHelper.batchQueryTraceInfo(
                        MapInitHelper.ofMap(row.getLong("id"), row.getString(SOURCETYPE)));
                traceInfo = batchObj.get(row.getLong("id"));
            }
            // Closes the query session once the response has been read, whether or not a row was
            // found.
            BizModelQueryServiceHelper.close(request.getSession());
        }
        return traceInfo;
    }

    /**
     * 合并抵销场景下，需要使用一级被抵销数据科目穿透二级被抵销主体
     * 但是主体维度抽取了关系表，且一级被抵销主体维度为路由维，需要映射一个属性到二级被抵销主体维度，用于穿透
     * @param result
     * @param areaContext
     */
    public static void addMergeOffsetDims(Map<String, String> result, AreaContext areaContext){
        // 合并抵销场景下，需要使用一级被抵销数据科目穿透二级被抵销主体
        // 但是主体维度抽取了关系表，且一级被抵销主体维度为路由维，需要映射一个属性到二级被抵销主体维度
        if(areaContext != null && areaContext.isMergeOffset()){
            // Each needed dimension with a mapped "from" dimension adds an entry whose key and
            // value are both that mapped dimension number. Dimensions without a mapping are
            // skipped.
            areaContext.getNeedFromDims().forEach(d->{
                String fromDim = areaContext.getEntityToFromEntityMap().get(d);
                if(fromDim != null){
                    result.put(fromDim, fromDim);
                }
            });
            //加合并报表需要路由维
            result.put(DimMemberConstant.R_DIM, DimMemberTranUtils.getRootNodeForRoute(areaContext.getMainDimNum(),
                    areaContext.getModelId(), areaContext.getBizModelId()));
        }
    }

    /**
     * Later sources overwrite earlier ones: the cell's dimension members override view filters,
     * and row/column fields override both. Defaults then fill only keys still absent, and metrics
     * not set in the report are removed last. A new map is built on each call.
     */
    public static Map<String, Object> getAllFieldMap(BizModelBean bizModelBean,CellInfo cellInfo,
                                                     boolean isNeedNullMember){
        Map<String, Object> allFieldValMap = new HashMap<>(16);
        //1. 视图中非同值维度，填充
        addNonSingleFilter4View(allFieldValMap, cellInfo.getAreaSetting(), bizModelBean);
        //2. 浮动区域的维度
        allFieldValMap.putAll(cellInfo.getAllDimMemMap());
        //3. 浮动区域的指标
        allFieldValMap.putAll(cellInfo.getRCFieldMemMap());
        //设置默认值
        nullToDefaultValue(allFieldValMap, bizModelBean, isNeedNullMember);

        // 移除报表里未设置的指标
        ViewFieldQueryService.getInstance(cellInfo.getAreaSetting(), bizModelBean)
                .getMetricNotSets().forEach(allFieldValMap::remove);

        return allFieldValMap;
    }
    
    /**
     * Only date-typed dimensions are converted. Multidimensional storage gets an OLAP date string,
     * except for the literal "NULL". Relational storage gets a parsed date. Non-date or unknown
     * dimensions pass through unchanged.
     */
    public static Object exchangeDateForDB(boolean isMulti, IBizModelDim bizModelDim,Object val){
    	Object exchangeVal = val;
    	if(bizModelDim != null && bizModelDim.getDataType() != null && bizModelDim.getDataType().isDate()) {
    		if(isMulti) {
    			//多维库 "NULL" 不需要转换
    			if(!"NULL".equals(val)) {
    				exchangeVal = OlapDateUtils.getOlapDateString(val);
    			}
    		}else {
    			//关系库 需要转换时间类型
    			try {
    				exchangeVal = OlapDateUtils.getDate(val);
    			} catch (ParseException e) {
    				// On a parse failure, the message is logged and the original value is returned
    				// unconverted.
    				log.info("exchangeDateForDB date exc error",ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
    			}
    		}
    	}
    	return exchangeVal;
    }
    
    /**
     * A key absent from the map gets the default. Every other dimension in the default map has
     * its value passed through exchangeDateForDB. A key present with a null value, such as a
     * null-value filter, therefore keeps whatever exchangeDateForDB returns for null.
     */
    public static void nullToDefaultValue(Map<String, Object> allFieldValMap,
                                          BizModelBean bizModelBean, boolean isNeedNullMember){
        // Iterates the defaults in dimension-collection order. Keys in allFieldValMap that are not
        // model dimensions are left untouched. The conversion mode is picked by
        // bizModelBean.isMultiModel().
        getDefaultValMap(bizModelBean, isNeedNullMember).forEach((k,v)->{
        	//null 设置为默认值
        	//使用containsKey判断存在或不存在，不使用get==null ,因为可能存在空值过滤需要设置为null
        	if(!allFieldValMap.containsKey(k)){
                allFieldValMap.put(k,v);
            }else {
            	//值需要做转换
            	allFieldValMap.put(k,
            			exchangeDateForDB(bizModelBean.isMultiModel(), (IBizModelDim)bizModelBean.getBizModelDim(k),allFieldValMap.get(k)));
            }
        });
    }

    /**
     * The cache key joins the prefix, model id and flag. For example, id 100 with flag true gives
     * "getDefaultValMap100true", so the two flag values are cached separately.
     */
    public static Map<String, Object> getDefaultValMap(BizModelBean bizModelBean, boolean isNeedNullMember){
        //默认值不会随着前台配置改变，做缓存
        return (Map<String, Object>)ThreadCache.get(
                String.join("", "getDefaultValMap",
                        String.valueOf(bizModelBean.getId()), String.valueOf(isNeedNullMember)), ()->{
            Map<String, Object> defValMap = new LinkedHashMap<>(16);
            boolean useMultiCube = bizModelBean.isExtMultiModel();
            //初始化默认值
            bizModelBean.getBizModelDimCollection().forEach(dim->{
            	Object val=null;
                if(!useMultiCube){
                	// Relational models take the data type's own default value.
                	val = dim.getDataType().getDefValue();
                }else{
                	// Multidimensional models leave metrics null and set non-metrics to "NULL"
                	// only when isNeedNullMember is true; otherwise they are null too.
                	boolean isMetric = dim.isMetric();
                	/**
            		 * 多维库，
            		 *  1.前台没配置该维度，该维度为指标维度,不需要设置为"NULL"
            		 *  2.前台没配置该维度，该维度为非指标维度,需要设置为"NULL"
            		 */
                	if(!isMetric && isNeedNullMember) {
              		  val = DEFAULT_NULL_VALUE;
          		  	}
                }
            	// Every dimension gets an entry, even with a null value. This lets
            	// nullToDefaultValue see all dimensions through containsKey.
            	defValMap.put(dim.getNumber(), val);
            });
            return defValMap;
        });
    }
/**
 * 1、视图上有同值过滤，且不是为空过滤，需要重新取值
 * 2、视图上有空值过滤，需要把该空值过滤值设置为null
 * @param fieldMap
 * @param dsa
 * @param bizModelBean
 */
    public static void addNonSingleFilter4View(Map<String, Object> fieldMap, IDataAreaSetting dsa, BizModelBean bizModelBean){
        // Single-value filters put the cell value resolved from the filter. Null-value filters put
        // an explicit null, so nullToDefaultValue keeps null instead of the default. Sum scopes
        // and other filter kinds add nothing.
        dsa.getAreaViewpointmembentry().forEach(v->{
            if(v.getFieldScope() != null && !v.getFieldScope().isSum()){//同值的视图过滤、空值过滤
                boolean isSingleVal = CondFilterHelper.isSingleValue(v.getFieldScope());
                boolean isNullVal = CondFilterHelper.isNullValue(v.getFieldScope());
                if(isSingleVal || isNullVal){
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(v.getNumber());
                    //维度不存在或多维库空值过滤的指标维度，就不用过滤，因为多维库其他维都填充了“NULL”
                    if(bizModelDim == null || (bizModelBean.isExtMultiModel() && isNullVal && bizModelDim.isMetric())){
                        return;
                    }

                    Object val = null;
                    if(!isNullVal){
                        val = SpreadDataModelUtil.getValveFromCell(bizModelBean.getModelCache().getModel().getId(),
                                (BizModelFieldBean) bizModelDim,
                                CondFilterHelper.getSingleValue(v.getFieldScope()),
                                "addNonSingleFilter4View", false,false);
                    }

                    // Overwrites any earlier entry for the same field number.
                    fieldMap.put(v.getNumber(), val);
                }
            }
        });
    }

    /**
     * 业务模型信息：Model id & 业务模型 id
     */
    public static BizModelBean getBizModelBean(CellInfo cellInfo){
        // Resolves the model cache by model id, then the business model by the context's business
        // model id.
        return EpbsModelCacheHelper.get(cellInfo.getModelId())
                .getBizModelById(cellInfo.getContext().getBizModelId());
    }

    public static EmrModelRequest buildEmrModelRequest(CellInfo cellInfo){
        // Every field from getAllFieldMap (with isNeedNullMember false) becomes a custom filter:
        // "is null" for null values and "=" otherwise. Only id and sourcetype are selected, which
        // is what getRDTraceInfo reads.
        EmrModelRequest request = BizDataQueryUtil.newEmrModelRequest(
                cellInfo.getModelId(), cellInfo.getContext().getBizModelId(), false);
        //取值范围
        BizModelBean bizModelBean = getBizModelBean(cellInfo);
        //全维度全指标 查询 - 以便从被匹配的数据区域中去查找对应的数据
        getAllFieldMap(bizModelBean, cellInfo, false).forEach((k,v)->
                FloatLogicHelper.addCustomFilter(new QFilter(k, v==null?"is null":"=", v), request));

        //selects:查询字段
        request.setSelects(BizDataQueryUtil.getSelectFields(Lists.newArrayList("id", SOURCETYPE)));
        return request;
    }

    public static CellInfoParameter getCellInfoParameter(CellInfo cellInfo){
        CellInfoParameter parameter = new CellInfoParameter();

        // The effect flag needs an area setting, a non-sum cell and an effective cell.
        parameter.setEffectCell(cellInfo.getAreaSetting()!=null && !cellInfo.isSum() && cellInfo.isEffectiveCell());

        // Cells without an area or not effective return with only the effect flag set. Effective
        // sum cells continue, but they get no trace info and no field values.
        if(cellInfo.getAreaSetting() == null || !cellInfo.isEffectiveCell()){
            return parameter;
        }


        parameter.setModelId(cellInfo.getModelId());
        parameter.setBizModelId(cellInfo.getContext().getBizModelId());
        parameter.setTemplateId(cellInfo.getContext().getTemplateId());
        parameter.setBizDomainId(cellInfo.getContext().getBizDomainId());
        parameter.setId(cellInfo.getContext().getReportId());

        //溯源信息
        parameter.setTraceInfo(convertSDKTraceInfo(getTraceInfo(cellInfo)));

        // Runs after the trace lookup; it only fills the field-value map.
        addFieldValues(parameter, cellInfo);
        return parameter;
    }

    public static void addFieldValues(CellInfoParameter parameter,CellInfo cellInfo){
        if(cellInfo.isSum()){//合计单元格：不记录
            return;
        }

        BizModelBean bizModelBean = getBizModelBean(cellInfo);

        // Dimension members are first resolved to member ids. The member's own dimension number is
        // used, falling back to the map key; members that do not resolve are skipped.
        cellInfo.getDimMemberMap().forEach((k,v)->{
            String dimNum = v.getDimNum()==null ? k : v.getDimNum();
            MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(cellInfo.getModelId(),
                    dimNum, v.getViewNum(), v.getNumber());
            if(memberBean != null){
                parameter.addFieldValue(k, memberBean.getId());
            }
        });

        // Raw values fill only keys not already set, so resolved member ids take precedence over
        // raw values.
        getAllFieldMap(bizModelBean, cellInfo, false).forEach((k,v)->{
            if(!parameter.getFieldValueMap().containsKey(k)){
                parameter.addFieldValue(k,v);
            }
        });
    }

    /**
     * A null input gives null. Of the event type, only its type code is copied, and only when
     * present.
     */
    public static  kd.sdk.epm.emr.model.TraceInfo convertSDKTraceInfo(TraceInfo traceInfo){
        kd.sdk.epm.emr.model.TraceInfo sdkTraceInfo = null;
        if(traceInfo!=null){
            sdkTraceInfo = new kd.sdk.epm.emr.model.TraceInfo();
            sdkTraceInfo.setId(traceInfo.getId());
            sdkTraceInfo.setOpUser(traceInfo.getOpUser());
            sdkTraceInfo.setOpName(traceInfo.getOpName());
            sdkTraceInfo.setTraceDesc(traceInfo.getTraceDesc());
            sdkTraceInfo.setTraceId(traceInfo.getTraceId());
            sdkTraceInfo.setOlapTraceId(traceInfo.getOlapTraceId());
            if(traceInfo.getEventType() !=null){
                sdkTraceInfo.setEventType(traceInfo.getEventType().getType());
            }
            sdkTraceInfo.setOpDate(traceInfo.getOpDate());
            sdkTraceInfo.setObjectId(traceInfo.getObjectId());
        }
        return sdkTraceInfo;
    }
}

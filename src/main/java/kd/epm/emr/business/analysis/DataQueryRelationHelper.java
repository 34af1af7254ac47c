/*
 * Builds and runs a relation-model data query. getParam turns the user's field selections and
 * filter-grid condition into a RelationDataQueryParams holding per-field member sets, an optional
 * custom filter and a member result type. query then turns those params into an EmrModelRequest
 * through createQFilters, sends it to EmrModelQueryServiceHelper and copies each returned row into
 * an AnalysisDataResult. getColumns describes the same sorted field list that query selects, so
 * column metadata lines up with row values. An unpaged query closes its session when done, while a
 * paged query keeps a session keyed by the page's id.
 */
package kd.epm.emr.business.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.analysis.base.MemberResultTypeEnum;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.MemberResult;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * <p>数据查询辅助类
 */
public class DataQueryRelationHelper {
    private static final Log log = LogFactory.getLog(DataQueryRelationHelper.class);

    /**
     * Unpaged form: a null page info also makes the finally block close the service session after
     * the rows are read.
     */
    public static AnalysisDataResult query(RelationDataQueryParams relationParams){
        return query(relationParams,null);
    }

    /**
     * 分页查询
     * @param relationParams 请求参数
     * @param pageInfo 分页参数
     * @return 查询的数据结果
     */
    public static AnalysisDataResult query(RelationDataQueryParams relationParams,AnalysisPageInfo pageInfo){
        // Only the Normal and ALL member result types reach the service. Any other type, such as
        // DYNAMIC_CALC or FieldValueEmpty set by getParam, returns an empty AnalysisDataResult at
        // once.
        Long modelId = relationParams.getQuery().getModelId();
        Long bizModelId = relationParams.getQuery().getBizModelId();
        //检查成员范围
        if(!MemberResultTypeEnum.Normal.getType().equalsIgnoreCase(relationParams.getMemberResultType())
            && !MemberResultTypeEnum.ALL.getType().equalsIgnoreCase(relationParams.getMemberResultType())){
            //成员范围为空
            RdResultSet rdResultSet = new RdResultSet();
            rdResultSet.setRows(new RdRow[0]);
            return new AnalysisDataResult();
        }
        // The order from getSortedBizModelDims fixes the column order. Each field is selected
        // under its own number as alias, so row.get(i) below holds the value for
        // fieldNumbers.get(i).
        List<IBizModelDim> bizModelDims = DataQueryHelper.getSortedBizModelDims(modelId,bizModelId);
        List<String> fieldNumbers = bizModelDims.stream().map(dim->dim.getNumber()).collect(Collectors.toList());
        List<BizDataModelRequest.SelectField> selectFields = fieldNumbers.stream().map(fieldNumber->new BizDataModelRequest.SelectField(fieldNumber,fieldNumber)).collect(Collectors.toList());

        BizDataModelResponse bizDataModelResponse = null;
        try {
            EmrModelRequest emrModelRequest = new EmrModelRequest(modelId,bizModelId);
            // Caps the number of rows the service may return at the configured maximum.
            emrModelRequest.setTop(AnalysisParamHelper.getDataQueryMaxRowSize());
            emrModelRequest.setSelects(selectFields);

            List<QFilter> qFilters = createQFilters(relationParams);
            // With no member sets and no custom filter, no filters are set and only the top limit
            // restricts the rows.
            if(qFilters.size() > 0){
                emrModelRequest.setFilters(qFilters);
            }
            boolean excludeDynaData = relationParams.getQuery().isExcludeDynamicData();// 是否排除系统计算成员
            boolean excludeNullData = relationParams.getQuery().isExcludeNullData(); // 排除空数据
            //mdd 配置
            BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
            mddCfg.setExcludeDynaData(excludeDynaData);// 是否排除系统计算成员
            // 排除空数据时不包含空成员
            mddCfg.setIncludeNull(!excludeNullData);
            // Null handling goes only through includeNull, which is the inverse of the
            // exclude-null flag; the MDD-level null-data exclusion is always turned off here.
            mddCfg.setExcludeNullData(false);
            emrModelRequest.setMddCfg(mddCfg);
            // Each unpaged call gets a fresh global-id session. For paged calls this is replaced
            // below by a session built from the page's pkId, so successive page requests share one
            // server-side session.
            emrModelRequest.setSession("emr_dataquery_"+ GlobalIdUtil.genGlobalLongId());

            //分页配置
            if(pageInfo != null){
                // The pager is built from the caller's page size and current page; the totals it
                // reports are written back into pageInfo after the rows are read.
                emrModelRequest.setPager(new BizDataModelRequest.Pager(pageInfo.getPageSize(),pageInfo.getCurrPage()));
                emrModelRequest.setSession("emr_dataquery_"+ pageInfo.getPkId());
                //非缓存
                emrModelRequest.setWeakCache(false);
                //第一页不清缓存
                emrModelRequest.setCleanCacheForFirstPage(false);
            }
            long beginTime = System.currentTimeMillis();
            log.info("emr DataQueryRelationHelper query 01:"+DataQueryHelper.getEmrModelRequestString(emrModelRequest));
            bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
            log.info("emr DataQueryRelationHelper query 02:"+(System.currentTimeMillis()-beginTime));

            // A failed response is thrown as a KDBizException, which the first catch below rewraps
            // with the "取数失败" message plus the original text.
            if(!bizDataModelResponse.isSuccess()){
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();

            int fieldLength = fieldNumbers.size();
            // The fetch size is used only as the initial capacity; every remaining row is read.
            List<AnalysisDataResultRow> rowList = new ArrayList<AnalysisDataResultRow>(resultDataSet.getFetchSize());
            while(resultDataSet.hasNext()){
                Row row = resultDataSet.next();
                List<Object> valList = new ArrayList<Object>(fieldLength);
                // Only the first fieldLength columns are copied, matching the select order.
                for (int i = 0; i < fieldLength; i++) {
                    valList.add(row.get(i));
                }
                rowList.add(new AnalysisDataResultRow(valList));
            }
            if(pageInfo != null){
                // Total and maxPage are written into the caller's pageInfo, which is the same
                // object handed to the result.
                pageInfo.setTotal(bizDataModelResponse.getPager().getTotal());
                pageInfo.setMaxPage(bizDataModelResponse.getPager().getMaxPage());
            }
            log.info("emr DataQueryRelationHelper query 03:"+(System.currentTimeMillis()-beginTime)+" rowSize:"+rowList.size());
            return new AnalysisDataResult(fieldNumbers,rowList,pageInfo);
        }catch (KDBizException kdBizException){
            // Business errors keep their message inside the localized wrapper. Every other
            // exception is logged with its stack and replaced by a generic message, so the caller
            // only ever sees a KDBizException.
            throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。","DataQueryAnalysisHelper_6",
                    "epm-emr-business", kdBizException.getMessage()));
        }catch(Exception ex){
            log.error("emr DataQueryRelationHelper query failed",ex);
            throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。","DataQueryAnalysisHelper_5",
                    "epm-emr-business"));
        }finally {
        	//释放会话
            if (null != bizDataModelResponse && pageInfo == null)
                EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
        }
    }

    /**
     * 生成查询条件
     */
    public static List<QFilter> createQFilters(RelationDataQueryParams relationParams){
        // Adds one "in" filter per field whose member set is non-empty. Null sets (fields that
        // resolved to ALL) and empty sets are skipped, leaving those fields unrestricted. For
        // example, {A:{x,y}, B:null} yields the single filter A in (x,y). The custom filter, if
        // any, is appended last.
        List<QFilter> filters = new ArrayList<QFilter>(relationParams.getDimMemberMap().size());
        for(Map.Entry<String,Set<String>> fieldMember: relationParams.getDimMemberMap().entrySet()){
            Set<String> array = fieldMember.getValue();
            if (array != null && array.size() > 0) {
                filters.add(new QFilter(fieldMember.getKey(),"in",array.toArray(new String[]{})));
            }
        }

        //自定义查询条件
        if(relationParams.getCustomFilter() != null){
            filters.add(relationParams.getCustomFilter());
        }
        return filters;
    }

    /**
     * Builds one column per sorted model field, with a 1-based seq in the same order that query
     * selects.
     */
    public static List<DataQueryColumnInfo> getColumns(Long modelId,Long bizModelId) {
        List<DataQueryColumnInfo> columnInfoList = new ArrayList<>(1);
        List<IBizModelDim> bizModelDims = DataQueryHelper.getSortedBizModelDims(modelId,bizModelId);
        for (int i=0;i<bizModelDims.size();i++) {
            IBizModelDim bizModelDim = bizModelDims.get(i);
            // Decimal fields take precedence. A DATETIME field becomes "date" only when it has no
            // relation type; everything else is "text".
            String type = "text";
            if(bizModelDim.isDecimal()){
                type = "decimal";
            }else if(bizModelDim.getRelationType() == RelationTypeEnum.NOTHING
                    && bizModelDim.getDataType() == BizModelErDataTypeEnum.DATETIME){
                type = "date";
            }
            DataQueryColumnInfo columnInfo = new DataQueryColumnInfo();
            columnInfo.setNumber(bizModelDim.getNumber());
            columnInfo.setName(bizModelDim.getNameString());
            columnInfo.setSeq(i+1);
            columnInfo.setType(type);
            columnInfoList.add(columnInfo);
        }
        return columnInfoList;
    }

    public static RelationDataQueryParams getParam(EmrDataQueryParams query){
        // For relation models the exclude-dynamic flag is cleared on the shared query object
        // before members are resolved, so getDimSimpleItem below sees false.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
        if(bizModelBean.isRelationModel()){
            //关系模型不过滤动态计算
            query.setExcludeDynamicData(false);
        }
        RelationDataQueryParams relationParams = new RelationDataQueryParams();
        relationParams.setQuery(query);

        DimensionBean dimensionBean = null;
        Set<String> memberNumbers = null;
        MemberResultTypeEnum resultTypeEnum = MemberResultTypeEnum.Normal;
        // Keys of the field map are model field ids. Ids not found in the model, or fields with no
        // dimension bean, add no entry and are left unfiltered.
        Map<String,Set<String>> paramValues = new HashMap<String,Set<String>>(query.getFieldMap().size());
        for(Map.Entry<Long,AnalysisSelectedItem> entry : query.getFieldMap().entrySet()){
            AnalysisSelectedItem selectedItem = entry.getValue();
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            if(bizModelDim != null){
                dimensionBean = bizModelDim.getDimensionBean();
                if(dimensionBean != null){
                    long beginTime = System.currentTimeMillis();
                    log.info("emr DataQueryRelationHelper getDimSimpleItem begin:"+beginTime);
                    MemberResult memberResult =
                        DataQueryHelper.getDimSimpleItem(query.getModelId(), bizModelDim, selectedItem.getMembers(),
                                                         true, query.isExcludeDynamicData());

                    log.info("emr DataQueryRelationHelper getDimSimpleItem end cost:"+(System.currentTimeMillis() - beginTime)+
                            " dimNumber:"+dimensionBean.getNumber()+
                            " rowSize:"+(CollectionUtils.isEmpty(memberResult.getMemberNumers()) ? 0 : memberResult.getMemberNumers().size()));
                    // Reset to an empty set on every pass. Normal uses the resolved members and
                    // throws if there are none. DYNAMIC_CALC stores the empty set and stops the
                    // loop. ALL stores null so createQFilters skips the field. Any other type
                    // records the type and adds no entry.
                    memberNumbers = new HashSet<String>(1);
                    if(MemberResultTypeEnum.Normal.getType().equals(memberResult.getResultTypeEnum().getType())) {
                        memberNumbers = memberResult.getMemberNumers();
                        if(memberNumbers.size() == 0){
                            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”没有有效的成员数据，请检查当前用户的成员数据权限。",
                                    "AdanalyticsSpread_109", "epm-emr-business"), bizModelDim.getNameString()));
                        }
                    }else if(MemberResultTypeEnum.DYNAMIC_CALC.getType().equals(memberResult.getResultTypeEnum().getType())){
                        //系统计算成员,直接返回不执行
                        resultTypeEnum = memberResult.getResultTypeEnum();
                        paramValues.put(bizModelDim.getNumber(), memberNumbers);
                        break;
                    }else if(MemberResultTypeEnum.ALL.getType().equals(memberResult.getResultTypeEnum().getType())){
                        // resultTypeEnum is only ever overwritten by non-Normal results. So if
                        // field 1 resolves to ALL and field 2 to Normal, the final type stays ALL.
                        resultTypeEnum = memberResult.getResultTypeEnum();
                        paramValues.put(bizModelDim.getNumber(), null);
                    }else{
                        resultTypeEnum = memberResult.getResultTypeEnum();
                    }
                    // Only non-empty sets are stored. For ALL this set is empty, so the null entry
                    // put above stays in place.
                    if(memberNumbers.size() > 0)
                        paramValues.put(bizModelDim.getNumber(), memberNumbers);
                }
            }
        }
        relationParams.setDimMemberMap(paramValues);

        //筛选网格过的过滤条件
        String filterGridCondition = query.getFilterGridConditionStr();
        QFilter qFilter = FilterGridHelper.getQFilter(query.getModelId(), query.getBizModelId(), filterGridCondition);
        // The grid filter is kept only when it exists and renders to a non-empty string.
        if(qFilter != null && StringUtils.isNotEmpty(qFilter.toString())){
            //存在过滤条件
            relationParams.setCustomFilter(qFilter);
        }
        //1 != 1 表达式即无数据，结果为空
        if(relationParams.getCustomFilter() != null && relationParams.getCustomFilter().toString().equals("1 != 1")){
            // A "1 != 1" filter can match nothing, so the type becomes FieldValueEmpty and query
            // returns an empty result without calling the service.
            resultTypeEnum = MemberResultTypeEnum.FieldValueEmpty;
        }
        relationParams.setMemberResultType(resultTypeEnum.getType());
        return relationParams;
    }
}

/*
 * Runs a multi-dimension data query against a business data model and turns the returned rows into
 * an analysis result. getParam turns a user's per-dimension member selection into query
 * parameters: it resolves the members and records a member result type. query then builds a model
 * request, selecting the chosen dimension keys and filtering through createQFilters, calls the
 * model query service and reorders each row so the measure value comes first. getColumns builds
 * the matching header, with measure columns first and then the model's sorted dimensions.
 * Non-paged queries close their service session once done, while paged ones keep it open for later
 * pages.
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
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

public class DataQueryMutilHelper {
    private static final Log log = LogFactory.getLog(DataQueryMutilHelper.class);

    /**
     * Same as the paged overload with no page info, so all rows up to the configured maximum are
     * fetched in one go and the session is closed afterwards.
     */
    public static AnalysisDataResult query(OlapDataQueryParams queryParams) {
        return query(queryParams, null);
    }

    public static AnalysisDataResult query(OlapDataQueryParams queryParams, AnalysisPageInfo pageInfo) {
        final String measures = queryParams.getMeasures();//指标
        if (StringUtils.isEmpty(measures)) {
            // Thrown before the try block, so this message reaches the caller unwrapped.
            throw new KDBizException(ResManager.loadKDString("请填写必录项。",
                    "DataQueryAnalysisHelper_8", "epm-emr-business", new Object[0]));
        }

        final Long modelId = queryParams.getQuery().getModelId();
        final Long bizModelId = queryParams.getQuery().getBizModelId();

        // Any result type other than Normal or ALL (as set by getParam when a dimension resolves
        // to something else) short-circuits to an empty result without calling the model service.
        if (!MemberResultTypeEnum.Normal.getType().equalsIgnoreCase(queryParams.getMemberResultType())
                && !MemberResultTypeEnum.ALL.getType().equalsIgnoreCase(queryParams.getMemberResultType())) {
            RdResultSet rdResultSet = new RdResultSet();
            rdResultSet.setRows(new RdRow[0]);
            return new AnalysisDataResult();
        }

        // Each dimension key is selected under its own number as alias, and the order of this list
        // fixes the column order of the returned rows.
        List<String> fieldNumbers = queryParams.getDimensionKey().stream().collect(Collectors.toList());
        List<BizDataModelRequest.SelectField> selectFields = fieldNumbers.stream().map(fieldNumber -> {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldNumber, fieldNumber);
            return selectField;
        }).collect(Collectors.toList());

        //查询调用模型服务
        BizDataModelResponse bizDataModelResponse = null;
        try {
            EmrModelRequest emrModelRequest = new EmrModelRequest(modelId, bizModelId);
            // Caps the rows returned even when paging is off.
            emrModelRequest.setTop(AnalysisParamHelper.getDataQueryMaxRowSize()); //最大行数限制
            emrModelRequest.setSelects(selectFields);

            //过滤条件
            List<QFilter> qFilters = createQFilters(fieldNumbers, queryParams.getDimMemberMap());
            // Only dimensions with a non-empty member set get a filter, so an empty list means the
            // request carries no filters at all.
            if (qFilters.size() > 0) {
                emrModelRequest.setFilters(qFilters);
            }

            emrModelRequest.setSession("emr_dataquery_" + GlobalIdUtil.genGlobalLongId());
            // Paging replaces the random session id with one tied to the page info's id, so later
            // pages of the same query can reuse the server-side session instead of starting anew.
            if (pageInfo != null) {
                emrModelRequest.setPager(new BizDataModelRequest.Pager(pageInfo.getPageSize(), pageInfo.getCurrPage()));
                emrModelRequest.setSession("emr_dataquery_" + pageInfo.getPkId());
                emrModelRequest.setWeakCache(false);
                emrModelRequest.setCleanCacheForFirstPage(false);

            }

            boolean excludeDynaData = queryParams.getQuery().isExcludeDynamicData();
            boolean excludeNullData = queryParams.getQuery().isExcludeNullData();
            BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
            mddCfg.setExcludeDynaData(excludeDynaData);
            // Null exclusion is expressed only through includeNull; the separate excludeNullData
            // flag on the config is always sent as false.
            mddCfg.setIncludeNull(!excludeNullData);
            mddCfg.setExcludeNullData(false);
            emrModelRequest.setMddCfg(mddCfg);

            long beginTime = System.currentTimeMillis();
            log.info("emr DataQueryMutilHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));
            bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
            log.info("emr DataQueryMutilHelper query 02:" + (System.currentTimeMillis() - beginTime));

            //1、返回响应结果处理
            if (!bizDataModelResponse.isSuccess()) {
                // Thrown inside the try, so the catch below wraps this service message into the
                // "取数失败" text.
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();

            // The service row holds the selected dimension fields followed by one measure value,
            // so its width is the select count plus one.
            int fieldLength = selectFields.size() + 1;
            List<AnalysisDataResultRow> rowList = new ArrayList<>(resultDataSet.getFetchSize());
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                List<Object> valList = new ArrayList<>(fieldLength);

                // The measure sits at the last index and is moved to the front. For example, with
                // two dimensions the row [d1, d2, m] becomes [m, d1, d2], which matches colFields
                // below.
                valList.add(row.get(fieldLength-1));
                for (int i = 0; i < fieldLength - 1; i++) {
                    valList.add(row.get(i));
                }
                rowList.add(new AnalysisDataResultRow(valList));
            }

            // Totals come from the response pager and are written back into the caller's page info
            // object.
            if (pageInfo != null) {
                pageInfo.setTotal(bizDataModelResponse.getPager().getTotal());
                pageInfo.setMaxPage(bizDataModelResponse.getPager().getMaxPage());
            }

            List<String> colFields = new ArrayList<>(fieldLength);
            colFields.add(measures);
            colFields.addAll(fieldNumbers);
            log.info("emr DataQueryMutilHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowList.size());
            return new AnalysisDataResult(colFields, rowList, pageInfo);
        } catch (KDBizException kdBizException) {
            throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。",
                    "DataQueryAnalysisHelper_6", "epm-emr-business", new Object[]{kdBizException.getMessage()}));
        } catch (Exception ex) {
            log.error("emr DataQueryMutilHelper query failed", ex);
            throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。",
                    "DataQueryAnalysisHelper_5", "epm-emr-business", new Object[0]));
        } finally {
            // Runs on success and on failure alike, but only once a response exists; paged
            // sessions are left open so the next page can use them.
            if (bizDataModelResponse != null && pageInfo == null) {//分页不需要清理
                EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
            }
        }
    }

    /**
     * Builds one "in" filter per dimension key, in key order. A key missing from the map, mapped
     * to null (as getParam does for ALL) or mapped to an empty set adds nothing. For example, keys
     * [A, B] with {A:{x,y}} yield only A in (x, y).
     */
    public static List<QFilter> createQFilters(List<String> dimensionKey, Map<String, Set<String>> paramValues) {
        List<QFilter> filters = new ArrayList<>(paramValues.size());

        for (String key : dimensionKey) {
            Set<String> values = paramValues.get(key);
            if (null != values && values.size() > 0) {
                filters.add(new QFilter(key, "in", values.toArray(new String[0])));
            }
        }

        return filters;
    }

    public static List<DataQueryColumnInfo> getColumns(Long modelId, Long bizModelId, String measures) {
        //表头信息
        List<DataQueryColumnInfo> columnInfoList = new ArrayList<>(1);
        // Adds one measure column for each field definition whose field text occurs in the
        // measures string. Each such column is numbered as the money field with sequence 0 and
        // decimal type.
        for (FacTabFieldDefEnum fieldDef : FacTabFieldDefEnum.values()) {
            if (measures.contains(fieldDef.getField())) {
                DataQueryColumnInfo fMoneyCol = new DataQueryColumnInfo();
                fMoneyCol.setNumber(FacTabFieldDefEnum.FIELD_MONEY.getField());
                fMoneyCol.setName(ResManager.loadKDString("度量", "DataQueryAnalysisHelper_9", "epm-emr-business", new Object[0]));
                fMoneyCol.setSeq(0);
                fMoneyCol.setType("decimal");
                columnInfoList.add(fMoneyCol);
            }
        }

        // Dimension columns follow in the helper's sorted order, with sequence numbers starting at
        // 1 after the measure column.
        List<IBizModelDim> bizModelDims = DataQueryHelper.getSortedBizModelDims(modelId, bizModelId);
        for (int i = 0; i < bizModelDims.size(); i++) {
            IBizModelDim bizModelDim = bizModelDims.get(i);
            String type = "text";
            DataQueryColumnInfo columnInfo = new DataQueryColumnInfo();
            columnInfo.setNumber(bizModelDim.getNumber());
            columnInfo.setName(bizModelDim.getNameString());
            columnInfo.setSeq(i + 1);
            columnInfo.setType(type);
            columnInfoList.add(columnInfo);
        }

        return columnInfoList;
    }

    /**
     * Builds the query parameters that query consumes: a member set per resolved dimension, the
     * money field as measure, the dimension keys taken from the field items in order, and an
     * overall member result type.
     */
    public static OlapDataQueryParams getParam(EmrDataQueryParams query, List<AnalysisFieldItem> analysisFieldItems) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
        OlapDataQueryParams olapParams = new OlapDataQueryParams();
        olapParams.setQuery(query);
        olapParams.setBizModelCube(EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId()).getCube());
        MemberResultTypeEnum resultTypeEnum = MemberResultTypeEnum.Normal;
        Map<String, Set<String>> paramValues = new HashMap<>(query.getFieldMap().size());

        // Entries whose dimension id is not in the business model, or that have no dimension bean,
        // are skipped silently and add no filter.
        for (Map.Entry<Long, AnalysisSelectedItem> entry : query.getFieldMap().entrySet()) {
            AnalysisSelectedItem selectedItem = entry.getValue();
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            if (bizModelDim == null) {
                continue;
            }
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            if (dimensionBean == null) {
                continue;
            }

            long beginTime = System.currentTimeMillis();
            log.info("emr DataQueryMutilHelper getDimSimpleItem begin:" + beginTime);

            // Resolves the selected members into either a concrete set of member numbers or a
            // result type that stands for the whole dimension or for another case.
            MemberResult memberResult = DataQueryHelper.getDimSimpleItem(query.getModelId(), bizModelDim, selectedItem.getMembers(), true, query.isExcludeDynamicData());
            log.info("emr DataQueryMutilHelper getDimSimpleItem end cost:" + (System.currentTimeMillis() - beginTime)
                    + " dimNumber:" + dimensionBean.getNumber() + " rowSize:" + (CollectionUtils.isEmpty(memberResult.getMemberNumers()) ? 0 : memberResult.getMemberNumers().size()));
            Set<String> memberNumbers = new HashSet<>(1);
            if (MemberResultTypeEnum.Normal.getType().equals(memberResult.getResultTypeEnum().getType())) {
                memberNumbers = memberResult.getMemberNumers();
                // An empty Normal result stops the whole query with an error naming the dimension.
                if (memberNumbers.size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度“%s”没有有效的成员数据，请检查当前用户的成员数据权限。", "AdanalyticsSpread_102", "epm-emr-business", new Object[0]),
                            bizModelDim.getNameString()));
                }
            } else if (MemberResultTypeEnum.ALL.getType().equals(memberResult.getResultTypeEnum().getType())) {
                // An ALL dimension gets a null entry under its model-dimension number, which
                // createQFilters ignores, so that dimension stays unfiltered.
                resultTypeEnum = memberResult.getResultTypeEnum();
                paramValues.put(bizModelDim.getNumber(), null);
            } else {
                // Any other type is kept as the overall result type, so query later returns an
                // empty result. When several dimensions are not Normal, the last one iterated
                // wins.
                resultTypeEnum = memberResult.getResultTypeEnum();
            }
            // Only Normal results reach here with members, and they are keyed by the dimension
            // bean's number.
            if (memberNumbers.size() > 0) {
                paramValues.put(dimensionBean.getNumber(), memberNumbers);
            }
        }
        olapParams.setDimMemberMap(paramValues);
        olapParams.setMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        List<String> dimensionKey = new ArrayList<>(analysisFieldItems.size());
        for (AnalysisFieldItem item : analysisFieldItems) {
            dimensionKey.add(item.getFieldNumber());
        }
        olapParams.setDimensionKey(dimensionKey);
        olapParams.setMemberResultType(resultTypeEnum.getType());
        return olapParams;
    }
}

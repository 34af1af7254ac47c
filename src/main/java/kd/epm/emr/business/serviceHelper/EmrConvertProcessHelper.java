/*
 * Rewrites process-dimension members for consolidation-domain business models, both when querying
 * and when saving. On query, convertQueryRequest builds a context per request and replaces ERPT,
 * EIRPT and ERADJ in process filters with leaf-side or merge-side members. The choice depends on
 * whether the filtered consolidation entity members are leaf members. The query then runs through
 * BizModelQueryServiceHelper, and when the context marks the result as mixed, filterIllegeRows
 * drops rows whose process member does not fit the leaf status of their entity. On save, the
 * EmrModelCUDRequest overload rewrites the process value of each row in place.
 */
package kd.epm.emr.business.serviceHelper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.serviceHelper.model.EmrQueryConvertProcessContext;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.mservice.helper.QueryBatchHandler;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * 合并模型中过程维度成员的转换：查询时按合并实体成员是否明细替换过滤条件中的过程成员，保存时替换行数据中的过程成员
 */
public class EmrConvertProcessHelper {

    /**
     * Process members that trigger conversion; any other process value passes through query
     * filters and saved rows unchanged.
     */
    public static final Set<String> needConvertProcessNumbers = Sets.newHashSet(ProcessPreMemberEnum.ERPT.getNumber(),
            ProcessPreMemberEnum.EIRPT.getNumber(), ProcessPreMemberEnum.ERADJ.getNumber());

    /**
     * Query-side targets used when every consolidation entity is a leaf member, e.g. a filter on
     * ERPT becomes RPT. In filterIllegeRows these same targets become the values that rows with a
     * non-leaf entity may not carry.
     */
    public static final Map<String, String> convertQueryLeafProcessNumberMap = MapInitHelper.ofMap(ProcessPreMemberEnum.ERPT.getNumber(), ProcessPreMemberEnum.RPT.getNumber(),
            ProcessPreMemberEnum.EIRPT.getNumber(), ProcessPreMemberEnum.IRPT.getNumber(),
            ProcessPreMemberEnum.ERADJ.getNumber(), ProcessPreMemberEnum.RADJ.getNumber());

    /**
     * Query-side targets for non-leaf entity members, e.g. ERPT becomes CRPT; in filterIllegeRows,
     * rows whose entities are all leaf members may not carry these values.
     */
    public static final Map<String, String> convertQueryMergeProcessNumberMap = MapInitHelper.ofMap(ProcessPreMemberEnum.ERPT.getNumber(), ProcessPreMemberEnum.CRPT.getNumber(),
            ProcessPreMemberEnum.EIRPT.getNumber(), ProcessPreMemberEnum.CC.getNumber(),
            ProcessPreMemberEnum.ERADJ.getNumber(), ProcessPreMemberEnum.CADJ.getNumber());

    /**
     * Save-side targets for rows whose entities are all leaf members. ERPT has no entry, so such a
     * row keeps ERPT.
     */
    public static final Map<String, String> convertSaveLeafProcessNumberMap = MapInitHelper.ofMap(ProcessPreMemberEnum.EIRPT.getNumber(), ProcessPreMemberEnum.IRPT.getNumber(),
            ProcessPreMemberEnum.ERADJ.getNumber(), ProcessPreMemberEnum.RADJ.getNumber());

    /**
     * Save-side target for rows with a non-leaf entity; only ERADJ is mapped, so ERPT and EIRPT
     * stay as they are.
     */
    public static final Map<String, String> convertSaveMergeProcessNumberMap = MapInitHelper.ofMap(ProcessPreMemberEnum.ERADJ.getNumber(), ProcessPreMemberEnum.CADJ.getNumber());

    /**
     * Contexts are built first because convertQueryRequest edits each request's filters before
     * queryBatch sends them. Failed responses are returned as they are rather than thrown, and
     * only keys whose context asks for it get their rows filtered.
     */
    public static Map<String, BizDataModelResponse> convertProcess(Map<String, EmrModelRequest> requests, QueryBatchHandler handler) {
        Map<String, EmrQueryConvertProcessContext> contextMap = convertQueryRequest(requests);
        Map<String, BizDataModelResponse> responseMap = BizModelQueryServiceHelper.queryBatch(requests, handler);
        // contextMap holds null for each request that needed no conversion, so those keys are
        // skipped.
        contextMap.forEach((key, context) -> {
            if (context != null) {
                BizDataModelResponse response = responseMap.get(key);
                if (response.isSuccess()
                        && context.isNeedFilterData()) {
                    filterIllegeRows(context, response, requests.get(key).getBizModel());
                }
            }
        });
        return responseMap;
    }


    /**
     * Same as the two-argument form with a non-streaming query.
     */
    public static BizDataModelResponse convertProcess(EmrModelRequest emrModelRequest) {
        return convertProcess(emrModelRequest, false);
    }

    /**
     * The context must be built before querying because building it may rewrite the request's
     * filters; a failed response becomes a KDBizException carrying the service message, and rows
     * are filtered only when the context asks for it.
     */
    public static BizDataModelResponse convertProcess(EmrModelRequest emrModelRequest, boolean isStream) {
        EmrQueryConvertProcessContext context = convertQueryRequest(emrModelRequest);
        BizDataModelResponse response = isStream ? BizModelQueryServiceHelper.queryStream(emrModelRequest) : BizModelQueryServiceHelper.query(emrModelRequest);
        if (!response.isSuccess()) {//从查询配置模型哪里获取错误信息
            throw new KDBizException(response.getMessage());
        }
        BizModelBean bizModel = emrModelRequest.getBizModel();
        if (context != null
                && context.isNeedFilterData()) {
            filterIllegeRows(context, response, bizModel);
        }
        return response;
    }

    /**
     * Removes rows in place from the result set's row collection when their process value cannot
     * occur for the leaf status of their entities. Example: a filter on ERPT was rewritten to in
     * (CRPT, RPT); a row with a leaf entity and CRPT, or with a non-leaf entity and RPT, is
     * removed.
     */
    public static void filterIllegeRows(EmrQueryConvertProcessContext context, BizDataModelResponse response, BizModelBean bizModel) {
        Set<String> consolidationEntityNumbers = context.getConsolidationEntityNumberMap().keySet();
        String processNum = context.getProcessNum();
        //当前的过程维度需要转换处理的成员
        Set<String> curNeedConvertProcessMemberNumbers = context.getProcessMemberNumbers().stream().filter(EmrConvertProcessHelper.needConvertProcessNumbers::contains).collect(Collectors.toSet());
        // The maps are crossed: leaf-side targets are impossible for merge rows, and merge-side
        // targets are impossible for leaf rows.
        Set<String> impossibleMergeProcessNumbers = new HashSet<>(curNeedConvertProcessMemberNumbers.size()),
                impossibleLeafProcessNumbers = new HashSet<>(curNeedConvertProcessMemberNumbers.size());
        for (String curNeedConvertProcessMemberNumber : curNeedConvertProcessMemberNumbers) {
            impossibleMergeProcessNumbers.add(convertQueryLeafProcessNumberMap.get(curNeedConvertProcessMemberNumber));
            impossibleLeafProcessNumbers.add(convertQueryMergeProcessNumberMap.get(curNeedConvertProcessMemberNumber));
        }
        BizResultDataSet dataSet = (BizResultDataSet) response.getData();
        Collection<Object[]> rows = dataSet.getRows();
        RowMeta rowMeta = dataSet.getRowMeta();
        // An empty row collection is left untouched.
        if (CollectionUtils.isNotEmpty(rows)) {
            int fieldLength = rowMeta.getFields().length;
            //过程
            int processIndex = rowMeta.getFieldIndex(processNum);
            // If the process column, or any consolidation entity column below, is absent from the
            // row meta, no row is removed.
            if (isIllegeIndex(processIndex, fieldLength)) {
                return;
            }
            //合并实体维度字段值索引获取
            Map<String, Integer> entityIndexMap = new HashMap<>(consolidationEntityNumbers.size());
            for (String consolidationEntityNumber : consolidationEntityNumbers) {
                int fieldIndex = rowMeta.getFieldIndex(consolidationEntityNumber);
                if (isIllegeIndex(fieldIndex, fieldLength)) {
                    return;
                }
                entityIndexMap.put(consolidationEntityNumber, fieldIndex);
            }
            // A row counts as all-leaf unless some entity value resolves to a non-leaf member;
            // values that match no member, and entities with no model dimension, count as leaf.
            rows.removeIf(r -> {
                boolean isAllLeaf = true;
                for (String consolidationEntityNumber : consolidationEntityNumbers) {
                    IBizModelDim bizModelDim = bizModel.getBizModelDim(consolidationEntityNumber);
                    if (bizModelDim != null) {
                        int fieldIndex = entityIndexMap.get(consolidationEntityNumber);
                        //是否是明细
                        MemberBean member = bizModelDim.getMember((String) r[fieldIndex]);
                        if (member != null
                                && !member.isLeaf()) {
                            isAllLeaf = false;
                        }
                    }
                }
                return isAllLeaf ? impossibleLeafProcessNumbers.contains((String) r[processIndex]) : impossibleMergeProcessNumbers.contains((String) r[processIndex]);
            });
        }
    }

    /**
     * True when fieldIndex falls outside 0..fieldLength-1, e.g. -1 or fieldLength itself.
     */
    private static boolean isIllegeIndex(int fieldIndex, int fieldLength) {
        return fieldIndex < 0 || fieldIndex > fieldLength - 1;
    }

    /**
     * Every key of requests is kept, mapped to null where no conversion applies, which lets the
     * batch convertProcess skip those keys.
     */
    public static Map<String, EmrQueryConvertProcessContext> convertQueryRequest(Map<String, EmrModelRequest> requests) {
        Map<String, EmrQueryConvertProcessContext> contextMap = new HashMap<>(requests.size());
        requests.forEach((key, request) -> {
            contextMap.put(key, convertQueryRequest(request));
        });
        return contextMap;
    }

    /**
     * Returns null unless the request asks for conversion, belongs to a consolidation domain and
     * has at least one filter. The filters are copied to a new list, but the QFilter objects in it
     * are the request's own, so convertFilterProcess changes them in place; the copied list is
     * then set back on the request.
     */
    public static EmrQueryConvertProcessContext convertQueryRequest(EmrModelRequest emrModelRequest) {
        EmrQueryConvertProcessContext context = null;
        if (emrModelRequest.isConvertProcess()) {
            BizModelBean bizModelBean = emrModelRequest.getBizModel();
            BizModelDomainBean domainBean = bizModelBean.getDomainBean();
            if (domainBean.isConsolidation()) {
                Long modelId = emrModelRequest.getModelId();
                List<QFilter> filters = new ArrayList<>(emrModelRequest.getFilters());
                if (CollectionUtils.isNotEmpty(filters)) {
                    context = new EmrQueryConvertProcessContext(modelId, bizModelBean, emrModelRequest.getConsolidationEntityNumber(), filters);
                    convertFilterProcess(context, false);
                    emrModelRequest.setFilters(filters);
                }
            }
        }
        return context;
    }

    /**
     * Rewrites the process value of each saved row with the save maps, so the stored process
     * follows whether the row's consolidation entities are leaf members. Example: ERADJ with a
     * non-leaf entity becomes CADJ, EIRPT with leaf entities becomes IRPT, and ERPT always stays.
     */
    public static void convertProcess(EmrModelCUDRequest request) {
        BizModelBean bizModel = request.getBizModel();
        BizModelDomainBean domainBean = bizModel.getDomainBean();
        if (domainBean.isConsolidation()
                && request.isConvertProcess()) {
            List<Row> rows = request.getRows();
            if (CollectionUtils.isEmpty(rows)) {
                return;
            }
            Long modelId = request.getModelId();
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            Set<String> consolidationEntityNumbers = new HashSet<>(4), fromEntityNumbers = new HashSet<>(4);

            // When the request names a consolidation entity, it is the only one used, and its
            // from-entity is the first model dimension of the from-entity dimension found in the
            // model cache; the conversion stops if any of these lookups fails.
            String pointConsolidationEntityNumber = request.getConsolidationEntityNumber();
            if (StringUtils.isNotEmpty(pointConsolidationEntityNumber)) {
                consolidationEntityNumbers.add(pointConsolidationEntityNumber);
                IBizModelDim entityDim = bizModel.getBizModelDim(pointConsolidationEntityNumber);
                if (entityDim == null) {
                    return;
                }
                DimensionBean fromEntityDimension = emrModelCache.getFromEntityDimension(entityDim.getDimensionId());
                if (fromEntityDimension == null) {
                    return;
                }
                List<IBizModelDim> fromEntityDims = bizModel.getBizModelDimCollection(fromEntityDimension.getId());
                if (CollectionUtils.isEmpty(fromEntityDims)) {
                    return;
                }
                fromEntityNumbers.add(fromEntityDims.get(0).getNumber());
            }
            String processNum = null, routeNumber = null;
            // Column roles are read only from the first row's meta, and that row is cast to
            // PersistedArrayRow; the same columns are then read from every row.
            PersistedArrayRow firstPersistedArrayRow = (PersistedArrayRow) (rows.get(0));
            RowMeta rowMeta = firstPersistedArrayRow.getRowMeta();
            Map<String, IBizModelDim> fieldBizModelDimMap = new HashMap<>(rowMeta.getFields().length);
            for (Field field : rowMeta.getFields()) {
                String number = field.getName();
                IBizModelDim bizModelDim = bizModel.getBizModelDim(number);
                // Fields without a model dimension, or whose dimension id IDUtils does not treat
                // as set, get no role and are not put in fieldBizModelDimMap.
                if (bizModelDim == null
                        || !IDUtils.isNotNull(bizModelDim.getDimensionId())) {
                    continue;
                }
                String bizModelDimNumber = bizModelDim.getNumber();
                fieldBizModelDimMap.put(bizModelDimNumber, bizModelDim);
                DimensionBean dimension = emrModelCache.getDimensionById(bizModelDim.getDimensionId());
                DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
                //合并实体
                if (bizModelDim.isConsolidationEntityDim()
                        && StringUtils.isEmpty(pointConsolidationEntityNumber)) {
                    consolidationEntityNumbers.add(bizModelDimNumber);
                } else if (DimTypeEnum.Process == dimTypeEnum) {// 过程
                    processNum = bizModelDimNumber;
                } else if (DimTypeEnum.From == dimTypeEnum
                        && StringUtils.isEmpty(pointConsolidationEntityNumber)) { // 来源实体
                    fromEntityNumbers.add(bizModelDimNumber);
                } else if (DimTypeEnum.Route == dimTypeEnum) { // 系统
                    routeNumber = bizModelDimNumber;
                }
            }
            // Conversion runs only with a consolidation entity, a process column, a route column
            // and as many from-entity columns as consolidation entities; otherwise rows stay
            // unchanged. The route column is only checked, not used afterwards.
            if (consolidationEntityNumbers.isEmpty()
                    || StringUtils.isEmpty(processNum)
                    || StringUtils.isEmpty(routeNumber)
                    || consolidationEntityNumbers.size() != fromEntityNumbers.size()) {
                return;
            }
            for (Row row : rows) {
                IBizModelDim processDim = fieldBizModelDimMap.get(processNum);
                // Values that match no process member, or members outside
                // needConvertProcessNumbers, are kept.
                MemberBean processMember = processDim.getMember(row.getString(processNum));
                if (processMember == null) {
                    continue;
                }
                String processMemberNumber = processMember.getNumber();
                if (!needConvertProcessNumbers.contains(processMemberNumber)){
                    continue;
                }
                // Same leaf rule as in filterIllegeRows: one non-leaf entity member makes the row
                // a merge row.
                boolean isAllLeaf = true;
                for (String consolidationEntityNumber : consolidationEntityNumbers) {
                    IBizModelDim bizModelDim = fieldBizModelDimMap.get(consolidationEntityNumber);
                    MemberBean member = bizModelDim.getMember(row.getString(consolidationEntityNumber));
                    if (member != null
                            && !member.isLeaf()) {
                        isAllLeaf = false;
                    }
                }
                // An empty result means the save maps have no entry for this member and leaf
                // status, so the value stays.
                String newProcessMemberNum = isAllLeaf ? convertSaveLeafProcessNumberMap.get(processMemberNumber) : convertSaveMergeProcessNumberMap.get(processMemberNumber);
                if(StringUtils.isEmpty(newProcessMemberNum)){
                    continue;
                }
                DataSetRowUtil.setValue(row, processNum, newProcessMemberNum);
            }
        }
    }

    //过程维度的filter转化，根据合并实体的维值分析，确定需要查的查询符合条件的过程
    private static void convertFilterProcess(EmrQueryConvertProcessContext context, boolean isSave) {
        // With no process field or no process member numbers in the context, filters stay
        // unchanged; with isSave true nothing is done after these checks.
        if (StringUtils.isEmpty(context.getProcessNum())
                || CollectionUtils.isEmpty(context.getProcessMemberNumbers())) {
            return;
        }
        if (!isSave) {
            convertQueryFilterProcess(context);
        }
    }

    /**
     * Rewrites the process filter values according to the leaf status of the consolidation entity
     * values held in the context, and records whether result rows must be filtered after the
     * query.
     */
    private static void convertQueryFilterProcess(EmrQueryConvertProcessContext context) {
        Set<String> currentNeedConvertProcessNumbers = new HashSet<>(3);
        for (String processMemberNumber : context.getProcessMemberNumbers()) {
            if (needConvertProcessNumbers.contains(processMemberNumber)) {
                currentNeedConvertProcessNumbers.add(processMemberNumber);
            }
        }
        if (currentNeedConvertProcessNumbers.isEmpty()) {
            return;
        }
        // Both flags start true; a leaf member clears isAllMerge and a non-leaf member clears
        // isAllLeaf, while values with no member clear neither.
        boolean isAllMerge = true;
        boolean isAllLeaf = true;
        for (Map.Entry<String, Set<String>> entry : context.getConsolidationEntityNumberMap().entrySet()) {
            String field = entry.getKey();
            Set<String> allValues = entry.getValue();
            for (String value : allValues) {
                IBizModelDim bizModelDim = context.getBizModelBean().getBizModelDim(field);
                MemberBean member = bizModelDim.getMember(value);
                if (member != null) {
                    if (member.isLeaf()) {
                        isAllMerge = false;
                    } else {
                        isAllLeaf = false;
                    }
                }
            }
        }
        // Both flags still true means no entity value resolved to a member, so the filters are
        // left unchanged and the context's filter flag is not set.
        if (isAllMerge && isAllLeaf) {
            return;
        }
        // Mixed leaf status needs both targets in the filter and row filtering afterwards.
        // Example: entity values E1 (leaf) and E2 (non-leaf) with process = ERPT give process in
        // (CRPT, RPT) and isNeedFilterData true.
        boolean isNeedFilterData = !isAllMerge && !isAllLeaf;
        if (!isNeedFilterData) {
            // With uniform leaf status, a negated entity filter can still return members of either
            // kind, so judgeIsNeedFilterData decides whether both targets and row filtering are
            // needed.
            isNeedFilterData = judgeIsNeedFilterData(context.getConsolidationEntityNumberMap().keySet(), context.getFilters());
        }
        String processNum = context.getProcessNum();
        // Only top-level filters and the nests returned by getNests(true) are searched for the
        // process property.
        for (QFilter filter : context.getFilters()) {
            convertProcessFilterValue(filter, processNum, currentNeedConvertProcessNumbers, isAllMerge, isAllLeaf, isNeedFilterData);
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    convertProcessFilterValue(nestFilter, processNum, currentNeedConvertProcessNumbers, isAllMerge, isAllLeaf, isNeedFilterData);
                }
            }
        }
        context.setNeedFilterData(isNeedFilterData);
    }

    /**
     * 判断是否需要过滤数据
     */
    private static boolean judgeIsNeedFilterData(Set<String> consolidationEntityNums, List<QFilter> filters) {
        // Returns true at the first top-level or nested filter on a consolidation entity field
        // whose operator is exactly !=, <> or not in; the string comparison is case sensitive.
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            String cp = filter.getCP();
            boolean isNotEquals = cp.equals("!=") || cp.equals("<>") || cp.equals("not in");
            if (consolidationEntityNums.contains(property)
                    && isNotEquals) {
                return true;
            }
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                cp = nestFilter.getCP();
                isNotEquals = cp.equals("!=") || cp.equals("<>") || cp.equals("not in");
                if (consolidationEntityNums.contains(nestFilter.getProperty())
                        && isNotEquals) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理过滤条件中的过程维度值,不使用原来的值，使用convertQueryMergeProcessNumberMap，convertQueryLeafProcessNumberMap 根据合并实体的维值分析，确定需要查的查询符合条件的过程
     */
    private static void convertProcessFilterValue(QFilter filter, String processNum, Set<String> currentNeedConvertProcessNumbers, boolean isAllMerge, boolean isAllLeaf, boolean isNeedFilterData) {
        // Filters on other properties are left alone. Each string value, or each element of a
        // collection value, is mapped into a HashSet, so duplicate targets collapse; a value of
        // any other type leaves the set empty. The operator is updated because the new value is
        // always a collection. Example: process = ERPT with all-leaf entities becomes process in
        // {RPT}.
        if (!Objects.equals(filter.getProperty(), processNum)) {
            return;
        }
        Object value = filter.getValue();
        Collection<String> valueCollection = new HashSet<>(8);
        if (value instanceof String) {
            handleSingleProcessValue((String) value, valueCollection, currentNeedConvertProcessNumbers, isAllMerge, isAllLeaf, isNeedFilterData);
        } else if (value instanceof Collection) {
            ((Collection<String>) value).forEach(member -> {
                handleSingleProcessValue(member, valueCollection, currentNeedConvertProcessNumbers, isAllMerge, isAllLeaf, isNeedFilterData);
            });
        }
        updateFilterOperator(filter);
        filter.__setValue(valueCollection);
    }

    private static void handleSingleProcessValue(
            String processMemberNumber,
            Collection<String> valueCollection,
            Set<String> currentNeedConvert,
            boolean isAllMerge,
            boolean isAllLeaf,
            boolean isNeedFilterData) {

        // Values that need no conversion, such as RPT itself, are kept as given.
        if (!currentNeedConvert.contains(processMemberNumber)) {
            valueCollection.add(processMemberNumber);
            return;
        }
        // isAllMerge and isAllLeaf are never both true here, since convertQueryFilterProcess
        // returns first in that case; when neither is true, isNeedFilterData is true.
        if (isNeedFilterData) {
            valueCollection.add(convertQueryMergeProcessNumberMap.get(processMemberNumber));
            valueCollection.add(convertQueryLeafProcessNumberMap.get(processMemberNumber));
        } else if (isAllMerge) {
            valueCollection.add(convertQueryMergeProcessNumberMap.get(processMemberNumber));
        } else if (isAllLeaf) {
            valueCollection.add(convertQueryLeafProcessNumberMap.get(processMemberNumber));
        }
    }

    /**
     * Turns single-value operators into their collection forms: = becomes in, and != or <> becomes
     * not in; any other operator, such as in or not in, is kept. Example: process != EIRPT with
     * non-leaf entities ends as process not in {CC}.
     */
    private static void updateFilterOperator(QFilter filter) {
        String cp = filter.getCP();
        if (cp.equals("=")) {
            filter.__setCP("in");
        } else if (cp.equals("!=") || cp.equals("<>")) {
            filter.__setCP("not in");
        }
    }

}

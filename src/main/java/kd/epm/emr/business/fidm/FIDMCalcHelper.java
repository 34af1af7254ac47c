/*
 * Runs a dataset query against an EMR business model and returns the fetched rows together with
 * their field list. The public query reads the model from the cache and builds QFilters from the
 * selected dimension members plus an optional serialized custom filter. It then hands off to the
 * protected query, which sends an EmrModelRequest and copies each result row into an
 * AnalysisDataResultRow. For models that are neither relation nor extended multi models, the money
 * field is taken out of the field list before the request and appended after it, so it becomes the
 * last column. convertToMembers turns member display infos into EmrDefaultDimMember objects for
 * the filter step.
 */
package kd.epm.emr.business.fidm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.MemberResult;
import kd.epm.emr.business.fidm.dto.DatasetCalcInput;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * FIDM 取数公共类
 */
public class FIDMCalcHelper {

    private static final Log log = LogFactory.getLog(FIDMCalcHelper.class);


    public static AnalysisDataResult query(DatasetCalcInput calInput) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(calInput.getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(calInput.getBizModelId());
        List<String> fieldNumbers = calInput.getFieldNumbers();

        // An empty string tells the protected query that there is no money field to append, which
        // is the case for relation and extended multi models.
        String fMoneyField = "";
        if (!bizModelBean.isRelationModelOrExtMultiModel()) {
            // 去掉金额字段，取数后再追加到字段列表末尾
            fMoneyField = FacTabFieldDefEnum.FIELD_MONEY.getField();
            // remove drops only the first occurrence, and it leaves the list unchanged if the
            // money field is not selected.
            fieldNumbers.remove(fMoneyField);
        }

        List<QFilter> qFilters = createQFilters(calInput.getModelId(), bizModelBean, calInput.getDimMemberMap(), calInput.getCustomFilterStr());
        return query(calInput.getModelId(), calInput.getBizModelId(), calInput.getFieldNumbers(),
                fMoneyField,
                qFilters, calInput.getTop());
    }

    protected static AnalysisDataResult query(Long modelId, Long bizModelId, List<String> fieldNumbers,
                                                                    String fMoneyField,
                                                                    List<QFilter> qFilters, int top) {
        // A filter list that prints as "1 != 1" can match nothing, so an empty AnalysisDataResult
        // is returned without sending any request.
        if (qFilters != null && qFilters.toString().equals("1 != 1")) {
            RdResultSet rdResultSet = new RdResultSet();
            rdResultSet.setRows(new RdRow[]{});
            return new AnalysisDataResult();
        }
        // Each field number serves as both the selected field and its alias.
        List<BizDataModelRequest.SelectField> selectFields = fieldNumbers.stream()
                .map(o -> {
                    return new BizDataModelRequest.SelectField(o, o);
                }).collect(Collectors.toList());
        BizDataModelResponse bizDataModelResponse = null;
        try {
            EmrModelRequest emrModelRequest = new EmrModelRequest(modelId, bizModelId);
            // A top of zero or less leaves the request's row limit unset.
            if (top > 0) {
                emrModelRequest.setTop(top);
            }
            emrModelRequest.setSelects(selectFields);

            // A null or empty filter list is not set on the request, so the query is unfiltered.
            if (qFilters != null && qFilters.size() > 0) {
                emrModelRequest.setFilters(qFilters);
            }
            // The MDD config keeps dynamic data and null values in the result rather than dropping
            // them.
            BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
            mddCfg.setExcludeDynaData(false);
            mddCfg.setIncludeNull(true);
            mddCfg.setExcludeNullData(false);
            emrModelRequest.setMddCfg(mddCfg);
            // A globally unique session name keeps concurrent calls apart. The finally block
            // closes this session by the name returned in the response.
            emrModelRequest.setSession("fidm_emr_cal_" + GlobalIdUtil.genGlobalLongId());

            long beginTime = System.currentTimeMillis();
            log.info("emr FIDMDatasetCalHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));
            bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
            log.info("emr FIDMDatasetCalHelper query 02:" + (System.currentTimeMillis() - beginTime));
            // This exception is caught by the KDBizException handler below and rewrapped with the
            // localized failure message.
            if (!bizDataModelResponse.isSuccess()) {
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            // The money field is appended only after the query. For example, with fields [a, b]
            // and money field m, the list becomes [a, b, m] and each row is read at positions 0 to
            // 2.
            if (!StringUtils.isEmpty(fMoneyField)) {
                fieldNumbers.add(fMoneyField);
            }
            int fieldLength = fieldNumbers.size();
            BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();
            // The fetch size is only an initial capacity; the loop reads until hasNext returns
            // false.
            List<AnalysisDataResultRow> rowList = new ArrayList<>(resultDataSet.getFetchSize());
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                List<Object> valList = new ArrayList<>(fieldLength);
                // Values are read by position, so each row's values line up with fieldNumbers in
                // order.
                for (int i = 0; i < fieldLength; i++) {
                    valList.add(row.get(i));
                }
                rowList.add(new AnalysisDataResultRow(valList));
            }
            log.info("emr FIDMDatasetCalHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowList.size());
            return new AnalysisDataResult(fieldNumbers, rowList);
        } catch (KDBizException kdBizException) {
            throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。",
                    "DataQueryAnalysisHelper_6", "epm-emr-business",
                    new Object[]{kdBizException.getMessage()}));
        } catch (Exception ex) {
            log.error("emr FIDMDatasetCalHelper query failed", ex);
            throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。",
                    "DataQueryAnalysisHelper_5", "epm-emr-business",
                    new Object[0]));
        } finally {
            // The response is still null if building the request or the query call itself threw,
            // and then there is no session to close.
            if (bizDataModelResponse != null) {
                EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
            }
        }
    }

    /**
     * 创建QFilters
     *
     * @param bizModelBean 业务模型
     * @param dimMemberMap 维度成员
     * @param qFilterStr   过滤条件
     * @return List<QFilter>
     */
    protected static List<QFilter> createQFilters(Long modelId, BizModelBean bizModelBean,
                                                     Map<Long, List<MemberDisplayInfo>> dimMemberMap,
                                                     String qFilterStr) {
        // The LinkedHashMap keeps the order in which dimensions are iterated, so the filters come
        // out in that order. Entries are keyed by dimension number.
        Map<String, Set<String>> paramValues = new LinkedHashMap<>(dimMemberMap.size());
        for (Map.Entry<Long, List<MemberDisplayInfo>> entry : dimMemberMap.entrySet()) {
            List<MemberDisplayInfo> members = entry.getValue();
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            // A dimension id that is not in the business model, or that has no dimension bean,
            // adds no filter, which leaves that dimension unrestricted.
            if (bizModelDim == null) {
                continue;
            }
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            if (dimensionBean == null) {
                continue;
            }

            List<EmrDefaultDimMember> emrMembers = convertToMembers(modelId, bizModelDim, members);
            //对应的维度成员
            MemberResult result = DataQueryHelper.getDimSimpleItem(modelId, bizModelDim, emrMembers);
            paramValues.put(bizModelDim.getNumber(), result.getMemberNumers());
        }

        // 按维度成员编码创建过滤条件
        List<QFilter> filters = new ArrayList<>(paramValues.size());
        for (Map.Entry<String, Set<String>> fieldMember : paramValues.entrySet()) {
            Set<String> memberNumbers = fieldMember.getValue();
            // A null or empty member set adds no filter for that dimension.
            if (memberNumbers != null && memberNumbers.size() > 0) {
                filters.add(new QFilter(fieldMember.getKey(), "in", memberNumbers.toArray(new String[0])));
            }
        }
        if (!StringUtils.isEmpty(qFilterStr)) {
            // The custom filter is deserialized and appended after all dimension filters. It is
            // skipped if deserialization yields null.
            QFilter customFilter = QFilter.fromSerializedString(qFilterStr);
            if (customFilter != null) {
                filters.add(customFilter);
            }
        }

        return filters;
    }

    //将成员显示信息转换为维度成员，找不到成员或视图的跳过
    public static List<EmrDefaultDimMember> convertToMembers(Long modelId, IBizModelDim bizModelDim, List<MemberDisplayInfo> displayInfos) {
        // Null or empty input gives an empty mutable list, which makes getDimSimpleItem receive no
        // members for that dimension.
        if (displayInfos == null || displayInfos.size() == 0) {
            return new ArrayList<>(1);
        }
        List<EmrDefaultDimMember> members = new ArrayList<>(displayInfos.size());
        for (MemberDisplayInfo displayInfo : displayInfos) {

            // Each lookup scans the dimension's member list for the first member whose id equals
            // the display info id. Unknown ids are skipped.
            MemberBean memberBean = (MemberBean) bizModelDim.getMembers().stream()
                    .filter(m -> m.getId().equals(displayInfo.getId()))
                    .findFirst().orElse(null);
            if (memberBean == null) {
                continue;
            }
            ViewBean viewBean = null;
            // Failures while looking up the view are logged and then treated the same as a missing
            // view, so the member is skipped rather than the whole call failing.
            try {
                viewBean = EpbsModelCacheHelper.get(modelId).getViewById(memberBean.getViewId());
            } catch (Exception ex) {
                log.error("not find viewBean", ex);
            }
            if (viewBean == null) {
                continue;
            }

            // The range comes from the display info and the other fields come from the matched
            // member and its view. A member without a parent gets an empty parent number.
            EmrDefaultDimMember selectedItem = new EmrDefaultDimMember(memberBean.getId(),
                    memberBean.getNameString(),
                    memberBean.getNumber(),
                    displayInfo.getRange(),
                    memberBean.getViewId(),
                    viewBean.getNumber(),
                    memberBean.getParent() == null ? "" : memberBean.getParent().getNumber());
            members.add(selectedItem);
        }
        return members;
    }


}

/*
 * Runs a dimension derivation rule and writes the derived values directly into a data model's
 * stored rows. derivationForRDS validates the parameters and, for the EMPTY setting, narrows the
 * scope to rows whose target is unset. It then streams the rows in scope and assigns each row to
 * the first rule filter that accepts it. Row ids are grouped per rule value and flushed in batches
 * of 1000, with a final flush at the end. Each flush calls update, which makes two remote CUD
 * calls, and doTraceLog, which records the ids against the target column.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.derivationrule.models.EPDMDimDerivationRule;
import kd.epm.emr.business.rules.derivationrule.utils.DerivationRuleHelper;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.DataTraceUtils;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.helper.DimDerivationHelper;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.rules.DerivationUpdateSetEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;

public class DimDerivationServiceImpl implements DimDerivationService {

    private static final Log log = LogFactory.getLog(DimDerivationServiceImpl.class);


    @Override
    public EPDMDataResponse<List<Map<String, Object>>> derivationForRDS(EPDMDimDerivationRule scopeFilter, List<EPDMRuleFilter> ruleFilters, Map<String, Object> params) {
        // The code starts at 500 and becomes 200 only after every flush succeeds. data gets one
        // entry per flushed batch, so a failed run can still list batches that were already
        // written.
        EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(500, "ERROR");
        response.setData(new ArrayList<>(8));

        if (null == scopeFilter) {
            throw new KDBizException(ResManager.loadKDString("请设置数据范围。", "DimDerivationServiceImpl_1", "epm-emr-business"));
        }

        if (null == ruleFilters || ruleFilters.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请设置规则的条件范围。", "DimDerivationServiceImpl_2", "epm-emr-business"));
        }


        String fieldNumber = D.s(params.get("fieldNumber"));
        if (StringUtils.isEmpty(fieldNumber)) {
            throw new KDBizException(ResManager.loadKDString("目标维度/字段不能为空。", "DimDerivationServiceImpl_3", "epm-emr-business"));
        }
        // The storage column name is the field number lowercased with an f prefix, so "Region"
        // becomes "fregion". This name is used for writes, trace and response keys, while the
        // query filters use fieldNumber.
        String dbField = "f" + fieldNumber.toLowerCase(Locale.ENGLISH);

        // These are three separate ids: model goes to the CUD service, modelId selects the model
        // cache and trace context, and bizModelId picks the data model from that cache.
        long model = D.l(params.get("model"));
        if (IDUtils.isNull(model)) {
            throw new KDBizException(ResManager.loadKDString("模型ID不能为空。", "DimDerivationServiceImpl_4", "epm-emr-business"));
        }

        long bizModelId = D.l(params.get("bizmodel"));
        if (IDUtils.isNull(bizModelId)) {
            throw new KDBizException(ResManager.loadKDString("数据模型ID不能为空。", "DimDerivationServiceImpl_5", "epm-emr-business"));
        }

        long modelId = D.l(params.get("modelId"));
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("体系ID不能为空。", "DimDerivationServiceImpl_6", "epm-emr-business"));
        }
        long ruleId = D.l(params.get("ruleId"));


        //数据模型
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        if (bizModelDim == null) {
            throw new KDBizException(ResManager.loadKDString("目标字段设置无效，无法执行规则。", "DimDerivationServiceImpl_7", "epm-emr-business"));
        }

        BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.getBizModelErTypeEnum(D.s(params.get("dataType")));
        DerivationUpdateSetEnum updateSet = DerivationUpdateSetEnum.getBy(D.s(params.get("updateSet")));
        Long dimId = bizModelDim.getDimensionId();
        // With EMPTY on a non-numeric target, only unset rows are derived. An unset row is null,
        // or blank or a single space when the field has no dimension, or otherwise the dimension's
        // none member number. The filter is added to the caller's scopeFilter.
        if (!dataType.isDigital() && updateSet == DerivationUpdateSetEnum.EMPTY) {
            QFilter filter = new QFilter(fieldNumber, "is null", null);
            if (IDUtils.isNull(dimId)) {
                filter.or(new QFilter(fieldNumber, "=", " "));
                filter.or(new QFilter(fieldNumber, "=", ""));
            } else {
                DimensionBean dimension = epbsModelCache.getDimensionById(dimId);
                filter.or(fieldNumber, "=", dimension.getNoneMemberNumber());
            }
            scopeFilter.addFilter(filter);
        }

        // Maps each rule value to the row ids waiting to be written for it. A set is flushed once
        // it reaches 1000 ids.
        Map<String, Set<Long>> updateMap = new HashMap<>(4);

        //查询数据

        try (BizResultDataSet dataSet = DerivationRuleHelper.queryData(modelId, bizModelBean, scopeFilter.getqFilters())) {
            RowMeta rowMeta = dataSet.getRowMeta();
            dataSet.forEachRemaining(row -> {
                // Holds every column of the row keyed by field name, in row-meta order, as the
                // input to each rule predicate.
                Map<String, Object> allColMap = new LinkedHashMap<>(8);

                for (Field field : rowMeta.getFields()) {
                    // 获取维度名
                    String dim = field.getName();
                    Object value = row.get(dim);
                    allColMap.put(dim, value);
                }

                // Rules are tried in list order, and the break means a row only ever gets the
                // first matching rule's value.
                for (EPDMRuleFilter ruleFilter : ruleFilters) {
                    boolean isIn = ruleFilter.getExpressPredicate().test(allColMap);
                    if (!isIn) {
                        continue;
                    }
                    if (!updateMap.containsKey(ruleFilter.getValue())) {
                        updateMap.put(ruleFilter.getValue(), new HashSet<>(8));
                    }
                    updateMap.get(ruleFilter.getValue()).add(D.l(row.get("id")));
                    //1000 条处理一次
                    if (updateMap.get(ruleFilter.getValue()).size() >= 1000) {


                        // At 1000 pending ids, the batch is written, traced and reported, and then
                        // replaced by a fresh set. The reported set keeps its ids, and the next
                        // batch starts empty.
                        update(dbField, ruleFilter.getValue(), dataType, model, updateMap.get(ruleFilter.getValue()));
                        doTraceLog(modelId, bizModelId, ruleId, dbField, updateMap.get(ruleFilter.getValue()));
                        Map<String, Object> resData = new HashMap<>(1);
                        resData.put(dbField + ":" + ruleFilter.getValue(), updateMap.get(ruleFilter.getValue()));
                        response.getData().add(resData);

                        updateMap.put(ruleFilter.getValue(), new HashSet<>(8));
                    }
                    break;
                }

            });

            // Flushes what each rule value still has pending. A value whose last batch was flushed
            // at exactly 1000 leaves an empty set, which is skipped.
            for (Map.Entry<String, Set<Long>> entry : updateMap.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    update(dbField, entry.getKey(), dataType, model, entry.getValue());
                    doTraceLog(modelId, bizModelId, ruleId, dbField, entry.getValue());
                    Map<String, Object> resData = new HashMap<>(1);
                    resData.put(dbField + ":" + entry.getKey(), entry.getValue());
                    response.getData().add(resData);
                }

            }
            response.setCode(200);

        } catch (Exception e) {
            // Any failure, including one partway through the flushes, is logged and copied into
            // the message instead of being rethrown, so the code stays 500.
            log.error(e.getMessage(), e);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * 记录数据追踪日志
     */
    private void doTraceLog(long modelId, long bizModelId, long ruleId, String dbField, Set<Long> value) {
        // Logs one trace entry for this rule, marking the given row ids as updated in dbField.
        RdSaveComInfo rdSaveComInfo = DimDerivationHelper.getSimpleRdSaveComInfo(modelId, bizModelId, ruleId);
        rdSaveComInfo.setUpdateFieldMap(Collections.singletonMap(dbField, value));
        DataTraceHelper.logDataTrace(Collections.singletonList(DataTraceUtils.getTraceInfoParam(rdSaveComInfo)));
    }

    /**
     * Writes one value to every row whose fid is in iDs. The first call, createCUDid, registers an
     * update filtered on those ids and returns a CUD id. The second call, update, applies a
     * one-column row under that id. A null response, a code other than 200 or missing data throws
     * KDBizException.
     */
    public void update(String field, String value, BizModelErDataTypeEnum dataType, long dataModelId, Set<Long> iDs) {

        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setOraLike(false);
        request.setModel(dataModelId + "");
        request.setApp("emr");
        request.setAction("U");
        EPDMFilter filter = new EPDMFilter("fid", "in", iDs);
        request.setFilters(Collections.singletonList(filter));
        EpdmWhere where = request.where();
        log.info(where.printString());

        EPDMDataResponse<Map<String, Object>> res = (EPDMDataResponse<Map<String, Object>>)
                DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelCUDService",
                        "createCUDid", new Object[]{request});
        if (null == res) {
            throw new KDBizException("createCUDid Error.");
        }
        if (res.getCode() != 200) {
            throw new KDBizException(res.getMessage());
        }
        if (null != res.getData()) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("CUDid", res.getData().get("CUDid"));
            Map<String, Object> row = new HashMap<>();
            // Converts the string by type: numeric types go through BigDecimal, so a non-numeric
            // string throws NumberFormatException. Dates go through D.toDate, and anything else is
            // stored as is.
            if (dataType.isDigital()) {
                row.put(field, new BigDecimal(value));
            } else if (dataType.isDate()) {
                row.put(field, D.toDate(value));
            } else {
                row.put(field, value);
            }
            params.put("row", row);

            //2.更新数据到数据模型 DataModelCUDService.update
            res = (EPDMDataResponse<Map<String, Object>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelCUDService", "update", new Object[]{params});
            if (null == res) {
                throw new KDBizException("createCUDid Error.");
            }
            if (res.getCode() != 200) {
                throw new KDBizException(res.getMessage());
            }
        } else {
            throw new KDBizException("createCUDid Error.");
        }

    }
}

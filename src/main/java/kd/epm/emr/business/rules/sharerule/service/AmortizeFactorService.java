/*
 * Builds numerator data for a period amortization factor. A context and a strategy are created
 * from the factor model. For the associate-metric input type, business rows are queried, put on
 * the context, and the strategy's per-row maps are re-keyed by group-by values and metric. For
 * other types, the strategy runs with an empty row list and all its maps are merged under one
 * empty-string key. In both branches the rows are set on the context before
 * createNumberatorMapList is called.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.factory.AmortizeFactorStrategyFactory;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;
import kd.epm.emr.business.rules.sharerule.strategy.AmortizeFactorStrategy;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.MapInitHelper;

/**
 * 期间摊销因子
 */
public class AmortizeFactorService extends AbstractShareRuleFactorService {

    public AmortizeFactorService(ShareRuleFactorModel factorModel) {
        super(factorModel);
    }

    @Override
    public Map<String, Map<String, BigDecimal>> fetchNumeratorData(){
        AmortizeFactorContext context = ShareRuleHelper.createContext(factorModel);
        AmortizeFactorStrategy strategy = AmortizeFactorStrategyFactory.getStrategy(context);
        if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(context.getAmortizeInputType())) {
            EmrModelRequest emrModelRequest = factorModel.getEmrModelRequest();
            BizDataModelResponse response = EmrModelQueryServiceHelper.query(emrModelRequest);
            if (response.isSuccess()) {
                BizResultDataSet data = (BizResultDataSet) response.getData();
                // Rows are copied into a list so they can be indexed in step with the strategy's
                // map list.
                List<Row> rows = new ArrayList<>();
                for (Row item : data) {
                    rows.add(item);
                }
                context.setRows(rows);
                List<Map<String, BigDecimal>> numberatorMapList = strategy.createNumberatorMapList();
                // Maps are paired with rows by position, so any count mismatch fails the whole
                // call rather than pairing values with the wrong rows.
                if (numberatorMapList.size() != rows.size()) {
                    LOG.error("numberatorMapList: {}, rows: {}", numberatorMapList, rows);
                    throw new KDBizException(ResManager.loadKDString("期间摊销因子数据行数与业务数据行数不一致", "AmortizeFactorService_2", "epm-emr-business", new Object[0]));
                }
                BizModelBean bizModelBean = emrModelRequest.getBizModel();
                Map<String, Map<String, BigDecimal>> result = new HashMap<>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    Row row = rows.get(i);
                    // Two keys per row. rowStr joins the group-by values with "|", and the result
                    // key joins "field|value" pairs with ",". For groupBy [org, period] with
                    // values A and P1, rowStr is "A|P1" and the group key is "org|A,period|P1".
                    StringJoiner stringJoiner = new StringJoiner("|");
                    StringJoiner groupAccordingKey = new StringJoiner(",");
                    for (String field : factorModel.getGroupBy()) {
                        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
                        // Each value is formatted according to its dimension's data type and the
                        // model's multi-model flag, so keys are built from formatted text rather
                        // than raw cell values.
                        String value = RuleUtil.formatValue(bizModelDim.getDataType(), row.get(field), bizModelBean.isMultiModel());
                        stringJoiner.add(value);
                        groupAccordingKey.add(field + "|" + value);
                    }
                    Map<String, BigDecimal> value = numberatorMapList.get(i);
                    Map<String, BigDecimal> newNumberatorMap = new LinkedHashMap<>(value.size());
                    String rowStr = stringJoiner.toString();
                    // Each inner key becomes rowStr|metric value|original key, e.g. "A|P1|M1|k1";
                    // the LinkedHashMap keeps the strategy's entry order.
                    value.forEach((k, v) -> {
                        newNumberatorMap.put(rowStr + "|" + row.get(factorModel.getMetricNumber()) + "|" + k, v);
                    });
                    // Rows with identical group-by values share one key, so a later row's map
                    // replaces an earlier one in result.
                    result.put(groupAccordingKey.toString(), newNumberatorMap);
                }
                return result;
            }else {
                // A failed query is logged with the response message and raised as a localized
                // KDBizException.
                LOG.error("获取期间摊销因子数据失败,失败原因：{}", response.getMessage());
                throw new KDBizException(ResManager.loadKDString("获取期间摊销因子数据失败", "AmortizeFactorService_1", "epm-emr-business", new Object[0]));
            }
    }else {
        // With no rows, putAll merges all maps into one; on duplicate keys the value from the
        // later map wins.
        context.setRows(Collections.emptyList());
        List<Map<String, BigDecimal>> numberatorMapList = strategy.createNumberatorMapList();
        Map<String, BigDecimal> numberatorMap = new LinkedHashMap<>();
        numberatorMapList.forEach(numberatorMap::putAll);
        return MapInitHelper.ofMap("",numberatorMap);
    }

}
}

/*
 * Converts stored derivation-rule settings into page objects and back, queries business-model
 * data, and turns each derivation expression's condition scope into a predicate over row maps. A
 * stored value is first read as a legacy JSON array of condition rows. If that yields nothing, it
 * is read as GZIP-compressed, Base64-encoded JSON of a page object, which is the form
 * formatDerivationRulePageVO writes. queryData returns a data set whose selected columns are every
 * dimension key of the business model. getExpressPredicates returns one predicate per expression
 * in list order, so predicate i tests the scope of expression i.
 */
package kd.epm.emr.business.rules.derivationrule.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.derivationrule.enums.DerivationTypeEnum;
import kd.epm.emr.business.rules.derivationrule.models.DerivationExpressionVO;
import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;

import org.jetbrains.annotations.Nullable;

public class DerivationRuleHelper {

    public static final String ORIGINDIMS = "origindims";
    public static final String TARGETDIMS = "targetdims";

    private static final Log LOG = LogFactory.getLog(DerivationRuleHelper.class);

    /**
     * Returns null for an empty string and for any parse exception, which is logged, so callers
     * only need a null check and never see the exception.
     */
    private static JSONArray parseRule(String segmentExpression) {
        try {
            if (StringUtils.isEmpty(segmentExpression)) {
                return null;
            }
            return JSON.parseArray(segmentExpression);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取前端需要的json格式
     */
    public static DerivationRulePageVO initFromRuleDynamicObject(String segmentExpressionJson) {
        // The legacy array format is tried first and wins when it gives a result. Otherwise the
        // compressed form is decoded. If decoding or parsing throws, the raw string is finally
        // parsed as plain page-object JSON.
        try {
            DerivationRulePageVO derivationRulePageVO = parseOldJson(segmentExpressionJson);
            if (derivationRulePageVO != null) {
                return derivationRulePageVO;
            }
            // A Base64 payload is not a valid JSON array, so parseOldJson returns null for it and
            // control reaches this decompression step.
            String uncompressedToString = GZIPUtils.unZipAndBase64(segmentExpressionJson);
            return JSONUtils.parse(uncompressedToString, DerivationRulePageVO.class);
        } catch (Exception e) {
            return JSONUtils.parse(segmentExpressionJson, DerivationRulePageVO.class);
        }
    }

    @Nullable
    private static DerivationRulePageVO parseOldJson(String segmentExpressionJson) {
        // A null or empty array returns null rather than an empty page, so the caller moves on to
        // the compressed format.
        JSONArray jsonArray = parseRule(segmentExpressionJson);
        if (jsonArray == null || jsonArray.isEmpty()) {
            return null;
        }
        List<DerivationExpressionVO> derivationExpressions = new ArrayList<>(jsonArray.size());
        // Each array element becomes one expression holding the seven condition and target keys; a
        // key missing from the element becomes null.
        IntStream.range(0, jsonArray.size())
                .mapToObj(jsonArray::getJSONObject)
                .forEach(jsonObject -> {
                    DerivationExpressionVO derivationExpressionVO = new DerivationExpressionVO();
                    derivationExpressionVO.setRuleset_value(jsonObject.getString("ruleset_value"));
                    derivationExpressionVO.setRuleset(jsonObject.getString("ruleset"));
                    derivationExpressionVO.setTardim(jsonObject.getString("tardim"));
                    derivationExpressionVO.setTardim_value(jsonObject.getString("tardim_value"));
                    derivationExpressionVO.setTarenum(jsonObject.getString("tarenum"));
                    derivationExpressionVO.setTarenum_value(jsonObject.getString("tarenum_value"));
                    derivationExpressionVO.setTarfield(jsonObject.getString("tarfield"));
                    derivationExpressions.add(derivationExpressionVO);
                });
        DerivationRulePageVO derivationRulePageVO = new DerivationRulePageVO();
        derivationRulePageVO.setDerivationExpressions(derivationExpressions);
        // The array is known to be non-empty here. Update type and result-save settings are read
        // only from the first element, and values in later elements are ignored.
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        derivationRulePageVO.setUpdateType(jsonObject.getString("updateset"));
        derivationRulePageVO.setTargetDimensionOrField(jsonObject.getString("resultsaveset"));
        derivationRulePageVO.setTargetDimensionOrFieldValue(jsonObject.getString("resultsaveset_value"));
        // Legacy rows carry no derivation type, so they are always marked as condition
        // derivations.
        derivationRulePageVO.setDerivationType(DerivationTypeEnum.CONDITION.getValue());
        return derivationRulePageVO;
    }

    /**
     * A dimension-backed field returns its dimension's none-member number. A field without a
     * dimension returns null in a multi-model, otherwise its data type's default value. The
     * dimension check comes first, so a multi-model dimension field still gets its none member.
     */
    public static Object getNoneMemberNumber(IBizModelDim bizModelDim) {
        BizModelBean bizModelBean = bizModelDim.getBizModelBean();
        DimensionBean dimensionBean = bizModelDim.getDimensionBean();
        if (Objects.nonNull(dimensionBean)) {
            return dimensionBean.getNoneMemberNumber();
        }
        if (bizModelBean.isMultiModel()) {
            return null;
        }
        return bizModelDim.getDataType().getDefValue();
    }

    /**
     * Inverse of the decompression branch in initFromRuleDynamicObject: serialize to JSON, GZIP
     * it, then Base64-encode it.
     */
    public static String formatDerivationRulePageVO(DerivationRulePageVO derivationRulePageVO) {
        return GZIPUtils.zipAndBase64(JSON.toJSONString(derivationRulePageVO));
    }


    public static BizResultDataSet queryData(Long modelId, BizModelBean bizModel, List<QFilter> qFilters) {
        EmrModelRequest request = new EmrModelRequest(modelId, bizModel.getId());
        // Each call gets a freshly generated session id, so separate queries do not share a
        // session.
        request.setSession("reqsession" + GlobalIdUtil.genStringId());
        request.setFilters(qFilters);
        request.buildSelectField(bizModel.getBizModelDimMap().keySet(), true);
        if (bizModel.isRelationModel()) {
            // Only relation models also select the row "id", so their rows carry an identifier
            // alongside the dimension values.
            request.getSelects().add(new BizDataModelRequest.SelectField("id", "id"));
        }
        BizDataModelResponse response = EmrModelQueryServiceHelper.queryStream(request);
        return (BizResultDataSet) response.getData();
    }

    public static List<Predicate<Map<String, Object>>> getExpressPredicates(BizModelBean bizModel,
                                                                            List<DerivationExpressionVO> derivationExpressions) {
        // Sized and filled in expression order, so the list index matches the expression index.
        List<Predicate<Map<String, Object>>> derivationExpressPredicates = new ArrayList<>(derivationExpressions.size());
        derivationExpressions.forEach(derivationExpressionVO -> {
            String rulesetValue = derivationExpressionVO.getRuleset_value();
            // ruleset_value holds a JSON array of scope dimensions, which RuleUtil turns into
            // query filters for this business model.
            List<RuleScopeDim> rulesetArray = JSON.parseArray(rulesetValue, RuleScopeDim.class);
            List<QFilter> qFilters = RuleUtil.buildFilters(bizModel, rulesetArray);
            // An expression whose scope yields no filters gets a predicate that rejects every row,
            // so it never applies, rather than applying to all rows.
            if (CollectionUtils.isEmpty(qFilters)) {
                LOG.debug("条件设置过滤条件为空。 rulesetArray :" + rulesetArray);
                derivationExpressPredicates.add(map -> false);
                return;
            }
            // Grouping by property lets several filters on the same field all be required for that
            // field.
            Map<String, List<QFilter>> filterMap = qFilters.stream()
                    .collect(Collectors.groupingBy(QFilter::getProperty));

            // A row is in scope when every entry whose key has filters passes all of them. Keys
            // without filters are skipped, and a filtered property absent from the row imposes no
            // check. Example: with filters only on "entity" allowing E1 or E2, a row {entity=E1,
            // account=A} passes, {entity=E3} fails and {account=A} passes.
            Predicate<Map<String, Object>> isInScope = map -> map.entrySet().stream().allMatch(entry -> {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (!filterMap.containsKey(key)) {
                    return true;
                }
                // Each value is tested using the field's data type from the business model and the
                // model's multi-model flag.
                return filterMap.get(key).stream().allMatch(qFilter ->
                        RuleUtil.isInScope(value, qFilter, bizModel.getBizModelDim(key).getDataType(), bizModel.isMultiModel()));
            });
            derivationExpressPredicates.add(isInScope);
        });
        return derivationExpressPredicates;
    }
}

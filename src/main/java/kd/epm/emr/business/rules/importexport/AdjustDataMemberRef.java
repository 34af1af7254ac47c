/*
 * Reports which dimension members are used in entry rows of data adjustment bills whose status is
 * not "C". The search covers the business models of the model that contain the dimension. The
 * entry field is "dim_" plus the lower-cased dimension number. It is looked up in each business
 * model's own entry form. For each referenced member, a fail result lists the numbers and names of
 * the bills using it. With no references, or when property values are checked, the result is
 * success.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

public class AdjustDataMemberRef implements IMemberRef {

    private static final Log log = LogFactory.getLog(AdjustDataMemberRef.class);

    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        //属性值不检查，返回没有引用
        if (isPropValue) {
            return MemberRefResult.success();
        }
        // The model cache supplies the business models, the dimension number and each business
        // model's dimension list used below.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        Set<Long> bizModelIds = modelCache.getBizModelCollection().stream()
                .map(BaseBean::getId)
                .collect(Collectors.toSet());
        // Locale.ENGLISH keeps lower-casing independent of the server locale. Example: dimension
        // number "Entity" gives the field key "dim_entity".
        String fieldKey = "dim_" + ((DimensionBean) modelCache.getDimensionById(dimensionId)).getNumber().toLowerCase(Locale.ENGLISH);
        // Keyed by member id. The value is a set of (bill number, name) pairs, so a bill used by
        // several rows of one member is listed once.
        Map<Long, Set<Pair<String, String>>> failMemberBillNoMap = new HashMap<>(16);
        // Bills in status "C" are excluded, so they never count as references.
        DynamicObjectCollection billDoc = QueryServiceHelper.query("emr_datadbill", "id,bizmodel",
                new QFilter[]{new QFilter("bizmodel", "in", bizModelIds), new QFilter("billstatus", "!=", "C")});
        if (CollectionUtils.isNotEmpty(billDoc)) {
            // Bill ids are grouped by business model, because each business model keeps its entry
            // rows in its own form.
            Map<Long, Set<Long>> bizModeBillIds = billDoc.stream().collect(
                    Collectors.groupingBy(k -> k.getLong("bizmodel"), Collectors.mapping(v -> v.getLong("id"), Collectors.toSet())));
            for (Map.Entry<Long, Set<Long>> kv : bizModeBillIds.entrySet()) {
                // Business models that do not include the dimension cannot hold its members and
                // are skipped.
                if (!modelCache.getBizModelById(kv.getKey()).getDimensions().contains(dimensionId)){
                    continue;
                }
                String entryFormNum = DataAdjustCustomFormHelper.getEntryFormNum(modelId, kv.getKey());
                // The entry form is skipped when its type has no property named by the field key,
                // so the query below only names existing fields.
                if (DynUtils.getDynamicObjectType(entryFormNum).getProperties().get(fieldKey) == null) {
                    continue;
                }

                // Finds entry rows of this model's bills whose dimension field holds one of the
                // checked members.
                DynamicObjectCollection dataDoc = QueryServiceHelper.query(entryFormNum, "dataadjustbill, " + fieldKey,
                        new QFilter[]{new QFilter("dataadjustbill", "in", kv.getValue()), new QFilter(fieldKey, "in", memberIds)});
                if (CollectionUtils.isNotEmpty(dataDoc)) {
                    // A second query fetches number and name for just the bills found. Bill ids
                    // are unique, so toMap sees no duplicate keys.
                    Map<Long, Pair<String, String>> billInfoMap = QueryServiceHelper.query("emr_datadbill", "id,billno,name",
                            new QFilter[]{new QFilter("id", "in", dataDoc.stream().map(k -> k.getLong("dataadjustbill")).collect(Collectors.toSet()))})
                            .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> Pair.onePair(v.getString("billno"), v.getString("name"))));
                    for (DynamicObject dyn : dataDoc) {
                        Long billId = dyn.getLong("dataadjustbill");
                        // The member's set is created before the bill lookup. A member whose bill
                        // info is missing therefore still gets an entry, reported with empty
                        // number and name strings.
                        Set<Pair<String, String>> billSet = failMemberBillNoMap.computeIfAbsent(dyn.getLong(fieldKey), k -> new HashSet<>(16));
                        Pair<String, String> billPair = billInfoMap.get(billId);
                        if (billPair != null) {
                            billSet.add(billPair);
                        }
                    }
                }
            }
        }
        if (MapUtils.isNotEmpty(failMemberBillNoMap)) {
            // Both joins walk the same unchanged set, so the i-th bill number and the i-th name
            // belong to the same bill. Their order across bills is unspecified.
            List<RefBean> refBeans = failMemberBillNoMap.entrySet()
                    .stream().map(kv -> new RefBean(kv.getKey(), kv.getValue().stream().map(v -> v.p1).collect(Collectors.joining(",")),
                            kv.getValue().stream().map(v -> v.p2).collect(Collectors.joining(","))))
                    .collect(Collectors.toList());
            return MemberRefResult.fail(refBeans);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.ADJUSTDATA;
    }
}

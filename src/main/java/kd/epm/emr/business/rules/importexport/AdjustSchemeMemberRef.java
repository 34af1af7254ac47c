/*
 * Checks whether members are used by data adjustment schemes, first in the field entry's member
 * column, then in the default-value entry's member column. The first check that finds references
 * returns a fail result, listing the scheme numbers and names per member. Otherwise, and whenever
 * property values are checked, it returns success.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

public class AdjustSchemeMemberRef implements IMemberRef {

    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        if (isPropValue) {
            return MemberRefResult.success();
        }
        // The query returns one row per matching entry row, so a scheme can appear several times
        // for the same member.
        DynamicObjectCollection doc = QueryServiceHelper.query("emr_dataadjustscheme", "number, name,fieldentry.member",
                new QFilter[]{new QFilter("fieldentry.member", "in", memberIds)});
        // Field-entry references take precedence. When any are found, default entries are not
        // queried and the result lists only field-entry references.
        MemberRefResult refBeans = getMemberRefResult(doc,"fieldentry.member");
        if (refBeans != null){
            return refBeans;
        }
        //默认值方案
        DynamicObjectCollection dfDoc = QueryServiceHelper.query("emr_dataadjustscheme", "number, name,defaultentry.dfmember",
                new QFilter[]{new QFilter("defaultentry.dfmember", "in", memberIds)});
        MemberRefResult dfRefBeans = getMemberRefResult(dfDoc,"defaultentry.dfmember");
        if (dfRefBeans != null){
            return dfRefBeans;
        }
        return MemberRefResult.success();

    }

    /**
     * Groups rows by the given member field into sets of (number, name) pairs, removing repeated
     * schemes. It returns null when nothing matched, which tells the caller to continue to the
     * next check.
     */
    private static MemberRefResult getMemberRefResult(DynamicObjectCollection doc,String memberFieldKey) {
        Map<Long, Set<Pair<String, String>>> memberSchemeMap = doc.stream()
                .collect(Collectors.groupingBy(k -> k.getLong(memberFieldKey),
                        Collectors.mapping(v -> Pair.onePair(v.getString("number"), v.getString("name")), Collectors.toSet())));
        if (MapUtils.isNotEmpty(memberSchemeMap)) {
            // Both joins iterate the same set, so numbers and names line up position by position.
            List<RefBean> refBeans = memberSchemeMap.entrySet().stream()
                    .map(kv -> new RefBean(kv.getKey(), kv.getValue().stream().map(v -> v.p1).collect(Collectors.joining(",")),
                            kv.getValue().stream().map(v -> v.p2).collect(Collectors.joining(","))))
                    .collect(Collectors.toList());
            return MemberRefResult.fail(refBeans);
        }
        return null;
    }


    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.ADJUSTDATASCHEME;

    }
}

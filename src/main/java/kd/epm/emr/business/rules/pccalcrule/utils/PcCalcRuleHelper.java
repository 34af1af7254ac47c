/*
 * Static helpers for translation rules: they parse member-id@flag target strings, group or expand
 * rule scope members into member numbers, join names with @, and decode the stored logic page
 * view. Scope expansion goes through EpbsMemberCache for the model and dimension. The exception is
 * a dimension id of zero, where members are read straight from field conditions.
 */
package kd.epm.emr.business.rules.pccalcrule.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicPageVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class PcCalcRuleHelper {
    private static final Log LOG = LogFactory.getLog(PcCalcRuleHelper.class);
    public static final String SPILIT_STR = "@";

    /**
     * Splits on @ and needs exactly two parts: "123@true" gives (123, true), while "123" or
     * "1@2@3" fall to the default (0, false), as does an empty string. The flag comes from
     * Boolean.parseBoolean, so any text other than true (ignoring case) is false.
     */
    public static Pair<Long, Boolean> getTargetValue(String targetValueStr) {
        if (StringUtils.isNotEmpty(targetValueStr)) {
            String[] split = targetValueStr.split(SPILIT_STR);
            if (split.length == 2) {
                return new Pair<>(LongUtil.toLong(split[0]), Boolean.parseBoolean(split[1]));
            }
        }
        return new Pair<>(0L, false);
    }

    public static Long getTargetMemberId(String targetValueStr) {
        return getTargetValue(targetValueStr).p1;
    }

    public static Boolean getTargetIsAccording(String targetValueStr) {
        return getTargetValue(targetValueStr).p2;
    }

    /**
     * Keys each scope member's range by the condition of the FieldConditionEnum found from its
     * number; members sharing a condition append to one list in encounter order.
     */
    public static Map<String, List<String>> getExtendFieldMembers(RuleScopeDim ruleScopeDim) {
        Map<String, List<String>> memberNumbers = new HashMap<>();
        ruleScopeDim.getMembers()
                .forEach(
                        scopeMember -> memberNumbers
                                .computeIfAbsent(FieldConditionEnum.getEnumFromCode(scopeMember.getNumber())
                                        .getCondition(), k -> new ArrayList<>()).add(scopeMember.getRange()));
        return memberNumbers;
    }

    public static String getDataTypeName(IBizModelDim dim) {
        return ShareRuleHelper.getDataType(dim).getClass().getSimpleName();
    }

    /**
     * Plain concatenation, so atSign("Year", "Y1") gives Year@Y1, and a null argument appears as
     * the text null.
     */
    public static String atSign(String one, String two) {
        return one + "@" + two;
    }

    /**
     * Base64 text is deserialized to a byte array, gunzipped to a string, then parsed as JSON. Any
     * failure is logged at info level and null is returned, so callers must handle null.
     */
    public static PcCalcLogicPageVo parsePcCalcLogicPageVo(String segmentExpression) {
        PcCalcLogicPageVo pcCalcLogicPageVo = null;
        try {
            String formatExpression = GZIPUtils
                    .uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(segmentExpression));
            pcCalcLogicPageVo = JSONUtils.parse(formatExpression, PcCalcLogicPageVo.class);
        } catch (Exception e) {
            LOG.info("parsePcCalcLogicPageVo error : {}", e);
        }
        return pcCalcLogicPageVo;
    }

    /**
     * Exact match against member numbers that getModelScopeMembers rebuilds through the cache on
     * every call.
     */
    public static boolean isMatch(long modelId, RuleScopeDim dim, String sourceNumber) {
        return getModelScopeMembers(modelId, dim).contains(sourceNumber);
    }

    /**
     * Expands each scope member through the cache of the scope's own dimension, using its range;
     * results are not de-duplicated, so overlapping ranges repeat numbers.
     */
    public static List<String> getModelScopeMembers(long modelId, RuleScopeDim dim) {
        List<String> memberNumbers = new ArrayList<>();
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, LongUtil.toLong(dim.getId()));
        dim.getMembers()
                .forEach(
                        scopeMember -> memberCache.getMembers(LongUtil.toLong(scopeMember.getId()),
                                RangeEnum.getRangeByVal(scopeMember.getRange()))
                                .forEach(memberBean -> memberNumbers.add(memberBean.getNumber())));
        return memberNumbers;
    }

    public static List<String> getModelScopeMembers(long modelId, RuleScopeDim ruleScopeDim, Long dimId) {
        List<String> members = new ArrayList<>();
        // 维度ID为0时按字段条件直接取成员
        if (dimId == 0L) {
            ruleScopeDim.getMembers().forEach(member -> {
                if (FieldConditionEnum.getEnumFromCode(member.getNumber()) == FieldConditionEnum.IN) {
                    members.addAll(Arrays.asList(member.getRange().split(",")));
                }
                if (FieldConditionEnum.getEnumFromCode(member.getNumber()) == FieldConditionEnum.EQUAL) {
                    members.add(member.getRange());
                }
            });
            return members;
        }
        // Same cache expansion as the two-argument overload, but keyed on the dimId passed in.
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimId);
        ruleScopeDim.getMembers()
                .forEach(
                        scopeMember -> memberCache.getMembers(LongUtil.toLong(scopeMember.getId()),
                                RangeEnum.getRangeByVal(scopeMember.getRange()))
                                .forEach(memberBean -> members.add(memberBean.getNumber())));
        return members;
    }
}

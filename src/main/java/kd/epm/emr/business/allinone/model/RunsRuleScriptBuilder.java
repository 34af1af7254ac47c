/*
 * Turns the base builder's list of dimension-member selections into a RUNS script. The script has
 * a SCOPE part with one argument per dimension. It can also have a quoted assignment, whose left
 * side is built from leftVPairs and whose right side comes from rightVPairs or rightValue. For
 * example, business model "BM", one dimension "Entity" with members A and B, no view and no pairs
 * gives RUNS(SCOPE('BM',D_Entity(['A','B']))). Callers set the pairs or the value before calling
 * buildScript.
 */
package kd.epm.emr.business.allinone.model;

import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.business.rules.support.vo.RuleDimensionMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.PairList;
import kd.epm.epbs.common.util.StringUtils;

/**
 *
 * RUNS规则脚本构建器
 *
 */
public class RunsRuleScriptBuilder extends RuleScriptBuilder {

    /**
     * Script text accumulates here. buildRunScript appends to this buffer and returns the buffer's
     * whole contents.
     */
    private final StringBuilder script = new StringBuilder();


    /**
     * Cell pairs for the left side of the assignment; the assignment is written only when this
     * holds at least one pair.
     */
    private PairList<String, String> leftVPairs;
    private PairList<String, String> rightVPairs;
    /**
     * Written as the right side only when rightVPairs is null. If it is also null, StringBuilder
     * writes the text "null".
     */
    private Object rightValue;


    public RunsRuleScriptBuilder(long modelId, String bizModelNumber) {
        super(modelId, bizModelNumber);
    }

    @Override
    public String buildScript() {
        return buildRunScript();
    }

    private String buildRunScript() {
        // A SCOPE needs at least one dimension argument, so an empty or missing list fails with a
        // localized IllegalArgumentException.
        if (CollectionUtils.isEmpty(getRuleDimensionMembers())) {
            throw new IllegalArgumentException(ResManager.loadKDString("维度成员范围不允许为空。","RunsRuleScriptBuilder_1","epm-emr-business", new Object[0]));
        }
        script.append("RUNS(");
        script.append("SCOPE(");
        script.append("'");
        script.append(getBizModelNumber());
        script.append("'");
        script.append(",");
        for (int i = 0; i < getRuleDimensionMembers().size(); i++) {
            RuleDimensionMember ruleDimensionMember = getRuleDimensionMembers().get(i);

            // A range selection writes MEMBERLIST with the first element of the range and the
            // MemberRangeEnum mapped from the range's RangeEnum. A plain selection writes the
            // quoted member list instead.
            if (ruleDimensionMember.isRangeEnable()) {
                if (StringUtils.isEmpty(ruleDimensionMember.getViewNumber())) {
                    script.append(String.format("MEMBERLIST(D_%s('%s'),'%s')", ruleDimensionMember.getDimensionNumber(), ruleDimensionMember.getRange().p1, MemberRangeEnum.getMemberRangeEnumFromRangeEnum((RangeEnum) ruleDimensionMember.getRange().p2)));
                } else {
                    script.append(String.format("MEMBERLIST(D_%s('%s','%s'),'%s')", ruleDimensionMember.getDimensionNumber(), ruleDimensionMember.getViewNumber(), ruleDimensionMember.getRange().p1, MemberRangeEnum.getMemberRangeEnumFromRangeEnum((RangeEnum) ruleDimensionMember.getRange().p2)));
                }
            } else {
                // Without a view the dimension call takes only the quoted members, e.g.
                // D_Entity(['A','B']). With a view, the view number comes first, e.g.
                // D_Entity('V',['A','B']).
                if (StringUtils.isEmpty(ruleDimensionMember.getViewNumber())) {
                    script.append(
                            String.format("D_%s([%s])",
                                    ruleDimensionMember.getDimensionNumber()
                                    , ruleDimensionMember.getMembers().stream().map(member -> "'" + member + "'").collect(Collectors.joining(",")))
                    );
                } else {
                    script.append(
                            String.format("D_%s('%s',[%s])",
                                    ruleDimensionMember.getDimensionNumber(),
                                    ruleDimensionMember.getViewNumber(),
                                    ruleDimensionMember.getMembers().stream().map(member -> "'" + member + "'").collect(Collectors.joining(",")))
                    );
                }
            }
            // Commas go only between dimension arguments. For three dimensions, commas follow
            // indexes 0 and 1 but not 2.
            if (i < getRuleDimensionMembers().size() - 1) {
                script.append(",");
            }
        }

        script.append(")");


        // With leftVPairs [(Account, current)] and rightValue 0, this appends
        // ,"C('Account@current')=0" before the closing parenthesis.
        if (leftVPairs != null && leftVPairs.size() > 0) {
            script.append(",");
            script.append('"');
            script.append(parseV(leftVPairs));
            script.append("=");
            if (rightVPairs != null) {
                script.append(parseV(rightVPairs));
            } else {
                script.append(rightValue);
            }
            script.append('"');

        }

        script.append(")");
        return script.toString();
    }

    /**
     * Joins each pair as first@second inside C('...'). For example, [(Account, current), (Biz,
     * current)] gives C('Account@current,Biz@current').
     */
    public String parseV(PairList<String, String> pairs) {

        //C('账户@current,业务@current')

        StringBuilder sb = new StringBuilder();
        sb.append("C(\'");
        pairs.forEach(p -> {
            sb.append(String.format("%s%s%s,", p.p1, "@", p.p2));
        });
        // This removes the trailing comma and relies on at least one pair being present. With no
        // pairs, the character removed is the opening quote.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\')");
        return sb.toString();
    }

    public void setLeftVPairs(PairList<String, String> leftVPairs) {
        this.leftVPairs = leftVPairs;
    }

    public void setRightVPairs(PairList<String, String> rightVPairs) {
        this.rightVPairs = rightVPairs;
    }

    public void setRightValue(Object rightValue) {
        this.rightValue = rightValue;
    }
}

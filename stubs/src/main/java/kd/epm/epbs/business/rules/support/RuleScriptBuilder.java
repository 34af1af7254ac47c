// Stand-in for the host platform: base of generated rule scripts on one business model; collects the scope's dimension members.
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.business.rules.support.vo.RuleDimensionMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public abstract class RuleScriptBuilder {
    private final long modelId;
    private final String bizModelNumber;
    private final List<RuleDimensionMember> ruleDimensionMembers = new ArrayList<>();

    public RuleScriptBuilder(long modelId, String bizModelNumber) {
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
    }

    public abstract String buildScript();

    public void scopeMember(RuleDimensionMember member) {
        ruleDimensionMembers.add(member);
    }

    public List<RuleDimensionMember> getRuleDimensionMembers() {
        return ruleDimensionMembers;
    }

    public long getModelId() {
        return modelId;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public long getBizDomainId() {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber);
        return bizModel == null || bizModel.getBizModelDomainId() == null ? 0L : bizModel.getBizModelDomainId();
    }

    /** Arguments of the run; none by default. */
    public Map<String, Object> getArgs() {
        return null;
    }

    /** SCOPE('bizModel', D_Dim([...]), ...) of the collected members. */
    protected String buildScope() {
        StringBuilder sb = new StringBuilder("SCOPE('").append(bizModelNumber).append("'");
        for (RuleDimensionMember m : ruleDimensionMembers) {
            sb.append(',');
            String view = m.getViewNumber() == null || m.getViewNumber().isEmpty() ? "" : "'" + m.getViewNumber() + "',";
            if (m.isRangeEnable()) {
                sb.append(String.format("MEMBERLIST(D_%s(%s'%s'),'%s')", m.getDimensionNumber(), view, m.getRange().p1,
                        MemberRangeEnum.getMemberRangeEnumFromRangeEnum((RangeEnum) m.getRange().p2)));
            } else {
                sb.append(String.format("D_%s(%s[%s])", m.getDimensionNumber(), view,
                        m.getMembers().stream().map(s -> "'" + s + "'").collect(Collectors.joining(","))));
            }
        }
        return sb.append(')').toString();
    }
}

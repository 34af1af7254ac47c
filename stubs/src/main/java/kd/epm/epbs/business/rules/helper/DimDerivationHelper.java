// Stand-in for the host platform: derivation rule helpers: save settings of a relational write (traced as P10) and member filters of a scope.
package kd.epm.epbs.business.rules.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class DimDerivationHelper {
    public static RdSaveComInfo getSimpleRdSaveComInfo(long modelId, long bizModelId, long ruleId) {
        RdSaveComInfo info = new RdSaveComInfo(modelId, bizModelId);
        info.setEventTypeEnum(EventTypeEnum.P10);
        info.setSourceId(ruleId);
        return info;
    }

    /** Field -> member numbers of each dimension in the scope (plain field conditions are left out). */
    public static Map<String, Set<String>> buildMemberFilter(RdQueryComInfo comInfo, BizModelBean bizModel, List<RuleScopeDim> scope) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (RuleScopeDim s : scope) {
            String key = s.getFieldNumber() != null ? s.getFieldNumber() : s.getNumber();
            IBizModelDim dim = key == null ? bizModel.getBizModelDim(s.getLongId()) : bizModel.getBizModelDim(key);
            if (dim == null || dim.getDimensionId() == null || dim.getDimensionId() == 0L) {
                continue;
            }
            Set<String> members = new LinkedHashSet<>(RuleUtil.getScopeMembers(dim.getModeId(), dim.getDimensionId(), s));
            if (!members.isEmpty()) {
                result.put(dim.getNumber(), members);
            }
        }
        return result;
    }
}

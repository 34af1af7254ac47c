/*
 * Checks whether dimension members are referenced by rule tasks. RuleTaskHelper supplies the tasks
 * tied to the member ids, and each task's basedataref entries are scanned. Every refid among the
 * requested members becomes a RefBean with the task's number and name. Any match fails the check
 * with the list, and otherwise it succeeds.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 规则任务引用检查
 */
public class RuleTaskMemberRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // A set makes each refid lookup constant time.
        Set<Long> memberIdSet = new HashSet<>(memberIds);
        List<RefBean> hasRefList = new ArrayList<>(16);
        DynamicObject[] refTaskDyns = RuleTaskHelper.getRefTaskDyns(memberIds);
        Arrays.stream(refTaskDyns).forEach(task -> {
            DynamicObjectCollection basedataref = task.getDynamicObjectCollection("basedataref");
            // Tasks without basedataref rows add nothing.
            if (CollectionUtils.isNotEmpty(basedataref)) {
                // Each matching entry adds its own RefBean, so a refid repeated within one task
                // gives repeated beans.
                basedataref.stream().map(ref -> ref.getLong("refid"))
                        .filter(memberIdSet::contains)
                        .forEach(refId -> hasRefList.add(new RefBean(refId, task.getString("number"), task.getString("name"))));
            }
        });
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return MemberRefResult.fail(hasRefList);
        }

        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.RULETASK;
    }
}

// Stand-in for the host platform: the ancestors of a member, nearest first.
package kd.epm.epbs.common.util.collection;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.MemberBean;

public class AllParentMemIterable {
    public List<Long> getMemberIdList(MemberBean member) {
        List<Long> ids = new ArrayList<>();
        MemberBean p = member == null ? null : member.getParent();
        while (p != null && !ids.contains(p.getId())) {
            ids.add(p.getId());
            p = p.getParent();
        }
        return ids;
    }
}

// Stand-in for the host platform: fuzzy search of a member field: the members of the F7's dimension and views whose number or
// name contains the text.
package kd.epm.epbs.business.member.f7;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class NewF7FuzzySearchListener {
    private final MemberF7Parameter param;

    private NewF7FuzzySearchListener(MemberF7Parameter param) {
        this.param = param;
    }

    public static NewF7FuzzySearchListener getInstance(MemberF7Parameter param) {
        return new NewF7FuzzySearchListener(param);
    }

    public List<MemberBean> search(String text) {
        List<MemberBean> found = new ArrayList<>();
        for (MemberBean m : EpbsMemberCacheHelper.get(param.getModelId(), param.getDimensionId()).getMembers()) {
            boolean inView = param.getViewFilterList().isEmpty() || param.getViewFilterList().contains(m.getViewId());
            boolean match = m.getNumber().contains(text) || m.getNameString() != null && m.getNameString().contains(text);
            if (inView && match && (!param.isOnlySelLeaf() || m.isLeaf())) {
                found.add(m);
            }
        }
        return found;
    }
}

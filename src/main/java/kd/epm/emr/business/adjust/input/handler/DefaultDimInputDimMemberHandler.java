/*
 * Looks up members of an ordinary dimension by number across its views, and builds the name
 * dictionary from every member of those views.
 */
package kd.epm.emr.business.adjust.input.handler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class DefaultDimInputDimMemberHandler extends AbstractInputDimMemberHandler {


    public DefaultDimInputDimMemberHandler(AdjustOperationContext _ctx, DimTypeEnum dimType, long dimId, List<Long> viewIdList) {
        super(_ctx, dimType, dimId, viewIdList);
    }

    @Override
    Set<Long> searchDimMemberByNum(String number) {
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx().getModelId(), getDimId());
        MemberBean memberBean = null;
        // Views are searched in list order and the first match wins, so an earlier view takes
        // precedence when a number exists in several views.
        for (long viewId : getViewIdList()) {
            memberBean = epbsMemberCache.getMember(Long.valueOf(viewId), number);
            if (memberBean != null) {
                break;
            }
        }
        // A shared member resolves to the member it references. A miss returns 0L, which the
        // non-pipe caller drops before trying names.
        return memberBean == null ? Collections.singleton(0L) : Collections.singleton(memberBean.isShare() ? memberBean.getRefMemberId() : memberBean.getId());
    }

    @Override
    void buildNameDictionary() {
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(_ctx().getModelId(), getDimId());
        for (long viewId : getViewIdList()) {
            // Each bean's own id is registered, so a name found in several views collects all of
            // their ids.
            epbsMemberCache.getMembers(viewId).forEach(bean -> addNameDictionary(bean.getId(), bean.getNameString()));
        }
    }

}

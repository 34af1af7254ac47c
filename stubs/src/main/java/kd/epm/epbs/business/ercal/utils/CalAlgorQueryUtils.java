// Stand-in for the host platform: calculation look-ups: a member of a dimension by number, in whichever view it
// is found first (null when there is none).
package kd.epm.epbs.business.ercal.utils;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class CalAlgorQueryUtils {
    public static MemberBean getMemberByNumberRandomOne(BizModelBean bizModel, String dimNumber, String memberNumber) {
        if (bizModel == null || dimNumber == null || memberNumber == null) {
            return null;
        }
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(bizModel.getModelCache().getModel().getId(), dimNumber);
        if (cache == null) {
            return null;
        }
        for (MemberBean m : cache.getMemberCollection()) {
            if (memberNumber.equals(m.getNumber())) {
                return m;
            }
        }
        return null;
    }
}

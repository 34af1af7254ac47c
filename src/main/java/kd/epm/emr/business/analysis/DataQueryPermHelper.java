/*
 * Narrows a set of dimension member ids to those allowed by the model's read-write data
 * permission, and checks whether a dimension has no member restriction at all.
 */
package kd.epm.emr.business.analysis;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 权限相关
 */
public class DataQueryPermHelper {

    /**
     * An empty input returns an empty set without consulting permissions. Otherwise the factory's
     * filtered ids are copied into a new set.
     */
    public static Set<Long> getPermMemberIds(Long modelId, String dimNumber, Set<Long> memberIds) {
        if (memberIds.size() == 0) {
            return new HashSet<>(1);
        }
        PermContext hadPermCtx = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
        List<Long> permMembIds = DimPermFactory.getInstance().getMembIds(hadPermCtx, dimNumber, memberIds).stream().collect(Collectors.toList());
        return new HashSet<>(permMembIds);
    }


    /**
     * Asks for permitted members with no candidate list and treats a null answer as holding all
     * members of the dimension.
     */
    public static boolean checkHadAllPerm(Long modelId, String dimNumber) {
        //先看维度的成员权限
        PermContext hadPermCtx = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
        Collection<Long> permMembIds = DimPermFactory.getInstance().getMembIds(hadPermCtx, dimNumber, null);
        return permMembIds == null;
    }
}

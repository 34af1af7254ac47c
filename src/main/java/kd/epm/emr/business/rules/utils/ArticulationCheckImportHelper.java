/*
 * Rewrites the member ids in a record's member range entries from old ids to new ones through a
 * shared old-to-new map, editing the wrapped record in place.
 */
package kd.epm.emr.business.rules.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ArticulationCheckImportHelper {

    private DynamicObject newDy;

    public static ArticulationCheckImportHelper getInstance(DynamicObject newDy) {
        return new ArticulationCheckImportHelper(newDy);
    }

    private ArticulationCheckImportHelper(DynamicObject newDy) {
        this.newDy = newDy;
    }

    public void replaceCheckId(Map<Long, Long> allOldNewIdMap) {
        DynamicObjectCollection memberranges = newDy.getDynamicObjectCollection("memberrange");
        memberranges.forEach(memberrange -> {
            // An old id with no entry in the map is replaced by whatever the map returns for a
            // missing key, null for standard maps.
            memberrange.set("memberid", allOldNewIdMap.get(memberrange.getLong("memberid")));
        });
    }


}

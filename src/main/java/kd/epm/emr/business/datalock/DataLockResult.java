/*
 * Answers whether a year, period and org combination is locked by looking it up in a
 * year-to-period-to-org map, and treats a missing level at any depth as unlocked.
 */
package kd.epm.emr.business.datalock;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DataLockResult {
    private Map<Long, Map<Long, Collection<Long>>> fyPeriodOrgMap;

    public DataLockResult(Map<Long, Map<Long, Collection<Long>>> fyPeriodOrgMap) {
        this.fyPeriodOrgMap = fyPeriodOrgMap;
    }

    public boolean check(long yearId, long periodId, long orgId) {
        return fyPeriodOrgMap
                .getOrDefault(yearId, Collections.emptyMap())
                .getOrDefault(periodId, Collections.emptySet())
                .contains(orgId);
    }
}

/*
 * Runs the data-integration row check for model 1, business model 401, with org write permission
 * and data lock checks. Each row names one member per dimension, and only Entity and Period vary.
 * The result is a pass flag paired with a message and compared as a string.
 */
package kd.epm.emr.business.integration.di.service;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import stubhost.Store;

public class DIEmrSpiServiceImplTest {
    /**
     * The two checks run together on every row.
     */
    private static final CheckListEnum[] CHECKS = {CheckListEnum.OrgWritePermission, CheckListEnum.DataLock};

    private static Map<String, Object> row(String entity, String period) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Entity", entity);
        r.put("Account", "A01");
        r.put("Period", period);
        r.put("Year", "FY2024");
        r.put("Scenario", "Actual");
        r.put("Currency", "CNY");
        return r;
    }

    private static String check(Map<String, Object> row) {
        // The third argument is left null.
        Object r = new DIEmrSpiServiceImpl().checkData(1L, 401L, null, row, CHECKS);
        return r.toString();
    }

    @Test
    public void rowsOfReadOnlyOrLockedEntitiesAndUnknownMembersAreRefused() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // E02 is read-only for everyone; E01 is locked in FY2024 M_M01
        Store.load(Paths.get("src/test/resources/integration/di.json"));
        // Clears anything cached on this thread before the checks run against the freshly loaded
        // fixture.
        ThreadCache.clear();
        // E01 in M_M02 is neither locked nor read-only, so it passes with an empty message.
        assertEquals(pair(true, ""), check(row("E01", "M_M02")));
        assertEquals(pair(false, "“Entity”维度下“E02”成员无权。"), check(row("E02", "M_M02")));
        assertEquals(pair(false, "“Entity”维度下“E01”成员被锁定。"), check(row("E01", "M_M01")));
        // E09 is not a member of the model, so the row is refused as nonexistent.
        assertEquals(pair(false, "“Entity”维度下“E09”成员不存在。"), check(row("E09", "M_M02")));
    }

    /**
     * The expected value goes through the same Pair type, so the comparison does not depend on its
     * toString format.
     */
    private static String pair(boolean ok, String msg) {
        return kd.epm.epbs.common.util.Pair.onePair(ok, msg).toString();
    }
}

/*
 * Clears OLAP data of business model 401 through OLapDataClearHelper.clearModelData and checks
 * which data rows BizDataSection still holds. The context names the members to clear for each
 * dimension by number and scope. cleanUnlock decides how locked cells are handled. With it set,
 * locked cells stay and the rest of the scope is removed. Without it, the clear is refused with a
 * message. A QFilter on a metric field is refused for a business model of type "2" with isextmulti
 * "1", and no row is deleted. Failures come back in the result, not as exceptions.
 */
package kd.epm.emr.business.olap.query;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class OLapDataClearHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // E01 FY2024 M_M01 is locked
        Store.load(Paths.get("src/test/resources/olap/clear.json"));
    }

    /**
     * Scope codes go straight to setScope: 40 is used for Entity and 10 for Scenario.
     */
    private static MemberScope scope(String number, int range) {
        MemberScope s = new MemberScope();
        s.setNumber(number);
        s.setScope(range);
        s.setMember(true);
        return s;
    }

    private static CleanDataContext context(boolean cleanUnlock) {
        CleanDataContext c = new CleanDataContext();
        c.setModelId(1L);
        c.setBizModelId(401L);
        Map<String, List<MemberScope>> scopes = new HashMap<>();
        scopes.put("Entity", Collections.singletonList(scope("G01", 40)));
        scopes.put("Scenario", Collections.singletonList(scope("Actual", 10)));
        c.setCleanDimMemScopes(scopes);
        // No extra dimension scopes are given, so only the two clean scopes pick rows.
        c.setDimMemScopes(Collections.emptyMap());
        c.setCleanUnlock(cleanUnlock);
        return c;
    }

    private static List<Long> ids() {
        // Ids of the data rows still held for business model 401, in stored order.
        return BizDataSection.get().rows(401L).stream().map(r -> ((Number) r.get("id")).longValue()).collect(Collectors.toList());
    }

    @Test
    public void clearsTheScopeButKeepsLockedCells() {
        // With cleanUnlock set, the clear succeeds although a locked cell is in scope.
        assertEquals(true, OLapDataClearHelper.clearModelData(context(true)).isSuccess());
        // 61 is locked, 65 is Budget
        assertEquals(Arrays.asList(61L, 65L), ids());
    }

    @Test
    public void locksWithoutCleanUnlockAndMetricFiltersAreRefused() {
        // Without cleanUnlock, the locked cell in scope makes the whole clear fail, returned as a
        // message.
        assertEquals("存在已锁定数据，无法清理。", OLapDataClearHelper.clearModelData(context(false)).getMsg());
        // a multi-model business model with extended fields: no filter on its metric fields
        Store.clear();
        // The Store is rebuilt so the override below applies to freshly loaded data.
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/olap/clear.json"));
        // Business model 401 gets type "2" and isextmulti "1", which brings the metric-field check
        // into force.
        Store.load("{\"entities\": {\"emr_bizmodel\": [{\"id\": 401, \"type\": \"2\", \"isextmulti\": \"1\"}]}}");
        CleanDataContext c = context(true);
        // With no dimension scopes, the QFilter is the only condition given.
        c.setCleanDimMemScopes(Collections.emptyMap());
        c.setQFilter(new QFilter("FMONEY", ">", 60));
        assertEquals("字段“FMONEY”为度量字段，不支持数据清除条件。", OLapDataClearHelper.clearModelData(c).getMsg());
        // All five rows remain, so the refusal happens before any row is deleted.
        assertEquals(5, ids().size());
    }
}

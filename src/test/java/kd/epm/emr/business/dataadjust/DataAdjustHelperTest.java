/*
 * Drives DataAdjustHelper's map-based access to model data through one row's life. The row is
 * upserted, found by a paged query, turned into its unique key, located again by a filtered query,
 * and deleted by the pkid the query returned. The steps must run in this order, because the delete
 * needs the pkid read back at the query step.
 */
package kd.epm.emr.business.dataadjust;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class DataAdjustHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
    }

    @Test
    public void writesQueriesAndDeletesRowsAsMaps() {
        // Row maps from the helper are keyed by lowercase field number, while BizDataSection rows
        // are keyed by dimension number such as "Entity".
        Map<String, Object> row = new HashMap<>();
        row.put("entity", "E01");
        row.put("year", "FY2024");
        row.put("period", "M_M02");
        row.put("amount", new BigDecimal("5"));
        DataAdjustHelper.upsertData(1L, 403L, Collections.singletonList(row), null);
        // The store held one baseline row (E02 FY2025), so the upsert raises the count of 403 to
        // 2.
        assertEquals(2, BizDataSection.get().rows(403L).size());

        // Asks for page 1 with 10 rows, filtered by Entity = E01. p1 holds the rows and p2 the
        // total count.
        Pair<List<Map<String, Object>>, Integer> page = DataAdjustHelper.queryPageData(
                Collections.singletonList(Tuple.create("Entity", "=", "E01")), 1L, 403L, 1, 10);
        assertEquals(Integer.valueOf(1), page.p2);
        Map<String, Object> found = page.p1.get(0);
        // Query results show dimension values as number|name, not as the bare number that was
        // written.
        assertEquals("E01|Company 01", found.get("entity"));
        assertEquals("M_M02|February", found.get("period"));

        List<FieldInfo> unique = DataAdjustHelper.getFields(1L, 403L).stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
        // The key joins the unique fields with "#" in field order and uses only the number part.
        // So "E01|Company 01", "FY2024" and "M_M02|February" give E01#FY2024#M_M02.
        assertEquals("E01#FY2024#M_M02", DataAdjustHelper.getDbDataKey(unique, found));
        assertEquals(1003L, DataAdjustHelper.getMemberBean(EmrModelCacheHelper.get(1L), 403L, "Entity", "E01").getId().longValue());

        // The filter is keyed by field name and lists member numbers, so this matches only the
        // baseline E02 FY2025 row and p2 is 1.
        Map<String, Set<Object>> byYear = Collections.singletonMap("year", new HashSet<Object>(Collections.singleton("FY2025")));
        assertEquals(Integer.valueOf(1), DataAdjustHelper.queryAllData(byYear, 1L, 403L, false).p2);
        // a cube model's rows carry their money, the column its fields end with
        assertEquals(1000, DataAdjustHelper.queryAllData(Collections.emptyMap(), 1L, 404L, false).p1.get(0).get("fmoney"));

        Map<String, Object> delete = new HashMap<>();
        // Deletion needs only the pkid. After the delete the baseline E02 row is the only one
        // left.
        delete.put("pkid", found.get("pkid"));
        DataAdjustHelper.operateData(1L, 403L, null, null, Collections.singletonList(delete), null);
        assertEquals(Collections.singletonList("E02"), BizDataSection.get().rows(403L).stream()
                .map(r -> r.get("Entity")).collect(Collectors.toList()));
    }
}

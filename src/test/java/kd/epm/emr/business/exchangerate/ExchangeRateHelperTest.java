/*
 * Tests ExchangeRateHelper on rate-form grids built through Rows.toObject. checkBeforeSave reports
 * duplicate keys and missing precision. arrangeRate sorts grid rows into updates, inserts and
 * deletes against the stored rates selected by the filter. COLUMNS names the key columns.
 */
package kd.epm.emr.business.exchangerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubhost.Rows;
import stubhost.Store;

public class ExchangeRateHelperTest {
    /**
     * A LinkedHashSet keeps the key columns in the order year, period, source, target.
     */
    private static final LinkedHashSet<String> COLUMNS = new LinkedHashSet<>(Arrays.asList("year", "period", "source", "target"));

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/exchangerate/rates.json"));
    }

    /** The grid rows of the rate form: id, year/period/source/target, precision, period-end rate. */
    private static DynamicObjectCollection grid(Object[]... rows) {
        // Year 4002, source 6003 and target 6002 are fixed. Only the id, period, precision and
        // rate vary, and an id of 0 marks a row not yet saved.
        List<Map<String, Object>> entry = new java.util.ArrayList<>();
        for (Object[] r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r[0]);
            m.put("entry_year", 4002L);
            m.put("entry_period", r[1]);
            m.put("entry_source", 6003L);
            m.put("entry_target", 6002L);
            m.put("precision", r[2]);
            m.put("periodend", r[3]);
            entry.add(m);
        }
        Map<String, Object> form = new HashMap<>();
        form.put("entryentity", entry);
        return Rows.toObject("emr_exchangerate_maintain", form).getDynamicObjectCollection("entryentity");
    }

    @Test
    public void arrangeRateSplitsGridIntoUpdatesInsertsAndDeletes() {
        // Rate 911 is kept with a new value and one new row is added. Stored rate 912 is in year
        // 4002 but absent from the grid, so it lands in the delete set.
        DynamicObjectCollection rows = grid(new Object[]{911L, 3003L, 2, new BigDecimal("7.126")},
                new Object[]{0L, 3005L, 3, new BigDecimal("7.30051")});
        Map<String, Long> filter = new HashMap<>();
        filter.put("year", 4002L);
        assertNull(ExchangeRateHelper.checkBeforeSave(rows, filter, COLUMNS));
        Set<DynamicObject> save = new HashSet<>();
        Set<DynamicObject> update = new HashSet<>();
        Set<Long> delete = new HashSet<>();
        ExchangeRateHelper.arrangeRate(Rows.load("bos_user", 1L), rows, save, update, delete, 902L, filter, COLUMNS);

        assertEquals(new HashSet<>(Arrays.asList(912L)), delete);
        DynamicObject kept = update.iterator().next();
        assertEquals(911L, kept.getLong("id"));
        // Each rate is rounded to its row's precision: 7.126 at 2 places becomes 7.13, and 7.30051
        // at 3 places becomes 7.301.
        assertEquals(new BigDecimal("7.13"), kept.getBigDecimal("periodend"));
        // eseq follows the grid position, 1 for the first row and 2 for the second.
        assertEquals(1, kept.getInt("eseq"));
        DynamicObject added = save.iterator().next();
        assertEquals(902L, added.getLong("ratescheme_id"));
        assertEquals(3005L, added.getLong("period_id"));
        assertEquals(new BigDecimal("7.301"), added.getBigDecimal("periodend"));
        assertEquals(2, added.getInt("eseq"));
        // The new row gets a creation time; the user row passed to arrangeRate is loaded from
        // bos_user 1.
        assertNotNull(added.getDate("createtime"));
    }

    @Test
    public void checkBeforeSaveReportsDuplicateRowsAndMissingPrecision() {
        Map<String, Long> filter = new HashMap<>();
        // Rows are duplicates when their key columns match, even if their precisions differ.
        // Messages number grid rows from 1, and an empty filter is accepted.
        assertEquals("第1行与2行重复，请检查。", ExchangeRateHelper.checkBeforeSave(grid(new Object[]{0L, 3005L, 2, null},
                new Object[]{0L, 3005L, 3, null}), filter, COLUMNS));
        assertEquals("第1行的精度不能为空。", ExchangeRateHelper.checkBeforeSave(grid(new Object[]{0L, 3005L, null, null}),
                filter, COLUMNS));
    }
}

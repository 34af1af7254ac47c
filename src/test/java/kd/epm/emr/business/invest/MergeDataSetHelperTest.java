/*
 * Reads and writes merge data-set flags per entity for one slice: model, entity dimension, view,
 * Actual, FY2024 and M01. It also reads the merge-structure table for that slice. Values are
 * strings such as "1" and "2", keyed by entity number.
 */
package kd.epm.emr.business.invest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.google.common.collect.Table;

import stubhost.Store;

public class MergeDataSetHelperTest {
    /**
     * Ids of the model, dimension, view and members as they appear in the fixtures.
     */
    private static final long MODEL = 1L, ENTITY_DIM = 101L, VIEW = 201L, ACTUAL = 5002L, FY2024 = 4002L, M01 = 3003L;

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/invest/mergeset.json"));
    }

    @Test
    public void saveUpdatesAndAddsRowsAndTheReadAfterItSeesThem() {
        // Before saving, E01 is stored with "2".
        assertEquals("2", MergeDataSetHelper.geAllMergeDs(MODEL, ENTITY_DIM, VIEW, ACTUAL, FY2024, M01).get("E01"));
        Map<String, String> params = new HashMap<>();
        params.put("E01", "1");
        params.put("E02", "2");
        params.put("G01", "1");
        // E01 is changed from 2 to 1, E02 is new, and G01 is also passed.
        MergeDataSetHelper.saveMergeDataSet(MODEL, ENTITY_DIM, VIEW, ACTUAL, FY2024, M01, params);

        // Two rows remain, so E01 was updated in place, E02 was added and G01 was not stored.
        assertEquals(2, Store.rows("emr_mergesetentity").size());
        Map<String, String> all = MergeDataSetHelper.geAllMergeDs(MODEL, ENTITY_DIM, VIEW, ACTUAL, FY2024, M01);
        assertEquals("1", all.get("E01"));
        assertEquals("2", all.get("E02"));
        assertNull(all.get("G01"));
    }

    @Test
    public void mergeStructFlagsOfOnePeriodByParentAndChild() {
        // Rows are parent numbers and columns are child numbers; exactly two cells are set for
        // this period.
        Table<String, String, Boolean> t = MergeStructHelper.getMergeStructInfoSetting(MODEL, ENTITY_DIM, VIEW, ACTUAL, FY2024, M01);
        assertEquals(2, t.size());
        assertEquals(Boolean.TRUE, t.get("G01", "E01"));
        assertEquals(Boolean.FALSE, t.get("G01", "E02"));
    }
}

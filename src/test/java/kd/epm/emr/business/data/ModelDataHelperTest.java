/*
 * Reads business model 402 in three ways: its list columns, a plugin page filtered by QFilter, and
 * the top rows of chosen columns for chat queries. Column keys are ctrl_key_ followed by the
 * lower-cased field name, with pkid last. Base-data values come back as number|name.
 */
package kd.epm.emr.business.data;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.Pair;
import kd.sdk.epm.service.EpmData;
import stubhost.Store;

public class ModelDataHelperTest {
    @Test
    public void listColumnsPluginPageAndChatBiTopRows() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/data/bm02.json"));

        assertEquals(Arrays.asList("ctrl_key_entity", "ctrl_key_scenario", "ctrl_key_remark", "ctrl_key_amount", "pkid"),
                ModelDataHelper.getModelColums(1L, 402L).stream().map(c -> c.getKey()).collect(Collectors.toList()));

        // This asks for page 1 of size 10 with Scenario = Actual. p1 holds the rows and p2 the
        // total, which is 2 here.
        Pair<List<Map<String, Object>>, Integer> page = ModelDataHelper.queryModelDataForPlugin(1L, 402L,
                Collections.singletonList(new QFilter("Scenario", "=", "Actual")), 1, 10);
        assertEquals(Integer.valueOf(2), page.p2);
        assertEquals("E02|Company 02", page.p1.get(1).get("ctrl_key_entity"));
        // pkid is read through Number, so the check passes whether it is boxed as Integer or Long.
        assertEquals(92L, ((Number) page.p1.get(1).get("pkid")).longValue());

        // Only Entity and amount are requested, with no filter and a limit of 2. The result
        // therefore has just those two columns and two rows.
        EpmData top = ModelDataHelper.queryModelDataForChatBi(1L, 402L, Arrays.asList("Entity", "amount"), null, 2);
        assertEquals(Arrays.asList("Entity", "amount"), top.getColumns());
        assertEquals(2, top.size());
    }
}

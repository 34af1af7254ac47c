/*
 * Exercises the FIDM dataset query. A helper builds a DatasetCalcInput for model 1 from a business
 * model, a field list and one dimension filtered by a single member and range. It runs
 * FIDMCalcHelper.query and turns each result row's value list into its string form, so whole rows
 * can be compared in their returned order.
 */
package kd.epm.emr.business.fidm;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.fidm.dto.DatasetCalcInput;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import stubhost.Store;

public class FIDMCalcHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/fidm/data.json"));
    }

    /**
     * Builds a member filter whose id is a member id from the store and whose range is passed
     * through unchanged; the test uses 10 and 50.
     */
    private static MemberDisplayInfo member(long id, int range) {
        MemberDisplayInfo m = new MemberDisplayInfo();
        m.setId(id);
        m.setRange(range);
        return m;
    }

    /**
     * The field list is copied into a new ArrayList so the input never holds the fixed-size list
     * from Arrays.asList. A LinkedHashMap keeps dimension order, and the model id is always 1.
     */
    private static List<String> rows(long bizModel, List<String> fields, long dim, MemberDisplayInfo m) {
        DatasetCalcInput in = new DatasetCalcInput();
        in.setModelId(1L);
        in.setBizModelId(bizModel);
        in.setFieldNumbers(new ArrayList<>(fields));
        LinkedHashMap<Long, List<MemberDisplayInfo>> dims = new LinkedHashMap<>();
        dims.put(dim, Collections.singletonList(m));
        in.setDimMemberMap(dims);
        return FIDMCalcHelper.query(in).getRows().stream().map(r -> r.getValueList().toString()).collect(Collectors.toList());
    }

    /**
     * Business model 401 is queried as a cube, while 402 is queried with its own field numbers,
     * remark and amount.
     */
    @Test
    public void cubeCellsComeWithTheMoneyLastAndMemberRangesExpand() {
        // E01 only (range 10): its January and February cells, the money appended after the dimensions
        assertEquals(Arrays.asList("[E01, M_M01, 100]", "[E01, M_M01, 40]", "[E01, M_M02, 110]"),
                rows(401L, Arrays.asList("Entity", "Period", "FMONEY"), 101L, member(1003L, 10)));
        // G01 with its children (range 50) on the relational model
        assertEquals(Arrays.asList("[E01, Opening, 5]", "[E02, Closing, 8]"),
                rows(402L, Arrays.asList("Entity", "remark", "amount"), 101L, member(1002L, 50)));
    }
}

/*
 * Drives EmrSDKDataPermService.assignRecords, which applies add and remove lists of
 * dimension-member permissions for a role, then reads back the saved epbs_datapermrecord rows.
 * Each category targets model M001 with a tree-config key that joins 0 and a dimension number. A
 * successful call returns code 200; a failing one returns its messages in getData and saves
 * nothing.
 */
package kd.epm.emr.business.dataperm.sdk;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.sdk.epm.emr.perm.bean.DimDataPerm;
import kd.sdk.epm.epbs.dataperm.bean.DataPermCategory;
import stubhost.Store;

public class EmrSDKDataPermServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // role R01 may read E02; the Entity dimension is under permission control
        Store.load(Paths.get("src/test/resources/dataperm/assign.json"));
    }

    /**
     * The range value is what records() later prints as the record's scope, next to the member
     * number and permission value.
     */
    private static DimDataPerm perm(String number, int permVal, int range) {
        DimDataPerm p = new DimDataPerm();
        p.setNumber(number);
        p.setViewNumber("Entity_V");
        p.setPermVal(permVal);
        p.setRange(range);
        return p;
    }

    /**
     * A remove list is only put into the map when it has entries, so a call with no removals
     * carries no remove config for the key.
     */
    private static DataPermCategory model(String key, List<DimDataPerm> add, List<DimDataPerm> remove) {
        DataPermCategory c = new DataPermCategory();
        c.setEntityNumber("epbs_model");
        c.setNumber("M001");
        c.getAddTreeConfig().put(key, add);
        if (!remove.isEmpty()) {
            c.getRmTreeConfig().put(key, remove);
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private static List<String> records() {
        return Store.rows("epbs_datapermrecord").stream().map(r -> {
            Map<String, Object> e = ((List<Map<String, Object>>) r.get("entryentity")).get(0);
            return e.get("membernumber") + "/" + e.get("scope") + "=" + r.get("permval");
        }).sorted().collect(Collectors.toList());
    }

    @Test
    public void removesAndAddsMemberPermissionsOfTheRole() {
        // the share member of E02 stands for E02
        assertEquals(200, new EmrSDKDataPermService().assignRecords("R01", Collections.singletonList(model("0&Entity",
                Arrays.asList(perm("G01", 2, 50), perm("E01", 1, 10)), Collections.singletonList(perm("E02", 0, 10))))).getCode());
        // The fixture's E02 record is gone and one record exists per added member, with its own
        // scope and value.
        assertEquals(Arrays.asList("E01/10=1", "G01/50=2"), records());
        // the same member and range again: its permission value changes, no new record
        new EmrSDKDataPermService().assignRecords("R01", Collections.singletonList(model("0&Entity",
                Collections.singletonList(perm("E01", 2, 10)), Collections.emptyList())));
        assertEquals(Arrays.asList("E01/10=2", "G01/50=2"), records());
    }

    @Test
    public void unknownMembersAndUncontrolledDimensionsAreReportedAndNothingIsSaved() {
        Object messages = new EmrSDKDataPermService().assignRecords("R01", Arrays.asList(
                model("0&Entity", Arrays.asList(perm("E09", 1, 10), perm("E01", 1, 10)), Collections.emptyList()),
                model("0&Account", Collections.singletonList(perm("A01", 1, 10)), Collections.emptyList()))).getData();
        // Problems from both categories are gathered into one result. The valid E01 in the same
        // list is not saved either.
        assertEquals("[[编码“Account”未进行授权设置控制。], [维度编码“Entity”的成员“E09”不存在。]]", String.valueOf(messages));
        // Only the record loaded from assign.json remains.
        assertEquals(Collections.singletonList("E02/10=1"), records());
    }
}

/*
 * Queries business models 401 and 402 of model 1 through `EmrModelQueryServiceHelper`. With
 * process conversion on, a requested process is read as the leaf or merge member that fits each
 * entity. With a permission filter set, rows are limited to the members the user may see and to
 * the permitted relation rows. Each test clears the store and loads its own fixtures.
 */
package kd.epm.emr.business.serviceHelper;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import stubhost.Store;

public class EmrModelQueryServiceHelperTest {
    private static EmrModelRequest request() {
        // Every call returns a new request, so turning conversion off later never affects another
        // query.
        EmrModelRequest r = new EmrModelRequest(1L, 401L);
        r.setFilters(new ArrayList<>(Arrays.asList(new QFilter("Entity", "in", Arrays.asList("E01", "G01")),
                new QFilter("Process", "=", "EIRPT"))));
        r.setConvertProcess(true);
        return r;
    }

    /**
     * Reads Entity and Process by field index from the row meta. The result is sorted, so the
     * assertions do not depend on row order.
     */
    private static List<String> rows(BizDataModelResponse response) {
        BizResultDataSet data = (BizResultDataSet) response.getData();
        RowMeta meta = data.getRowMeta();
        List<String> out = new ArrayList<>();
        for (Object[] r : data.getRows()) {
            out.add(r[meta.getFieldIndex("Entity")] + "/" + r[meta.getFieldIndex("Process")]);
        }
        Collections.sort(out);
        return out;
    }

    @Test
    public void consolidationProcessIsReadAsTheLeafOrMergeMemberOfEachEntity() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // process, from-entity and route dimensions in the consolidation domain; IRPT and CC rows for E01 and G01
        Store.load(Paths.get("src/test/resources/serviceHelper/process.json"));
        // EIRPT is IRPT for the company E01 and CC for the group G01; E01/CC and G01/IRPT are dropped
        assertEquals(Arrays.asList("E01/IRPT", "G01/CC"), rows(EmrModelQueryServiceHelper.query(request())));
        // The streaming form must return the same rows as `query`.
        assertEquals(Arrays.asList("E01/IRPT", "G01/CC"), rows(EmrModelQueryServiceHelper.queryStream(request())));
        // The batch form returns one response per key of the request map; its second argument is
        // null here.
        Map<String, BizDataModelResponse> batch = EmrModelQueryServiceHelper.queryBatch(
                Collections.singletonMap("a", request()), null);
        assertEquals(Arrays.asList("E01/IRPT", "G01/CC"), rows(batch.get("a")));

        // without conversion EIRPT is read as it is: no rows
        EmrModelRequest plain = request();
        plain.setConvertProcess(false);
        // Without conversion the filter looks for the literal process EIRPT, and no stored row has
        // it.
        assertEquals(Collections.emptyList(), rows(EmrModelQueryServiceHelper.query(plain)));
    }
    @Test
    public void usersWithoutRootPermissionReadOnlyTheirMembersAndPermittedRows() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/olap/clear.json"));
        Store.load(Paths.get("src/test/resources/data/bm02.json"));
        // no root permission; no permission on E02; BM02 rows only where the entity's name is "Company 02"
        Store.load(Paths.get("src/test/resources/serviceHelper/perm.json"));
        // Business model 401 with the permission filter on returns four entity rows, and none of
        // them is E02.
        EmrModelRequest cube = new EmrModelRequest(1L, 401L);
        cube.setNeedPermissionFilter(true);
        List<String> cubeEntities = entities(EmrModelQueryServiceHelper.query(cube));
        assertEquals(4, cubeEntities.size());
        assertEquals(false, cubeEntities.contains("E02"));

        EmrModelRequest notes = new EmrModelRequest(1L, 402L);
        notes.setNeedPermissionFilter(true);
        // For business model 402 only the rows whose entity is named Company 02 remain, and both
        // of them are E02.
        assertEquals(Arrays.asList("E02", "E02"), entities(EmrModelQueryServiceHelper.query(notes)));
    }

    @Test
    public void relationPermissionEqualToAMemberNameKeepsThatMembersRows() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/data/bm02.json"));
        Store.load(Paths.get("src/test/resources/serviceHelper/perm.json"));
        // This permission row filters on the entity's name with `=` and the value Company 02.
        Map<String, Object> perm = new java.util.HashMap<>();
        perm.put("id", 76L);
        perm.put("filter", "{\"property\": \"Entity.name\", \"cp\": \"=\", \"value\": \"Company 02\"}");
        // `Store.put` adds this single permission row with id 76 on top of perm.json.
        Store.put("epbs_refmodelperm", perm);
        EmrModelRequest notes = new EmrModelRequest(1L, 402L);
        notes.setNeedPermissionFilter(true);
        // Entity E02 is named Company 02, so exactly its two rows are kept.
        assertEquals(Arrays.asList("E02", "E02"), entities(EmrModelQueryServiceHelper.query(notes)));
    }

    /**
     * Keeps the rows in their returned order and does not sort them, unlike `rows`.
     */
    private static List<String> entities(BizDataModelResponse response) {
        BizResultDataSet data = (BizResultDataSet) response.getData();
        int i = data.getRowMeta().getFieldIndex("Entity");
        List<String> out = new ArrayList<>();
        for (Object[] r : data.getRows()) {
            out.add(String.valueOf(r[i]));
        }
        return out;
    }
}

/*
 * Covers the data query helpers for a cube business model (404) and a relation business model
 * (402). Selected members are turned into typed query params. Tests query with and without paging,
 * list the columns, rewrite member numbers as display text, and check the validation messages.
 * members() builds selections from flat triples, and query() sets only the model and business
 * model, so each test fills in its own fields.
 */
package kd.epm.emr.business.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfoEx;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisSelectedItem;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import stubhost.Store;

public class DataQueryHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        Store.load(Paths.get("src/test/resources/analysis/notes.json"));
    }

    /**
     * Reads the arguments as triples of id, number, scope; the name slot is passed null. For
     * example, members(1002L, "G01", 50) gives one member G01 with scope 50. A length that is not
     * a multiple of three overruns the array, and wrong types fail the casts.
     */
    private static AnalysisSelectedItem members(Object... idNumberScope) {
        List<EmrDefaultDimMember> list = new ArrayList<>();
        for (int i = 0; i < idNumberScope.length; i += 3) {
            list.add(new EmrDefaultDimMember((Long) idNumberScope[i], null, (String) idNumberScope[i + 1], (Integer) idNumberScope[i + 2]));
        }
        return new AnalysisSelectedItem(list);
    }

    private static EmrDataQueryParams query(long bizModelId) {
        EmrDataQueryParams q = new EmrDataQueryParams();
        q.setModelId(1L);
        q.setBizModelId(bizModelId);
        return q;
    }

    /**
     * Reduces each result row to its value list, so rows compare as plain lists.
     */
    private static List<List<Object>> rows(AnalysisDataResult r) {
        return r.getRows().stream().map(x -> x.getValueList()).collect(Collectors.toList());
    }

    @Test
    public void cubeQueryIsFilteredPagedAndDisplayed() {
        EmrDataQueryParams q = query(404L);
        // G01 with scope 50 brings back rows for E01, E02 and G01 below, not only G01.
        q.getFieldMap().put(101L, members(1002L, "G01", 50));
        q.getFieldMap().put(102L, members(2002L, "A01", 10));
        q.getFieldMap().put(105L, members(5002L, "Actual", 10));
        OlapDataQueryParams params = (OlapDataQueryParams) DataQueryHelper.getParams(q);
        // Period is among the keys even though no Period member was selected.
        assertEquals(Arrays.asList("Entity", "Account", "Period", "Scenario"), params.getDimensionKey());

        AnalysisDataResult all = DataQueryMutilHelper.query(params);
        // The amount comes first, then one value per dimension key; G01's 170 equals E01's 100
        // plus E02's 70.
        assertEquals(Arrays.asList(Arrays.<Object>asList(100, "E01", "A01", "M_M01", "Actual"),
                Arrays.<Object>asList(70, "E02", "A01", "M_M01", "Actual"),
                Arrays.<Object>asList(170, "G01", "A01", "M_M01", "Actual")), rows(all));

        // With one row per page, the paged query returns only E02 and writes the total of 3 back
        // into page. The pkId is set before the query is passed in.
        AnalysisPageInfo page = new AnalysisPageInfo(2, 1);
        page.setPkId("p1");
        AnalysisDataResult second = DataQueryMutilHelper.query(params, page);
        assertEquals(3, page.getTotal());
        // createPagingData pads the fetched row to its position. An empty list stands before it
        // and a list with one empty string after it, so the list length matches the total of 3.
        List<List<Object>> padded = AnalysisPagingHelper.createPagingData(second);
        assertEquals(3, padded.size());
        assertEquals(0, padded.get(0).size());
        assertEquals("E02", padded.get(1).get(1));
        assertEquals(Arrays.asList(""), padded.get(2));

        // The measure FMONEY comes first, then the dimension columns in key order.
        List<DataQueryColumnInfo> cols = DataQueryMutilHelper.getColumns(1L, 404L, params.getMeasures());
        assertEquals(Arrays.asList("FMONEY", "Entity", "Account", "Period", "Scenario"),
                cols.stream().map(DataQueryColumnInfo::getNumber).collect(Collectors.toList()));
        // Both calls change all's rows in place. Mode "2" turns numbers into names, such as E01
        // into Company 01 and M_M01 into January. The FMONEY pass then formats 100 as "100.00".
        DataQueryResultHelper.changeDisplayText(1L, 404L, all, all.getSelectFields(), "2");
        DataQueryResultHelper.changeDisplayTextByFmoney(all);
        assertEquals(Arrays.<Object>asList("100.00", "Company 01", "Revenue", "January", "Actual"), rows(all).get(0));
    }

    @Test
    public void relationQueryAndRowsIntoDataEntities() {
        EmrDataQueryParams q = query(402L);
        q.getFieldMap().put(105L, members(5002L, "Actual", 10));
        RelationDataQueryParams params = (RelationDataQueryParams) DataQueryHelper.getParams(q);
        // Relation rows hold entity, scenario, remark and amount in that order.
        AnalysisDataResult r = DataQueryRelationHelper.query(params);
        assertEquals(Arrays.asList(Arrays.<Object>asList("E01", "Actual", "Opening", 5),
                Arrays.<Object>asList("E02", "Actual", "Closing", 8)), rows(r));

        List<DataQueryColumnInfoEx> cols = DataQueryHelper.getDataColumnExList(1L, 402L, DataQueryRelationHelper.getColumns(1L, 402L));
        DynamicObject row = new DynamicObject(new DynamicObjectType("grid"));
        // Mode "3" writes number and name together, giving "E02 Company 02"; the remark is copied
        // unchanged.
        DataQueryResultForDynamicHelper.changeDisplayText(r.getRows().get(1), row, cols, "3");
        assertEquals("E02 Company 02", row.get("Entity"));
        assertEquals("Closing", row.get("remark"));
    }

    @Test
    public void checkNamesTheMissingField() {
        // A business model id of 0 fails first, with the select-a-data-model message.
        expect("请选择数据模型。", query(0L));
        EmrDataQueryParams domain = query(401L);
        // Business model 401 with no Entity selection fails with the message naming Entity.
        expect("“Entity”不能为空，请选择。", domain);
        EmrDataQueryParams q = query(404L);
        // The JSON string is keyed by dimension number. getNewVersionParams turns it into field
        // map entries, resolving id 2003 under dimension 102 to A02.
        q.setDynamicDimStr("{\"Account\": [{\"id\": 2003, \"scope\": 10}]}");
        DataQueryHelper.getNewVersionParams(q);
        assertEquals("A02", q.getFieldMap().get(102L).getMembers().get(0).getNumber());
        // A member id that is not in the data, 1999, passes check but makes getParams throw. The
        // message says Entity has no valid members and points at the user's member permissions.
        q.getFieldMap().put(101L, members(1999L, "E99", 10));
        try {
            DataQueryHelper.getParams(q);
            fail();
        } catch (KDBizException e) {
            assertEquals("维度“Entity”没有有效的成员数据，请检查当前用户的成员数据权限。", e.getMessage());
        }
    }

    /**
     * Fails the test when check returns normally; otherwise it compares the exception's message.
     */
    private static void expect(String message, EmrDataQueryParams q) {
        try {
            DataQueryHelper.check(q);
            fail("expected: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}

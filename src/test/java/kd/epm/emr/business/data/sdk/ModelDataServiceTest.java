/*
 * Exercises the SDK upsert, query and delete of ModelDataService on business model BM02 of model
 * M001, and reads the results straight from the BizDataSection rows of model 402. Upserts key rows
 * by Entity, so a second upsert for E02 updates its row instead of adding one. An unknown member,
 * a duplicate key within one batch or over-long text is refused with a message, and nothing is
 * saved. Deletes take only simple filters, and the last test passes them in as JSON.
 */
package kd.epm.emr.business.data.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.sdk.epm.emr.model.EmrDeleteParameter;
import kd.sdk.epm.emr.model.EmrQueryParameter;
import kd.sdk.epm.emr.model.EmrUpsertParameter;
import kd.sdk.epm.service.EpmData;
import kd.sdk.epm.service.PageResult;
import stubhost.Runner;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class ModelDataServiceTest {
    /**
     * One service instance serves every test. Each test starts from the Store that load resets.
     */
    private final ModelDataService service = new ModelDataService();

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    /**
     * Builds an M001/BM02 upsert with the columns Entity, Scenario, remark and amount. Each row
     * gives its values by position in that order.
     */
    private static EmrUpsertParameter upsert(Object[]... rows) {
        EmrUpsertParameter p = new EmrUpsertParameter();
        p.setModelNumber("M001");
        p.setBizModelNumber("BM02");
        EpmData data = new EpmData();
        data.setColumns(Arrays.asList("Entity", "Scenario", "remark", "amount"));
        data.setData(Arrays.asList(rows));
        p.setEpmData(data);
        return p;
    }

    /**
     * Stored rows of model 402 are reduced to Entity/remark=amount, kept in stored order.
     */
    private static List<String> saved() {
        return BizDataSection.get().rows(402L).stream().map(r -> r.get("Entity") + "/" + r.get("remark") + "=" + r.get("amount"))
                .collect(Collectors.toList());
    }

    @Test
    public void upsertQueryAndDeleteModelRows() {
        // E01 is given as number|name and E02 as a bare number. Both are stored by number.
        assertTrue(service.upsertData(upsert(new Object[]{"E01|Company 01", "Actual", "first", 10},
                new Object[]{"E02", "Actual", "second", 5})).isSuccess());
        assertEquals(Arrays.asList("E01/first=10", "E02/second=5"), saved());
        // an existing unique key (Entity) updates its row
        assertTrue(service.upsertData(upsert(new Object[]{"E02", "Actual", "changed", 6})).isSuccess());
        assertEquals(Arrays.asList("E01/first=10", "E02/changed=6"), saved());

        EmrQueryParameter q = new EmrQueryParameter();
        q.setModelNumber("M001");
        q.setBizModelNumber("BM02");
        q.setPage(1);
        q.setPageSize(EmrQueryParameter.PageSize.SIZE_100);
        q.setFilters(Collections.singletonList(new QFilter("Entity", "=", "E02")));
        // This asks for page 1 of up to 100 rows filtered to E02. Reading Entity with true returns
        // the number|name form.
        PageResult page = service.queryData(q).getData();
        assertEquals(1, page.getTotal());
        assertEquals("E02|Company 02", page.getData().iterator().next().get("Entity", true));

        EmrDeleteParameter d = new EmrDeleteParameter();
        d.setModelNumber("M001");
        d.setBizModelNumber("BM02");
        d.setFilters(Collections.singletonList(new QFilter("Entity", "=", "E01")));
        // Deleting E01 leaves only E02's updated row.
        assertTrue(service.deleteData(d).isSuccess());
        assertEquals(Collections.singletonList("E02/changed=6"), saved());
    }

    @Test
    public void badRowsAndParametersAreRefusedAndNothingIsSaved() {
        // E09 is not a member of Entity, so row 1 is reported as missing.
        assertEquals("第1行数据维度字段“Entity”的成员值“E09”不存在",
                service.upsertData(upsert(new Object[]{"E09", "Actual", "x", 1})).getMessage());
        // Two rows with key E01 in one batch are refused even though their Scenario differs,
        // because Entity alone forms the key.
        assertEquals("第1行与第2行的数据重复，唯一键：E01",
                service.upsertData(upsert(new Object[]{"E01", "Actual", "x", 1}, new Object[]{"E01", "Budget", "y", 2})).getMessage());
        // 201 characters is one over the 200-character limit named in the message.
        char[] longText = new char[201];
        Arrays.fill(longText, 'x');
        assertTrue(service.upsertData(upsert(new Object[]{"E01", "Actual", new String(longText), 1})).getMessage()
                .contains("字符串长度不能超过200个字符"));
        // None of the three refused batches stored anything.
        assertTrue(saved().isEmpty());

        EmrDeleteParameter d = new EmrDeleteParameter();
        d.setModelNumber("M001");
        d.setBizModelNumber("BM02");
        // A filter joined with or is refused as a nested condition. After switching to the unknown
        // BM09, the missing-model message is returned instead.
        d.setFilters(Collections.singletonList(new QFilter("Entity", "=", "E01").or("Entity", "=", "E02")));
        assertEquals("不支持复杂的嵌套删除条件", service.deleteData(d).getMessage());
        d.setBizModelNumber("BM09");
        assertEquals("模型编码不存在：BM09", service.deleteData(d).getMessage());
    }

    @Test
    public void deleteWithFiltersGivenAsJsonDeletesOnlyTheMatchingRows() throws Exception {
        Store.load(Paths.get("src/test/resources/data/bm02.json"));
        // Runner.invoke calls deleteData with its argument parsed from JSON, so the filters arrive
        // as plain property, cp and value objects.
        String call = ModelDataService.class.getName() + "#deleteData";
        // a filter without a property is refused, nothing deleted
        assertEquals("a filter needs a property: null = E02", ((kd.sdk.epm.service.EpmResult<?>) Runner.invoke(call,
                "[{\"modelNumber\": \"M001\", \"bizModelNumber\": \"BM02\", \"filters\": [{\"value\": \"E02\"}]}]")).getMessage());
        // All three rows of bm02.json are still present after the refused call.
        assertEquals(3, saved().size());
        // The two filters are combined: Entity = E02 and amount > 6. The E02 row with 5 therefore
        // survives, while only the matching E02 row is deleted.
        Runner.invoke(call, "[{\"modelNumber\": \"M001\", \"bizModelNumber\": \"BM02\", \"filters\": ["
                + "{\"property\": \"Entity\", \"cp\": \"=\", \"value\": \"E02\"}, {\"property\": \"amount\", \"cp\": \">\", \"value\": 6}]}]");
        assertEquals(Arrays.asList("E01/first=10", "E02/second=5"), saved());
    }
}

/*
 * Creates data adjustment bills through the SDK entry DataAdjustBillService.createDataAdjBill. The
 * parameter gives model, business model and scheme numbers, plus rows keyed by dimension number.
 * On success the bill is saved and submitted (status B), its rows go to emr_datad_t2 and an owner
 * record and two log entries are written. A refusal returns code 500 with a message and creates no
 * bill.
 */
package kd.epm.emr.business.dataadjust.sdk;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.sdk.epm.emr.model.EmrAdjBillParameter;
import kd.sdk.epm.service.EpmResult;
import stubhost.Store;

public class DataAdjustBillServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 404L);
    }

    /**
     * The two rows differ only in year, FY2025 and FY2024. billBelongs makes Entity E01 the bill's
     * owner.
     */
    private static EmrAdjBillParameter parameter(String bizModel, String scheme, String entity) {
        EmrAdjBillParameter p = new EmrAdjBillParameter();
        p.setModelNumber("M001");
        p.setBizModelNumber(bizModel);
        p.setBillName("From SDK");
        p.setSchemeNumber(scheme);
        p.setOperType("2");
        p.setBillBelongs(Collections.singletonMap("Entity", "E01"));
        List<Map<String, String>> rows = new ArrayList<>();
        for (String year : new String[]{"FY2025", "FY2024"}) {
            Map<String, String> row = new HashMap<>();
            row.put("Entity", entity);
            row.put("Year", year);
            row.put("Period", "M_M01");
            row.put("FMONEY", "12.5");
            rows.add(row);
        }
        p.setAdjDataList(rows);
        return p;
    }

    @Test
    public void createsAndSubmitsBillWithSchemeValues() {
        EpmResult<String> result = new DataAdjustBillService().createDataAdjBill(parameter("BM04", "S22", "E01"));
        assertEquals(200, result.getCode());
        Map<String, Object> bill = Store.rows("emr_datadbill").stream().filter(r -> result.getData().equals(r.get("billno"))).findFirst().get();
        assertEquals("B", bill.get("billstatus"));
        // Both stored rows carry year 4002 even though the first was sent as FY2025, because the
        // scheme value replaces the row's year.
        Object billId = bill.get("id");
        // the scheme fixes the year to FY2024 (4002)
        assertEquals(Arrays.asList("1003 4002 1", "1003 4002 1"), Store.rows("emr_datad_t2").stream()
                .filter(r -> billId.equals(r.get("dataadjustbill")))
                .map(r -> r.get("dim_entity") + " " + r.get("dim_year") + " " + r.get("mark")).collect(Collectors.toList()));
        // The owner record holds E01's member id, 1003.
        assertEquals(1003L, ((Number) Store.rows("emr_databill_owner").get(0).get("member")).longValue());
        // The log shows a save followed by a submit, one entry for each step the service runs.
        assertEquals(Arrays.asList("save", "submit"), Store.rows("emr_databill_oplog").stream()
                .map(r -> r.get("operation")).collect(Collectors.toList()));
    }

    @Test
    public void billOfAModelWithGeneratedFormsIsSubmittedThroughTheTemplate() {
        // BM04 enabled afresh: its bills get a head form of their own on the template's table
        Store.remove("emr_dataadjust_route", 902L);
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 404L);
        // Initialising again after removing route 902 gives BM04 a newly generated route. The
        // service must then submit the bill through the template.
        DataAdjustCustomFormHelper.initCustomizedFormAndTable(1L, 404L);
        EpmResult<String> result = new DataAdjustBillService().createDataAdjBill(parameter("BM04", "S22", "E01"));
        assertEquals(200, result.getCode());
        assertEquals("B", Store.rows("emr_datadbill").stream().filter(r -> result.getData().equals(r.get("billno"))).findFirst().get()
                .get("billstatus"));
    }

    @Test
    public void refusalsReturn500WithTheMessage() {
        // The four refusals are: BM03 is not multi-dimensional, S99 does not exist, G01 is not a
        // storage member, and E99 is not a member of Entity. The last two are reported for row 1.
        String[][] cases = {
            {"BM03", "S22", "E01", "仅支持多维模型：BM03"},
            {"BM04", "S99", "E01", "方案编码不存在：S99"},
            {"BM04", "S22", "G01", "调整数据第1行的数据校验不通过：字段名为“Entity”的维度成员“G01”不是存储成员"},
            {"BM04", "S22", "E99", "调整数据第1行的数据校验不通过：字段名为“Entity”的维度不存在成员“E99”"}};
        for (String[] c : cases) {
            EpmResult<String> result = new DataAdjustBillService().createDataAdjBill(parameter(c[0], c[1], c[2]));
            assertEquals(500, result.getCode());
            assertEquals(c[3], result.getMessage());
        }
        // bills.json holds four bills, so none of the refused calls created a bill.
        assertEquals(4, Store.rows("emr_datadbill").size());
    }

    @Test
    public void rowLeavingOutAFieldGetsTheSchemeValueOrIsRefusedWhenRequired() {
        EmrAdjBillParameter p = parameter("BM04", "S22", "E01");
        // Without Year, each row takes the scheme's year 4002. Bill 624's baseline rows are
        // excluded so that only the new rows are compared.
        p.getAdjDataList().forEach(row -> row.remove("Year"));
        assertEquals(200, new DataAdjustBillService().createDataAdjBill(p).getCode());
        assertEquals(Arrays.asList("4002", "4002"), Store.rows("emr_datad_t2").stream()
                .filter(r -> ((Number) r.get("dataadjustbill")).longValue() != 624L)
                .map(r -> String.valueOf(r.get("dim_year"))).collect(Collectors.toList()));
        p = parameter("BM04", "S22", "E01");
        // The scheme gives no value for Period, so leaving it out makes row 1 fail as empty.
        p.getAdjDataList().forEach(row -> row.remove("Period"));
        EpmResult<String> result = new DataAdjustBillService().createDataAdjBill(p);
        assertEquals(500, result.getCode());
        assertEquals("调整数据第1行的数据校验不通过：字段名为“Period”的值不能为空", result.getMessage());
    }
}

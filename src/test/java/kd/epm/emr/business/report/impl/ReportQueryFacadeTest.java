/*
 * Checks the facade that reads a template's data from a business model. A request names the model,
 * the template id as a string, and, for each business model, its measures and member filters. The
 * response carries either the result data or a failed status with a message. Result rows list each
 * dimension as a number followed by a name, with the measure after them.
 */
package kd.epm.emr.business.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.common.report.query.BizModelQueryParam;
import kd.epm.emr.common.report.query.BizModelResult;
import kd.epm.emr.common.report.query.FieldFilter;
import kd.epm.emr.common.report.query.ReportQueryRequest;
import kd.epm.emr.common.report.query.ReportQueryResult;
import stubhost.Store;

public class ReportQueryFacadeTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
    }

    /**
     * Builds a filter with a single member value on a single dimension field.
     */
    private static FieldFilter filter(String field, String value) {
        FieldFilter f = new FieldFilter();
        f.setField(field);
        f.setValues(Collections.singletonList(value));
        return f;
    }

    /**
     * Builds a BM03 query for FMONEY fixed to E01, FY2024 and CNY. The template id is passed
     * through unchanged, so tests can send null or malformed ids.
     */
    private static ReportQueryRequest request(String templateId) {
        BizModelQueryParam p = new BizModelQueryParam();
        p.setBizModel("BM03");
        p.setMeasures(Collections.singletonList("FMONEY"));
        p.setFilters(new ArrayList<>(Arrays.asList(filter("Entity", "E01"), filter("Year", "FY2024"), filter("Currency", "CNY"))));
        ReportQueryRequest r = new ReportQueryRequest();
        r.setModelId("1");
        r.setTemplateId(templateId);
        r.setBizModels(Collections.singletonList(p));
        return r;
    }

    @Test
    public void queryReturnsTheTemplateAreaDataSummedOverTheOpenDimensions() {
        ReportQueryResult result = new ReportQueryFacade().queryReportData(request("901")).getData();
        assertEquals("T01", result.getTemplate().getNumber());
        BizModelResult bm = result.getBizModels().get(0);
        // Only the filtered dimensions and the measure are selected, so Account and Period are
        // summed over.
        assertEquals(Arrays.asList("Entity", "Year", "Currency", "FMONEY"), bm.getSelect());
        // Scenario Actual comes from the template's page, not from the filters.
        assertEquals("Actual", bm.getPage().get(0).getValue());
        List<Object> row = bm.getDatas().get(0);
        // Each dimension gives a number and a name, so three dimensions fill six columns and the
        // measure is the seventh.
        assertEquals(Arrays.asList("E01", "Company 01", "FY2024", "2024", "CNY", "Yuan"), row.subList(0, 6));
        // 140 is 100 plus 40, the two E01 amounts in template 901.
        assertEquals(140.0, ((Number) row.get(6)).doubleValue(), 0.0);
    }

    @Test
    public void badRequestsAreRefusedWithTheirReason() {
        // A null id is refused with its own message. A non-numeric id is refused as invalid, and
        // one with a trailing letter fails the same way.
        assertEquals("templateId cannot be null or empty", new ReportQueryFacade().queryReportData(request(null)).getMessage());
        assertEquals("invalid templateId: T01", new ReportQueryFacade().queryReportData(request("T01")).getMessage());
        assertFalse(new ReportQueryFacade().queryReportData(request("901x")).getStatus());
    }
}

package kd.epm.emr.business.rules.articulationcheck.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkSourceEnum;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Store;

public class ChkCheckTaskTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/rules/artcheck.json"));
        Store.load("{\"entities\": {\"emr_artcheckrpt\": [{\"id\": 661, \"model\": 1, \"businessmodel\": 401, \"reportscheme\": 6601,"
                + " \"maindimmem\": 1004, \"year\": 4002, \"period\": 3003, \"template\": 0, \"artcheck\": 651, \"resulttype\": 0}]}}");
    }

    @Test
    public void backgroundJobChecksTheSelectedReports() {
        List<CalCommonDim> dims = new ArrayList<>();
        dims.add(new CalCommonDim("Year", "year", "year", null, new CalMember(204L, "Year_V", "FY", "FY2024", 4002L, "FY2024", "2024")));
        dims.add(new CalCommonDim("Period", "period", "period", null, new CalMember(203L, "Period_V", "Q1", "M_M01", 3003L, "M_M01", "January")));
        CalContext ctx = new CalContext(1L, 401L, 6601L, 1004L, dims);
        ctx.setOrg("E02");
        ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT.getSourceType());
        ctx.setProperty("reportIds", new ArrayList<>(Collections.singletonList(661L)));
        Map<String, Object> params = new HashMap<>();
        params.put("PARAM_CTX", ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList(ctx))));

        new ChkCheckTask().execute(RequestContext.get(), params);

        Map<String, Object> report = Store.rows("emr_artcheckrpt").get(0);
        assertEquals("500", report.get("rightresult"));
        assertEquals(2, ((Number) report.get("resulttype")).intValue());
    }
}

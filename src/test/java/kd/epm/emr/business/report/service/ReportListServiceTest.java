package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.report.helper.ReportFilterParamVO;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import stubhost.Store;

public class ReportListServiceTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
    }

    private static void dim(Map<String, ReportAreaDimInfo> dims, String dim, String field, long memberId) {
        ReportAreaDimInfo info = new ReportAreaDimInfo(dim, field, field, null, false, false);
        info.setDimMember(ReportRecordDimMember.loadReportRecordDimMember(EpbsThreadCache.findMemberBeanById(1L, dim, memberId), 1L));
        dims.put(info.getSign(), info);
    }

    @Test
    public void listHoldsOneRowPerEntityAndTemplateWithTheRecordStatus() {
        Map<String, ReportAreaDimInfo> dims = new LinkedHashMap<>();
        dim(dims, "Year", "year", 4002L);
        dim(dims, "Period", "period", 3003L);
        dim(dims, "Currency", "dim1", 6002L);
        ReportFilterParamVO vo = new ReportFilterParamVO(1L, 611L, dims, new HashSet<>(Arrays.asList(1003L, 1004L)),
                new HashSet<>(Arrays.asList(911L, 912L, 913L)));
        new ReportListService(vo).saveReportListData("g1");

        Map<String, Object> rows = new TreeMap<>();
        for (Map<String, Object> r : Store.rows("emr_reportlistentity")) {
            rows.put(r.get("maindimmem") + "/" + r.get("template"), r.get("reportstatus") + "/" + r.get("report"));
        }
        // T13 is quoted for E02 only; E02's record of T13 is in USD, so CNY lists it as not compiled
        assertEquals("{1003/911=B/711, 1003/912=A/null, 1004/911=A/null, 1004/912=A/null, 1004/913=A/null}", rows.toString());
    }
}

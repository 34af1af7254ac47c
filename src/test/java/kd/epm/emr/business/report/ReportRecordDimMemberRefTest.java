/*
 * Loads a model and report records, then asks EmrMemberRefHelper.check which report records use
 * given dimension members. It expects one REPORT reference, described by scheme, record members
 * and version, and none for a dimension no scheme records.
 */
package kd.epm.emr.business.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.model.memberref.EmrMemberRefHelper;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import stubhost.Store;

public class ReportRecordDimMemberRefTest {

    @Before
    public void load() throws Exception {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        // Forces the helper's static initialization before any check call, so whatever it sets up
        // there is in place.
        Class.forName(EmrMemberRefHelper.class.getName());
    }

    @Test
    public void membersOnReportRecordsAreReferencedWithTheRecordsDescription() {
        List<RefBean> refs = EmrMemberRefHelper.check(1L, 106L, Arrays.asList(6003L, 6004L), false).get(RefBizTypeEnum.REPORT);
        assertEquals(Arrays.asList("报表 RS11 E02 FY2024 M_M01 USD T13 V1.0"),
                refs.stream().map(RefBean::getNumber).collect(Collectors.toList()));
        // Of the two members asked about, only 6003 is referenced, and the bean carries that id.
        assertEquals(Long.valueOf(6003L), refs.get(0).getId());
        // Scenario is no record dimension of any scheme
        assertTrue(EmrMemberRefHelper.check(1L, 105L, Arrays.asList(5002L), false).get(RefBizTypeEnum.REPORT) == null);
    }
}

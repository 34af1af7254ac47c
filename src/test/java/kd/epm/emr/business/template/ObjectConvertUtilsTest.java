/*
 * Checks the conversion of the report records selected for model 1 and scheme 611 into an export
 * parameter object. The export context keeps the scheme id, each template group appears once in
 * the template list, and the page dimensions gather the members of the chosen reports. Store and
 * ThreadCache are both cleared first, so cached model data from earlier tests cannot leak in.
 */
package kd.epm.emr.business.template;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;

import stubhost.Store;

public class ObjectConvertUtilsTest {

    @Test
    public void selectedReportsGiveTheirTemplateGroupsAndPageMembers() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
        Store.load(Paths.get("src/test/resources/template/reportlist.json"));
        ReportExportParamVO vo = ObjectConvertUtils.reportList2ReportExportParamVO(1L, 611L,
                new java.util.ArrayList<>(ReportRecordHandler.queryRptRecords(1L, 611L, null)), EmrModelCacheHelper.get(1L));
        assertEquals(611L, vo.getExportContext().getRptSchemeId());
        StringBuilder groups = new StringBuilder();
        for (ExportTemplateVO t : vo.getExportTemplateList()) {
            // Each group id is followed by a space, hence the trailing space in the expected text.
            groups.append(t.getTemplateGroupId()).append(' ');
        }
        // A TreeMap sorts page dimensions by number, so the asserted text does not depend on the
        // converter's order.
        Map<String, String> pages = new TreeMap<>();
        for (IPageDimensionEntry e : vo.getPageDimensionEntries()) {
            StringBuilder ms = new StringBuilder();
            // Members are joined with spaces and then trimmed, giving values such as "CNY USD".
            e.getMembers().forEach(m -> ms.append(m.getNumber()).append(' '));
            pages.put(e.getDimension().getNumber(), ms.toString().trim());
        }
        // two reports of group 951 give it once
        assertEquals("951 952 ", groups.toString());
        assertEquals("{Currency=CNY USD, Entity=E01 E02, Period=M_M01, Year=FY2024}", pages.toString());
    }
}

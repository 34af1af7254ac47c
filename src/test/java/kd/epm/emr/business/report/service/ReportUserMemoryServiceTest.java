/*
 * Saves the dimension members chosen on the report-process form into user memory for template 901.
 * It then reads them back as the members of a report query, and an unknown member is left out.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.junit.Test;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import stubhost.Host;
import stubhost.Store;

public class ReportUserMemoryServiceTest {

    @Test
    public void membersRememberedForATemplateComeBackForTheReportQuery() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // The supplier builds a fresh memory bean on each call for the same form, model 1 and
        // template 901. Its F7 fields are template and dimvals.
        Supplier<UserMemoryBean> form = () -> {
            UserMemoryBean b = new UserMemoryBean(new UserMemoryProp(AppTypeEnum.EMR.getAppId(), "emr_reportprocess"));
            b.setModelId(1L);
            b.getProp().setF7Fields(Arrays.asList("template", "dimvals"));
            b.putLinkValue("template", 901L);
            return b;
        };
        IPageCache pageCache = (IPageCache) Host.supply(IPageCache.class);
        ReportUserMemoryService.initUserMemory(form, pageCache, "dimvals", 901L, PageSourceEnum.REPORT_QUERY);
        Map<String, Long> chosen = new LinkedHashMap<>();
        chosen.put("Entity", 1003L);
        chosen.put("Year", 4002L);
        // 9999 is a member id that the loaded model does not hold.
        chosen.put("Scenario#f1", 9999L);
        ReportUserMemoryService.saveMultiDimUserMemory(chosen, form, pageCache, "dimvals");

        // The entries are keyed by dimension and sorted by a TreeMap, so the string has a fixed
        // order.
        Map<String, String> back = new TreeMap<>();
        for (Map.Entry<String, ReportRecordDimMember> e : ReportUserMemoryService.getReportQueryDimMemberFromUserMemory(1L, 901L).entrySet()) {
            back.put(e.getKey(), e.getValue().getNumber());
        }
        // the unknown member is dropped
        assertEquals("{Entity=E01, Year=FY2024}", back.toString());
    }
}

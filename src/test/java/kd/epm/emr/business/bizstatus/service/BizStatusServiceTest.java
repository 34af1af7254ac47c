/*
 * Exercises BizStatusService against fixtures of report states. It covers three cases: whole-table
 * checks against a list of status codes, a template-locked cell reported inside its area, and a
 * process check decided by the page's Process member. Every query is built on a context from
 * context(). Per-area queries also carry QueryParmInfo objects that hold cross members and fixed
 * dimensions.
 */
package kd.epm.emr.business.bizstatus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import stubhost.Store;

public class BizStatusServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/bizstatus/report.json"));
    }

    /**
     * The model is always 1 and tips are turned on, so a blocked check comes back with a message.
     * infos is null for whole-table queries.
     */
    private static EmrBizStatusContext context(long bizModel, long report, long scheme, List<QueryParmInfo> infos) {
        EmrBizStatusContext ctx = new EmrBizStatusContext(infos);
        ctx.setModelId(1L);
        ctx.setBizModelId(bizModel);
        ctx.setReportId(report);
        ctx.setReportSchemeId(scheme);
        ctx.setShowTips(true);
        return ctx;
    }

    @Test
    public void tableStatusIsTheFirstBlockingCheck() {
        // Worked cases follow. Report 972 under scheme 961 gives the scheme-locked tip. Report 971
        // gives code 4 with the already-reported tip. Business model 403 with scheme 962 gives
        // code 8. Model 401 with report 972 and scheme 962 passes and returns null.
        List<Integer> codes = Arrays.asList(4, 8, 3);
        assertEquals("当前报表所在的编报方案S2024已锁定，不允许修改。",
                BizStatusService.queryBizStatusForTable(context(401L, 972L, 961L, null), null, codes).getTips());
        StatusResult r = BizStatusService.queryBizStatusForTable(context(401L, 971L, 961L, null), null, codes);
        assertEquals(4, r.getStatusCode());
        assertEquals("报表编制状态为已上报，不允许修改。", r.getTips());
        assertEquals(8, BizStatusService.queryBizStatusForTable(context(403L, 972L, 962L, null), null, codes).getStatusCode());
        // A null result means that none of the listed checks blocks editing.
        assertNull(BizStatusService.queryBizStatusForTable(context(401L, 972L, 962L, null), null, codes));
    }

    @Test
    public void cellsLockedInTheTemplateAreReported() {
        // A1 names the area setting, and it is also the key under which queryBizStatus returns
        // this area's results.
        DataAreaSetting dsa = new DataAreaSetting("A1");
        dsa.setBizModelNum("BM01");
        QueryParmInfo info = new QueryParmInfo(1L, dsa);
        List<String> cross = Arrays.asList("Entity", "Account");
        info.setAreaContext(new AreaContext(1L, 401L, new HashMap<>(), cross, "Entity", "Year", "Period", "A1"));
        info.setCrossDimensions(cross);
        // Only query type 12, the template-lock check, is requested.
        info.setBizStatusQueryTypes(Collections.singletonList(12));
        // Two cells are added, E01/A01 and E01/A02. Only A02 is registered as template-locked,
        // under its joined member key.
        for (String[] cell : new String[][]{{"E01", "A01"}, {"E01", "A02"}}) {
            List<SimpleDimMember> mems = new ArrayList<>();
            mems.add(new SimpleDimMember(cell[0], "Entity_V", "Entity"));
            mems.add(new SimpleDimMember(cell[1], "Account_V", "Account"));
            if ("A02".equals(cell[1])) {
                // as BizStatusHelper.addCrossDimMems does for a cell locked in the template
                info.getTemplateLockCells().add(BizStatusHelper.getDimMemJoinStr(mems));
            }
            info.addCrossMembers(mems);
        }
        Map<String, Map<String, StatusResult>> result = BizStatusService.queryBizStatus(context(401L, 972L, 962L,
                Collections.singletonList(info)));
        Map<String, StatusResult> area = result.get("A1");
        // The area map holds only the locked cell, with code 12 and the template-lock tip.
        assertEquals(1, area.size());
        StatusResult locked = area.values().iterator().next();
        assertEquals(12, locked.getStatusCode());
        assertEquals("当前单元格在模板内已设置锁定，不允许修改。", locked.getTips());
    }

    @Test
    public void processInputIsBlockedOnlyForProcessesThatTakeNoInput() {
        Store.load(Paths.get("src/test/resources/allinone/process.json"));
        List<Integer> codes = Collections.singletonList(16);
        // Each pair is a Process member and the tip expected for it. EIRPT gives no result, and
        // IRPT gives the no-input-allowed tip.
        for (String[] process : new String[][]{{"EIRPT", null}, {"IRPT", "当前过程下不允许录入报表数据。"}}) {
            // a whole-sheet query (no area key): the page's process member decides
            DataAreaSetting dsa = new DataAreaSetting("");
            dsa.setBizModelNum("BM01");
            QueryParmInfo info = new QueryParmInfo(1L, dsa);
            info.setAreaContext(new AreaContext(1L, 401L, new HashMap<>(), Arrays.asList("Account"), "Entity", "Year", "Period", ""));
            info.addFixDimension("Process", new SimpleDimMember(process[0], "Process_V", "Process"));
            StatusResult r = BizStatusService.queryBizStatusForTable(context(401L, 972L, 962L, null), info, codes);
            // A null result is mapped to a null tip, so both cases are compared the same way.
            assertEquals(process[1], r == null ? null : r.getTips());
        }
    }
}

/*
 * Creates, finds and checks report records in emr_reportentity through ReportRecordHandler. Batch
 * creation for a scheme and a set of templates returns one id per template and keeps a record
 * already stored for the same members. A record for a shared entity member is written under its
 * base member, with a placeholder currency resolved. The same members then find that record again.
 * checkPermission splits record ids into three lists, and the last one pairs each record with a
 * text.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.report.model.ReportRecordInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Tuple;
import stubhost.Store;

public class ReportRecordHandlerTest {
    private static final long MODEL = 1L, SCHEME = 611L;

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
    }

    /**
     * Member ids for one record: the given entity, FY2024's 4002, M_M01's 3003 and currency 6002.
     */
    private static Map<String, Long> members(long entity) {
        Map<String, Long> m = new HashMap<>();
        m.put("Entity", entity);
        m.put("Year", 4002L);
        m.put("Period", 3003L);
        m.put("Currency", 6002L);
        return m;
    }

    private static ReportRecordDimMember member(String dim, long id) {
        // Builds the record member from the bean the thread cache holds for that model, dimension
        // and id.
        return ReportRecordDimMember.loadReportRecordDimMember(EpbsThreadCache.findMemberBeanById(MODEL, dim, id), MODEL);
    }

    @Test
    public void batchCreateKeepsExistingRecordAndSavesOnlyNewTemplates() {
        List<Long> ids = ReportRecordHandler.batchCreateNewReportRecords(MODEL, Arrays.asList(911L, 912L), SCHEME,
                members(1003L), ReportStatusEnum.WEAVING, 7L);
        assertEquals(2, ids.size());
        // The second id is 711, a record already stored; no new row replaces it.
        assertEquals(Long.valueOf(711L), ids.get(1));
        assertEquals(3, Store.rows("emr_reportentity").size());
        // The first id is the newly created record, made for template 912.
        DynamicObject created = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ids.get(0), "emr_reportentity");
        assertEquals(912L, created.getLong("template_id"));
        assertEquals(1003L, created.getLong("maindimmem"));
        assertEquals(3003L, created.getLong("period"));
        assertEquals(6002L, created.getLong("dim1"));
        // WEAVING is stored as "B" in reportstatus.
        assertEquals("B", created.getString("reportstatus"));
        // The new record gets one sheet entry.
        assertEquals(1, created.getDynamicObjectCollection("sheetentry").size());
    }

    @Test
    public void emptyRecordOfShareMemberIsStoredUnderBaseMemberAndFoundAgain() {
        ReportContext ctx = new ReportContext(MODEL, 301L);
        ctx.setRptSchemeId(SCHEME);
        ctx.setMainDimNum("Entity");
        ctx.setTemplateInfo(Tuple.create("T12", 912L, 951L));
        Map<String, ReportRecordDimMember> map = new HashMap<>();
        // 1006 is the shared entity member named in the test; its record lands under 1004.
        map.put("Entity", member("Entity", 1006L));
        map.put("Year", member("Year", 4002L));
        map.put("Period", member("Period", 3003L));
        ReportRecordDimMember dc = member("Currency", 6002L);
        // The currency number is overwritten with "DC" while its id stays 6002.
        dc.put("number", "DC");
        map.put("Currency", dc);

        DynamicObject record = ReportRecordHandler.createEmptyReportRecord(ctx, map);
        // The record is saved under base member 1004, not 1006.
        assertEquals(1004L, record.getLong("maindimmem"));
        // "DC" becomes the default currency of E02
        assertEquals(6003L, record.getLong("dim1"));

        // The lookup with the same map, share member and DC included, resolves both the same way
        // and finds the row just created.
        DynamicObject found = ReportRecordHandler.queryReportRecord(ctx, map, null);
        assertEquals(record.getLong("id"), found.getLong("id"));
        assertEquals(ReportStatusEnum.WEAVING, ReportRecordHandler.getReportStatusEnumById(found.getLong("id")));
        // The id may also be given as a string.
        assertEquals(ReportStatusEnum.COMMIT, ReportRecordHandler.getReportStatusEnumById("712"));
        // An id with no record gives UNWEAVE, not null.
        assertEquals(ReportStatusEnum.UNWEAVE, ReportRecordHandler.getReportStatusEnumById(999L));
        // One row per template asked for, T11 then T12.
        assertEquals(Arrays.asList("T11", "T12"), ReportRecordHandler.queryRptRecords(MODEL, SCHEME, Arrays.asList(911L, 912L))
                .stream().map(r -> r.getString("template.number")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void checkPermissionSplitsByTemplateGroupAndMember() {
        // Adds the permission rows on top of the model and records.
        Store.load(Paths.get("src/test/resources/report/perm.json"));
        Tuple<List<ReportRecordInfo>, List<ReportRecordInfo>, List<Pair<ReportRecordInfo, String>>> split =
                ReportRecordHandler.checkPermission(Arrays.asList(711L, 712L, 713L), false);
        assertEquals(1, split.p1.size());
        // scheme, template, then the record's members (entity, year and period through their references)
        assertEquals("RS11|T11|E01|FY2024|M_M01|CNY", split.p1.get(0).getValuesCombine());
        // The combination joins scheme, template and member numbers with "|".
        assertEquals("RS11|T13|E02|FY2024|M_M01|USD", split.p2.get(0).getValuesCombine());
        assertEquals(1, split.p3.size());
        // The text names a member as dimension@number, here Entity@E02.
        assertEquals("Entity@E02", split.p3.get(0).p2);
    }
}

/*
 * Saves an export scheme built by param(), reads it back as a ReportExportParamVO, updates it and
 * deletes it. At each step it checks the emr_export_scheme and emr_export_scheme_mems rows and the
 * member references EmrMemberRefHelper reports for them. Every page member, on the scheme or on a
 * template, becomes one member row, so the row counts follow the members put in.
 * ExportTemplateHelperTest reuses the static entry and param builders.
 */
package kd.epm.emr.business.report.export.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.emr.business.model.memberref.EmrMemberRefHelper;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.ExportSchemeAccessControlEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.business.model.memberref.RefBean;
import stubhost.Store;

public class ExportSchemeHelperTest {

    @Before
    public void load() {
        // Each test starts from an empty store, so the row counts asserted below count only what
        // the test itself saved.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
    }

    /**
     * Builds a page entry for one dimension whose number and name are both the given string.
     * Members keep the order they are passed in, and the read-back index checks rely on that.
     */
    static IPageDimensionEntry entry(long dimId, String dim, EmrDefaultDimMember... members) {
        DefaultPageDimensionEntry e = new DefaultPageDimensionEntry();
        e.setDimension(new DefaultDimension(dimId, dim, dim));
        for (EmrDefaultDimMember m : members) {
            e.addOneMember(m);
        }
        return e;
    }

    /** An export of scheme RS11: entities E01 and E02, FY2024 M_M01 CNY, template group TG1, one file per entity. */
    static ReportExportParamVO param() {
        ReportExportParamVO vo = new ReportExportParamVO();
        ExportContext ctx = new ExportContext();
        ctx.setModelId(1L);
        ctx.setRptSchemeId(611L);
        ctx.setExportSchemeNum("ES1");
        ctx.setFileFormat(FileFormatEnum.XLSX);
        ctx.setAmountUnitEnum(AmountUnitEnum.YUAN);
        ctx.setExportTypeEnum(ExportTypeEnum.REPORT);
        ctx.setNeedPackage(false);
        vo.setExportContext(ctx);
        vo.setExportSchemeName(new LocaleString("Monthly export"));
        vo.setAccessControlEnum(ExportSchemeAccessControlEnum.PUBLIC);
        // Two Entity members plus one each for Year, Period and Currency give the five member rows
        // counted after the save. The list is an ArrayList so a test can swap an entry later.
        vo.setPageDimensionEntries(new ArrayList<>(Arrays.asList(
                entry(101L, "Entity", new EmrDefaultDimMember(1003L, "Company 01", "E01", 10), new EmrDefaultDimMember(1004L, "Company 02", "E02", 10)),
                entry(104L, "Year", new EmrDefaultDimMember(4002L, "2024", "FY2024", 10)),
                entry(103L, "Period", new EmrDefaultDimMember(3003L, "January", "M_M01", 10)),
                entry(106L, "Currency", new EmrDefaultDimMember(6002L, "Yuan", "CNY", 10)))));
        ExportTemplateVO tpl = new ExportTemplateVO();
        tpl.setTemplateGroupId(951L);
        tpl.setCustomNum("TG1");
        tpl.setCustomName(new LocaleString("Finance"));
        vo.setExportTemplateList(new ArrayList<>(Collections.singletonList(tpl)));
        ExportFileSettingVO files = new ExportFileSettingVO();
        files.setGroupFile(new ArrayList<>(Collections.singletonList("Entity")));
        files.setGroupSheet(new ArrayList<>());
        // File names are built from the number property of the Entity member.
        files.setFileNameRule(new ArrayList<>(Collections.singletonList(new EmrPropertyEntry(1L, "Number", "number", "Entity", "number"))));
        files.setFileConnector(NameConnectorEnum.UNDERLINE);
        files.setSheetNameRule(new ArrayList<>());
        files.setSheetConnector(NameConnectorEnum.UNDERLINE);
        vo.setExportFileSettingVO(files);
        vo.setReportStatusEnums(new ArrayList<>(Arrays.asList(ReportStatusEnum.WEAVING, ReportStatusEnum.COMMIT)));
        return vo;
    }

    @Test
    public void saveLoadUpdateAndDeleteExportScheme() throws Exception {
        Class.forName(EmrMemberRefHelper.class.getName());
        ReportExportParamVO vo = param();
        // A null id saves a new scheme and returns its generated id.
        Long id = ExportSchemeHelper.saveReportExportScheme(vo, null, false);
        assertEquals(1, Store.rows("emr_export_scheme").size());
        assertEquals(5, Store.rows("emr_export_scheme_mems").size());

        // Reads the stored rows back into a fresh VO; the asserts below compare it field by field
        // with what param() put in.
        ReportExportParamVO back = ExportSchemeHelper.exportScheme2ReportExportParam(id);
        assertEquals("ES1", back.getExportContext().getExportSchemeNum());
        assertEquals(611L, back.getExportContext().getRptSchemeId());
        assertEquals(FileFormatEnum.XLSX, back.getExportContext().getFileFormat());
        assertEquals("Monthly export", back.getExportSchemeName().toString());
        assertEquals(Arrays.asList(ReportStatusEnum.WEAVING, ReportStatusEnum.COMMIT), back.getReportStatusEnums());
        assertEquals(Collections.singletonList("Entity"), back.getExportFileSettingVO().getGroupFile());
        assertEquals("number", back.getExportFileSettingVO().getFileNameRule().get(0).getNumber());
        assertEquals(951L, back.getExportTemplateList().get(0).getTemplateGroupId());
        List<IPageDimensionEntry> pages = back.getPageDimensionEntries();
        // Page entries come back in the order they were saved: Entity first, with E01 then E02.
        assertEquals(4, pages.size());
        assertEquals("Entity", pages.get(0).getDimension().getNumber());
        assertEquals("E02", pages.get(0).getMembers().get(1).getNumber());

        // After the save, member 1004 (E02) of dimension 101 is referenced under
        // REPORT_EXPORT_MEM, and the reference is described by the scheme number.
        Map<RefBizTypeEnum, List<RefBean>> refs = EmrMemberRefHelper.check(1L, 101L, Arrays.asList(1004L), false);
        assertEquals("ES1", refs.get(RefBizTypeEnum.REPORT_EXPORT_MEM).get(0).getNumber());

        // a scene update replaces the member rows
        back.getPageDimensionEntries().set(0, entry(101L, "Entity", new EmrDefaultDimMember(1003L, "Company 01", "E01", 10)));
        // Passing the existing id updates that scheme and returns the same id instead of creating
        // another.
        assertEquals(id, ExportSchemeHelper.saveReportExportScheme(back, id, false));
        // Entity now has one member, so 1+1+1+1 gives four rows: the five old rows were replaced,
        // not added to.
        assertEquals(4, Store.rows("emr_export_scheme_mems").size());
        // E02 was dropped in the update, so its reference is gone.
        assertTrue(EmrMemberRefHelper.check(1L, 101L, Arrays.asList(1004L), false).get(RefBizTypeEnum.REPORT_EXPORT_MEM) == null);

        // delScheme returns the number of schemes it removed, here 1.
        assertEquals(Integer.valueOf(1), ExportSchemeHelper.delScheme(id));
        assertTrue(Store.rows("emr_export_scheme").isEmpty());
        // The member rows go with the scheme, so even E01, which the update kept, is no longer
        // referenced.
        assertTrue(EmrMemberRefHelper.check(1L, 101L, Arrays.asList(1003L), false).get(RefBizTypeEnum.REPORT_EXPORT_MEM) == null);
    }

    /** Template page members whose business model is no longer in the model are still saved, with business model 0. */
    @Test
    public void templatePageMembersOfAMissingBusinessModelAreSaved() {
        ReportExportParamVO vo = param();
        // The cast is needed because entry returns the interface, while setBizModelNum is on the
        // default class.
        DefaultPageDimensionEntry page = (DefaultPageDimensionEntry) entry(103L, "Period", new EmrDefaultDimMember(3003L, "January", "M_M01", 10));
        // BM09 names a business model that the loaded model does not contain.
        page.setBizModelNum("BM09");
        vo.getExportTemplateList().get(0).setPageDimensionEntries(new ArrayList<>(Collections.singletonList(page)));
        ExportSchemeHelper.saveReportExportScheme(vo, null, false);
        List<Map<String, Object>> mems = Store.rows("emr_export_scheme_mems");
        // Five scheme page members plus the one template page member make six rows, and the
        // template's row is saved last.
        assertEquals(6, mems.size());
        // Its bizmodel column holds 0 because BM09 could not be resolved, and the save still goes
        // through.
        assertEquals(0L, ((Number) mems.get(5).get("bizmodel")).longValue());
    }
}

/*
 * Covers two paths of the report-section helper. Resolving display info for a scheme and template
 * takes record members from the scheme and adds only those template page dimensions the scheme
 * leaves unset. genProperties turns a ComponentSaveDTO into an emrReportSection JSON holding the
 * scheme, the template range and the report dimensions. Exporting from a JSON DTO writes a
 * workbook whose path comes back as the url. The test reads that file with POI to check the header
 * and the cube values.
 */
package kd.epm.emr.business.fidm;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.TreeSet;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.fidm.dto.FIDMReportExportDTO;
import kd.epm.emr.business.fidm.dto.RptSchemeDisplayInfo;
import kd.epm.emr.business.fidm.dto.TemplateDisplayInfo;
import kd.epm.emr.business.template.componentedit.ComponentSaveDTO;
import stubhost.Store;

public class FIDMReportSectionHelperTest {
    @Test
    public void schemeMembersWinOverTheTemplatesPageMembers() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        Store.load(Paths.get("src/test/resources/fidm/section.json"));
        // The arguments are model 1, report scheme 963 and template 901.
        FIDMReportExportDTO dto = FIDMReportSectionHelper.getTemplateFieldsDisplayInfo(1L, 963L, 901L);
        assertEquals("G01", dto.getRecordMemberMap().get(101L).get(0).getNumber());
        // Both the member (G01) and its range 50 come from the scheme's setting for dimension 101.
        assertEquals(Integer.valueOf(50), dto.getRecordMemberMap().get(101L).get(0).getRange());
        // the template's page dimensions the scheme does not set
        assertEquals(new TreeSet<>(java.util.Arrays.asList(105L, 106L)), new TreeSet<>(dto.getPageMemberMap().keySet()));

        // The DTO carries no members, so every dimension in the output must come from the stored
        // scheme and template.
        ComponentSaveDTO params = new ComponentSaveDTO();
        params.setModelId(1L);
        params.setNumber("SEC1");
        RptSchemeDisplayInfo scheme = new RptSchemeDisplayInfo();
        scheme.setId(963L);
        scheme.setNumber("RS63");
        // Only the scheme's id and number are set, and the number is echoed into rptScheme.number.
        params.setRptSchemeInfo(scheme);
        TemplateDisplayInfo template = new TemplateDisplayInfo();
        template.setId(901L);
        params.setTemplateInfo(template);
        // The range string is copied verbatim into template.range.
        params.setRange("A1:C3");
        JSONObject section = FIDMReportSectionHelper.genProperties(params, Collections.emptyList()).getJSONObject("emrReportSection");
        assertEquals("RS63", section.getJSONObject("rptScheme").getString("number"));
        assertEquals("A1:C3", section.getJSONObject("template").getString("range"));
        // Dimension ids become string keys ("104"), and member 4002 is read from the stored scheme
        // because the DTO supplied no members.
        assertEquals(4002L, section.getJSONObject("reportDims").getJSONObject("recordMemberMap").getJSONArray("104")
                .getJSONObject(0).getLongValue("id"));
    }

    @Test
    public void exportsTheReportOfTheSectionsMembersIntoAWorkbook() throws Exception {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        Store.load(Paths.get("src/test/resources/report/export.json"));
        // The DTO names scheme 601 and template 901 and limits dimension 101 to member 1003.
        String url = FIDMReportSectionHelper.exportReportByFIDMDTO(
                "{\"modelId\":1,\"rptSchemeId\":601,\"templateId\":901,\"recordMemberMap\":{\"101\":[{\"id\":1003}]}}");
        // Here the returned url is a local file path, so a FileInputStream opens it directly.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url))) {
            // report 701 (E01) with its cube values; GcExcel, unlicensed, adds its evaluation sheet
            XSSFSheet sheet = wb.getSheetAt(0);
            // The header pairs the dimension number with the member's name, separated by a colon.
            assertEquals("Entity:Company 01", sheet.getRow(0).getCell(0).getStringCellValue());
            // The cube values for the chosen entity land diagonally: 100 at row 1, column 1 and 40
            // at row 2, column 2.
            assertEquals(100.0, sheet.getRow(1).getCell(1).getNumericCellValue(), 0.0);
            assertEquals(40.0, sheet.getRow(2).getCell(2).getNumericCellValue(), 0.0);
        }
    }
}

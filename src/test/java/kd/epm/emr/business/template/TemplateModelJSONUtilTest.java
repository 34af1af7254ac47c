/*
 * Checks that a sheet manager survives a round trip through TemplateModelJSONUtil. Writing it to
 * JSON, parsing it and writing again must give the same text, and the parsed sheet and area must
 * keep their cell values and settings. The static sheetManager builder is also the shared fixture
 * for other tests, so changing its cells or area changes what those tests see. The second test
 * covers an area with no business model and a fixed sequence that has no numbering values.
 */
package kd.epm.emr.business.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.partition.RowColPartition;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.enums.SeqTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;

public class TemplateModelJSONUtilTest {

    /** A one-area sheet as the designer builds it: Account rows (one floating), Period columns, views, pages, cells. */
    public static SheetManager sheetManager() {
        SheetManager sm = new SheetManager();
        // Six rows by four columns; the cells hold one value of each type the JSON must carry:
        // String, BigDecimal, Date, Boolean and Calendar.
        Sheet sheet = new Sheet("Sheet1", 6, 4);
        sheet.getCell(0, 0).setValue("Revenue report");
        sheet.getCell(1, 1).setValue(new BigDecimal("12.5"));
        sheet.getCell(1, 2).setValue(new Date(1700000000000L));
        sheet.getCell(1, 3).setValue(Boolean.TRUE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(1710000000000L);
        // A Calendar is stored instead of a Date so the round trip can show that both its type and
        // its millis come back.
        sheet.getCell(2, 1).setValue(cal);
        sm.setSheet(sheet);

        DataAreaSetting area = new DataAreaSetting("area1");
        // B2:C3 covers zero-based rows 1-2 and columns 1-2, so B2's 12.5, C2's Date and B3's
        // Calendar lie inside the area and D2's Boolean lies outside it.
        area.setAreaRange("B2:C3");
        area.setBizModelNum("BM01");
        area.setRowdims(Collections.singletonList("Account"));
        area.setColdims(Collections.singletonList("Period"));
        // Account rows and Period columns each get one header with one member, A01 and M_M01; the
        // header helper sets each member's view number to the dimension name plus _V.
        area.setRowHeaders(Collections.singletonList(header("Account", 102L, new EmrDefaultDimMember(2002L, "Revenue", "A01"), false)));
        area.setColHeaders(Collections.singletonList(header("Period", 103L, new EmrDefaultDimMember(3003L, "January", "M_M01"), false)));

        // Scenario is fixed for the whole area as a viewpoint: member Actual with view number
        // Scenario_V.
        DefaultViewPointDimensionEntry view = new DefaultViewPointDimensionEntry();
        view.setDimension(new DefaultDimension(105L, "Scenario", "Scenario"));
        EmrDefaultDimMember actual = new EmrDefaultDimMember(5002L, "Actual", "Actual");
        actual.setViewNumber("Scenario_V");
        view.setMember(actual);
        area.addAreaViewpointmembentry(view);

        // Entity is a page dimension whose member G01 carries the RangeEnum.ALL scope index, which
        // the round trip checks.
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(101L, "Entity", "Entity"));
        page.setMembers(Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", RangeEnum.ALL.getIndex())));
        area.addPagemembentry(page);

        // The float runs from offset 1 to offset 1 within the area, which is its second row, and
        // its partition holds one floating Entity scope on G01.
        DataAreaSetting.FloatInfo fi = new DataAreaSetting.FloatInfo();
        fi.setRow_offset(1);
        fi.setRowEnd_offset(1);
        RowColPartition pt = new RowColPartition();
        ScopeInfo scope = new ScopeInfo();
        DefaultRowColDimensionEntry rc = new DefaultRowColDimensionEntry();
        rc.setDimension(new DefaultDimension(101L, "Entity", "Entity"));
        rc.setMembers(Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", RangeEnum.ALL.getIndex())));
        scope.setRowColDimensionEntry(rc);
        scope.setFloat(true);
        pt.addOneRowColScopeInfo(scope);
        fi.setPartition(pt);
        // The flag passed here is the same true that getFloatInfos(true) uses to read the floats
        // back.
        area.setFloatInfos(Collections.singletonList(fi), true);

        // A vertical RECOUNT sequence over A2:A3, beside the area, numbering from 1 with the
        // prefix No.
        SequenceInfo seq = new SequenceInfo("A2:A3", SeqTypeEnum.RECOUNT);
        seq.setSeqArea("A2:A3");
        seq.setInitvalue(1);
        seq.setPrefix("No.");
        seq.setDirect(SequenceInfo.DIRECT_V);
        area.setSequenceInfos(Collections.singletonList(seq));
        sm.addAreaRange(area);
        return sm;
    }

    /**
     * Builds a header for dim holding one HeaderObject of type 1, whose scope lists the given
     * member; setting the view number here also changes the caller's member object.
     */
    private static HeaderInfo header(String dim, Long dimId, EmrDefaultDimMember member, boolean isFloat) {
        HeaderInfo h = new HeaderInfo("Dimension", dim);
        HeaderObject ho = new HeaderObject(isFloat, member.getNumber(), dim + "_V");
        ho.setType("1");
        ScopeInfo si = new ScopeInfo();
        DefaultRowColDimensionEntry rc = new DefaultRowColDimensionEntry();
        rc.setDimension(new DefaultDimension(dimId, dim, dim));
        member.setViewNumber(dim + "_V");
        rc.setMembers(Collections.singletonList(member));
        si.setRowColDimensionEntry(rc);
        ho.setScopeInfo(si);
        h.setHeaderObjects(Collections.<IHeaderObject>singletonList(ho));
        return h;
    }

    @Test
    public void sheetManagerIsWrittenAndReadBackEqual() {
        // The expected text is written with false as the second argument, while the text that gets
        // parsed uses the one-argument form; equality shows that both parse to the same model.
        String json = TemplateModelJSONUtil.toJsonSheetManager(sheetManager(), false);
        ISheetManager back = TemplateModelJSONUtil.parseSheetManager(TemplateModelJSONUtil.toJsonSheetManager(sheetManager()));
        assertEquals(json, TemplateModelJSONUtil.toJsonSheetManager(back, false));

        assertEquals("Revenue report", back.getSheet().getCell(0, 0).getValue());
        // BigDecimal is compared with compareTo, so a change of scale during parsing would not
        // fail the test.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) back.getSheet().getCell(1, 1).getValue()));
        assertEquals(new Date(1700000000000L), back.getSheet().getCell(1, 2).getValue());
        assertEquals(Boolean.TRUE, back.getSheet().getCell(1, 3).getValue());
        // The Calendar comes back as a Calendar holding the same instant.
        assertEquals(1710000000000L, ((Calendar) back.getSheet().getCell(2, 1).getValue()).getTimeInMillis());
        IDataAreaSetting area = back.getAreaRanges().get(0);
        assertEquals("BM01", area.getBizModelNum());
        assertEquals("A01", area.getRowHeaders().get(0).getHeaderObjects().get(0).getNumber());
        assertEquals("Actual", area.getAreaViewpointmembentry().get(0).getMember().getNumber());
        assertEquals(RangeEnum.ALL.getIndex(), area.getPagemembentry().get(0).getMembers().get(0).getScope());
        assertTrue(area.getFloatInfos(true).get(0).getPartition().getRowColScopeInfos().get(0).isFloat());
        assertEquals("No.", area.getSequenceInfos().get(0).getPrefix());
    }

    @Test
    public void areaWithoutBizModelAndEmptyFixedSequenceComeBack() {
        // A 4 x 6 sheet with no cell values and one area that has no business model, headers,
        // views, pages or floats.
        SheetManager sm = new SheetManager();
        sm.setSheet(new Sheet("Sheet2", 4, 6));
        DataAreaSetting area = new DataAreaSetting("area2");
        area.setAreaRange("E2:E3");
        // A FIX sequence with no start value, prefix or direction must still round-trip and keep
        // its type.
        SequenceInfo fixed = new SequenceInfo("D2:D3", SeqTypeEnum.FIX);
        fixed.setSeqArea("D2:D3");
        area.setSequenceInfos(Collections.singletonList(fixed));
        sm.addAreaRange(area);
        String json = TemplateModelJSONUtil.toJsonSheetManager(sm, false);
        ISheetManager back = TemplateModelJSONUtil.parseSheetManager(json);
        // The absent business model is still null after parsing, and writing again gives the same
        // JSON.
        assertNull(back.getAreaRanges().get(0).getBizModelNum());
        assertEquals(SeqTypeEnum.FIX, back.getAreaRanges().get(0).getSequenceInfos().get(0).getTypeEnum());
        assertEquals(json, TemplateModelJSONUtil.toJsonSheetManager(back, false));
    }
}

/*
 * Tests of the spread analysis sheet: query, header layout, cell filling, expanding and folding
 * members, paging children and changing the data unit. They cover cube business model 404 and
 * relation business model 402. The test plays the form plug-in, laying selected members out as
 * header objects on an AnalysisSheet before the helpers fill it. Client calls go through a shared
 * RecordingClientViewProxy, and Host keeps the calls so assertions can read them back. Fixtures
 * from model.json, adanalytics/md.json and analysis/notes.json are reloaded for every scheme the
 * tests build.
 */
package kd.epm.emr.business.adanalytics.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.analysis.MDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadExpandHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.model.bean.MemberBean;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingClientViewProxy;
import stubhost.op.RecordingFormView;

/** Spread v1: the form plug-in (absent) is played by the test: it lays the selected members out as headers. */
public class MemberAnalysisServiceTest {

    private static AdanalyticsSavaDto newDto(long bizModelId) {
        // Reloading the Store here gives each test its own fixture state, since there is no
        // @Before in this class.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        Store.load(Paths.get("src/test/resources/analysis/notes.json"));
        AdanalyticsSavaDto dto = new AdanalyticsSavaDto();
        HeadAreaDto head = new HeadAreaDto();
        head.setModelId(1L);
        head.setBizModelId(bizModelId);
        dto.setHeadAreaDto(head);
        // The bare head (model 1 and a business model) is turned into a complete default scheme by
        // the same repair used for saved schemes.
        return AdanalyticsHelper.getValidSaveDto(dto);
    }

    /** As the plug-in (cube model): every combination of the selected members, one header object per row (column). */
    @SuppressWarnings("unchecked")
    private static void layOut(SpreadInput in, boolean isRow, Map<Long, List<EmrDefaultDimMember>> selected) {
        MemberAnalysisService service = in.getService();
        // One member list per selected dimension; their sizes multiply into the number of header
        // lines, e.g. 3 accounts by 1 entity gives 3.
        List<MemberBean>[] members = new List[selected.size()];
        int i = 0;
        int total = 1;
        for (Map.Entry<Long, List<EmrDefaultDimMember>> e : selected.entrySet()) {
            members[i] = new ArrayList<>(SpreadDimMemberHelper.getDimMembers(1L, e.getKey(), e.getValue(), true).values());
            total *= members[i++].size();
        }
        Header header = in.getSheet().getHeader(isRow);
        List<String> dims = service.getRowOrColDims(isRow);
        header.setDimNums(dims);
        // Headers on one axis start after the corner taken by the other axis' header, e.g. with
        // one column dimension the row header starts at row 1.
        int start = service.getRowOrColDims(!isRow).size();
        for (int n = 0; n < total; n++) {
            // Passing true creates the header object at that position.
            HeadObject ho = header.get(start + n, true);
            for (int d = 0; d < dims.size(); d++) {
                // getCurIndex maps combination n to the member of dimension d, so together the
                // lines enumerate every combination once.
                ho.addMember(dims.get(d), MutilHeadVoHelper.getHeadVo(members[d].get(MutilHeadVoHelper.getCurIndex(n, total, d, members))));
            }
        }
    }

    /**
     * Shared by all tests; the calls it receives are read back through Host.records().
     */
    private static final RecordingClientViewProxy proxy = new RecordingClientViewProxy();

    private static SpreadInput newInput(AdanalyticsSavaDto dto) {
        SpreadInput in = new SpreadInput();
        in.setService(new MemberAnalysisService(dto));
        in.setSheet(new AnalysisSheet("a"));
        in.setInvoker(new SpreadEasyInvoker(proxy, "spread"));
        return in;
    }

    /** The cell values sent to the client since the records were cleared. */
    private static String sent() {
        // Only meaningful after Host.clearRecords(), since records accumulate across calls and
        // tests.
        return Host.records().toString();
    }

    /** As the plug-in (relation model): the member combinations found by RDFilterDataParamHelper; the measure under the Metric field. */
    private static void layOut(SpreadInput in, boolean isRow, List<List<CellMember>> combinations) {
        MemberAnalysisService service = in.getService();
        // When the measure sits on the other axis, that axis has an extra metric line, so this
        // axis starts one position further.
        layOut(in, isRow, combinations, service.getRowOrColDims(!isRow).size() + (isRow == service.measureInCol() ? 1 : 0));
    }

    private static void layOut(SpreadInput in, boolean isRow, List<List<CellMember>> combinations, int start) {
        MemberAnalysisService service = in.getService();
        List<String> fields = service.getRowOrColDims(isRow);
        // The axis that carries the measure gets the metric field as an extra header dimension.
        if (isRow != service.measureInCol()) {
            fields.add(RDQADataQueryHelper.getMetricFieldNumber());
        }
        Header header = in.getSheet().getHeader(isRow);
        header.setDimNums(fields);
        for (int n = 0; n < combinations.size(); n++) {
            HeadObject ho = header.get(start + n, true);
            for (CellMember m : combinations.get(n)) {
                // Measure members are filed under the metric field number, all others under their
                // own field.
                ho.addMember(m.isMetric() ? RDQADataQueryHelper.getMetricFieldNumber() : m.getFieldNumber(), RelationHeadVoHelper.getRDHeaderVo(m));
            }
        }
    }

    @Test
    public void cubeAnalysisIsLaidOutAndFilled() {
        AdanalyticsSavaDto dto = newDto(404L);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getColMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", 50)));
        mp.getRowMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2001L, "Account", "Account", 40)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));
        // Unit 3 makes the sheet show values in thousands, which fixes the expected 0.17 for a
        // stored 170.
        dto.getHeadAreaDto().setUnit(3);

        SpreadInput in = newInput(dto);
        AnalysisDataResult result = MDQADataQueryHelper.queryData(in.getService());
        // The fixture holds four records for this selection; only Account, Entity and the amount
        // are selected.
        assertEquals(Arrays.asList("Account", "Entity", "FMONEY"), result.getSelectFields());
        assertEquals(4, result.getRows().size());
        layOut(in, true, mp.getRowMap());
        layOut(in, false, mp.getColMap());
        // Cleared so that sent() shows only the header values written next.
        Host.clearRecords();
        SpreadStyleHelper.setRowColHeaderValue(in.getSheet(), null, "2", proxy, "spread", false);
        // Rows 1 to 3 carry the accounts and row 0 the entities; the expandable group shows a "+"
        // before its name.
        assertTrue(sent().contains("updataValue[[{r=1, c=0, v=Revenue}, {r=2, c=0, v=Cost}, {r=3, c=0, v=No account}, "
                + "{r=0, c=1, v=+  Group 01}, {r=0, c=2, v=Company 01}, {r=0, c=3, v=Company 02}]]"));
        // shown in thousands, kept as they are in the sheet
        assertEquals("[{r=1, c=1, v=0.17}, {r=1, c=2, v=0.1}, {r=1, c=3, v=0.07}, {r=2, c=2, v=0.04}]",
                MDQADataQueryHelper.updateCellValues(in, result, null, false, true).toString());
        // The cell keeps the raw 170 while the client receives the scaled 0.17, so a later unit
        // change can rescale from the raw value.
        assertEquals("170", String.valueOf(in.getSheet().getCell(1, 1).getValue()));
        Host.clearRecords();
        SpreadStyleHelper.hideContextMenu(proxy, "spread");
        SpreadStyleHelper.setTableHeadStyle(in.getInvoker(), in.getSheet(), true);
        in.getInvoker().startToInvoke();
        // header bands: one column-header row over the 4 columns, the row header below it
        assertTrue(sent().contains("hideContextMenuItems[[{name=insertCopiedCells, ishide=true}"));
        // One column-header band one row high across all four columns, and a row-header band of
        // three rows under it.
        assertTrue(sent().contains("range=[{r=0, c=0, rc=1, cc=4}]") && sent().contains("range=[{r=1, c=0, rc=3, cc=1}]"));
        Host.clearRecords();
        // Unit 4 is ten times unit 3 here: the button label changes and every value shifts one
        // more place, 170 becoming 0.017.
        SpreadStyleHelper.changeDataUnit(new RecordingFormView(), 4, in.getSheet(), true, in.getInvoker());
        assertTrue(Host.records().toString().contains("btn_dataunit {text={zh_CN=万元}}"));
        assertTrue(sent().contains("{r=1, c=1, v=0.017}, {r=1, c=2, v=0.01}, {r=1, c=3, v=0.007}, {r=2, c=2, v=0.004}"));
    }

    /** As the plug-in on a click on "+ member" in row r (the only row dimension, Entity): children rows inserted below it and filled. */
    private static String expandRow(SpreadInput in, MuiltModelParam mp, int r) {
        AnalysisSheet sheet = in.getSheet();
        Header rows = sheet.getRowHeader();
        // The member of the clicked row is the parent the new rows hang under.
        MutilHeadVo parent = MutilHeadVoHelper.getMember(rows.get(r, false), "Entity", false);
        List<MemberBean> children = SpreadDimMemberHelper.converToMemberBeans(HeadExpandHelper.getChildMemsBySelect(in, r, 0, false))[0];
        for (int k = 0; k < children.size(); k++) {
            // One header slot is inserted below row r per child, before the client is asked for
            // the same number of empty rows.
            sheet.dealHeader(r + 1, true, true);
        }
        SpreadStyleHelper.insertSpaceRowOrCol(proxy, "spread", children.size(), r, 0, sheet, true, true);
        for (int k = 0; k < children.size(); k++) {
            MutilHeadVo vo = MutilHeadVoHelper.getHeadVo(children.get(k));
            // The parent's cell flag links each child to its parent, which the fold relies on to
            // count and remove the rows.
            vo.setParentCellFlag(parent.getCellFlag());
            rows.get(r + 1 + k, false).addMember("Entity", vo);
        }
        // Raises the open count of the parent and, as the later assertion shows, of its own
        // ancestors too.
        HeadExpandHelper.updateParenOpenRowCount(rows, parent, children.size(), true, r);
        return fillRows(in, mp, r, children);
    }

    /** As the plug-in: header values and cell values of the given children, shown in the rows after row r. */
    private static String fillRows(SpreadInput in, MuiltModelParam mp, int r, List<MemberBean> children) {
        // Writes the header values of the new rows r+1 to r+n only, leaving the rest of the sheet
        // as it was.
        SpreadStyleHelper.setRowOrColHeaderValue(in.getInvoker(), in.getSheet(), r + 1, r + children.size(), "1", true, false);
        Map<String, Set<String>> rowFilter = new HashMap<>();
        // The query is restricted to the children just inserted, so only their rows get values.
        rowFilter.put("Entity", children.stream().map(MemberBean::getNumber).collect(Collectors.toSet()));
        AnalysisDataResult childData = MDQADataQueryHelper.queryData(in.getService(), rowFilter,
                MDAnalysisServiceHelper.getSdmRowColMap(1L, mp, false));
        // The window limits the value update to the inserted rows.
        RangeWindow window = AnalysisSheetHelper.createRangeWindowForExpand(in.getSheet(), r, 0, true, children.size(), null);
        return MDQADataQueryHelper.updateCellValues(in, childData, window, false, true).toString();
    }

    private static String column(AnalysisSheet sheet, int c) {
        List<Object> values = new ArrayList<>();
        // Starts at row 1 to skip the column-header row.
        for (int r = 1; r < sheet.getMaxRowCount(); r++) {
            values.add(sheet.getCell(r, c).getValue());
        }
        return values.toString();
    }

    @Test
    public void rowMemberExpandsAndFoldsBack() {
        AdanalyticsSavaDto dto = newDto(404L);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getRowMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1001L, "Entity", "Entity", 10)));
        mp.getColMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2002L, "Revenue", "A01", 10)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));
        SpreadInput in = newInput(dto);
        layOut(in, true, mp.getRowMap());
        layOut(in, false, mp.getColMap());
        SpreadStyleHelper.setRowColHeaderValue(in.getSheet(), null, "2", proxy, "spread", false);
        // The root member Entity has no records of its own, so nothing is filled at first.
        assertEquals("[]", MDQADataQueryHelper.updateCellValues(in, MDQADataQueryHelper.queryData(in.getService()), null, false, true).toString());

        // click on "+ Entity" (row 1), then on "+ G01" (row 2)
        assertEquals("[{r=2, c=1, v=170}]", expandRow(in, mp, 1));
        // Row 2 is G01; its children E01 and E02 carry 100 and 70, which make up the 170 above.
        assertEquals("[{r=3, c=1, v=100}, {r=4, c=1, v=70}]", expandRow(in, mp, 2));
        AnalysisSheet sheet = in.getSheet();
        assertEquals("[+  Entity, +  G01, E01, E02, +  G02, EntityNone]", column(sheet, 0));
        assertEquals("[null, 170, 100, 70, null, null]", column(sheet, 1));
        // the grandchildren count for the root too: folding it removes all five rows
        MutilHeadVo root = MutilHeadVoHelper.getMember(sheet.getRowHeader().get(1, false), "Entity", false);
        // Three children plus G01's two grandchildren give 5.
        assertEquals(5, root.getOpenCount());
        // Folding returns the number of rows removed, all five of them.
        assertEquals(5, SpreadStyleHelper.packUpRowOrCol(in.getInvoker(), root, 1, 0, sheet, true));
        assertEquals("[+  Entity]", column(sheet, 0));
    }

    /**
     * A double click pages the children by 1,000,000 cells: on a sheet 500,001 columns wide that is one child a
     * click, followed by a "more" row. The extra columns are header objects without members, as Header.get makes them.
     */
    @Test
    public void doubleClickPagesChildrenBehindAMoreRow() {
        AdanalyticsSavaDto dto = newDto(404L);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getRowMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", 10)));
        mp.getColMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2002L, "Revenue", "A01", 10)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));
        SpreadInput in = newInput(dto);
        layOut(in, true, mp.getRowMap());
        layOut(in, false, mp.getColMap());
        SpreadStyleHelper.setRowColHeaderValue(in.getSheet(), null, "2", proxy, "spread", false);
        AnalysisSheet sheet = in.getSheet();
        // Creating the header object at index 500000 widens the sheet to 500,001 columns without
        // adding members.
        sheet.getColHeader().get(500000, true);
        Header rows = sheet.getRowHeader();
        MutilHeadVo g01 = MutilHeadVoHelper.getMember(rows.get(1, false), "Entity", false);

        // first page: E01, then the "more" row under it
        List<MemberBean> page = SpreadDimMemberHelper.converToMemberBeans(HeadExpandHelper.getChildMemsBySelect(in, 1, 0, true))[0];
        assertEquals("[E01]", page.stream().map(MemberBean::getNumber).collect(Collectors.toList()).toString());
        // Two slots are inserted: one for E01 and one for the "more" row.
        sheet.dealHeader(2, true, true);
        sheet.dealHeader(2, true, true);
        SpreadStyleHelper.insertSpaceRowOrCol(proxy, "spread", 2, 1, 0, sheet, true, true);
        MutilHeadVo e01 = MutilHeadVoHelper.getHeadVo(page.get(0));
        e01.setParentCellFlag(g01.getCellFlag());
        rows.get(2, false).addMember("Entity", e01);
        // Marks the row after the page as the "more" row, which still links to G01 as its parent.
        MDQADataQueryHelper.fillMoreCell(sheet, true, 2, 1, 0, in.getInvoker());
        assertEquals("[{r=2, c=1, v=100}]", fillRows(in, mp, 1, page));
        assertEquals("[+  Group 01, E01, +  更多]", column(sheet, 0));
        // E01 and the "more" row both count as open under G01.
        assertEquals(2, g01.getOpenCount());
        MutilHeadVo more = MutilHeadVoHelper.getMember(rows.get(3, false), "Entity", false);
        assertEquals(g01.getCellFlag(), more.getParentCellFlag());

        // a double click on "more": the last page, E02, takes the "more" row's place
        page = SpreadDimMemberHelper.converToMemberBeans(HeadExpandHelper.getChildMemsBySelect(in, 3, 0, true))[0];
        assertEquals("[E02]", page.stream().map(MemberBean::getNumber).collect(Collectors.toList()).toString());
        // The paging call has already counted the new child, so G01's count reads 3 before the
        // "more" row is replaced.
        assertEquals(3, g01.getOpenCount());
        MutilHeadVo e02 = MutilHeadVoHelper.getHeadVo(page.get(0));
        e02.setParentCellFlag(g01.getCellFlag());
        rows.get(3, false).addMember("Entity", e02);
        // Passing false takes the replaced "more" row back out of the count, leaving 2 rows for
        // the fold to remove.
        HeadExpandHelper.updateParenOpenRowCount(rows, more, 1, false, 3);
        // fillRows starts after row 2, so only row 3, now E02, is filled.
        assertEquals("[{r=3, c=1, v=70}]", fillRows(in, mp, 2, page));
        assertEquals("[+  Group 01, E01, E02]", column(sheet, 0));
        assertEquals("[null, 100, 70]", column(sheet, 1));
        assertEquals(2, SpreadStyleHelper.packUpRowOrCol(in.getInvoker(), g01, 1, 0, sheet, true));
        assertEquals("[+  Group 01]", column(sheet, 0));
    }

    /** BM02: rows Entity (the given members), page Scenario Actual, remark hidden, measure amount in the columns. */
    private static AdanalyticsSavaDto relationDto(EmrDefaultDimMember... rows) {
        AdanalyticsSavaDto dto = newDto(402L);
        RelationModelParam rp = dto.getRightAreaDto().getRelationModelParam();
        // Cleared first so the scheme keeps only field 502 hidden, with an empty selection.
        rp.getHideMap().clear();
        rp.getRowMap().put(101L, new RelationModelParam.SelectedItem(Arrays.asList(rows)));
        rp.getPageMap().put(105L, new RelationModelParam.SelectedItem(Arrays.asList(new EmrDefaultDimMember(5002L, "Actual", "Actual", 10))));
        rp.getHideMap().put(502L, new RelationModelParam.SelectedItem());
        rp.setValList(Arrays.asList(503L));
        return dto;
    }

    @Test
    public void relationAnalysisIsLaidOutAndFilled() {
        AdanalyticsSavaDto dto = relationDto(new EmrDefaultDimMember(1002L, "Group 01", "G01", 50));
        SpreadInput in = newInput(dto);
        MemberAnalysisService service = in.getService();
        AnalysisDataResult result = RDQADataQueryHelper.queryData(service);
        // The fixture holds two records under G01's children: E01 with 5 and E02 with 8.
        assertEquals("[[E01, 5], [E02, 8]]", result.getRows().stream().map(r -> r.getValueList()).collect(Collectors.toList()).toString());
        // Derives the row and column member combinations that actually have data from the query
        // result.
        RDFilterDataParam p = RDFilterDataParamHelper.firstFilterRCMember(service, result);
        layOut(in, true, p.getRowSingleMembers());
        layOut(in, false, p.getColSingleMembers());
        SpreadStyleHelper.setRowColHeaderValue(in.getSheet(), null, "1", proxy, "spread", true);
        assertEquals("[{r=1, c=1, v=5}, {r=2, c=1, v=8}]", RDQADataQueryHelper.updateCellValues(in, result, false, true).toString());
        // The row headers show the children found under G01, not G01 itself, and the measure
        // header shows Amount.
        assertEquals("E01|E02|Amount", in.getSheet().getCell(1, 0).getValue() + "|" + in.getSheet().getCell(2, 0).getValue()
                + "|" + in.getSheet().getCell(0, 1).getValue());
        // a row member that is not there
        MemberAnalysisService bad = new MemberAnalysisService(relationDto(new EmrDefaultDimMember(1999L, "Nope", "Nope", 10)));
        try {
            RDFilterDataParamHelper.firstFilterRCMember(bad, RDQADataQueryHelper.queryData(bad));
            fail();
        } catch (KDBizException e) {
            assertEquals("关系字段“Entity”没有有效的成员数据，请检查当前用户的成员数据权限。", e.getMessage());
        }
    }

    @Test
    public void relationRowMemberExpandsToItsChildren() {
        // E01 is also selected on its own: after G01 is expanded it is shown twice, with its own value each time
        AdanalyticsSavaDto dto = relationDto(new EmrDefaultDimMember(1002L, "Group 01", "G01", 10),
                new EmrDefaultDimMember(1003L, "Company 01", "E01", 10));
        RelationModelParam rp = dto.getRightAreaDto().getRelationModelParam();
        // Moving Scenario to the columns gives the column header two lines, Actual over Amount, so
        // the row header starts at row 2.
        rp.getColMap().put(105L, rp.getPageMap().remove(105L));
        // With this flag members without data are kept as rows, which is why G01 appears in row 2.
        dto.getHeadAreaDto().setFilterNodataMember(true);
        SpreadInput in = newInput(dto);
        MemberAnalysisService service = in.getService();
        AnalysisDataResult result = RDQADataQueryHelper.queryData(service);
        RDFilterDataParam p = RDFilterDataParamHelper.firstFilterRCMember(service, result);
        // The expansion below reads the earlier combinations from the service, so they must be
        // stored first.
        service.setRdFilterDataParam(p);
        layOut(in, true, p.getRowSingleMembers());
        layOut(in, false, p.getColSingleMembers());
        SpreadStyleHelper.setRowColHeaderValue(in.getSheet(), null, "1", proxy, "spread", true);
        // G01 has no records of its own: kept (no-data members are loaded), no value
        assertEquals("[{r=3, c=1, v=5}]", RDQADataQueryHelper.updateCellValues(in, result, false, true).toString());
        // Row 2 is G01; its children are looked up for a single click.
        List<CellMember>[] childs = HeadExpandHelper.getChildMemsBySelect(in, 2, 0, false);
        RDFilterDataParam ex = RDFilterDataParamHelper.expandRCMember(in, 2, 0, true, childs);
        // its two children go into rows 3 and 4, under the clicked row
        assertEquals(2, ex.getRowSingleMembers().size());
        // The two children belong directly under the clicked row, rows 3 and 4.
        assertEquals("3-4", ex.getUpdateRange().getTopRow() + "-" + ex.getUpdateRange().getBottomRow());
        AnalysisSheet sheet = in.getSheet();
        sheet.dealHeader(3, true, true);
        sheet.dealHeader(3, true, true);
        SpreadStyleHelper.insertSpaceRowOrCol(proxy, "spread", 2, 2, 0, sheet, true, true);
        // Starts at 3 explicitly, since the offset derived from the axes would point at the top of
        // the row header instead.
        layOut(in, true, ex.getRowSingleMembers(), 3);
        SpreadStyleHelper.setRowOrColHeaderValue(in.getInvoker(), sheet, 3, 4, "1", true, true);
        // the expansion's rows together with the earlier ones: E01's records counted once
        assertEquals("[{r=3, c=1, v=5}, {r=4, c=1, v=8}, {r=5, c=1, v=5}]",
                RDQADataQueryHelper.updateCellValues(in, ex.getRowResult(), false, true).toString());
        assertEquals("+  G01|E01|E02|E01|Actual|Amount", sheet.getCell(2, 0).getValue() + "|" + sheet.getCell(3, 0).getValue() + "|"
                + sheet.getCell(4, 0).getValue() + "|" + sheet.getCell(5, 0).getValue() + "|" + sheet.getCell(0, 1).getValue()
                + "|" + sheet.getCell(1, 1).getValue());
        // group nodes: the parent expandable (type 1), the children leaves (type 0)
        Host.clearRecords();
        // Rows 2 to 4 form one group: the parent marked as expandable and its children as leaves.
        SpreadStyleHelper.setGroupColNodes(proxy, "spread", sheet, true, 2, 4);
        assertTrue(sent().contains("setGroupColNode[[{r=2, c=0, type=1, level=0, vAlign=0, radix=0, spaceRight=0, isVertical=false}, "
                + "{r=3, c=0, type=0,"));
    }
}

/*
 * Checks the table-area pipeline of the analysis spread end to end. A save DTO is built from the
 * stored model, and members are placed on rows, columns and page. A running param is set up over a
 * map-backed page cache, and a result helper picks the row and column members. buildRowColHeader
 * writes the headers into an AnalysisSheet, and updateCellValues fills the data cells and returns
 * them as r/c/v maps. Headers must be on the sheet before values are filled. Later pages and
 * expansions reuse the same TableInput, so they land below what is already written.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import stubhost.Store;
import stubhost.op.MapPageCache;
import stubhost.op.RecordingClientViewProxy;

public class TableAreaHelperTest {
    /**
     * Turns each header line of CellMember into its field values so assertions compare plain
     * lists; a column of Group 01 with its measure becomes ["Group 01", "FMONEY"].
     */
    private static List<List<Object>> values(List<List<CellMember>> members) {
        return members.stream().map(l -> l.stream().map(m -> m.getFieldVal()).collect(Collectors.toList())).collect(Collectors.toList());
    }

    /**
     * Clears the Store and reloads the shared model and analysis metadata, so every test starts
     * from the same data whatever the run order. The right area's MuiltModelParam that the tests
     * fill comes from getValidSaveDto, not from the bare DTO. With pageSize 0 the tests see every
     * row on one page and no "more" row.
     */
    private static AdanalyticsSavaDto newDto(int pageSize) {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        AdanalyticsSavaDto dto = new AdanalyticsSavaDto();
        HeadAreaDto head = new HeadAreaDto();
        head.setModelId(1L);
        head.setBizModelId(404L);
        head.setPageSize(pageSize);
        dto.setHeadAreaDto(head);
        return AdanalyticsHelper.getValidSaveDto(dto);
    }

    @Test
    public void tableOfDataMembersIsBuiltAndFilled() {
        AdanalyticsSavaDto dto = newDto(0);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        // Dimension 101 goes on the columns, 102 on the rows and 103 is the page filter. Each list
        // holds one starting member, and the result helper turns it into the members shown.
        mp.getColMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", 50)));
        mp.getRowMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2001L, "Account", "Account", 40)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));

        // The MapPageCache is the store the running param keeps page info in;
        // expandedChildrenArePaged reads it back through TablePageCacheHelper.
        TableRunningParam param = TableRunningParamHelper.initTableRunningParam(dto, new MapPageCache());
        // TableResultForValiadHelper keeps only members that have data, unlike
        // TableResultForMemberHelper used further down.
        TableAreaResult result = TableResultForValiadHelper.getTableRowColResult(param);
        // rows and columns are the members that have data (AccountNone has none); the measure follows each column
        assertEquals(Arrays.asList(Arrays.<Object>asList("Revenue"), Arrays.<Object>asList("Cost")), values(result.getRowSingleMembers()));
        assertEquals(Arrays.<Object>asList("Group 01", "FMONEY"), values(result.getColSingleMembers()).get(0));
        // Three columns come back, Group 01 first, each carrying the measure as its second value.
        assertEquals(3, result.getColSingleMembers().size());
        TableInput input = new TableInput();
        input.setRunningParam(param);
        input.setSheet(new AnalysisSheet("t"));
        RecordingClientViewProxy proxy = new RecordingClientViewProxy();
        input.setInvoker(new SpreadEasyInvoker(proxy, "spread"));
        // Row headers start at the range window's top row and column headers at its left column;
        // the third argument tells rows (true) from columns (false).
        TableAreaHelper.buildRowColHeader(input, result.getRowSingleMembers(), true, result.getRangeWindow().getTopRow(), true);
        TableAreaHelper.buildRowColHeader(input, result.getColSingleMembers(), false, result.getRangeWindow().getLeftCol(), true);
        List<Map<String, Object>> cells = TableAreaHelper.updateCellValues(input, result);
        // Row 2 is Revenue: its 170 in the Group 01 column is the 100 and 70 in columns 2 and 3.
        // Cost on row 3 has a value only in column 2. Only these four cells are returned.
        assertEquals("[{r=2, c=1, v=170}, {r=2, c=2, v=100}, {r=2, c=3, v=70}, {r=3, c=2, v=40}]", cells.toString());
        // updateCellValues also writes into the sheet, so the value can be read back from cell (3,
        // 2).
        assertEquals("40", String.valueOf(input.getSheet().getCell(3, 2).getValue()));
        // dispose is called on the input only after all values have been read.
        TableRunningParamHelper.dispose(input);
    }

    @Test
    public void nextPageContinuesBelowTheFirst() {
        AdanalyticsSavaDto dto = newDto(1);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getColMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1003L, "Company 01", "E01", 10)));
        mp.getRowMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2001L, "Account", "Account", 40)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));

        TableRunningParam param = TableRunningParamHelper.initTableRunningParam(dto, new MapPageCache());
        TableAreaResult first = TableResultForValiadHelper.getTableRowColResult(param);
        // one data row per page, then the "more" row
        assertEquals("[[Revenue], [更多]]", values(first.getRowSingleMembers()).toString());
        TableInput input = new TableInput();
        input.setRunningParam(param);
        input.setSheet(new AnalysisSheet("t"));
        input.setInvoker(new SpreadEasyInvoker(new RecordingClientViewProxy(), "spread"));
        TableAreaHelper.buildRowColHeader(input, first.getRowSingleMembers(), true, first.getRangeWindow().getTopRow(), true);
        TableAreaHelper.buildRowColHeader(input, first.getColSingleMembers(), false, first.getRangeWindow().getLeftCol(), true);
        // Only the Revenue row is on this page: 100 under Company 01 at row 2, column 1.
        assertEquals("[{r=2, c=1, v=100}]", TableAreaHelper.updateCellValues(input, first).toString());
        // The next page is computed from the first result's page info and the same input, so it
        // carries on after Revenue.
        TableAreaResult next = TableResultForValiadHelper.getTableRowColResultForNextPage(input, first.getPageInfo());
        assertEquals("[[Cost]]", values(next.getRowSingleMembers()).toString());
        // Cost is the last account with data, so no further "more" point is produced.
        assertEquals(0, next.getMoreCellPoints().size());
        // Only row headers are rebuilt; the column headers written for the first page stay on the
        // sheet.
        TableAreaHelper.buildRowColHeader(input, next.getRowSingleMembers(), true, next.getRangeWindow().getTopRow(), true);
        // the next page takes the "more" row's place
        assertEquals("[{r=3, c=1, v=40}]", TableAreaHelper.updateCellValues(input, next).toString());
    }

    @Test
    public void rowMemberExpandsToItsChildrenWithData() {
        AdanalyticsSavaDto dto = newDto(0);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        // Here the entity dimension is on the rows and the account on the columns, the reverse of
        // the first test.
        mp.getRowMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", 10)));
        mp.getColMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2002L, "Revenue", "A01", 10)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));

        TableRunningParam param = TableRunningParamHelper.initTableRunningParam(dto, new MapPageCache());
        TableAreaResult first = TableResultForValiadHelper.getTableRowColResult(param);
        TableInput input = new TableInput();
        input.setRunningParam(param);
        input.setSheet(new AnalysisSheet("t"));
        input.setInvoker(new SpreadEasyInvoker(new RecordingClientViewProxy(), "spread"));
        TableAreaHelper.buildRowColHeader(input, first.getRowSingleMembers(), true, first.getRangeWindow().getTopRow(), true);
        TableAreaHelper.buildRowColHeader(input, first.getColSingleMembers(), false, first.getRangeWindow().getLeftCol(), true);
        // 170 for Group 01 is the sum of its children's 100 and 70 filled after the expansion
        // below.
        assertEquals("[{r=2, c=1, v=170}]", TableAreaHelper.updateCellValues(input, first).toString());
        // Reads the row header at the top row and column 0, which is the Group 01 cell, as the
        // clicked head to expand.
        HeadExDto cell = HeadVoHelper.getHeadExDto(first.getRangeWindow().getTopRow(), 0, input.getSheet());
        assertEquals("Entity", cell.getDimNumber());
        TableAreaResult ex = TableResultForExpandHelper.createTableAreaResult(input, cell, 1);
        // G01's children go in the rows below it
        assertEquals("[[Company 01], [Company 02]]", values(ex.getRowSingleMembers()).toString());
        // Children start at row 3, directly under Group 01 on row 2.
        assertEquals(3, ex.getRangeWindow().getTopRow());
        TableAreaHelper.buildRowColHeader(input, ex.getRowSingleMembers(), true, ex.getRangeWindow().getTopRow(), true);
        assertEquals("[{r=3, c=1, v=100}, {r=4, c=1, v=70}]", TableAreaHelper.updateCellValues(input, ex).toString());
    }

    @Test
    public void everyMemberIsPagedWhenNoDataMembersAreLoaded() {
        AdanalyticsSavaDto dto = newDto(2);
        // The flag is set on the head, yet the rows below still include AccountNone, which has no
        // data.
        dto.getHeadAreaDto().setFilterNodataMember(true);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getColMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1003L, "Company 01", "E01", 10)));
        mp.getRowMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2001L, "Account", "Account", 40)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));

        TableRunningParam param = TableRunningParamHelper.initTableRunningParam(dto, new MapPageCache());
        // TableResultForMemberHelper takes members whether or not they have data, so AccountNone
        // is counted for paging.
        TableAreaResult first = TableResultForMemberHelper.getTableRowColResult(param);
        // all members, with or without data, two rows a page
        assertEquals("[[Revenue], [Cost], [更多]]", values(first.getRowSingleMembers()).toString());
        TableInput input = new TableInput();
        input.setRunningParam(param);
        input.setSheet(new AnalysisSheet("t"));
        input.setInvoker(new SpreadEasyInvoker(new RecordingClientViewProxy(), "spread"));
        TableAreaHelper.buildRowColHeader(input, first.getRowSingleMembers(), true, first.getRangeWindow().getTopRow(), true);
        TableAreaHelper.buildRowColHeader(input, first.getColSingleMembers(), false, first.getRangeWindow().getLeftCol(), true);
        // Page size 2 puts Revenue on row 2 and Cost on row 3, and the "more" row on row 4.
        assertEquals("[{r=2, c=1, v=100}, {r=3, c=1, v=40}]", TableAreaHelper.updateCellValues(input, first).toString());
        TableAreaResult next = TableResultForMemberHelper.getTableRowColResultForNextPage(input, first.getPageInfo());
        // the last page, on the "more" row: AccountNone, which has no data
        assertEquals("[[No account]]", values(next.getRowSingleMembers()).toString());
        assertEquals(0, next.getMoreCellPoints().size());
        // Row 4 was the "more" row of the first page, so the last page starts there.
        assertEquals(4, next.getRangeWindow().getTopRow());
        TableAreaHelper.buildRowColHeader(input, next.getRowSingleMembers(), true, next.getRangeWindow().getTopRow(), true);
        // AccountNone has no data, so no cell comes back.
        assertEquals("[]", TableAreaHelper.updateCellValues(input, next).toString());
    }

    @Test
    public void expandedChildrenArePaged() {
        // Page size 1 makes the expansion list one child at a time.
        AdanalyticsSavaDto dto = newDto(1);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getRowMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", 10)));
        mp.getColMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2002L, "Revenue", "A01", 10)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));

        TableRunningParam param = TableRunningParamHelper.initTableRunningParam(dto, new MapPageCache());
        TableAreaResult first = TableResultForValiadHelper.getTableRowColResult(param);
        TableInput input = new TableInput();
        input.setRunningParam(param);
        input.setSheet(new AnalysisSheet("t"));
        input.setInvoker(new SpreadEasyInvoker(new RecordingClientViewProxy(), "spread"));
        TableAreaHelper.buildRowColHeader(input, first.getRowSingleMembers(), true, first.getRangeWindow().getTopRow(), true);
        TableAreaHelper.buildRowColHeader(input, first.getColSingleMembers(), false, first.getRangeWindow().getLeftCol(), true);
        TableAreaHelper.updateCellValues(input, first);
        // Row 2, column 0 is the Group 01 row header, the top row seen in the earlier tests.
        TableAreaResult ex = TableResultForExpandHelper.createTableAreaResult(input, HeadVoHelper.getHeadExDto(2, 0, input.getSheet()), 1);
        // one child a page, then "more" (its point counted from the clicked row)
        assertEquals("[[Company 01], [更多]]", values(ex.getRowSingleMembers()).toString());
        // The "more" point's y is relative to the clicked row: Group 01 is on row 2, Company 01 on
        // row 3, so y is 2 and "more" sits on row 4.
        assertEquals(4, 2 + ex.getMoreCellPoints().get(0).y);
        TableAreaHelper.buildRowColHeader(input, ex.getRowSingleMembers(), true, ex.getRangeWindow().getTopRow(), false);
        assertEquals("[{r=3, c=1, v=100}]", TableAreaHelper.updateCellValues(input, ex).toString());
        // click on "more": the page info cached under the "more" member's id gives the next child, on the "more" row
        HeadExDto more = HeadVoHelper.getHeadExDto(4, 0, input.getSheet());
        // While ex was built, the page info for the next child was cached under the "more"
        // member's id; reading it from the param's page cache lets the expansion continue.
        TableAreaResult next = TableResultForExpandHelper.createTableAreaResultForNextPage(input, more,
                TablePageCacheHelper.getPageInfo(param.getPageCache(), more.getExpandHeadVo().getId()));
        assertEquals("[[Company 02]]", values(next.getRowSingleMembers()).toString());
        assertEquals(0, next.getMoreCellPoints().size());
        TableAreaHelper.buildRowColHeader(input, next.getRowSingleMembers(), true, next.getRangeWindow().getTopRow(), false);
        // Company 02's 70 is written on row 4, where "more" was.
        assertEquals("[{r=4, c=1, v=70}]", TableAreaHelper.updateCellValues(input, next).toString());
    }
}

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
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import stubhost.Store;
import stubhost.op.MapPageCache;
import stubhost.op.RecordingClientViewProxy;

public class TableAreaHelperTest {
    private static List<List<Object>> values(List<List<CellMember>> members) {
        return members.stream().map(l -> l.stream().map(m -> (Object) m.getFieldVal()).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    public void tableOfDataMembersIsBuiltAndFilled() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        AdanalyticsSavaDto dto = new AdanalyticsSavaDto();
        HeadAreaDto head = new HeadAreaDto();
        head.setModelId(1L);
        head.setBizModelId(404L);
        dto.setHeadAreaDto(head);
        dto = AdanalyticsHelper.getValidSaveDto(dto);
        MuiltModelParam mp = dto.getRightAreaDto().getMuiltModelParam();
        mp.getColMap().put(101L, Arrays.asList(new EmrDefaultDimMember(1002L, "Group 01", "G01", 50)));
        mp.getRowMap().put(102L, Arrays.asList(new EmrDefaultDimMember(2001L, "Account", "Account", 40)));
        mp.getPageMap().put(103L, Arrays.asList(new EmrDefaultDimMember(3003L, "January", "M_M01", 10)));

        TableRunningParam param = TableRunningParamHelper.initTableRunningParam(dto, new MapPageCache());
        TableAreaResult result = TableResultForValiadHelper.getTableRowColResult(param);
        // rows and columns are the members that have data (AccountNone has none); the measure follows each column
        assertEquals(Arrays.asList(Arrays.<Object>asList("Revenue"), Arrays.<Object>asList("Cost")), values(result.getRowSingleMembers()));
        assertEquals(Arrays.<Object>asList("Group 01", "FMONEY"), values(result.getColSingleMembers()).get(0));
        assertEquals(3, result.getColSingleMembers().size());
        TableInput input = new TableInput();
        input.setRunningParam(param);
        input.setSheet(new AnalysisSheet("t"));
        RecordingClientViewProxy proxy = new RecordingClientViewProxy();
        input.setInvoker(new SpreadEasyInvoker(proxy, "spread"));
        TableAreaHelper.buildRowColHeader(input, result.getRowSingleMembers(), true, result.getRangeWindow().getTopRow(), true);
        TableAreaHelper.buildRowColHeader(input, result.getColSingleMembers(), false, result.getRangeWindow().getLeftCol(), true);
        List<Map<String, Object>> cells = TableAreaHelper.updateCellValues(input, result);
        assertEquals("[{r=2, c=1, v=170}, {r=2, c=2, v=100}, {r=2, c=3, v=70}, {r=3, c=2, v=40}]", cells.toString());
        assertEquals("40", String.valueOf(input.getSheet().getCell(3, 2).getValue()));
        TableRunningParamHelper.dispose(input);
    }
}

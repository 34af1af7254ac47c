/*
 * Checks that FloatAreaHandler turns row headers into float settings and then draws their styles.
 * generateFloat finds where a floating header starts and how far it runs, and records one float
 * with its row offsets and a partition of scopes. drawStyle then sends cell colours and tags to
 * the client. Host is cleared just before the handler runs, so the recorded calls are only the
 * handler's own. The model fixture supplies the Account members that the handler looks up by
 * number.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.RangeEnum;

import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingClientViewProxy;

public class FloatAreaHandlerTest {

    /** Area C2:D4 (row headers in A:B): Entity floats on row 1 and is empty on row 2 (one float, rows 1-2); fixed G01 on row 3 ends it. */
    @Test
    public void rowHeadersAreSplitIntoAFloatAreaAndDrawn() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        DataAreaSetting area = new DataAreaSetting("area1");
        area.setAreaRange("C2:D4");
        area.setBizModelNum("BM01");
        // The floating Entity scope on G01, with range ALL, is attached only to the first row's
        // header object.
        ScopeInfo floating = new ScopeInfo();
        DefaultRowColDimensionEntry rc = new DefaultRowColDimensionEntry();
        rc.setDimension(new DefaultDimension(101L, "Entity", "Entity"));
        rc.setMembers(Collections.singletonList(new EmrDefaultDimMember(1002L, "Group 01", "G01", RangeEnum.ALL.getIndex())));
        floating.setRowColDimensionEntry(rc);
        floating.setFloat(true);
        HeaderObject g01 = new HeaderObject(true, "G01", "Entity_V");
        g01.setScopeInfo(floating);
        // Entity header, one object per area row: floating G01, then an empty object, then fixed
        // G01; Account header: A01, A02, A01.
        area.setRowHeaders(Arrays.<IHeaderInfo>asList(
                header("Entity", g01, new HeaderObject(), new HeaderObject(false, "G01", "Entity_V")),
                header("Account", new HeaderObject(false, "A01", "Account_V"), new HeaderObject(false, "A02", "Account_V"),
                        new HeaderObject(false, "A01", "Account_V"))));

        Host.clearRecords();
        FloatAreaHandler handler = new FloatAreaHandler(new RecordingClientViewProxy(), 1L, area, true, true, true);
        handler.generateFloat();
        handler.drawStyle();

        List<IFloatInfo> floats = area.getFloatInfos(true);
        assertEquals(1, floats.size());
        // Offsets count from the area's first row: the float starts at offset 0 and, because the
        // empty object continues it, ends at offset 1; the fixed G01 at offset 2 closes it.
        assertEquals(0, floats.get(0).getRow_offset());
        assertEquals(1, floats.get(0).getRowEnd_offset());
        // The partition's first scope is the floating Entity; the second holds the Account members
        // of the float's rows.
        List<IScopeInfo> scopes = floats.get(0).getPartition().getRowColScopeInfos();
        assertTrue(scopes.get(0).isFloat());
        // the fixed Account of the float's rows, found in the model
        assertEquals(Arrays.asList(2002L, 2003L), Arrays.asList(scopes.get(1).getRowColDimensionEntry().getMembers().get(0).getId(),
                scopes.get(1).getRowColDimensionEntry().getMembers().get(1).getId()));
        // All client calls are joined into one string so the checks below can search it for
        // substrings.
        String sent = Host.records().toString();
        // header rows 2-4 green, the float's rows 2-3 blue, its header cells A2 and B3 tagged red
        assertTrue(sent, sent.contains("rowspread.setCellStyle[[{range=[{r=1, c=0, rc=3, cc=2}], style={backcolor=#66CDAA}}, "
                + "{range=[{r=1, c=0, rc=2, cc=2}], style={backcolor=#DBE5F1}}]]"));
        // r and c are zero-based, so r=1, c=0 is A2 and r=2, c=1 is B3.
        assertTrue(sent, sent.contains("setCellTag[[{st=true, bc=red, r=1, c=0, pos=[0]}, {st=true, bc=red, r=2, c=1, pos=[2]}]]"));
    }

    /**
     * Wraps the given objects, one per area row, in a header for dim.
     */
    private static HeaderInfo header(String dim, HeaderObject... objects) {
        HeaderInfo h = new HeaderInfo("Dimension", dim);
        h.setHeaderObjects(Arrays.<IHeaderObject>asList(objects));
        return h;
    }
}

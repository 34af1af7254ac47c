/*
 * Checks the cell info that report 701 gives for a cell. For a data cell it shows the business
 * model, the member of each dimension and the trace of the cell's last write. It also checks a
 * cell with no recorded write and a cell outside the effect area.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.sdk.epm.emr.model.CellInfoParameter;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class ReportCellInfoServiceTest {

    @Before
    public void load() {
        // The store is cleared before the model and sheet data are loaded, so rows from an earlier
        // test cannot leak in.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        ReportProcessForm.open(701L);
    }

    @Test
    public void dataCellShowsItsMembersAndTheTraceOfItsLastWrite() {
        CellInfoParameter p = ReportProcessForm.cellInfo("B2");
        assertEquals(403L, (long) p.getBizModelId());
        assertEquals(1003L, p.getFieldValueMap().get("Entity"));
        assertEquals(2002L, p.getFieldValueMap().get("Account"));
        assertEquals(3003L, p.getFieldValueMap().get("Period"));
        assertEquals(801L, p.getTraceInfo().getId());
        assertEquals(701L, p.getTraceInfo().getObjectId());

        // C3 has no recorded write, so its trace is null. A1 is not an effect cell, unlike B2.
        assertNull(ReportProcessForm.cellInfo("C3").getTraceInfo());
        assertFalse(ReportProcessForm.cellInfo("A1").isEffectCell());
    }
}

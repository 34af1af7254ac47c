/*
 * Checks that the special-cell marker tags the shared sheet's area corners and its float row in a
 * single batched setCellTag call on the spread control.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.emr.business.template.TemplateModelJSONUtilTest;

import stubhost.Host;
import stubhost.op.RecordingFormView;

public class MarkSpecialCellHelperTest {

    @Test
    public void areaAndFloatCornersAreTaggedInOneCall() {
        Host.clearRecords();
        MarkSpecialCellHelper.dealSpecialCells(new RecordingFormView(), "spread", TemplateModelJSONUtilTest.sheetManager(), true, true);
        String sent = Host.records().toString();
        // one batched call: the area's corners B2/C3, then the float row's tag
        assertEquals(1, Host.records().size());
        // The corners B2 and C3 are r=1, c=1 and r=2, c=2 in zero-based form, and the float row's
        // red tag follows them in the same call.
        assertTrue(sent, sent.contains("spread.setCellTag[[{st=true, bc=#66CDAA, r=1, c=1, pos=[0]}, {st=true, bc=#66CDAA, r=2, c=2, pos=[2]}, {st=true, bc=red, r=2,"));
    }
}

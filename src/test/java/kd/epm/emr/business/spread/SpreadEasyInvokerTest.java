/*
 * Checks how SpreadEasyInvoker sends spreadsheet commands to a client view. In batch mode, calls
 * are queued and grouped by method name, in the order each method first appeared, and all are sent
 * on startToInvoke. Out of batch mode, each call goes out at once. The recording proxy lets the
 * test read what reached the client through Host.records.
 */
package kd.epm.emr.business.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingClientViewProxy;

public class SpreadEasyInvokerTest {

    @Before
    public void clear() {
        Store.clear();
    }

    @Test
    public void batchQueuesCallsPerMethodUntilStartToInvoke() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(new RecordingClientViewProxy(), "report");
        invoker.setBatch(true);
        invoker.updataValue(1, 2, "x");
        invoker.setFormula(2, 3, "B3+C3");
        invoker.updataValue(1, 3, 5);
        invoker.lockCell(0, 0, 1, 1);
        // Nothing is sent while batching; the two updataValue calls wait together even though
        // setFormula came between them.
        assertTrue(Host.records().isEmpty());

        invoker.startToInvoke();
        assertEquals("[{kind=invokeControlMethod, what=client: report.updataValue[[{r=1, c=2, v=x}, {r=1, c=3, v=5}]]},"
                + " {kind=invokeControlMethod, what=client: report.setFormula[[{r=2, c=3, f=B3+C3}]]},"
                + " {kind=invokeControlMethod, what=client: report.lockCell[[{r=0, c=0, rc=1, cc=1}]]}]", Host.records().toString());
        // Sending empties the order list, so the queued calls are not kept after startToInvoke.
        assertTrue(invoker.getOrderlist().isEmpty());

        invoker.setBatch(false);
        // With batching off, the call is sent at once and becomes the fourth record, after the
        // three batched ones.
        invoker.setF7TypeCell(0, 0, 0, 0, 1, 0);
        assertEquals("{kind=invokeControlMethod, what=client: report.setF7TypeCell[{range=[{r=0, c=0, rc=0, cc=0}], selecttype=1, displaystyle=0}]}",
                Host.records().get(3).toString());
        // The column list is sent as c under the client method name autoFitColumns.
        invoker.setColsAutoFit(java.util.Arrays.asList(2));
        assertEquals("{kind=invokeControlMethod, what=client: report.autoFitColumns[{c=[2]}]}", Host.records().get(4).toString());
    }
}

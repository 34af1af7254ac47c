/*
 * Checks that the spread proxy queues control commands instead of sending them, and serves reads
 * from its SheetManager in the meantime. On invokeCommands it sends the queue as control
 * invocations and hands the sheet to the cache consumer once. invoked keeps only the
 * invokeControlMethod records and returns their what text.
 */
package kd.epm.emr.business.adjust.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.template.model.SheetManager;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class AdjustSpreadActionHandlerProxyTest {
    @Before
    public void clear() {
        Store.clear();
    }

    private static List<String> invoked() {
        List<String> out = new ArrayList<>();
        for (Object r : Host.records()) {
            // Records are maps; records of other kinds, such as form shows, are skipped.
            if ("invokeControlMethod".equals(((Map<?, ?>) r).get("kind"))) {
                out.add((String) ((Map<?, ?>) r).get("what"));
            }
        }
        return out;
    }

    @Test
    public void commandsAreBufferedUntilFlushedAndValuesKeptInTheSheet() {
        SheetManager sheet = new SheetManager();
        AdjustSpreadActionHandlerProxy proxy = new AdjustSpreadActionHandlerProxy(new RecordingFormView(), sheet, "spread");
        List<SheetManager> cached = new ArrayList<>();
        proxy.setCacheConsumer(m -> cached.add((SheetManager) m));
        proxy.setCellValue(1, 2, new BigDecimal("100"));
        proxy.setCellValue(1, 3, BigDecimal.ZERO);
        proxy.setFormula(2, 2, "=C2*2");
        proxy.setCellLock(0, 1, 0, 5);
        proxy.setColumnVisible(new int[]{4}, false);
        // No control call has gone out yet; all five settings are only buffered.
        assertTrue(invoked().isEmpty());
        assertEquals(new BigDecimal("100"), proxy.getCellValue(1, 2, BigDecimal.class));
        // A zero set as a value reads back as null and is sent as v=null below.
        assertNull(proxy.getCellValue(1, 3, BigDecimal.class));

        proxy.invokeCommands();
        String calls = invoked().toString();
        // Five setters become four calls, because both cell values go out together.
        assertEquals(4, invoked().size());
        // setCellLock(0, 1, 0, 5) is sent as r=0, c=0, rc=1, cc=5: the first argument maps to r,
        // the second to rc, the third to c and the fourth to cc.
        assertTrue(calls, calls.contains("spread.lockCell[[{r=0, c=0, rc=1, cc=5}]]"));
        assertTrue(calls, calls.contains("spread.setFormula[[{r=2, c=2, f==C2*2}]]"));
        assertTrue(calls, calls.contains("{r=1, c=2, v=100}") && calls.contains("{r=1, c=3, v=null}"));
        assertTrue(calls, calls.contains("spread.setColumnsVisible"));
        assertEquals(1, cached.size());
        // nothing pending: a second flush sends nothing and does not cache again
        proxy.invokeCommands();
        // With nothing queued, the second flush sends no call and does not pass the sheet to the
        // consumer again.
        assertEquals(4, invoked().size());
        assertEquals(1, cached.size());
    }
}

/*
 * Checks the delete, enable and disable operations on emr_dataadjustscheme with the schemes in
 * schemes.json. Each operation processes the schemes one by one: allowed ones succeed, and the
 * rest add an error in id order.
 */
package kd.epm.emr.business.dataadjust.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import stubhost.Store;
import stubhost.op.OperationRunner;

public class DataAdjustSchemeOpTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/schemes.json"));
    }

    @Test
    public void deleteRefusesEnabledAndReferencedSchemes() {
        // Scheme 501 is deleted. Scheme 502 is refused because it is enabled, and 503 because a
        // bill references it.
        OperationResult result = OperationRunner.run("delete", "emr_dataadjustscheme", Arrays.asList(501L, 502L, 503L));
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(501L), result.getSuccessPkIds());
        assertEquals("方案已启用，不能删除。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("方案已被调整单据关联，不能删除。", result.getAllErrorInfo().get(1).getMessage());
        assertNull(Store.row("emr_dataadjustscheme", 501L));
        // Only 501 was removed, so two schemes remain.
        assertEquals(2, Store.rows("emr_dataadjustscheme").size());
    }

    @Test
    public void enableSetsStatusAndRefusesEnabledScheme() {
        // Enabling sets status true on 501 and refuses 502, which is already enabled.
        OperationResult result = OperationRunner.run("enable", "emr_dataadjustscheme", Arrays.asList(501L, 502L));
        assertEquals(Arrays.asList(501L), result.getSuccessPkIds());
        assertEquals("方案已启用，无需启用。", result.getAllErrorInfo().get(0).getMessage());
        assertTrue((Boolean) Store.row("emr_dataadjustscheme", 501L).get("status"));
    }

    @Test
    public void disableClearsStatusAndRefusesDisabledScheme() {
        // Disabling clears status on 502 and refuses 501, which is already disabled.
        OperationResult result = OperationRunner.run("disable", "emr_dataadjustscheme", Arrays.asList(501L, 502L));
        assertEquals(Arrays.asList(502L), result.getSuccessPkIds());
        assertEquals("方案已禁用，无需禁用。", result.getAllErrorInfo().get(0).getMessage());
        assertFalse((Boolean) Store.row("emr_dataadjustscheme", 502L).get("status"));
    }
}

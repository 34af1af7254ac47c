/*
 * Checks that the MDDX version check over all systems fails when a model's cube server runs below
 * 10.14.0, and that the failure names the system and its actual version. It also checks that the
 * scan still reaches the other models that share a data source. Each test empties the Store and
 * loads the model fixture before the MDDX fixture, so the checker reads both sets of rows
 * together.
 */
package kd.epm.emr.business.serviceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import kd.epm.emr.business.serviceHelper.MddxVersionCheckHelper.MddxVersionCheckResult;
import stubhost.Store;

public class MddxVersionCheckHelperTest {
    @Test
    public void systemsWhoseCubeServerIsOlderThanTheTargetFail() {
        // Clearing first keeps rows left by other tests out of the checker's view.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // model 1 on MDDX data source 5 with cube EMR_M001_BM01; its server runs 10.13.2
        Store.load(Paths.get("src/test/resources/serviceHelper/mddx.json"));
        MddxVersionCheckResult r = MddxVersionCheckHelper.checkAllSystems();
        assertEquals(false, r.isSuccess());
        assertEquals("10.13.2", r.getFailedItems().get(0).getActualVersion());
        assertEquals("体系[Group reporting]的MDDX版本10.13.2低于10.14.0，请升级", r.getFailedItems().get(0).getMessage());
        // With 10.13.2 as the argument the check passes, even though checkAllSystems failed the
        // same server against 10.14.0.
        assertTrue(MddxVersionCheckHelper.isAllSystemsVersionOk("10.13.2"));
    }

    @Test
    public void aSystemWithoutCubeDoesNotHideTheOthersOnItsDataSource() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // model 1 on data source 5 has no MDDX cube; model 2 on the same source has one
        Store.load(Paths.get("src/test/resources/serviceHelper/mddx2.json"));
        // The failed message names the second system, so the model without a cube must be skipped
        // without ending the scan of its data source's other models.
        assertEquals("体系[Second system]的MDDX版本10.13.2低于10.14.0，请升级", MddxVersionCheckHelper.checkAllSystems().getFailedMessage());
    }
}

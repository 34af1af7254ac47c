/*
 * Runs three small upgrade services, each on the model fixture plus a fixture of its own. Each
 * test checks that the service reports success and checks the rows it rewrote. load() clears Store
 * before every test, so rows changed by one test never reach the next.
 */
package kd.epm.emr.business.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import stubhost.Store;

public class SmallUpgradesTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    @Test
    public void presetFieldsOfDataModelsPointToTheirModelFields() {
        // BM02 (relation) uses data model 9, BM31 (multi, not extended) data model 8
        Store.load(Paths.get("src/test/resources/upgrade/dmpreset.json"));
        // Each of the presets 11, 13 and 14 is expected to name the field of its model in
        // srcfield; preset 14 is also given label 3.
        assertTrue(new EmrDataModelFieldUpgradeService().excute().isSuccess());
        assertEquals("remark", Store.row("epdm_dm_preset", 11L).get("srcfield"));
        assertEquals("Qty", Store.row("epdm_dm_preset", 13L).get("srcfield"));
        assertEquals("FMONEY", Store.row("epdm_dm_preset", 14L).get("srcfield"));
        assertEquals("3", Store.row("epdm_dm_preset", 14L).get("label"));
    }

    @Test
    public void memberQuotesWithoutModelTakeTheModelOfTheirTemplate() {
        Store.load(Paths.get("src/test/resources/upgrade/tplquote.json"));
        assertTrue(new TplMemberQuoteUpgrade().excute().isSuccess());
        // Quote 7201 had no model and takes model 1 from its template.
        assertEquals(1L, ((Number) Store.row("emr_tplmemberquote", 7201L).get("model")).longValue());
        // its template is gone / it has a model already
        assertEquals(0L, ((Number) Store.row("emr_tplmemberquote", 7202L).get("model")).longValue());
        assertEquals(2L, ((Number) Store.row("emr_tplmemberquote", 7203L).get("model")).longValue());
    }

    @Test
    public void navigationLargeTextsRunFromTheShippedFileList() {
        // Only the success result is asserted, and no fixture beyond the model is loaded.
        assertTrue(new EmrNavigationLargeTextUpgradeService().excute().isSuccess());
    }
}

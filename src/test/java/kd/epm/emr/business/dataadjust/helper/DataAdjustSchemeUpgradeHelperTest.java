/*
 * Runs the scheme upgrade for model 1 on the schemes in upgrade.json, then compares number,
 * schememodel, creator and visiblecontrol per scheme in store order. Scheme NEW gets a model and
 * creator but keeps a null visiblecontrol.
 */
package kd.epm.emr.business.dataadjust.helper;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import stubhost.Store;

public class DataAdjustSchemeUpgradeHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/upgrade.json"));
    }

    @Test
    public void fillsSchemeModelCreatorAndVisibility() {
        DataAdjustSchemeUpgradeHelper.upgrade(1L);
        assertEquals(Arrays.asList("Default 1 9 0", "WF 2 1 1", "NEW 1 1 null"), Store.rows("emr_dataadjustscheme").stream()
                .map(r -> r.get("number") + " " + r.get("schememodel") + " " + r.get("creator") + " " + r.get("visiblecontrol"))
                .collect(Collectors.toList()));
    }
}

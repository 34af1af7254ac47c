/*
 * Runs SourceMeasureUpgradeTask on the source-measure fixture, with the current request context
 * and an empty parameter map. It then checks the measures of each model's cube in OlapSection, the
 * issrcmeasure flags of the biz models and the last record kept by Host.
 */
package kd.epm.emr.business.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import stubhost.Host;
import stubhost.Store;
import stubhost.data.OlapSection;

public class SourceMeasureUpgradeTaskTest {
    @Test
    public void createsMissingSourceMeasuresAndFlagsTheModels() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/upgrade/srcmeasure.json"));
        new SourceMeasureUpgradeTask().execute(RequestContext.get(), Collections.emptyMap());

        // BM11's cube gains one _src measure for each existing measure: FMONEY gets FMONEY_src and
        // FQTY gets FQTY_src.
        assertEquals(Arrays.asList("FMONEY", "FMONEY_src", "FQTY", "FQTY_src"),
                Arrays.asList(OlapSection.get().measures("EMR_M001_BM11").toArray()));
        // BM12's cube has no measures: flagged and skipped; BM13 was done before
        assertEquals(true, Store.row("emr_bizmodel", 411L).get("issrcmeasure"));
        assertEquals(true, Store.row("emr_bizmodel", 412L).get("issrcmeasure"));
        assertEquals(Collections.singleton("FMONEY"), OlapSection.get().measures("EMR_M001_BM13"));
        // Host.records() must not be empty here, or get(size - 1) throws instead of failing the
        // assertion.
        Object last = Host.records().get(Host.records().size() - 1);
        assertTrue(String.valueOf(((Map<?, ?>) last).get("what")).contains("code=200"));
    }
}

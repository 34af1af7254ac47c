/*
 * Checks PublishedMenuHelper on the catalog and publish fixtures. It checks which publish records
 * the current user gets for the set {"emr"}, the template ids of publish 951, and how four route
 * numbers are shown as a slash-separated path.
 */
package kd.epm.emr.business.workbench.report;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import stubhost.Store;

public class PublishedMenuHelperTest {
    @Test
    public void userSeesOpenPublishesAndThoseForHimOrHisRoles() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/workbench/catalogs.json"));
        Store.load(Paths.get("src/test/resources/workbench/publish.json"));
        // The ids are sorted before comparing, so the order in which the helper returns records
        // doesn't matter; publish 953 is expected to be left out.
        assertEquals(Arrays.asList(951L, 952L, 954L), PublishedMenuHelper.getReportPublishList(Collections.singleton("emr"))
                .stream().map(d -> d.getLong("id")).sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList(861L, 862L), PublishedMenuHelper.getTemplateIds(951L));
        assertEquals("Finance cloud/Reporting/Reports", PublishedMenuHelper.getPublishRouteDisplay("C1", "A1", "M1", "M9"));
    }
}

/*
 * Checks what the scheme cache and provider build for scheme 611 from the model and record files.
 * That covers its number, business domain, the map from record dimensions to record fields, the
 * main dimension, member ranges, template groups and templates. It also checks how a common-page
 * quote narrows the templates of each entity. Scheme rows from schemes.json are not loaded here.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.cache.model.ReportSchemeCacheHelper;
import kd.epm.emr.business.report.scheme.ReportSchemeInfo;
import stubhost.Store;

public class ReportSchemeProviderTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
    }

    @Test
    public void schemeInfoHoldsRecordDimsRangesAndTemplates() {
        ReportSchemeInfo info = ReportSchemeCacheHelper.get(611L);
        assertEquals("RS11", info.getNumber());
        assertEquals(Long.valueOf(301L), info.getBizDomainId());
        // Comparing toString checks both the dimension-to-field map and its iteration order, with
        // Entity first.
        assertEquals("{Entity=maindimmem, Year=year, Period=period, Currency=dim1}", info.getReportRecordDimMap().toString());
        assertEquals("Entity", info.getMainDimNumber());
        assertEquals(Long.valueOf(101L), info.getMainDimId());
        assertEquals("G01", info.getMemberRanges().get("Entity").get(0).getNumber());
        assertEquals(Arrays.asList(951L, 952L), info.getTemplateGroups());
        assertEquals(new HashSet<>(Arrays.asList(911L, 912L, 913L)), new HashSet<>(info.getTemplateIds()));
        // p1 of the pair is the number of the currency dimension for model 1 and scheme 611.
        assertEquals("Currency", ReportSchemeProvider.getCurrencyPair(1L, 611L).p1);
    }

    @Test
    public void commonPageQuoteKeepsTemplateOnlyForItsEntity() {
        // Entities 1003 and 1004 are passed with a quote from 104 to 4002. Entity 1003 loses
        // template 913 while 1004 keeps all three.
        Map<Long, Collection<Long>> byEntity = ReportSchemeProvider.getTemplatesFilteredByCommonPage(
                Arrays.asList(1003L, 1004L), Collections.singletonMap(104L, 4002L), 611L, true);
        assertEquals(new HashSet<>(Arrays.asList(911L, 912L)), new HashSet<>(byEntity.get(1003L)));
        assertEquals(new HashSet<>(Arrays.asList(911L, 912L, 913L)), new HashSet<>(byEntity.get(1004L)));
    }
}

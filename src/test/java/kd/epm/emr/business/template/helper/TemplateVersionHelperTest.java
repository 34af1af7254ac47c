/*
 * Tests TemplateVersionHelper: filtering template records down to the newest version of each
 * template, finding the versions on either side of a given one in a list, and formatting version
 * numbers. versions.json adds version records on top of the model and template data.
 */
package kd.epm.emr.business.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.service.impl.TemplateServiceImplTest;
import stubhost.Store;

public class TemplateVersionHelperTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
        Store.load(Paths.get("src/test/resources/template/versions.json"));
    }

    @Test
    public void onlyTheLatestVersionOfEachTemplateIsListed() {
        // Of the records of model 1 only the newest version of each template remains; 9011 stands
        // in the result where 9001 would, and 9002 is kept as it is.
        Collection<DynamicObject> latest = TemplateVersionHelper.versionControlFilter("emr_templateentity",
                new QFilter[]{new QFilter("model", "=", 1L)});
        Set<Long> ids = new TreeSet<>();
        latest.forEach(t -> ids.add(t.getLong("id")));
        assertEquals(new TreeSet<>(Arrays.asList(9002L, 9011L)), ids);

        List<EmrTemplateInfo> versions = Arrays.asList(TemplateServiceImplTest.template(9001L, "T01"),
                TemplateServiceImplTest.template(9011L, "T01"));
        // Both entries carry the number T01 and so count as versions of one template; seen from
        // 9001, item1 is 9011 and item2 is null.
        Tuple<EmrTemplateInfo, EmrTemplateInfo> around = TemplateVersionHelper.getLastAndNextVersion(9001L, versions);
        assertEquals(9011L, (long) around.item1.getId());
        assertNull(around.item2);
        // A BigDecimal of 2 is written as V2.0.
        assertEquals("V2.0", TemplateVersionHelper.formatVersionNumber(java.math.BigDecimal.valueOf(2)));
    }
}

/*
 * Checks the member picker parameter for entity dimension 101. With no version set it lists every
 * member. Once an EntityVersionBean names a scenario, year and period, it lists only the members
 * valid in that period. The setup loads the dimension, turns on its view display flag on the
 * loaded object and builds the parameter from it. Because JUnit creates a new instance for each
 * test, every test gets a fresh parameter. The change cache is invalidated around each test
 * because it is kept apart from the Store.
 */
package kd.epm.emr.business.model.f7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import kd.epm.epbs.business.model.f7.EntityVersionBean;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Store;

public class EmrMemberF7ParameterTest {
    private EmrMemberF7Parameter param;

    @After
    public void dropChangeCache() {
        // the change records cache outlives the store: leave none behind for other tests
        EntityChangeCacheHelper.invalidate(101L);
    }

    @Before
    public void load() {
        Store.clear();
        EntityChangeCacheHelper.invalidate(101L);
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/versioning.json"));
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(101L, "emr_dimension");
        // Set before the constructor runs, so the parameter built from this object reports
        // isShowView as true.
        dim.set("isshowview", true);
        param = new EmrMemberF7Parameter(1L, dim);
    }

    /**
     * Pairs each of the scenario, year and period dimensions with a chosen member; only the period
     * member differs between tests.
     */
    private static EntityVersionBean version(long periodId) {
        EntityVersionBean v = new EntityVersionBean();
        v.setSceneDimId(105L);
        v.setSceneMemberId(5002L);
        v.setYearDimId(104L);
        v.setYearMemberId(4002L);
        v.setPeriodDimId(103L);
        v.setPeriodMemberId(periodId);
        return v;
    }

    @Test
    public void thePickerListsTheEntitiesOfTheVersion() {
        assertTrue(param.isShowView());
        // Without a version, all seven entity members of the fixture are offered.
        assertEquals(7, param.memberIds().size());
        param.setEntityVersionBean(version(3005L));
        // E01 is disabled from 2024-02-15: not offered in March
        assertEquals("[1001, 1002, 1004, 1005, 1006, 1007]", param.memberIds().toString());
    }

    @Test(expected = KDBizException.class)
    public void anUnknownPeriodIsRefused() {
        // Period 999 has no member in the fixtures; the test only requires that one of these two
        // calls throws KDBizException.
        param.setEntityVersionBean(version(999L));
        param.memberIds();
    }
}

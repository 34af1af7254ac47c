/*
 * Calls the host's delete-reference checks for a business domain, a domain dimension, a business
 * model, a business-model field and dimension members, and expects them to report the referrers
 * found in the refs fixture. The first test uses parts that are referenced and expects non-empty
 * results naming the referrer. The second uses parts with no references and expects an empty list
 * or map. Each test starts from a freshly loaded Store, so the results do not depend on test
 * order.
 */
package kd.epm.emr.business.model.bizmodelref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainDeleteRefHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainDimDeleteRefHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErRefHelper;
import kd.epm.epbs.business.model.bizmodel.ref.BizModelDeleteRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import stubhost.Store;

/** The host's reference checks with the checks the EMR helpers register (found through META-INF/services). */
public class EmrRefHelpersTest {
    @Before
    public void load() {
        // Store is static, so without clearing it, rows left by an earlier test could count as
        // references here.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/model/refs.json"));
    }

    @Test
    public void referencedModelPartsAreRefusedWithTheirReferrers() {
        // Domain 301 of model 1 has two referrers in the fixture.
        assertEquals(2, BizDomainDeleteRefHelper.check(301L, 1L).size());
        assertEquals("模板/报表", BizDomainDimDeleteRefHelper.check(301L, 106L, 1L).get(0).getMsg());
        List<RefBean> bizModelRefs = BizModelDeleteRefHelper.check(402L, 1L);
        assertEquals("T01", bizModelRefs.get(0).getNumber());
        // The ER check returns a collection whose toString lists referrer kinds; for field 502
        // only TEMPLATE appears.
        assertEquals("[TEMPLATE]", BizModelErRefHelper.check(1L, 402L, 502L, false).toString());
        // The member check returns a map keyed by referrer kind, and its toString also carries
        // referrer details such as the number RS01.
        Map<?, ?> memberRefs = MemberRefHelper.check(1L, 106L, Arrays.asList(6002L, 6004L), false);
        assertEquals("[TEMPLATE, EXCHANGERATE]", memberRefs.keySet().toString());
        assertTrue(memberRefs.toString().contains("RS01"));
    }

    @Test
    public void unreferencedOnesPass() {
        assertEquals(Collections.emptyList(), BizDomainDimDeleteRefHelper.check(301L, 105L, 1L));
        assertEquals(Collections.emptyList(), BizModelDeleteRefHelper.check(401L, 1L));
        assertEquals(Collections.emptyList(), BizModelErRefHelper.check(1L, 402L, 503L, false));
        // Member 6004 alone has no referrer, so both the template and the exchange-rate hits found
        // above for 6002 and 6004 come from 6002.
        assertTrue(MemberRefHelper.check(1L, 106L, Collections.singletonList(6004L), false).isEmpty());
    }
}

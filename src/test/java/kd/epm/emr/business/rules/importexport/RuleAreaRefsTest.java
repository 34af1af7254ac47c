/*
 * Checks the rule area's member-in-use reports and delete guards against data from the model,
 * flow, mapping and refs files. Member-ref classes are asked about member ids of one dimension in
 * model 1 and return the rows that use them. Delete guards report whether a business domain,
 * business model, field or dimension is still referenced.
 */
package kd.epm.emr.business.rules.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import stubhost.Store;

/** Member-in-use checks and business-model/domain delete guards of the rule area. */
public class RuleAreaRefsTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
        Store.load(Paths.get("src/test/resources/mapping/mapping.json"));
        Store.load(Paths.get("src/test/resources/importexport/refs.json"));
    }

    /**
     * Each bean is formatted as id:number and the list is sorted, so assertions do not depend on
     * return order; no beans gives an empty string.
     */
    private static String refs(IMemberRef ref, long dimId, Long... members) {
        MemberRefResult r = ref.check(1L, dimId, Arrays.asList(members), false);
        List<RefBean> beans = r.getRefBeans();
        return beans.stream().map(b -> b.getId() + ":" + b.getNumber()).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void membersInUseAreReported() {
        // Members 1003 and 1004 are asked about, but only 1004 is used, by AS01.
        assertEquals("1004:AS01", refs(new AdjustSchemeMemberRef(), 101, 1003L, 1004L));
        assertEquals("1004:CK09", refs(new ArticulationCheckMemberRef(), 101, 1003L, 1004L));
        assertTrue(refs(new ConfigRuleMemberRef(), 101, 1003L, 1004L).startsWith("1004:") );
        assertEquals("1004:F01", refs(new ShareFactorMemberRef(), 101, 1003L, 1004L));
        assertEquals("6003:RS01", refs(new ExchangeRateMemberRef(), 106, 6003L, 6004L));
        assertEquals("1002:T03", refs(new RuleTaskMemberRef(), 101, 1002L, 1003L));
        // MP01 uses both 1003 and 1004, so it appears once for each; 1005 is unused.
        assertEquals("1003:MP01,1004:MP01", refs(new MappingRelationMemberRef(), 101, 1003L, 1004L, 1005L));
        // Asking only about the unused 1005 succeeds.
        assertTrue(new MappingRelationMemberRef().check(1L, 101L, Arrays.asList(1005L), false).isSuccess());
    }

    @Test
    public void adjustBillsUsingAMemberAreReported() {
        Store.load(Paths.get("src/test/resources/dataadjust/bills.json"));
        // Member 1004 gives a single bean whose number lists both bills, DB001 and DB003.
        assertEquals("1004:DB001,DB003", refs(new AdjustDataMemberRef(), 101, 1004L, 1005L));
    }

    @Test
    public void deleteGuardsAndFieldChecks() {
        assertTrue(new ExchangeRateBizDomainDeleteRef().check(301L, 1L).isHasRef());
        assertTrue(new ConfigRuleBizDomainDeleteRef().check(301L, 1L).isHasRef());
        assertFalse(new ShareFactorBizDomainDeleteRef().check(302L, 1L).isHasRef());
        // The guard for business model 401 does not succeed.
        assertFalse(new ShareFactorBizModelDeleteRef().check(401L, 1L).isSuccess());
        // On business model 402, field 503 is reported as used and 101 is not.
        assertTrue(new MappingRelationBizModelErMemberRef().check(1L, 402L, 503L, false));
        assertFalse(new MappingRelationBizModelErMemberRef().check(1L, 402L, 101L, false));
        assertTrue(new ConfigRuleBizModelErMemberRef().check(1L, 401L, 101L, false));
        // T03 takes its sub-task members from the Entity dimension
        assertTrue(new kd.epm.emr.business.template.service.RuleTaskBizDomainDimErRef().check(301L, 101L, 1L).isHasRef());
        assertFalse(new kd.epm.emr.business.template.service.RuleTaskBizDomainDimErRef().check(301L, 105L, 1L).isHasRef());
    }
}

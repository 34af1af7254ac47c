/*
 * Checks the member scope that an entry's picker offers for each dimension.
 * getManualDimensionScopeQFilter builds a filter from the context, the entry and the dimension,
 * and pick runs that filter on the dimension's member table, returning member numbers ordered by
 * dseq. The inline data in load() adds a process member, leaf flags for the accounts and a
 * permission row, so both the elimination rule and permission filtering can be observed.
 */
package kd.epm.emr.business.adjust.provider;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Store;

/** The member scope an entry page's picker offers per dimension, read back from the member entity. */
public class AdjustDimensionFilterProviderTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        // a process that is not an elimination, leaf flags of the accounts, and Cost hidden from everyone
        Store.load("{\"entities\": {\"emr_memberofprocess\": [{\"id\": 7004, \"number\": \"RADJ\", \"name\": \"Report adjustment\","
                + " \"parent\": 7001, \"dimension\": 107, \"model\": 1, \"view\": 207, \"dseq\": 4, \"storagetype\": \"1\"}],"
                + " \"emr_memberofaccount\": [{\"id\": 2001, \"isleaf\": false}, {\"id\": 2002, \"isleaf\": true},"
                + " {\"id\": 2003, \"isleaf\": true}, {\"id\": 2004, \"isleaf\": true}],"
                + " \"epbs_dataperm\": [{\"id\": 2, \"model\": 1, \"dimension\": \"Account\", \"member\": 2003, \"user\": 0, \"permval\": 0}]}}");
    }

    /**
     * The context and entry are identical on every call, so only the dimension, the process and
     * the permission flag vary. A null dimension id gives a null DimensionBean, and the query then
     * falls back to the account member table.
     */
    private static List<String> pick(Long dimId, long processId, boolean perm) {
        AdjustOperationContext ctx = new AdjustOperationContext(1L, 5002L, 4002L, 3003L);
        ctx.setEntityDimId(101L);
        ctx.setBizModelId(403L);
        AdjustManualModel entry = new AdjustManualModel();
        entry.put("model", 1L);
        entry.setBizModelId(403L);
        entry.setEntityDimId(101L);
        entry.setProcessId(processId);
        entry.setBelongSubject(1002L);
        DimensionBean dim = dimId == null ? null : EpbsModelCacheHelper.get(1L).getDimensionById(dimId);
        QFilter filter = AdjustDimensionFilterProvider.getManualDimensionScopeQFilter(ctx, entry, dim, perm, false, null);
        List<String> numbers = new ArrayList<>();
        // The fallback table matters only when dim is null, where an empty result is expected.
        String members = dim == null ? "emr_memberofaccount" : dim.getMemberTreemodel();
        for (DynamicObject m : QueryServiceHelper.query(members, "number", filter.toArray(), "dseq")) {
            numbers.add(m.getString("number"));
        }
        return numbers;
    }

    @Test
    public void entityOffersTheSubjectsCompaniesUnderEliminationElseTheSubjectAndOtherDimensionsTheirLeaves() {
        // elimination: every company below the entry's subject G01, with no permission check
        assertEquals(Arrays.asList("E01", "E02"), pick(101L, 7002L, true));
        // Under process 7004 the entity dimension offers only the entry's own subject.
        assertEquals(Collections.singletonList("G01"), pick(101L, 7004L, true));
        // Without the permission check every account leaf appears; non-leaf 2001 does not.
        assertEquals(Arrays.asList("A01", "A02", "AccountNone"), pick(102L, 7002L, false));
        // With the permission check on, member 2003, which has a permval 0 row, drops out and
        // leaves A01 and AccountNone.
        assertEquals(Arrays.asList("A01", "AccountNone"), pick(102L, 7002L, true));
        // no dimension: nothing to pick
        assertEquals(Collections.emptyList(), pick(null, 7002L, true));
    }
}

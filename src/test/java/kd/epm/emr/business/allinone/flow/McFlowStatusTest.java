/*
 * Checks the per-organisation flow status kept in emr_mergecontrolstatus. Batch init creates one
 * row for each business model and currency of an org. An update on one business model leaves the
 * others untouched. Single and batch reads return what is stored, and the flow tree follows the
 * entity tree. The constants supply the arguments that every call shares.
 */
package kd.epm.emr.business.allinone.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.common.util.Pair;
import stubhost.Store;

public class McFlowStatusTest {
    /**
     * These fill fixed positions in every McFlowStatus call. The business model id goes between D
     * and ACTUAL, and the org id or org set comes last.
     */
    private static final Long M = 1L, D = 301L, ACTUAL = 5002L, FY = 4002L, JAN = 3003L, ENTITY = 101L;

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    /**
     * Flattens one org's rows to bizmodel/currency/calculatestatus and sorts them, so assertions
     * don't depend on insertion order.
     */
    private static List<String> rows(String org) {
        return Store.rows("emr_mergecontrolstatus").stream().filter(r -> org.equals(r.get("orgnumber")))
                .map(r -> r.get("bizmodel") + "/" + r.get("currencynumber") + "/" + r.get("calculatestatus")).sorted().collect(Collectors.toList());
    }

    @Test
    public void initCreatesOwnAndParentCurrencyRowsAndUpdateSetsStatus() {
        // Init is called with business model 0 but still gives rows for 0, 401 and 402, all in
        // status B. E01 gets only CNY rows, so it has 3, while E02 gets CNY and USD rows, giving
        // 6.
        McFlowStatus.batchInitMcStatus(M, D, 0L, ACTUAL, FY, JAN, ENTITY, new HashSet<>(Arrays.asList(1003L, 1004L)));
        assertEquals(Arrays.asList("0/CNY/B", "401/CNY/B", "402/CNY/B"), rows("E01"));
        assertEquals(Arrays.asList("0/CNY/B", "0/USD/B", "401/CNY/B", "401/USD/B", "402/CNY/B", "402/USD/B"), rows("E02"));

        // The status passed carries C, C and Z. Afterwards E02's 401/USD row holds C and its
        // 401/CNY row holds Z, while its 0 and 402 rows stay B.
        assertTrue(McFlowStatus.updateMcCalculateStatus(M, D, 401L, ACTUAL, FY, JAN, ENTITY, 1004L, null,
                new McFlowStatus("C", "C", "Z", null, null)).isSuccess());
        assertEquals(Arrays.asList("0/CNY/B", "0/USD/B", "401/CNY/Z", "401/USD/C", "402/CNY/B", "402/USD/B"), rows("E02"));
        // Reading 401 for org 1004 puts both rows together: calculate comes back C and convert
        // comes back Z.
        McFlowStatus e02 = McFlowStatus.getMcStatus(M, D, 401L, ACTUAL, FY, JAN, ENTITY, 1004L);
        assertEquals("C", e02.getCalculate().getStatus());
        assertEquals("Z", e02.getConvert().getStatus());
        // The batch read on business model 0 still shows merge status B for 1003, since the update
        // touched only 401.
        Map<Long, McFlowStatus> all = McFlowStatus.batchGetMcStatus(M, D, 0L, ACTUAL, FY, JAN, ENTITY, new HashSet<>(Arrays.asList(1003L, 1004L)));
        assertEquals("B", all.get(1003L).getMergeStatus().getStatus());
    }

    @Test
    public void flowTreeFollowsTheEntityTreeWithItsRows() {
        // Only this test adds the flow fixture on top of the model.
        Store.load(Paths.get("src/test/resources/allinone/flow.json"));
        McFlowContext ctx = McFlowServiceHelper.buildFlowContext(M, D, 401L, ACTUAL, FY, JAN, ENTITY, 1002L, null);
        McFlow root = McFlowServiceHelper.queryMergeFlowTree(ctx);
        assertEquals("G01", root.getEntityMember().getNumber());
        // The children come back in E01, E02 order, and the status assertions below rely on that
        // index order.
        assertEquals(Arrays.asList("E01", "E02"), root.getChildren().stream().map(c -> c.getEntityMember().getNumber()).collect(Collectors.toList()));
        McFlow e01 = root.getChildren().get(0);
        assertEquals("C", e01.getMcFlowStatus().getCalculate().getStatus());
        assertEquals("B", root.getChildren().get(1).getMcFlowStatus().getCalculate().getStatus());
        // Pair equality depends on order: for "DC", E02 gives USD first and CNY second.
        assertEquals(Pair.onePair("USD", "CNY"), McFlowServiceHelper.getECPCCurrencyNum("DC", root.getChildren().get(1).getEntityMember()));
    }
}

/*
 * Checks the debit and credit balance check on entries. isBalance gives the overall verdict, and
 * computeIfNoBalance groups rows by the chosen balance type and passes each group's model to a
 * consumer. getNonBalanceDataWithInfo turns unbalanced groups into messages. rows loads head or
 * detail rows, with their fields, through the same loader the entry operations use.
 */
package kd.epm.emr.business.adjust.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBalanceCheckModel;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import stubhost.Store;

public class AdjustBalanceCheckServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
    }

    private static List<IDynamicRow> rows(String entity, String field, long id) {
        return AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.LoadWithFields, entity, null,
                new QFilter(field, "=", id).toArray(), null);
    }

    @Test
    public void groupsAreBalancedByGroupNumberOrByOrganisation() {
        AdjustBalanceCheckService service = new AdjustBalanceCheckService(1L, 403L);
        IDynamicRow head = rows("emr_rptadjust", "id", 9001L).get(0);
        List<IDynamicRow> balanced = rows("emr_adjustdata_t1", "adjust", 9001L);
        // Entry 9001 balances as a whole.
        assertTrue(service.isBalance(head, balanced));
        // per organisation E01 has only the debit and E02 only the credit
        Map<String, AdjustBalanceCheckModel> byOrg = new HashMap<>();
        // Grouped by organisation, neither group balances on its own, so the call returns true and
        // hands both groups to the consumer, keyed by group key.
        assertTrue(service.computeIfNoBalance(AdjustBalanceTypeEnum.BALANCEWITHORG, head, balanced, m -> byOrg.put(m.getGroupKey(), m)));
        assertEquals(2, byOrg.size());

        List<IDynamicRow> unbalanced = rows("emr_adjustdata_t1", "adjust", 9002L);
        assertFalse(service.isBalance(rows("emr_rptadjust", "id", 9002L).get(0), unbalanced));
        // checkAdjustBalance is given 9001's head together with 9002's rows.
        Map<String, AdjustBalanceCheckModel> groups = new HashMap<>(service.checkAdjustBalance(head, unbalanced));
        List<String> msgs = service.getNonBalanceDataWithInfo(AdjustBalanceTypeEnum.BALANCE, groups);
        assertEquals(1, msgs.size());
        // Group G01 is reported with debit 50, credit 0 and a difference of 50, which is 50 minus
        // 0.
        assertTrue(msgs.get(0), msgs.get(0).startsWith("分组号- G01，借方金额50，贷方金额0，借贷差额50，不平衡校验请检查；"));
    }
}

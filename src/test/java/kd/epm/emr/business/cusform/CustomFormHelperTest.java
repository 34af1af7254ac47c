/*
 * Deploys adjustment entry tables through CustomFormHelper and checks the DDL recorded by Host.
 * The fixture already holds t_emr_adj_e1, so only its missing fremark column is added, and its
 * default fills the existing row 652. t_emr_adj_e2 does not exist yet, so a single create-table
 * statement with fid and fremark is issued.
 */
package kd.epm.emr.business.cusform;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import stubhost.Host;
import stubhost.Store;

public class CustomFormHelperTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/cusform/entrytable.json"));
    }

    @Test
    public void existingTableGetsOnlyMissingColumnsWithDefaultNewTableIsCreated() {
        Map<String, Object> remark = CustomFormHelper.buildComlunFieldMap(DbFieldDateTypeEnum.VARCHAR, "fremark", null);
        // The default is set on the column map after it is built. It is the value the existing row
        // 652 receives.
        remark.put("defaultvalue", "-");
        EPDMDataResponse<Map<String, Object>> r = CustomFormHelper.deployAdjustEntryTable("t_emr_adj_e1", Arrays.asList(
                CustomFormHelper.buildFidFieldMap(), CustomFormHelper.buildComlunFieldMap(DbFieldDateTypeEnum.DECIMAL, "FAMOUNT", null), remark));
        assertEquals(200, r.getCode());
        // FAMOUNT does not appear in the DDL, so only fremark is added, as a varchar of length
        // 200.
        assertEquals("[{kind=ddl, what=alter table t_emr_adj_e1 add fremark varchar(200)}]", Host.records().toString());
        assertEquals("-", Store.row("emr_adj_e1", 652L).get("remark"));

        r = CustomFormHelper.deployAdjustEntryTable("t_emr_adj_e2", Arrays.asList(CustomFormHelper.buildFidFieldMap(), remark));
        assertEquals(200, r.getCode());
        // Host.records keeps every DDL in order, so the create statement is the second record.
        // Types are written as DbFieldDateTypeEnum numbers, with fid as LONG of length 11.
        assertEquals("{kind=ddl, what=create table t_emr_adj_e2 [fid " + DbFieldDateTypeEnum.LONG.getNumber() + "(11), fremark "
                + DbFieldDateTypeEnum.VARCHAR.getNumber() + "(200)]}", Host.records().get(1).toString());
    }
}

/*
 * Checks AdjustDDLServiceHelper. Enabling business model 403 creates an entry form, a head form
 * and a table whose names share one suffix, registers the entry form's fields and column names,
 * and issues a create-table statement that Host records. A model of another kind gets nothing, and
 * asking for the table of a model never enabled throws KDBizException.
 */
package kd.epm.emr.business.adjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import stubhost.Host;
import stubhost.Schema;
import stubhost.Store;

public class AdjustDDLServiceHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
    }

    @Test
    public void enableProvisionsEntryFormHeadFormAndTable() {
        AdjustDDLServiceHelper.initCustomizedFormAndTable(1L, 403L);
        String entryForm = AdjustDDLServiceHelper.queryEntryFormNum(1L, 403L);
        String table = AdjustDDLServiceHelper.queryEntryTable(1L, 403L);
        assertTrue(entryForm.startsWith("emr_adjustdata_"));
        assertTrue(AdjustDDLServiceHelper.queryHeadFormNum(1L, 403L).startsWith("emr_rptadjust_"));
        // The table name is "t_emr_entry" plus the part of the entry form number after
        // "emr_adjustdata_".
        assertEquals("t_emr_entry" + entryForm.substring("emr_adjustdata_".length()), table);
        // entry form: the template's fields plus one member field per dimension of the business model
        assertEquals("emr_memberofaccount",
                ((BasedataProp) EntityMetadataCache.getDataEntityType(entryForm).getProperty("d_account")).getBaseEntityId());
        // The entry form's adjust field refers to emr_rptadjust, and d_process is stored in column
        // fd_process.
        assertEquals("emr_rptadjust", Schema.of(entryForm).refs.get("adjust"));
        assertEquals("fd_process", Schema.of(entryForm).aliases.get("d_process"));
        String ddl = null;
        // Keeps the last recorded ddl statement, which is the entry table's create statement.
        for (Object r : Host.records()) {
            if ("ddl".equals(((Map<?, ?>) r).get("kind"))) {
                ddl = (String) ((Map<?, ?>) r).get("what");
            }
        }
        assertTrue(ddl, ddl.startsWith("create table " + table + " [fid bigint(11), fadjustid bigint"));
        assertTrue(ddl, ddl.contains("fd_account bigint"));

        // a business model of a non-consolidation kind gets nothing
        AdjustDDLServiceHelper.initCustomizedFormAndTable(1L, 402L);
        // Still one relation row: the call for 402 added none.
        assertEquals(1, Store.rows("emr_adjustrelation").size());
    }

    @Test(expected = KDBizException.class)
    public void entryFormOfModelNotEnabledIsRefused() {
        AdjustDDLServiceHelper.queryEntryTable(1L, 401L);
    }
}

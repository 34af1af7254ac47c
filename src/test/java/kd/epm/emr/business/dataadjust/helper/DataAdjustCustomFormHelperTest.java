/*
 * Enabling custom forms for model 402 creates one route record. The record names a generated entry
 * form and its table, and the form's metadata and a create-table statement are registered with it.
 * A second call reuses that route instead of adding another.
 */
package kd.epm.emr.business.dataadjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import stubhost.Host;
import stubhost.Store;

public class DataAdjustCustomFormHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // Route beans are cached per model across tests. Clearing the cache makes lookups read the
        // freshly loaded store.
        DataAdjustCustomFormHelper.clearRouteBeanCache(1L, 402L);
    }

    @Test
    public void enableBuildsEntryFormTableAndRouteOnce() {
        DataAdjustCustomFormHelper.initCustomizedFormAndTable(1L, 402L);
        List<Map<String, Object>> routes = Store.rows("emr_dataadjust_route");
        assertEquals(1, routes.size());
        String entryForm = (String) routes.get(0).get("entryformnum");
        String table = (String) routes.get(0).get("entrytable");
        assertTrue(entryForm.startsWith("emr_datad_"));
        // The table name is derived from the form suffix: a form emr_datad_X gets the table
        // t_emr_datadX, with no underscore before the suffix.
        assertEquals("t_emr_datad" + entryForm.substring("emr_datad_".length()), table);
        // Dimension fields are named dim_ plus the dimension, and Entity's field points to the
        // base data entity emr_memberofentity.
        assertEquals("emr_memberofentity",
                ((BasedataProp) EntityMetadataCache.getDataEntityType(entryForm).getProperty("dim_entity")).getBaseEntityId());
        // The column list starts with fid bigint(11). Dimension columns are bigint, the text field
        // varchar(200) and the number field decimal, each prefixed fdim_.
        assertTrue(Host.records().toString().contains("create table " + table + " [fid bigint(11)"));
        assertTrue(Host.records().toString().contains("fdim_scenario bigint, fdim_remark varchar(200), fdim_amount decimal]"));

        // The route now exists, so the second call neither adds a record nor changes the entry
        // form number.
        DataAdjustCustomFormHelper.initCustomizedFormAndTable(1L, 402L);
        assertEquals(1, Store.rows("emr_dataadjust_route").size());
        assertEquals(entryForm, DataAdjustCustomFormHelper.getEntryFormNum(1L, 402L));
    }
}

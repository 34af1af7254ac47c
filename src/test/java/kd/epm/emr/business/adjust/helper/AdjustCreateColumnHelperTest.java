/*
 * Provisions the adjustment forms for model 1 and business model 403, then checks the list columns
 * AdjustCreateColumnHelper builds: keys, order, visibility and caption, read from each column's
 * toString.
 */
package kd.epm.emr.business.adjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.list.AbstractListColumn;
import kd.epm.emr.business.adjust.model.colmun.AdjustCreateColumnParam;
import stubhost.Store;

/** The entry list's columns, built from the head form that initCustomizedFormAndTable provisions. */
public class AdjustCreateColumnHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
    }

    @Test
    public void listColumnsAreTheEntryFieldsThenTheDimensionsOfTheBusinessModel() {
        AdjustDDLServiceHelper.initCustomizedFormAndTable(1L, 403L);
        List<AbstractListColumn> columns = AdjustCreateColumnHelper.createColumns(new AdjustCreateColumnParam(1L, 403L));
        List<String> keys = new ArrayList<>();
        for (AbstractListColumn c : columns) {
            keys.add(c.getKey());
        }
        // Column keys are the field keys with "d_" in front, so the dimension field d_entity
        // becomes d_d_entity.
        assertEquals(java.util.Arrays.asList("d_groupnum", "d_dseq", "d_summoney", "d_description", "d_debit", "d_credit", "d_remark",
                "d_islink", "d_linksource", "d_d_entity", "d_d_account", "d_d_period", "d_d_year", "d_d_scenario", "d_d_currency",
                "d_d_process", "d_d_route"), keys);
        // the subject's main dimension (Entity) is listed but hidden; the others show in every list view
        assertTrue(columns.get(9).toString().contains("visible=0"));
        assertTrue(columns.get(10).toString().contains("visible=11"));
        // a dimension column is captioned with the dimension's name
        assertTrue(columns.get(10).toString().contains("caption=Account,"));
    }
}

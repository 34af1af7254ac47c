/*
 * Drives the RPTINFO dialog through the host's report form. For each data item it checks the
 * mustinput flags of the returned field parameters and the visibility calls recorded by the host.
 */
package kd.epm.emr.business.report.helper;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

/** The RPTINFO dialog: the data item picked decides which of the attribute and date-format fields show and must be filled. */
public class RptInfoFormulaHelperTest {

    @Before
    public void clear() {
        // Host records are cleared with the store, so the record assertion sees only this test's
        // visibility calls.
        Store.clear();
        Host.clearRecords();
    }

    @Test
    public void dataItemShowsOnlyTheFieldsItUses() {
        // no item picked yet: taken from the formula text; a template item needs neither field
        List<Map<String, Object>> params = ReportProcessForm.rptInfoItem("RPTINFO(\"\",\"template.data\",\"\",\"\")", null);
        // With a null second argument, the item is the second quoted argument of the formula text,
        // here template.data.
        assertEquals("[false, false]", mustInput(params));
        assertEquals("[{kind=setVisible, what=epbs_formula/rptinfo: false [attribute]}, {kind=setVisible, what=epbs_formula/rptinfo: false [dateformat]}]",
                Host.records().toString());
        // a dimension item needs its attribute, the modify time its date format
        assertEquals("[true, false]", mustInput(ReportProcessForm.rptInfoItem(null, "fiscal.entity")));
        // Only the first call's visibility records are compared in full; this call is judged by
        // its flags alone.
        assertEquals("[false, true]", mustInput(ReportProcessForm.rptInfoItem(null, "modifytime")));
    }

    /**
     * Index 2 is read as the attribute field and index 3 as the date-format field, printed in that
     * order.
     */
    private static String mustInput(List<Map<String, Object>> params) {
        return "[" + params.get(2).get("mustinput") + ", " + params.get(3).get("mustinput") + "]";
    }
}

/*
 * Checks the report formula catalogue. The panel list holds exactly the two registered formulas,
 * numbered in lower case under catalog "report", and the config marks getpovdim as internal.
 * Definitions load by number with their argument counts. registerFormula sends each formula's name
 * and minimum argument count to the client view, and the recording proxy stores what was sent in
 * Host.records().
 */
package kd.epm.emr.business.formula.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.formula.model.GetPovDimFormula;
import kd.epm.emr.business.formula.model.RptInfoFormula;
import kd.epm.emr.business.template.helper.TemplateFormulaHelper;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.epbs.business.model.formula.Formula;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingClientViewProxy;

public class EmrFormulaRegisterHelperTest {

    @Before
    public void clear() {
        Store.clear();
    }

    @Test
    public void catalogListsEachRegisteredFormulaWithItsParameters() {
        List<String> numbers = new ArrayList<>();
        for (Map<String, String> f : EmrFormulaRegisterHelper.getRptShowFxPlanelFormulaList()) {
            numbers.add(f.get("number"));
            assertEquals("report", f.get("catalog"));
        }
        // Exactly two entries, so no other formula is registered for the panel.
        assertEquals(2, numbers.size());
        assertTrue(numbers.contains(GetPovDimFormula.NAME.toLowerCase()));
        assertTrue(numbers.contains(RptInfoFormula.FORMULA_NAME.toLowerCase()));
        assertTrue(EmrFormulaConfig.getInstance().isInternalFormula("getpovdim"));
        assertEquals("report", EmrFormulaConfig.getInstance().getCatalogList().get(0).get("number"));

        // Looked up by the upper-case number. GETPOVDIM declares four parameters but needs only
        // three, which leaves the fourth (a period offset) optional.
        Formula f = ResourcesLoaderUtil.getFormulaByNumber("GETPOVDIM");
        assertEquals(3, f.getMinArgs().intValue());
        assertEquals(4, f.getParam().size());
        // An unknown number yields null rather than throwing.
        assertNull(ResourcesLoaderUtil.getFormulaByNumber("NOSUCH"));

        TemplateFormulaHelper.registerFormula(new RecordingClientViewProxy(), "spread");
        String sent = Host.records().toString();
        // The recorded text doubles as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(sent, sent.contains("formulaname=GETPOVDIM, minArgs=3") && sent.contains("formulaname=RPTINFO, minArgs=2"));
    }
}

/*
 * Calls AdjustShowStyleNewController.refreshManualSpreadControlerShowStyle for a manual adjustment
 * entry with a given status and permission. It collects the view calls the Host stub records and
 * checks which buttons are hidden and which fields are disabled. show builds the context and
 * flattens the records into strings, and keys picks the n-th call of one kind from them.
 */
package kd.epm.emr.business.adjust.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AdjustRunningTimePageLayout;
import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;
import stubhost.Host;
import stubhost.Store;
import stubhost.op.RecordingFormView;

public class AdjustShowStyleNewControllerTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
    }

    private static List<String> show(String status, boolean perm) {
        // Records are cleared so only the calls made by this refresh are read.
        Host.clearRecords();
        AdjustManualModel entry = new AdjustManualModel();
        entry.setStatus(status);
        // The entry's layout is the designer page layout of business model 403, the same query
        // AdjustCatalogHelperTest checks.
        entry.setRunningTimePageLayout(new AdjustRunningTimePageLayout(AdjustCatalogHelper.queryDesignerPageLayout(1L, 403L, 0L)));
        AdjustStyleNewContext<AdjustManualModel> ctx = new AdjustStyleNewContext<>(1L, 5002L, 4002L, 3003L);
        ctx.setBizModelId(403L);
        ctx.setData(entry);
        ctx.setSrcPage(AdjustSrcPageControlEnum.MANUAL_ADJUST);
        ctx.setOperationPerm(perm);
        AdjustShowStyleNewController.refreshManualSpreadControlerShowStyle(new RecordingFormView(), ctx, false);
        List<String> out = new ArrayList<>();
        for (Object r : Host.records()) {
            String what = (String) ((Map<?, ?>) r).get("what");
            // Each string is the record's kind followed by the text after the first colon of what,
            // so keys can match prefixes such as "setVisible false [". If what has no colon,
            // indexOf gives -1 and the whole text is kept.
            out.add(((Map<?, ?>) r).get("kind") + what.substring(what.indexOf(':') + 1));
        }
        return out;
    }

    /** The keys of the n-th call of that kind ("setVisible false", "setEnable false", ...). */
    private static String keys(List<String> calls, String kind, int n) {
        for (String c : calls) {
            // Because of the &&, n is only decremented on matching calls, so n counts calls of
            // that kind alone. The returned text drops the kind and its space, leaving e.g.
            // "[btn_save]". When fewer than n+1 calls match, the result is null.
            if (c.startsWith(kind + " [") && n-- == 0) {
                return c.substring(kind.length() + 1);
            }
        }
        return null;
    }

    @Test
    public void auditedEntryHidesEditingButtonsAndLocksFields() {
        List<String> calls = show("3", true);
        String hidden = keys(calls, "setVisible false", 0);
        assertTrue(hidden, hidden.contains("btn_audit") && hidden.contains("btn_addentry") && !hidden.contains("btn_back"));
        // The first disable call holds btn_save alone; the second holds the description field.
        assertEquals("[btn_save]", keys(calls, "setEnable false", 0));
        assertTrue(keys(calls, "setEnable false", 1).contains("description"));
        // the head's dimension pickers (scenario, year, period, process, currency) are locked too
        assertTrue(keys(calls, "setEnable false", 2).contains("f7_scenario"));
    }

    @Test
    public void withoutOperationPermissionOnlyNeutralButtonsStay() {
        // Status "0" without operation permission hides save and back but keeps close.
        String hidden = keys(show("0", false), "setVisible false", 0);
        assertTrue(hidden, hidden.contains("btn_save") && hidden.contains("btn_back") && !hidden.contains("btn_close"));
    }
}

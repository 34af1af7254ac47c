/*
 * Moves articulation formulas between the text of the formula editor and a check model. An editor
 * formula is split at its comparison into left and right sides plus a compare type, and the model
 * is cached in the page cache. A saved model is shown with items in member names, and the editor's
 * keyed items are read back into the same formulas.
 */
package kd.epm.emr.business.rules.articulationcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Store;
import stubhost.op.MapPageCache;

public class ChkFormulaServiceHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
    }

    @Test
    public void editorFormulaIsSplitIntoSidesAndComparisonAndCached() {
        ChkFormulaModel model = new ChkFormulaModel();
        model.setModelId(1L);
        MapPageCache pageCache = new MapPageCache();
        // The text is split at ">=": the left side is A01, the right side keeps its "*2", and ">="
        // becomes compare type "3".
        ChkFormulaServiceHelper.checkFormula("V(\"BM01\",\"Account.A01\")>=V(\"BM01\",\"Account.A02\")*2", pageCache, model, null);
        assertEquals("V(\"BM01\",\"Account.A01\")", model.getLeftformula());
        assertEquals("V(\"BM01\",\"Account.A02\")*2", model.getRightformula());
        assertEquals("3", model.getComparetype());

        ChkFormulaServiceHelper.cacheChkFormulaModel(pageCache, model);
        // The model is cached as serialized bytes under "checkmodel" and deserialized here.
        ChkFormulaModel cached = ObjectSerialUtil.deSerializedBytes(pageCache.get("checkmodel"));
        assertEquals(model.getRightformula(), cached.getRightformula());

        try {
            // A formula without a comparison cannot be split, so it is refused.
            ChkFormulaServiceHelper.checkFormula("V(\"BM01\",\"Account.A01\")", pageCache, model, null);
            fail("a formula without comparison is refused");
        } catch (KDBizException expected) {
            assertEquals("勾稽公式错误。", expected.getMessage());
        }
    }

    @Test
    public void savedFormulaIsShownInTheEditorAndReadBack() {
        ChkFormulaModel model = new ChkFormulaModel();
        model.setModelId(1L);
        model.setLformulatemp("V(\"BM01\",\"Account.A01\")");
        model.setRformulatemp("V(\"BM01\",\"Account.A02\")*2");
        model.setComparetype("3");
        MapPageCache pageCache = new MapPageCache();
        String shown = ((JSONObject) ChkFormulaServiceHelper.packFormula(model, pageCache)).getString("data");
        // Each V(...) item is shown as {"formula_fx_<key>","<text in member names>"}, while
        // operators such as ">=" and "*2" stay as plain text.
        assertTrue(shown, shown.matches("\\{\"formula_fx_\\w+\",\"V\\(Report data.NULL.Account@Revenue\\)\"}>="
                + "\\{\"formula_fx_\\w+\",\"V\\(Report data.NULL.Account@Cost\\)\"}\\*2"));

        // the editor hands its items back by key: {"formula_fx_.."}
        ChkFormulaModel back = new ChkFormulaModel();
        back.setModelId(1L);
        // The regex drops the text part of each item, turning {"formula_fx_x","V(...)"} into
        // {"formula_fx_x"}. checkFormula then resolves these keys through the same page cache that
        // packFormula filled.
        ChkFormulaServiceHelper.checkFormula(shown.replaceAll(",\"[^\"]*\"}", "}"), pageCache, back, null);
        assertEquals(model.getLformulatemp(), back.getLeftformula());
        assertEquals(model.getRformulatemp(), back.getRightformula());
        assertEquals("3", back.getComparetype());
    }
}

/*
 * Checks translation between field expressions and field scope objects, and back to text, for
 * business model 402 of model 1. Before each test the Store and ThreadCache are cleared, the model
 * fixture is reloaded, and the remark and amount fields are looked up. field parses an expression
 * for remark, and back writes a parsed scope out again with an empty list as its fourth argument.
 * FieldScopeDTOValidator is run on the parsed scopes to check the messages it returns.
 */
package kd.epm.emr.business.template.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import stubhost.Store;

public class ExpressionTransHelperTest {
    private BizModelFieldBean remark;
    private BizModelFieldBean amount;

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        BizModelBean notes = EpbsModelCacheHelper.get(1L).getBizModelById(402L);
        remark = (BizModelFieldBean) notes.getBizModelDim("remark");
        amount = (BizModelFieldBean) notes.getBizModelDim("amount");
    }

    private FieldScopeDTO field(String expr) {
        // Always parses against the remark field with false as the last argument; only the SUM
        // case below passes true.
        return ExpressionTransHelper.exprStr2FieldScope(1L, 402L, remark, expr, false);
    }

    private static String back(FieldScopeDTO dto) {
        return ExpressionTransHelper.transScopeInfo2Expr(1L, false, false, Collections.<String>emptyList(), dto.getIScopeInfo());
    }

    @Test
    public void expressionsBecomeFieldScopesAndBack() {
        // A bare member number is read as an equality scope and written back wrapped in DATA.
        FieldScopeDTO data = field("A01");
        assertEquals("=", data.getScopes().get(0).getCp());
        assertEquals("DATA(\"A01\")", back(data));
        assertNull(FieldScopeDTOValidator.validate(data, false));

        // FIXED marks the scope as a sum, and its operator comes back in lower case as eq.
        FieldScopeDTO fixed = field("FIXED(\"Total\",EQ(\"x\"))");
        assertTrue(fixed.isSum());
        assertEquals("FIXED(\"Total\",eq(\"x\"))", back(fixed));

        // LIST makes a float scope; AND joins two rows, and the second row's NOTEQ is read as the
        // operator !=.
        FieldScopeDTO list = field("LIST(AND(EQ(\"a\"),NOTEQ(\"b\")))");
        assertTrue(list.isFloat());
        assertEquals("!=", list.getScopes().get(1).getCp());
        // a float needs its start position
        assertEquals("请选择浮动起始位置。", FieldScopeDTOValidator.validate(list, false));

        // Parsed against the amount field with true as the last argument, the IN values become a
        // single comma-joined scope value.
        FieldScopeDTO sum = ExpressionTransHelper.exprStr2FieldScope(1L, 402L, amount, "SUM(\"amount\",IN(\"a\",\"b\"))", true);
        assertEquals("a,b", sum.getScopes().get(0).getValue());
        // the condition is on the number field "amount"
        assertEquals("第1行：请输入正确的数值条件。", FieldScopeDTOValidator.validate(sum, false));
    }

    @Test
    public void orConditionsAreReadBackAsWritten() {
        // the condition dialog's rows, all joined with OR
        FieldScopeDTO list = field("LIST(AND(EQ(\"a\"),EQ(\"b\")))");
        // Flagging every row or makes the writer join the rows with OR instead of AND, and the
        // operators come back in lower case.
        list.getScopes().forEach(e -> e.setOr(true));
        String text = ExpressionTransHelper.transScopeInfo2Expr(1L, false, true, null, list.getIScopeInfo());
        assertEquals("LIST(OR(eq(\"a\"),eq(\"b\")))", text);
        // Parsing the written text sets or on both rows again, and checkMixedCondition returns
        // true for this all-OR list.
        FieldScopeDTO back = field(text);
        assertTrue(back.getScopes().get(0).isOr() && back.getScopes().get(1).isOr());
        assertTrue(new FieldScopeDTOValidator(back).checkMixedCondition());
    }
}

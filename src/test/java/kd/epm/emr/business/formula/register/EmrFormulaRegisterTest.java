/*
 * Evaluates GETPOVDIM and RPTINFO through CalculateService against a CalContext that holds the
 * page members of a report for E01 in February. eval registers one expression, runs the batch and
 * only then reads the value. An exception returned as the value is turned into its message so it
 * can be compared as a string.
 */
package kd.epm.emr.business.formula.register;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import stubhost.Store;

public class EmrFormulaRegisterTest {
    /**
     * The order matters: the value is read after batchCalculate, and the status from
     * addCalculateExpress identifies which result to read.
     */
    private static Object eval(CalContext ctx, String formula) {
        CalculateService service = new CalculateService(ctx);
        ExpressStatus status = service.addCalculateExpress(formula);
        service.batchCalculate();
        Object v = service.evalExpress(status);
        // Failures come back as a value rather than being thrown, so the message is compared like
        // any other result.
        return v instanceof Exception ? ((Exception) v).getMessage() : v;
    }

    @Test
    public void reportFormulasReadThePageMembersOfTheReport() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        // the page members of a report of E01 for February, as the report's formula calculator hands them over
        CalContext ctx = new CalContext(1L, 401L, 0L, 1003L, Arrays.asList(
                new CalCommonDim("Entity", "Entity", "", "", new CalMember(201L, "Entity_V", "G01", "", 1003L, "E01", "Company 01")),
                new CalCommonDim("Period", "Period", "", "", new CalMember(203L, "Period_V", "Q1", "", 3004L, "M_M02", "February"))));
        // The org repeats the Entity page member E01, and mainDimNum names the entity dimension
        // for the calculator.
        ctx.setOrg("E01");
        ctx.setProperty("mainDimNum", "Entity");

        // sys#name yields the member's name, with an empty prefix.
        assertEquals("Company 01", eval(ctx, "GETPOVDIM(\"\",\"Entity\",\"sys#name\")"));
        // one period back
        assertEquals("Last: M_M01", eval(ctx, "GETPOVDIM(\"Last: \",\"Period\",\"sys#number\",-1)"));
        // RPTINFO takes the prefix, the path fiscal.entity, the attribute and a fourth, here
        // empty, argument.
        assertEquals("Org-Company 01", eval(ctx, "RPTINFO(\"Org-\",\"fiscal.entity\",\"sys#name\",\"\")"));
        // Called with three arguments it returns a message stating that exactly four are required,
        // without evaluating.
        assertEquals("rptinfo函数只能有4个参数，但当前设置了3个。", eval(ctx, "RPTINFO(\"Org: \",\"fiscal.entity\",\"sys#name\")"));
    }
}

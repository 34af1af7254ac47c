/*
 * Checks sheet formula calculation. calculateSheet evaluates each formula cell against the sheet's
 * own values and writes numeric results into the cells. It returns the addresses of the cells it
 * calculated and passes each failing formula to the error consumer. The filter passed here accepts
 * every cell, and the errors are collected into a list so the test can count them.
 */
package kd.epm.emr.business.spread.datacollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import stubhost.Store;

public class ReportCalculateHelperTest {

    @Before
    public void clear() {
        Store.clear();
    }

    @Test
    public void formulasReadTheSheetAndNumbersAreWrittenStraight() {
        Sheet sheet = new Sheet("S1", 3, 5);
        sheet.getCell(0, 0).setValue(new BigDecimal("1.5"));
        sheet.getCell(0, 1).setValue(new BigDecimal("2"));
        // C1 = A1 + B1*2 = 1.5 + 2*2 = 5.5.
        sheet.getCell(0, 2).setFormula("A1+B1*2");
        sheet.getCell(0, 3).setFormula("7");
        // A2 = C1 - E2 needs C1 already calculated; E2 is blank, so the result is 5.5 - 0 = 5.5.
        sheet.getCell(1, 0).setFormula("C1-E2");
        sheet.getCell(1, 2).setFormula("NOSUCHFN(A1)");
        List<ErrorMsg> errors = new ArrayList<>();

        List<String> axes = ReportCalculateHelper.calculateSheet(sheet, new CalContext(1L, 401L, 0L, 0L, new ArrayList<>()),
                c -> true, errors::add);

        // D1's formula is a bare number, written straight into the cell and not listed, so only
        // C1, A2 and C2 come back, in row order.
        assertEquals(Arrays.asList("C1", "A2", "C2"), axes);
        assertEquals(0, new BigDecimal("5.5").compareTo(new BigDecimal(sheet.getCell(0, 2).getValue().toString())));
        assertEquals(0, new BigDecimal("7").compareTo(new BigDecimal(sheet.getCell(0, 3).getValue().toString())));
        // a blank cell reads 0
        assertEquals(0, new BigDecimal("5.5").compareTo(new BigDecimal(sheet.getCell(1, 0).getValue().toString())));
        // The unknown function leaves C2 without a value and adds exactly one error.
        assertNull(sheet.getCell(1, 2).getValue());
        assertEquals(1, errors.size());
    }
}

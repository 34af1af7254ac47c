/*
 * Evaluates a sheet's formulas and writes the results back into its cells. calculateSheet points
 * the context's data provider at the sheet and walks formula cells, either the whole table in
 * batches or only the rectangle under RANGE_KEY. Plain numbers go straight into their cells, and
 * the rest are queued on a CalculateService. calFormula runs each batch, stores the values or
 * nulls, and resets the shared list, map and service; the addresses of all queued formulas are
 * returned.
 */
package kd.epm.emr.business.spread.datacollect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.refrence.CalcQueue;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.RangeModel;

public class ReportCalculateHelper {

    //分批阈值，单批次计算的公式数量
    private static final int BATCH_SIZE = 10000;

    public static final String FORMULA_FAIL_FLAG = "formula_fail";
    public static final String RANGE_KEY = "range";

    /**
     *
     * @param sheet
     * @param ctx
     * @return 返回对目标sheet计算的公式内容
     */
    public static List<String> calculateSheet(ISheet sheet, ICalContext ctx) {
        return calculateSheet(sheet, ctx, cell -> true, null);
    }

    /**
     *
     * @param sheet
     * @param ctx
     * @param beCalFunc 返回true则计算，否则不计算
     * @return 返回对目标sheet计算的公式内容
     */
    public static List<String> calculateSheet(ISheet sheet, ICalContext ctx, Function<Cell, Boolean> beCalFunc) {
        return calculateSheet(sheet, ctx, beCalFunc, null);
    }

    /**
     *
     * @param sheet
     * @param ctx
     * @param beCalFunc 返回true则计算，否则不计算
     * @param error 公式计算异常信息接收器，可为null
     * @return 返回对目标sheet计算的公式内容
     */
    public static List<String> calculateSheet(ISheet sheet, ICalContext ctx, Function<Cell, Boolean> beCalFunc, Consumer<ErrorMsg> error) {
        CalculateService service = new CalculateService(ctx);
        //为sheet设置表格数据提供器
        ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        List<String> allAxis = new ArrayList<>(64);
        List<String> batchAxis = new ArrayList<>(BATCH_SIZE);
        Map<String, ExpressStatus> batchStatus = new HashMap<>(BATCH_SIZE);
        // Atomic only so the lambda can update it; it counts queued formulas and is reset after
        // each batch.
        AtomicInteger formulaCount = new AtomicInteger();

        Consumer<Cell> consumer = c -> {
            if (c.hasFormula() && beCalFunc.apply(c)) {
                String formula = c.getFormula();
                //是数字
                if (checkNumber(formula)) {
                    //数字公式直接赋值到格子
                    c.setValue(new Variant(new BigDecimal(formula)).toBigDecimal());
                } else {
                    String axis = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
                    allAxis.add(axis);
                    batchAxis.add(axis);
                    // The status is kept per address so calFormula can evaluate that exact
                    // expression once the batch has run.
                    batchStatus.put(axis, service.addCalculateExpress4Book(formula, axis, true, false));
                    formulaCount.incrementAndGet();
                }
            }
        };
        RangeModel range = (RangeModel) ctx.getProperty(RANGE_KEY);
        if (range == null) {
            Pair<Integer, Integer> rowCowIndex = Pair.onePair(0, 0);
            // The update sets row to p1 - 1 and then increments it, so the next pass starts at the
            // row the iterator returned, resuming at the column in p2.
            for (int row = 0; row < sheet.getTable().size(); row = rowCowIndex.p1 - 1, row++) {
                rowCowIndex = sheet.iteratorCells4cal(consumer, formulaCount, BATCH_SIZE, row, rowCowIndex.p2);
                //-1 表示已遍历到末尾
                if (rowCowIndex.p1 == -1) {
                    // The final, possibly partial, batch is computed before returning.
                    calFormula(sheet, service, batchAxis, batchStatus, error);
                    return allAxis;
                }
                formulaCount.set(0);
                calFormula(sheet, service, batchAxis, batchStatus, error);
            }
        } else {
            // A range is walked in one pass and computed as a single batch, with no BATCH_SIZE
            // split.
            sheet.iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), consumer);
            calFormula(sheet, service, batchAxis, batchStatus, error);
        }
        return allAxis;
    }

    /**
     * 批量计算当前批次的公式并回填单元格
     */
    private static void calFormula(ISheet sheet, CalculateService service, List<String> batchAxis,
                                   Map<String, ExpressStatus> batchStatus,Consumer<ErrorMsg> errorConsumer) {
        if (batchAxis.isEmpty()) {
            return;
        }
        service.batchCalculate();
        batchAxis.forEach(axis-> {
            Point p = ExcelUtils.pos2Point(axis);
            Cell cell = sheet.getCell(p.y, p.x);
            cell.removeUserObject(FORMULA_FAIL_FLAG);
            Object value = service.evalExpress(batchStatus.get(axis));
            // A CalcQueue result is unwrapped to its value; an Exception is reported with the
            // address as dims and cellid 0, and the cell is emptied.
            if (value instanceof CalcQueue) {
                value = ((CalcQueue) value).getValue();
            }
            if (value instanceof Exception) {
                if(errorConsumer != null){
                    errorConsumer.accept(new ErrorMsg(axis,cell.getFormula(),((Exception) value).getMessage(),0));
                }
                cell.setValue(null);
            } else {
                cell.setValue(value);
            }
        });
        batchAxis.clear();
        batchStatus.clear();
        service.clear();
    }

    /**
     *  判断是否为int或者double类型
     * @param str
     * @return
     */
    public static boolean checkNumber(String str) {
        //空的返回false，单个符号‘-’也返回false
        if (str == null || str.isEmpty()) {
            return false;
        }
        int dotCount = 0;
        // Scans from the end, so '-' is accepted only at index 0 after every later char proved a
        // digit or the one dot: "-1.5" and "42" pass, while "-", "1.2.3" and "1-2" fail.
        for (int i = str.length(); --i >= 0;){
            char c = str.charAt(i);
            if (i == 0 && c == '-') {
                return str.length() > 1;
            }
            if (c == '.') {
                if (++dotCount >= 2) {
                    return false;
                }
            } else if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;

    }

}

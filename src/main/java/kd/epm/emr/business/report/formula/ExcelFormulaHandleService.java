/*
 * Keeps the formulas of a sheet's floating areas consistent. Without isReport, it keeps one
 * formula per row or column from each float area's first line and clears the rest. With isReport,
 * it copies those kept formulas across the grown float area and moves relative references one step
 * per line. Every write updates the Cell model from sm.getSheet() and then the output: easyInvoker
 * if set, else the IWorksheet. handleFormulaLogic turns batching on, visits each float of every
 * area range, and calls startToInvoke last.
 */
package kd.epm.emr.business.report.formula;

import com.grapecity.documents.excel.IWorksheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * desc: excel 浮动区域公式处理类
 */
public class ExcelFormulaHandleService {

    /**
     * FIX_COL finds a '$' plus a letter at the start of a reference name, which is an absolute
     * column such as "$B5". FIX_ROW finds a '$' plus a digit anywhere in it, which is an absolute
     * row such as "B$5".
     */
    public static final Pattern FIX_COL = Pattern.compile("^\\$[a-zA-Z]");
	public static final Pattern FIX_ROW = Pattern.compile("\\$[0-9]");

    /**
     * sm supplies the area ranges and the Cell model that is updated alongside the output.
     */
    private ISheetManager sm;
	private SpreadEasyInvoker easyInvoker;
    private IWorksheet sheet;

	/**
	 * easyInvoker stays null here, so setBatch and startToInvoke do nothing and setFormula writes
	 * to the worksheet.
	 */
	public ExcelFormulaHandleService(ISheetManager sm, IWorksheet sheet){
		this.sm = sm;
		this.sheet = sheet;
	}

    /**
     * sheet stays null here, so every formula write goes through the invoker.
     */
    public ExcelFormulaHandleService(ISheetManager sm, SpreadEasyInvoker easyInvoker){
        this.sm = sm;
        this.easyInvoker = easyInvoker;
    }

	public void setBatch(boolean isBatch) {
		if (easyInvoker != null) {
			easyInvoker.setBatch(isBatch);
		}
	}

	public void startToInvoke() {
		if (easyInvoker != null) {
			easyInvoker.startToInvoke();
		}
	}

    /**
     * If neither easyInvoker nor sheet is set, nothing is written.
     */
    public void setFormula(int row, int col, String formula) {
		if (easyInvoker != null) {
			easyInvoker.setFormula(row, col, formula);
		} else if (sheet != null) {
			sheet.getRange(row, col).setFormula(formula);
		}
	}

    /**
     * 设置excel浮动格式的计算公式
     */
    public void handleFormulaLogic(boolean isReport) {
        // Batching is switched on before any formula write, and startToInvoke runs only after all
        // areas are processed.
        setBatch(true);
        //遍历所有浮动数据区域
        sm.getAreaRanges().forEach(dsa -> dsa.getRowColFloatInfos().forEach(f -> {
            QuickFloatBean qfb = new QuickFloatBean(dsa, f);
            if (!isReport) {
                //找出正确的公式<行浮/列浮首个公式>或（没有则需要清空）
                Map<Integer, String> formulaMap = new HashMap<>(16);
                // The map is keyed by column for a row float and by row for any other float, and
                // it becomes the float's stored origin formulas.
                correctFloatFormula(qfb, formulaMap);
                f.getOriginFloatFormula().clear();
                f.setOriginFloatFormula(formulaMap);
            } else {
                if (MapUtils.isNotEmpty(f.getOriginFloatFormula())) {
                    // Floats with no stored formulas are skipped, and the others get a copy of
                    // their stored map.
                    handleFormula4Float(qfb, new HashMap<>(f.getOriginFloatFormula()));
                }
            }
        }));
        startToInvoke();
    }

    /**
     * 行浮/列浮 修正首个公式、其他公式清空
     */
    private void  correctFloatFormula(QuickFloatBean qfb, Map<Integer, String> formulaMap) {
        RangeModel floatDataRange = qfb.getFloatDataRange();
        // For a row-and-column float, every formula in the data range is cleared and none is kept.
        boolean isRCFloat  = FloatTypeEnum.ROWCOL== qfb.getDataAreaSetting().getFloatOnWhere();
        sm.getSheet().iteratorRangeCells(floatDataRange, cell -> {
            if (null != cell && cell.hasFormula()) {
                if (isRCFloat || !isAllowSetFormula(qfb, cell)) {
                    cell.setFormula(null);
                    setFormula(cell.getRow(), cell.getCol(), null);
                } else {
                    // For example, in a row float whose range starts at row 5, a formula at row 5,
                    // column 3 is stored under key 3.
                    formulaMap.put(qfb.isRowFloat() ? cell.getCol() : cell.getRow(), cell.getFormula());
                }
            }
        });
    }

    /**
     * 首行、列可以设置公式
     */
    public boolean isAllowSetFormula(QuickFloatBean qfb, Cell cell) {
        RangeModel floatDataRange = qfb.getFloatDataRange();
        // For a row float only the range's first row (Y_start) qualifies, and for other floats
        // only its first column (X_start).
        return (qfb.isRowFloat() && cell.getRow() == floatDataRange.getY_start())
                || !qfb.isRowFloat() && cell.getCol() == floatDataRange.getX_start();
    }

    /**
     * 浮动区域公式处理
     *
     * @param qfb     描述属性
     * @param formulaMap key-行/列
     */
    public void handleFormula4Float(QuickFloatBean qfb, Map<Integer, String> formulaMap) {
        // Gives how far the float start has moved. For example, original start 5 and current start
        // 8 give offset 3, so references in the first line shift by 3.
        int offset = qfb.getStart() - qfb.getOriginalStart();
        int effectEnd = FloatLogicHelper.getLastEffectFloatRowOrCol(qfb.getDataAreaSetting(), qfb.getFloatInfo(), sm.getSheet());
        int start = qfb.getStart();
        // A result of -1 means no effective line was found, so only the first line is treated as
        // effective.
        if (effectEnd == -1) {
            effectEnd = qfb.getStart();
        }
        int lastEnd = qfb.getEnd();
        // j walks the axis across the float: columns for a row float, rows otherwise.
        for (int j = qfb.getOtherStart(); j <= qfb.getOtherEnd(); j++) {
            String formula = formulaMap.get(j);
            if (StringUtils.isBlank(formula)) {
                continue;
            }
            Expression expression;
            Cell cell = sm.getSheet().getCell(qfb.isRowFloat() ? start : j, qfb.isRowFloat() ? j : start);
            //解析公式
            try {
                expression = ExcelFormulaParserHelper.parse(formula);
            } catch (Exception e) {
                // A parse failure is raised as KDBizException carrying the cell address, the
                // formula and the cause.
                throw new KDBizException(String.format(ResManager.loadKDString("%1s单元格“%2s”公式解析错误：“%3s”。", "ExcelFormulaHandleService_0", "epm-emr-business", new Object[0]), cell.getExcelAxis(), formula, e));
            }

            AtomicBoolean hasRef = new AtomicBoolean(false);
            //引用全部收集起，用来做增长
            List<ReferenceExpr> refParamList = new ArrayList<>();
            Map<AreaExpr, Pair<Boolean, Boolean>> areaParamListMap = new HashMap<>(10);
            // isColFloat is passed as the inverse of isRowFloat, so references are collected and
            // later shifted along the float's direction.
            ExcelFormulaParserHelper.walk(expression, expr -> collectExpressions(expr, refParamList, areaParamListMap, hasRef, !qfb.isRowFloat()));
            //判断有没有增长

            String floatFormula = formula;
            // With offset 0 the stored text is written unchanged, and otherwise the shifted
            // expression is rendered back to text.
            if (offset != 0) {
                if (hasRef.get()) {
                    adjustCellReferences(!qfb.isRowFloat(), refParamList, areaParamListMap, offset);
                }
                floatFormula = expression.toString();
            }
            // The first line is written only when its formula text differs.
            if (!StringUtils.equals(floatFormula, cell.getFormula())) {
                cell.setFormula(floatFormula);
                setFormula(cell.getRow(), cell.getCol(), floatFormula);
            }
            // The same expression objects are shifted by 1 on each effective step, so line start+k
            // carries offset+k in total. For example, with offset 0 and start 5, B5 becomes B6 in
            // row 6 and B7 in row 7.
            for (int i = start + 1; i <= lastEnd; i++) {
                boolean isEffect = effectEnd >= i;
                if (isEffect) {
                    if (hasRef.get()) {
                        adjustCellReferences(!qfb.isRowFloat(), refParamList, areaParamListMap, 1);
                    }
                }

                int r = 0, c = 0;
                if (qfb.isRowFloat()) {
                    r = i;
                    c = j;
                } else {
                    r = j;
                    c = i;
                }


                // Beyond effectEnd the cell may come back null, which the later check allows for.
                Cell floatCell = sm.getSheet().getCell(r, c, isEffect);
                if (isEffect) {
                    floatFormula = expression.toString();
                    // Cells that already hold the expected formula are left alone.
                    if (floatCell.hasFormula() && StringUtils.equals(floatFormula, floatCell.getFormula())) {
                        continue;
                    }
                } else {
                    // Lines past effectEnd get a null formula.
                    floatFormula = null;
                }
                //已生效的浮动、需要设置上公式
                if (isEffect || (!isEffect && floatCell != null && floatCell.hasFormula())) {
                    floatCell.setFormula(floatFormula);
                    setFormula(r, c, floatFormula);
                }
            }
        }
    }

    /**
     * 缓存表单公式中的所有引用信息
     */
    public void collectExpressions(Expression exp, List<ReferenceExpr> refParamList,
                                          Map<AreaExpr, Pair<Boolean, Boolean>> areaParamListMap, AtomicBoolean hasRef, boolean isColFloat) {
        // References fixed along the float axis are not collected, so they are never shifted.
        // hasRef becomes true only when something shiftable is found.
        if (exp instanceof ReferenceExpr) {
            //固定行/列的引用不随浮动调整，直接跳过
            boolean fixRef = isColFloat ? FIX_COL.matcher(((ReferenceExpr) exp).getName()).find() : FIX_ROW.matcher(((ReferenceExpr) exp).getName()).find();
            if (fixRef) {
                return;
            }
            refParamList.add((ReferenceExpr) exp);
            hasRef.set(true);
        } else if (exp instanceof AreaExpr) {
            // The area is split at ':' into its two ends, and each end is tested for being fixed
            // on its own.
            String[] split = ((AreaExpr) exp).getName().split(":");
            boolean fixStartRef = isColFloat ? FIX_COL.matcher(split[0]).find() : FIX_ROW.matcher(split[0]).find();
            boolean fixEndRef = isColFloat ? FIX_COL.matcher(split[1]).find() : FIX_ROW.matcher(split[1]).find();
            // An area with both ends fixed is skipped entirely.
            if (fixStartRef && fixEndRef) {
                return;
            }
            // The Pair records whether the start end (p1) and the end end (p2) are fixed. For
            // example, "A$1:A5" in a row float keeps A$1 and moves A5, so the range grows with the
            // float.
            areaParamListMap.put((AreaExpr) exp, Pair.onePair(fixStartRef, fixEndRef));
            hasRef.set(true);
        }
    }

    /**
     * 修改 referenceExpr 的行列 或者 areaExpr的行列区域
     */
    public void adjustCellReferences(boolean isColFloat, List<ReferenceExpr> refParamList,
                                     Map<AreaExpr, Pair<Boolean, Boolean>> areaParamListMap, int insert) {
        // Each collected single reference moves by insert along the float axis: its column for a
        // column float, its row otherwise.
        if (!refParamList.isEmpty()) {
            for (ReferenceExpr referenceExpr : refParamList) {
                if (isColFloat) {
                    int col = referenceExpr.getCol() + insert;
                    referenceExpr.setCol(col);
                } else {
                    if (FIX_ROW.matcher(referenceExpr.getName()).find()) {
                        return;
                    }
                    int row = referenceExpr.getRow() + insert;
                    referenceExpr.setRow(row);
                }
            }
        }
        if (!areaParamListMap.isEmpty()) {
            for(Map.Entry<AreaExpr, Pair<Boolean, Boolean>> areaExprPairEntry : areaParamListMap.entrySet()) {
                // Each area end moves by insert only if its Pair flag marks it as not fixed.
                if (isColFloat) {
                    AreaExpr areaExpr = areaExprPairEntry.getKey();
                    if (!areaExprPairEntry.getValue().p1) {
                        int start_col = areaExpr.getStart_col() + insert;
                        areaExpr.setStart_col(start_col);
                    }
                    if (!areaExprPairEntry.getValue().p2) {
                        int end_col = areaExpr.getEnd_col() + insert;
                        areaExpr.setEnd_col(end_col);
                    }
                } else {
                    AreaExpr areaExpr = areaExprPairEntry.getKey();
                    if (!areaExprPairEntry.getValue().p1) {
                        int start_row = areaExpr.getStart_row() + insert;
                        areaExpr.setStart_row(start_row);
                    }
                    if (!areaExprPairEntry.getValue().p2) {
                        int end_row = areaExpr.getEnd_row() + insert;
                        areaExpr.setEnd_row(end_row);
                    }
                }
            }
        }
    }
}

/*
 * Recalculates the supported formulas of a report sheet and writes the results either through a
 * SpreadEasyInvoker or straight into a Workbook, depending on which constructor was used.
 * doCalculate builds a calculation context from the report context and the current page filter
 * view. It lets ReportCalculateHelper evaluate the cells the selection function accepts, then
 * pushes each returned cell's value to the target, collecting exception values as errors keyed by
 * cell position. The selection function clears each accepted cell's formula before evaluation, and
 * startToInvoke flushes the invoker's queued updates at the end.
 */
package kd.epm.emr.business.report.service;

import com.grapecity.documents.excel.Workbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.spread.datacollect.ReportCalculateHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.helper.TemplateFormulaHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.computing.fel.common.FelConstant;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.Point;

public class ReportFormulaCalculator {
    private ReportContext reportContext;
    private ISheetManager sm;
    private AmountUnitEnum unitEnum;
    private SpreadEasyInvoker easyInvoker;
    private Workbook workbook;
    private Set<String> supportFormulas;

    public ReportFormulaCalculator(ReportContext reportContext, ISheetManager sm, AmountUnitEnum unitEnum,
                                   SpreadEasyInvoker easyInvoker) {
        this.reportContext = reportContext;
        this.sm = sm;
        this.unitEnum = unitEnum;
        this.easyInvoker = easyInvoker;
    }

    public ReportFormulaCalculator(ReportContext reportContext, ISheetManager sm, AmountUnitEnum unitEnum,
                                   Workbook workbook) {
        this.reportContext = reportContext;
        this.sm = sm;
        this.unitEnum = unitEnum;
        this.workbook = workbook;
    }

    /**
     * Loads the supported formula prefixes on first use and keeps them in the field for the
     * object's lifetime.
     */
    public Set<String> getSupportFormulas() {
        if (supportFormulas == null) {
            supportFormulas = TemplateFormulaHelper.getFormulaForReport();
        }
        return supportFormulas;
    }

    public void startToInvoke() {
        if (easyInvoker != null) {
            easyInvoker.startToInvoke();
        }
    }

    /**
     * With an invoker, only the formula is cleared. In workbook mode, the cell model's value and
     * the active sheet's formula at the same row and column are cleared. With neither an invoker
     * nor an active sheet, nothing happens.
     */
    public void clearFormula(Cell cell) {
        if (easyInvoker != null) {
            easyInvoker.setFormula(cell.getRow(), cell.getCol(), null);
        } else {
            if (workbook != null && workbook.getActiveSheet() != null) {
                cell.setValue(null);
                workbook.getActiveSheet().getRange(cell.getRow(), cell.getCol()).setFormula(null);
            }
        }
    }

    public void updateValue(Cell cell) {
        if (cell.getFormula() != null) {
            // The formula is lowercased so it matches the lowercase prefixes regardless of case. A
            // supported formula whose result equals zero by value (so 0.00 counts as well as 0) is
            // shown as empty.
            String formula = cell.getFormula().toLowerCase(Locale.ENGLISH);
            if (getSupportFormulas().stream().anyMatch(p -> formula.startsWith(p))
                    && cell.getValue() instanceof BigDecimal
                    && FelConstant.Zero.compareTo((BigDecimal) cell.getValue()) == 0) {
                cell.setValue(null);
            }
        }
        // In invoker mode, the change flag is reset once the value is queued. In workbook mode,
        // the cell's formula is dropped so the written value stands alone.
        if (easyInvoker != null) {
            easyInvoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue());
            cell.setChangeVal(false);
        } else {
            if (workbook != null && workbook.getActiveSheet() != null) {
                cell.setFormula(null);
                workbook.getActiveSheet().getRange(cell.getRow(), cell.getCol()).setValue(cell.getValue());
            }
        }
    }

    /**
     * isUnit restricts calculation to RPTINFO formulas that mention template.data.
     */
    public void doCalculate(boolean isUnit) {
        ICalContext ctx = getCalContext();
        Map<String, String> errorMsg = new HashMap<>(16), errorFormulas = new HashMap<>(16);
        Function<Cell, Boolean> function = getCellBooleanFunction(isUnit);
        // Errors raised by the helper are keyed by their dimension string, while exceptions found
        // later in returned cells are keyed by their axis string.
        List<String> cellAxis = ReportCalculateHelper.calculateSheet(sm.getSheet(), ctx, function, error -> {
            errorMsg.put(error.getDims(), error.getError());
            errorFormulas.put(error.getDims(), error.getFormula());
        });

        if (!cellAxis.isEmpty()) {
            cellAxis.forEach(axis -> {
                Point p = ExcelUtils.pos2Point(axis);
                // The point's y and x are used as row and column to fetch the cell the axis names.
                Cell c = this.sm.getSheet().getCell(p.y, p.x);
                Object v = c.getValue();
                if (v instanceof Exception) {
                    errorMsg.put(axis, ((Exception) v).getMessage());
                    errorFormulas.put(axis, c.getFormula());
                    // The exception is recorded and replaced by null, so updateValue writes an
                    // empty cell instead of the exception object.
                    c.setValue(null);
                }
                updateValue(c);
            });
        }
        // Called after every cell is updated, so the invoker sends all queued changes together.
        startToInvoke();

    }

    /**
     * Cells are selected when a supported name appears anywhere in the formula (contains), unlike
     * the startsWith test in updateValue. In unit mode the set holds only "rptinfo". Accepting a
     * cell clears its formula as a side effect of the predicate.
     */
    private Function<Cell, Boolean> getCellBooleanFunction(boolean isUnit) {
        Set<String> supportFormulas = isUnit ? Collections.singleton("RPTINFO".toLowerCase(Locale.ENGLISH))
                : getSupportFormulas();
        Function<Cell, Boolean> function = (cell) -> {
            boolean supportCal = false;
            String formulaStr = cell.getFormula().toLowerCase(Locale.ENGLISH);
            if (supportFormulas.stream()
                    .anyMatch(p -> cell.getFormula().toLowerCase(Locale.ENGLISH).contains(p))) {
                // in unit mode only formulas referring to template.data are calculated
                if (!isUnit || formulaStr.contains("template.data")) {
                    clearFormula(cell);
                    supportCal = true;
                }
            }
            return supportCal;
        };
        return function;
    }

    /**
     * Builds the context from the model, scheme and business-domain ids plus one CalCommonDim per
     * page dimension member.
     */
    public ICalContext getCalContext() {

        Long modelId = reportContext.getModelId();
        Long schemeId = reportContext.getRptSchemeId();
        Long businessId = reportContext.getBizDomainId();

        FilterView filterView = sm.getFilterView();

        // Lets each common dim carry its dimension number. A field without a matching page
        // dimension falls back to the field number itself.
        Map<String, IDimension> fileNum2DimMap = new HashMap<>(16);
        if (filterView != null && CollectionUtils.isNotEmpty(filterView.getPageDomain().getDimensions())) {
            filterView.getPageDomain().getDimensions().forEach(d -> {
                fileNum2DimMap.put(CellInfo.getFieldNum(d), d);
            });
        }

        // get current page dims and member
        Map<String, ReportRecordDimMember> curReportRecordDimMems =
                SpreadMemberHelper.getPageViewDimMems(null, filterView, reportContext.getModelId());
        // Main-dimension members from the report context only fill fields the page view lacks, so
        // page selections take precedence.
        reportContext.getMainDimMemMap().forEach(curReportRecordDimMems::putIfAbsent);

        List<CalCommonDim> commonDim = new ArrayList<>(10);
        curReportRecordDimMems.forEach((fieldNum, v) -> {
            IDimension d = fileNum2DimMap.get(fieldNum);
            CalMember calMember = new CalMember(v.getViewId(), v.getViewNumber(), v.getParentNum(),
                    v.getOriNum() == null ? "" : v.getOriNum(), v.getId(), v.getNumber(), v.getName());
            CalCommonDim dim = new CalCommonDim(d != null ? d.getNumber() : fieldNum, fieldNum, "", "", calMember);
            commonDim.add(dim);
        });

        ReportRecordDimMember mainMem = curReportRecordDimMems.get(reportContext.getMainDimNum());
        // Without a main-dimension member, the org id is 0 and no org number is set.
        CalContext ctx = new CalContext(modelId, businessId, schemeId, mainMem != null ? mainMem.getId() : 0L, commonDim);
        if (mainMem != null) {
            ctx.setOrg(mainMem.getNumber());
        }
        // These extra properties carry the template, the key dimension numbers and the amount unit
        // for formula functions to read.
        ctx.setProperty("templateId", reportContext.getTemplateId());
        ctx.setProperty("mainDimNum", reportContext.getMainDimNum());
        ctx.setProperty("yearDimNum", reportContext.getYearDimNum());
        ctx.setProperty("periodDimNum", reportContext.getPeriodDimNum());
        ctx.setProperty("currencyDimNum", reportContext.getCurrencyDim());
        ctx.setProperty("AmountUnit", unitEnum);
        return ctx;
    }

}

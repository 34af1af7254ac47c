// Stand-in for the host platform: the report-process form (its plug-in is not in this tree) as far as it starts the
// report sheet jobs. It opens a report record's template on its members in a tab of its page cache (ReportCacheService
// with the module's TemplateTabModelDataProvider), keeps the sheet there between calls of one run, calls the report
// services on it as the plug-in does, and returns the data-area cells ("B2" -> value). View, spread and labels record.
package stubhost.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.RptInfoFormulaHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.impl.AutoFloatServiceImpl;
import kd.epm.emr.business.report.impl.ReportDataRefreshServiceImpl;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabModel;
import kd.epm.emr.business.report.multi.TemplateTabModelDataProvider;
import kd.epm.emr.business.report.rightClick.RightClickMenuHelper;
import kd.epm.emr.business.report.service.AmountUnitConversionService;
import kd.epm.emr.business.report.service.FloatMemberDisplayService;
import kd.epm.emr.business.report.service.IMDDataHandlerService;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.ReportCellInfoService;
import kd.epm.emr.business.report.service.ReportCellUpdateService;
import kd.epm.emr.business.report.service.ReportCheckService;
import kd.epm.emr.business.report.service.ReportEnumCellService;
import kd.epm.emr.business.report.service.ReportFormulaCalculator;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.report.service.floatreport.AutoFloatInput;
import kd.epm.emr.business.report.service.floatreport.IAdjustAreaService;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.sdk.epm.emr.model.CellInfoParameter;
import stubhost.Host;
import stubhost.op.RecordingFormView;

public final class ReportProcessForm {

    private static RecordingFormView view;
    private static IPageCache pageCache;
    private static ReportTabInfo tab;
    private static ReportContext context;

    private ReportProcessForm() {
    }

    /** Opens a report record (emr_reportentity) on its template, scheme and record members, and refreshes it. */
    public static Map<String, Object> open(long reportId) {
        return open(reportId, false);
    }

    /** Opens a report record from a data query: the template is checked first (ReportCheckService). */
    public static Map<String, Object> openFromQuery(long reportId) {
        return open(reportId, true);
    }

    private static Map<String, Object> open(long reportId, boolean fromQuery) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(reportId, "emr_reportentity");
        long modelId = ReportRecordHandler.getId(record, "model");
        long schemeId = ReportRecordHandler.getId(record, "rptscheme");
        long templateId = ReportRecordHandler.getId(record, "template");
        Map<String, ReportRecordDimMember> members = ReportRecordHandler.collectRecordDimMemMap(record);
        view = new RecordingFormView("emr_reportprocess", "report" + reportId);
        pageCache = view.getPageCache();
        for (String key : new String[]{"pagecountlabel", "arealabel", "totalrecords"}) {
            Label label = new Label();
            label.setKey(key);
            view.addControl(key, label);
        }
        tab = new ReportTabInfo(reportId + "|" + templateId, templateId);
        tab.setSelected(true);
        members.forEach(tab::putFilter);
        pageCache.put("tabkey_selected", tab.getTabKey());
        ReportTabModel model = cacheService(modelId).getReportTabModel(tab);
        TemplateInfo info = model.getTemplateModel().getTemplateBaseInfo();
        context = new ReportContext(modelId, ReportSchemeProvider.getBizDomainId(schemeId));
        context.setTemplateInfo(Tuple.create(info.getNumber(), info.getId(), info.getGroup()));
        context.setSheetName(info.getName());
        context.setRptSchemeId(schemeId);
        context.setReportId(reportId);
        context.setMainDimNum(ReportSchemeProvider.getMainDImNum(schemeId));
        context.setMainDimMemMap(members);
        ISheetManager sm = model.getSheetManager();
        new ReportCheckService(pageCache, context).checkBeforeOpenReport(sm, fromQuery);
        // the page filter starts on the record members and the page dimensions' default members
        SpreadMemberHelper.initSpreadFilter(sm, modelId, members, new HashMap<>());
        keep(sm);
        return refresh();
    }

    /** Reloads the business-model data into the data areas (the refresh button). */
    public static Map<String, Object> refresh() {
        ISheetManager sm = sheetManager();
        new ReportDataRefreshServiceImpl(true, tab).reflesh(sm, null, context);
        // loaded values are what the client shows, not edits
        SpreadMemberHelper.updateCellsNotChange(sm);
        return keep(sm);
    }

    /** Types values into cells {"B2": 10, ...}, as the spread posts them. */
    public static Map<String, Object> edit(Map<String, Object> values) {
        ISheetManager sm = sheetManager();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            RangeModel at = new RangeModel(e.getKey());
            Cell cell = sm.getSheet().getCell(at.getY_start(), at.getX_start(), true);
            cell.setValue(e.getValue());
            cell.setChangeVal(true);
        }
        return keep(sm);
    }

    /**
     * Pastes values into cells {"B2": 10, ...}: the spread posts them (ReportCellUpdateService checks them first; a
     * refused value is restored and dropped, with a tip on the view), then the accepted ones are typed in.
     */
    public static Map<String, Object> paste(Map<String, Object> values) {
        ISheetManager sm = sheetManager();
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        List<LinkedHashMap<String, Object>> posted = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            RangeModel at = new RangeModel(e.getKey());
            LinkedHashMap<String, Object> v = new LinkedHashMap<>();
            v.put("r", at.getY_start());
            v.put("c", at.getX_start());
            v.put("v", e.getValue());
            posted.add(v);
        }
        data.setValues(posted);
        new ReportCellUpdateService(sm, context, view, v -> Host.record("restored", v), many -> { }, modified -> { })
                .beforeMulUpdateCellValue(new NotifyEvent(view, data));
        Map<String, Object> accepted = new LinkedHashMap<>();
        for (Map<String, Object> v : data.getValues()) {
            accepted.put(new Cell((Integer) v.get("r"), (Integer) v.get("c")).getExcelAxis(), v.get("v"));
        }
        return edit(accepted);
    }

    /** Saves the edited cells (the save button); returns the verification messages. */
    public static VerifyResult save() {
        ISheetManager sm = sheetManager();
        VerifyResult vr = handler().save(sm, false);
        keep(sm);
        return vr;
    }

    /** Clears the whole report and saves the cleared cells. */
    public static VerifyResult clear() {
        ISheetManager sm = sheetManager();
        IMDDataHandlerService handler = handler();
        handler.cleanData(sm, context);
        VerifyResult vr = handler.save(sm, true);
        keep(sm);
        return vr;
    }

    /**
     * Expands the floating rows/columns from the data (AutoFloatServiceImpl through the form's AutoFloatInput; the
     * form's area service moves the areas and records the marks and row/column changes it sends), refreshes and moves the
     * float formulas; returns all filled cells of the sheet.
     */
    public static Map<String, Object> autoFloat() {
        return autoFloat((s, sm) -> s.autoFloat());
    }

    /** Expands the floating rows/columns of one data area (its index on the sheet) only, as a refresh of that area does. */
    public static Map<String, Object> autoFloatArea(int areaIndex) {
        return autoFloat((s, sm) -> s.autoFloat(sm.getAreaRanges().get(areaIndex), null));
    }

    /**
     * Turns a relation-list area (its index on the sheet) to another page of the given size, as the paging bar does: the
     * area is floated again from that page's records, the page result kept and the bar updated; returns all filled cells.
     */
    public static Map<String, Object> page(int areaIndex, int currentPage, int pageSize) {
        IDataAreaSetting dsa = sheetManager().getAreaRanges().get(areaIndex);
        AreaPageResult pr = PagingService.getMultiAreaPageResult(pageCache).getAreaPageResult(dsa.getAreaRangeId());
        if (pr == null) {
            throw new IllegalStateException("area " + dsa.getAreaRange() + " has no pages: float the sheet first");
        }
        pr.setCurrentPage(currentPage);
        pr.setPageSize(pageSize);
        Map<String, Object> cells = autoFloat((s, sm) -> s.autoFloat(sm.getAreaRanges().get(areaIndex), pr));
        MultiAreaPageResult mapr = PagingService.getMultiAreaPageResult(pageCache);
        PagingService.updateAreaName(mapr, sheetManager());
        AreaPageResult shown = mapr.getAreaPageResult(dsa.getAreaRangeId());
        PagingService.updatePageControl(shown, view);
        PagingService.updateCurAreaPageResult(shown, pageCache);
        return cells;
    }

    private static Map<String, Object> autoFloat(BiConsumer<AutoFloatServiceImpl, ISheetManager> run) {
        ISheetManager sm = sheetManager();
        SpreadEasyInvoker invoker = invoker();
        IAdjustAreaService areas = new IAdjustAreaService() {
            @Override
            public void markSpecialCells(AskExcuteInfo info, boolean isMark) {
                Host.record("markSpecialCells", info.getMethod() + " " + isMark);
            }

            @Override
            public void updateRowAndCol(AskExcuteInfo info) {
                // the sheet is already adjusted: move the areas, then the spread
                TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), sm, info, true);
                Host.record("updateRowAndCol", info.getMethod() + " at " + info.getOperation() + " " + info.getOperationdata());
            }

            @Override
            public SpreadEasyInvoker getSpreadEasyInvoker() {
                return invoker;
            }
        };
        run.accept(new AutoFloatServiceImpl(sm, context, new AutoFloatInput(tab, areas, pageCache)), sm);
        invoker.startToInvoke();
        new ReportDataRefreshServiceImpl(true, tab).reflesh(sm, null, context);
        // the template's formulas of the floating rows/columns follow them
        new ExcelFormulaHandleService(sm, invoker()).handleFormulaLogic(true);
        SpreadMemberHelper.updateCellsNotChange(sm);
        keep(sm);
        return filled(sm);
    }

    private static Map<String, Object> filled(ISheetManager sm) {
        Map<String, Object> cells = new LinkedHashMap<>();
        sm.getSheet().iteratorCells(c -> {
            if (c.getValue() != null) {
                cells.put(c.getExcelAxis(), c.getValue());
            }
        });
        return cells;
    }

    /** Switches how float members show (button btn_name / btn_number / other = default); returns all filled cells. */
    public static Map<String, Object> floatDisplay(String button) {
        ISheetManager sm = sheetManager();
        SpreadEasyInvoker invoker = invoker();
        new FloatMemberDisplayService(pageCache, sm, invoker, context).invokeFloatMemberDisplay(view, button);
        invoker.startToInvoke();
        keep(sm);
        return filled(sm);
    }

    /** What the cell-information panel shows for a cell ("B2"): its parameter (ids, member field values, trace). */
    public static CellInfoParameter cellInfo(String cell) {
        RangeModel at = new RangeModel(cell);
        return ReportCellInfoService.getCellInfoParameter(new CellInfo(at.getY_start(), at.getX_start(), sheetManager(), context, true));
    }

    /** Adds the menus configured in emr_report_rightclickmenu to the spread's context menu. */
    public static void contextMenus() {
        SpreadEasyInvoker invoker = invoker();
        RightClickMenuHelper.addExtContextMenuItems(invoker);
        invoker.startToInvoke();
    }

    /**
     * Clicks a context-menu item (a configured menu's key "ext_<number>", or a method of the plug-in) on a cell ("B2"): the
     * plug-in hands the click to RightClickMenuHelper.invokeMethod, and a configured menu's action runs on the cell's
     * information.
     */
    public static void rightClick(String menuKey, String cell) throws ReflectiveOperationException {
        Plugin plugin = new Plugin(cell);
        plugin.setView(view);
        RightClickMenuHelper.invokeMethod(plugin, menuKey, null);
    }

    /** The form's plug-in as far as the context menu calls back into it. */
    public static class Plugin extends AbstractFormPlugin {
        private final String cell;

        Plugin(String cell) {
            this.cell = cell;
        }

        /** A configured menu clicked (its number). */
        public void commonCallPluginMethod(String menuNumber) {
            RightClickMenuHelper.execute(getView(), getPageCache(), cellInfo(cell), menuNumber);
        }
    }

    /** Calculates the report formulas of the sheet (RPTINFO, ...) and shows their values; returns all filled cells. */
    public static Map<String, Object> calculate() {
        ISheetManager sm = sheetManager();
        new ReportFormulaCalculator(context, sm, AmountUnitEnum.YUAN, invoker()).doCalculate(false);
        keep(sm);
        return filled(sm);
    }

    /** The drop-down of an enum cell ("B4"): its enum's values whose name contains the text typed (all when empty). */
    public static Map<String, Object> enumValues(String cell, String typed) {
        RangeModel at = new RangeModel(cell);
        EnumBean enumBean = ReportEnumCellService.getEnumBean(sheetManager(), context, at.getY_start(), at.getX_start());
        return ReportEnumCellService.getEnumValues(new LookUpDataArgs(at.getY_start(), at.getX_start(), typed, 0, 50), enumBean);
    }

    /** Marks (or unmarks) the enum cells of the data areas as drop-down/F7 cells on the spread. */
    public static Map<String, Object> enumStyles(boolean isMark) {
        ISheetManager sm = sheetManager();
        ReportEnumCellService.loadEnumStyleCellForReport(invoker(), sm, context, null, isMark, false);
        return keep(sm);
    }

    /**
     * Inserts a row below a row of a floating area (0-based), as the spread's insert-row does: the sheet and the areas
     * move, and the enum drop-downs of that row are applied again; returns the data-area cells.
     */
    public static Map<String, Object> insertRow(int row) {
        ISheetManager sm = sheetManager();
        AskExcuteInfo info = FloatLogicHelper.getAskExcuteInfo(true, true, Collections.singletonList(row), false);
        info.setAutoFloat(false);
        SpreadDataModelUtil.adjustSheet(info, sm);
        TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), sm, info, true);
        ReportEnumCellService.markEnumStyleCellForReport(context, info, invoker(), sm, true);
        return keep(sm);
    }

    /**
     * The RPTINFO formula dialog (opened on a cell's formula text): picks a data item (fiscal.entity, template.data,
     * modifytime, ... or null) as its field reportinfonew does, so that RptInfoFormulaHelper shows or hides the attribute
     * and date-format fields and clears them; returns the dialog's parameters with their mustinput flags.
     */
    public static List<Map<String, Object>> rptInfoItem(String formulaText, String dataItem) {
        RecordingFormView dialog = new RecordingFormView("epbs_formula", "rptinfo");
        dialog.getFormShowParameter().setCustomParam("formula", formulaText);
        dialog.getModel().setValue(RptInfoFormulaHelper.KEY_REPORTINFONEW, dataItem);
        RptInfoFormulaHelper.propertyChanged(new PropertyChangedArgs(new DynamicProperty(RptInfoFormulaHelper.KEY_REPORTINFONEW),
                new ChangeData(0, null, dataItem)), dialog, ResourcesLoaderUtil.getFormulaByNumber("RPTINFO"), new EpbsBaseFunction(dialog));
        return (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(dialog.getPageCache().get(RptInfoFormulaHelper.FORMULA_CACHE_PARAMS));
    }

    /** Shows the data in another amount unit (AmountUnitEnum code), as the unit drop-down does. */
    public static Map<String, Object> amountUnit(int unit) {
        ISheetManager sm = sheetManager();
        SpreadEasyInvoker invoker = invoker();
        new AmountUnitConversionService(view, sm, invoker, context.getModelId()).doAmountUnitConversion(unit, pageCache, true);
        invoker.startToInvoke();
        return keep(sm);
    }

    /** Locks the cells the report's status, data locks and permissions close (sent to the spread). */
    public static Map<String, Object> lock() {
        ISheetManager sm = sheetManager();
        new ReportLockService(context, sm, invoker()).doLockControl();
        return keep(sm);
    }

    /** The tip shown when a cell ("B2") cannot be edited (empty when nothing locks it); noPerm: permission only. */
    public static String lockMessage(String cell, boolean noPerm) {
        RangeModel at = new RangeModel(cell);
        ISheetManager sm = sheetManager();
        return new ReportLockService(context, sm, invoker()).getLockMessage(sm.getSheet().getCell(at.getY_start(), at.getX_start()), noPerm);
    }

    public static IFormView getView() {
        return view;
    }

    public static IPageCache getPageCache() {
        return pageCache;
    }

    public static ReportContext getContext() {
        return context;
    }

    public static ISheetManager sheetManager() {
        if (tab == null) {
            throw new IllegalStateException("no report is open: call ReportProcessForm#open first");
        }
        return cacheService().getReportTabModel(tab).getSheetManager();
    }

    private static SpreadEasyInvoker invoker() {
        // Spread commands go through the view's recording client proxy, so startToInvoke only
        // records them and no spread runs them.
        return new SpreadEasyInvoker(view.getService(IClientViewProxy.class), "report");
    }

    private static IMDDataHandlerService handler() {
        return new ReportDataRefreshServiceImpl(true, tab).getMDDataHandler(context);
    }

    private static ReportCacheService cacheService() {
        return cacheService(context.getModelId());
    }

    private static ReportCacheService cacheService(long modelId) {
        return new ReportCacheService(pageCache, new TemplateTabModelDataProvider(modelId));
    }

    /** Keeps the sheet in the page cache and returns the data-area cells. */
    private static Map<String, Object> keep(ISheetManager sm) {
        ReportTabModel model = cacheService().getReportTabModel(tab);
        model.setSheetManager(sm);
        model.cache();
        Map<String, Object> cells = new LinkedHashMap<>();
        for (IDataAreaSetting area : sm.getAreaRanges()) {
            sm.getSheet().iteratorRangeCells(new RangeModel(area.getAreaRange()), c -> cells.put(c.getExcelAxis(), c.getValue()));
        }
        return cells;
    }
}

/*
 * Rewrites the text of float-area cells in a report sheet so that dimension members and
 * enum-backed relation fields show as a name or a number. The display mode comes from a button,
 * and it is stored both in the ReportContext and under a per-page key in the page cache.
 * invokeFloatMemberDisplay switches the mode, and only if it changed does showFloatMembers walk
 * every data area of the sheet manager, sending each one to the list-mode or the cross-mode path.
 * Both paths work out a default display for each column, let a mode set in the context override
 * it, and pass cells to showCellMemberDisplay. That method writes to the sheet model and mirrors
 * the value through the SpreadEasyInvoker. The batch-capable paths wrap their work between
 * initEasyInvoker and startToInvoke.
 */
package kd.epm.emr.business.report.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class FloatMemberDisplayService {
    private IPageCache pageCache;
    private ISheetManager sm;
    private SpreadEasyInvoker easyInvoker;
    private ReportContext ctx;
    /**
     * Starts empty and is replaced per data area by showFloatMembers with the relation
     * data-permission service's set; any header whose number is in it is skipped by both display
     * paths.
     */
    private Set<String> hiddenFields;

    public FloatMemberDisplayService(IPageCache pageCache, ISheetManager sm, SpreadEasyInvoker easyInvoker, ReportContext ctx) {
        this.pageCache = pageCache;
        this.sm = sm;
        this.easyInvoker = easyInvoker;
        this.ctx = ctx;
        hiddenFields= new HashSet<>(16);
    }

    public ISheet getSheet() {
        return sm.getSheet();
    }

    public long getModelId() {
        return ctx.getModelId();
    }

    public Set<String> getHiddenFields() {
        return hiddenFields;
    }

    /**
     * Pairs with startToInvoke: the invoker is put into batch mode before cell updates are queued
     * through updataValue, and both do nothing when no invoker was supplied.
     */
    protected void initEasyInvoker() {
        if(easyInvoker != null) {
            easyInvoker.setBatch(true);
        }
    }

    protected void startToInvoke() {
        if(easyInvoker != null) {
            easyInvoker.startToInvoke();
        }
    }

    /**
     * Cells are redrawn only when the requested display differs from the current one.
     */
    public void invokeFloatMemberDisplay(IFormView formView, String displayFormat) {
        if(switchFloatMemberDisplay(formView, displayFormat)) {
            showFloatMembers();
        }
    }

    public void changeBtnDisplay(IFormView view) {
        SpreadStyleHelper.changeBtnDisplay(view, "btn_display", getFloatMemberDisplayName(ctx.getDisplayEnum()));
    }

    /**
     * Redraws one float area, limited to the float offsets listed; with a null or empty list it
     * returns before touching the invoker. The business model is passed as null, so relation enum
     * columns get no default display here and are left alone.
     */
    public void refreshHistoryFloatMemberDisplay(QuickFloatBean qfb, List<Integer> hasDataFloatRows) {
        if(CollectionUtils.isEmpty(hasDataFloatRows)) {
            return;
        }
        initEasyInvoker();
        showFloatMembersForCrossModel(qfb.getDataAreaSetting(), qfb.getFloatInfo(), null, hasDataFloatRows);
        startToInvoke();
    }

    public static FloatMemberDisplayEnum getFloatMemberDisplayEnum(IPageCache pageCache) {
        // The key is made unique per page through PagingService, so each page keeps its own
        // display mode.
        String s = pageCache.get(PagingService.getUniqueKey(pageCache, "c_f_m_display"));
        FloatMemberDisplayEnum floatMemberDisplayEnum = null;
        if(s != null) {
            floatMemberDisplayEnum = FloatMemberDisplayEnum.getEnumByNumber(s);
        }

        return floatMemberDisplayEnum;
    }

    public static void cacheFloatMemberDisplayEnum(IPageCache pageCache, FloatMemberDisplayEnum floatMemberDisplayEnum) {
        String uniqueKey = PagingService.getUniqueKey(pageCache, "c_f_m_display");
        // A null mode removes the key, so the next getFloatMemberDisplayEnum returns null, meaning
        // default display.
        if(floatMemberDisplayEnum == null) {
            pageCache.remove(uniqueKey);
        } else {
            pageCache.put(uniqueKey, floatMemberDisplayEnum.getNumber());
        }
    }

    /**
     * Only the name and number buttons map to a mode; null or any other button key gives null,
     * which stands for the default display of each column.
     */
    public static FloatMemberDisplayEnum getDisplayEnumByBtnNum(String btnNum) {
        FloatMemberDisplayEnum floatMemberDisplayEnum = null;
        if(btnNum != null) {
            switch(btnNum) {
                case "btn_name":
                    floatMemberDisplayEnum = FloatMemberDisplayEnum.NAME;
                    break;
                case "btn_number":
                    floatMemberDisplayEnum = FloatMemberDisplayEnum.NUMBER;
                    break;
            }
        }
        return floatMemberDisplayEnum;
    }

    /**
     * Builds the label for the display button; a null mode keeps the default-display label.
     */
    public static String getFloatMemberDisplayName(FloatMemberDisplayEnum floatMemberDisplayEnum) {
        String displayName = ResManager.loadKDString("默认显示", "FloatMemberDisplayService_1", "epm-emr-business");
        if(floatMemberDisplayEnum != null) {
            switch(floatMemberDisplayEnum) {
                case NAME:
                    displayName = ResManager.loadKDString("显示名称", "FloatMemberDisplayService_2", "epm-emr-business");
                    break;
                case NUMBER:
                    displayName = ResManager.loadKDString("显示编码", "FloatMemberDisplayService_3", "epm-emr-business");
                    break;
            }
        }
        return displayName;
    }

    /**
     * 自动浮动选中成员展示切换
     *
     * @return boolean false 表示直接退出
     */
    public boolean switchFloatMemberDisplay(IFormView view, String displayFormat) {
        // An unrecognised button maps to null, so picking the default while already on default
        // also returns false.
        FloatMemberDisplayEnum displayEnum = getDisplayEnumByBtnNum(displayFormat);
        FloatMemberDisplayEnum currentDisplay = ctx.getDisplayEnum();

        // 未切换显示方式
        if (displayEnum == currentDisplay) {
            return false;
        }

        // 切换显示方式
        ctx.setDisplayEnum(displayEnum);
        // The context must be updated first because changeBtnDisplay reads the label from
        // ctx.getDisplayEnum().
        changeBtnDisplay(view);
        // 缓存显示方式
        cacheFloatMemberDisplayEnum(pageCache, displayEnum);
        return true;
    }

    /**
     * A mode set in the context wins over the column's own default; when the context holds null,
     * each column keeps its configured default, e.g. a dimension set to NUMBER stays NUMBER while
     * enum columns stay NAME.
     */
    public static FloatMemberDisplayEnum getDisplayEnumByBtnNum(ReportContext ctx, FloatMemberDisplayEnum fmDisplayEnum) {
        if (ctx.getDisplayEnum() != null) {
            return ctx.getDisplayEnum();
        }
        return fmDisplayEnum;
    }

    public void showFloatMembers() {
        initEasyInvoker();
        sm.getAreaRanges().forEach(dsa -> {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(dsa.getBizModelNum());
            RelationDataPermService rdpService = RelationDataPermService.getInstance(getModelId(), bizModelBean.getId());
            // Reassigned per area so the skip set always follows the business model of the area
            // being drawn.
            hiddenFields = rdpService.getHiddenFields();

            // List-mode areas go only through the list path; the return inside the lambda just
            // moves on to the next area.
            if(dsa.isRelationListMode()) {
                showFloatMembersForListModel(dsa, bizModelBean);
                return;
            }

            // Float infos are fetched with both flag values, so both groups of the area are
            // redrawn.
            dsa.getFloatInfos(true).forEach(f -> showFloatMembersForCrossModel(dsa, f, bizModelBean, null));
            dsa.getFloatInfos(false).forEach(f -> showFloatMembersForCrossModel(dsa, f, bizModelBean, null));
        });
        startToInvoke();
    }

    /**
     * Header i sits at a fixed position beside the float, offset from otherFStart, while float
     * offset j runs from SOffset to EOffset from start. For a row float with start 10, otherFStart
     * 2, i 1 and j 3, the cell is row 13, column 3; for a column float the two are swapped.
     * Property and metric headers are never redrawn.
     */
    public void showFloatMembersForCrossModel(IDataAreaSetting dsa, IFloatInfo floatInfo, BizModelBean bizModelBean, List<Integer> hasDataFloatRows) {
        QuickFloatBean qfb = new QuickFloatBean(dsa, floatInfo);
        int start = qfb.getDStart();
        int otherFStart = qfb.getOtherFStart();
        ISheet sheet = getSheet();

        Map<String, IScopeInfo> scopeInfoMap = floatInfo.groupFloatDimSetting();
        for(int i = 0; i < qfb.getHeaderInfos().size(); i++) {
            IHeaderInfo headerInfo = qfb.getHeaderInfos().get(i);
            if (headerInfo.isProperty() || headerInfo.isMetricField() || getHiddenFields().contains(headerInfo.getNumber())) {
                continue;
            }

            FloatMemberDisplayEnum defaultDisplay = null;
            String dimNum = headerInfo.getDimNumber();
            EpbsEnumCache enumCache = null;

            // Dimensions take their default from the scope's row/column dimension entry; a
            // relation field gets NAME only when it maps to an enum whose cache is found. Every
            // other column keeps a null default and is not touched.
            if(headerInfo.isDimension()) {
                IScopeInfo scopeInfo = scopeInfoMap.get(headerInfo.getNumber());
                if(scopeInfo != null && scopeInfo.getRowColDimensionEntry() != null) {
                    defaultDisplay = scopeInfo.getRowColDimensionEntry().getMemberDisplay();
                }
            } else if(headerInfo.isRelationField() && bizModelBean != null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(headerInfo.getNumber());
                if(bizModelDim != null && bizModelDim.getEnumId() != 0) {
                    enumCache = EpbsEnumCacheHelper.get(getModelId(), bizModelDim.getEnumId());
                    if(enumCache != null) {
                        defaultDisplay = FloatMemberDisplayEnum.NAME;
                    }
                }
            }

            if(defaultDisplay != null) {
                FloatMemberDisplayEnum displayEnum = getDisplayEnumByBtnNum(ctx, defaultDisplay);
                for(int j = qfb.getSOffset(); j <= qfb.getEOffset(); j++) {
                    // A null list means every offset; otherwise only offsets contained in the list
                    // are redrawn.
                    if(hasDataFloatRows == null || hasDataFloatRows.contains(j)) {
                        int r, c;
                        if(qfb.isRowFloat()) {
                            r = start + j;
                            c = otherFStart + i;
                        } else {
                            r = otherFStart + i;
                            c = start + j;
                        }

                        showCellMemberDisplay(sheet, r, c, headerInfo, dimNum, displayEnum, j, enumCache);
                    }
                }
            }
        }
    }

    /**
     * Enum columns read the stored enum key from the cell's user object: NAME shows the enum
     * value's name and NUMBER shows the key itself. The method returns without change when the
     * key, the enum or the matching value is missing. Other columns use the header object at this
     * offset.
     */
    public void showCellMemberDisplay(ISheet sheet, int r, int c, IHeaderInfo headerInfo,
        String dimNum, FloatMemberDisplayEnum displayEnum, int offset, EpbsEnumCache enumCache) {
        Cell cell = null;
        Object enumCellVal;
        IHeaderObject ho;
        String showVal = null;
        if(enumCache != null) {
            cell = sheet.getCell(r, c, false);
            enumCellVal = CellUserObjectHelper.getEnumCellVal(cell);
            if(enumCellVal == null || enumCache.getEnum() == null) {
                return;
            }
            EnumValueBean enumValue = enumCache.getEnum().getEnumValueBeanMap().get(enumCellVal.toString());
            if(enumValue == null) {
                return;
            }

            showVal = enumValue.getNameString();
            if(FloatMemberDisplayEnum.NUMBER == displayEnum) {
                showVal = enumCellVal.toString();
            }
        } else if((ho = headerInfo.getHeaderObjects().get(offset)) != null && StringUtils.isNotBlank(ho.getNumber())) {
            cell = sheet.getCell(r, c, false);
            showVal = getDimMemDisplay(getModelId(), ho.getNumber(), ho, dimNum, displayEnum);
        }

        if(cell != null && showVal != null) {
            // The change flag is saved and restored around setValue so that a display-only rewrite
            // leaves the cell's edited state as it was.
            boolean changeVal = cell.isChangeVal();
            cell.setValue(showVal);
            cell.setChangeVal(changeVal);
            if(easyInvoker != null) {
                // Mirrors the same text to the spread control, so the model and the view show the
                // same value.
                easyInvoker.updataValue(cell.getRow(), cell.getCol(), showVal);
            }
        }
    }

    /**
     * Each column header i maps to column xStart + i, and each of the range's rows maps to row
     * yStart + j, with j also indexing the header objects. Unlike the cross-mode path,
     * metric-field headers are not skipped here.
     */
    public void showFloatMembersForListModel(IDataAreaSetting dsa, BizModelBean bizModelBean) {
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        int yStart = rangeModel.getY_start();
        int xStart = rangeModel.getX_start();
        int count = rangeModel.getRowSize();
        ISheet sheet = getSheet();

        RelationAreaInfo relationAreaInfo = dsa.getRelationAreaInfo();
        for(int i = 0; i < dsa.getColHeaders().size(); i++) {
            IHeaderInfo headerInfo = dsa.getColHeaders().get(i);
            if (headerInfo.isProperty() || getHiddenFields().contains(headerInfo.getNumber())) {
                continue;
            }

            FloatMemberDisplayEnum defaultDisplay = null;
            EpbsEnumCache enumCache = null;
            String dimNum = headerInfo.getDimNumber();

            if(headerInfo.isDimension()) {
                // In list mode a dimension's default display comes from the relation area
                // settings, keyed by header number.
                defaultDisplay = relationAreaInfo.getFloatMemberDisplayEnum(headerInfo.getNumber());
            } else if(headerInfo.isRelationField()) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(headerInfo.getNumber());
                if(bizModelDim != null && bizModelDim.getEnumId() != 0) {
                    enumCache = EpbsEnumCacheHelper.get(getModelId(), bizModelDim.getEnumId());
                    if(enumCache != null) {
                        defaultDisplay = FloatMemberDisplayEnum.NAME;
                    }
                }
            }

            if(defaultDisplay != null) {
                FloatMemberDisplayEnum displayEnum = getDisplayEnumByBtnNum(ctx, defaultDisplay);
                for(int j = 0; j < count; j++) {
                    showCellMemberDisplay(sheet, yStart + j, xStart + i, headerInfo, dimNum, displayEnum, j, enumCache);
                }
            }
        }
    }

    /**
     * NUMBER returns the member number unchanged. Otherwise the member is looked up in the thread
     * cache by dimension, view number and member number, and FloatLogicHelper picks among number,
     * name and short name for the display. Without a view number or a found member, the number is
     * returned.
     */
    public static String getDimMemDisplay(long modelId, String val, IHeaderObject ho, String dimNum, FloatMemberDisplayEnum display) {
        if(FloatMemberDisplayEnum.NUMBER == display) {
            return val;
        }

        if(StringUtils.isNotEmpty(ho.getViewNumber())) {
            MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, ho.getViewNumber(), ho.getNumber());
            if(memberBean != null) {
                val = FloatLogicHelper.getDisplayValue(display,
                        memberBean.getNumber(),
                        memberBean.getNameString(),
                        memberBean.getBaseMemberBean().getShortName());
            }
        }
        return val;
    }
}

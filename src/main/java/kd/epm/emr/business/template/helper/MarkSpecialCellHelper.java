/*
 * Marks the corner cells of data areas and their float areas in a spreadsheet view, and clears
 * them again, by building small tag maps and sending them through a SpreadEasyInvoker.
 * getMarkPointParms turns a range into corner tags, the markSpecialCells overloads gather them per
 * area or per float, and dealSpecialCells handles a whole sheet in one batch sent by
 * startToInvoke. drawMarkPoint keeps marks in step with edits, so cacheOldSpread must store the
 * previous sheet first for its marks to be cleared.
 */
package kd.epm.emr.business.template.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.report.cache.MatchFloatOrRelationAreaInfo;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.QuickFloatBean;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class MarkSpecialCellHelper {

    /**
     * Page cache key under which cacheOldSpread stores the serialized previous sheet manager and
     * drawMarkPoint reads it back.
     */
    public final static String OLDSPREAD = "oldspread";

    public final static String DATAAREA_BC = "#66CDAA";// 数据区背景色

    public final static String FLOATAREA_BC = "red";// 缺省浮动区背景色

    public static void cacheOldSpread(IPageCache pageCache, ISheetManager sm) {
        pageCache.put(OLDSPREAD, ObjectSerialUtil.toByteSerialized(sm));
    }

    /**
     * Data area corners are added first, then row float and column float corners, and all are
     * queued with one invokeSetCellTag call. A null setting queues nothing. This method never
     * calls startToInvoke; its callers do.
     */
    public static void markSpecialCells(SpreadEasyInvoker invoker,
                                        IDataAreaSetting multiAreaSetting, boolean mark) {
        if (multiAreaSetting == null) {
            return;
        }
        List<Map<String, Object>> pointParms = getMarkPointParms(new RangeModel(multiAreaSetting.getAreaRange()), DATAAREA_BC, mark);

        addFloatPointParms(multiAreaSetting, true, pointParms, mark);
        addFloatPointParms(multiAreaSetting, false, pointParms, mark);

        invoker.invokeSetCellTag(pointParms);
    }

    /**
     * Adds corner tags for each float info on the given axis to the shared list. Relation list
     * mode areas get no float tags.
     */
    private static void addFloatPointParms(IDataAreaSetting dsa, boolean isRow,
                                           List<Map<String, Object>> pointParms, boolean mark) {
        if (CollectionUtils.isNotEmpty(dsa.getFloatInfos(isRow)) && !dsa.isRelationListMode()) {
            dsa.getFloatInfos(isRow).forEach(f -> {
                QuickFloatBean qfb = new QuickFloatBean(dsa, f);
                pointParms.addAll(getMarkPointParms(qfb.getFloatRange(), FLOATAREA_BC, mark));
            });
        }
    }

    public static void markSpecialCells(SpreadEasyInvoker invoker,
                                        IDataAreaSetting multiAreaSetting, IFloatInfo f, boolean mark) {
        QuickFloatBean qfb = new QuickFloatBean(multiAreaSetting, f);
        invoker.invokeSetCellTag(getMarkPointParms(qfb.getFloatRange(), FLOATAREA_BC, mark));
    }

    /**
     * Each info may ask for data area corners, float corners or both. Float corners are skipped
     * for relation list areas. Everything queued is sent once, after the loop.
     */
    public static void markSpecialCells(List<MatchFloatOrRelationAreaInfo> infos, SpreadEasyInvoker invoker, boolean isMark) {
        infos.forEach(info -> {
            if (info.getDStartOrEnd()) {
                invoker.invokeSetCellTag(getMarkPointParms(new RangeModel(info.getAreaSetting().getAreaRange()), DATAAREA_BC, isMark));
            }
            if (info.getFStartOrEnd() && !info.getAreaSetting().isRelationListMode()) {
                markSpecialCells(invoker, info.getAreaSetting(), info.getFloatInfo(), isMark);
            }
        });
        invoker.startToInvoke();
    }

    /**
     * Serves for both drawing and clearing, since isMark becomes every tag's st flag. Sequence
     * areas are only handled when isFromTemplate is true. startToInvoke runs even when the sheet
     * has no areas.
     */
    public static void dealSpecialCells(IFormView view, String spreadKey,
                                        ISheetManager sm, boolean isMark, boolean isFromTemplate) {
        List<IDataAreaSetting> areaSettings = sm.getAreaRanges();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(
                view.getService(IClientViewProxy.class), spreadKey);
        invoker.setBatch(true);
        if (CollectionUtils.isNotEmpty(areaSettings)) {
            List<SequenceInfo> sequenceInfos = new ArrayList<SequenceInfo>(16);
            areaSettings.forEach(m -> {
                markSpecialCells(invoker, m, isMark);
                if (isFromTemplate && CollectionUtils.isNotEmpty(m.getSequenceInfos())) {
                    sequenceInfos.addAll(m.getSequenceInfos());
                }
            });
            if (CollectionUtils.isNotEmpty(sequenceInfos)) {
                SequenceSettingHelper.markSeqAreaCells(sequenceInfos, sm, isMark, invoker);
            }
        }
        invoker.startToInvoke();
    }

    // isclean 为真时清理缓存的旧Sheet
    public static void drawMarkPoint(IPageCache pageCache, IFormView view, ISheetManager sm, String spreadKey,
                                     boolean isclean, boolean isFromTemplate) {
        String s = pageCache.get(OLDSPREAD);
        if (StringUtils.isNotEmpty(s)) {
            // The old sheet's tags go out with st false before the current sheet's go out with st
            // true.
            SheetManager oldSm = ObjectSerialUtil.deSerializedBytes(s);
            dealSpecialCells(view, spreadKey, oldSm, false, isFromTemplate);
        }
        dealSpecialCells(view, spreadKey, sm, true, isFromTemplate);
        // If isclean is false the snapshot stays, and the next call clears that same old sheet
        // again.
        if (isclean) {
            pageCache.remove(OLDSPREAD);
        }
    }

    /**
     * A single cell range gives one tag holding both corner positions; any other range gives a
     * start tag and an end tag. Rows come from Y and columns from X. Example: X 1..3 and Y 2..5
     * give r=2,c=1,pos [0] and r=5,c=3,pos [2]; X and Y both 4..4 give one tag r=4,c=4,pos [0,2].
     */
    public static List<Map<String, Object>> getMarkPointParms(
            RangeModel rangeModel, String color, boolean mark) {
        List<Map<String, Object>> markRedPoints = new ArrayList<>(16);
        if (rangeModel.getX_start() == rangeModel.getX_end() && rangeModel.getY_start() == rangeModel.getY_end()) {
            markRedPoints.add(packedCellMap(rangeModel.getY_start(), rangeModel.getX_start(), mark, Lists.newArrayList(0, 2), color));
        } else {
            markRedPoints.add(packedCellMap(rangeModel.getY_start(), rangeModel.getX_start(), mark, Lists.newArrayList(0), color));
            markRedPoints.add(packedCellMap(rangeModel.getY_end(), rangeModel.getX_end(), mark, Lists.newArrayList(2), color));
        }
        return markRedPoints;
    }

    /**
     * r is the row and c the column of the tagged cell.
     */
    public static Map<String, Object> packedCellMap(int r, int c,
                                                    boolean isNeedMark, List<Integer> indexs, String color) {
        Map<String, Object> features = new HashMap<>(16);
        features.put("r", r);
        features.put("c", c);
        // 是否标记
        features.put("st", isNeedMark);
        // 起始角 0，结束角 2
        features.put("pos", indexs);
        // 背景颜色
        features.put("bc", color);
        return features;
    }
}

/*
 * Validates and maintains the data areas of a spreadsheet template held by an ISheetManager.
 * rowColOperationCheck is the entry point for row and column insert or delete requests. It walks
 * every area setting and sends relation-list areas to checkRelationDataArea and all other areas to
 * checkDimDataArea. checkDimDataArea combines a fixed-area check, run in report mode only, with
 * float checks for row and column floats, and any broken rule throws KDBizException with a
 * localized message. setDataAreaBeforeCheck vets a proposed new area, while
 * adjustMultiAreaSetting, sortAreaSettings and correctionAreaSettings shift, reorder and prune the
 * area list after edits.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class TemplateAreaManagerHelper {

    /**
     * 关系区域是否需要在行或者列上新增，删除成员后，校验行或者列数不能为0
     * @return 需要删除的行数,如果为新增，则返回0
     */
    private static int checkRelationDataArea(AskExcuteInfo info, IDataAreaSetting dsa, boolean isReport) {
        // Operation code 0 means a row operation and any other value means a column operation;
        // only INSERTROW and INSERTCOL count as inserts, so every other method is treated as a
        // delete.
        boolean isRow = (info.getOperation() == 0);
        boolean isAdd = (RowColExcuteEnum.INSERTROW == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod());
        List<Integer> datas = info.getOperationdata();
        int delRows = 0;
        RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
        // Only indexes inside this area are counted, e.g. deleting rows 3 and 9 from an area
        // spanning rows 2 to 5 touches the area once; duplicate indexes are counted each time they
        // appear.
        for (Integer s : datas) {
            if ((isRow && rangeModel.isRowInArea(s)) || (!isRow && rangeModel.isColInArea(s))) { //排除掉不在区域内的行列
                // A query-usage area rejects any touching operation in report mode before
                // direction is even considered.
                checkDataAreaUsage(isReport, dsa);
                if (isAdd) {
                    //关系区域内不允许插入列。
                    if (!isRow && isReport) {
                        throw new KDBizException(ResManager.loadKDString("关系区域内不允许插入和删除列。", "TemplateAreaManagerHelper_1", "epm-emr-business", new Object[0]));
                    }
                } else {
                    // Deleted rows are counted only in report mode, so outside report mode the
                    // result is always 0.
                    if (isRow) {//删除行行数减掉
                        if (isReport) {
                            delRows++;
                        }
                    } else { //关系区域内只能删行（单据行）
                        if (isReport) {
                            throw new KDBizException(ResManager.loadKDString("关系区域内不允许插入和删除列。", "TemplateAreaManagerHelper_1", "epm-emr-business", new Object[0]));
                        }
                    }
                }
            }
        }
        // rowColOperationCheck compares this count with the area's row size to stop a delete that
        // would empty the area.
        return delRows;
    }

    /**
     * Report-mode rule for the fixed part of a dimension area: an index touching the area is
     * refused unless it falls inside at least one float range of the same direction. isNeedTips
     * gathers failures so a single exception is thrown after the loop.
     */
    private static void checkFixDimDataArea(List<Integer> datas, RangeModel rangeModel, boolean isRow, IDataAreaSetting m) {
        boolean isNeedTips = false;
        for (Integer d : datas) {
            if ((isRow && rangeModel.isRowInArea(d)) || (!isRow && rangeModel.isColInArea(d))) {
                checkDataAreaUsage(true, m);
                // An area with no float at all cannot take any change inside it, so the first hit
                // ends the loop.
                if (FloatTypeEnum.NONE == m.getFloatOnWhere()) {
                    isNeedTips = true;
                    break;
                }
                // Rows are tested against row floats and columns against column floats, because
                // isRow selects the list.
                List<IFloatInfo> floatInfos = m.getFloatInfos(isRow);
                if (isRow) {
                    // Example: an area spanning rows 2 to 10 with a row float over rows 4 to 6.
                    // Deleting row 5 passes, but deleting row 8 sets the flag.
                    if (CollectionUtils.isEmpty(floatInfos) || !floatInfos.stream().anyMatch(f ->
                            m.getFloatRange(f, rangeModel).isRowInArea(d))) {// 还要除去浮动对应的区域
                        isNeedTips = true;
                    }
                } else {
                    if (CollectionUtils.isEmpty(floatInfos) || !floatInfos.stream().anyMatch(f ->
                            m.getFloatRange(f, rangeModel).isColInArea(d))) {// 还要除去浮动对应的区域
                        isNeedTips = true;
                    }
                }
            }
        }
        if (isNeedTips) {
            throw new KDBizException(ResManager.loadKDString("固定区域内不允许插入和删除行列。", "TemplateAreaManagerHelper_2", "epm-emr-business", new Object[0]));
        }
    }

    /**
     * Checks one direction's float list. On insert, a row insert inside a non-row float or a
     * column insert inside a row float is refused in both modes. On delete, indexes along the
     * float's direction are counted, and indexes across it are refused only in report mode.
     */
    private static void checkFloatDimDataArea(IDataAreaSetting m, RangeModel rangeModel, AskExcuteInfo info, boolean isReport, List<IFloatInfo> floatInfos) {
        if (CollectionUtils.isNotEmpty(floatInfos)) {
            boolean isRow = (info.getOperation() == 0);
            boolean isAdd = (RowColExcuteEnum.INSERTROW == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod());
            List<Integer> datas = info.getOperationdata();
            for (IFloatInfo f : floatInfos) {
                // The counter is reset for each float, so every float range is compared only with
                // the indexes removed from it.
                int delRows = 0; //需要删除的行数
                RangeModel floatRange = m.getFloatRange(f, rangeModel);
                boolean isRowFloat = (FloatTypeEnum.ROW == f.getFloatType());
                for (Integer data : datas) {
                    // Inserts that run in the float's own direction pass without being counted.
                    if (isAdd) {
                        if (isRow) {
                            if (floatRange.isRowInArea(data) && !isRowFloat) {
                                throw new KDBizException(getRowOrColTips(isReport, false));
                            }
                        } else {
                            if (isRowFloat && floatRange.isColInArea(data)) {
                                throw new KDBizException(getRowOrColTips(isReport, true));
                            }
                        }
                    } else {//如果是删除的时候
                        if (isRow) {
                            if (floatRange.isRowInArea(data)) {
                                // Row deletes inside a row float shrink that float; inside a
                                // column float they are refused only in report mode.
                                if (isRowFloat) {
                                    delRows++;
                                } else if (isReport) {
                                    throw new KDBizException(getRowOrColTips(isReport, false));
                                }
                            }
                        } else {
                            if (floatRange.isColInArea(data)) {
                                if (!isRowFloat) {
                                    delRows++;
                                } else if (isReport) {
                                    throw new KDBizException(getRowOrColTips(isReport, true));
                                }
                            }
                        }
                    }
                }
                // Report mode only: removing as many indexes as the float spans is refused. For
                // example, a row float of 3 rows with rows 4, 5 and 6 deleted gives delRows 3,
                // which equals getRowSize.
                if (delRows != 0 && isReport && ((isRowFloat && floatRange.getRowSize() == delRows) || (!isRowFloat && floatRange.getColSize() == delRows))) {
                    throw new KDBizException(ResManager.loadKDString("请不要删除全部浮动区域行/列。", "TemplateAreaManagerHelper_3", "epm-emr-business", new Object[0]));
                }
            }
        }
    }

    private static void checkDimDataArea(AskExcuteInfo info, RangeModel rangeModel, IDataAreaSetting m, boolean isReport) {
        //如果是报表模式，需要判断固定区域内的插入删除
        if (isReport) {
            // Fixed-area rules apply only in report mode. The float rules below run in both modes
            // and receive isReport so that they can relax the delete checks.
            checkFixDimDataArea(info.getOperationdata(), rangeModel, info.getOperation() == 0, m);
        }
        //再判断在行或者列上的浮动是否满足要求
        checkFloatDimDataArea(m, rangeModel, info, isReport, m.getFloatInfos(true));
        checkFloatDimDataArea(m, rangeModel, info, isReport, m.getFloatInfos(false));
    }

    /**
     * 行列操作
     * @param isReport    是否为报表模式
     */
    public static void  rowColOperationCheck(NotifyEvent notifyEvent, ISheetManager sm, boolean isReport) { //行列变更校验
        // Sheets without any data area skip all validation.
        if (!sm.hasAreaRange()) {
            return;
        }
        // The event source is cast to AskExcuteInfo, so a different source type raises
        // ClassCastException.
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        boolean isAdd = (RowColExcuteEnum.INSERTROW == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod());
        List<IDataAreaSetting> ranges = sm.getAreaRanges();
        // The first area that breaks a rule ends the loop with an exception, and later areas are
        // not checked.
        for (IDataAreaSetting m : ranges) {
            RangeModel rangeModel = new RangeModel(m.getAreaRange());
            if (m.isRelationListMode()) {
                int delRows = checkRelationDataArea(info, m, isReport);
                // Example: deleting all 4 rows of a 4-row relation area in report mode gives
                // delRows 4, equal to getRowSize, and is refused. Only rows are compared because
                // column deletes in report mode have already thrown.
                if (isReport && !isAdd && rangeModel.getRowSize() == delRows) {// 行区域必须至少留一行
                    throw new KDBizException(ResManager.loadKDString("请不要删除全部区域行/列。", "TemplateAreaManagerHelper_4", "epm-emr-business", new Object[0]));
                }
            } else {
                checkDimDataArea(info, rangeModel, m, isReport);
            }
        }
    }

    /**
     * Query-usage areas accept no row or column change in report mode; in other modes usage is not
     * checked.
     */
    private static void checkDataAreaUsage(boolean isReport, IDataAreaSetting dsa) {
        if (isReport && DataAreaUsageEnum.QUERY == dsa.getUsage()) {
            throw new KDBizException(ResManager.loadKDString("查询类区域不能增删行/列。", "TemplateAreaManagerHelper_5", "epm-emr-business", new Object[0]));
        }
    }

    /**
     * isRow picks the message for a row float, where columns are refused, or a column float, where
     * rows are refused. Report-mode messages cover insert and delete; the others mention insert
     * only.
     */
    private static String getRowOrColTips(boolean isReport, boolean isRow) {
        String tips;
        if (isReport) {
            tips = isRow ? ResManager.loadKDString("行浮动时，不允许在浮动区域插入和删除列。", "TemplateAreaManagerHelper_6", "epm-emr-business", new Object[0])
                    : ResManager.loadKDString("列浮动时，不允许在浮动区域插入和删除行。", "TemplateAreaManagerHelper_7", "epm-emr-business", new Object[0]);
        } else {
            tips = isRow ? ResManager.loadKDString("行浮动时，不允许在浮动区域插入列。", "TemplateAreaManagerHelper_8", "epm-emr-business", new Object[0])
                    : ResManager.loadKDString("列浮动时，不允许在浮动区域插入行。", "TemplateAreaManagerHelper_9", "epm-emr-business", new Object[0]);
        }
        return tips;
    }

    /**
     * Returns the first localized problem message for the proposed area string, or null when every
     * rule passes. The format test only requires a colon.
     */
    public static String setDataAreaBeforeCheck(String selectArea, List<IDataAreaSetting> settings) {
        String msg = "";
        if (StringUtils.isEmpty(selectArea)) {
            msg = ResManager.loadKDString("区域不能为空。", "TemplateAreaManagerHelper_10", "epm-emr-business", new Object[0]);
        } else if (selectArea.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "TemplateAreaManagerHelper_11", "epm-emr-business", new Object[0]);
        }
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }

        if (CollectionUtils.isNotEmpty(settings)) {
            RangeModel selectRange = new RangeModel(selectArea);
            for (IDataAreaSetting ps : settings) {
                String areaRange = ps.getAreaRange();
                // Settings whose range overlaps the selection are skipped, so the float and
                // sequence rules below compare the selection only with areas it does not overlap.
                if (ExcelUtils.isOverlap(areaRange, selectArea)) {// 存在区域重叠的校验。
                    continue;
                }
                // A row-and-column float on any compared area forbids every new area.
                FloatTypeEnum floatOnWhere = ps.getFloatOnWhere(true);
                if (FloatTypeEnum.ROWCOL == floatOnWhere) {
                    return ResManager.loadKDString("已存在行列同时浮动的数据区域，不允许再设置数据区域。", "TemplateAreaManagerHelper_12", "epm-emr-business",
                            new Object[0]);
                }
                // For a single-direction float, isRowFloat selects that direction's float list.
                if (FloatTypeEnum.NONE != floatOnWhere) {
                    boolean isRowFloat = FloatTypeEnum.ROW == floatOnWhere;
                    if (CollectionUtils.isNotEmpty(ps.getFloatInfos(isRowFloat))) {
                        RangeModel rangeModel = new RangeModel(areaRange);
                        for (IFloatInfo f : ps.getFloatInfos(isRowFloat)) {
                            RangeModel floatRange = ps.getFloatRange(f, rangeModel);
                            if (FloatTypeEnum.ROW == f.getFloatType()) {// 存在浮动，并且浮动方向和当前选中的方向一致
                                // Two inclusive spans intersect when each starts no later than the
                                // other ends. A selection over rows 5 to 7 against a row float
                                // over rows 7 to 9 shares row 7 and is refused, while rows 1 to 4
                                // pass.
                                if (selectRange.getY_start() <= floatRange.getY_end()
                                        && selectRange.getY_end() >= floatRange.getY_start()) {
                                    return ResManager.loadKDString("选中行存在浮动的数据区域，不支持在左右新增数据区域。", "TemplateAreaManagerHelper_13", "epm-emr-business",
                                            new Object[0]);
                                }
                            } else {
                                if (selectRange.getX_start() <= floatRange.getX_end()
                                        && selectRange.getX_end() >= floatRange.getX_start()) { // 起始列小于等于结束列并且结束列大于等于起始列，可以粗暴认为上下包含了
                                    return ResManager.loadKDString("选中列存在浮动的数据区域，不支持在上下新增数据区域。", "TemplateAreaManagerHelper_14", "epm-emr-business",
                                            new Object[0]);
                                }
                            }
                        }
                    }
                }
                // The selection must also stay clear of every compared setting's sequence areas.
                if (CollectionUtils.isNotEmpty(ps.getSequenceInfos())) {
                    if (ps.getSequenceInfos().stream().anyMatch(s -> ExcelUtils.isOverlap(selectArea, s.getSeqArea()))) {
                        return ResManager.loadKDString("选中区域与行次区域重合，无法设置数据区域。", "TemplateAreaManagerHelper_15", "epm-emr-business", new Object[0]);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 将模板的所有区域设置进行排序，乱序设置数据区域后需要重新排序
     * 先行后列，按照行号大小排序（升序），相同行的数据区域，按照列号大小排序（升序）
     */
    public static void sortAreaSettings(ISheetManager sm) {
        // Areas are ordered by start row (Y) and then start column (X), and both keys are parsed
        // from the range string on every comparison.
        Comparator<IDataAreaSetting> firstComparator = Comparator.comparingInt(c -> new RangeModel(c.getAreaRange()).getY_start());
        Comparator<IDataAreaSetting> thanComparator = Comparator.comparingInt(c -> new RangeModel(c.getAreaRange()).getX_start());
        if (sm.hasAreaRange()) {
            // Sorts, in place, the list returned by getAreaRanges.
            sm.getAreaRanges().sort(firstComparator.thenComparing(thanComparator));
            // Within each area, the float infos of both directions are ordered by column offset
            // and then row offset.
            Comparator<IFloatInfo> firstComparator_float = Comparator.comparingInt(c -> {
                return c.getCol_offset();
            });
            Comparator<IFloatInfo> thanComparator_float = Comparator.comparingInt(c -> {
                return c.getRow_offset();
            });
            for (IDataAreaSetting areaSetting : sm.getAreaRanges()) {
                if (CollectionUtils.isNotEmpty(areaSetting.getFloatInfos(true))) {
                    areaSetting.getFloatInfos(true).sort(firstComparator_float.thenComparing(thanComparator_float));
                }
                if (CollectionUtils.isNotEmpty(areaSetting.getFloatInfos(false))) {
                    areaSetting.getFloatInfos(false).sort(firstComparator_float.thenComparing(thanComparator_float));
                }
            }
        }
    }

    /**
     * 进行区域调整，同时记录需要移除的行次区域
     */

    public static void adjustMultiAreaSetting(Set<SequenceInfo> removeSequenceInfo, AdjustRangeEvent adjustRangeEvent, ISheetManager sm, boolean isFromReport) {
        // For each area: snapshot the sequence list and the range, apply the event, flag the sheet
        // if the range text changed, and record the sequence infos that the adjustment dropped.
        sm.getAreaRanges().forEach(p -> {

            // The copy is taken before adjustRange so that dropped entries can still be reported.
            // Entries are matched by position: a null at position i in the adjusted list records
            // the old entry at position i.
            List<SequenceInfo> oldInfos = new ArrayList<>(p.getSequenceInfos());//备份旧的行次区域
            String oldRange = p.getAreaRange();
            p.adjustRange(adjustRangeEvent, isFromReport);
            RangeModel rangeModel = new RangeModel(p.getAreaRange());
            if (!StringUtils.equals(oldRange, p.getAreaRange())){
               // The sheet carries this user-object flag once any area's range text has changed.
               sm.getSheet().putUserObject("area_change_flag",true);//区域变更标识
            }
            if (CollectionUtils.isNotEmpty(oldInfos)) {
                List<SequenceInfo> newInfos = p.getSequenceInfos();
                // Start no greater than end on both axes means the area still has a cell. If the
                // area is gone, or no sequence list is left, every old sequence info is recorded
                // for removal.
                if (rangeModel.getX_start() <= rangeModel.getX_end() //区域仍存在
                        && rangeModel.getY_start() <= rangeModel.getY_end()
                        && !CollectionUtils.isEmpty(newInfos)) { //行次仍存在
                    if (CollectionUtils.isNotEmpty(newInfos)) {
                        for (int index = 0; index < newInfos.size(); index++) {
                            if (newInfos.get(index) == null) {
                                removeSequenceInfo.add(oldInfos.get(index));
                            }
                        }
                        // Nulls are removed only after they are recorded, so the live list keeps
                        // only the surviving entries.
                        newInfos.removeIf(Objects::isNull);
                    }
                } else {
                    removeSequenceInfo.addAll(oldInfos);
                }
            }
        });

    }


    /**
     * 进行区域调整，同时记录需要移除的行次区域
     * @param askExcuteInfo      行列操作信息
     */

    public static void adjustMultiAreaSetting(Set<SequenceInfo> removeSequenceInfo, ISheetManager sm,
                                              AskExcuteInfo askExcuteInfo, boolean isFromReport) {
        // The sign is -1 for deletes and +1 for inserts and scales every shift below.
        boolean deleteOrAdd = (askExcuteInfo.getMethod() == RowColExcuteEnum.DELETECOL ||
                askExcuteInfo.getMethod() == RowColExcuteEnum.DELETEROW);//是否删除操作
        // Each single index becomes its own event of size 1, applied in list order, so every
        // adjustment sees the areas as already shifted by the earlier ones.
        askExcuteInfo.getOperationdata().forEach(i -> adjustMultiAreaSetting(removeSequenceInfo,
                new AdjustRangeEvent(i, askExcuteInfo.getOperation(),
                        deleteOrAdd ? -1 : 1, askExcuteInfo.isCheck(), askExcuteInfo.isRev()), sm, isFromReport));
        // A batch entry shifts by its size times the sign, e.g. deleting 3 rows at one position
        // gives -3.
        askExcuteInfo.getBatchOperationData().forEach(dealdata ->
                adjustMultiAreaSetting(removeSequenceInfo,
                        new AdjustRangeEvent(dealdata.getOprtPosition(), askExcuteInfo.getOperation(),
                                dealdata.getSize() * (deleteOrAdd ? -1 : 1), askExcuteInfo.isCheck(), askExcuteInfo.isRev()),
                        sm, isFromReport)
        );
    }


    /**
     * Drops areas whose range has a negative start or end row, or whose start row or column lies
     * after its end. The range must have the "start:end" form. Column negativity is not checked.
     */
    public static void correctionAreaSettings(Long modelId, Long bizDomainId, ISheetManager sm) {
        List<IDataAreaSetting> multiAreaSettings = sm.getAreaRanges();

        if (CollectionUtils.isNotEmpty(multiAreaSettings)) {
            // Bad areas are collected first and removed afterwards, so the list is not changed
            // while forEach walks it.
            Set<IDataAreaSetting> removeAreas = new HashSet<>(16);
            multiAreaSettings.forEach(m -> {
                String[] area = m.getAreaRange().split(":");
                int startcol = ExcelUtils.pos2X(area[0]);
                int startrow = ExcelUtils.pos2Y(area[0]);
                int endcol = ExcelUtils.pos2X(area[1]);
                int endrow = ExcelUtils.pos2Y(area[1]);
                if (startrow < 0 || endrow < 0
                        || startrow > endrow || startcol > endcol) {
                    removeAreas.add(m);
                }
            });
            if (CollectionUtils.isNotEmpty(removeAreas)) {
                multiAreaSettings.removeAll(removeAreas);
            }
            // The list is written back through setAreaRanges even when nothing was removed.
            sm.setAreaRanges(multiAreaSettings);
        }
    }

    /**
     * Reads dimension ids from the business model domain or the business model in the model cache
     * and maps each id to its dimension number. With excludeFromRouteDims, dimensions whose type
     * DomainProvider.isFromRouteDims accepts are dropped. Output order follows the iteration order
     * of the id set.
     */
    public static List<String> getDimsFromBizModel(Long modelId, Long bizModelId, boolean excludeFromRouteDims, boolean isBizDomain) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        Set<Long> dims = isBizDomain ? modelCache.getBizModelDomainById(bizModelId).getDimensions() :
                modelCache.getBizModelById(bizModelId).getDimensions();
        if(excludeFromRouteDims) {
            return dims.stream().filter(e->!DomainProvider.isFromRouteDims(modelCache.getDimensionById(e).getDimType().getDimTypeEnum())).map(e -> modelCache.getDimensionById(e).getNumber()).collect(Collectors.toList());
        }
        return dims.stream().map(e -> modelCache.getDimensionById(e).getNumber()).collect(Collectors.toList());
    }

    public static List<String> getDimsFromBizDomain(Long modelId, Long bizDomainId, boolean excludeFromRouteDims) {
        return getDimsFromBizModel(modelId, bizDomainId, excludeFromRouteDims, true);
    }

    /**
     * For domains the default excludes route dimensions.
     */
    public static List<String> getDimsFromBizDomain(Long modelId, Long bizDomainId) {
        return getDimsFromBizDomain(modelId, bizDomainId, true);
    }

    public static List<String> getDimsFromBizModel(Long modelId, Long bizModelId, boolean excludeFromRouteDims) {
        return getDimsFromBizModel(modelId, bizModelId, excludeFromRouteDims, false);
    }

    /**
     * For models the default keeps every dimension.
     */
    public static List<String> getDimsFromBizModel(Long modelId, Long bizModelId) {
        return getDimsFromBizModel(modelId, bizModelId, false);
    }
}

/*
 * Static helpers for designing report templates on a spreadsheet. They parse and compare area
 * ranges written as "start:end" cell addresses, derive header and float positions from an
 * IDataAreaSetting, and return a localized message or null from the checks that guard new areas,
 * floats and page dimensions. Other methods change the areas passed in: they copy float and
 * fixed-member settings, reorder headers, resolve member variables into concrete members and trim
 * hide-zero float parameters. Template copying runs loadExistingTemplates, prepareTemplatesForSave
 * and queryTemplateNumberRepeat, then saves and copies member quotes inside one TXUtils.required
 * callback. resetPageViewsBeforeSave must be paired with restorePageViewsAfterSave around a save,
 * with both keyed by each area's range string.
 */
package kd.epm.emr.business.template.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.AreaInfo;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.RowColFieldInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.emr.common.spread.command.rangedefined.WorkbookOptions;
import kd.epm.emr.common.spread.command.style.AreasStyle;
import kd.epm.emr.common.spread.command.style.CellStyleInfo;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.SPArrayList;
import kd.epm.epbs.common.util.SpreadAreaUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

/**
 * Holds no state besides the logger and constants. Every method is static and works on its
 * arguments and on the caches and services it calls.
 */
public class TemplateProcessHelper {
    private static final Log log = LogFactory.getLog(TemplateProcessHelper.class);
    //行、列、行列浮动
    public static final String ROW = "row", COL = "col", ROWCOL = "rowcol";

    /**
     * Upper bound on the length of numbers and names generated for template copies by
     * genCopyNumberName.
     */
    public static final int MAX_LENGTH_OF_A_NUMBER = 50;
    /**
     * Text placed after the original number or name of a copied template, before any counter.
     */
    public static final String COPY_SUFFIX = "copy";

    /**
     * Accepts a range only in the form "start:end" where both addresses parse and the start is not
     * past the end on either axis. "A1:C3" passes, while "C3:A1" and a single "A1" fail.
     */
    public static boolean validateArea(String area) {
        if (StringUtils.isEmpty(area.trim())) {
            return false;
        }
        // A range without exactly one colon gives a split length other than 2 and falls through to
        // false.
        String[] startEndPos = area.split(":");
        if (startEndPos.length == 2) {
            try {
                Point startPoint = ExcelUtils.pos2Point(startEndPos[0]),
                        endPoint = ExcelUtils.pos2Point(startEndPos[1]);
                return startPoint.x <= endPoint.x && startPoint.y <= endPoint.y;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    /**
     * 计算区域范围起始位置前保留的行列数
     *
     * @param areaSetting 当前的数据区域
     * @return [0]-行，[1]-列
     */
    public static int[] getReservedHeaderSize(IDataAreaSetting areaSetting) {
        // Stays {0, 0} when areaSetting is null.
        int[] reservedRowColSize = new int[2];
        if (areaSetting != null) {
            RangeModel rangeModel = new RangeModel(areaSetting.getAreaRange());

            // 已考虑浮动的偏移量
            reservedRowColSize[0] = rangeModel.getX_start() - getMaxFloatOffset(areaSetting, true);
            reservedRowColSize[1] = rangeModel.getY_start() - getMaxFloatOffset(areaSetting, false);
        }
        return reservedRowColSize;
    }

    /**
     * 获取表头成员中最大的浮动偏移
     *
     * @param dsa   数据区域
     * @param isRow 是否行
     * @return 最大偏移量
     */
    public static int getMaxFloatOffset(IDataAreaSetting dsa, boolean isRow) {
        // Scans every header object on the chosen axis and keeps the largest float_offset among
        // objects whose scope floats. The running value starts at 0, so the result is 0 when
        // nothing floats, and negative offsets never win. An AtomicInteger lets the nested lambdas
        // update it. Offsets 1, 3 and 2 give 3.
        AtomicInteger maxFloatOffset = new AtomicInteger(0);

        List<IHeaderInfo> headerInfos = isRow ? dsa.getRowHeaders() : dsa.getColHeaders();
        headerInfos.forEach(hi -> hi.getHeaderObjects().forEach(ho -> {
            if (ho.getScopeInfo() != null && ho.getScopeInfo().isFloat() && maxFloatOffset.intValue() <= ho.getScopeInfo().getFloat_offset()) {
                maxFloatOffset.set(ho.getScopeInfo().getFloat_offset());
            }
        }));
        return maxFloatOffset.get();
    }

    // 查找RowCol上表头的维度信息；返回值[0]-维度编码, [1]-关系字段编码, [2]-表头编码
    public static Tuple<String, String, String> getDimFieldNumberOnRowCol(IDataAreaSetting multiAreaSetting, int row, int col, boolean isRow) {
        // Row headers are laid out across columns, so they are picked by col, and column headers
        // are picked by row. A Dimension header yields (number, null, number) and a RelField
        // header yields (refDimension, number, number). Every other case yields three nulls,
        // including a null area or an index beyond the header list.
        if (multiAreaSetting != null) {
            List<IHeaderInfo> headerInfos = isRow ? multiAreaSetting.getRowHeaders() : multiAreaSetting.getColHeaders();
            int index = isRow ? col : row;
            IHeaderInfo headerInfo = null;
            if (headerInfos.size() > index && (headerInfo = headerInfos.get(index)) != null && headerInfo.isDimension()) {
                if ("Dimension".equals(headerInfo.getType())) {
                    return Tuple.create(headerInfo.getNumber(), null, headerInfo.getNumber());
                } else if ("RelField".equals(headerInfo.getType())) {
                    return Tuple.create(headerInfo.getRefDimension(), headerInfo.getNumber(), headerInfo.getNumber());
                }
            }
        }
        return Tuple.create(null, null, null);
    }

    /**
     * 获取指定行列对应表头信息
     *
     * @param multiAreaSetting 当前的区域整理
     * @param row              行
     * @param col              列
     * @param isRow            区分横纵
     * @return 当前的维度头
     */
    public static IHeaderInfo getHeaderInfoOnRowCol(IDataAreaSetting multiAreaSetting, int row, int col, boolean isRow) {
        IHeaderInfo headerInfo = null;
        if (multiAreaSetting != null) {
            // In relation list mode isRow is ignored and a column header is chosen by the column
            // relative to the area's x start. An x start of 2 and col 5 select header 3.
            if (multiAreaSetting.isRelationListMode()) {
                return multiAreaSetting.getColHeaders().get(col - new RangeModel(multiAreaSetting.getAreaRange()).getX_start());
            }
            List<IHeaderInfo> headerInfos = isRow ? multiAreaSetting.getRowHeaders() : multiAreaSetting.getColHeaders();
            int index = isRow ? col : row;
            // Outside relation list mode, an index past the end of the header list returns null.
            if (headerInfos.size() > index) {
                headerInfo = headerInfos.get(index);
            }
        }
        return headerInfo;
    }


    /**
     * 传入一个目标区域，查询与之有重叠的源区域
     *
     * @param tarArea     目标区域地址
     * @param sourceAreas 数据区域集合
     * @return 与目标区域有重叠的区域集合
     */
    public static List<IDataAreaSetting> getListOverlapAreaRange(String tarArea, List<IDataAreaSetting> sourceAreas) {
        // An area is added once if either its range extended by row floats or its range extended
        // by column floats overlaps tarArea. An empty target or an empty source list returns null,
        // not an empty list.
        if (!StringUtils.isEmpty(tarArea) && sourceAreas != null && !sourceAreas.isEmpty()) {
            List<IDataAreaSetting> areaSettings = new ArrayList<>(16);
            for (IDataAreaSetting e : sourceAreas) {
                if (ExcelUtils.isOverlap(e.getAreaRangeWithFloat(true), tarArea)
                        || ExcelUtils.isOverlap(e.getAreaRangeWithFloat(false), tarArea)) {
                    areaSettings.add(e);
                }
            }
            return areaSettings;
        }
        return null;
    }

    public static String checkRowColOverlapOnAreaRanges(List<String> areaRanges) {
        // Tests every pair of ranges; point.y spans decide row overlap and point.x spans decide
        // column overlap. The flags accumulate across pairs, so one pair sharing rows and another
        // sharing columns also gives ROWCOL. For example, "A1:B2" and "D1:E2" share rows 1 to 2
        // but no columns, giving ROW. Fewer than two ranges, or no overlap at all, gives null.
        if (areaRanges != null && areaRanges.size() >= 2) {
            boolean rowOverlap = false, colOverlap = false;
            for (int i = 0; i < areaRanges.size(); i++) {
                for (int j = i + 1; j < areaRanges.size(); j++) {
                    String area1 = areaRanges.get(i), area2 = areaRanges.get(j);
                    String[] startEndPos1, startEndPos2;
                    // Empty entries and entries without exactly one colon are skipped instead of
                    // compared.
                    if (StringUtils.isNotEmpty(area1) && StringUtils.isNotEmpty(area2)
                            && (startEndPos1 = area1.split(":")).length == 2
                            && (startEndPos2 = area2.split(":")).length == 2) {

                        Point startPoint1 = ExcelUtils.pos2Point(startEndPos1[0]),
                                endPoint1 = ExcelUtils.pos2Point(startEndPos1[1]);

                        Point startPoint2 = ExcelUtils.pos2Point(startEndPos2[0]),
                                endPoint2 = ExcelUtils.pos2Point(startEndPos2[1]);

                        // point.x是列，point.y是行
                        if (startPoint1.y <= endPoint2.y && endPoint1.y >= startPoint2.y) {
                            rowOverlap = true; //行重叠
                        }
                        if (startPoint1.x <= endPoint2.x && endPoint1.x >= startPoint2.x) {
                            colOverlap = true; //列重叠
                        }
                        // Once both flags are set, no later pair can change the answer, so the
                        // scan stops early.
                        if (rowOverlap && colOverlap) {
                            return ROWCOL; // 行列都重叠
                        }
                    }
                }
            }
            return rowOverlap && colOverlap ? ROWCOL : rowOverlap ? ROW : colOverlap ? COL : null;
        }
        return null;
    }

    public static String getMemberShowInfo(Long modelId, String dimNumber, List<IDimensionMember> members) {
        StringBuilder sb = new StringBuilder();

        // Builds a display label per member. A member with a known property shows the property
        // value's name when its id resolves, or the property's own name when only a filter
        // condition is set. A variable member shows a name derived from its offset, and any other
        // member shows its name looked up by view and number. Missing inputs give an empty string.
        if (modelId != null && dimNumber != null && CollectionUtils.isNotEmpty(members)) {
            String scopeJoin = ResManager.loadKDString("的", "TemplateProcessHelper_1", "epm-emr-business");
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimNumber);
            EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, dimNumber);
            members.forEach(m -> {
                PropertyValueEntry pv;
                PropBean propBean;
                if ((pv = m.getPropertyValue()) != null && (propBean = propCache.getProp(pv.getPropNum())) != null) {
                    IPropValue propValueBean;
                    if (IDUtils.isNotNull(pv.getId()) && (propValueBean = propBean.getPropValue(pv.getId())) != null) {
                        sb.append(propValueBean.getNameString());
                    } else if (StringUtils.isNotEmpty(pv.getFilterCondition())) {
                        sb.append(propBean.getNameString());
                    }
                } else if (QuoteTypeEnum.VAR.getValue().equals(m.getType())) {
                    sb.append(VarLogicHelper.getNameByOffset(F7VarEnum.Cur.getName().getDescription(), m.getOffset()));
                } else {
                    MemberBean mb = memberCache.getMember(m.getViewNumber(), m.getNumber());
                    if (mb != null) {
                        sb.append(mb.getNameString());
                    }
                }
                // A scope other than ONLY is appended after a localized joining word, so a member
                // with a wider range shows that range's name after its own.
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(m.getScope());
                if (rangeEnum != RangeEnum.ONLY) {
                    sb.append(scopeJoin).append(rangeEnum.getName());
                }
                // Every member ends with a comma, and the one left after the last member is
                // deleted once the loop is done.
                sb.append(",");
            });

            // 删除最后一个逗号
            if (sb.lastIndexOf(",") == sb.length() - 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    public static void resetCellStyle(ISpreadContainer spreadContainer, int r, int c, boolean isRelation, boolean isFloat) {
        if (spreadContainer != null) {
            // Everything below applies to the single cell at (r, c).
            List<CellArea> cellAreas = Lists.newArrayList(new CellArea(r, c, 1, 1));
            // Relation areas get only the list-cell call, with both flags false. Other areas first
            // get a background colour chosen by isFloat, then the list-cell call with !isFloat as
            // its second argument.
            if (isRelation) {//关系列表
                spreadContainer.setFListCellArea(cellAreas, false, false);
            } else {
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(new CellStyleInfo().ofBkc(isFloat ? "#DBE5F1" : "#66CDAA"));
                areasStyle.setRange(cellAreas);
                spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
                spreadContainer.setFListCellArea(cellAreas, !isFloat, false);
            }
        }

    }

    /**
     * 检查是否可以新建数据区域，
     *
     * @param rect           数据区域
     * @param areaRanges     已存在的数据区域
     * @param isRelationList 是否关系列表
     * @return 不为空时，返回不能新建数据区域的原因
     */
    public static String checkCanNewArea(String rect, List<IDataAreaSetting> areaRanges, boolean isRelationList) {
        // Compares rect with each existing area and returns the message of the first rule hit. The
        // rules are: a relation list sharing rows with another area; any area that floats both
        // ways, wherever it lies; a row-floating area sharing rows with rect; and a
        // column-floating area sharing columns with it. Null allows creation, as does a null rect
        // or no existing areas.
        if (rect != null && areaRanges != null && !areaRanges.isEmpty()) {
            for (IDataAreaSetting areaSetting : areaRanges) {
                String overlapType = checkRowColOverlapOnAreaRanges(Lists.newArrayList(rect, areaSetting.getAreaRange()));
                if (isRelationList && ROW.equals(overlapType)) {
                    return ResManager.loadKDString("存在横向排布的其他数据区域，不允许再设置关系数据区域。", "TemplateProcessHelper_2", "epm-emr-business");
                }
                if (FloatTypeEnum.ROWCOL == areaSetting.getFloatOnWhere(true)) {
                    return ResManager.loadKDString("已存在行列同时浮动的数据区域，不允许再设置数据区域。", "TemplateProcessHelper_3", "epm-emr-business");
                }
                if (FloatTypeEnum.ROW == areaSetting.getFloatOnWhere(true) && ROW.equals(overlapType)) {
                    return ResManager.loadKDString("已存在行浮动的数据区域，不允许横向再设置数据区域。", "TemplateProcessHelper_4", "epm-emr-business");
                }
                if (FloatTypeEnum.COL == areaSetting.getFloatOnWhere(true) && COL.equals(overlapType)) {
                    return ResManager.loadKDString("已存在列浮动的数据区域，不允许纵向再设置数据区域。", "TemplateProcessHelper_5", "epm-emr-business");
                }
            }
        }
        return null;
    }

    public static String checkCanSetFloat(boolean isRow, IDataAreaSetting multiAreaSetting, List<IDataAreaSetting> areaSettings) {
        // No valid start positions means no free columns to the left of the area for a row float,
        // or no free rows above it for a column float. A null area also ends here, since it yields
        // no positions.
        if (CollectionUtils.isEmpty(getFloatStartComboItems(multiAreaSetting, isRow))) {
            if (isRow) {
                return ResManager.loadKDString("数据区域左侧列未预留足够位置，不允许设置行浮动。", "TemplateProcessHelper_6", "epm-emr-business");
            } else {
                return ResManager.loadKDString("数据区域上侧行未预留足够位置，不允许设置列浮动。", "TemplateProcessHelper_7", "epm-emr-business");
            }
        }
        if (multiAreaSetting != null) {
            {
                // For a non-relation area used for editing, a float already set on the other axis
                // forbids this one, because the area would then float on rows and columns at once.
                if (!multiAreaSetting.isRelation()) {
                    boolean rowColFloat = CollectionUtils.isNotEmpty(multiAreaSetting.getFloatInfos(!isRow));
                    if (rowColFloat && DataAreaUsageEnum.EDIT == multiAreaSetting.getUsage()) {
                        return ResManager.loadKDString("编辑用途多维数据区域暂不支持行列同时浮动。", "TemplateProcessHelper_8", "epm-emr-business");
                    }
                }
            }
            // Other areas are compared only when the list holds more than one. The active area is
            // recognised by an equal range string and skipped.
            if (areaSettings.size() > 1) {
                String activeArea = multiAreaSetting.getAreaRange();
                for (IDataAreaSetting areaSetting : areaSettings) {
                    if (!areaSetting.getAreaRange().equals(activeArea)) {
                        String overlapType = checkRowColOverlapOnAreaRanges(Lists.newArrayList(activeArea, areaSetting.getAreaRange()));
                        // A row float is refused beside an area sharing its rows, and a column
                        // float beside one sharing its columns; a ROWCOL overlap counts for both.
                        if (isRow && (ROW.equals(overlapType) || ROWCOL.equals(overlapType))) {
                            return ResManager.loadKDString("存在横向排布的其他数据区域，不允许设置行浮动。", "TemplateProcessHelper_9", "epm-emr-business");
                        }
                        if (!isRow && (COL.equals(overlapType) || ROWCOL.equals(overlapType))) {
                            return ResManager.loadKDString("存在纵向排布的其他数据区域，不允许设置列浮动。", "TemplateProcessHelper_10", "epm-emr-business");
                        }
                        // A float is also refused when any other area already floats on the
                        // opposite axis or on both.
                        FloatTypeEnum ft = areaSetting.getFloatOnWhere(true);
                        if (isRow && (ft == FloatTypeEnum.COL || ft == FloatTypeEnum.ROWCOL)) {
                            return ResManager.loadKDString("已有其他数据区域设置了列浮动，不允许再设置行浮动。", "TemplateProcessHelper_11", "epm-emr-business");
                        }
                        if (!isRow && (ft == FloatTypeEnum.ROW || ft == FloatTypeEnum.ROWCOL)) {
                            return ResManager.loadKDString("已有其他数据区域设置了行浮动，不允许再设置列浮动。", "TemplateProcessHelper_12", "epm-emr-business");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 调整行列页面默认的样式
     *
     * @param spreadContainer 页面插件
     */
    public static void defaultRowColSpreads(ISpreadContainer spreadContainer) {
        // Prepares the sheet for row/column layout editing. It hides the context-menu entries for
        // cut, copy, paste, formatting, insert, delete and hide actions, and hides the toolbar
        // expand button, the status bar and both scrollbars.
        if (spreadContainer != null) {
            // 隐藏右键
            spreadContainer.hideContextMenuItems(Lists.newArrayList(
                    ContextMenuItemsEnum.CUT,
                    ContextMenuItemsEnum.CLEARCONTENTS,
                    ContextMenuItemsEnum.PASTEOPTIONS,
                    ContextMenuItemsEnum.FILTER,
                    ContextMenuItemsEnum.SORT,
                    ContextMenuItemsEnum.INSERTCOMMENT,
                    ContextMenuItemsEnum.RICHTEXT,
                    ContextMenuItemsEnum.CELLSFORMAT,
                    ContextMenuItemsEnum.SETROWSHEIGHTVIEW,
                    ContextMenuItemsEnum.SETCOLSWIDTHVIEW,
                    ContextMenuItemsEnum.INSERTROWS,
                    ContextMenuItemsEnum.INSERTCOLUMNS,
                    ContextMenuItemsEnum.DELETEROWS,
                    ContextMenuItemsEnum.DELETECOLUMNS,
                    ContextMenuItemsEnum.HIDEROWS,
                    ContextMenuItemsEnum.HIDECOLUMNS,
                    ContextMenuItemsEnum.UNHIDEROWS,
                    ContextMenuItemsEnum.UNHIDECOLUMNS,
                    ContextMenuItemsEnum.INSERTROWMANY,
                    ContextMenuItemsEnum.INSERTCOLUMNMANY,
                    ContextMenuItemsEnum.INSERTROWORCOLUMNS,
                    ContextMenuItemsEnum.DELETEROWORCOLUMNS,
                    ContextMenuItemsEnum.PASTEFORMULA,
                    ContextMenuItemsEnum.PASTEFORMULAFORMATTING,
                    ContextMenuItemsEnum.CELLSFORMAT,
                    ContextMenuItemsEnum.PASTEVALUESFORMATTING,
                    ContextMenuItemsEnum.PASTEFORMATTING,
                    ContextMenuItemsEnum.COPY,
                    ContextMenuItemsEnum.PASTE,
                    ContextMenuItemsEnum.PASTEALL,
                    ContextMenuItemsEnum.PASTEVALUES
            ), null);

            // 工具栏展开按钮
            spreadContainer.setToolbarExpandBtnVisible(Boolean.FALSE);
            // 状态栏
            spreadContainer.setStatusBarVisible(Boolean.FALSE);

            // 组件选项
            spreadContainer.setWorkbookOptions(
                    new WorkbookOptions()
                            // 隐藏组件竖向滚动条和横向滚动条
                            .ofShowVerticalScrollbar(Boolean.FALSE).ofShowHorizontalScrollbar(Boolean.FALSE)
                            .ofClipBoardOptions(1)
            );
        }
    }


    /**
     * 保存前的处理，先将页面维和维成员批量管理信息清空，保存后再恢复
     *
     * @param ism 当前的模板管理插件
     * @return 之前管理信息的副本
     */
    public static Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> resetPageViewsBeforeSave(
            ISheetManager ism) {
        // Copies each area's viewpoint and page member lists into the map under its range string,
        // then clears the live lists in place so the following save stores the areas without them.
        Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> pvs = new HashMap<>(16);
        if (ism != null) {
            ism.getAreaRanges().forEach(a -> {
                pvs.put(a.getAreaRange(), new Pair<>(Lists.newArrayList(a.getAreaViewpointmembentry()),
                        Lists.newArrayList(a.getPagemembentry())));
                a.getAreaViewpointmembentry().clear();
                a.getPagemembentry().clear();
            });
        }
        return pvs;
    }

    /**
     * 保存后的处理，还原/恢复之前的信息
     *
     * @param ism 当前的模板管理插件
     */
    public static void restorePageViewsAfterSave(ISheetManager ism,
                                                 Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> pvs) {
        // Appends each saved pair back using the area's range string, so every area range must be
        // unchanged since resetPageViewsBeforeSave and must have an entry. Calling this twice
        // appends the members twice. A null manager or an empty map does nothing.
        if (ism != null && MapUtils.isNotEmpty(pvs)) {
            ism.getAreaRanges().forEach(a -> {
                Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>> pair = pvs.get(a.getAreaRange());
                a.getAreaViewpointmembentry().addAll(pair.p1);
                a.getPagemembentry().addAll(pair.p2);
            });
        }
    }

    /**
     * 获取区域内符合条件的表头信息
     *
     * @param multiAreaSetting 数据区域
     * @param filterHeaderType 表头过滤条件 null--所有 ["Dimension", "RelField", "Metric", "Property", "Comments"]
     * @param hasHeaderObjects 表头是否不为空，true过滤掉表头中无成员的表头
     * @return 返回符合条件的headerInfo集合
     */
    public static Map<String, IHeaderInfo> getHeaderInfoMap(IDataAreaSetting multiAreaSetting, Set<String> filterHeaderType, boolean hasHeaderObjects) {
        // Row headers go in first and column headers second, both keyed by header number, so a
        // column header replaces a row header with the same number. A null type filter keeps every
        // type, and hasHeaderObjects drops headers whose object list is null or empty.
        Map<String, IHeaderInfo> headerInfoMap = new HashMap<>(16);
        if (multiAreaSetting != null) {
            for (IHeaderInfo headerInfo : multiAreaSetting.getRowHeaders()) {
                if ((filterHeaderType == null || filterHeaderType.contains(headerInfo.getType()))
                        && (!hasHeaderObjects || !(headerInfo.getHeaderObjects() == null || headerInfo.getHeaderObjects().isEmpty()))) {
                    headerInfoMap.put(headerInfo.getNumber(), headerInfo);
                }
            }
            for (IHeaderInfo headerInfo : multiAreaSetting.getColHeaders()) {
                if ((filterHeaderType == null || filterHeaderType.contains(headerInfo.getType()))
                        && (!hasHeaderObjects || !(headerInfo.getHeaderObjects() == null || headerInfo.getHeaderObjects().isEmpty()))) {
                    headerInfoMap.put(headerInfo.getNumber(), headerInfo);
                }
            }
        }
        return headerInfoMap;
    }

    /**
     * 复制数据浮动信息
     *
     * @param areaSetting 需求要增加浮动的范围
     * @param old         原数据区域
     */
    public static void copyFloatSetting(IDataAreaSetting areaSetting, IDataAreaSetting old) {
        // Copies both the row and the column float lists from old, but only when old floats on
        // some axis and the target is not in relation list mode. Otherwise the target's floats are
        // left as they are.
        if (FloatTypeEnum.NONE != old.getFloatOnWhere(true)
                && !areaSetting.isRelationListMode()) {
            areaSetting.setFloatInfos(old.getFloatInfos(true), old.getFloatInfos(false));
        }
    }

    /**
     * 复制固定成员，会根据范围裁剪掉超出范围的成员
     *
     * @param areaSetting   需求新建时设置固定成员的范围
     * @param old           待复制区域，源
     * @param clearCopyLoop 是否清除源区域表头中的浮动成员
     */
    public static void copyFixMemberSetting(IDataAreaSetting areaSetting, IDataAreaSetting old, boolean clearCopyLoop) {
        if (old != null && areaSetting != null) {
            // When requested, the floating objects in old itself are nulled before being read, so
            // only fixed members are copied on.
            if (clearCopyLoop) {
                clearFloatFromHeaders(old);
            }
            // rowCount and colCount come from the target range and cap how many objects a row or
            // column header may take.
            CellArea cellArea = new CellArea(areaSetting.getAreaRange());
            int rowCount = cellArea.getRc(), colCount = cellArea.getCc();

            // Relation areas match RelField and Metric headers, while other areas match Dimension
            // headers.
            Set<String> filterHeaderType = old.isRelation() ? Sets.newHashSet("RelField", "Metric") : Sets.newHashSet("Dimension");

            Map<String, IHeaderInfo> newHeaders = getHeaderInfoMap(areaSetting, filterHeaderType, false);
            Map<String, IHeaderInfo> oldHeadersWithFixMembers = getHeaderInfoMap(old, filterHeaderType, true);

            // area中已存在的维度/关系字段
            Set<String> rowHeaders = areaSetting.getRowHeaders().stream()
                    .map(hi -> String.format("%s_%s", hi.getType(), hi.getNumber())).collect(Collectors.toSet());
            // Together with the row keys above, these type_number keys tell on which axis a
            // matched header lies in the target.
            Set<String> colHeaders = areaSetting.getColHeaders().stream()
                    .map(hi -> String.format("%s_%s", hi.getType(), hi.getNumber())).collect(Collectors.toSet());

            // Handles each source header with members whose number also exists in the target. A
            // row header with at least rowCount objects keeps its first rowCount, and a column
            // header with at least colCount keeps its first colCount. A shorter list is passed on
            // as is. For example, a 3-row target and a source row header with 5 objects take
            // objects 0 to 2.
            for (Map.Entry<String, IHeaderInfo> entry : oldHeadersWithFixMembers.entrySet()) {
                String dimNumber = entry.getKey();
                if (newHeaders.containsKey(dimNumber)) {
                    IHeaderInfo headerInfo = entry.getValue();
                    List<IHeaderObject> headerObjects = headerInfo.getHeaderObjects();
                    int size;
                    if (headerObjects != null && (size = headerObjects.size()) > 0) {
                        if (rowHeaders.contains(String.format("%s_%s", headerInfo.getType(), headerInfo.getNumber())) && size >= rowCount) {
                            List<IHeaderObject> tempList = new SPArrayList(rowCount);
                            for (int i = 0; i < rowCount; i++) {
                                tempList.set(i, headerObjects.get(i));
                            }
                            headerObjects = tempList;
                        } else if (colHeaders.contains(String.format("%s_%s", headerInfo.getType(), headerInfo.getNumber())) && size >= colCount) {
                            List<IHeaderObject> tempList = new SPArrayList(colCount);
                            for (int i = 0; i < colCount; i++) {
                                tempList.set(i, headerObjects.get(i));
                            }
                            headerObjects = tempList;
                        }
                        newHeaders.get(dimNumber).setHeaderObjects(headerObjects);
                    }
                }
            }
        }
    }


    public static List<ComboItem> getFloatStartComboItems(IDataAreaSetting areaSetting, boolean isRow) {
        // Builds one item per valid index. A row float shows the column letter and a column float
        // shows the 1-based row number. The stored value counts from the other end as size - i -
        // 1, so with indexes 0, 1 and 2, index 0 stores "2" and index 2 stores "0".
        List<ComboItem> comboItems = new ArrayList<>(16);
        List<Integer> indexes = getValidFloatStartRowOrCols(areaSetting, isRow);
        int size = indexes.size();
        indexes.forEach(i -> {
            if (isRow) {//浮动列开始索引值保存从右往左
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("%s列", "TemplateProcessHelper_14", "epm-emr-business", ExcelUtils.int2pos(i))),
                        (size - i.intValue() - 1) + ""));
            } else {
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("%s行", "TemplateProcessHelper_15", "epm-emr-business", (i + 1) + "")),
                        (size - i.intValue() - 1) + ""));
            }
        });
        return comboItems;
    }

    /**
     * 获取行列顺序可用（未占用）列表
     *
     * @param areaSetting 当前的模板区域设置
     * @return 可用索引
     */
    public static List<Integer> getValidFloatStartRowOrCols(IDataAreaSetting areaSetting, boolean isRow) {
        List<Integer> result = new ArrayList<>(16);
        if (areaSetting != null) {
            RangeModel rangeModel = new RangeModel(areaSetting.getAreaRange());
            // Places before the area start that headers do not occupy are free. An x start of 3
            // with two row headers gives a maximum of 1 and so indexes 0 and 1. A negative maximum
            // gives an empty list, as does a null area.
            int maxIndex = isRow
                    ? rangeModel.getX_start() - areaSetting.getRowHeaders().size()
                    : rangeModel.getY_start() - areaSetting.getColHeaders().size();
            for (int i = 0; i <= maxIndex; i++) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * 从业务域获取维度编码信息
     */
    public static List<String> getDimsFromBizDomain(Long modelId, Long bizDomainId) {
        // Passes true as the third argument and returns the helper's list unchanged.
        return TemplateAreaManagerHelper.getDimsFromBizDomain(modelId, bizDomainId, true);
    }


    public static IHeaderObject getCellMember(IDataAreaSetting areaSetting, boolean isRow, Integer r, Integer c) {
        // AreaInfo maps the sheet cell to the header list for the axis and to the row or column
        // inside the area. The header itself is chosen by the raw c for row headers or r for
        // column headers. Null is returned when either index is negative or out of range.
        AreaInfo areaInfo = new AreaInfo(areaSetting, r, c, isRow);
        List<IHeaderInfo> headerInfos = areaInfo.getHeaderInfos();
        int areaRowColIndex = areaInfo.getRelatedRowCol();
        int headerIndex = isRow ? c : r;
        if (headerIndex >= 0 && areaRowColIndex >= 0) {
            if (headerIndex < headerInfos.size() && areaRowColIndex < headerInfos.get(headerIndex).getHeaderObjects().size()) {
                return headerInfos.get(headerIndex).getHeaderObjects().get(areaRowColIndex);
            }
        }
        return null;
    }

    /**
     * 获取r c 关联的浮动偏移量
     */
    public static int getFloatOffset(IDataAreaSetting areaSetting, boolean isRow, Integer r, Integer c) {
        // Returns the float offset of the first header, in list order, whose object at the cell's
        // related index has scope info. It returns 0 when none has one or when the cell has no
        // related index.
        AreaInfo areaInfo = new AreaInfo(areaSetting, r, c, isRow);
        int areaRowColIndex = areaInfo.getRelatedRowCol();
        if (areaRowColIndex >= 0) {
            for (IHeaderInfo hi : areaInfo.getHeaderInfos()) {
                IHeaderObject ho = hi.getHeaderObjects().get(areaRowColIndex);
                if (ho != null && ho.getScopeInfo() != null) {
                    return ho.getScopeInfo().getFloat_offset();
                }
            }
        }
        return 0;
    }

    /**
     * 检查页面纬是否选择成员
     *
     * @param objects      纵向或者横向的指标字段或者维度
     * @param bizModelBean 业务模型
     * @param isEdit       是否编辑用途模型
     * @return 错误提示
     */
    public static String checkAreaViewValue(List<Object> objects, BizModelBean bizModelBean, boolean isEdit) {
        // Accepts entries of two shapes, AreaElementInfo and IViewPointDimensionEntry, and returns
        // the message of the first failing check, or null. A dimension entry lacks a value when it
        // has no member. A field entry lacks one when it has no field scope, and its null check
        // comes from that scope.
        if (CollectionUtils.isNotEmpty(objects) && bizModelBean != null) {
            for (Object object : objects) {
                String filedNum = null;
                boolean hasNoValue = false, isNullValue = false, isSingleValue = false;
                if (object instanceof AreaElementInfo) {
                    AreaElementInfo info = (AreaElementInfo) object;
                    filedNum = info.getNumber();
                    hasNoValue = info.getValue() == null;
                    isNullValue = isNullValue(info);
                    isSingleValue = isSingleValue(info);
                } else if (object instanceof IViewPointDimensionEntry) {
                    IViewPointDimensionEntry entry = (IViewPointDimensionEntry) object;
                    boolean isDimension = entry.getDimension() != null;
                    filedNum = entry.getNumber();
                    hasNoValue = isDimension ? entry.getMember() == null : entry.getFieldScope() == null;
                    isNullValue = isDimension ? false : CondFilterHelper.isNullValue(entry.getFieldScope());
                    isSingleValue = isDimension ? entry.getMember() != null : CondFilterHelper.isSingleValue(entry.getFieldScope());
                }
                // 纬度也会返回null
                if (filedNum == null) {
                    continue;
                }
                // Extended multi-dimensional models require a value on fields bound to a dimension
                // and forbid a null value on metric fields. Other relation models pass without
                // checks, while plain models require a value on every entry.
                if (bizModelBean.isRelationModelOrExtMultiModel()) {
                    if (bizModelBean.isExtMultiModel()) {
                        BizModelFieldBean rfb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, filedNum);
                        if (hasNoValue && IDUtils.isNotNull(rfb.getDimensionId())) {
                            return ResManager.loadKDString(
                                    "拓展多维模型中，隐藏维的维度字段“%s”需必录，请选择隐藏维成员。",
                                    "TemplateProcessHelper_16", "epm-emr-business", filedNum
                            );
                        }
                        if (rfb.isMetric() && isNullValue) {
                            return ResManager.loadKDString(
                                    "拓展多维模型中，隐藏维度量类型字段“%s”不能设置为空，请重新设置。",
                                    "TemplateProcessHelper_22", "epm-emr-business", filedNum
                            );
                        }
                    }
                } else if (hasNoValue) {
                    return ResManager.loadKDString(
                            "请选择隐藏维成员。",
                            "TemplateProcessHelper_18", "epm-emr-business"
                    );
                }
            }
        }
        return null;
    }

    /**
     * Decodes the Base64-serialized "memberList" attribute. A FieldScope or scope info is judged
     * by CondFilterHelper. An F7 result counts as single only with exactly one selected member of
     * ONLY scope. Any other object, or an empty attribute, gives false.
     */
    public static boolean isSingleValue(AreaElementInfo entry) {
        String str;
        if (entry != null && StringUtils.isNotEmpty(str = (String) entry.get("memberList"))) {
            Object obj = SerializationUtils.deSerializeFromBase64(str);
            if (obj instanceof FieldScope) {
                return CondFilterHelper.isSingleValue((FieldScope) obj);
            } else if (obj instanceof IScopeInfo) {
                return CondFilterHelper.isSingleValue(((IScopeInfo) obj).getFieldScope());
            } else if (obj instanceof MultiF7Result) {
                List<EpbsSelectedMember> members = ((MultiF7Result) obj).getSelectedMemberList();
                return CollectionUtils.isNotEmpty(members) && members.size() == 1 && RangeEnum.ONLY.getIndex() == members.get(0).getScope();
            }
        }
        return false;
    }

    /**
     * Decodes the attribute the same way as isSingleValue, but only the FieldScope and scope-info
     * shapes can be null-valued; anything else gives false.
     */
    public static boolean isNullValue(AreaElementInfo entry) {
        String str;
        if (entry != null && StringUtils.isNotEmpty(str = (String) entry.get("memberList"))) {
            Object obj = SerializationUtils.deSerializeFromBase64(str);
            if (obj instanceof FieldScope) {
                return CondFilterHelper.isNullValue((FieldScope) obj);
            } else if (obj instanceof IScopeInfo) {
                return CondFilterHelper.isNullValue(((IScopeInfo) obj).getFieldScope());
            }
        }
        return false;
    }

    /**
     * 模板复制粘贴
     *
     * @param modelId         数据模型ID
     * @param templateObjects 复制模板对象
     * @return 复制好的模板对象
     */
    public static List<DynamicObject> copyTemplate(Long modelId, Set<DynamicObject> templateObjects) {
        // Works in four steps. First the model's existing numbers and names are loaded. Then the
        // clones get unique numbers and names. Next their numbers are checked against the database
        // again, which throws before anything is saved. Finally saving and member-quote copying
        // run together in the TXUtils.required callback. The returned list holds the clones, and a
        // null model id or no templates returns an empty list.
        if (IDUtils.isNotNull(modelId) && CollectionUtils.isNotEmpty(templateObjects)) {
            Set<String> numberset = new HashSet<String>(16);
            Set<String> nameset = new HashSet<String>(16);
            loadExistingTemplates(modelId, numberset, nameset);

            List<String> numberlist = new ArrayList<>(templateObjects.size());
            List<DynamicObject> toSaveObjs = new ArrayList<>(templateObjects.size());
            Map<String, Long> copyNumberToSourceId = new HashMap<String, Long>(16);
            prepareTemplatesForSave(templateObjects, numberlist, toSaveObjs, copyNumberToSourceId, nameset, numberset);
            queryTemplateNumberRepeat(modelId, numberlist.toArray(new String[0]));

            TXUtils.required(tx -> {
                Object[] savedTemplates = SaveServiceHelper.save(toSaveObjs.toArray(new DynamicObject[0]));
                saveMemberQuotes(savedTemplates, copyNumberToSourceId);
            });
            return toSaveObjs;
        }
        return new ArrayList<>(16);
    }

    public static void saveMemberQuotes(Object[] savedTemplates, Map<String, Long> copyNumberToSourceId) {
        // Maps each source template id to its new id by looking up the saved object's number in
        // copyNumberToSourceId. This relies on the numbers generated in one batch being distinct.
        // Saved objects with an unknown number are skipped before member quotes are copied.
        if (savedTemplates != null && savedTemplates.length > 0) {
            Map<Long, Long> sourceToTargetId = new HashMap<Long, Long>(16);
            for (Object template : savedTemplates) {
                if (template instanceof DynamicObject) {
                    Long sourceId = copyNumberToSourceId.get(((DynamicObject) template).getString("number"));
                    Long targetId = ((DynamicObject) template).getLong("id");
                    if (sourceId != null && targetId != null) {
                        sourceToTargetId.put(sourceId, targetId);
                    }
                }
            }
            TemplateMemberQuoteServiceImpl.getInstance().copyMemberQuote(sourceToTargetId);
        }
    }

    public static void prepareTemplatesForSave(Set<DynamicObject> templateObjects,
                                               List<String> numberList,
                                               List<DynamicObject> toSaveObjs,
                                               Map<String, Long> copyNumberToSourceId,
                                               Set<String> nameSet,
                                               Set<String> numberSet) {
        // One id per template is fetched in a single genLongIds call and handed out in iteration
        // order as each clone's group. Each clone is renamed before its number is recorded, so
        // numberList and the number-to-source map hold the new numbers.
        if (CollectionUtils.isNotEmpty(templateObjects)
                && numberList != null && toSaveObjs != null && copyNumberToSourceId != null) {
            long[] groupIds = DBServiceHelper.genLongIds("", templateObjects.size());
            int index = 0;
            for (DynamicObject sourceTemplate : templateObjects) {
                DynamicObject cloneObj = (DynamicObject) OrmUtils.clone(sourceTemplate, true, true);
                updateCloneProperties(cloneObj, nameSet, numberSet, UserUtils.getUserId(), TimeServiceHelper.now(), groupIds[index++]);
                numberList.add(cloneObj.getString("number"));
                copyNumberToSourceId.put(cloneObj.getString("number"), sourceTemplate.getLong("id"));
                toSaveObjs.add(cloneObj);
            }
        }
    }

    public static void updateCloneProperties(DynamicObject cloneObj,
                                             Set<String> nameSet,
                                             Set<String> numberSet,
                                             Long userId, Date time, long groupId) {
        // Any null argument leaves the clone untouched. Each generated number and name is added to
        // its set at once, so later clones in the same batch cannot take it. Copying "T1" twice
        // while "T1" exists gives "T1copy" and then "T1copy1".
        if (cloneObj == null || nameSet == null || numberSet == null || userId == null || time == null) {
            return;
        }
        String copyNumber = genCopyNumberName(numberSet, cloneObj.getString("number"));
        cloneObj.set("number", copyNumber);
        numberSet.add(copyNumber);
        String copyName = genCopyNumberName(nameSet, cloneObj.getString("name"));
        cloneObj.set("name", copyName);
        nameSet.add(copyName);
        cloneObj.set("creator_id", userId);
        cloneObj.set("modifier_id", userId);
        cloneObj.set("modifyTime", time);
        cloneObj.set("createTime", time);
        cloneObj.set("group", groupId);
    }

    public static void loadExistingTemplates(Long modelId, Set<String> numberset, Set<String> nameset) {
        // Collects the name and number of every template in the model; try-with-resources closes
        // the DataSet.
        try (DataSet alldata = QueryServiceHelper.queryDataSet(
                "copyTemplate", "emr_templateentity", "name, number",
                new QFilter[]{new QFilter("model", "=", modelId)}, null)) {
            while (alldata.hasNext()) {
                Row row = alldata.next();
                numberset.add(row.getString("number"));
                nameset.add(row.getString("name"));
            }
        }
    }

    /**
     * 生成复制名称或编码
     *
     * @param numberSet 名称编码集合
     * @param number    待复制的名称或编码
     * @return 复制后的名称或编码
     */
    public static String genCopyNumberName(Set<String> numberSet, String number) {
        // Appends COPY_SUFFIX and, when needed, a counter stepping by 1, keeping the result within
        // MAX_LENGTH_OF_A_NUMBER characters.
        return genNonRepeatedValue(number, COPY_SUFFIX, MAX_LENGTH_OF_A_NUMBER, numberSet, 1);
    }

    /**
     * 获取不重复的值，数值有个最大长度限制
     *
     * @param originValue       原始值
     * @param defaultThirdValue 追加的默认值
     * @param length            最大长度
     * @param existedValues     已存在的值
     * @param step              步长
     * @return 填充后的值
     */
    public static String genNonRepeatedValue(String originValue, String defaultThirdValue, int length,
                                             Set<String> existedValues, int step) {
        // Tries the origin plus suffix first, then suffix plus attempt * step for attempts 1, 2
        // and so on, and returns the first candidate not in existedValues. With "rpt" and
        // {"rptcopy", "rptcopy1"}, the result is "rptcopy2". The loop ends only when a free
        // candidate turns up.
        String initialCandidate = buildCandidate(originValue, defaultThirdValue, length, 0, step);
        if (!existedValues.contains(initialCandidate)) {
            return initialCandidate;
        }
        int attempt = 1;
        while (true) {
            String newCandidate = buildCandidate(originValue, defaultThirdValue, length, attempt, step);
            if (!existedValues.contains(newCandidate)) {
                return newCandidate;
            }
            attempt++;
        }
    }

    private static String buildCandidate(String origin, String defaultThird, int length, int attempt, int step) {
        // Attempt 0 has no number part. The origin is shortened to leave room for the suffix and
        // the number: length 10, origin "ABCDEFGHIJ", suffix "copy" and number "12" keep 4 origin
        // characters, giving "ABCDcopy12". The final cut to length applies only when the suffix
        // and number alone are longer than length.
        int numericValue = attempt * step;
        String numericPart = attempt > 0 ? String.valueOf(numericValue) : "";
        int suffixLen = defaultThird.length();
        int numericLen = numericPart.length();
        int originMaxLen = Math.max(0, length - suffixLen - numericLen);
        String truncatedOrigin = truncate(origin, originMaxLen);
        String candidate = truncatedOrigin + defaultThird + numericPart;
        return candidate.length() > length ? candidate.substring(0, length) : candidate;
    }

    private static String truncate(String s, int maxLength) {
        // Returns s unchanged when it already fits.
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /**
     * 数据库校验模型中的模板保存时是否会产生重复编码
     *
     * @param modelId 数据模型ID
     * @param numbers 模板编码集合
     */
    public static void queryTemplateNumberRepeat(Long modelId, String[] numbers) {
        // One query looks for the given numbers within the model. If any exist, a KDBizException
        // lists all of them, comma-joined. A null model id or an empty array skips the check.
        if (IDUtils.isNotNull(modelId) && numbers != null && numbers.length > 0) {
            QFilter qmodel = new QFilter("model", "=", modelId);
            QFilter qfnumber = new QFilter("number", "in", numbers);
            DynamicObjectCollection numberCol = QueryServiceHelper.query("emr_templateentity", "number", new QFilter[]{qmodel, qfnumber});
            if (numberCol != null && numberCol.size() > 0) {
                List<String> tip = new ArrayList<String>(16);
                for (DynamicObject num : numberCol) {
                    tip.add(num.getString("number"));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("所选数据复制时会产生重复的编码：“%s”，请先修改编码。", "TemplateProcessHelper_19", "epm-emr-business"), String.join(",", tip)));
            }
        }
    }

    /**
     * 检查是否可以拖动指标字段或者维度到页面纬
     *
     * @param modelId        数据模型
     * @param bizModelNum    业务模型
     * @param areaRange      模板区域
     * @param filedOrDimNum  指标字段或者维度
     * @param areaRangeLists 页面选区
     * @return 失败结果
     */
    public static String checkCanAdd2Page(Long modelId, String bizModelNum, String areaRange, String filedOrDimNum, List<IDataAreaSetting> areaRangeLists) {
        // In relation or extended multi-dimensional models, a field without a dimension bean
        // cannot become a page dimension. The view check then covers only other areas, told apart
        // by range string, that already use the same number as a common page dimension.
        if (StringUtils.isNotEmpty(areaRange) && StringUtils.isNotEmpty(filedOrDimNum)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = modelCache.getBizModelByNum(bizModelNum);
            // 业务模型中的字段，不等于纬，也不等于度量
            if (bizModelBean.isRelationModelOrExtMultiModel()) {
                BizModelFieldBean fieldBean = (BizModelFieldBean) bizModelBean.getBizModelDim(filedOrDimNum);
                if (fieldBean != null && fieldBean.getDimensionBean() == null) {
                    return ResManager.loadKDString("非维度类型的字段不允许拖动到页面维。", "TemplateProcessHelper_20", "epm-emr-business");
                }
            }
            if (CollectionUtils.isNotEmpty(areaRangeLists)) {
                // Areas whose range equals areaRange are left out, so the current area is never
                // compared with itself.
                List<IDataAreaSetting> otherAreas = areaRangeLists.stream().filter(area -> !area.getAreaRange().equals(areaRange)).collect(Collectors.toList());
                if (!hasSameViews(modelCache, filedOrDimNum, bizModelNum, otherAreas)) {
                    return ResManager.loadKDString("当前维度在其他数据区域已作为公共页面维，且与当前数据模型下的视图范围不一致，不允许添加至页面维。", "TemplateProcessHelper_21", "epm-emr-business");
                }
            }
        }
        return null;
    }

    /**
     * 比对两个业务模型下同一字段的视图范围是否一致
     *
     * @param modelCache     上下文
     * @param filedOrDimNum  字段编码
     * @param bizModelNum1   业务模型1
     * @param bizModelNum2   业务模型2
     * @return 视图范围是否一致
     */
    public static boolean hasSameViews(EpbsModelCache modelCache, String filedOrDimNum, String bizModelNum1, String bizModelNum2) {
        // Returns true, meaning no conflict, when an argument is missing, when both names refer to
        // the same model, or when either model lacks the dimension. Otherwise the view ids are
        // compared as sets, ignoring order and duplicates, so [1, 2] and [2, 1, 1] match.
        if (modelCache != null && StringUtils.isNotEmpty(filedOrDimNum) && bizModelNum1 != null && bizModelNum2 != null && !bizModelNum1.equals(bizModelNum2)) {
            BizModelBean bm1 = modelCache.getBizModelByNum(bizModelNum1);
            BizModelBean bm2 = modelCache.getBizModelByNum(bizModelNum2);

            IBizModelDim dim1 = bm1.getBizModelDim(filedOrDimNum);
            IBizModelDim dim2 = bm2.getBizModelDim(filedOrDimNum);
            if (dim1 != null && dim2 != null) {
                return CollectionUtils.isEqualCollection(new HashSet<>(dim1.getViewIds()), new HashSet<>(dim2.getViewIds()));
            }
        }
        return true;
    }

    public static boolean hasSameViews(EpbsModelCache modelCache, String filedOrDimNum, String currentBizModelNum, List<IDataAreaSetting> otherAreas) {
        // Fails on the first other area whose common page dimensions include the number and whose
        // business model has different views. An empty list passes.
        for (IDataAreaSetting as : otherAreas) {
            if (as.getCommonPageDims().contains(filedOrDimNum)) {
                if (!hasSameViews(modelCache, filedOrDimNum, currentBizModelNum, as.getBizModelNum())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取融合维key，逻辑维度，原始字段，业务模型
     *
     * @param modelId     模型id
     * @param bizModelNum 当前业务模型
     * @param e           维度或者关系字段
     * @return 融合维key
     */
    public static String getMergePageKey(Long modelId, String bizModelNum, IPageDimensionEntry e) {
        // A plain dimension gives "dim#dim". A relation field uses its field bean's dimension. A
        // field of NEW_FIELD create type also carries the business model, as "dim#field#bizModel",
        // and other fields give "dim#field". A null model id or entry, or an unknown field, gives
        // an empty string.
        if (IDUtils.isNotNull(modelId) && e != null) {
            if (!e.isRelationField()) {
                return getMergePageKey(e.getDimension().getNumber(), e.getDimension().getNumber(), null);
            }
            BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(modelId, bizModelNum, e.getNumber());
            if (fieldBean != null) {
                return StringUtils.equals(BizModelCreateTypeEnum.NEW_FIELD.getValue(), fieldBean.getCreateType())
                        ? getMergePageKey(fieldBean.getDimensionBean().getNumber(), e.getNumber(), bizModelNum)
                        : getMergePageKey(fieldBean.getDimensionBean().getNumber(), e.getNumber(), null);
            }
        }
        return "";
    }

    public static String getMergePageKey(String dimNum, String fieldNum, String bizModelNum) {
        // A null fieldNum falls back to the dimension number, and an empty bizModelNum gives the
        // two-part key. ("D", null, null) becomes "D#D", and ("D", "F", "BM") becomes "D#F#BM".
        return StringUtils.isNotEmpty(bizModelNum)
                ? String.format("%s#%s#%s", dimNum, fieldNum != null ? fieldNum : dimNum, bizModelNum)
                : String.format("%s#%s", dimNum, fieldNum != null ? fieldNum : dimNum);
    }


    /**
     * 设置成员变量，条件：必须为过滤维或年/期间维度
     *
     * @param modelId 模型id
     * @param dsa 当前的数据区域
     * @param dimOrFieldNumber 维度编码或者字段编码
     * @return 是否可设置成员变量
     */
    public static boolean canSetVar(Long modelId, IDataAreaSetting dsa, String dimOrFieldNumber) {
        // Allowed when the number is one of the area's filter dimensions or when DCLogicHelper
        // judges it a year or period dimension. Missing arguments give false.
        if (IDUtils.isNotNull(modelId) && dsa != null && dimOrFieldNumber != null) {
            return dsa.getFilterDims().contains(dimOrFieldNumber)
                    || DCLogicHelper.isYearPeriod(modelId, dimOrFieldNumber);
        }
        return false;
    }


    public static void transFilterDimMem(IHeaderInfo hi, IDimMember m, ReportContext ctx) {
        if (hi != null && m != null) {
            // Each object whose origin type is a member variable becomes a concrete member. Its
            // type becomes MEMBER while VAR is recorded as origin type, and its number, name and
            // view default to those of m.
            for (IHeaderObject ho : hi.getHeaderObjects()) {
                if (ho != null && ho.isOriginType(QuoteTypeEnum.VAR.getValue())) {
                    ho.setType(QuoteTypeEnum.MEMBER.getValue());
                    ho.setOriginType(QuoteTypeEnum.VAR.getValue());
                    String number = m.getNumber(),
                            name = m.getName(),
                            viewNumber = m.getViewNumber();
                    // A non-zero offset with a context finds m by id in the header's dimension and
                    // asks the model cache for the member that many steps away. If either lookup
                    // finds nothing, m's own number and name are kept.
                    if (ho.getOffset() != null && ho.getOffset() != 0 && ctx != null) {
                        try {
                            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), hi.getDimNumber(), m.getId());
                            if (memberBean != null) {
                                MemberBean offsetMember = EpbsModelCacheHelper
                                        .get(ctx.getModelId())
                                        .getOffsetMember(memberBean, ho.getOffset());
                                if (offsetMember != null) {
                                    number = offsetMember.getNumber();
                                    name = offsetMember.getNameString();
                                    // Logs the variable's number, its offset and the number it
                                    // resolved to.
                                    log.info(String.format("TemplateProcessHelper#transFilterDimMem %s(%d) ==> %s", m.getNumber(), ho.getOffset(), number));
                                }
                            }
                        } catch (Exception e) {
                            // A failed lookup is reported in the context messages instead of being
                            // thrown. Number and name then become null, while the view is still
                            // set from m.
                            ctx.getMessages().add(ResManager.loadKDString("转换成员变量“%1$s(%2$s)”失败：“%3$s”", "TemplateProcessHelper_23", "epm-emr-business",
                                    m.getNumber(), ho.getOffset(), e.getMessage()));
                            number = null;
                            name = null;
                        }
                    }
                    ho.setName(name);
                    ho.setNumber(number);
                    ho.setViewNumber(viewNumber);
                }
            }

        }
    }

    /**
     * 转换rowColFields成员、成员偏移量
     *
     * @param scopeInfo 当前的关联范围
     * @param m 待设置的成员
     * @param ctx 上下文
     */
    public static void transFilterDimMem(IScopeInfo scopeInfo, IDimMember m, ReportContext ctx) {
        // Applies the same conversion as the header overload to the members of the scope's
        // row/column dimension entry. The offset lookup also needs that entry's dimension, whose
        // number takes the place of the header's dimension number.
        if (scopeInfo != null && scopeInfo.getRowColDimensionEntry() != null
                && CollectionUtils.isNotEmpty(scopeInfo.getRowColDimensionEntry().getMembers()) && m != null) {
            for (IDimensionMember member : scopeInfo.getRowColDimensionEntry().getMembers()) {
                if (member.isOriginType(QuoteTypeEnum.VAR.getValue())) {
                    member.setType(QuoteTypeEnum.MEMBER.getValue());
                    member.setOriginType(QuoteTypeEnum.VAR.getValue());
                    String number = m.getNumber(),
                            name = m.getName(),
                            viewNumber = m.getViewNumber();
                    IDimension dim;
                    if (member.getOffset() != null && member.getOffset() != 0 && ctx != null
                            && (dim = scopeInfo.getRowColDimensionEntry().getDimension()) != null) {
                        try {
                            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), dim.getNumber(), m.getId());
                            if (memberBean != null) {
                                MemberBean offsetMember = EpbsModelCacheHelper
                                        .get(ctx.getModelId())
                                        .getOffsetMember(memberBean, member.getOffset());
                                if (offsetMember != null) {
                                    number = offsetMember.getNumber();
                                    name = offsetMember.getNameString();
                                    log.info(String.format("TemplateProcessHelper#transFilterDimMem %s(%d) ==> %s", m.getNumber(), member.getOffset(), number));
                                }
                            }
                        } catch (Exception e) {
                            ctx.getMessages().add(ResManager.loadKDString("转换成员变量“%1$s(%2$s)”失败：“%3$s”", "TemplateProcessHelper_23", "epm-emr-business",
                                    m.getNumber(), member.getOffset(), e.getMessage()));
                            number = null;
                            name = null;
                        }
                    }
                    member.setName(name);
                    member.setNumber(number);
                    member.setViewNumber(viewNumber);
                }
            }
        }
    }

    /**
     * 设置过滤维的视图
     *
     * @param scopeInfo 当前的关联范围，过滤维的视图
     * @param viewNum 会根据成员变量情况设置视图
     */
    public static void transFilterDimView(IScopeInfo scopeInfo, String viewNum) {
        if (scopeInfo != null && scopeInfo.getRowColDimensionEntry() != null
                && CollectionUtils.isNotEmpty(scopeInfo.getRowColDimensionEntry().getMembers())) {
            // Every member whose origin is a variable takes viewNum. The entry's own view changes
            // only if at least one such member exists, which the AtomicBoolean records from inside
            // the lambda.
            AtomicBoolean exitVar = new AtomicBoolean(false);
            scopeInfo.getRowColDimensionEntry().getMembers().forEach(m -> {
                if (m.isOriginType(QuoteTypeEnum.VAR.getValue())) {
                    m.setViewNumber(viewNum);
                    exitVar.set(true);
                }
            });
            if (exitVar.get()) {
                scopeInfo.getRowColDimensionEntry().setViewNumber(viewNum);
            }
        }
    }

    /**
     * 清空掉关系列表数据区域设置
     *
     * @param dsa 当前的数据区域
     */
    public static void clearRelationListSetting(IDataAreaSetting dsa) {
        // Only relation areas are touched; their column field list, field scopes, column headers
        // and float infos are emptied in place.
        if (dsa != null && dsa.isRelation()) {
            dsa.getRelationAreaInfo().getCols(true).clear();
            dsa.getRelationAreaInfo().getFieldScopes().clear();
            dsa.getColHeaders().clear();
            dsa.getFloatInfos().clear();
        }
    }

    /**
     * 判断是否为关联模型下的扩展字段
     *
     * @param modelId     模型id
     * @param bizModelId  业务模型id
     * @param bizModelNum 业务模型编码
     * @param fieldNum    字段编码
     * @return 是否为扩展字段
     */
    public static boolean isNewCreateField(Long modelId, Long bizModelId, String bizModelNum, String fieldNum) {
        // The business model id wins over the number when both are given. The result is true only
        // for a relation or extended multi-dimensional model whose named entry is a field bean
        // with NEW_FIELD create type.
        if (IDUtils.isNotNull(modelId) && (IDUtils.isNotNull(bizModelId) || bizModelNum != null) && fieldNum != null) {
            BizModelBean bizModelBean = IDUtils.isNotNull(bizModelId)
                    ? EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId)
                    : EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum);
            if (bizModelBean.isRelationModelOrExtMultiModel()) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
                return bizModelDim instanceof BizModelFieldBean && BizModelCreateTypeEnum.NEW_FIELD.getValue().equals(((BizModelFieldBean) bizModelDim).getCreateType());
            }
        }
        return false;
    }

    /**
     * 控制分录列上的文本编辑器是否可编辑，是否显示编辑按钮
     *
     * @param clientViewProxy 控件代理
     * @param entryKey        行列区域的分录
     * @param fieldKey        分录列标识
     * @param editable        是否编辑
     * @param showEditButton  是否显示编辑按钮
     */
    public static void setTextEditStyleOnEntry(IClientViewProxy clientViewProxy, String entryKey, String fieldKey, boolean editable, boolean showEditButton) {
        // Sends two setColEditorProp calls to the entry control for the column: first editable
        // under the "eb" key, then showEditButton.
        if (clientViewProxy != null && entryKey != null && fieldKey != null) {
            clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[]{fieldKey, "eb", editable});
            clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[]{fieldKey, "showEditButton", showEditButton});
        }


    }

    /**
     * 获取右下角区域插入行列的起始索引
     *
     * @param areaSettings 所有区域设置
     * @param insertCnt    待插入的数量
     * @param isInsertRow  true插入行，false插入列
     * @return 起始索引
     */
    public static List<Integer> getInsertIndex2BottomRightArea(List<IDataAreaSetting> areaSettings, int insertCnt, boolean isInsertRow) {
        // Reduces the areas to their distinct range strings and uses the set overload. No areas,
        // or a non-positive count, gives an empty list.
        if (CollectionUtils.isNotEmpty(areaSettings) && insertCnt > 0) {
            return getInsertIndex2BottomRightArea(areaSettings.stream().map(e -> e.getAreaRange()).collect(Collectors.toSet()), insertCnt, isInsertRow);
        }
        return new ArrayList<>(16);
    }

    /**
     * 获取右下角区域插入行列的起始索引
     *
     * @param areas       所有区域
     * @param insertCnt   待插入的数量
     * @param isInsertRow true插入行，false插入列
     * @return 起始索引
     */
    public static List<Integer> getInsertIndex2BottomRightArea(Set<String> areas, int insertCnt, boolean isInsertRow) {
        List<Integer> insertRowCols = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(areas) && insertCnt > 0) {
            // Takes the largest end row (y) or end column (x) over all areas, then returns
            // insertCnt consecutive indexes starting at it. Ends of 4 and 9 with insertCnt 2 give
            // [9, 10]. If no end exceeds 0, the list stays empty.
            int insertIndex = 0;
            for (String range : areas) {
                RangeModel rangeModel = new RangeModel(range);
                if (isInsertRow && rangeModel.getY_end() > insertIndex) {
                    insertIndex = rangeModel.getY_end();
                } else if (!isInsertRow && rangeModel.getX_end() > insertIndex) {
                    insertIndex = rangeModel.getX_end();
                }
            }
            if (insertIndex > 0) {
                return IntStream.range(insertIndex, insertIndex + insertCnt).boxed().collect(Collectors.toList());
            }
        }
        return insertRowCols;
    }

    /**
     * 获取扩展的行数或者列数 只能处理单纯的扩展行或者列的情况
     *
     * @param oldRange 旧的区域地址
     * @param newRange 新的区域数据
     * @param isRow    是否行
     * @return 扩展的行数或者列数
     */
    public static int getExpendedRowColSize(String oldRange, String newRange, boolean isRow) {
        int expendedRowColSize = 0;
        // Returns the new size minus the old one on the chosen axis. The result is negative when
        // the range shrinks and 0 when the strings are equal or either is empty. For example, 3
        // rows growing to 5 rows give 2.
        if (StringUtils.isNotEmpty(oldRange) && StringUtils.isNotEmpty(newRange)
                && !oldRange.equals(newRange)) {
            return isRow ? new RangeModel(newRange).getRowSize() - new RangeModel(oldRange).getRowSize()
                    : new RangeModel(newRange).getColSize() - new RangeModel(oldRange).getColSize();
        }
        return expendedRowColSize;
    }


    /**
     * 调整关系列表模式数据下的区域信息
     *
     * @param modelId  模型id
     * @param dsa      数据区域
     * @param newRanks 新的列字段
     */
    public static void adjustListAreaSetting(Long modelId, IDataAreaSetting dsa, List<String> newRanks) {
        // Rebuilds a relation list area's column headers in the order of newRanks, the new column
        // field numbers. Columns missing from newRanks are removed first.
        if (dsa != null && dsa.isRelationListMode() && CollectionUtils.isNotEmpty(newRanks)) {
            // 调整被排除的列
            Set<String> removedCols = dsa.getRelationAreaInfo().getCols().stream().filter(c -> !newRanks.contains(c)).collect(Collectors.toSet());
            dsa.removeRowCols(removedCols);

            // 新的列
            Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(modelId, dsa.getBizModelNum());
            Map<IHeaderInfo, IHeaderInfo> prop2FieldMap = new HashMap<>(16);

            Map<String, IHeaderInfo> originFieldsMap = new HashMap<>(16);
            // 原标题的排序
            List<IHeaderInfo> oldHeaders = dsa.getColHeaders();
            List<IHeaderInfo> newHeaders = new ArrayList<>(oldHeaders.size());
            // Each Property header is tied to the first RelField header after it, or to null if
            // none follows, so it can be put back before that field. RelField headers are indexed
            // by number so they can be reused.
            for (int i = 0; i < oldHeaders.size(); i++) {
                IHeaderInfo hi = oldHeaders.get(i);
                if (hi != null && "Property".equals(hi.getType())) {
                    IHeaderInfo firstFieldAfterProp = null;
                    for (int j = i + 1; j < oldHeaders.size(); j++) {
                        if ("RelField".equals(oldHeaders.get(j).getType())) {
                            firstFieldAfterProp = oldHeaders.get(j);
                            break;
                        }
                    }
                    prop2FieldMap.put(hi, firstFieldAfterProp);
                } else if (hi != null && "RelField".equals(hi.getType())) {
                    originFieldsMap.put(hi.getNumber(), hi);
                }
            }
            // Each field keeps its existing header or gets a new RelField header built from the
            // business-model field bean; a number found in neither is dropped. Only RelField and
            // Property headers reach the new list.
            for (String field : newRanks) {
                IHeaderInfo fieldHeader = originFieldsMap.get(field);
                if (fieldHeader == null) {
                    BizModelFieldBean fb = fieldBeanMap.get(field);
                    if (fb != null) {
                        DimensionBean rd = fb.getDimensionBean();
                        fieldHeader = new HeaderInfo(fb.getId(), fb.getNumber(), fb.getNameString(), "RelField", rd != null ? rd.getNumber() : null);
                    }
                }
                if (fieldHeader != null) {
                    newHeaders.add(fieldHeader);
                }
            }
            // 将属性表头设置排序
            for (Map.Entry<IHeaderInfo, IHeaderInfo> entry : prop2FieldMap.entrySet()) {
                if (entry.getValue() != null && newHeaders.indexOf(entry.getValue()) >= 0) {
                    newHeaders.add(newHeaders.indexOf(entry.getValue()), entry.getKey());
                } else {
                    newHeaders.add(entry.getKey());
                }
            }

            dsa.setColHeaders(newHeaders);
            dsa.getRelationAreaInfo().setCols(newRanks);
        }
    }

    /**
     * 清除行列表头的数据浮动
     *
     * @param areaSetting 当前的数据区域
     */
    public static void clearFloatFromHeaders(IDataAreaSetting areaSetting) {
        if (areaSetting != null) {
            // Floating objects are replaced by null rather than removed, so the remaining objects
            // keep the index that ties them to their row or column.
            areaSetting.getRowColHeaderMap().forEach((num, hi) -> {
                if (hi != null && CollectionUtils.isNotEmpty(hi.getHeaderObjects())) {
                    for (int i = 0; i < hi.getHeaderObjects().size(); i++) {
                        IHeaderObject ho = hi.getHeaderObjects().get(i);
                        if (ho != null && ho.isFloat()) {
                            hi.getHeaderObjects().set(i, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * 构建行列表头信息
     *
     * @param dsa     数据区域
     * @param isRow   是否行
     * @param modelId 模型id
     * @return 行列信息
     */
    public static List<RowColFieldInfo> getRowColFieldInfos(IDataAreaSetting dsa, boolean isRow, long modelId) {
        // Builds the display list for the header dialog. Metric fields get a fixed localized
        // label. System properties take their name and type sign from DimPropertyHelper, and other
        // properties take their name from the property cache. Property entries also get a show
        // number and a name prefixed with the owner's business-model name. Any other header takes
        // its business-model name when one is found.
        List<IHeaderInfo> headerInfos = isRow ? dsa.getRowHeaders() : dsa.getColHeaders();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getBizModelNum());
        List<RowColFieldInfo> rowColFieldInfoList = new ArrayList<>(16);
        headerInfos.forEach(h -> {
            String fieldNum = h.getNumber(),
                    fieldName = h.getName(),
                    type = h.getType();
            String showNum = null;
            if (h.isMetricField()) {
                fieldName = ResManager.loadKDString("度量", "TemplateAreaDesignPlugin_26", "epm-emr-formplugin");
            } else if (h.isProperty()) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(h.getRefField());
                if (DimPropertyHelper.isSysProperty(h.getNumber())) {
                    EmrPropertyEntry property = DimPropertyHelper.getPropertyFromHeader(h);
                    if (property != null) {
                        fieldName = property.getName();
                        // The type is replaced by the property sign. adjustRowColHeader builds its
                        // lookup keys the same way, so the two must stay in step.
                        type = DimPropertyHelper.getPropertySign(property);
                    }
                } else {
                    PropBean propBean = EpbsPropCacheHelper.get(modelId, h.getRefDimension()).getProp(h.getNumber());
                    if (propBean != null) {
                        fieldName = propBean.getNameString();
                    }
                }
                if (h.isRelationField()) {
                    // The show number joins the owning field, or the dimension when the property
                    // hangs on a dimension, with the property number through the system separator.
                    showNum = h.getRefField() + SystemSeparator.S_SPLIT + h.getNumber();
                } else {
                    showNum = h.getRefDimension() + SystemSeparator.S_SPLIT + h.getNumber();
                }
                if (bizModelDim != null) {
                    fieldName = bizModelDim.getNameString() + SystemSeparator.COLON_SPLIT + fieldName;
                }
            } else {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(h.getNumber());
                if (bizModelDim != null) {
                    fieldName = bizModelDim.getNameString();
                }
            }
            RowColFieldInfo fieldInfo = new RowColFieldInfo(fieldNum, fieldName, type);
            if (showNum != null) {
                fieldInfo.setShowNum(showNum);
            }
            rowColFieldInfoList.add(fieldInfo);
        });

        return rowColFieldInfoList;
    }

    /**
     * @param dsa             需要调整的数据区域
     * @param isRow           是否行
     * @param rowColFieldInfo 新的界面信息
     */
    public static void adjustRowColHeader(IDataAreaSetting dsa, boolean isRow, List<RowColFieldInfo> rowColFieldInfo) {
        // Indexes the current headers by buildInfoSign(number, type, false), with system property
        // types swapped for their sign as in getRowColFieldInfos. It then keeps them in the order
        // of rowColFieldInfo. Entries without a matching header are skipped, and headers not
        // listed are dropped.
        List<IHeaderInfo> headerInfos = isRow ? dsa.getRowHeaders() : dsa.getColHeaders();
        List<IHeaderInfo> newHeaderInfos = new ArrayList<>(16);

        Map<String, IHeaderInfo> headerInfoMap = new HashMap<>(16);
        headerInfos.forEach(h -> {
            String type = h.getType();
            if (h.isProperty() && DimPropertyHelper.isSysProperty(h.getNumber())) {
                EmrPropertyEntry property = DimPropertyHelper.getPropertyFromHeader(h);
                if (property != null) {
                    type = DimPropertyHelper.getPropertySign(property);
                }
            }
            headerInfoMap.put(RowColFieldInfo.buildInfoSign(h.getNumber(), type, false), h);
        });
        List<String> dims = new ArrayList<>(16),
                fields = new ArrayList<>(16);
        rowColFieldInfo.forEach(fieldInfo -> {
            IHeaderInfo headerInfo = headerInfoMap.get(fieldInfo.getSign());
            if (headerInfo != null) {
                newHeaderInfos.add(headerInfo);
                if (headerInfo.isDimension()) {
                    dims.add(headerInfo.getNumber());
                }
                if (headerInfo.isRelationField()) {
                    fields.add(headerInfo.getNumber());
                }
            }
        });
        // Writes the reordered headers, their dimension numbers and, for relation areas, their
        // relation field numbers to the chosen axis.
        if (isRow) {
            dsa.setRowHeaders(newHeaderInfos);
            dsa.setRowdims(dims);
            if (dsa.isRelation()) {
                dsa.getRelationAreaInfo().setRows(fields);
            }
        } else {
            dsa.setColHeaders(newHeaderInfos);
            dsa.setColdims(dims);
            if (dsa.isRelation()) {
                dsa.getRelationAreaInfo().setCols(fields);
            }
        }
    }

    /**
     * 获取成员默认配置
     * 取视图下的根成员，或根成员的第一个下级成员
     *
     * @param modelId             模型id
     * @param fieldOrDimNumber    字段编码或维度编码
     * @param viewId              视图ID
     * @param returnRootForAllRng 是否返回最顶层的成员
     * @return 成员默认配置
     */
    public static IDimensionMember getDefaultDimMember(Long modelId, String fieldOrDimNumber, Long viewId, Boolean returnRootForAllRng) {
        IDimensionMember member = null;
        // Uses the given view, or the dimension's default view when viewId is null, and treats the
        // first member of its tree-sorted list as the root. The root is returned when
        // returnRootForAllRng is true, or when the root has no children; otherwise its first child
        // is returned. returnRootForAllRng must not be null because it is unboxed. No members
        // gives null.
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        ViewBean viewBean = IDUtils.isNotNull(viewId) ? emrModelCache.getViewById(viewId) : emrModelCache.getDefaultView(fieldOrDimNumber);

        EmrMemberCache memberCache = EmrMemberCacheHelper.get(modelId, fieldOrDimNumber);

        List<MemberBean> members = memberCache.getMembersTreeSort(viewBean.getId(), Lists.newArrayList(viewBean.getNumber()));
        if (CollectionUtils.isNotEmpty(members)) {
            MemberBean rootMem = members.get(0);
            MemberBean m = returnRootForAllRng || CollectionUtils.isEmpty(rootMem.getChildren())
                    ? rootMem : rootMem.getChildren().get(0);
            member = new DefaultDimMember(m.getId(), m.getName().toString(), m.getNumber(), RangeEnum.ONLY.getIndex());
            member.setViewId(viewBean.getId());
            member.setViewNumber(viewBean.getNumber());
            member.setType(QuoteTypeEnum.MEMBER.getValue());
            // Asking for the root also widens the scope from ONLY to ALL.
            if (returnRootForAllRng) {
                member.setScope(RangeEnum.ALL.getIndex());
            }
        }
        return member;
    }

    /**
     * 获取选择区域选择的行或者列
     *
     * @param selectArea  选择区域
     * @param isRowFloat  对应的浮动类型
     * @return 选择的行或者列
     */
    public static List<String> getSelectRowFloatRowOrCol(String selectArea, boolean isRowFloat) {
        // Returns the selection's columns for a row float and its rows for a column float.
        return isRowFloat ? (List) SpreadAreaUtil.getCol(selectArea) : (List) SpreadAreaUtil.getRow(selectArea);
    }

    /**
     * 获取用户选择的数据，哪些需要隐藏零值
     *
     * @param floatInfo  当前的浮动设置
     * @param selectArea 选择的区域
     * @return 隐藏零值信息
     */
    public static String getHideZeroInfos(IFloatInfo floatInfo, String selectArea) {
        List<Integer> hideZeroCols = getHideZeroCols(floatInfo, selectArea);
        // Joins the indexes with commas, so [0, 2] gives "0,2"; an empty result gives null.
        return CollectionUtils.isNotEmpty(hideZeroCols) ? hideZeroCols.stream().map(i -> i.toString()).collect(Collectors.joining(",")) : null;
    }

    /**
     * 获取浮动参数中隐藏零值的原始设置
     *
     * @param floatInfo 当前的浮动
     * @return 原始的值
     */
    public static String getOriginalHideZeroInfo(IFloatInfo floatInfo) {
        String hideZeroInfos = null;
        FloatParameterSetting fps;
        // Null when there is no float parameter setting or its stored value is blank.
        if ((fps = floatInfo.getFloatParameterSettingInfo()) != null && StringUtils.isNotBlank(fps.getIsShowZero())) {
            hideZeroInfos = fps.getIsShowZero();
        }
        return hideZeroInfos;
    }

    /**
     * 获取选择区域内需要隐藏零值的下标
     *
     * @param floatInfo 当前的浮动
     * @return 隐藏零的列表
     */
    public static List<Integer> getHideZeroCols(IFloatInfo floatInfo, String selectArea) {
        // The stored value either contains "all" or lists comma-separated indexes. Offsets run
        // along columns for a row float and along rows otherwise, across the selection. "all"
        // takes every offset; otherwise each numeric entry inside the selection is kept and other
        // entries are ignored. A stored "1,5,x" on a 3-column row-float selection gives [1].
        String hideZeroInfos = getOriginalHideZeroInfo(floatInfo);
        List<Integer> hideZeroIndexs = new ArrayList<>(16);
        if (hideZeroInfos != null && StringUtils.isNotBlank(hideZeroInfos)) {
            List<String> list = Arrays.asList(hideZeroInfos.split(","));
            boolean isRowFloat = floatInfo.getFloatType() == FloatTypeEnum.ROW;
            RangeModel rangeModel = new RangeModel(selectArea);
            List<Integer> offsetList = getOffset(rangeModel, !isRowFloat);
            if (list.contains("all")) {
                hideZeroIndexs.addAll(offsetList);
            } else {
                list.forEach(i -> {
                    try {
                        Integer index;
                        if (StringUtils.isNotBlank(i) && offsetList.contains(index = Integer.valueOf(i))) {
                            hideZeroIndexs.add(index);
                        }
                    } catch (NumberFormatException e) {
                        //ignore
                    }
                });
            }
        }
        return hideZeroIndexs;
    }

    /**
     * 获取行/列区域的偏移
     *
     * @param rangeModel 数据区域
     * @param isRow      是否行
     * @return 范围的偏移
     */
    public static List<Integer> getOffset(RangeModel rangeModel, boolean isRow) {
        List<Integer> list = new ArrayList<>(16);
        // Returns 0 to size - 1 along the axis, so a 3-row range gives [0, 1, 2].
        int end = isRow ? rangeModel.getRowSize() : rangeModel.getColSize();
        for (int i = 0; i < end; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * 根据最新选择的数据，调整浮动隐藏零值的参数
     *
     * @param floatInfo  当前浮动
     * @param selectArea 增加的区域范围
     */
    public static void adjustFloatParam4HideZero(IFloatInfo floatInfo, String selectArea) {
        // Rewrites the stored value from its current one. "all" over a 3-column selection becomes
        // "0,1,2", indexes outside the selection disappear, and an empty result stores null.
        FloatParameterSetting fps = floatInfo.getFloatParameterSettingInfo();
        if (fps != null) {
            // 重新计算，只存选中且需要隐藏零值的下标
            fps.setIsShowZero(getHideZeroInfos(floatInfo, selectArea));
        }
    }

    // 按浮动范围分组浮动设置
    public static Map<String, IFloatInfo> groupFloatInfos(IDataAreaSetting dsa) {
        // Row floats come first and column floats second, in a LinkedHashMap keyed by each float's
        // range string, so a later float with the same range replaces an earlier one. Unless the
        // area floats both ways, each float's hide-zero value is also trimmed to the whole area
        // range.
        Map<String, IFloatInfo> floatInfoMap = new LinkedHashMap<>(16);
        List<IFloatInfo> floatInfos = new ArrayList<>(16);
        floatInfos.addAll(dsa.getFloatInfos(true));
        floatInfos.addAll(dsa.getFloatInfos(false));
        boolean isRowColFloat = dsa.getFloatOnWhere() == FloatTypeEnum.ROWCOL;
        floatInfos.forEach(f -> {
            if (!isRowColFloat) {
                adjustFloatParam4HideZero(f, dsa.getAreaRange());
            }
            floatInfoMap.put(dsa.getFloatRange(f).getAreaRangeStr(), f);
        });

        return floatInfoMap;
    }

    /**
     * 报表模型移动分组时，处理报表模型绑定的一些东西
     *
     * @param modelId  模型id
     * @param groupIds 需要移动的报表模型分组集合
     * @param catalogId    需要移动的目标目录
     * @return 报表模板id
     */
    public static Set<Long> moveReportTemplate(long modelId, Collection<Long> groupIds, Long catalogId) {
        // Loads the model's templates in the given groups, points them at catalogId, saves them
        // and then invalidates their cache entries, returning their ids. An empty group list or a
        // null catalog returns an empty set without touching anything.
        if (!CollectionUtils.isEmpty(groupIds) && !IDUtils.isNull(catalogId)) {
            Set<Long> ids = new HashSet<>(groupIds.size());
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelId);
            qfBuilder.add("group", "in", groupIds);
            DynamicObject[] dos = BusinessDataServiceHelper.load("emr_templateentity", "id,templatecatalog",
                    qfBuilder.toArray());
            // Each loaded template gets the new catalog, and its id is collected for the cache
            // invalidation and the result.
            Arrays.stream(dos).forEach(p -> {
                p.set("templatecatalog", catalogId);
                ids.add(p.getLong("id"));
            });
            SaveServiceHelper.save(dos);
            TemplateCacheHelper.batchInvalidateCache(modelId,ids);
            return ids;
        }
        return Collections.emptySet();
    }

    /**
     * 返回模型下所有模板关联的业务模型
     *
     * @param modelId 模型id
     * @param returnName 返回名称还是编码
     * @return key是模板id，value是关联的模型编码/名称列表
     */
    public static Map<Long, String> getTemplateBizModels(long modelId, boolean returnName) {
        // Cached through ThreadCache per model and returnName. Each template maps to the
        // comma-joined names or numbers of its linked business models, in the order their ids were
        // collected.
        return ThreadCache.get("getRefBizModelMap_" + modelId + "_" + returnName, () -> {
            Map<Long, String> templateBizModelMap = new HashMap<>(16);
            getTemplateBizModelIdsMap(modelId, null).forEach((templateId, bizModelIds) -> {
                if (returnName) {
                    templateBizModelMap.put(templateId, bizModelIds.stream()
                            .map(bizModelId -> EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getNameString())
                            .collect(Collectors.joining(",")));
                } else {
                    templateBizModelMap.put(templateId, bizModelIds.stream()
                            .map(bizModelId -> EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getNumber())
                            .collect(Collectors.joining(",")));
                }
            });
            return templateBizModelMap;
        });
    }

    /**
     * 获取模板关联的业务模型id
     * @param modelId 模型id
     * @param templateIds 模板id集合，为空表示查询所有模板
     * @return key是模板id，value是关联的业务模型id集合
     */
    public static Map<Long, Set<Long>> getTemplateBizModelIdsMap(long modelId, Set<Long> templateIds) {
        // The cache key holds templateIds as text, with null meaning every template, so the same
        // ids in a different set order form another key. Business-model quote rows are grouped per
        // template in a LinkedHashSet, which drops repeated ids and keeps first-seen order.
        return ThreadCache.get("getTemplateBizModelIdsMap_" + modelId + "_" + templateIds, () -> {
            Map<Long, Set<Long>> templateBizModelIdsMap = new HashMap<>(16);
            QFilter qFilter = new QFilter("model", "=", modelId)
                    .and("type", "=", QuoteTypeEnum.BIZMODEL.getValue());
            if (templateIds != null) {
                qFilter.and("template", "in", templateIds);
            }
            DynamicObjectCollection col = QueryServiceHelper.query("emr_tplmemberquote", "template,bizmodel",
                    new QFilter[]{qFilter});
            for (DynamicObject item : col) {
                templateBizModelIdsMap.computeIfAbsent(item.getLong("template"), k -> new LinkedHashSet<>())
                        .add(item.getLong("bizmodel"));
            }
            return templateBizModelIdsMap;
        });
    }

    /**
     * 打开报表模板管理列表
     * 
     * @param view            打开的页面
     * @param modelId         当前模型ID
     * @param groupIds        需要过滤的模板，null即不过滤
     * @param permTypeEnum    当前的权限类型
     * @param selectRecords   已选择的记录
     * @param closeCallBack   选择完成后的回调函数
     * @param multiSelect     是否多选
     */
    public static void showFormTemplateSelect(IFormView view, long modelId, Collection<Long> groupIds,
                                          DataPermTypeEnum permTypeEnum,
                                          Collection<Object> selectRecords,
                                          CloseCallBack closeCallBack,
                                          boolean multiSelect) {
        // Limits templates to groups allowed under permTypeEnum, starting from every group in the
        // model when groupIds is null. Templates are also filtered on status "1", except when the
        // calling view is emr_report_records.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // 根据权限优化查询模板分组集合
        Collection<Long> groupsWithPerm = new HashSet<Long>(16);
        if (groupIds == null) {
            Collection<Long> allGroupIds = QueryServiceHelper.query("emr_templateentity",
                            "group", new QFilter[]{modelFilter}).stream()
                    .map(e -> e.getLong("group"))
                    .collect(Collectors.toSet());
            groupsWithPerm = ReportPermTreeHelper.getTemplateGroupsByPerm(modelId, allGroupIds, permTypeEnum);
        } else {
            groupsWithPerm = ReportPermTreeHelper.getTemplateGroupsByPerm(modelId, groupIds, permTypeEnum);
        }
        boolean filterStatus = !"emr_report_records".equals(view.getEntityId());
        QFilter groupFilter = new QFilter("group", "in", groupsWithPerm);
        if (filterStatus) {
            groupFilter.and("status", "=", "1");
        }
        // 根据上述groups过滤得到的模板，反推模板对应的模板目录
        DynamicObjectCollection allTemps = QueryServiceHelper.query("emr_templateentity",
                "id,group,templatecatalog.longnumber",
                new QFilter[]{modelFilter, groupFilter});
        // The catalog long numbers of the matching templates are turned by ReportExportHelper into
        // the catalog numbers that filter the tree.
        Set<String> catalogLNums = allTemps.stream().map(e -> e.getString("templatecatalog.longnumber"))
                .collect(Collectors.toSet());
        QFilter catalogFilter = new QFilter("number", "in", ReportExportHelper.getNumbersFromLongNumbers(catalogLNums, "\\."));
        // 弹出模板选择列表，带目录和查询支持
        TreeListF7Context context = new TreeListF7Context("emr_templatecatalog", "emr_templateentity");
        context.setSelectFields("id,name,number,parent");
        context.setqFilters(new QFilter[]{modelFilter, catalogFilter});
        context.setQueryAllChilds(true);
        context.setSelectRecords(selectRecords);
        // The group filter is added to the list as well, so the tree limits the catalogs and the
        // list limits the templates.
        TreeListSelectedF7Helper.createListShowParameter("emr_template_treelist", context, listShowParameter -> {
            listShowParameter.setCaption(ResManager.loadKDString("报表模板", "ReportBatchExportPlugin_8",
                    "epm-emr-formplugin"));
            listShowParameter.setCloseCallBack(closeCallBack);
            listShowParameter.setMultiSelect(multiSelect);
            listShowParameter.getListFilterParameter().getQFilters().add(groupFilter);
            view.showForm(listShowParameter);
        });
    }

    /**
     * 移除页面维前检查：被移除的维或字段若仍被 GETPOVDIM 公式引用、且未在余下其他区域设为页面维，则返回其编码
     *
     * @param removedDimNumbers 本次从页面维移除的维/字段编码
     * @param remainingAreaRanges 移除动作完成后的全部区域（用于判断是否仍设页面维）
     * @return 仍被引用的维/字段编码，允许移除时为 null
     */
    public static String checkPageDimGetPovDimRef(ISheetManager sm,
                                                  Set<String> removedDimNumbers,
                                                  List<IDataAreaSetting> remainingAreaRanges) {
        // Returns the first removed number, in set order, that a GETPOVDIM formula on the sheet
        // names and that no remaining area still has as a page dimension; otherwise null. Removing
        // {A, B} where formulas use B and no remaining area keeps B gives "B".
        if (sm == null || CollectionUtils.isEmpty(removedDimNumbers)) {
            return null;
        }
        Set<String> formulaRefDims = findGetPovDimFormulaRefDimOrFields(sm); // 公式中 GETPOVDIM 引用的维/字段
        // Only removed numbers that some formula references need checking; when none do, removal
        // is allowed at once.
        Set<String> toCheck = removedDimNumbers.stream().filter(formulaRefDims::contains).collect(Collectors.toCollection(LinkedHashSet::new));
        if (toCheck.isEmpty()) {
            return null;
        }
        if (CollectionUtils.isNotEmpty(remainingAreaRanges)) {
            // Collects the non-empty page-dimension numbers still set on any remaining area; those
            // numbers no longer block removal.
            Set<String> stillInOtherArea = remainingAreaRanges.stream()
                    .flatMap(as -> as.getPagemembentry().stream())
                    .map(IBaseEntry::getNumber)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
            // 剔除本次移除后仍设置的页面维
            toCheck.removeIf(stillInOtherArea::contains);
        }
        return toCheck.isEmpty() ? null : toCheck.iterator().next();
    }

    public static String findGetPovDimFormulaRef(ISheetManager sm, Set<String> dimNumbers) {
        if (sm == null || CollectionUtils.isEmpty(dimNumbers)) {
            return null;
        }
        // The one-element array lets the lambda store the match. Returning true stops the cell
        // scan at the first formula naming one of dimNumbers.
        String[] result = {null};
        sm.getSheet().iteratorCellsByPredicateBreak(cell -> {
            if (!cell.hasFormula()) {
                return false;
            }
            String refDim = extractGetPovDimPageDim(cell.getFormula(), dimNumbers);
            if (refDim != null) {
                result[0] = refDim;
                return true;
            }
            return false;
        });
        return result[0];
    }

    /** 求出所有公式中引用到维或字段 */
    public static Set<String> findGetPovDimFormulaRefDimOrFields(ISheetManager sm) {
        Set<String> result = new LinkedHashSet<>();
        if (sm == null) {
            return result;
        }
        // The predicate always returns false, so every formula cell is visited.
        sm.getSheet().iteratorCellsByPredicateBreak(cell -> {
            if (cell.hasFormula()) {
                collectGetPovDimPageDims(cell.getFormula(), result);
            }
            return false;
        });
        return result;
    }

    public static void collectGetPovDimPageDims(String formula, Set<String> result) {
        Expression expression;
        // Formulas that fail to parse are ignored. Each GETPOVDIM call, matched
        // case-insensitively, adds its second argument when that argument is a string literal, so
        // GETPOVDIM(x, "Entity") adds "Entity". Calls with fewer arguments, or with a computed
        // second argument, add nothing.
        try {
            expression = ExcelFormulaParserHelper.parse(formula);
        } catch (Exception e) {
            return;
        }
        ExcelFormulaParserHelper.walk(expression, expr -> {
            if (!(expr instanceof FunctionExpr)) {
                return;
            }
            FunctionExpr func = (FunctionExpr) expr;
            if (!"GETPOVDIM".equalsIgnoreCase(func.getFuncionName())) {
                return;
            }
            List<Object> params = func.getParameters();
            if (params.size() >= 2 && params.get(1) instanceof StringExpr) {
                result.add(((StringExpr) params.get(1)).getValue());
            }
        });
    }

    public static String extractGetPovDimPageDim(String formula, Set<String> dimNumbers) {
        Expression expression;
        try {
            expression = ExcelFormulaParserHelper.parse(formula);
        } catch (Exception e) {
            return null;
        }
        String[] found = {null};
        // Matches the same way as collectGetPovDimPageDims, but keeps only the first name in walk
        // order that is in dimNumbers and skips the rest of the walk once found. A parse failure
        // gives null.
        ExcelFormulaParserHelper.walk(expression, expr -> {
            if (found[0] != null) {
                return;
            }
            if (!(expr instanceof FunctionExpr)) {
                return;
            }
            FunctionExpr func = (FunctionExpr) expr;
            if (!"GETPOVDIM".equalsIgnoreCase(func.getFuncionName())) {
                return;
            }
            List<Object> params = func.getParameters();
            if (params.size() >= 2 && params.get(1) instanceof StringExpr) {
                String pageDim = ((StringExpr) params.get(1)).getValue();
                if (dimNumbers.contains(pageDim)) {
                    found[0] = pageDim;
                }
            }
        });
        return found[0];
    }
}

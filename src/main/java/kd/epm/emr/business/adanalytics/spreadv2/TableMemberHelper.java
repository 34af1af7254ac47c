/*
 * Turns table-analysis row and column fields into CellMember lists, and turns sheet header rows
 * back into CellMembers. createCellMember and createCellMemberFromCache walk the row or column
 * fields of a TableRunningParam in order and send each field to one builder by kind: metric,
 * dimension-backed, enum or plain value. The first takes values from a TableRCMember map; the
 * second reads them from the page cache by page id and field number. getMembersForSheet and
 * getMemberInfo read complete HeadObjects from a sheet header and rebuild CellMembers with member
 * bean, expand info and page info attached. createMoreRow and isMoreRow handle paging: the first
 * builds a placeholder "more" row, and the second finds which field of a header row carries the
 * page marker.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableExpandInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRCMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadDimMemberHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.analysis.AnalysisGlobalHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;

public class TableMemberHelper {

    private static final Log log = LogFactory.getLog(TableMemberHelper.class);

    /**
     * Resolves the chosen members of a dimension field to MemberBeans. A null field gives an empty
     * list. It throws KDBizException, naming the field, when nothing was selected or when the
     * lookup returns no members, for example because permission filtering removed them all.
     */
    public static List<MemberBean> getMembers(Long modelId, IBizModelDim fieldBean, List<EmrDefaultDimMember> selectMembers) {
        List<MemberBean> memberBeans = new ArrayList<>(1);
        if (fieldBean == null) {
            return memberBeans;
        }
        if (null == selectMembers || selectMembers.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”没有有效的成员数据，请检查当前用户的成员数据权限。", "AdanalyticsSpread_105", "epm-emr-business", new Object[0]), fieldBean.getNameString()));
        }

        // Permission filtering stays on unless the field comes from the field manager.
        boolean isFilterPerm = true;
        if(fieldBean.isFromFieldManager()){
            isFilterPerm = false;
        }

        Map<Long, MemberBean> idToMemberMap = SpreadDimMemberHelper.getDimMembers(modelId, fieldBean.getDimensionBean().getId(), selectMembers, isFilterPerm);
        // The list order is the iteration order of the map returned by getDimMembers.
        memberBeans = idToMemberMap.values().stream().collect(Collectors.toList());
        if (memberBeans.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”没有有效的成员数据，请检查当前用户的成员数据权限。", "AdanalyticsSpread_105", "epm-emr-business", new Object[0]), fieldBean.getNameString()));
        }
        return memberBeans;
    }

    /**
     * Keys are inserted in the iteration order of rowColDims, so the LinkedHashMap keeps the
     * header field order. Every field gets an entry; a field with no entry in fieldMemberMaps maps
     * to an empty list. The checks run in a fixed order: metric, then a field with a dimension
     * bean, then the enum data type, then any other value.
     */
    public static Map<String, List<CellMember>> createCellMember(TableRunningParam runningParam, boolean isRow, Map<String, TableRCMember> fieldMemberMaps) {
        Map<String, TableRowColInfo> rowColDims = runningParam.getRowOrColDims(isRow);
        Map<String, List<CellMember>> result = new LinkedHashMap<>(rowColDims.size());
        List<CellMember> cellMembers;
        for (Map.Entry<String, TableRowColInfo> entry : rowColDims.entrySet()) {
            cellMembers = new ArrayList<>(1);
            TableRowColInfo tableField = entry.getValue();
            TableRCMember fieldMemberMap = fieldMemberMaps.get(entry.getKey());
            if (fieldMemberMap != null) {
                if (tableField.isMetric()) {
                    // The metric branch uses the field's own selected item list, not
                    // fieldMemberMap.getMembers().
                    cellMembers = createCellMemberByMetric(runningParam.getBizModelBean(), tableField);
                } else if (tableField.getBizModelDim().getDimensionBean() != null) {
                    cellMembers = createCellMemberByDim(tableField.getBizModelDim(), fieldMemberMap.getMembers());
                } else if (tableField.getBizModelDim().getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    cellMembers = createCellMemberByEnum(tableField.getBizModelDim(), fieldMemberMap.getMembers());
                } else {
                    cellMembers = createCellMemberByOther(tableField.getBizModelDim(), fieldMemberMap.getMembers());
                }
            }
            result.put(entry.getKey(), cellMembers);
        }
        return result;
    }


    /**
     * Each selected measure code becomes one metric CellMember. If the code resolves to a model
     * field, that field's number and name are used; otherwise the code itself serves as number and
     * source value, and as the name (or "" if the code is null). A field that is not a metric
     * gives an empty list.
     */
    protected static List<CellMember> createCellMemberByMetric(BizModelBean bizModelBean, TableRowColInfo tableField) {
        List<CellMember> cellMembers = new ArrayList<>(1);
        if (!tableField.isMetric()) {
            return cellMembers;
        }
        //度量分析字段指标就是字段编码放入CellMember
        for (String measureCol : tableField.getSelectedItem().getValList()) {
            CellMember cellMember = null;
            IBizModelDim fieldBean = bizModelBean.getBizModelDim(measureCol);
            if (fieldBean != null) {
                cellMember = new CellMember(fieldBean.getNumber(), fieldBean.getNameString(), fieldBean.getNumber(), true, null);
            } else {
                cellMember = new CellMember(measureCol, measureCol == null ? "" : measureCol, measureCol, true, null);
            }
            cellMembers.add(cellMember);
        }
        return cellMembers;
    }

    /**
     * Single-code form of the metric builder. When the code does not resolve to a model field, the
     * field number here is "" rather than the code. The code is still used as the source value,
     * and as the name (or "" when null).
     */
    protected static CellMember createSingleCellMemberByMetric(BizModelBean bizModelBean, String measureCol) {
        //度量分析字段指标就是字段编码放入CellMember
        CellMember cellMember = null;
        IBizModelDim fieldBean = bizModelBean.getBizModelDim(measureCol);
        if (fieldBean != null) {
            cellMember = new CellMember(fieldBean.getNumber(), fieldBean.getNameString(), fieldBean.getNumber(), true, null);
        } else {
            cellMember = new CellMember("", measureCol == null ? "" : measureCol, measureCol, true, null);
        }

        return cellMember;
    }

    /**
     * A null field, or a field without a valid enum id, goes to createCellMemberByOther, which
     * returns an empty list for a null field. Otherwise each value keeps its raw string as the
     * source value, and its display name is looked up in the enum value map, which is built once
     * per call.
     */
    protected static List<CellMember> createCellMemberByEnum(IBizModelDim fieldBean, List<String> valList) {
        List<CellMember> cellMembers = new ArrayList<>(1);
        if (fieldBean == null || !LongUtil.isvalidLong(fieldBean.getEnumId())) {
            //字段没有选择枚举，枚举已被删除，按照其他字段处理
            return createCellMemberByOther(fieldBean, valList);
        }
        if (valList == null || valList.size() == 0) {
            return cellMembers;
        }

        Map<String, EnumValueBean> enumValueBeanMap = AnalysisGlobalHelper.getMemberEnumValueBeanMap(fieldBean);
        cellMembers = new ArrayList<>(valList.size());
        for (String val : valList) {
            CellMember cellMember = new CellMember(fieldBean.getNumber(), AnalysisGlobalHelper.getMemberEnumName(enumValueBeanMap, val), val, false, null);
            cellMembers.add(cellMember);
        }
        return cellMembers;
    }

    /**
     * Returns null for a null field or value. Unlike the list form, it does not check the enum id
     * before looking up names.
     */
    public static CellMember createSingleCellMemberByEnum(IBizModelDim fieldBean, String val) {
        if (fieldBean == null) {
            return null;
        }
        if (val == null) {
            return null;
        }
        Map<String, EnumValueBean> enumValueBeanMap = AnalysisGlobalHelper.getMemberEnumValueBeanMap(fieldBean);
        CellMember cellMember = new CellMember(fieldBean.getNumber(), AnalysisGlobalHelper.getMemberEnumName(enumValueBeanMap, val), val, false, null);
        return cellMember;
    }

    /**
     * Plain-value fields use the raw string as both the display name and the source value. A null
     * field or an empty value list gives an empty list.
     */
    protected static List<CellMember> createCellMemberByOther(IBizModelDim fieldBean, List<String> valList) {
        List<CellMember> cellMembers = new ArrayList<>(1);
        if (fieldBean == null) {
            return cellMembers;
        }
        if (valList == null || valList.size() == 0) {
            return cellMembers;
        }
        cellMembers = new ArrayList<>(valList.size());
        for (String val : valList) {
            CellMember cellMember = new CellMember(fieldBean.getNumber(), val, val, false, null);
            cellMembers.add(cellMember);
        }
        return cellMembers;
    }

    protected static CellMember createSingleCellMemberByOther(IBizModelDim fieldBean, String val) {
        if (fieldBean == null) {
            return null;
        }
        if (val == null) {
            return null;
        }
        CellMember cellMember = new CellMember(fieldBean.getNumber(), val, val, false, null);
        return cellMember;
    }

    /**
     * Each value is looked up as a member number on the field. On a hit, the member's name is
     * shown and the MemberBean is attached. On a miss, the raw value is used as the name and no
     * bean is attached. The result has one entry per value, in input order.
     */
    protected static List<CellMember> createCellMemberByDim(IBizModelDim fieldBean, List<String> valList) {
        List<CellMember> cellMembers = new ArrayList<>(1);
        if (fieldBean == null || fieldBean.getDimensionBean() == null) {
            return cellMembers;
        }
        if (valList == null || valList.size() == 0) {
            return cellMembers;
        }
        cellMembers = new ArrayList<>(valList.size());
        for (String val : valList) {
            CellMember cellMember = null;
            MemberBean memberBean = fieldBean.getMember(val);
            if (memberBean != null) {
                cellMember = new CellMember(fieldBean.getNumber(), memberBean.getNameString(), val, false, memberBean);
            } else {
                cellMember = new CellMember(fieldBean.getNumber(), val, val, false, null);
            }
            cellMembers.add(cellMember);
        }
        return cellMembers;
    }

    /**
     * Returns null for a missing field or dimension, and also for an empty value, which the list
     * form would still turn into a member.
     */
    public static CellMember createSingleCellMemberByDim(IBizModelDim fieldBean, String val) {
        if (fieldBean == null || fieldBean.getDimensionBean() == null) {
            return null;
        }
        if (val == null || StringUtils.isEmpty(val)) {
            return null;
        }
        CellMember cellMember = null;
        MemberBean memberBean = fieldBean.getMember(val);
        if (memberBean != null) {
            cellMember = new CellMember(fieldBean.getNumber(), memberBean.getNameString(), val, false, memberBean);
        } else {
            cellMember = new CellMember(fieldBean.getNumber(), val, val, false, null);
        }
        return cellMember;
    }

    // 分页选择需要
    public static Map<String, List<CellMember>> createCellMemberFromCache(TableRunningParam runningParam, TablePageInfo pageInfo, boolean isRow) {
        // With no page info the result is an empty map, not one entry per field.
        if (pageInfo == null) {
            return new LinkedHashMap<>(1);
        }
        Map<String, TableRowColInfo> rowColDims = runningParam.getRowOrColDims(isRow);
        Map<String, List<CellMember>> result = new LinkedHashMap<>(rowColDims.size());
        List<CellMember> cellMembers;
        for (Map.Entry<String, TableRowColInfo> entry : rowColDims.entrySet()) {
            cellMembers = new ArrayList<>(1);
            TableRowColInfo tableField = entry.getValue();
            // Values come from the page cache entry for this page id and field key. A field with
            // no cached values maps to an empty list.
            List<String> valList = TablePageCacheHelper.getMemberList(runningParam.getPageCache(), pageInfo.getPageId(), entry.getKey());
            if (valList != null && valList.size() > 0) {
                if (tableField.isMetric()) {
                    // A metric field uses its selected items, but only when the cache holds at
                    // least one value for it.
                    cellMembers = createCellMemberByMetric(runningParam.getBizModelBean(), tableField);
                } else if (tableField.getBizModelDim().getDimensionBean() != null) {
                    cellMembers = createCellMemberByDim(tableField.getBizModelDim(), valList);
                } else if (tableField.getBizModelDim().getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    cellMembers = createCellMemberByEnum(tableField.getBizModelDim(), valList);
                } else {
                    cellMembers = createCellMemberByOther(tableField.getBizModelDim(), valList);
                }
            }
            result.put(entry.getKey(), cellMembers);
        }
        return result;
    }

    /**
     * Builds the expanded members for one paged row, keyed by each cell's field number. A metric
     * cell becomes a single metric member built from its own source value. A non-metric cell
     * expands to every cached value for its field on this page. A field with no cached values is
     * left out of the map, unlike in createCellMemberFromCache. Fields are resolved only through
     * getRowDims, and a later cell with the same field number replaces an earlier one.
     */
    public static Map<String, List<CellMember>> createCellMemberFromCacheForExpnad(TableRunningParam runningParam, TablePageInfo pageInfo, List<CellMember> currentRowCells) {
        if (pageInfo == null) {
            return new LinkedHashMap<>(1);
        }
        Map<String, List<CellMember>> result = new LinkedHashMap<>(currentRowCells.size());
        for (int i = 0; i < currentRowCells.size(); i++) {
            CellMember curMember = currentRowCells.get(i);
            // A null source value becomes "", so an unresolved metric ends up with an empty field
            // number and an empty name.
            String val = curMember.getSourceVal() == null ? "" : curMember.getSourceVal().toString();
            if (curMember.isMetric()) {
                List<CellMember> cellMembers = new ArrayList<>(1);
                cellMembers.add(createSingleCellMemberByMetric(runningParam.getBizModelBean(), val));
                result.put(curMember.getFieldNumber(), cellMembers);
                continue;
            }

            List<String> valList = TablePageCacheHelper.getMemberList(runningParam.getPageCache(), pageInfo.getPageId(), curMember.getFieldNumber());
            if (valList == null || valList.size() == 0) {
                continue;
            }
            TableRowColInfo tableField = runningParam.getRowDims().get(curMember.getFieldNumber());
            List<CellMember> cellMembers = new ArrayList<>(valList.size());
            if (tableField.getDimensionBean() != null) {
                cellMembers = createCellMemberByDim(tableField.getBizModelDim(), valList);
            } else if (tableField.getBizModelDim().getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                cellMembers = createCellMemberByEnum(tableField.getBizModelDim(), valList);
            } else {
                cellMembers = createCellMemberByOther(tableField.getBizModelDim(), valList);
            }
            result.put(curMember.getFieldNumber(), cellMembers);
        }
        return result;
    }

    public static List<List<CellMember>> getMembersForSheet(TableInput tableInput, boolean isRow) {
        Header header = isRow ? tableInput.getSheet().getRowHeader() : tableInput.getSheet().getColHeader();
        List<String> fieldNumbers = header.getDimNums();
        List<List<CellMember>> result = new ArrayList<>();
        // Only complete header objects become rows, with cells in getDimNums order. "More" rows,
        // rows with the wrong cell count and rows missing a field are skipped. Cells that
        // getMemberInfo cannot resolve are dropped, so a row list can be shorter than
        // fieldNumbers.
        header.iteratorObjects(h -> {
            if (!isNotCompleteDimMem(h, fieldNumbers, false)) {
                List<CellMember> colList = new ArrayList<>(fieldNumbers.size());
                for (String fieldNumber : fieldNumbers) {
                    CellMember member = getMemberInfo(tableInput, h, fieldNumber);
                    if (member != null) {
                        colList.add(member);
                    }
                }
                result.add(colList);
            }

        });
        return result;
    }

    /**
     * Single-row form of getMembersForSheet. An incomplete head object gives an empty list, not
     * null.
     */
    public static List<CellMember> getMembersForSheet(TableInput tableInput, boolean isRow, HeadObject headObject) {
        Header header = isRow ? tableInput.getSheet().getRowHeader() : tableInput.getSheet().getColHeader();
        List<String> fieldNumbers = header.getDimNums();
        List<CellMember> result = new ArrayList<>(fieldNumbers.size());
        if (!isNotCompleteDimMem(headObject, fieldNumbers, false)) {
            for (String fieldNumber : fieldNumbers) {
                CellMember member = getMemberInfo(tableInput, headObject, fieldNumber);
                if (member != null) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Expects the head cell for the field to be a RelationHeadVo, since the cast would fail on any
     * other IHeadVo. It returns null when the cell is absent, or when the cell names a member but
     * the field is not in the business model. The MemberBean and expand info are filled only when
     * the cell carries a dimension member with a non-empty number.
     */
    protected static CellMember getMemberInfo(TableInput tableInput, HeadObject headObject, String fieldNumber) {
        RelationHeadVo relationHeadVo = (RelationHeadVo) headObject.getSingleDimMember(fieldNumber);
        if (relationHeadVo == null) {
            return null;
        }
        TableExpandInfo expandInfo = null;
        MemberBean memberBean = null;
        if (relationHeadVo.getDimMember() != null && kd.epm.epbs.common.util.StringUtils.isNotEmpty(relationHeadVo.getDimMember().getNumber())) {

            BizModelFieldBean bizModelDim = (BizModelFieldBean) tableInput.getRunningParam().getBizModelBean().getBizModelDim(fieldNumber);
            if (bizModelDim == null) {
                return null;
            }
            Pair<String, MemberBean> pair = SpreadMemberHelper.getMemberBeanForRelation(null, bizModelDim, bizModelDim.getModeId(), relationHeadVo.getDimMember().getNumber());
            if (pair.p2 != null) {
                memberBean = pair.p2;
            }
            if (relationHeadVo.getDimMember() != null) {
                // Expand info needs a non-empty cell flag. The parent flag, open count and ti are
                // copied from the same dimension member.
                if (StringUtils.isNotEmpty(relationHeadVo.getDimMember().getCellFlag())) {
                    expandInfo = new TableExpandInfo(relationHeadVo.getDimMember().getCellFlag(), relationHeadVo.getDimMember().getParentCellFlag(), relationHeadVo.getDimMember().getOpenCount(), relationHeadVo.getDimMember().getTi());
                }
            }

        }
        TablePageInfo pageInfo = null;
        // For a paging cell, the source value is the page id, converted to long to look up the
        // cached page info.
        if (relationHeadVo.isPage()) {
            pageInfo = TablePageCacheHelper.getPageInfo(tableInput.getRunningParam().getPageCache(), TypeUtils.convertToLong(relationHeadVo.getSourceVal()));
        }
        CellMember cellMember = new CellMember(relationHeadVo.getFieldNumber(), relationHeadVo.getFieldVal(),
                relationHeadVo.getSourceVal(), relationHeadVo.isMetric(), memberBean);
        cellMember.setExpandInfo(expandInfo);
        cellMember.setPageInfo(pageInfo);
        return cellMember;
    }

    /**
     * Returns true for a null head. Otherwise it returns true when the head's cell count differs
     * from the dimension count, or when any dimension number is missing from its member map. For
     * example, dims [A, B] and a head holding only A give a size of 1 against 2, so true. Unless
     * isWp is set, a head that HeadVoHelper treats as a "more" row also counts as incomplete.
     */
    protected static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
        if (headObject == null) {
            return true;
        }

        if (isWp) {
            return headObject.size() != dimNums.size() || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        } else {
            return HeadVoHelper.isMoreCells(headObject) || headObject.size() != dimNums.size() || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }

    }

    /**
     * Returns null on the last page, or when the last row is empty. Otherwise it copies the shape
     * of the last row in rowSingleMembers, which therefore must not be empty. The first cell shows
     * the "more" message, holds the page id as its source value and carries tablePageInfo. Every
     * other cell is blank but keeps its field number and metric flag.
     */
    public static List<CellMember> createMoreRow(List<List<CellMember>> rowSingleMembers, TablePageInfo tablePageInfo) {
        List<CellMember> moreRow = null;
        boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
        if (!isLastPage) {
            // 最后一行信息，
            List<CellMember> lastRow = rowSingleMembers.get(rowSingleMembers.size() - 1);
            if (lastRow.size() == 0) {
                return null;
            }
            CellMember first = lastRow.get(0);
            moreRow = new ArrayList<>(lastRow.size());
            for (CellMember childCell : lastRow) {
                // The identity check matches the first list element, so only that position becomes
                // the "more" cell.
                if (first == childCell) {
                    CellMember moreCell = new CellMember(childCell.getFieldNumber(), HeadVoHelper.getMoreMessage(), tablePageInfo.getPageId().toString(), childCell.isMetric(), null, tablePageInfo);
                    moreRow.add(moreCell);
                } else {
                    moreRow.add(new CellMember(childCell.getFieldNumber(), "", "", childCell.isMetric(), null, null));
                }
            }

        }
        return moreRow;
    }

    /**
     * Returns -1 when the header or the row at rowIndex is missing. Otherwise it returns the
     * result of isMoreRow for that row.
     */
    public static int isMoreRowByHead(Header header, int rowIndex) {
        if (header == null) {
            return -1;
        }
        HeadObject rowheader = header.get(rowIndex, false);
        if (rowheader == null) {
            return -1;
        }
        return isMoreRow(rowheader, header.getDimNums());
    }

    /**
     * Returns the index, within the given field list, of the first field whose cell is a paging
     * relation cell, or -1 if there is none. For example, with fields [A, B, C] and B's cell
     * paged, the result is 1.
     */
    public static int isMoreRow(HeadObject header, List<String> fielddNums) {
        for (int i = 0; i < fielddNums.size(); i++) {
            String fielddNum = fielddNums.get(i);
            IHeadVo h = header.getSingleDimMember(fielddNum);
            // only relation head cells can carry paging info
            if (h instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo)h;
                if(relationHeadVo.isPage()) {
                    return i;
                }
            }
        }
        return -1;
    }
}

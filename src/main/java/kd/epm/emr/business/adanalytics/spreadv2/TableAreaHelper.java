/*
 * Builds the row and column headers of an analysis sheet from lists of cell members, then fills
 * the sheet's data cells from a query keyed on those header members. buildRowColHeader writes one
 * HeadObject per member list into the row or column Header and tags each member with paging or
 * expand state. updateCellValues reads those headers back over a range window. It either queries
 * the full data set or only the header values seen in the window, then looks up each row-by-column
 * intersection through a key built by getFieldValueList and returns cell update maps. isDecimal
 * decides whether a found value gets amount-unit scaling, so headers must be built before cell
 * values are updated.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.AreaReadDataImp;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class TableAreaHelper implements EmrAnalyticsConstant {

    private static final Log log = LogFactory.getLog(TableAreaHelper.class);

    /**
     * 构造行列表头
     *
     * @param cellMembers
     * @param isRow
     * @param startIndex
     */
    public static int buildRowColHeader(TableInput spreadInput, List<List<CellMember>> cellMembers, boolean isRow, int startIndex, boolean isLoadAll) {
        // Writes each inner member list as the header entry at startIndex + i and returns how many
        // entries were written, so a caller can append the next batch after them; for example,
        // startIndex 10 with 3 lists fills positions 10, 11 and 12 and returns 3.
        AnalysisSheet sheet = spreadInput.getSheet();

        TableRunningParam runningParam = spreadInput.getRunningParam();

        Map<String, TableRowColInfo> rowOrColDimMap = spreadInput.getRunningParam().getRowOrColDims(isRow);

        List<String> filedNumbers = TableRunningParamHelper.getAllFieldNumbers(runningParam, isRow);

        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        // Clearing only on a full load means a partial load overwrites positions from startIndex
        // on and keeps every other existing entry.
        if (isLoadAll) {
            header.clear();
        }
        header.setDimNums(filedNumbers);

        for (int i = 0; i < cellMembers.size(); i++) {
            // The reads in updateCellValues pass false here and skip nulls; this build step passes
            // true.
            HeadObject headObject = header.get(i + startIndex, true);

            headObject.setVersion("V2");
            List<CellMember> cellSingleMember = cellMembers.get(i);

            for (int j = 0; j < cellSingleMember.size(); j++) {
                CellMember cellMember = cellSingleMember.get(j);
                //在构造的时候，就把指标编码换成度量编码
                String fieldNumber = cellMember.getFieldNumber();

                // All metric members are stored under the single measure number, which is the key
                // getFieldValueList later reads through getMeasureNumber.
                if (cellMember.isMetric()) {
                    fieldNumber = runningParam.getMeasureNumber();
                }

                // 构造维度组织树中的数据
                if (cellMember.getPageInfo() != null) {
                    //翻页的处理
                    headObject.addMember(fieldNumber, RelationHeadVoHelper.getRDHeaderVoByMore(cellMember.getPageInfo().getPageId(), cellMember));
                } else {
                    // The dimension info is looked up by the possibly substituted number, so a
                    // metric member is looked up under the measure number.
                    headObject.addMember(fieldNumber, RelationHeadVoHelper.getRDHeaderVo(cellMember, rowOrColDimMap.get(fieldNumber)));
                }

                if (cellMember.getMemberBean() != null) { //如果有成员
                    //把mutilHeadVo从headObject的props中取出来设置
                    MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getMember(headObject, fieldNumber, true);

                    if (cellMember.getExpandInfo() != null) {
                        // 填充展开数据
                        mutilHeadVo.setCellFlag(cellMember.getExpandInfo().getCellFlag());
                        mutilHeadVo.setParentCellFlag(cellMember.getExpandInfo().getParentCellFlag());
                        mutilHeadVo.setTi(cellMember.getExpandInfo().getExpandLevel());

                        // Leaf gives status 0; a negative expand count gives status -1 and open
                        // count 0; zero gives status 1 and open count 0; a positive count gives
                        // status -1 with that count, so a count of 3 yields status -1 and open
                        // count 3.
                        if (mutilHeadVo.isIsleaf()) {
                            mutilHeadVo.setExprandCount(0);
                            mutilHeadVo.setStatus(0);
                        } else if (cellMember.getExpandInfo().getExpandCount() < 0) {
                            mutilHeadVo.setStatus(-1);
                            mutilHeadVo.setOpenCount(0);

                        } else if (cellMember.getExpandInfo().getExpandCount() == 0) {
                            mutilHeadVo.setStatus(1);
                            mutilHeadVo.setOpenCount(0);
                        } else {
                            mutilHeadVo.setStatus(-1);
                            mutilHeadVo.setOpenCount(cellMember.getExpandInfo().getExpandCount());

                        }
                    } else {
                        //如果展开是空的 也给个状态即可
                        if (mutilHeadVo.isIsleaf()) {
                            mutilHeadVo.setStatus(0);

                        } else {
                            mutilHeadVo.setStatus(1);
                        }
                    }
                }
            }

        }

        return cellMembers.size();
    }

    /**
     * 只更新行列定位的值。
     **/
    public static List<Map<String, Object>> updateCellValues(TableInput tableInput, TableAreaResult areaResult) {

        // Returns update maps only for window cells that either got a value from the query or
        // already held one; it also writes found values back into the sheet's own cells.
        TableRunningParam runningParam = tableInput.getRunningParam();

        AnalysisSheet sheet = tableInput.getSheet();

        RangeWindow rangeWindow = areaResult.getRangeWindow();

        // When the result carries no window, the window is built from the sheet itself.
        if (rangeWindow == null)
            rangeWindow = TableSheetHelper.createRangeWindow(sheet);

        List<Map<String, Object>> cellValues = new ArrayList<>(16);

        Header rowHeader = sheet.getRowHeader();

        Header colHeader = sheet.getColHeader();

        // The unit code comes from the saved head area and is recorded on the sheet before any
        // value below is scaled with the same unit.
        AmountUnitEnum unitEnum = AmountUnitEnum.getAmountUnitEnum(runningParam.getAdanalyticsSavaDto().getHeadAreaDto().getUnit());

        SpreadStyleHelper.updateAmountUnit(sheet, unitEnum.getCode());

        long beginTime = System.currentTimeMillis();

        boolean getResult = false;

        AreaReadDataImp areaReadDataImp = new AreaReadDataImp(runningParam);

        //如有有全量的行列信息且非展开时 加快查询取数效率
        boolean isConstainAllData = TableMemberPageHelper.isConstainAllData(areaResult.getPageInfo());
        // With full data and no expansion the query runs without header filters; otherwise the
        // distinct header values inside the window are collected first so queryArea fetches only
        // those combinations.
        if ((isConstainAllData) && !areaResult.isExpand()) {
            //1 非展开 2 全量数据 走条件的取数
            log.info("emr JXFX TableAreaHelper updateCellValues queryFirst begin:" + beginTime);
            getResult = TableRunningParamHelper.queryFirst(runningParam, areaReadDataImp);
            log.info("emr JXFX TableAreaHelper updateCellValues queryFirst end cost:" + (System.currentTimeMillis() - beginTime));
        } else {
            log.info("emr JXFX TableAreaHelper getValFromSheetForRowCol begin:" + beginTime);

            //从sheet里取行列的值
            Map<String, Set<String>> rowData = getValFromSheetForRowCol(tableInput, rangeWindow, true);
            Map<String, Set<String>> colData = getValFromSheetForRowCol(tableInput, rangeWindow, false);
            log.info("emr JXFX TableAreaHelper getValFromSheetForRowCol end cost:" + (System.currentTimeMillis() - beginTime));

            log.info("emr JXFX TableAreaHelper queryArea begin:" + beginTime);
            getResult = TableRunningParamHelper.queryArea(runningParam, rowData, colData, areaReadDataImp);
            log.info("emr JXFX TableAreaHelper queryArea end cost:" + (System.currentTimeMillis() - beginTime));
        }

        // A failed or empty query returns an empty list and leaves every sheet cell untouched.
        if (!getResult) return cellValues;

        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableAreaHelper cellValues begin:" + beginTime);
        // Result keys are built from an ordered value list, so lookups only hit when
        // getFieldValueList yields values in the order row dimensions, column dimensions, then
        // measure.
        Map<MemberGroupKey, Object> metricMap = areaReadDataImp.getResult();//取值得map

        for (int j = rangeWindow.getTopRow(); j <= rangeWindow.getBottomRow(); j++) {//行
            HeadObject rowHeadObj = rowHeader.get(j, false);

            if (rowHeadObj == null) continue;

            for (int i = rangeWindow.getLeftCol(); i <= rangeWindow.getRightCol(); i++) {//列
                HeadObject colHeadObj = colHeader.get(i, false);

                if (colHeadObj == null) continue;

                Tuple<List<Object>, List<String>> fieldList = getFieldValueList(runningParam, rowHeadObj, colHeadObj);

                List<Object> valueList = fieldList.item1;

                Object value = metricMap.get(MemberGroupKey.create(valueList));

                // The third argument is true only when the query found a value for this
                // intersection.
                Cell cell = sheet.getCell(j, i, value != null);

                // The measure member's value, the single entry getFieldValueList puts in item2, is
                // passed as the field number that isDecimal looks up in the business model.
                Tuple<Boolean, Object> isDecimalResult = isDecimal(runningParam, fieldList.item2.size() > 0 ? fieldList.item2.get(0) : null, value);

                boolean isDecimal = isDecimalResult.item1;

                value = isDecimalResult.item2;

                // Numeric values are scaled by the amount unit before sending; other values, such
                // as enum names, are sent unchanged.
                if (value != null) {
                    if (isDecimal) {
                        //单位换算
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, SpreadStyleHelper.getValByAmountUnit(unitEnum,value)));
                    } else { //非度量
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                    }
                } else if (cell != null && cell.getValue() != null) {
                    //读不到的值，做单位换算前先判断数据类型
                    Object isdecimal = cell.getUserObject("isDecimal");
                    if (isdecimal == null) {
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, SpreadStyleHelper.getValByAmountUnit(unitEnum,cell.getValue())));
                    } else {
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, cell.getValue()));
                    }
                }

                // The cell keeps the unscaled value, so a later pass with another unit scales from
                // the raw number. The marker records non-numeric values so they are never scaled
                // on a later pass, and the change flag is cleared.
                if (cell != null) {
                    if (value != null) cell.setValue(value);

                    if (value != null && !isDecimal) {
                        cell.setUserObject("isDecimal", "0");
                    } else if (value != null) {
                        cell.removeUserObject("isDecimal");
                    }
                    cell.setChangeVal(false);
                }

            }
        }

        log.info("emr JXFX TableAreaHelper cellValues end cost:" + (System.currentTimeMillis() - beginTime));

        return cellValues;
    }

    /**
     * 是不是数字类型
     *
     * @return
     */
    protected static Tuple<Boolean, Object> isDecimal(TableRunningParam runningParam, String fieldNumber, Object value) {

        // Empty field number gives false with the value unchanged. A plain field gives true for
        // number, currency, integer or long types. An enum field swaps the value for its enum name
        // when one matches and gives false. A related dimension gives false. A number not found in
        // the model counts as a metric and gives true only for a numeric value.
        boolean isDecimal = false;

        if (!StringUtils.isEmpty(fieldNumber)) {
            IBizModelDim momeyFiled = runningParam.getBizModelBean().getBizModelDim(fieldNumber);

            if (momeyFiled != null) {
                if (momeyFiled.getRelationType() == RelationTypeEnum.NOTHING) {
                    if (momeyFiled.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                        EnumValueBean valueBean = AdanalyticsMemberHelper.getEnumValueBean((BizModelFieldBean) momeyFiled, value);
                        if (valueBean != null) {
                            value = valueBean.getNameString();
                            isDecimal = false;
                        }
                    } else if (momeyFiled.getDataType() == BizModelErDataTypeEnum.NUMBER
                            || momeyFiled.getDataType() == BizModelErDataTypeEnum.CURRENCY
                            || momeyFiled.getDataType() == BizModelErDataTypeEnum.INTEGER
                            || momeyFiled.getDataType() == BizModelErDataTypeEnum.LONG) {
                        isDecimal = true;
                    }
                } else { // 关联维度 均为文本，rowCol传的时候传的是成员number。
                    isDecimal = false;
                }
            } else { // 没找到，就是指标
                if (TypeUtils.isNumber(value)) {
                    isDecimal = true;
                } else {
                    isDecimal = false;
                }
            }
        }

        return new Tuple<>(isDecimal, value);

    }

    /**
     * 从行列表头里取行列的值
     *
     * @param runningParam
     * @param rowHeadObj
     * @param colHeadObj
     * @return
     */
    protected static Tuple<List<Object>, List<String>> getFieldValueList(TableRunningParam runningParam, HeadObject rowHeadObj, HeadObject colHeadObj) {

        // For rows {org}, columns {period} and the measure on columns, the key list is [org value,
        // period value, measure number]; metric entries are skipped here because the measure is
        // appended separately.
        List<String> rowValList = getFieldValueListFromRowCol(rowHeadObj, runningParam.getRowDims());

        List<String> colValList = getFieldValueListFromRowCol(colHeadObj, runningParam.getColDims());

        // A measure position of 0 reads the measure from the column header; any other position
        // reads it from the row header.
        HeadObject measureHeadObject = runningParam.getMeasurePosition() == 0 ? colHeadObj : rowHeadObj;

        List<String> measureValList = new ArrayList<>(1);

        IHeadVo headVo = measureHeadObject.getSingleDimMember(runningParam.getMeasureNumber());

        String measureVal = getVal(headVo);

        measureValList.add(measureVal);

        List<Object> valList = new ArrayList<>(rowValList.size() + colValList.size());

        valList.addAll(rowValList);
        valList.addAll(colValList);
        valList.addAll(measureValList);

        return new Tuple<>(valList, measureValList);

    }

    protected static List<String> getFieldValueListFromRowCol(HeadObject rowHeadObj, Map<String, TableRowColInfo> rowColInfoMap) {
        // Values follow the map's iteration order, which keeps the key order the same for every
        // cell built from the same running parameters.
        List<String> valList = new ArrayList<>(rowColInfoMap.size());

        for (Map.Entry<String, TableRowColInfo> entry : rowColInfoMap.entrySet()) {

            if (entry.getValue().isMetric()) continue;

            valList.add(getVal(rowHeadObj.getSingleDimMember(entry.getKey())));
        }

        return valList;
    }

    protected static String getVal(IHeadVo headVo) {
        // Returns the dimension member's number when its id is a valid long, else the source value
        // as text, else an empty string; a head VO of any other type also yields an empty string.
        String val = "";
        if (headVo instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo = (RelationHeadVo) headVo;
            if (relationHeadVo.getDimMember() != null && LongUtil.isvalidLong(relationHeadVo.getDimMember().getId())) {
                val = relationHeadVo.getDimMember().getNumber();
            } else if (relationHeadVo.getSourceVal() != null) {
                val = relationHeadVo.getSourceVal().toString();
            }
        }
        return val;
    }

    /**
     * 构造行列的number和值，用于更新单元格时减少查询的数据量
     *
     * @param tableInput
     * @param rangeWindow
     * @param isRow
     * @return
     */
    protected static Map<String, Set<String>> getValFromSheetForRowCol(TableInput tableInput, RangeWindow rangeWindow, boolean isRow) {
        // Collects, for each non-metric dimension, the distinct raw source values across the
        // window's rows or columns, which queryArea uses to narrow the query.
        AnalysisSheet sheet = tableInput.getSheet();

        Header rowHeader = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        Map<String, TableRowColInfo> rowOrColDims = tableInput.getRunningParam().getRowOrColDims(isRow);

        int startIndex = isRow ? rangeWindow.getTopRow() : rangeWindow.getLeftCol();

        int endIndex = isRow ? rangeWindow.getBottomRow() : rangeWindow.getRightCol();

        Map<String, Set<String>> fieldVals = new HashMap<>(rowOrColDims.size());

        for (Map.Entry<String, TableRowColInfo> entry : rowOrColDims.entrySet()) {
            if (entry.getValue().isMetric()) continue;
            // Each set is sized to the window length; only non-metric dimensions get a set, and
            // that is what the null check below relies on to skip metrics.
            fieldVals.put(entry.getKey(), new HashSet<>(endIndex - startIndex + 1));
        }

        for (int j = startIndex; j <= endIndex; j++) {//行
            HeadObject rowHeadObj = rowHeader.get(j, false);

            if (rowHeadObj == null) continue;
            for (Map.Entry<String, TableRowColInfo> entry : rowOrColDims.entrySet()) {
                Set<String> list = fieldVals.get(entry.getKey());
                if (list == null) continue;
                Object val = null;
                IHeadVo member = rowHeadObj.getSingleDimMember(entry.getKey());
                if (member instanceof RelationHeadVo) {
                    RelationHeadVo headVo = (RelationHeadVo) member;
                    // Paging placeholders, missing members and members with no source value are
                    // all recorded as an empty string, so rows with org values A, A, B, page and
                    // none give {"A", "B", ""}.
                    if (!headVo.isPage()) { //不是翻页的才取sourceVal的值
                        val = headVo.getSourceVal();
                    }
                }
                // Unlike getVal, this uses the source value even when a dimension member is
                // present, so the filter holds the raw header values.
                list.add(val == null ? "" : val.toString());
            }
        }

        return fieldVals;
    }
    
}

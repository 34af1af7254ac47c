/*
 * Static helpers that drive a client-side spreadsheet control and keep an AnalysisSheet model in
 * step with it: cell styles and number formats, borders, locks, header texts, amount-unit scaling,
 * inserting blank rows or columns, collapsing expanded members and group-node markers. Most
 * methods take the grid as a column header band of colDimSize rows on top and a row header band of
 * rowDimSize columns on the left, with data starting at (colDimSize, rowDimSize) and reaching
 * maxRowHeaderSize rows by maxColHeaderSize columns. Style work is queued on a SpreadEasyInvoker
 * and sent by startToInvoke; some methods flush themselves, while others leave the flush to the
 * caller. The chosen amount unit is kept on the sheet itself under the user object "dataunit".
 */
package kd.epm.emr.business.adanalytics.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.spread.command.style.CellGroupNodeInfo;
import kd.epm.emr.common.spread.command.style.GroupNodeTypeEnum;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Holds no state of its own; every method is static and works only on the sheet, invoker or view
 * it is given.
 */
public class SpreadStyleHelper implements EmrAnalyticsConstant {


    /**
     * 隐藏菜单
     * @param viewProxy
     * @param spreadKey
     */
    public static void hideContextMenu(IClientViewProxy viewProxy, String spreadKey) {

        // Four context-menu entries are sent in one call, each map pairing the item name with a
        // hide flag of true: the three insert-copied-cells variants (cell, row header, column
        // header) and sort.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        String name = SpreadProperties.HideContextMenuItemsMethod.NAME.k();
        String ishide = SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k();
        MenuItems.add(MapInitHelper.ofMap(name,
                SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(name,
                SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(name,
                SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(viewProxy, spreadKey, MenuItems);
    }

    /**
     * Both setStyle calls go into one batch that is flushed before the toolbar and menu calls,
     * which go straight to the client rather than through the invoker.
     */
    public static void resetSpreadStyle(IClientViewProxy view, AnalysisSheet sheet, String spreadKey) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),  "#FFFFFF");
        styleMap.put( SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),  1);
        // Paints the whole used area, from (0,0) across maxRowHeaderSize rows and maxColHeaderSize
        // columns, with a white background and a DIRECTIONALIGN of 1.
        invoker.setStyle(0, 0,  sheet.getMaxRowHeaderSize(),  sheet.getMaxColHeaderSize(),styleMap );

        Map<String, Object> style = new HashMap<String, Object>(16);
        style.put( SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),  "#FFFFFF");
        style.put( SpreadProperties.SetCellStyleMethod.FORECOLOR.k(),  "#000000");
        invoker.setStyle(-1, -1, 1, 1, style);

        invoker.startToInvoke();
        //关工具栏
        SpreadClientInvoker.invokeCloseToolBar(view, spreadKey);
        //隐藏菜单
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(view, spreadKey);
        //锁住穿透，并开启新窗口上传文件
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(view, spreadKey);
    }

    /**
     * Values are pushed to the client first and styles afterwards, so the formats land on cells
     * that already hold their numbers; when rangeWindow is null no number format is applied and
     * only borders are set.
     */
    public static void setSpreadStyleForCellValueV2(TableInput tableInput, RangeWindow rangeWindow, List<Map<String, Object>> cellValues) {
        //设置单元格的值
        SpreadClientInvoker.invokeUpdataValueMethod(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), cellValues);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(tableInput.getClientViewProxy(), tableInput.getSpreadKey());

        invoker.setBatch(true);
        if(rangeWindow != null){
            if(tableInput.getRunningParam().getBizModelBean().isRelationModelOrExtMultiModel()){
                Map<String, Boolean> dataTypeEnumMap = TableRunningParamHelper.getMeasureDecimalFields(tableInput.getRunningParam());
                // A measure position of 0 means measures sit in the column header, so the column
                // header is walked across the window's columns; otherwise the row header is walked
                // across the window's rows.
                boolean measureInCol = tableInput.getRunningParam().getMeasurePosition() == 0;
				Header header = measureInCol ? tableInput.getSheet().getColHeader() : tableInput.getSheet().getRowHeader();
                int rowStart = rangeWindow.getTopRow();
                // Window sizes are inclusive counts, e.g. rows 5..9 give addRows = 9 - 5 + 1 = 5.
                int addRows =  rangeWindow.getBottomRow() - rangeWindow.getTopRow() + 1;
                int colStart = rangeWindow.getLeftCol();
                int addCols = rangeWindow.getRightCol() - rangeWindow.getLeftCol() + 1;
                int start = measureInCol ? rangeWindow.getLeftCol() : rangeWindow.getTopRow();
                int end = measureInCol ? rangeWindow.getRightCol() : rangeWindow.getBottomRow();
                // Only header objects whose measure member is a RelationHeadVo with a source value
                // found in the decimal-field map get a format. Example with measures in columns,
                // window rows 5..9 and a decimal measure at column 4: setTwoPoint(invoker, 5, 4,
                // 5, 1) formats one column strip of five rows.
                header.iteratorObjects(start, end, e -> {
                    IHeadVo cell = e.getSingleDimMember(tableInput.getRunningParam().getMeasureNumber());
                    if(cell instanceof RelationHeadVo){
                        RelationHeadVo relationHeadVo = (RelationHeadVo) cell;
                        if(dataTypeEnumMap.containsKey(relationHeadVo.getSourceVal())){
                            //度量为小数字段时，设置两位小数点的样式
                            if(measureInCol){
                                setTwoPoint(invoker, rowStart, e.getIndex(), addRows, 1);
                            }else{
                                setTwoPoint(invoker, e.getIndex(), colStart, 1, addCols);
                            }
                        }
                    }
                });
            }else{
                // Non-relation models format the whole data area, then clear the style of cells
                // whose value is a non-empty String; the clear is queued after the area format, so
                // it is applied on top of it.
                setTwoPoint(invoker, tableInput.getSheet());
                invoker.setBatch(true);
                for(Map<String, Object> cellValue : cellValues){
                    Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
                    if(value != null && value.toString().length() > 0 && value instanceof String){
                        // R and C must hold Integer values: any other type throws
                        // ClassCastException, and a null throws NullPointerException on unboxing.
                        int r = (Integer) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
                        int c = (Integer) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
                        invoker.clearCellsStyle(r, c, 1,1,2);
                    }
                }
            }
        }
        // The first flush sends values and formats; borders are queued and sent by a second flush.
        invoker.startToInvoke();
        //设置边框
        setSpreadBorder(invoker,tableInput.getSheet());
        invoker.startToInvoke();
    }

    /**
     * Same flow as the non-relation branch of the V2 method, but it always formats the whole data
     * area because no window or model type is consulted.
     */
    public static void setSpreadStyleForCellValue(IClientViewProxy view, String spreadKey, AnalysisSheet sheet, List<Map<String, Object>> cellValues) {
        //设置单元格的值
        SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        //两位小数点
        setTwoPoint(invoker, sheet);

        invoker.setBatch(true);
        for(Map<String, Object> cellValue : cellValues){
            Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
            //不是文本的不左对齐
            if(value != null && value.toString().length() > 0 && value instanceof String){
                int r = (Integer) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
                int c = (Integer) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
                invoker.clearCellsStyle(r, c, 1,1,2);
            }
        }
        invoker.startToInvoke();
        //设置边框
        setSpreadBorder(invoker,sheet);
        invoker.startToInvoke();
    }

    /**
     * The data area starts below the column header band and right of the row header band. Example:
     * 2 column dims, 3 row dims, 12 row-header objects and 8 column-header objects give a format
     * from (2,3) over 10 rows and 5 columns.
     */
    public static void setTwoPoint(SpreadEasyInvoker invoker, AnalysisSheet sheet) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        setTwoPoint(invoker, colDimSize,
                rowDimSize,
                rowHeader.getObjects().size() - colDimSize,
                colHeader.getObjects().size() - rowDimSize);
    }

    /**
     * Queues the "#,##0.00" pattern, grouped thousands with two decimals, so 1234.5 shows as
     * 1,234.50; the caller must flush.
     */
    public static void setTwoPoint(SpreadEasyInvoker invoker, int r, int c, int rc, int cc){
        invoker.setStyle(r, c,
                rc,
                cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.FORMAT.k(),  "#,##0.00"));
    }

    /**
     * Queues a thin #CCCCCC border over the whole used area from (0,0); the colour and style are
     * one-element lists; the caller must flush.
     */
    public static void setSpreadBorder(SpreadEasyInvoker invoker, AnalysisSheet sheet) {
        Map<String, Object> style = new HashMap<String, Object>(16);
        List<Object> borderColor = new ArrayList<Object>(10);
        borderColor.add("#CCCCCC");
        List<Object> borderStyle = new ArrayList<Object>(10);
        borderStyle.add("thin");
        Map<Object, Object> bl = new HashMap<Object, Object>(16);
        bl.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        bl.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), bl);
        invoker.setStyle(0, 0, sheet.getMaxRowHeaderSize(), sheet.getMaxColHeaderSize(), style);
    }

    /**
     * Writes the labels of both headers into the client and the sheet model in one batch; nothing
     * is sent if either header has no objects.
     */
    public static void setRowColHeaderValue(AnalysisSheet sheet, RangeWindow rangeWindow, String showType, IClientViewProxy view, String spreadKey, boolean isRelation) {
        Header rowHeader = sheet.getRowHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        Header colHeader = sheet.getColHeader();
        List<String> colDimNums = colHeader.getDimNums();
        int colDimSize = colDimNums.size();

        if(rowHeader.getObjects().isEmpty() || colHeader.getObjects().isEmpty()) return;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);

        // Without a window the walk runs to the last header object; with one it stops at the
        // window's bottom row and right column.
        int endRow = rangeWindow != null ? rangeWindow.getBottomRow() : rowHeader.getObjects().size() - 1;
        int endCol = rangeWindow != null ? rangeWindow.getRightCol() : colHeader.getObjects().size() - 1;
        // Row-header labels are written from row colDimSize on, below the column header band, and
        // column-header labels from column rowDimSize on, right of the row header band.
        setRowOrColHeaderValue(invoker, sheet, colDimSize, endRow, showType, true, isRelation);
        setRowOrColHeaderValue(invoker, sheet, rowDimSize, endCol, showType, false, isRelation);
        invoker.startToInvoke();
    }

    /**
     * Converts the display-type number to FloatMemberDisplayEnum and starts the cross-axis offset
     * at 0.
     */
    public static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, AnalysisSheet sheet, int start, int end, String showType, boolean isRow, boolean isRelation) {
        setRowOrColHeaderValue(invoker, sheet, start, end, FloatMemberDisplayEnum.getEnumByNumber(showType),isRow, 0, isRelation);
    }

    private static void setRowOrColHeaderValue(SpreadEasyInvoker invoker, AnalysisSheet sheet, int start, int end, FloatMemberDisplayEnum typeEnum,
                                               boolean isRow, int index, boolean isRelation) {
        //sheet更新完成后，立刻更新数据到spread上
        Header header = sheet.getHeader(isRow);
        // Each header object yields one label per dimension: a row header writes cell (object
        // index, i + index) and a column header writes cell (i + index, object index). With a null
        // invoker only the sheet model is updated.
        List<String> dimNums = header.getDimNums();
        header.iteratorObjects(start, end, e -> {
            for(int i = 0; i < dimNums.size();i++){
                String fieldNumber = dimNums.get(i);
                Object showValue = null;
                if(isRelation){
                    showValue = RelationHeadVoHelper.getShowValue(e,  typeEnum, fieldNumber);
                }else {
                    showValue = MutilHeadVoHelper.getShowValue(e,  typeEnum, fieldNumber);
                }
                int otherIndex = (i + index);
                if(invoker != null){
                    invoker.updataValue(isRow? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex(), showValue);
                }
                // The third argument tells getCell whether a value is present; a null cell is
                // skipped, so the client may then hold a label the model lacks.
                Cell cell = sheet.getCell(isRow? e.getIndex() : otherIndex, isRow ? otherIndex : e.getIndex(), showValue != null);
                if(cell != null){
                    cell.setValue(showValue);
                    cell.setChangeVal(false);
                }
            }
        });
    }

    /**
     * 获取金额单位
     * @param sheet
     * @return
     */
    public static int getAmountUnit(ISheet sheet) {
        // The unit is stored lazily: the first read on a sheet with no "dataunit" entry stores 0
        // and returns it; a stored value must be an Integer or the cast fails.
        if (sheet.getUserObject("dataunit") == null) {
            //默认一：如果没有设置过金额单位，则设置成默认值元
            sheet.putUserObject("dataunit", 0);
            return 0;

        }
        return (Integer) sheet.getUserObject("dataunit");
    }

    public static void updateAmountUnit(ISheet sheet, int unit){
        // Overwrites the stored unit only; no cell values are converted here.
        sheet.putUserObject("dataunit", unit);
    }

    public static Object getValByAmountUnit(AmountUnitEnum unitEnum, Object value) {
        // Scales by dividing by 10 to the power of the unit code, e.g. code 4 turns 123456 into
        // 12.3456. Division by a power of ten always ends, so divide needs no rounding mode.
        if (value == null || AmountUnitEnum.YUAN == unitEnum) {
            return value;
        }
        // Any value objToBigDecimal cannot turn into a number lands in the catch and is returned
        // unchanged.
        try {
            return SpreadDataModelUtil.objToBigDecimal(value)
                    .divide(BigDecimal.TEN.pow(unitEnum.getCode()));
        } catch (Exception e) {
            //无法转为数字，则直接显示原始值
            return value;
        }
    }

    public static void changeDataUnit(IFormView view, int newUnit, AnalysisSheet sheet, boolean isRefresh, SpreadEasyInvoker invoker) {
        // The early return happens only when the unit is unchanged and isRefresh is true; with
        // isRefresh false the values are scaled and sent again even for the same unit.
        if (newUnit == getAmountUnit(sheet) && isRefresh) {
            return;
        }
        // The new unit is stored before scaling. The loop below sends only scaled values to the
        // client and never writes them back to the cells, so each change scales from the model's
        // raw values and repeated changes do not compound.
        updateAmountUnit(sheet, newUnit);
        AmountUnitEnum unitEnum = AmountUnitEnum.getAmountUnitEnum(newUnit);
        invoker.setBatch(true);
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // Locks the data area: rows from colDimSize, columns from rowDimSize, sized to the rest of
        // the used area.
        invoker.lockCell(colDimSize, rowDimSize,  sheet.getMaxRowHeaderSize() - colDimSize, sheet.getMaxColHeaderSize() - rowDimSize);
        changeDataUnitDisplay(view, unitEnum);
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowHeaderSize(), rowDimSize, sheet.getMaxColHeaderSize(), cell -> {
            // Cells carrying an "isDecimal" user object are never scaled; a null scaled value is
            // not sent, so the client keeps what it showed.
            Object isdecimal = cell.getUserObject("isDecimal");
            if(isdecimal == null) {
                Object val = getValByAmountUnit(unitEnum, cell.getValue());
                if(val != null){
                    invoker.updataValue(cell.getRow(), cell.getCol(), val);
                }
            }
        });
        invoker.startToInvoke();

    }

    public static void changeDataUnitDisplay(IFormView view, AmountUnitEnum unitEnum) {
        changeBtnDisplay(view, "btn_dataunit", unitEnum.getName());
    }

    public static void changeBtnDisplay(IFormView view, String btnNum, String btnName) {
        // The button text is a per-language map keyed by the current language tag with '-' turned
        // into '_', e.g. "zh-CN" becomes "zh_CN"; with a null view nothing is sent.
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        language.put(Lang.get().getLangTag().replace("-", "_"), btnName);
        parm.put("text", language);
        if(view != null) {
            view.updateControlMetadata(btnNum, parm);
        }
    }

    /**
     * Queues a TI value of ti on the given block; the caller must flush.
     */
    public static void setIndent(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, int ti){
        Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.TI.k(),  ti);
        invoker.setStyle(r, c,
                rc, cc, styleMap);
    }

    /**
     * Child rows are indented two more than their parent: with the member at row r and dimension
     * column c at ti 2, rows r+1..r+count get ti 4 in the model and in column c on the client.
     * getMember must return a member for row r, or getTi throws.
     */
    public static void setIndentForExpandRowOrCol(SpreadEasyInvoker invoker, AnalysisSheet sheet, int r, int c, int count) {
        Header rowHeader = sheet.getRowHeader();
        List<String> dimNums = rowHeader.getDimNums();
        HeadObject headObject = rowHeader.get(r, true);
        String dimNum = dimNums.get(c);
        MutilHeadVo map = MutilHeadVoHelper.getMember(headObject, dimNum, true);
        int ti = map.getTi();
        rowHeader.iteratorObjects(r + 1, (r + count), e-> MutilHeadVoHelper.getMember(e, dimNum, true ).setTi(ti + 2));

        setIndent(invoker, r + 1, c, count, 1, (ti + 2));
    }

    /**
     * Background colour and DIRECTIONALIGN 1 are always set; HORIZONTALALIGN 1 is added only when
     * isCenter is true; the caller must flush.
     */
    public static void setCellBackColor(SpreadEasyInvoker invoker, int r, int c, int rc, int cc, String color, boolean isCenter){
        Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),   color);
        if(isCenter){
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),   1);
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),   1);
        invoker.setStyle(r, c,
                rc, cc, styleMap);
    }

    /**
     * Uses "+  " as the open sign, "-  " as the fold sign and a jump of 1, so removal starts at
     * the row or column right after the member.
     */
    public static int packUpRowOrCol(SpreadEasyInvoker invoker, MutilHeadVo memMap, int r, int c, AnalysisSheet sheet, boolean isH){
        return packUpRowOrCol(invoker, memMap, r, c, sheet, isH, "+  ", "-  ", 1);
    }
    /**
     * 行折叠
     * @param invoker
     * @param r
     * @param c
     * @param sheet
     * @param isH true:行；false:列
     * @return
     */
    public static int packUpRowOrCol(SpreadEasyInvoker invoker, MutilHeadVo memMap, int r, int c, AnalysisSheet sheet, boolean isH, String openSign, String foldSign, int jumpCount){
        // A member with no open children is left as is and 0 is returned. Otherwise the open count
        // is reset before anything is removed, and the number removed is returned.
        if(memMap.getOpenCount() > 0){
            int openCount = memMap.getOpenCount();
            memMap.setOpenCount(0);
            if(openCount > 0){
                for(int i = 0; i < openCount; i++){
                    if(isH) {
                        // Each model delete is at the same index because the next child shifts
                        // into it; e.g. r = 5, jumpCount 1 and openCount 3 remove rows 6, 7 and 8.
                        // The client gets the same rows in one batch delete.
                        sheet.delRow(r + jumpCount);
                    } else{
                        sheet.delColumn(c + jumpCount);
                    }
                }
                // 删除已展开的行/列
                if(isH) {
                    invoker.batchDelRow(r + jumpCount, openCount);
                } else{
                    invoker.batchDelCol(c + jumpCount, openCount);
                }
            }
            // The label's fold sign is swapped for the open sign. Status becomes 1 when the open
            // sign is "+  " (ignoring case) and -1 otherwise; createGroupNode maps 1 to EXPEND and
            // other non-zero values to COLLAPSE.
            String newCellValue = memMap.getMsv().replace(foldSign, openSign);
            memMap.setMsv(newCellValue);
            //改变折叠状态
            if("+  ".equalsIgnoreCase(openSign)){
                memMap.setStatus(1);
            }else{
                memMap.setStatus(-1);
            }
            Cell cell = sheet.getCell(r, c);
            cell.setValue(newCellValue);
            cell.setChangeVal(false);

            // mergeCount is always 0 here, so the update goes to (r, c) itself.
            int mergeCount = 0;
            if(isH) {
                invoker.updataValue(r, c - mergeCount, newCellValue);
            } else{
                invoker.updataValue(r - mergeCount, c, newCellValue);
            }
            return openCount;
        }
        return 0;
    }


    /**
     * 插入空行,空列并向两端移动数据
     * @param view
     * @param totalSize  总的spaceCount
     * @param r 在末尾的时候建议传row-1，其他时候传真实的行即可
     * @param c 在末尾的时候建议传col-1，其他时候传真实的列即可
     * @param sheet
     * @param isH
     * @param flag
     */
    public static int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, int totalSize, int r,
                                          int c, AnalysisSheet sheet, boolean isH, boolean flag){
        //最后一行需要计算逻辑，在中间则不需要计算逻辑
        // 如果是行是最后一行且最后一行有数据园需要多一，因为多一行才能够插入且不碰到其它区域
        totalSize = flag ? totalSize : totalSize + 1;
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap<>(16);
        int index = isH ? r : c;
        // The client insert payload is {status: true, data: [{index: index + 1, count:
        // totalSize}]}, so the new lines start right after r (or c).
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        //根据方向插入空行/列
        boolean isNextRowEmpty = false;
        // If the next header object is missing or has no member map, r (or c) is treated as the
        // last line and the end-row routine keeps its data in place; otherwise plain inserts after
        // it suffice.
        HeadObject nextRow = header.get(index + 1, false);
        if(nextRow == null || nextRow.getAllMemberMap() == null){
            isNextRowEmpty = true;
        }
        if(isNextRowEmpty){
            //最后一行处理
            insertSpaceRowOrColForEndRow(sheet, header, isH, r, c, totalSize, index);
        }else{
            header.get(index, true);
            // Each insert at r + 1 (or c + 1) pushes the earlier blank ones down, giving totalSize
            // blank lines right after the current one.
            for(int j = 0; j < totalSize; j++){
                if(isH) {
                    sheet.insertRow(r + 1);
                } else{
                    sheet.insertColumn(c + 1);
                }
            }
        }
        map.put("data", rangeList);
        int size = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        // Rows are inserted on the client before the lock call; for columns the lock call is
        // queued first and the insert is sent directly, before the batch flush below.
        if(isH){
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
            // Locks the header cells of line r across all size dimension columns; for columns, the
            // size header rows of column c.
            invoker.lockCell(r, 0, 1,  size);
        }else{
            invoker.lockCell(0, c, size,1);
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        return totalSize;
    }

    /**
     * 插入空行,空列并向两端移动数据,并且是在最后一行插入的情况
     * 适用于行列头删除维度到最后一级才能用,因为如果不是最后一行用上面的逻辑是没问题的，
     *  但是最后一行插入数据时候会把下面的数据带着移动，所以需要特殊处理下
     * @param sheet
     * @param header
     * @param isH
     * @param r
     * @param c
     * @param totalSize
     * @param index
     */
    protected static void insertSpaceRowOrColForEndRow(AnalysisSheet sheet, Header header, boolean isH, int r, int c, int totalSize, int index) {
        // Keeps the cells of the current line: for rows the table's row list itself, for columns
        // one cell per table row (which may be null).
        List<Cell> current = new ArrayList<>(1);
        //先把之前的数据保存起来清空再复制
        if(isH){
            current = sheet.getTable().get(r);
        }else{
            for(int i = 0; i < sheet.getTable().size();i++){
                current.add(sheet.getCell(i, c, false));
            }
        }
        // The head object at index is kept so it can be put back after the inserts have moved it.
        HeadObject headObject = header.get(index, true);
        for(int j = 0; j < totalSize; j++){
            if(isH) {
                //这里r + 1不能这么写，因为后面下移了
                sheet.insertRow(r);
            } else{
                sheet.insertColumn(c);
            }
        }
        //先把原行列数据转移,最后一个行列数据转移
        header.getObjects().set(index, headObject);
        // The kept head goes back to index and the far end gets an empty HeadObject, so the header
        // reads original then blanks.
        header.getObjects().set(index + totalSize, new HeadObject());
        // The kept Cell objects have moved with their line to the far end, so copying them into
        // the new cells at r (or c) and then clearing them leaves the data in place and the blanks
        // after it; null cells are skipped.
        if(current.size() > 0){
            if(isH) {
                for(int i = 0; i < current.size(); i++){
                    Cell old = current.get(i);
                    Cell last = sheet.getCell(r,i,true);
                    if(old != null) {
                        last.setValue(old.getValue());
                        last.setUserObject(old.getUserObject());
                        //清空原单元格
                        old.setValue(null);
                        old.setUserObject(null);
                    }
                }
            } else{
                for(int i = 0; i < current.size(); i++){
                    Cell old = current.get(i);
                    Cell last = sheet.getCell(i, c, true);
                    if(old != null) {
                        last.setValue(old.getValue());
                        last.setUserObject(old.getUserObject());
                        //清空原单元格
                        old.setValue(null);
                        old.setUserObject(null);
                    }
                }
            }
        }
    }

    /**
     * end is exclusive: start 2 and end 5 set rows 2, 3 and 4.
     */
    public static void setRowsHeight(SpreadEasyInvoker invoker, int start, int end, int height) {
        List<Integer> rowIndexs = new ArrayList<Integer>(16);
        for(int i = start; i < end; i++){
            rowIndexs.add(i);
        }
        invoker.setRowsHeight(rowIndexs, height);
    }

    /**
     * The first rowDimSize columns, the row header band, get width 200, and the remaining columns
     * up to maxColHeaderSize (exclusive) get 150.
     */
    public static void setColumnWidth(SpreadEasyInvoker invoker, AnalysisSheet sheet, int rowDimSize) {
        List<Integer> colIndexs = new ArrayList<Integer>(16);
        for(int i = 0; i < rowDimSize; i++){
            colIndexs.add(i);
        }
        invoker.setColumnsWidth(colIndexs, 200);

        int size = sheet.getMaxColHeaderSize();
        List<Integer> colIndexs2 = new ArrayList<Integer>(16);
        for(int i = rowDimSize; i < size; i++){
            colIndexs2.add(i);
        }
        invoker.setColumnsWidth(colIndexs2, 150);
    }

    public static void setColColumnWidthByCol(SpreadEasyInvoker invoker, AnalysisSheet sheet, int colIndex) {

        // Every column from colIndex up to maxColHeaderSize (exclusive) gets width 150; a colIndex
        // at or past that bound leaves an empty list.
        int size = sheet.getMaxColHeaderSize();
        List<Integer> colIndexs2 = new ArrayList<Integer>(16);
        for(int i = colIndex; i < size; i++){
            colIndexs2.add(i);
        }
        invoker.setColumnsWidth(colIndexs2, 150);
    }

    public static void lockTableHead( SpreadEasyInvoker invoker,int r, int c, int rc, int cc){
        invoker.lockCell(r, c,
                rc,
                cc);
    }

    /**
     * Two header blocks are styled: the top band of colDimSize rows across all used columns, and
     * the left band of rowDimSize columns below it. Both get DIRECTIONALIGN 1 and WW true, plus a
     * gray background only when setColor is true.
     */
    public static void setTableHeadStyle(SpreadEasyInvoker invoker, AnalysisSheet sheet, boolean setColor) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        Map<String, Object> styleMap = new HashMap<String, Object>(16);
        if(setColor) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),  1);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(),  true);
        invoker.setStyle( 0, 0,
                colDimSize,  sheet.getMaxColHeaderSize(), styleMap);

        invoker.setStyle(colDimSize, 0,
                sheet.getMaxRowHeaderSize() - colDimSize, rowDimSize, styleMap);
    }

    /**
     * Same header style on one explicit block, with the gray background always on; the caller must
     * flush.
     */
    public static void setTableHeadStyle(SpreadEasyInvoker invoker, int r, int c, int rc, int cc) {
        Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),  1);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(),  true);
        invoker.setStyle( r, c,
                rc,  cc, styleMap);
    }

    public static void setDataCellLockStatus(SpreadEasyInvoker invoker, AnalysisSheet sheet) {
        // 锁定数据区的区域
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // Locks the data area and flushes straight away, so anything already queued on this
        // invoker is sent with it.
        invoker.lockCell(colDimSize, rowDimSize,  sheet.getMaxRowHeaderSize() - colDimSize, sheet.getMaxColHeaderSize() - rowDimSize);
        invoker.startToInvoke();
    }

    /**
     * Fills the caller's sets with every candidate row and column, then removes those that must
     * stay visible. The sets are added to, never cleared first.
     */
    public static void collectNoDataRowOrCol(AnalysisSheet sheet, RangeModel dataRange, Set<Integer> hideRow,
                                             Set<Integer> hideCol, Predicate<Cell> predicate, boolean isVisible) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        //两行
        List<Integer> headRows = new ArrayList<Integer>(16);
        //两列
        List<Integer> headCols = new ArrayList<Integer>(16);
        int fromRow, endRow;
        int fromCol, endCol;
        Predicate<Cell> rangePredicate;
        // With a data range the whole sheet is scanned, but cells in the two header areas from
        // getHeaderRangeModel are ignored. The header rows are the two rows above Y_start and the
        // header columns are the rowDimSize columns left of X_start; these are never put in the
        // hide sets. Example: X_start 3, Y_start 4, three row dims give rows 2, 3 and columns 0,
        // 1, 2.
        if(dataRange != null){
            fromRow = 0;
            endRow = sheet.getMaxRowCount() - 1;
            fromCol = 0;
            endCol = sheet.getMaxColumnCount() - 1;
            List<RangeModel> rangeModels = SpreadStyleHelper.getHeaderRangeModel(sheet, dataRange);
            rangePredicate = cell -> !rangeModels.stream().anyMatch(r -> r.checkIsInArea(cell));
            headRows.add(dataRange.getY_start() - 2);
            headRows.add(dataRange.getY_start() - 1);
            int rowDimSize = sheet.getRowHeader().getDimNums().size();
            for(int i = dataRange.getX_start() - rowDimSize; i < dataRange.getX_start();i++){
                headCols.add(i);
            }
        }else{
            // Without a data range only the data area is scanned, right of the row header band and
            // below the column header band.
            fromRow = colHeader.getDimNums().size();
            endRow = sheet.getMaxRowHeaderSize() - 1;
            fromCol = rowHeader.getDimNums().size();
            endCol = sheet.getMaxColHeaderSize() - 1;
            rangePredicate = cell -> true;
        }

        for(int i = fromRow; i <= endRow; i++){
            hideRow.add(i);
        }
        headRows.forEach(hideRow::remove);

        for(int j = fromCol; j <= endCol; j++){
            hideCol.add(j);
        }
        headCols.forEach(hideCol::remove);
        // With isVisible true no cell is checked, so every candidate stays in the sets.
        if(!isVisible){
            // Any cell outside the header areas that matches the predicate keeps its row and
            // column visible; the scan stops early once both sets are empty.
            sheet.iteratorRangeByPredicateBreak(fromRow, endRow, fromCol, endCol, cell -> {
                if(rangePredicate.test(cell) && predicate.test(cell)) {
                    hideRow.remove(cell.getRow());
                    hideCol.remove(cell.getCol());
                }
                return hideRow.isEmpty() && hideCol.isEmpty();
            });
        }
    }

    public static List<RangeModel> getHeaderRangeModel(AnalysisSheet sheet, RangeModel rangeModel) {
        // Y is the row axis and X the column axis. The column header is taken as the two rows
        // above Y_start: the row-header area spans the dimension columns left of X_start from
        // Y_start - 2 to Y_end, and the column-header area spans X_start..X_end over those two
        // rows. A null range gives an empty list.
        List<RangeModel> rangeModels = new ArrayList<>(16);
        if(rangeModel != null){
            List<String> dimNums = sheet.getRowHeader().getDimNums();
            //行头区域
            rangeModels.add(new RangeModel(rangeModel.getX_start() - dimNums.size(), rangeModel.getX_start() - 1,
                    rangeModel.getY_start() - 2,
                    rangeModel.getY_end()));
            //列头区域
            rangeModels.add(new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(),
                    rangeModel.getY_start() - 2,
                    rangeModel.getY_start() - 1));
        }
        return rangeModels;
    }

    public static void cutSheetCell(IClientViewProxy view, String spreadKey, AnalysisSheet sheet) {
        //切割sheet，把空格去掉
        int maxRowCount = sheet.getMaxRowHeaderSize() + 10;
        int maxColumnCount = sheet.getMaxColHeaderSize() + 5;
        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(view, spreadKey);
        easyInvoker.batchDelCol(maxColumnCount, 200);
        easyInvoker.batchDelRow(maxRowCount, 10000);
    }

    public static String getInitSpreadJson(int maxRowCount, int maxColCount) {
        // Counts only grow: each has a floor of 10000 rows and 200 columns, and larger counts get
        // the margins added, e.g. 12000 rows becomes 12010 while 500 becomes 10000; exactly 10000
        // stays 10000.
        maxRowCount = maxRowCount > 10000 ? maxRowCount + 10 : 10000;
        maxColCount = maxColCount > 200 ? maxColCount + 5 : 200;

        // Builds a one-sheet workbook JSON whose sheet key and name are the literal text "null",
        // with the row and column counts written as quoted strings and an empty data table.
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"" + maxRowCount + "\",\"columnCount\":\"" + maxColCount + "\",\"data\": {\"dataTable\": {}}}}}";
    }

    public static void setMoreCellStyle(SpreadEasyInvoker invoker, int rowOffset, List<Point> moreCellPoints) {
        // A point's y is a row relative to rowOffset and x is an absolute column; each point gets
        // a blue fore colour and one flush follows. A null or empty list returns without flushing.
        if(moreCellPoints == null || moreCellPoints.size() == 0) return;
        for(Point moreCellPoint: moreCellPoints){
            Map<String, Object> style = new HashMap<String, Object>(16);
            style.put( SpreadProperties.SetCellStyleMethod.FORECOLOR.k(),  "#5582F3");
            invoker.setStyle(rowOffset + moreCellPoint.y, moreCellPoint.x, 1, 1, style);
        }
        invoker.startToInvoke();
    }

    public static void setNormalCellStyle(SpreadEasyInvoker invoker, int rowOffset, List<Point> moreCellPoints) {
        // Undoes setMoreCellStyle for the same points by setting the fore colour back to black,
        // then flushes.
        if(moreCellPoints == null || moreCellPoints.size() == 0) return;
        for(Point moreCellPoint: moreCellPoints){
            Map<String, Object> style = new HashMap<String, Object>(16);
            style.put( SpreadProperties.SetCellStyleMethod.FORECOLOR.k(),  "#000000");
            invoker.setStyle(rowOffset + moreCellPoint.y, moreCellPoint.x, 1, 1, style);
        }
        invoker.startToInvoke();
    }

    public static void setNormalCellStyle(SpreadEasyInvoker invoker,int r, int c, int rc, int cc){
        // Sets a black fore colour on the whole block and flushes at once.
        Map<String, Object> style = new HashMap<String, Object>(16);
        style.put( SpreadProperties.SetCellStyleMethod.FORECOLOR.k(),  "#000000");
        invoker.setStyle(r, c, rc, cc, style);
        invoker.startToInvoke();
    }

    /**
     * 设置行、列节点
     *
     * @param clientViewProxy
     * @param spreadKey
     * @param sheet
     * @param isRow
     * @param start           开始的位置
     * @param end             结束的位置
     */
    public static void setGroupColNodes(IClientViewProxy clientViewProxy, String spreadKey, AnalysisSheet sheet, boolean isRow, int start, int end) {
        // Builds one node per header object and dimension between start and end: row headers place
        // it at (object index, i), column headers at (i, object index). Members createGroupNode
        // rejects are dropped, and all nodes go to the client in a single call.
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        List<CellGroupNodeInfo> cellGroupNodeInfos = new ArrayList<CellGroupNodeInfo>((end - start + 1) * (dimNums.size() + 1));
        header.iteratorObjects(start, end, e -> {
            for (int i = 0; i < dimNums.size(); i++) {
                String fieldNumber = dimNums.get(i);
                IHeadVo headVo = e.getSingleDimMember(fieldNumber);
                CellGroupNodeInfo groupNodeInfo = createGroupNode(headVo, isRow, isRow ? e.getIndex() : i, isRow ? i : e.getIndex());
                if (groupNodeInfo != null)
                    cellGroupNodeInfos.add(groupNodeInfo);
            }
        });
        setGroupColNode(clientViewProxy, spreadKey, cellGroupNodeInfos);
    }

    public static void setGroupColNodes(IClientViewProxy clientViewProxy, String spreadKey, AnalysisSheet sheet, boolean isRow, int start, int end, String fieldNumber) {
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        // Only the one dimension named by fieldNumber is marked; if the header does not contain it
        // the method returns before anything is sent.
        List<CellGroupNodeInfo> cellGroupNodeInfos = new ArrayList<CellGroupNodeInfo>((end - start + 1) * (dimNums.size() + 1));
        int index = dimNums.indexOf(fieldNumber);
        if (index < 0) return;
        header.iteratorObjects(start, end, e -> {
            IHeadVo headVo = e.getSingleDimMember(fieldNumber);
            CellGroupNodeInfo groupNodeInfo = createGroupNode(headVo, isRow, isRow ? e.getIndex() : index, isRow ? index : e.getIndex());
            if (groupNodeInfo != null)
                cellGroupNodeInfos.add(groupNodeInfo);
        });
        setGroupColNode(clientViewProxy, spreadKey, cellGroupNodeInfos);
    }

    protected static CellGroupNodeInfo createGroupNode(IHeadVo headVo, boolean isRow, int rowIndex, int colIndex) {
        // Only a RelationHeadVo whose dimension member exists and has a non-empty number yields a
        // node; any other value gives null.
        if (headVo instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo = (RelationHeadVo) headVo;
            if (relationHeadVo.getDimMember() != null) {
                MutilHeadVo mutilHeadVo = relationHeadVo.getDimMember();
                if (!StringUtils.isEmpty(mutilHeadVo.getNumber())) {
                    GroupNodeTypeEnum groupNodeTypeEnum = GroupNodeTypeEnum.NONE;
                    boolean isVertical = false;
                    int spaceRight = 0;
                    // Row-header nodes take the member's ti as vAlign so the marker follows the
                    // indent; column-header nodes use 0.
                    int vAlign = isRow ? mutilHeadVo.getTi() : 0;
                    int radix = 5;
                    // Status 1 gives EXPEND with radix 0; status 0 gives NONE with spaceRight 19;
                    // any other status gives COLLAPSE. Radix stays 5 unless the status is 1.
                    if (mutilHeadVo.getStatus() == 1) {
                        groupNodeTypeEnum = GroupNodeTypeEnum.EXPEND;
                        spaceRight = 0;
                        radix = 0;
                    } else if (mutilHeadVo.getStatus() == 0) {
                        groupNodeTypeEnum = GroupNodeTypeEnum.NONE;
                        spaceRight = 19;
                    } else {
                        groupNodeTypeEnum = GroupNodeTypeEnum.COLLAPSE;
                        spaceRight = 0;
                    }

                    return new CellGroupNodeInfo(rowIndex, colIndex, groupNodeTypeEnum.getIndex(), 0, vAlign, radix, spaceRight, isVertical);
                }
            }
        }
        return null;
    }

    protected static void setGroupColNode(IClientViewProxy clientViewProxy, String spreadKey, List<CellGroupNodeInfo> cellGroupNodeInfos) {
        // An empty list sends nothing; otherwise each non-null node becomes its value map and the
        // whole list goes as the single argument of the control's "setGroupColNode" method.
        if (cellGroupNodeInfos.size() > 0) {
            List<Map<String, Object>> parameters = new LinkedList<Map<String, Object>>();
            for (CellGroupNodeInfo info : cellGroupNodeInfos) {
                if (info != null)
                    parameters.add(info.toValueMap());
            }
            clientViewProxy.invokeControlMethod(spreadKey, "setGroupColNode", new Object[]{parameters});
        }
    }


}

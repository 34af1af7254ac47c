/*
 * Computes cell windows and enforces the cell limit for analysis sheets. The two window methods
 * build a RangeWindow (top row, bottom row, left column, right column) from the sheet's header
 * dimension counts and max header sizes. The expand variant moves one axis of that window onto
 * newly inserted rows or columns. Each check method works out a cell count from different inputs:
 * current sheet size plus insertions, products of member lists, or row and column counts given
 * directly. It then passes that count to checkMaxCellSize, which throws a KDBizException once the
 * configured limit is passed.
 */
package kd.epm.emr.business.adanalytics.spreadv2.base;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.analysis.AnalysisParamHelper;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.spread.sheet.Header;

/**
 * description: 表格Sheet相关工具类
 **/
public class TableSheetHelper {
    /**
     * Shared logger for the size-check diagnostics below.
     */
    private static final Log log = LogFactory.getLog(TableSheetHelper.class);

    /**
     * 创建RangeWindow
     *
     * @param sheet
     * @return
     */
    public static RangeWindow createRangeWindow(AnalysisSheet sheet) {
        // A null sheet yields the shared empty window instead of failing.
        if (sheet == null) {
            return RangeWindow.EMPTYWINDOW;
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        // 获取行列个数
        int rowDimSize = rowHeader.getDimNums().size();
        // The top row index equals the number of column dimensions and the left column index
        // equals the number of row dimensions. The bottom and right edges are the max header sizes
        // minus one. For example, 2 column dims and 3 row dims give top 2 and left 3.
        int colDimSize = colHeader.getDimNums().size();
        // 行头列数-1 = 最后一个列头索引
        // 列头的总行数 = 最后一个行索引
        return new RangeWindow(colDimSize, sheet.getMaxRowHeaderSize() - 1,rowDimSize, sheet.getMaxColHeaderSize() - 1);

    }

    /**
     * 创建RangeWindow
     *
     * @param sheet
     * @return
     */
    public static RangeWindow createRangeWindowForExpand(AnalysisSheet sheet, int r, int c, boolean isRow, int addRows, RangeWindow last) {
        // Same null handling as createRangeWindow.
        if (sheet == null) {
            return RangeWindow.EMPTYWINDOW;
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        // 获取行列个数
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        // 行头列数-1 = 最后一个列头索引
        // 列头的总行数 = 最后一个行索引
        // 理论上是最后和最小做交集，获取最新插入的。
        int topRow = colDimSize;
        // These defaults match createRangeWindow. The branches below override only the expanded
        // axis, so the other axis keeps the full-sheet bounds.
        int bottomRow = sheet.getMaxRowHeaderSize() - 1;
        int leftCol = rowDimSize;
        int rightCol = sheet.getMaxColHeaderSize() - 1;
        // 如果是第一个,需要在当前点击位置的基础上添加求得
        if (last == null) {
            // 行
            if (isRow) {
                // First insertion: the block starts just after the clicked row. For example, r=5
                // and addRows=3 give rows 6..8.
                topRow = r + 1;
                bottomRow = topRow + addRows - 1;
            } else {
                // 列
                leftCol = c + 1;
                // For example, c=4 and addRows=2 give columns 5..6.
                rightCol = leftCol + addRows - 1;
            }
        } else {
            if (isRow) {
                // Later insertions keep the previous start and extend the previous end by addRows,
                // so consecutive expansions grow one block. For example, last rows 6..8 plus 2
                // gives 6..10.
                topRow = last.topRow;
                bottomRow = last.bottomRow + addRows;
            } else {
                leftCol = last.leftCol;
                rightCol = last.rightCol + addRows;
            }

        }
        return new RangeWindow(topRow, bottomRow, leftCol, rightCol);
    }

    /**
     * 检查最大单元格
     *
     * @param size
     */
    public static void checkMaxCellSize(int size) {
        // Negative sizes are rejected too, which also catches an int product in the callers that
        // overflowed into a negative value.
        if (size > AnalysisParamHelper.getSheetMaxCellSize() || size < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("本次查询超过了最大单元格数量（%s）限制，请重新选择行列维成员。",
                    "AdanalyticsSpread_104", "epm-emr-business", new Object[0]), ReportParmProvider.getEMR001VO().getMaxCellSize()));
        }
    }

    /**
     * 检查最大单元格 已有单元格数加插入数
     * @param sheet
     * @param insertSize 并列插入的单元格数据量
     */
    public static void checkMaxCellSizeByInsertSize(AnalysisSheet sheet, int insertSize) {
        // Without a sheet, only the inserted count is checked.
        int sheetSize = 0;
        if (sheet != null) {
            // The current size is the full rectangle of max columns times max rows. For example,
            // 20 x 50 = 1000, so inserting 200 checks 1200.
            sheetSize = sheet.getMaxColumnCount() * sheet.getMaxRowCount();
            log.info("emr JXFX checkMaxCellSizeByInsertSize sheetSize:" + sheetSize + "  sheet.getMaxColumnCount() :" + sheet.getMaxColumnCount() + " sheet.getMaxRowCount():" + sheet.getMaxRowCount());
        }
        int size = sheetSize + insertSize;
        log.info("emr JXFX checkMaxCellSizeBySingleMembers size:" + size + " insertSize:" + insertSize);
        checkMaxCellSize(size);
    }

    /**
     * Checks three limits in order: row count, column count, then their product. The row count is
     * the product of the sizes of each non-empty list in rowMembers, plus the number of column
     * dimensions; columns use colMembers plus the number of row dimensions. For example, row lists
     * of 3 and 4 with 2 column dims give 14, and one column list of 5 with 1 row dim gives 6, so
     * the total is 84. Null or empty lists are skipped instead of zeroing the product.
     */
    public static void checkMaxCellSizeByCellMember(TableRunningParam tableRunningParam, List<List<CellMember>> rowMembers, List<List<CellMember>> colMembers) {

        List<String> sizeStr = new ArrayList<>(rowMembers.size());
        // 行
        int rowSize = 1;
        for (List<CellMember> nodeList : rowMembers) {
            if (nodeList == null || nodeList.size() <= 0) {
                continue;
            }
            rowSize = rowSize * nodeList.size();
            sizeStr.add("COL:" + nodeList.size());
        }
        rowSize = rowSize + tableRunningParam.getColDims().size();
        // Each axis is checked alone first, so one oversized axis fails before the product is
        // formed.
        checkMaxCellSize(rowSize);
        int colSize = 1;
        for (List<CellMember> nodeList : colMembers) {
            if (nodeList == null || nodeList.size() <= 0) {
                continue;
            }
            colSize = colSize * nodeList.size();
            sizeStr.add("Row:" + nodeList.size());
        }
        colSize = colSize + tableRunningParam.getRowDims().size();
        checkMaxCellSize(colSize);
        log.info("emr JXFX checkMaxCellSizeByCellMember TotalSize:" + rowSize * colSize + " detail:" + JSON.toJSONString(sizeStr));
        checkMaxCellSize(rowSize * colSize);
    }

    /**
     * 检查最大单元格 行、列会做相乘操作
     * @param tableRunningParam
     * @param rowSize
     * @param colSize
     */
    public static void checkMaxCellSizeBySingleMembers(TableRunningParam tableRunningParam, int rowSize, int colSize) {
        // Same formula as the member-based check but with counts given directly, and only the
        // product is checked. For example, rowSize 10, 2 column dims, colSize 4 and 1 row dim give
        // 12 * 5 = 60.
        int size = (rowSize + tableRunningParam.getColDims().size()) * (colSize + tableRunningParam.getRowDims().size());
        log.info("emr JXFX checkMaxCellSizeBySingleMembers size:" + size + " rowSize:" + rowSize + " ColDims:" + tableRunningParam.getColDims().size() + " colSize:" + colSize + " RowDims:" + tableRunningParam.getRowDims().size());
        checkMaxCellSize(size);
    }
}

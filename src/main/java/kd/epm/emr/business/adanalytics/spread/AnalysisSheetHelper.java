/*
 * Works out cell windows for an analysis sheet and stops queries that would exceed the configured
 * maximum cell count. createRangeWindow covers the whole data area, and createRangeWindowForExpand
 * covers only the rows or columns added by an expansion. The check methods estimate a cell count
 * from member counts, header dimensions and the current sheet size. Each check ends in
 * checkMaxCellSize, which throws a business exception when the count is over the limit or
 * negative.
 */
package kd.epm.emr.business.adanalytics.spread;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * 即席表辅助类
 */
public class AnalysisSheetHelper {
    private static final Log log = LogFactory.getLog(AnalysisSheetHelper.class);

    /**
     * 获取range窗口
     *
     * @param sheet
     * @return
     */
    public static RangeWindow createRangeWindow(AnalysisSheet sheet) {

        if (sheet == null) {
            return RangeWindow.EMPTYWINDOW;
        }


        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        // The window skips the first colDimSize rows and rowDimSize columns and ends at the last
        // header index; arguments run top, bottom, left, right. Example: 2 column dims, 3 row
        // dims, maxRowHeaderSize 10, maxColHeaderSize 8 give rows 2..9 and columns 3..7.
        return new RangeWindow(colDimSize, sheet.getMaxRowHeaderSize() - 1, rowDimSize, sheet.getMaxColHeaderSize() - 1);

    }

    public static RangeWindow createRangeWindowForExpand(AnalysisSheet sheet, int r, int c, boolean isRow, int addRows, RangeWindow last) {

        if (sheet == null) {
            return RangeWindow.EMPTYWINDOW;
        }


        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        // Starts as the full data window; only the expanded axis is overwritten below, so the
        // other axis keeps its full span.
        int topRow = colDimSize;
        int bottomRow = sheet.getMaxRowHeaderSize() - 1;

        int leftCol = rowDimSize;
        int rightCol = sheet.getMaxColHeaderSize() - 1;

        if (last == null) {
            // First expansion: the new block begins just after the clicked row r or column c.
            // Example: r=4, addRows=3 gives rows 5..7.
            if (isRow) {
                topRow = r + 1;
                bottomRow = topRow + addRows - 1;
            } else {
                leftCol = c + 1;
                rightCol = leftCol + addRows - 1;
            }
        } else {
            // Later expansions ignore r and c, keep the previous start and push the end out by
            // addRows. Example: last rows 5..7 plus 2 gives rows 5..9.
            if (isRow) {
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
     * 判断最大单元格不能超过指定数量
     *
     * @param size
     */
    protected static void checkMaxCellSize(int size) {
        //CellSize上限
		if (size > ReportParmProvider.getEMR001VO().getMaxCellSize() || size < 0) {
			// A negative size is rejected too, so a product that wrapped negative through int
			// overflow in a caller also fails here.
			throw new KDBizException(String.format(ResManager.loadKDString(
                    "本次查询超过了最大单元格数量（%s）限制，请重新选择行列维成员。",
                    "AdanalyticsSpread_104", "epm-emr-business"),ReportParmProvider.getEMR001VO().getMaxCellSize()));
		}
    }

    /**
     * 判断行或列维成员单选，最大单元格不能超过指定数量
     *
     * @param service
     * @param rowSize
     * @param colSize
     */
    public static void checkMaxCellSizeBySingleMembers(MemberAnalysisService service, int rowSize, int colSize) {
        int size = 0;
        // In relation mode the measure takes one extra row when it sits in columns, or one extra
        // column otherwise. Example: rowSize 10, 2 column dims, measure in columns, colSize 5, 1
        // row dim gives (10+2+1)*(5+1+0)=78; without relation mode it would be (10+2)*(5+1)=72.
        if(service.isRelation()){
            size = (rowSize + service.getColDims().size() + (service.measureInCol() ? 1 : 0))
                    * (colSize + service.getRowDims().size() + (service.measureInCol() ? 0 : 1));
        }else {
            size = (rowSize + service.getColDims().size())* (colSize + service.getRowDims().size());
        }
        log.info("emr JXFX checkMaxCellSizeBySingleMembers size:"+size +" rowSize:"+rowSize+ " ColDims:"+service.getColDims().size()+" colSize:"+colSize+" RowDims:"+service.getRowDims().size());

        checkMaxCellSize(size);
    }

    /**
     * 判断指定插入维度成员数量，最大单元格不能超过指定数量
     *
     * @param sheet
     * @param insertSize
     */
    public static void checkMaxCellSizeByInsertSize(AnalysisSheet sheet, int insertSize) {
        int sheetSize = 0;
        // A null sheet counts as zero existing cells, so only insertSize is checked.
        if (sheet != null) {
        	sheetSize = sheet.getMaxColumnCount() * sheet.getMaxRowCount();
        	log.info("emr JXFX checkMaxCellSizeByInsertSize sheetSize:"+sheetSize +"  sheet.getMaxColumnCount() :"+sheet.getMaxColumnCount()+" sheet.getMaxRowCount():"+sheet.getMaxRowCount());
        }
        final int size = sheetSize + insertSize;
        log.info("emr JXFX checkMaxCellSizeBySingleMembers size:"+size +" insertSize:"+insertSize);
        checkMaxCellSize(size);
    }

    /**
     * 判断成员多选，最大单元格不能超过指定数量
     *
     * @param service
     * @param rowMembers
     * @param colMembers
     */
    public static void checkMaxCellSizeByMemberBean(MemberAnalysisService service, List<MemberBean>[] rowMembers,
                                                    List<MemberBean>[] colMembers) {
        // Multiplies the sizes of the non-empty dimension lists; null or empty lists are skipped
        // rather than zeroing the product. Example: lists of 3 and 4 plus one empty list give 12,
        // then 2 column dims give 14. Each axis is checked on its own before their product.
        int rowSize = 1;
        for (List<MemberBean> nodeList : rowMembers) {
            if (null != nodeList && nodeList.size() > 0) {
                rowSize *= nodeList.size();
            }
        }
        rowSize += service.getColDims().size();
        checkMaxCellSize(rowSize);
        int colSize = 1;
        for (List<MemberBean> nodeList : colMembers) {
            if (null != nodeList && nodeList.size() > 0) {
                colSize *= nodeList.size();
            }
        }
        colSize += service.getRowDims().size();
        checkMaxCellSize(colSize);
        checkMaxCellSize(rowSize * colSize);
    }

    /**
     * 判断成员多选，最大单元格不能超过指定数量
     *
     * @param service
     * @param rowMembers
     * @param colMembers
     */
    public static void checkMaxCellSizeByCellMember(MemberAnalysisService service, List<CellMember>[] rowMembers,
                                                    List<CellMember>[] colMembers) {
        int rowSize = 1;
        for (List<CellMember> nodeList : rowMembers) {
            if (null != nodeList && nodeList.size() > 0) {
                rowSize *= nodeList.size();
            }
        }
        // Same as the MemberBean check, but adds the measure row or column the way the relation
        // formula does.
        rowSize = rowSize + service.getColDims().size() + (service.measureInCol() ? 1 : 0);
        checkMaxCellSize(rowSize);
        int colSize = 1;
        for (List<CellMember> nodeList : colMembers) {
            if (null != nodeList && nodeList.size() > 0) {
                colSize *= nodeList.size();
            }
        }
        colSize = colSize + service.getRowDims().size() + (service.measureInCol() ? 0 : 1);
        checkMaxCellSize(colSize);
        checkMaxCellSize(rowSize * colSize);
    }
}

/*
 * Builds the row and column areas of a member-based analysis table, either as a first page or as
 * the next page of rows. The first-page path resolves the members of every row and column field
 * and combines them into column and row member tuples. It then flattens these into one entry per
 * sheet column and row, and cuts the rows into a page when paging is on. When more pages remain,
 * it stores the row field members and the page info in the running parameter's page cache, which
 * the next-page path reads back. Both paths return a TableAreaResult holding the members, page
 * info, covered sheet range and the points of cells standing for further rows.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRCMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.MemberReadDataImp;
import kd.epm.epbs.common.util.Point;

/**
 * All methods are static and keep no fields besides the logger; state carried between the
 * first-page and next-page calls lives in the running parameter's page cache.
 */
public class TableResultForMemberHelper {

    private static final Log log = LogFactory.getLog(TableResultForMemberHelper.class);

    /**
     * 生成行列的分页结果
     *
     * @param runningParam 运行参数
     * @return 行列区域结果
     */
    public static TableAreaResult getTableRowColResult(TableRunningParam runningParam) {
        // Emptying the page cache first means the next-page path, which builds rows from this
        // cache, only sees members and page info stored during this call.
        TablePageCacheHelper.clear(runningParam.getPageCache());

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper getTableRowColInfos begin:" + beginTime);

        //1、得到所有行列字段的成员
        Map<String, TableRCMember> fieldMemberMaps = new HashMap<>(1);
        // Keyed by field number, this map holds the members of both row and column fields and is
        // passed to both the column and the row combination steps below.
        fieldMemberMaps = getTableRowColInfos(runningParam);

        log.info("emr JXFX TableResultForMemberHelper getTableRowColInfos end cost:" + (System.currentTimeMillis() - beginTime));

        //2、列成员的组合
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper createCellMember COL begin:" + beginTime);

        Map<String, List<CellMember>> colMemberMap = TableMemberHelper.createCellMember(runningParam, false, fieldMemberMaps);

        log.info("emr JXFX TableResultForMemberHelper createCellMember COL end cost:" + (System.currentTimeMillis() - beginTime));

        List<List<CellMember>> colMembers = colMemberMap.values().stream().collect(Collectors.toList());
        // The cell limit is checked first with only the column tuples and an empty row list,
        // before any row tuples are built.
        TableSheetHelper.checkMaxCellSizeByCellMember(runningParam, colMembers, new ArrayList<>(1));

        //3、行成员的组合
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper createCellMember ROW begin:" + beginTime);

        Map<String, List<CellMember>> rowMemberMap = TableMemberHelper.createCellMember(runningParam, true, fieldMemberMaps);
        List<List<CellMember>> rowMembers = rowMemberMap.values().stream().collect(Collectors.toList());

        log.info("emr JXFX TableResultForMemberHelper createCellMember ROW end cost:" + (System.currentTimeMillis() - beginTime));

        // Repeats the limit check, now with both the column and the row tuples.
        TableSheetHelper.checkMaxCellSizeByCellMember(runningParam, colMembers, rowMembers);

        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper getAllInBatches COL begin:" + beginTime);

        //4、列成员写入Sheet时的数据，有多少列，就有多少数据
        List<List<CellMember>> colSingleMembers = TablePaginationHelper.getAllInBatches(colMembers);

        log.info("emr JXFX TableResultForMemberHelper getAllInBatches COL end cost:" + (System.currentTimeMillis() - beginTime));

        //5、行成员写入Sheet时的数据，有多少行，就有多少数据
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper getAllInBatches/getPage ROW begin:" + beginTime);

        List<Point> moreCellPoints = new ArrayList<>(1);
        List<List<CellMember>> rowSingleMembers = new ArrayList<>(1);
        // resetTablePageInfo receives the configured page size; a null result or a page size of
        // zero or less turns paging off, and every row tuple is flattened at once.
        TablePageInfo tablePageInfo = TableMemberPageHelper.resetTablePageInfo(runningParam.getPageSize(), false);
        if (tablePageInfo == null || runningParam.getPageSize() <= 0) {
            rowSingleMembers = TablePaginationHelper.getAllInBatches(rowMembers);
        } else {
            // The total row count is stored in the page info, which is later cached and returned
            // with the result.
            int total = TablePaginationHelper.calculateTotal(rowMembers);
            tablePageInfo.setTotalCount(total);

            // Takes one page of flattened rows, using the page size and page index held in the
            // page info.
            rowSingleMembers = TablePaginationHelper.getPage(rowMembers, tablePageInfo.getPageSize(), tablePageInfo.getPageIndex());
            // Extra paging work happens only when both the column list and this page's row list
            // are non-empty.
            if (tablePageInfo != null && colSingleMembers.size() > 0 && rowSingleMembers.size() > 0) {
                boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
                if (!isLastPage) {
                    //缓存行字段的成员，供后续翻页使用
                    List<String> rowFields = TableRunningParamHelper.getAllFieldNumbers(runningParam, true);
                    // Only row fields are cached, because the next-page path rebuilds only row
                    // tuples from the cache and gets the column members through
                    // getMembersForSheet.
                    TableMemberPageHelper.cacheMemberData(runningParam.getPageCache(), tablePageInfo, fieldMemberMaps, rowFields);

                    // createMoreRow may return null, in which case no extra row is appended.
                    List<CellMember> moreRow = TableMemberHelper.createMoreRow(rowSingleMembers, tablePageInfo);
                    if (moreRow != null) {
                        rowSingleMembers.add(moreRow);
                    }
                    // The point has column 0 and the last index of the row list, which is the
                    // appended extra row when one was created; e.g. a 50-row page plus the extra
                    // row gives point (0, 50).
                    moreCellPoints.add(new Point(0, rowSingleMembers.size() - 1));
                }
            }
        }
        // This runs on every path, so when paging is off a null page info is also handed to the
        // cache.
        TableMemberPageHelper.cacheTablePageInfo(runningParam.getPageCache(), tablePageInfo);

        log.info("emr JXFX TableResultForMemberHelper getAllInBatches/getPage ROW end cost:" + (System.currentTimeMillis() - beginTime));

        // The field member map is not read after this point; the row members needed for later
        // pages were already cached above.
        fieldMemberMaps.clear();

        // The area starts after as many sheet rows as there are column dimensions and as many
        // sheet columns as there are row dimensions; e.g. 2 column dims, 3 row dims, 10 rows and 5
        // columns give rows 2 to 11 and columns 3 to 7.
        int topRow = runningParam.getColDims().size();
        int bottomRow = topRow + rowSingleMembers.size() - 1;
        int leftCol = runningParam.getRowDims().size();
        int rightCol = leftCol + colSingleMembers.size() - 1;
        RangeWindow rangeWindow = new RangeWindow(topRow, bottomRow, leftCol, rightCol);

        TableAreaResult result = new TableAreaResult();
        result.setColSingleMembers(colSingleMembers);
        result.setRowSingleMembers(rowSingleMembers);
        result.setPageInfo(tablePageInfo);
        result.setRangeWindow(rangeWindow);
        result.setExpand(false);
        result.setMoreCellPoints(moreCellPoints);

        return result;
    }

    /**
     * 生成行列的下一页分页结果
     *
     * @param tableInput 表格输入
     * @param tablePageInfo 当前分页信息
     * @return 行列区域结果，分页信息为空时返回null
     */
    public static TableAreaResult getTableRowColResultForNextPage(TableInput tableInput, TablePageInfo tablePageInfo) {
        // Without page info there is nothing to advance, so null is returned instead of a result.
        if (tablePageInfo == null) {
            return null;
        }

        TableRunningParam runningParam = tableInput.getRunningParam();
        // The page index is advanced in place on the caller's page info object before the page is
        // taken, and this same object is cached and returned.
        tablePageInfo.setPageIndex(tablePageInfo.getPageIndex() + 1);

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper getMembersForSheet COL begin:" + beginTime);

        //1 列成员的组合
        List<List<CellMember>> colSingleMembers = TableMemberHelper.getMembersForSheet(tableInput, false);

        log.info("emr JXFX TableResultForMemberHelper getMembersForSheet COL end cost:" + (System.currentTimeMillis() - beginTime));

        //2 行成员的组合
        beginTime = System.currentTimeMillis();

        List<List<CellMember>> rowSingleMembers = new ArrayList<>(1);

        log.info("emr JXFX TableResultForMemberHelper createCellMemberFromCache ROW begin:" + beginTime);

        // Row tuples come from the members cached by the first-page call, not from a fresh query.
        Map<String, List<CellMember>> rowMemberMap = TableMemberHelper.createCellMemberFromCache(runningParam, tablePageInfo, true);
        List<List<CellMember>> rowMembers = rowMemberMap.values().stream().collect(Collectors.toList());

        log.info("emr JXFX TableResultForMemberHelper createCellMemberFromCache ROW end cost:" + (System.currentTimeMillis() - beginTime));

        //3 下一页的行成员
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForMemberHelper getPage ROW begin:" + beginTime);

        // The page size and the just-incremented index choose which rows are returned.
        rowSingleMembers = TablePaginationHelper.getPage(rowMembers, tablePageInfo.getPageSize(), tablePageInfo.getPageIndex());

        log.info("emr JXFX TableResultForMemberHelper getPage ROW end cost:" + (System.currentTimeMillis() - beginTime));

        // Caching the updated page info lets a following call continue from this page.
        TableMemberPageHelper.cacheTablePageInfo(runningParam.getPageCache(), tablePageInfo);

        List<Point> moreCellPoints = new ArrayList<>(1);
        boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
        if (!isLastPage) {
            // No extra row is appended on this path, so the point sits at index
            // rowSingleMembers.size(), just after the last row of this page; e.g. 50 rows give (0,
            // 50).
            moreCellPoints.add(new Point(0, rowSingleMembers.size()));
        }

        RangeWindow currentRangeWindow = TableSheetHelper.createRangeWindow(tableInput.getSheet());

        // The new rows start at the bottom row of the sheet's current range window; e.g. a window
        // ending at row 51 plus 50 new rows gives rows 51 to 100.
        int topRow = currentRangeWindow.getBottomRow();
        int bottomRow = topRow + rowSingleMembers.size() - 1;
        // The column span is worked out the same way as on the first page.
        int leftCol = runningParam.getRowDims().size();
        int rightCol = leftCol + colSingleMembers.size() - 1;
        RangeWindow rangeWindow = new RangeWindow(topRow, bottomRow, leftCol, rightCol);

        TableAreaResult result = new TableAreaResult();
        result.setColSingleMembers(colSingleMembers);
        result.setRowSingleMembers(rowSingleMembers);
        result.setPageInfo(tablePageInfo);
        result.setRangeWindow(rangeWindow);
        result.setExpand(false);
        result.setMoreCellPoints(moreCellPoints);
        return result;
    }

    /**
     * Resolves members for every row and column field into a map keyed by field number. Metric
     * fields, and fields for which createTableRowColInfoByDim returns a value, are resolved
     * directly. Non-metric fields without a business model dimension are skipped. The remaining
     * fields are read in one query through MemberReadDataImp.
     */
    protected static Map<String, TableRCMember> getTableRowColInfos(TableRunningParam runningParam) {
        // Both maps start with a capacity equal to the total number of row and column fields.
        Map<String, TableRCMember> allMemberMaps = new HashMap<>(runningParam.getRowDims().size() + runningParam.getColDims().size());
        Map<String, TableRowColInfo> needMemberFieldMap = new HashMap<>(runningParam.getRowDims().size() + runningParam.getColDims().size());
        for (Map.Entry<String, TableRowColInfo> entry : runningParam.getRowDims().entrySet()) {
            TableRowColInfo tableField = entry.getValue();

            if (tableField.isMetric()) {
                TableRCMember dimTableRowColInfo = TableRunningParamHelper.createTableRowColInfoByMetric(tableField);
                allMemberMaps.put(tableField.getNumber(), dimTableRowColInfo);
                continue;
            }

            if(tableField.getBizModelDim() == null) {
                continue;
            }

            TableRCMember dimTableRowColInfo = TableRunningParamHelper.createTableRowColInfoByDim(tableField);
            if (dimTableRowColInfo != null) {
                // Row dimensions, like column dimensions, are keyed by the field number.
                allMemberMaps.put(tableField.getNumber(), dimTableRowColInfo);
                continue;
            }

            // Pending row fields are keyed by their business model dimension number, while pending
            // column fields below use the field number. Query result keys are matched against
            // these keys, and a later put with the same key replaces an earlier one.
            needMemberFieldMap.put(tableField.getBizModelDim().getNumber(), tableField);
        }

        for (Map.Entry<String, TableRowColInfo> entry : runningParam.getColDims().entrySet()) {
            TableRowColInfo tableField = entry.getValue();

            if (tableField.isMetric()) {
                TableRCMember dimTableRowColInfo = TableRunningParamHelper.createTableRowColInfoByMetric(tableField);
                allMemberMaps.put(tableField.getNumber(), dimTableRowColInfo);
                continue;
            }

            if(tableField.getBizModelDim() == null) {
                continue;
            }

            TableRCMember dimTableRowColInfo = TableRunningParamHelper.createTableRowColInfoByDim(tableField);
            if (dimTableRowColInfo != null) {
                allMemberMaps.put(tableField.getNumber(), dimTableRowColInfo);
                continue;
            }

            needMemberFieldMap.put(tableField.getNumber(), tableField);
        }

        if (needMemberFieldMap.size() > 0) {
            List<String> needMemberFields = needMemberFieldMap.keySet().stream().collect(Collectors.toList());

            MemberReadDataImp readDataImp = new MemberReadDataImp(needMemberFields);
            // When queryFirst returns false, none of the pending fields gets an entry in the
            // returned map.
            boolean result = TableRunningParamHelper.queryFirst(runningParam, readDataImp);

            if (result) {
                Map<String, Set<String>> memberResultMap = readDataImp.getResult();
                for (Map.Entry<String, Set<String>> entry : memberResultMap.entrySet()) {
                    // Each result key is looked up in the pending map, and the entry is built from
                    // the field number, the dimension name, the currency flag and the queried
                    // members.
                    TableRowColInfo tableField = needMemberFieldMap.get(entry.getKey());
                    if(tableField.getBizModelDim() == null) {
                        continue;
                    }

                    TableRCMember tableRowColInfo = new TableRCMember(tableField.getNumber(), tableField.getBizModelDim().getNameString(), tableField.isCurrency(),
                            entry.getValue().stream().sorted().collect(Collectors.toList()));
                    allMemberMaps.put(tableField.getNumber(), tableRowColInfo);
                }
            }
        }

        return allMemberMaps;
    }

}

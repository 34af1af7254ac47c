/*
 * Builds the header members for a paged table sheet. It reads the first-row and first-column data,
 * sorts those string lists by the configured member order, and turns each raw string into a
 * CellMember according to its field kind. It then works out the sheet range the members occupy.
 * Columns are converted in full, while rows are cut to one page and the rest are stored in the
 * page cache. getTableRowColResult must run first, since it clears the cache and stores the
 * remaining rows and page info; getTableRowColResultForNextPage then advances the page index and
 * pulls the next slice from that cache.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableFirstDataResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRCMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.MutilMemberReadDataImp;
import kd.epm.emr.business.adanalytics.spreadv2.utils.TableRowSortGeneric;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Point;

/**
 * 自定义数据模型 表格控件V2版本
 * <p>
 * <pre>专注于 取第一列和第一行的数据信息
 * </pre>
 */
public class TableResultForValiadHelper {
    /**
     * Used to log the start time and elapsed milliseconds of the slower steps.
     */
    private static final Log log = LogFactory.getLog(TableResultForValiadHelper.class);


    /**
     * 只查询第一列和第一行的数据，并计算第一列和第一行的成员交叉点起始位置
     */
    public static TableAreaResult getTableRowColResult(TableRunningParam runningParam) {
        // Clearing first drops rows and page info left by an earlier run, so the next-page path
        // cannot pick them up. This matters because getPageData writes the row cache only when
        // rows exceed one page.
        TablePageCacheHelper.clear(runningParam.getPageCache());

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getTableRowColInfos begin:"+beginTime);
        //查询数据
        TableFirstDataResult firstDataResult = null;

        firstDataResult = getTableRowColInfos(runningParam);
        if (firstDataResult == null) {
            return new TableAreaResult();
        }
        log.info("emr JXFX TableResultForValiadHelper getTableRowColInfos end cost:"+(System.currentTimeMillis() - beginTime));

        // Columns get a null page info, so getPageData converts every column list without paging.
        // The size check that follows uses one row and the full column count.
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers COL begin:"+beginTime);
        //获取列单层级成员
        List<List<CellMember>> colSingleMembers = getSingleRowOrColMemebers(runningParam, false, firstDataResult.getColMembers(), null);
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers COL end cost:"+(System.currentTimeMillis() - beginTime));

        //检查最大行列数
        TableSheetHelper.checkMaxCellSizeBySingleMembers(runningParam, 1, colSingleMembers.size());

        //行信息-分页信息
        TablePageInfo tablePageInfo = TableMemberPageHelper.resetTablePageInfo(runningParam.getPageSize(), false);

        // Rows get a fresh page info, so only the first page is converted and the rest go to the
        // page cache. The size check is then repeated with the real row count.
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers ROW begin:"+beginTime);
        // 获取行单层级成员
        List<List<CellMember>> rowSingleMembers = getSingleRowOrColMemebers(runningParam, true, firstDataResult.getRowMembers(), tablePageInfo);
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers ROW end cost:"+(System.currentTimeMillis() - beginTime));

        //检查最大行列数
        TableSheetHelper.checkMaxCellSizeBySingleMembers(runningParam, rowSingleMembers.size(), colSingleMembers.size());

        //缓存分页信息
        TableMemberPageHelper.cacheTablePageInfo(runningParam.getPageCache(), tablePageInfo);

        //更多行
        List<Point> moreCellPoints = new ArrayList<>(1);

        // The more marker is added only when both axes have members and rows remain beyond this
        // page. Its point is column 0 and the index of the last row list, which is the appended
        // more row when createMoreRow returns one.
        if (tablePageInfo != null && colSingleMembers.size() > 0 && rowSingleMembers.size() > 0) {
            boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
            if (!isLastPage) {//不是最后一页
                List<CellMember> moreRow = TableMemberHelper.createMoreRow(rowSingleMembers, tablePageInfo);
                if (moreRow != null) {
                    rowSingleMembers.add(moreRow);
                }
                moreCellPoints.add(new Point(0, rowSingleMembers.size() - 1));
            }

        }


        // The raw string lists are no longer needed once they are converted into CellMembers.
        firstDataResult.clear();//清空

        //获取起始位置
        int topRow = runningParam.getColDims().size();
        // Column header rows sit above the row members, and row header columns sit left of the
        // column members. Example: 2 column dims, 3 row dims, 50 row lists and 4 column lists give
        // rows 2 to 51 and columns 3 to 6.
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
     * 获取下一页数据
     */
    public static TableAreaResult getTableRowColResultForNextPage(TableInput tableInput, TablePageInfo tablePageInfo) {

        // Returns null rather than an empty result when no paging was set up, so callers must
        // check for it.
        if (tablePageInfo == null) {
            return null;
        }
        TableRunningParam runningParam = tableInput.getRunningParam();
        // The index is advanced before reading. The updated page info is written back to the cache
        // below, so the next call continues from here.
        tablePageInfo.setPageIndex(tablePageInfo.getPageIndex() + 1);//下一页
        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getMembersForSheet COL begin:"+beginTime);
        //查询当前页列 头
        List<List<CellMember>> colSingleMembers = TableMemberHelper.getMembersForSheet(tableInput, false);
        log.info("emr JXFX TableResultForValiadHelper getMembersForSheet COL end cost:"+(System.currentTimeMillis() - beginTime));

        List<List<CellMember>> rowSingleMembers = new ArrayList<>(1);
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getPage ROW begin:"+beginTime);
        // Takes the next slice of the rows stored by getPageData, while the column members above
        // are rebuilt from the sheet rather than from the cache.
        rowSingleMembers = createCellMemberFromRowCaches(runningParam, tablePageInfo);
        log.info("emr JXFX TableResultForValiadHelper getPage ROW end cost:"+(System.currentTimeMillis() - beginTime));

        //缓存分页信息
        TableMemberPageHelper.cacheTablePageInfo(runningParam.getPageCache(), tablePageInfo);

        List<Point> moreCellPoints = new ArrayList<>(1);

        boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
        if (!isLastPage) {//不是最后一页
            // No more row is added to the members here. The point uses the row count, the index
            // just past the last returned row list.
            moreCellPoints.add(new Point(0, rowSingleMembers.size()));//不是最后一页时才生成更多


        }


        //获取起始位置
        RangeWindow currentRangeWindow = TableSheetHelper.createRangeWindow(tableInput.getSheet());//表格已经绘制数据


        // The new block starts at the bottom row of the window built from what the sheet already
        // shows, so its first row is that row rather than the one below it.
        int topRow = currentRangeWindow.getBottomRow();

        int bottomRow = topRow + rowSingleMembers.size() - 1;

        // Columns start after the row header columns, as on the first page. Example: 40 rows
        // returned with a current bottom row of 51 cover rows 51 to 90.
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
     * 根据缓存的行成员信息生成CellMember
     */
    protected static List<List<CellMember>> createCellMemberFromRowCaches(TableRunningParam runningParam, TablePageInfo tablePageInfo) {
        //查询缓存信息

        List<List<String>> rowCaches = TableMemberPageHelper.getCellMemberData(runningParam.getPageCache());
        // Example with page size 100: 250 cached rows give 100 now with 150 re-cached, then 100
        // with 50 re-cached, then the last 50 with an empty list cached. When exactly 100 are
        // left, they are taken by the subList branch, which also leaves an empty list cached.
        if (rowCaches != null && rowCaches.size() > 0) {
            if (rowCaches.size() < tablePageInfo.getPageSize()) {

                // The cache is emptied before converting, so a further call returns an empty list.
                TableMemberPageHelper.cacheCellMemberData(runningParam.getPageCache(), new ArrayList<>(1));
                return createCellMemberFromRowCaches(runningParam, rowCaches);
            }
            // The slice is copied before the view is cleared, since clearing the subList removes
            // those rows from rowCaches itself.
            List<List<String>> page = new ArrayList<>(rowCaches.subList(0, tablePageInfo.getPageSize()));
            rowCaches.subList(0, tablePageInfo.getPageSize()).clear();//清空
            TableMemberPageHelper.cacheCellMemberData(runningParam.getPageCache(), rowCaches);
            return createCellMemberFromRowCaches(runningParam, page);
        }

        // A null or empty cache yields an empty list, not null.
        return new ArrayList<>(1);
    }

    /**
     * Converts raw string rows into CellMembers using the row-axis index map. A cell whose
     * position has no entry in that map is dropped, so a member row can be shorter than its source
     * row.
     */
    protected static List<List<CellMember>> createCellMemberFromRowCaches(TableRunningParam runningParam, List<List<String>> rowCaches) {
        //组装列信息
        boolean isRow = true;
        //这里分页只需要查询竖向

        Map<Integer, TableRowColInfo> rowColInfoMap = TableRunningParamHelper.getRowOrColIndexMap(runningParam, isRow);

        List<List<CellMember>> result = new ArrayList<>(rowCaches.size());//根据行缓存信息生成CellMember

        for (List<String> cells : rowCaches) {//每一行数据
            List<CellMember> cellMembers = new ArrayList<>(cells.size());
            for (int i = 0; i < cells.size(); i++) {
                CellMember cellMember = null;
                String cell = cells.get(i);

                // Positions are looked up by index, so cell i must line up with key i of the map
                // from getRowOrColIndexMap.
                TableRowColInfo tableField = rowColInfoMap.get(i);
                if (tableField != null) {//关联了列
                    // The dispatch order is metric first, then a dimension backed by a dimension
                    // bean, then the enum data type, then any other field.
                    if (tableField.isMetric()) { //是度量
                        cellMember = TableMemberHelper.createSingleCellMemberByMetric(runningParam.getBizModelBean(), cell);
                    } else {// 维度
                        IBizModelDim field = tableField.getBizModelDim();
                        if (field.getDimensionBean() != null) {//普通维度
                            cellMember = TableMemberHelper.createSingleCellMemberByDim(field, cell);
                        } else {
                            if (field.getDataType() == BizModelErDataTypeEnum.ENUMTP) { //枚举
                                cellMember = TableMemberHelper.createSingleCellMemberByEnum(field, cell);
                            } else {//其他字段属性
                                cellMember = TableMemberHelper.createSingleCellMemberByOther(field, cell);
                            }

                        }
                    }


                    cellMembers.add(cellMember);
                }
            }

            result.add(cellMembers);
        }

        return result;
    }


    /**
     * 获取第一列和第一行的数据信息
     */
    protected static TableFirstDataResult getTableRowColInfos(TableRunningParam runningParam) {
        TableFirstDataResult firstDataResult = null;
        MutilMemberReadDataImp readDataImp = new MutilMemberReadDataImp(runningParam);
        //获取数据
        boolean result = TableRunningParamHelper.queryFirst(runningParam, readDataImp);
        // queryFirst reports whether the read succeeded. On false, or on a null reader result, an
        // empty TableFirstDataResult is returned, so this method never returns null.
        if (result) {

            firstDataResult = readDataImp.getResult();
        }

        if (firstDataResult == null) {
            firstDataResult = new TableFirstDataResult();
        }

        return firstDataResult;
    }

    /**
     * 获取单层级维度成员
     */
    protected static List<List<CellMember>> getSingleRowOrColMemebers(TableRunningParam runningParam, boolean isRow, List<List<String>> colMembers, TablePageInfo tablePageInfo) {

        // The same method serves both axes: isRow picks the row or column dims map, and that map's
        // iteration order defines the cell positions.
        Map<String, TableRowColInfo> rowDims = isRow ? runningParam.getRowDims() : runningParam.getColDims();

        //排序
        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers sortSingleRowOrColMemebers begin:"+beginTime);
        // The lists are sorted before paging, so the first page and the cached remainder follow
        // the sorted order.
        sortSingleRowOrColMemebers(colMembers, rowDims);
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers sortSingleRowOrColMemebers end cost:"+(System.currentTimeMillis() - beginTime) + " colMembers.size:"+colMembers.size());

        return getPageData(runningParam, rowDims, colMembers, tablePageInfo);

    }

    /**
     * 从数据中提取前多少条数据
     */
    protected static List<List<CellMember>> getPageData(TableRunningParam runningParam, Map<String, TableRowColInfo> rowDims, List<List<String>> colMemberExs, TablePageInfo tablePageInfo) {
        // Paging applies only with page info and a positive page size. Otherwise every list is
        // converted, as for columns.
        if (tablePageInfo != null && tablePageInfo.getPageSize() > 0) {


            //数据放到分页信息中
            tablePageInfo.setTotalCount(colMemberExs.size());


            // totalCount is set to the full count before any cut. If everything fits in one page,
            // it is converted in full and nothing is cached.
            if (colMemberExs.size() <= tablePageInfo.getPageSize()) {

                return createSingleCellMember(runningParam.getBizModelBean(), rowDims, colMemberExs);

            }

            long beginTime = System.currentTimeMillis();
            log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers getPageData topList begin:"+beginTime);

            // Example with page size 100 and 250 lists: the first 100 go to topList, the other 150
            // go to rowCaches, and totalCount is 250.
            Iterator<List<String>> iterator = colMemberExs.iterator();
            List<List<String>> topList = new ArrayList<>(tablePageInfo.getPageSize());
            for (int i = 0; i < tablePageInfo.getPageSize(); i++) {
                if (iterator.hasNext()) {
                    topList.add(iterator.next());
                } else {//达到结尾
                    break;
                }

            }

            List<List<String>> rowCaches = new ArrayList<>(colMemberExs.size());

            while (iterator.hasNext()) {
                List<String> cellMembers = iterator.next();
                rowCaches.add(cellMembers);
            }
            // The input list itself is emptied, so the caller finds no lists left in it after
            // paging.
            colMemberExs.clear();//置空

            log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers getPageData topList cost:"+(System.currentTimeMillis() - beginTime) + " rowCaches.size:"+rowCaches.size());

            //缓存剩余行数据
            TableMemberPageHelper.cacheCellMemberData(runningParam.getPageCache(), rowCaches);

            rowCaches.clear();

            return createSingleCellMember(runningParam.getBizModelBean(), rowDims, topList);

        }

        return createSingleCellMember(runningParam.getBizModelBean(), rowDims, colMemberExs);


    }

    /**
     * 组装列信息
     */
    protected static List<List<CellMember>> createSingleCellMember(BizModelBean bizModelBean, Map<String, TableRowColInfo> rowDims, List<List<String>> data) {

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers createSingleCellMember begin:"+beginTime);


        //组装列信息
        List<TableRowColInfo> columns = rowDims.values().stream().collect(Collectors.toList());

        // Each row of strings becomes one list of CellMembers, in the same order as the input
        // data.
        List<List<CellMember>> result = new ArrayList<>(data.size());//根据行数据生成CellMember

        for (List<String> cells : data) {//每一行数据
            List<CellMember> cellMemberList = new ArrayList<>(cells.size());
            for (int i = 0; i < cells.size(); i++) {

                CellMember cellMember = null;

                String cell = cells.get(i);
                // Cell i is matched to the i-th value of rowDims in iteration order, so a row with
                // more cells than entries would throw IndexOutOfBoundsException. Every cell yields
                // a member here, unlike the row-cache overload that skips unmapped positions.
                TableRowColInfo tableField = columns.get(i);
                if (tableField.isMetric()) { //是度量
                    cellMember = TableMemberHelper.createSingleCellMemberByMetric(bizModelBean, cell);
                } else {// 维度
                    if (tableField.getBizModelDim().getDimensionBean() != null) {//普通维度
                        cellMember = TableMemberHelper.createSingleCellMemberByDim(tableField.getBizModelDim(), cell);
                    } else {
                        if (tableField.getBizModelDim().getDataType() == BizModelErDataTypeEnum.ENUMTP) { //枚举
                            cellMember = TableMemberHelper.createSingleCellMemberByEnum(tableField.getBizModelDim(), cell);
                        } else {//其他字段属性
                            cellMember = TableMemberHelper.createSingleCellMemberByOther(tableField.getBizModelDim(), cell);
                        }

                    }
                }


                cellMemberList.add(cellMember);
            }

            result.add(cellMemberList);
        }

        log.info("emr JXFX TableResultForValiadHelper getSingleRowOrColMemebers createSingleCellMember topList cost:"+(System.currentTimeMillis() - beginTime) + " result.size:"+result.size());
        return result;
    }

    /**
     * 排序
     *
     * @param sourceMembers 第一列和第一行的单层数据
     * @param rowDims 行或列的维度信息
     */
    protected static void sortSingleRowOrColMemebers(List<List<String>> sourceMembers, Map<String, TableRowColInfo> rowDims) {

        // Keys are sort column positions, and each value maps a member string to its rank.
        Map<Integer, Map<String, Integer>> indexMap = new HashMap<>();

        // The position advances only for entries that are kept, so key n is the n-th kept entry,
        // not the n-th map entry.
        int index = 0;

        for (Map.Entry<String, TableRowColInfo> entry : rowDims.entrySet()) {

            TableRowColInfo tableField = entry.getValue();

            IBizModelDim bizModelDim = tableField.getBizModelDim();

            Map<String, Integer> memberIndexMap = new HashMap<String, Integer>(1);

            if (tableField.isMetric()) {//度量
                // Metric rank follows the selected value order; for example, selection A, B, C
                // gives A=0, B=1, C=2. A value listed twice keeps its last position.
                if (tableField.getSelectedItem() != null && tableField.getSelectedItem().getValList() != null && tableField.getSelectedItem().getValList().size() > 0) {
                    memberIndexMap = new HashMap<>(tableField.getSelectedItem().getValList().size());
                    for (int i = 0; i < tableField.getSelectedItem().getValList().size(); i++) {
                        memberIndexMap.put(tableField.getSelectedItem().getValList().get(i), i);
                    }
                } else {

                    // A metric with no selected values gets no key and does not advance the
                    // position.
                    continue;//非常重要，需要过滤度量信息
                }

                indexMap.put(index, memberIndexMap);
                index++;
            } else {//维度
                // A dimension entry without a model dim is skipped in the same way.
                if (bizModelDim != null) {
                    // Only fields with a dimension bean get ranks, taken from the member order
                    // returned by createTableRowColInfoByDim. Other fields keep an empty rank map
                    // but still take a position.
                    if (bizModelDim.getDimensionBean() != null) {
                        TableRCMember tableRowColInfo = TableRunningParamHelper.createTableRowColInfoByDim(tableField);
                        // A null result falls back to an empty TableRCMember, which gives an empty
                        // rank map.
                        if (tableRowColInfo == null) {
                            tableRowColInfo = new TableRCMember();
                        }
                        memberIndexMap = new HashMap<>(tableRowColInfo.getMembers().size());
                        for (int i = 0; i < tableRowColInfo.getMembers().size(); i++) {//按照成员顺序排序
                            memberIndexMap.put(tableRowColInfo.getMembers().get(i), i);
                        }

                    }//普通属性不排序

                    indexMap.put(index, memberIndexMap);
                    index++;
                }
            }


        }


        // The rank maps are handed to TableRowSortGeneric to order sourceMembers. Nothing is
        // returned, so callers rely on the list being reordered.
        TableRowSortGeneric.sortData(sourceMembers, indexMap);


    }


}

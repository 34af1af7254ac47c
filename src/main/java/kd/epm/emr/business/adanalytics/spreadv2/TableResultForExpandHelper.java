/*
 * Expands one dimension member in a spreadsheet-style table header into its descendant members,
 * returning the new header lines and the sheet range they occupy, and serves later "more" pages of
 * a long row expansion. createTableAreaResult resolves the member and, when requested, queries
 * which child members have data. It then builds a TableExpandNode tree limited in depth and
 * flattens it depth-first into one cell list per new row or column. Each list copies the clicked
 * header line with the expanded field swapped out, and a "more" line replaces the rest of any
 * row-expanded level that exceeds the page size. The members left over are cached through
 * TableMemberPageHelper in the running param's page cache. createTableAreaResultForNextPage reads
 * that cache, advances the page index, slices the next page and appends another "more" line unless
 * it is the last page.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableExpandInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableExpandNode;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadDimMemberHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.adanalytics.spreadv2.rd.RDMemberHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.MemberReadDataImp;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Stateless static helper; the logger is its only field, so calls share no state beyond the page
 * cache reached through TableRunningParam.
 */
public class TableResultForExpandHelper {

    private static final Log log = LogFactory.getLog(TableResultForExpandHelper.class);

    /**
     * Returns null when the member is not found or has no direct children, so callers must treat
     * null as nothing to expand. It throws KDBizException when the field is not a model dimension,
     * or has no dimension bean. maxExpandLevel is the number of levels below the clicked member to
     * build.
     */
    public static TableAreaResult createTableAreaResult(TableInput tableInput, HeadExDto currentCell, int maxExpandLevel) {

        Long modelId = tableInput.getRunningParam().getModelId();

        String fieldNumber = currentCell.getDimNumber();
        BizModelBean bizModelBean = tableInput.getRunningParam().getBizModelBean();

        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        if(bizModelDim == null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "AdanalyticsSpread_107", "epm-emr-business"));
        }
        if(bizModelDim.getDimensionBean() == null){

            throw new KDBizException(ResManager.loadKDString("非维度类型的单元格展开暂不支持。", "AdanalyticsSpread_106", "epm-emr-business"));
        }

        boolean isRow = currentCell.getRow();

        // The member id comes from the clicked cell's header object, and the lookup is scoped to
        // the model and the dimension's number.
        Long memberId = currentCell.getExpandHeadVo().getId();
        MemberBean rootMember = EpbsThreadCache.findMemberBeanById(modelId, bizModelDim.getDimensionBean().getNumber(), memberId);
        if(rootMember == null || rootMember.getChildren().size() == 0){
            return null;
        }

        //取得当前展开的单元格
        List<CellMember> currentCells = TableMemberHelper.getMembersForSheet(tableInput, isRow, currentCell.getHeadObject());
        //当前展开的维度序号
        int fieldIndex = TableRunningParamHelper.getFieldIndex(tableInput.getRunningParam(), isRow, fieldNumber);
        //取得非设置序号的成员
        List<List<CellMember>> colSingleMembers = TableMemberHelper.getMembersForSheet(tableInput, !isRow);
        //先查询，展开的数据有效性数据
        Map<String, Boolean> membeValiadMap = null;
        // When no-data members are hidden, the map limits the tree to members that have data; a
        // null map turns that filter off in getMemberBeanChildren.
        if(!tableInput.getRunningParam().isLoadNodataMember()) {
            membeValiadMap = createValiadMemberMap(tableInput, isRow, colSingleMembers, fieldNumber, rootMember, currentCells, maxExpandLevel);
        }
        TableExpandNode expandNode = buildTableExpandNode(tableInput.getRunningParam(), bizModelDim, currentCell.getExpandHeadVo(), rootMember, maxExpandLevel, membeValiadMap);

        //对其他成员每一行中不为当前展开字段的其他字段进行移除展开属性
        for(int i = 0 ; i < currentCells.size() ; i++){

            if(fieldIndex != i){
                CellMember cellMember = currentCells.get(i);
                if(cellMember != null && cellMember.getExpandInfo() != null && cellMember.getExpandInfo().getExpandCount() > 0){
                    cellMember.getExpandInfo().setExpandCount(-1);
                }
            }
        }

        List<Point> moreCellPoints = new ArrayList<Point>(1);
        // The capacity is the tree's descendant count, which matches the number of lines produced
        // when no paging occurs.
        List<List<CellMember>> expandNodes = new ArrayList<List<CellMember>>(expandNode.getExpandCount());
        //递归生成展开的成员
        buildCellMembers(tableInput.getRunningParam(), isRow, expandNode, expandNodes, moreCellPoints, currentCells.toArray(new CellMember[0]), fieldNumber, fieldIndex);

        //取得展开的行数、列数
        int addRows = expandNodes.size();
        // Row and column expansion both add one cell per row dimension plus one per column member
        // for each new row or column. Example: 20 rows × 4 cells checks 80 cells.
        int addCols = tableInput.getRunningParam().getRowDims().size() + colSingleMembers.size();

        // The size check runs before the range window is created, so an oversized expansion fails
        // before any layout is computed.
        TableSheetHelper.checkMaxCellSizeByInsertSize(tableInput.getSheet(), addRows * addCols);

        // The window is anchored at the clicked cell, with addRows lines inserted in the expansion
        // direction.
        RangeWindow rangeWindow = TableSheetHelper.createRangeWindowForExpand(tableInput.getSheet(), currentCell.getRowIndex(), currentCell.getColIndex(), isRow, addRows, null);

        TableAreaResult result = new TableAreaResult();

        // The expanded lines go to the row side for a row expansion and to the column side
        // otherwise; the existing opposite-axis members fill the other side.
        result.setRowSingleMembers(isRow ? expandNodes : colSingleMembers);
        result.setColSingleMembers(isRow ? colSingleMembers : expandNodes);
        result.setExpand(true);
        result.setRangeWindow(rangeWindow);
        result.setMoreCellPoints(moreCellPoints);

        return result;
    }

    /**
     * 当是展开时，查询可用成员数据
     */
    protected static Map<String, Boolean> createValiadMemberMap(TableInput tableInput, boolean isRow, List<List<CellMember>> colSingleMembers, String fieldNumber, MemberBean rootMember, List<CellMember> currentCells, int maxExpandLevel) {

        Map<String, Boolean> memberMap = new HashMap<String, Boolean>(1);
        Map<String, Set<String>> colVals = RDMemberHelper.getValsFromCellMembers(tableInput.getRunningParam().getRowOrColDims(!isRow), colSingleMembers);
        Map<String, Set<String>> rowVals = RDMemberHelper.getValFromCellMember(tableInput.getRunningParam(), isRow, currentCells);
        List<MemberBean> children = new ArrayList<MemberBean>(1);
        // A level of 1 or less checks only direct children; any deeper level checks all
        // descendants, whatever the actual depth limit is.
        if(maxExpandLevel <= 1){
            children = rootMember.getChildren();
        }else {
            children = rootMember.getAllChildren();
        }
        Set<String> memberNumbers = children.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
        // Replacing the expanded field's filter with the candidate numbers makes the query return
        // only those of them that have data.
        rowVals.put(fieldNumber, memberNumbers);

        List<String> needMemberFields = new ArrayList<String>(1);
        needMemberFields.add(fieldNumber);
        MemberReadDataImp readDataImp = new MemberReadDataImp(needMemberFields);

        // The filter maps are passed in row-then-column order, so they are swapped when expanding
        // a column.
        boolean result = TableRunningParamHelper.queryArea(tableInput.getRunningParam(), isRow ? rowVals : colVals, isRow ? colVals : rowVals, readDataImp);
        // If the query returns false, the map stays empty but not null, so getMemberBeanChildren
        // then drops every child.
        if (result) {
            Map<String, Set<String>> memberResultMap = readDataImp.getResult();
            for (Map.Entry<String, Set<String>> entry : memberResultMap.entrySet()) {
                if(entry.getValue() != null){
                    for(String member: entry.getValue()) {
                        memberMap.put(member, true);
                    }
                }
            }
        }

        return memberMap;
    }

    /**递归遍历树节点，生成单元格成员
     *
     * @param runningParam 公用参数
     * @param isRow 标识是否是行
     * @param expandNode 展开树的子节点
     * @param expandNodes 展开的成员集合
     * @param moreCellPoints 更多按钮坐标
     * @param currentCells 当前的展开数据，仅替换指定序号的字段成员
     * @param fieldNumber 展开的字段编码
     * @param fieldIndex 展开的字段序号
     */
    protected static void buildCellMembers(TableRunningParam runningParam, boolean isRow, TableExpandNode expandNode,
            List<List<CellMember>> expandNodes, List<Point> moreCellPoints,
            CellMember[] currentCells, String fieldNumber, int fieldIndex) {

        //分页信息
        TablePageInfo tablePageInfo = null;
        // Paging applies only to row expansion and counts only this node's direct children, so
        // each level of the tree is paged on its own.
        int rowSize = expandNode.getChildren().size();
        //当是按行展开，并且展开的显示大于设置的分页行数，对其进行分页展示
        if (isRow && rowSize > runningParam.getPageSize()) {
            tablePageInfo = TableMemberPageHelper.resetTablePageInfo(runningParam.getPageSize(), true);
        }

        int rowIndex = 0;
        for (TableExpandNode child : expandNode.getChildren()) {

            TableExpandInfo expandInfo = new TableExpandInfo(child.getCellFlag(), child.getParentCellFlag(), child.getExpandCount(), child.getExpandLevel());

            CellMember childCell = new CellMember(fieldNumber, child.getMember().getNameString(), child.getMember().getNumber(), false, child.getMember(), expandInfo, null);
            currentCells[fieldIndex] = childCell;

            // Copying the array into a new list keeps earlier lines from changing when the slot is
            // overwritten. The other cells are the same objects in every line.
            List<CellMember> row = Arrays.stream(currentCells).collect(Collectors.toList());
            expandNodes.add(row);
            //当前的字段的展开行数等于分页配置的展开个数
            if(tablePageInfo != null &&  rowIndex >= tablePageInfo.getPageSize() - 1 && rowIndex != expandNode.getChildren().size() -1 ){
                buildMoreCellRow(runningParam, isRow, expandNode, expandNodes, moreCellPoints, currentCells, fieldNumber, fieldIndex, tablePageInfo, child);
                break;
            }

            // Recursing after adding the line gives pre-order output: each member's line directly
            // precedes its descendants' lines.
            buildCellMembers(runningParam, isRow, child, expandNodes, moreCellPoints, currentCells, fieldNumber, fieldIndex);

            rowIndex ++;
        }

    }

    /**
     * 构造更多按钮的数据
     * @param runningParam 公用参数
     * @param isRow 是否行
     * @param expandNode 展开树的子节点
     * @param expandNodes 展开的成员集合
     * @param moreCellPoints 更多按钮坐标
     * @param currentCells 当前的展开数据，仅替换指定序号的字段成员
     * @param fieldNumber 展开的字段编码
     * @param fieldIndex 展开的字段序号
     * @param tablePageInfo 分页信息
     * @param child 展开节点子
     */
    protected static void buildMoreCellRow(TableRunningParam runningParam, boolean isRow, TableExpandNode expandNode, List<List<CellMember>> expandNodes,
                                           List<Point> moreCellPoints, CellMember[] currentCells, String fieldNumber, int fieldIndex,
                                           TablePageInfo tablePageInfo, TableExpandNode child) {

        List<CellMember> moreRow = new ArrayList<CellMember>(currentCells.length);

        for(int i = 0; i < currentCells.length; i ++){
            //在展开的维度中展示为更多
            if(fieldIndex == i){
                TableExpandInfo moreExpandInfo = new TableExpandInfo(HeadVoHelper.createCellFlag(),
                        child.getParentCellFlag(), child.getExpandCount(), child.getExpandLevel());

                CellMember moreCell = new CellMember(fieldNumber, HeadVoHelper.getMoreMessage(),
                        tablePageInfo.getPageId().toString(), false, moreExpandInfo, tablePageInfo);
                moreRow.add(moreCell);
            }else{
                // Every other field is copied into a new CellMember carrying the same values. It
                // gets an expand info with count 0 only when the source cell has one.
                CellMember source = currentCells[i];

                TableExpandInfo moreExpandInfo = null;
                if(source.getExpandInfo() != null){
                    moreExpandInfo = new TableExpandInfo(HeadVoHelper.createCellFlag(), child.getParentCellFlag(), 0, source.getExpandInfo() == null ? 0:source.getExpandInfo().getExpandLevel());
                }
                moreRow.add(new CellMember(currentCells[i].getFieldNumber(), currentCells[i].getFieldVal(), currentCells[i].getSourceVal(), currentCells[i].isMetric(), currentCells[i].getMemberBean(), moreExpandInfo, null));
            }
        }

        expandNodes.add(moreRow);
        //记录更多按钮行列坐标
        moreCellPoints.add(new Point(fieldIndex, expandNodes.size()));


        // The total is the parent node's descendant count, not just its direct children: 120
        // children with 2 children each gives 360.
        tablePageInfo.setTotalCount(expandNode.getExpandCount());
        TableMemberPageHelper.cacheTablePageInfo(runningParam.getPageCache(), tablePageInfo);

        //行分页 进行成员的存储
        if (tablePageInfo != null && expandNodes.size() > 0) {

            // Member data is cached only when pages remain; it holds all of the parent's children,
            // not just the unshown ones.
            boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
            if(!isLastPage){

                List<String> fieldNumbers = TableRunningParamHelper.getAllFieldNumbers(runningParam, isRow);
                TableMemberPageHelper.cacheMemberData(runningParam.getPageCache(), tablePageInfo, fieldNumbers, currentCells, fieldNumber, expandNode.getChildren());
            }
        }
    }

    /**
     * 展开的树结构构造
     * @param runningParam 展开传的公用参数
     * @param bizModelDim 维度信息
     * @param expandCell 展开的单元格信息
     * @param root 展开的根节点
     * @param maxExpandLevel 最大展开层数
     * @param membeValiadMap 有效成员分析
     * @return 展开树结构
     */
    protected static TableExpandNode buildTableExpandNode(TableRunningParam runningParam, IBizModelDim bizModelDim, MutilHeadVo expandCell, MemberBean root, int maxExpandLevel, Map<String, Boolean> membeValiadMap) {

        if(root == null){
           return null;
        }

        TableExpandNode rootNode = new TableExpandNode();
        rootNode.setMember(root);
        rootNode.setCellFlag(expandCell.getCellFlag());
        // The root's level comes from the clicked header's getTi value, and the child levels count
        // up from it. With a root level of 1 and maxExpandLevel 2, children get level 2,
        // grandchildren level 3, and building stops.
        rootNode.setExpandLevel(expandCell.getTi());
        rootNode.setChildCount(0);
        rootNode.setChildren(new ArrayList<>(10000));

        // A maxExpandLevel of 0 or less yields a root with no children and an expandCount of 0.
        if (maxExpandLevel > 0) {
            buildChildren(runningParam, bizModelDim, rootNode, root, rootNode.getExpandLevel(), rootNode.getExpandLevel() + maxExpandLevel, membeValiadMap);
        }

        calculateExpandCount(rootNode);

        return rootNode;
    }

    /**
     * Adds filtered child nodes under parentNode and recurses until the level limit is reached.
     * Each child gets a new cell flag and points back to its parent's flag.
     */
    private static void buildChildren(TableRunningParam runningParam, IBizModelDim bizModelDim, TableExpandNode parentNode, MemberBean parentMember, int currentLevel, int maxExpandLevel, Map<String, Boolean> membeValiadMap) {
        if (currentLevel >= maxExpandLevel) {
            return;
        }
        // Level 1000 is an absolute ceiling on recursion, whatever limit the caller passes.
        if (currentLevel >= 1000) {
            return;
        }

        List<MemberBean> children = getMemberBeanChildren(runningParam, bizModelDim, membeValiadMap, parentMember);

        if (children == null || children.isEmpty()) {
            return;
        }
        // childCount records the number of children after filtering, not the member's full child
        // count.
        parentNode.setChildCount(children.size());
        for (MemberBean childMember : children) {
            TableExpandNode childNode = new TableExpandNode();
            childNode.setMember(childMember);
            childNode.setExpandLevel(currentLevel + 1);
            childNode.setCellFlag(HeadVoHelper.createCellFlag());
            childNode.setParentCellFlag(parentNode.getCellFlag());
            parentNode.getChildren().add(childNode);

            // 递归构建子节点
            if (currentLevel + 1 < maxExpandLevel) {
                buildChildren(runningParam, bizModelDim, childNode, childMember, currentLevel + 1, maxExpandLevel, membeValiadMap);
            }
        }
    }

    /**
     * 获取树结构的子成员
     * @param runningParam 公用参数
     * @param bizModelDim 维度对象
     * @param membeValiadMap 有效成员分析，仅展示有效成员
     * @param parent 父成员
     * @return 子成员
     */
    private static List<MemberBean> getMemberBeanChildren(TableRunningParam runningParam, IBizModelDim bizModelDim, Map<String, Boolean> membeValiadMap, MemberBean parent) {
        // A null parent yields an empty list. Otherwise the filters run in order: skip-aggregation
        // members, then permission, then the data-validity map.
        List<MemberBean> childs = new ArrayList<MemberBean>(1);
        if(parent == null){
            return childs;
        }
        childs = parent.getChildren();

        boolean filterAgg = runningParam.getAdanalyticsSavaDto().getHeadAreaDto().isFilterAgg();
        //非关联模型且未设置过滤聚合时，过滤聚合方式为跳过的成员
        if(!runningParam.getBizModelBean().isRelationModelOrExtMultiModel() && !filterAgg){
            childs = childs.stream().filter(n -> !StringUtils.equals(AggoprtEnum.SKIP.getValue(), n.getAggoprt())).collect(Collectors.toList());
        }
        //非字段管理来源的维度，展开时进行权限过滤
        boolean isFilterPerm = true;
        if(bizModelDim.isFromFieldManager()){
            isFilterPerm = false;
        }
        if(isFilterPerm){
            childs = SpreadDimMemberHelper.filterMembersByPerm(runningParam.getModelId(), bizModelDim.getDimensionBean().getNumber(), childs);
        }

        //过滤非数据成员,当前是展开，并且只显示数据维度逻辑
        if(membeValiadMap != null && childs.size() > 0){
            // Only the keys of the map are checked; the Boolean values are never read.
            childs = childs.stream().filter(n -> membeValiadMap.containsKey(n.getNumber())).collect(Collectors.toList());
        }
        return childs;
    }

    /**
     * 递归计算父成员的子展开数
     */
    private static int calculateExpandCount(TableExpandNode node) {

        if(node.getChildren() == null || node.getChildren().isEmpty()) {
            node.setExpandCount(0);
            return 0;
        }
    
        int totalCount = 0;
        
        for(TableExpandNode child : node.getChildren()) {
            int childExpandCount = calculateExpandCount(child); 
            totalCount += childExpandCount + 1; 
        }
        node.setExpandCount(totalCount);
        return totalCount;
    }

    /**点击下一页的分页数据
     */
    public static TableAreaResult createTableAreaResultForNextPage(TableInput tableInput, HeadExDto currentCell, TablePageInfo tablePageInfo) {

        if(tablePageInfo == null){
            return null;
        }

        TableRunningParam runningParam = tableInput.getRunningParam();

        // The page index is advanced on the caller's object before any lookup and written back to
        // the cache further down, so the next request continues from here.
        tablePageInfo.setPageIndex(tablePageInfo.getPageIndex() + 1);

        long beginTime = System.currentTimeMillis();

        String fieldNumber = currentCell.getDimNumber();

        BizModelBean bizModelBean = runningParam.getBizModelBean();
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        if(bizModelDim == null){
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "AdanalyticsSpread_107", "epm-emr-business"));
        }

        if(bizModelDim.getDimensionBean() == null){
            throw new KDBizException(ResManager.loadKDString("非维度类型的单元格展开暂不支持。", "AdanalyticsSpread_106", "epm-emr-business"));
        }
        //非分页的维度展开生成
        log.info("emr JXFX TableExpandHelper getMembersForSheet COL begin:"+beginTime);
        List<List<CellMember>> colSingleMembers = TableMemberHelper.getMembersForSheet(tableInput, false);
        log.info("emr JXFX TableExpandHelper getMembersForSheet COL end cost:"+(System.currentTimeMillis()-beginTime));

        beginTime = System.currentTimeMillis();
        List<List<CellMember>> rowSingleMembers = new ArrayList<List<CellMember>>(1);


        log.info("emr JXFX TableExpandHelper createCellMemberFromCache ROW begin:"+beginTime);

        List<CellMember> currentRowCells = TableMemberHelper.getMembersForSheet(tableInput, true, currentCell.getHeadObject());
        //取得下一页数据
        Map<String, List<CellMember>> rowMemberMap = TableMemberHelper.createCellMemberFromCacheForExpnad(runningParam, tablePageInfo, currentRowCells);
        List<List<CellMember>> rowMembers = rowMemberMap.values().stream().collect(Collectors.toList());

        log.info("emr JXFX TableExpandHelper createCellMemberFromCache ROW end cost:"+(System.currentTimeMillis()-beginTime));

        beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableExpandHelper getPage ROW begin:"+beginTime);

        rowSingleMembers = TablePaginationHelper.getPage(rowMembers, tablePageInfo.getPageSize(), tablePageInfo.getPageIndex());

        //修复查询的行集合的成员
        repairRows(rowSingleMembers, currentRowCells);

        log.info("emr JXFX TableExpandHelper getPage ROW end cost:"+(System.currentTimeMillis()-beginTime));
        //重新放入缓存，因为页码发生了变化
        TableMemberPageHelper.cacheTablePageInfo(runningParam.getPageCache(), tablePageInfo);

        List<Point> moreCellPoints =  new ArrayList<Point>(1);

        List<CellMember> moreRow = createMoreRow(currentRowCells, tablePageInfo, fieldNumber);
        if(moreRow != null) {
            rowSingleMembers.add(moreRow);
            // The point's second coordinate is the zero-based index of the more line within this
            // page's lines.
            moreCellPoints.add(new Point(currentCell.getColIndex(), rowSingleMembers.size() -1));
        }

        TableSheetHelper.createRangeWindow(tableInput.getSheet());
        //构造数据区域
        int topRow = currentCell.getRowIndex();
        // A page of 51 lines starting at row 10 ends at row 60. With 3 row dimensions and 12
        // column members, the data columns run from 3 to 14.
        int bottomRow = topRow + rowSingleMembers.size() - 1;
        int leftCol = runningParam.getRowDims().size();
        int rightCol = leftCol + colSingleMembers.size() - 1;

        RangeWindow rangeWindow = new RangeWindow(topRow, bottomRow, leftCol,  rightCol);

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
     * Returns null on the last page, or when the expanded field's cell carries no expand info. The
     * field match ignores case. Non-matching cells are added as the same objects, not copies.
     */
    protected static List<CellMember> createMoreRow(List<CellMember> currentCells, TablePageInfo tablePageInfo,
            String fieldNumber) {

        List<CellMember> moreRow = null;
        boolean isLastPage = TableMemberPageHelper.isLastPage(tablePageInfo);
        //不是最后一页设置更多按钮
        if(!isLastPage){
            moreRow = new ArrayList<CellMember>(currentCells.size());
            for(CellMember childCell :  currentCells) {

                if(fieldNumber.equalsIgnoreCase(childCell.getFieldNumber())){

                    if(childCell.getExpandInfo() == null){
                        moreRow = null;
                        return moreRow;
                    }

                    TableExpandInfo moreExpandInfo = new TableExpandInfo(HeadVoHelper.createCellFlag(),
                            childCell.getExpandInfo().getParentCellFlag(), childCell.getExpandInfo().getExpandCount(), childCell.getExpandInfo().getExpandLevel());

                    CellMember moreCell = new CellMember(fieldNumber, HeadVoHelper.getMoreMessage(),
                            tablePageInfo.getPageId().toString(), false, moreExpandInfo, tablePageInfo);
                    moreRow.add(moreCell);
                }else{
                    moreRow.add(childCell);
                }
            }
        }
        return moreRow;
    }

    /**
     * Gives each page cell a fresh expand info wherever the clicked line's cell in the same slot
     * has one, copying count, level and parent flag with a new cell flag. Slots are matched by
     * index, so no row may be longer than currentCells.
     */
    protected static void repairRows(List<List<CellMember>> rowMembers, List<CellMember> currentCells) {

        for(List<CellMember> row : rowMembers) {
            for(int i = 0 ; i < row.size(); i ++) {

                CellMember cell = row.get(i);
                CellMember copyCell = currentCells.get(i);
                if(copyCell.getExpandInfo() != null) {
                    TableExpandInfo expandInfo = new TableExpandInfo();
                    expandInfo.setExpandCount(copyCell.getExpandInfo().getExpandCount());
                    expandInfo.setExpandLevel(copyCell.getExpandInfo().getExpandLevel());
                    expandInfo.setCellFlag(HeadVoHelper.createCellFlag());
                    expandInfo.setParentCellFlag(copyCell.getExpandInfo().getParentCellFlag());
                    cell.setExpandInfo(expandInfo);
                }
            }
        }
    }


}

/*
 * Expands a clicked row- or column-header member into its child members and keeps the open counts
 * of header cells in step. getChildMemsBySelect resolves the cell through
 * HeadVoHelper.getHeadExDto. getShowChilds then loads the member's children from the thread cache,
 * filters them, pages them on a double click and filters them by permission. getMembersByRelation
 * or getMembersByMutil turn the result into one CellMember list per header dimension. Open and
 * expand counts live on the sheet's MutilHeadVo objects, so these methods change the sheet in
 * place; updateParenOpenRowCount carries a changed count up the cellFlag/parentCellFlag chain.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.adanalytics.spread.SpreadDimMemberHelper;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Stateless static helpers; the only state they touch is on the sheet's header objects and, for
 * the last 'more' cell, the ThreadCache.
 */
public class HeadExpandHelper implements EmrAnalyticsConstant {


    /**
     * 设置父节点 开合状态数
     *
     * @param header
     * @param s
     * @param openCount
     * @param isClick
     * @param end
     */
    public static void updateParenOpenRowCount(Header header, MutilHeadVo s, int openCount, boolean isClick, int end) {
        // Nothing to carry upward when no rows were opened or there is no range before the opened
        // cell; the search always starts at index 0.
        if (openCount < 1 || end == 0) {//前面都没有单元格
            return;
        }
        updateParenOpenRowCount(header, s, openCount, isClick, 0, end);
    }

    /**
     * Finds, in the header objects from statrt to end, each member in any header dimension whose
     * cellFlag equals s's parentCellFlag and adjusts its open count. It then recurses from that
     * ancestor with end set to the ancestor's own index, so the change climbs the whole parent
     * chain; a top-level s with an empty parentCellFlag changes nothing.
     */
    public static void updateParenOpenRowCount(Header header, MutilHeadVo s, int openCount, boolean isClick, int statrt, int end) {
        if (s == null) {
            return;
        }
        if (openCount < 1 || end == 0) {
            return;
        }
        String openParent = s.getParentCellFlag();
        if (StringUtils.isNotEmpty(openParent)) {
            List<String> dimNums = header.getDimNums();
            // The loop does not stop at the first match, so every matching member in the range is
            // updated.
            header.iteratorObjects(statrt, end, e -> {
                Map<String, IHeadVo> allMemberMap = e.getAllMemberMap();
                if (!allMemberMap.isEmpty()) {
                    for (String dimNumber : dimNums) {
                        MutilHeadVo singleMap = null;
                        IHeadVo singleMapObject = allMemberMap.get(dimNumber);
                        // A relation head keeps its dimension member as a nested MutilHeadVo, so
                        // both kinds reduce to the MutilHeadVo that carries the cell flags and
                        // open count.
                        if (singleMapObject instanceof MutilHeadVo) {
                            singleMap = (MutilHeadVo) singleMapObject;
                        } else if (singleMapObject instanceof RelationHeadVo) {
                            singleMap = ((RelationHeadVo) singleMapObject).getDimMember();
                        }
                        if (singleMap != null && openParent.equals(singleMap.getCellFlag())) {
                            updateSingleParentOpenRowCount(openCount, singleMap, isClick);
                            if (!StringUtils.isEmpty(singleMap.getParentCellFlag())) {
                                // Goes through the 5-argument overload, which restarts at 0 and
                                // stops the climb once e.getIndex() is 0.
                                updateParenOpenRowCount(header, singleMap, openCount, isClick, e.getIndex());
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * A negative stored count is taken as 0 before the change: stored -2 plus openCount 3 gives 3,
     * and stored 5 with isAdd false and openCount 3 gives 2. A subtraction can still leave a
     * negative value.
     */
    protected static void updateSingleParentOpenRowCount(int openCount, MutilHeadVo s, boolean isAdd) {
        int oldOpenRowCount = 0;
        if (s.getOpenCount() > 0) {
            oldOpenRowCount = s.getOpenCount();
        }
        if (isAdd) {
            s.setOpenCount(oldOpenRowCount + openCount);
        } else {
            s.setOpenCount(oldOpenRowCount - openCount);
        }
    }

    /**
     * Returns one list per header dimension, in header order. The clicked dimension gets the
     * visible children of the clicked member; every other dimension gets at most one member copied
     * from the clicked header object. Returns null when the cell is outside the header areas,
     * carries no dimension member, or has no visible children.
     */
    public static List<CellMember>[] getChildMemsBySelect(SpreadInput spreadInput, int r, int c, boolean isDblClick) {
        AnalysisSheet sheet = spreadInput.getSheet();
        MemberAnalysisService service = spreadInput.getService();
        HeadExDto tuple = HeadVoHelper.getHeadExDto(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.getHeadObject();
        MutilHeadVo memberMap = tuple.getExpandHeadVo();
        // A null field bean makes getShowChilds return an empty list, so this method then returns
        // null.
        BizModelFieldBean curFieldBean = AdanalyticsModelHelper.getRelationFiled(service.getModelId(), service.getBizModelId(),
                tuple.getDimNumber());
        List<CellMember>[] result = null;
        if (headObject != null && memberMap != null) {
            boolean isRow = tuple.getRow();
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            // getShowChilds also sets the open count, and on a double click the expand count, on
            // memberMap before any lists are built.
            List<MemberBean> memberList = getShowChilds(spreadInput, r, c, memberMap, isRow, curFieldBean, isDblClick);
            if (memberList.isEmpty()) {
                return null;
            }
            result = new List[dimNums.size()];
            // For a row header the column index picks the dimension, and for a column header the
            // row index does, as in HeadVoHelper.getHeadObject; clicking row 7, column 1 of a row
            // header makes dimension 1 the expanded one.
            int index = isRow ? c : r;
            for (int i = 0; i < result.length; i++) {
                if (spreadInput.getService().isRelation()) {
                    result[i] = getMembersByRelation(service.getModelId(), service.getBizModelId(), headObject, memberList, dimNums, index, i);
                } else {
                    result[i] = getMembersByMutil(service.getModelId(), service.getBizModelId(), headObject, memberList, dimNums, index, i);
                }
            }

        }
        return result;
    }

    /**
     * 关联关系，获取展开数据
     *
     * @param headObject
     * @param rowORColindex
     * @param index
     * @return
     */
    protected static List<CellMember> getMembersByRelation(Long modelId, Long bizModelId, HeadObject headObject,
                                                           List<MemberBean> memberList, List<String> dimNums, int rowORColindex, int index) {
        // Both the relation head vo and its field bean must exist for every header dimension;
        // otherwise a KDBizException naming the dimension number aborts the whole expansion.
        String fieldNumber = dimNums.get(index);
        RelationHeadVo otherDimMap = RelationHeadVoHelper.getMember(headObject, fieldNumber, false);
        if (otherDimMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不存在。", "AdanalyticsSpread_108", "epm-emr-business", new Object[0]), fieldNumber));
        }
        BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(modelId, bizModelId, otherDimMap.getFieldNumber());
        if (relationFieldBean == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不存在。", "AdanalyticsSpread_108", "epm-emr-business", new Object[0]), fieldNumber));
        }
        List<CellMember> cellMembers = new ArrayList<>(memberList.size());
        // For the clicked dimension each visible child becomes one CellMember, in the order
        // getShowChilds returned them.
        if (index == rowORColindex) {
            for (MemberBean memberBean : memberList) {
                cellMembers.add(new CellMember(fieldNumber, memberBean.getNameString(), memberBean.getNumber(), false, memberBean));
            }
            //非十字区,就取原始值
        } else {
            // Other dimensions keep the clicked row's value. A valid member id is resolved to a
            // MemberBean from the thread cache, falling back to the name and number on the head
            // vo. A head vo without a dimension member is a plain field and is copied with its
            // value, source value and metric flag.
            if (otherDimMap.getDimMember() != null && LongUtil.isvalidLong(otherDimMap.getDimMember().getId())) {
                DimensionBean dimensionBean = relationFieldBean.getDimensionBean();
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimensionBean.getNumber(),
                        otherDimMap.getDimMember().getId());
                if (memberBean != null) {
                    cellMembers.add(new CellMember(fieldNumber, memberBean.getNameString(), memberBean.getNumber(), false, memberBean));
                } else {
                    cellMembers.add(new CellMember(fieldNumber, otherDimMap.getDimMember().getName(), otherDimMap.getDimMember().getNumber(), false, null));
                }
            } else {
                cellMembers.add(new CellMember(otherDimMap.getFieldNumber(), otherDimMap.getFieldVal(), otherDimMap.getSourceVal(), otherDimMap.isMetric(), null));
            }
        }
        return cellMembers;
    }

    /**
     * 多维度，获取展开数据
     *
     * @param headObject
     * @param rowORColindex
     * @param index
     * @return
     */
    protected static List<CellMember> getMembersByMutil(Long modelId, Long bizModelId, HeadObject headObject,
                                                        List<MemberBean> memberList, List<String> dimNums, int rowORColindex, int index) {
        String fieldNumber = dimNums.get(index);
        // Here the field bean is looked up by the header dimension number itself, and a missing
        // bean throws.
        BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(modelId, bizModelId, fieldNumber);
        if (relationFieldBean == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不存在。", "AdanalyticsSpread_108", "epm-emr-business", new Object[0]), fieldNumber));
        }
        List<CellMember> cellMembers = new ArrayList<>(memberList.size());
        if (index == rowORColindex) {
            for (MemberBean memberBean : memberList) {
                cellMembers.add(new CellMember(fieldNumber, memberBean.getNameString(), memberBean.getNumber(), false, memberBean));
            }
            //非十字区,就取原始值
        } else {
            // An unresolved member or a field without a dimension adds nothing, so the list for
            // that dimension can be empty.
            MutilHeadVo otherDimMap = MutilHeadVoHelper.getMember(headObject, fieldNumber, false);
            if (otherDimMap != null && relationFieldBean.getDimensionBean() != null) {
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, relationFieldBean.getDimensionBean().getNumber(),
                        otherDimMap.getId());
                if (memberBean != null) {
                    cellMembers.add(new CellMember(fieldNumber, memberBean.getNameString(), memberBean.getNumber(), false, memberBean));
                }
            }
        }
        return cellMembers;
    }


    protected static List<MemberBean> getShowChilds(SpreadInput spreadInput, int r, int c, MutilHeadVo memberMap, boolean isShowRow,
                                                    BizModelFieldBean relationFieldBean, boolean isDblClick) {
        // A field not bound to a dimension has no children to show.
        if (relationFieldBean == null || relationFieldBean.getDimensionBean() == null) {
            return new ArrayList<>(16);
        }
        String dimNum = relationFieldBean.getDimensionBean().getNumber();
        AnalysisSheet sheet = spreadInput.getSheet();
        MemberAnalysisService service = spreadInput.getService();
        Long modelId = service.getModelId();
        long memberId = memberMap.getId();
        //先按ID从缓存取成员，取不到子节点时再按编码重新查询
        MemberBean node = EpbsThreadCache.findMemberBeanById(modelId, dimNum, memberId);
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {//特殊处理
            String dimMenNum = memberMap.getNumber();
            node = EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, memberMap.getViewId(), dimMenNum);
        }
        if (node == null) {
            return new ArrayList<>(16);
        }
        // The children are copied into a new list, and each filter below builds a fresh list
        // rather than editing the node's own list.
        List<MemberBean> childs = new ArrayList<>(node.getChildren());
        boolean filterAgg = service.getParam().getHeadAreaDto().isFilterAgg();//是否展示聚合数据
        if (service.getCurrencyDimSet().contains(dimNum)) {//币种维度下过滤掉DC成员
            childs = childs.stream().filter(n -> !"DC".equals(n.getNumber())).collect(Collectors.toList());
        }
        // When aggregation data is hidden, children whose aggoprt equals the AggoprtEnum.SKIP
        // value are dropped.
        if (!filterAgg) {
            childs = childs.stream().filter(n -> !StringUtils.equals(AggoprtEnum.SKIP.getValue(), n.getAggoprt())).collect(Collectors.toList());
        }
        //处理单元格展示更多
        if (isDblClick) {
            childs = filterThresholdChilds(sheet, r, c, memberMap, isShowRow, childs);
        } else {
            // A normal expand stores the child count after the DC and SKIP filters but before the
            // permission filter, so the open count can exceed the number of children returned.
            memberMap.setOpenCount(childs.size());
        }
        // The flag is always true, so the permission filter runs whenever children remain.
        boolean isFilterPerm = true;//过滤成员权限

        if (isFilterPerm && CollectionUtils.isNotEmpty(childs)) {
            // Keying by member id in a LinkedHashMap keeps the child order and merges children
            // that share an id; the map is read back after filterMemberByPerm, so that call
            // narrows it in place.
            Map<Long, MemberBean> num2node = new LinkedHashMap<>(16);
            for (MemberBean child : childs) {
                num2node.put(child.getId(), child);
            }
            SpreadDimMemberHelper.filterMemberByPerm(modelId, num2node, dimNum);
            if (MapUtils.isEmpty(num2node)) {
                childs = new ArrayList<>();
            } else {
                childs = new ArrayList<>(num2node.values());
            }
        }
        return childs;
    }

    /**
     * Returns one page of children per double click and tracks progress in memberMap's expand
     * count. An expand count of 0 means nothing has been shown yet; otherwise it is one more than
     * the number of children already shown.
     */
    private static List<MemberBean> filterThresholdChilds(AnalysisSheet sheet, int r, int c, MutilHeadVo memberMap,
                                                          boolean isShowRow, List<MemberBean> childs) {
        // The page size is 1,000,000 divided by the size of the opposite header, at least 1; a
        // column header size of 4000 gives 250 children per page.
        int exitRowOrColSize = isShowRow ? sheet.getMaxColHeaderSize() : sheet.getMaxRowHeaderSize();
        int exitRowOrCol = memberMap.getExprandCount();
        int size = (int) Math.floor(1000000 / exitRowOrColSize);
        if (size == 0) {
            size = 1;
        }
        boolean isFirst = exitRowOrCol == 0;
        int count = exitRowOrCol;//展示了多少行
        List<MemberBean> nodeList = new ArrayList<>(16);
        // The -1 undoes the extra 1 stored after the first page. With 600 children and a page of
        // 250: call one returns 0..249 and stores 251. Call two starts at 250, returns 250..499
        // and stores 501. Call three starts at 500; 600 is not above 750, so it returns 500..599
        // and resets the count.
        int start = exitRowOrCol;
        if (start != 0) {
            start = start - 1;
        }
        if (childs.size() > start + size) {
            for (int i = start; i < start + size; i++) {
                nodeList.add(childs.get(i));
            }
            childs = nodeList;
            // The first page stores one more than the children returned; later pages add the page
            // length.
            count = isFirst ? childs.size() + 1 : count + childs.size();//处理处理单元格展示更多的开合数据
            memberMap.setExprandCount(count);//用于下次点击显示更多展示后续行
        } else {
            // The last or only page resets the expand count to 0, so the next double click starts
            // from the first child.
            memberMap.setExprandCount(0);
            count = childs.size();//展示了多少行
            if (!isFirst) {
                //已经调用过展示更多了，会有一些子节点
                for (int i = start; i < count; i++) {
                    nodeList.add(childs.get(i));
                }
                childs = nodeList;
            }
        }
        // On the first call the clicked member's own open count is set: 251 in the trace above, or
        // the child count when all children fit on one page. Later calls add the page length to
        // the ancestor cell that fillMoreCellOpenCount finds.
        if (isFirst) {//只有第一次展示才+1
            memberMap.setOpenCount(count);
        } else {
            fillMoreCellOpenCount(sheet, memberMap.getParentCellFlag(), isShowRow, r, c, childs.size());//设置点击更多后面的开合数据
        }
        return childs;
    }

    /**
     * Scans the header objects before the clicked position and adds count to the open count of the
     * first member, in the clicked dimension, whose cellFlag equals openParent. It then records
     * that header index in ThreadCache under trueparentshowmoreindex; if nothing matches, nothing
     * changes.
     */
    protected static void fillMoreCellOpenCount(AnalysisSheet sheet, String openParent, boolean isRow, int r, int c, int count) {
        Header header = sheet.getHeader(isRow);
        // For a row header c selects the dimension and r ends the scan; for a column header the
        // two swap.
        String dimNum = header.getDimNums().get(isRow ? c : r);
        int end = (isRow ? r : c);
        for (int i = 0; i < end; i++) {
            HeadObject headObject = header.get(i, false);
            if (headObject != null) {
                MutilHeadVo sMap = MutilHeadVoHelper.getMember(headObject, dimNum, true);
                if (sMap.getCellFlag().equals(openParent)) {
                    sMap.setOpenCount(count + sMap.getOpenCount());
                    ThreadCache.put("trueparentshowmoreindex", i);//UPDATE LAST SHOW MORE CELL INDEX
                    return;
                }
            }
        }
    }


}

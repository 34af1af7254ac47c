/*
 * Turns selected dimension members into concrete member lists for spreadsheet analysis, and
 * filters members by data-query permission. getDimMembers expands each selection through its
 * member range and keeps tree order. It can then pass its result map to filterMemberByPerm, which
 * removes disallowed entries in place; filterMembersByPerm does the same for a list. The two
 * converters map between per-dimension arrays of CellMember lists and MemberBean lists, keeping
 * array positions.
 */
package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.analysis.DataQueryPermHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class SpreadDimMemberHelper {


    /**
     * Returns an empty map when the dimension is not found or nothing is selected. The
     * LinkedHashMap keeps insertion order: selections in their given order, and tree order within
     * each. A member reached by two selections stays at its first position.
     */
    public static Map<Long, MemberBean> getDimMembers(Long modelId,Long dimId,List<EmrDefaultDimMember> selectMembers,boolean isFilterPerm){
        Map<Long, MemberBean> idToMemberMap = new LinkedHashMap<>(16);
        DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(modelId, dimId);
        if(dimensionBean==null){
            return idToMemberMap;
        }
        if(selectMembers!=null&&!selectMembers.isEmpty()){
            boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
            for(EmrDefaultDimMember selectMember:selectMembers){
                MemberRangeItem rangeItem = SpreadMemberHelper.getMemberRangeItem(dimensionBean.getNumber(),selectMember, modelId);
                rangeItem.setMemberId(selectMember.getId());
                List<MemberBean> sortMembers = AdanalyticsMemberHelper.getTreeSortMembers(modelId,dimId, selectMember.getId(), rangeItem.getRangeEnum());
                List<Long> realMemberIds = new ArrayList<>(sortMembers.size());
                // matchItems yields the members inside the range; in a currency dimension the
                // member numbered "DC" is left out, so it never reaches the result.
                rangeItem.matchItems(m->{
                    if (isCurrency&&"DC".equals(m.getNumber())){

                    }else{
                        realMemberIds.add(m.getId());
                    }
                });
                //保持树形结构排序
                for(MemberBean memberBean:sortMembers){
                    // Walking sortMembers instead of the matched ids keeps tree order. For
                    // example, if sortMembers is [P, C1, C2] and the range matched C2 then C1, the
                    // map gets C1 then C2, and P is skipped.
                    if(realMemberIds.contains(memberBean.getId())){
                        idToMemberMap.put(memberBean.getId(),memberBean);
                    }
                }
            }         //权限过滤
            // Permission filtering runs once, after all selections are merged, and removes entries
            // from this same map.
            if(isFilterPerm){
                filterMemberByPerm(modelId,idToMemberMap,dimensionBean.getNumber());
            }
            return idToMemberMap;
        }
        return idToMemberMap;
    }

    /**
     * Returns the input list itself when it is empty or when the permitted count equals the
     * requested count, and an empty list when nothing is permitted. Otherwise it builds a new list
     * in input order holding only permitted members. Ids are compared as a set, so duplicate
     * members are kept or dropped together.
     */
    public static List<MemberBean> filterMembersByPerm(Long modelId,String dimNum,List<MemberBean> childs){
        Set<Long> memberIds = childs.stream().map(m -> m.getId()).collect(Collectors.toSet());

        if (memberIds.size() == 0) {
            return childs;
        }

        Set<Long> hadMemberIds = DataQueryPermHelper.getPermMemberIds(modelId, dimNum, memberIds);
        if (hadMemberIds.size() == 0) {
            return new ArrayList<>(1);
        }
        if (hadMemberIds.size() == memberIds.size()) {
            return childs;
        }

        List<MemberBean> list = new ArrayList<>(memberIds.size());
        for (MemberBean memberBean : childs) {
            if (hadMemberIds.contains(memberBean.getId())) {
                list.add(memberBean);
            }
        }
        return list;
    }

    /**
     * 根据权限过滤成员
     *
     * @param modelId
     * @param idToMemberMap
     * @param dimNum
     */
    public static void filterMemberByPerm(Long modelId, Map<Long, MemberBean> idToMemberMap, String dimNum) {
        // The ids are copied into a separate set so that removing map entries in the loop below
        // does not alter the collection being iterated.
        Set<Long> memberIds = idToMemberMap.keySet().stream().collect(Collectors.toSet());

        if (memberIds.size() == 0) {
            return;
        }

        Set<Long> hadMemberIds = DataQueryPermHelper.getPermMemberIds(modelId, dimNum, memberIds);
        if (hadMemberIds.size() == memberIds.size()) {
            return;
        }
        for (Long memberId : memberIds) {
            if (!hadMemberIds.contains(memberId)) {
                idToMemberMap.remove(memberId);
            }
        }
    }


    /**
     * A null array gives null; otherwise slot i of the result holds the MemberBeans of the
     * CellMembers in slot i, in the same order.
     */
    public static List<MemberBean>[] converToMemberBeans(List<CellMember>[] cellMembers){
        if (null == cellMembers) {
            return null;
        }
        List<MemberBean>[] dimAndMembers =new ArrayList[cellMembers.length];
        for (int i = 0; i < cellMembers.length; i++) {
            List<CellMember> item = cellMembers[i];
            dimAndMembers[i] = item.stream().map(m-> m.getMemberBean()).collect(Collectors.toList());
        }
        return dimAndMembers;
    }

    /**
     * Inverse of converToMemberBeans: wraps each MemberBean in a new CellMember, slot by slot.
     */
    public static List<CellMember>[] converToCellMembers(List<MemberBean>[] dimAndMembers){
        if (null == dimAndMembers) {
            return null;
        }
        List<CellMember>[] cellMembers = new ArrayList[dimAndMembers.length];
        for (int i = 0; i < dimAndMembers.length; i++) {
            List<MemberBean> item = dimAndMembers[i];
            cellMembers[i] = item.stream().map(m->new CellMember(m)).collect(Collectors.toList());
        }
        return cellMembers;
    }

}

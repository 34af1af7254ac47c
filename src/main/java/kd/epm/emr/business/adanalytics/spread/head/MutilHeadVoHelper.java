/*
 * Builds header objects for cells of the analysis spreadsheet and reads member data back out of a
 * HeadObject, one dimension at a time. A MutilHeadVo is made either from a real MemberBean or from
 * a CellMember's raw values. The reading methods look up one dimension, unwrap a RelationHeadVo to
 * its inner dimension member when it has one, and then return its number, name, id or leaf flag
 * with a fallback value. getShowValue caches its display text in the header's msv field under the
 * current showType, so it changes the headers it reads. getCurIndex finds a row's member position
 * when rows list every combination of several dimensions' members.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class MutilHeadVoHelper implements EmrAnalyticsConstant {
    /**
     * Each call draws a fresh generated cell flag, so two headers built from the same member still
     * get different cell flags.
     */
    public static MutilHeadVo getHeadVo(MemberBean node) {
        MutilHeadVo vo = new MutilHeadVo();
        vo.setId(node.getId());
        vo.setNumber(node.getNumber());
        vo.setName(node.getNameString());
        vo.setCellFlag(GlobalIdUtil.genStringId());
        vo.setLevel(node.getLevel());
        vo.setViewId(node.getViewId());
        // parentNum stays unset for a root member, which has no parent bean.
        if (node.getParent() != null) {
            vo.setParentNum(node.getParent().getNumber());
        }
        vo.setIsleaf(node.isLeaf());
        //展示类型 名称 编码  编码+名称
        vo.setShowType(node.getDataType());
        // getShowValue returns msv as it is while showType equals the requested display type, so
        // this long number is what it returns until a different type is asked for.
        vo.setMsv(node.getLongNumber());//longnumber
        vo.setStatus(0);
        return vo;
    }



    /**
     * Builds a leaf placeholder header for a cell that has no member bean: the id and view id are
     * 0, the number comes from the source value, and the name comes from the field value, with
     * null turned into an empty string.
     */
    public static MutilHeadVo getHeadVoByCellMember(CellMember member) {
        MutilHeadVo vo = new MutilHeadVo();
        vo.setId(0L);
        vo.setNumber(member.getSourceVal() ==null?"":member.getSourceVal().toString());
        vo.setName(member.getFieldVal() ==null?"":member.getFieldVal().toString());
        vo.setCellFlag("");
        vo.setLevel(1);

        vo.setViewId(0L);
        vo.setIsleaf(true);
        //展示类型 名称 编码  编码+名称
        vo.setShowType(FloatMemberDisplayEnum.NUMBERANDNAME.getNumber());
        // showType is preset to number-and-name but msv holds only the name, so getShowValue with
        // NUMBERANDNAME returns this name as it is instead of building "number name".
        vo.setMsv(vo.getName());
        vo.setStatus(0);
        return vo;
    }


    /**
     * 获取数结构保存的格式:
     * key:维度编码
     * value: member
     */
    public static Map<String, SimpleDimMember> getDimMemberMap(HeadObject headObject, Long modelId, List<String> dims) {
        // LinkedHashMap keeps the order of dims, but the map can have fewer entries than dims
        // because unresolved dimensions are skipped.
        Map<String, SimpleDimMember> rcDimMemMap = new LinkedHashMap<>(dims.size());
        for (String dimNum : dims) {
            IHeadVo headVo = headObject.getSingleDimMember(dimNum);
            // A relation header without an inner member stays a RelationHeadVo, fails the
            // MutilHeadVo check below, and so adds nothing to the map.
            if (headVo instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo) headVo;
                if(relationHeadVo.getDimMember()!=null){
                    headVo = relationHeadVo.getDimMember();
                }
            }


            if (headVo instanceof MutilHeadVo) {
                MutilHeadVo vo = (MutilHeadVo) headVo;
                // Headers with no valid view id are skipped, and so are headers whose view is not
                // found for this model in the thread cache.
                if(!LongUtil.isvalidLong(vo.getViewId())){
                    continue;
                }
                ViewBean viewBean = EpbsThreadCache.findViewBeanById(modelId, vo.getViewId());
                if(viewBean!=null){
                    SimpleDimMember sdm = new SimpleDimMember(vo.getNumber(), viewBean.getNumber(), dimNum);
                    sdm.setId(vo.getId());
                    rcDimMemMap.put(dimNum, sdm);
                }
            }
        }
        return rcDimMemMap;
    }

    /**
     * The header is returned as it is, or the relation header's inner member is returned, which
     * may be null even when isNullCreate is true. A new empty header or null is returned only when
     * there is no header of either type.
     */
    public static MutilHeadVo getMember(HeadObject headObject,String dimNum,boolean isNullCreate){
        IHeadVo member = headObject.getSingleDimMember(dimNum);
        if (member instanceof MutilHeadVo) {
            return (MutilHeadVo) member;
        } else  if (member instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo =(RelationHeadVo)member;
            return relationHeadVo.getDimMember();
        }
        else {
            if(isNullCreate){
                return new MutilHeadVo();
            }else {
                return null;
            }
        }
    }

    /**
     * This throws only when no header exists at all and tips are wanted. A relation header with no
     * inner member, or any other header type, returns an empty string.
     */
    public static String getMemberNum(HeadObject headObject, String dimNum,boolean isNeedTips) {

        IHeadVo member = headObject.getSingleDimMember(dimNum);
        if (member instanceof MutilHeadVo) {
            return ((MutilHeadVo) member).getNumber();
        }else if (member instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo =(RelationHeadVo)member;
            if(relationHeadVo.getDimMember()!=null){
                return relationHeadVo.getDimMember().getNumber();
            }
        }
        if(member == null&&isNeedTips){
            throw new KDBizException(String.format(ResManager.loadKDString("%s缺失行列头成员","HeadObject_0","epm-emr-common",new Object[0]), dimNum ));
        }
        return "";
    }


    /**
     * The name is an empty string when the header is missing or has no inner member.
     */
    public static String getMemberName(HeadObject headObject, String dimNum) {
        String memeberName = "";
        IHeadVo member = headObject.getSingleDimMember(dimNum);
        if (member instanceof MutilHeadVo) {
            memeberName = ((MutilHeadVo) member).getName();
        }else if (member instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo =(RelationHeadVo)member;
            if(relationHeadVo.getDimMember()!=null){
                memeberName = relationHeadVo.getDimMember().getName();
            }
        }
        return memeberName;
    }

    /**
     * The id is 0 when the header is missing or has no inner member.
     */
    public static long getMemberId(HeadObject headObject, String dimNum) {
        long memeberId = 0L;
        IHeadVo member = headObject.getSingleDimMember(dimNum);
        if (member instanceof MutilHeadVo) {
            memeberId = ((MutilHeadVo) member).getId();
        }else if (member instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo =(RelationHeadVo)member;
            if(relationHeadVo.getDimMember()!=null){
                memeberId = relationHeadVo.getDimMember().getId();
            }
        }
        return memeberId;
    }

    /**
     * A missing header, or one with no inner member, counts as a leaf.
     */
    public static boolean isLeaf(HeadObject headObject, String dimNum) {
        boolean isLeaf = true;
        IHeadVo member = headObject.getSingleDimMember(dimNum);
        if (member instanceof MutilHeadVo) {
            isLeaf = ((MutilHeadVo) member).isIsleaf();
        }else if (member instanceof RelationHeadVo) {
            RelationHeadVo relationHeadVo =(RelationHeadVo)member;
            if(relationHeadVo.getDimMember()!=null){
                isLeaf = relationHeadVo.getDimMember().isIsleaf();
            }
        }
        return isLeaf;
    }

    /**
     * The list holds one member number per dimension, in the order of dims, and the whole call
     * throws if any dimension has no header.
     */
    public static List<String> getCombineList(HeadObject headObject, List<String> dims) {
        List<String> list = new ArrayList<>(16);
        dims.forEach(e -> list.add(getMemberNum(headObject, e, true)));
        return list;
    }




    /**
     * For example, dims [A, B] with member numbers "x" and "y" and separator "|" give "x|y".
     */
    public static String getCombineString(HeadObject headObject, List<String> dims, String separator) {
        return String.join(separator, getCombineList(headObject, dims));
    }

    /**
     * 获取单元格的展示值
     */
    public static String getShowValue(HeadObject headObject, FloatMemberDisplayEnum typeEnum, String dimNum) {
        // The result is null when there is no header. Otherwise the header found here has its
        // showType, status and msv overwritten below.
        MutilHeadVo map = getMember(headObject,dimNum,false);
        if(map == null){
            return null;
        }
        String showType = map.getShowType();
        if (showType != null) {
            // This is a cache hit: the text already built for this display type is returned.
            if (showType.equals(typeEnum.getNumber())) {
                return map.getMsv();
            }
        }
        map.setShowType(typeEnum.getNumber());

       String displayContent = "";
        switch (typeEnum) {
            case NUMBER:
                displayContent = getMemberNum(headObject,dimNum, true);
                break;
            case NAME:
                displayContent = getMemberName(headObject,dimNum);
                break;
            default:
                // The default case covers NUMBERANDNAME and any other type, joining number and
                // name with one space.
                displayContent = getMemberNum(headObject,dimNum, true) + " " + getMemberName(headObject,dimNum);
        }

        // Only when the head object has no version does a non-leaf get the "+  " prefix and status
        // 1 while a leaf gets status 0. When a version is set, the status is left unchanged.
        if(StringUtils.isEmpty(headObject.getVersion())){
            if (!map.isIsleaf()) {
                displayContent = "+  " + displayContent;
                map.setStatus(1) ;//折叠
            } else {
                map.setStatus(0);//叶节点
            }
        }

        map.setMsv(displayContent);
        return displayContent;
    }

    /**
     * Rows list the cartesian product of the dimension member lists, with the last dimension
     * changing fastest, and totalSize must equal the product of all list sizes. For sizes [2,3,4]
     * and total 24, row 17 gives dim0 17/12=1, dim1 (17/4)%3=1 and dim2 17%4=1, because
     * 1*12+1*4+1=17. A single dimension takes the first branch, and an empty member list makes the
     * division throw ArithmeticException.
     */
    public static int getCurIndex(int cuRow, int totalSize, int dimIndex, List<MemberBean>[] dimAndMember) {
        int index = 0;
        int dimSize = dimAndMember.length;
        List<MemberBean> nodeList = dimAndMember[dimIndex];
        int curMemSize = nodeList.size();
        int otherCount = 1;
        // 计算当前成员的位置
        if (dimIndex == dimSize - 1) {
            index = cuRow % curMemSize;
        } else if (dimIndex == 0) {
            otherCount = totalSize / curMemSize;
            index = cuRow / otherCount;
        } else {
            for (int i = dimIndex + 1; i < dimSize; i++) {
                otherCount *= dimAndMember[i].size();
            }
            index = (cuRow / otherCount) % curMemSize;
        }

        return index;
    }


}

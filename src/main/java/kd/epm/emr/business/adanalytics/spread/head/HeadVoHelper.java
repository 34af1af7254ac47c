/*
 * Finds and classifies the header object behind a sheet cell. getHeadObject maps a cell to the row
 * or column header from the sheet's dimension counts and header sizes. getHeadExDto adds the
 * clicked member, unwrapping a RelationHeadVo to its MutilHeadVo. isMoreCells and
 * isNotCompleteDimMem tell whether a header object is a 'more' placeholder or lacks a member for
 * some header dimension.
 */
package kd.epm.emr.business.adanalytics.spread.head;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.HeadDto;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class HeadVoHelper implements EmrAnalyticsConstant {

    /**
     * 是否为点击查看更多单元格
     *
     * @param headObject
     * @return
     */
    public static boolean isMoreCells(HeadObject headObject) {
        // A missing header object counts as a 'more' cell, and isNotCompleteDimMem likewise treats
        // it as incomplete.
        if (headObject == null) {
            return true;
        }
        String moreTips = getMoreMessage();
        List<String> msvs = new ArrayList<>(1);
        // A member's msv must equal the localized 'more' label prefixed by '+' or '-' and two
        // spaces; one matching member makes the whole object a 'more' cell.
        msvs.add("+  " + moreTips);
        msvs.add("-  " + moreTips);
        Map<String, IHeadVo> msvMap = headObject.getAllMemberMap();
        for (Map.Entry<String, IHeadVo> entry : msvMap.entrySet()) {
            if (msvs.contains(entry.getValue().getMsv())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断维度是否和环形区对象的维度相等
     *
     * @param headObject ：环形区
     * @param dimNums    ：行或列的所有维度的NUMBER集合
     * @return
     */
    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
        if (headObject == null) {
            return true;
        }
        if (isWp) {
            // With isWp the 'more' check is skipped and only a full match of dimensions is
            // required: dims [a, b] with members {a, c} fails on the missing b even though the
            // sizes agree.
            return (headObject.size() != dimNums.size()) || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        } else {
            return isMoreCells(headObject) || (headObject.size() != dimNums.size())
                    || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }
    }

    /**
     * 获取环形对象
     *
     * @param r     行
     * @param c     列
     * @param sheet
     * @return
     */
    public static HeadDto getHeadObject(int r, int c, AnalysisSheet sheet) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        Header header = null;
        int rcIndex;
        int memIndex;
        boolean isRow = true;
        // Row header area: columns before the row dimension count, and rows from the column
        // dimension count up to the row header size; the column header area mirrors this, and
        // corner or data cells return null. With 2 row dims and 3 col dims, cell (5,1) maps to row
        // dimension 1 and header object 5.
        if ((c < rowDimSize && r >= colDimSize) && r < sheet.getMaxRowHeaderSize()) {
            header = sheet.getRowHeader();
            rcIndex = c;
            memIndex = r;
        } else if (r < colDimSize && c >= rowDimSize && c < sheet.getMaxColHeaderSize()) {
            header = sheet.getColHeader();
            rcIndex = r;
            memIndex = c;
            isRow = false;
        } else {
            return null;
        }
        HeadObject headObject = null;
        String dimNum = null;
        if (header != null) {
            dimNum = header.getDimNums().get(rcIndex);
            // The header object is fetched by the absolute sheet row or column, not by an offset
            // into the header.
            headObject = header.get(memIndex, false);
        }
        return new HeadDto(headObject, dimNum, isRow);
    }

    public static HeadExDto getHeadExDto(int r, int c, AnalysisSheet sheet) {
        HeadDto tuple = getHeadObject(r, c, sheet);
        HeadObject headObject = null;
        IHeadVo member = null;
        MutilHeadVo mutilHeadVo = null;
        // Without a header object, isRow stays false and member and mutilHeadVo stay null, yet the
        // dimension number is still passed on when the cell lies in a header area.
        boolean isRow = false;
        if (tuple != null && tuple.getHeadObject() != null) {
            headObject = tuple.getHeadObject();
            member = headObject.getSingleDimMember(tuple.getDimNumber());
            if (member instanceof MutilHeadVo) {
                mutilHeadVo = (MutilHeadVo) member;
            } else if (member instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo) member;
                mutilHeadVo = relationHeadVo.getDimMember();
            }
            isRow = tuple.getRow();
        }
        return new HeadExDto(r, c, headObject, tuple == null ? null : tuple.getDimNumber(), member, isRow, mutilHeadVo);
    }

    public static String createCellFlag() {
        // Returns a generated string id from GlobalIdUtil; cellFlag and parentCellFlag values are
        // matched with equals in HeadExpandHelper.
        return GlobalIdUtil.genStringId();
    }

    public static String getMoreMessage() {
        // isMoreCells builds its prefixed forms from this localized label, so changing its key or
        // text changes which cells count as 'more' cells.
        return ResManager.loadKDString("更多", "EmrAnalyticsConstant_0", "epm-emr-common", new Object[0]);
    }

}

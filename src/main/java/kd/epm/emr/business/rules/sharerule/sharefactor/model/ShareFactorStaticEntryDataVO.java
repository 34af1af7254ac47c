/*
 * Models one static share factor row: a list of dimension column cells plus the row's value held
 * as a string. The copy constructor creates new cell objects, so the copy's list and cells can be
 * changed without touching the source. getMemberVal on a cell decides which form of the cell's
 * content to show.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.CollectionUtils;

public class ShareFactorStaticEntryDataVO {

    private List<ColData> colDataList;

    private String value;

    public ShareFactorStaticEntryDataVO() {
    }

    /**
     * The source must not be null. A null or empty source list gives an empty list, never null.
     * Each cell is rebuilt field by field, but val is copied by reference, so a mutable val object
     * is shared between the two rows.
     */
    public ShareFactorStaticEntryDataVO(ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO) {
        this.colDataList = new ArrayList<>(16);
        List<ColData> colDataList = shareFactorStaticEntryDataVO.getColDataList();
        if (CollectionUtils.isNotEmpty(colDataList)) {
            for (ColData colData : colDataList) {
                ColData newColData = new ColData();
                newColData.setBeanId(colData.getBeanId());
                newColData.setNumber(colData.getNumber());
                newColData.setMemberNum(colData.getMemberNum());
                newColData.setMemberId(colData.getMemberId());
                newColData.setVal(colData.getVal());
                this.colDataList.add(newColData);
            }
        }
        this.value = shareFactorStaticEntryDataVO.getValue();
    }

    public List<ColData> getColDataList() {
        return colDataList;
    }

    public void setColDataList(List<ColData> colDataList) {
        this.colDataList = colDataList;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    /**
     * One dimension cell of a row; memberId being set decides whether the cell stands for a member
     * or a plain value.
     */
    public static class ColData {

        private Long beanId;
        private String number;
        private Object val;
        private Long memberId;
        private String memberNum;

        public Long getBeanId() {
            return beanId;
        }

        public void setBeanId(Long beanId) {
            this.beanId = beanId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Object getVal() {
            return val;
        }

        public void setVal(Object val) {
            this.val = val;
        }

        public Long getMemberId() {
            return memberId;
        }

        public void setMemberId(Long memberId) {
            this.memberId = memberId;
        }

        public String getMemberNum() {
            return memberNum;
        }

        public void setMemberNum(String memberNum) {
            this.memberNum = memberNum;
        }

        @JsonIgnore
        public Object getMemberVal(){
            if (memberId == null) {
                return val;
            } else {
                return memberNum;
            }
        }
    }


}

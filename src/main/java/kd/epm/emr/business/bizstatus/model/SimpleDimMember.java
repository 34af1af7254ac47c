/*
 * Lightweight dimension member identified by number, view and dimension, with an id that also
 * serves as its permission id.
 */
package kd.epm.emr.business.bizstatus.model;

import java.io.Serializable;
import java.util.Objects;

import kd.epm.epbs.common.cache.permset.bean.IPermCheckBean;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 简单维度成员 模型
 */

public class SimpleDimMember implements IPermCheckBean<Long>, Serializable {

    private static final long serialVersionUID = 4642396012061657028L;
    // 维度成员id
    private long id;
    // 成员编码
    private String number;
    // 成员视图
    private String viewNum;

    // 父成员编码
    private String parentNum;
    /**
     * Holds the number replaced by the last replaceNum call that changed it.
     */
    private String oriNum;

    private String dimNum;

	public SimpleDimMember(String number, String viewNum, String dimNum) {
		super();
		this.number = number;
		this.viewNum = viewNum;
		this.dimNum = dimNum;
	}

    public SimpleDimMember(String number, String viewNum, String dimNum, SimpleDimMember pairDimMember) {
        super();
        this.number = number;
        this.viewNum = viewNum;
        this.dimNum = dimNum;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Example: number A then replaceNum(B) gives number B and oriNum A; replaceNum(B) again
     * changes nothing, and a later replaceNum(C) sets oriNum to B.
     */
    public void replaceNum(String nNum) {
        if (StringUtils.equals(number, nNum)) {
            return;
        }
        setOriNum(this.number);
        setNumber(nNum);
    }

    public String getViewNum() {
        return viewNum;
    }

    public void setViewNum(String viewNum) {
        this.viewNum = viewNum;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public String getComKey(boolean containView) {
        // With containView, view V1 and number M1 give V1@M1; without it only the number is used.
        return containView ? String.join("@", this.getViewNum(), this.getNumber()) : this.getNumber();
    }


    /**
     * dimNum and oriNum are ignored, so members of different dimensions with the same id, number,
     * view and parent are equal. These fields also feed QuickSearchList's hash index, so changing
     * them after a member is added makes its indexOf miss.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SimpleDimMember that = (SimpleDimMember) o;
        return id == that.id && Objects.equals(number, that.number) &&
                Objects.equals(viewNum, that.viewNum) &&
                Objects.equals(parentNum, that.parentNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number, viewNum, parentNum);
    }

    @Override
    public Long getPermId() {
        // id stays 0 unless setId was called.
        return getId();
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }
}

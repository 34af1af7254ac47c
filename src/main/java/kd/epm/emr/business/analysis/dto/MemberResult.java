/*
 * Result of a member fetch: a set of member numbers plus a type code for the kind of result,
 * Normal by default. Because a set is used, a repeated member number is stored only once.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.epm.emr.business.analysis.base.MemberResultTypeEnum;

/**
 * 成员取数结果
 */
public class MemberResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field names are used as they stand; subclasses can reach both fields directly because they
     * are protected.
     */
    protected Set<String> memberNumers = new HashSet<>(1);
    protected MemberResultTypeEnum resultTypeEnum = MemberResultTypeEnum.Normal;

    public MemberResult(){

    }
    /**
     * Takes the caller's set and type as given, so null arguments replace the empty-set and Normal
     * defaults.
     */
    public MemberResult(Set<String> memberNumers,MemberResultTypeEnum resultTypeEnum){
        this.memberNumers=memberNumers;
        this.resultTypeEnum=resultTypeEnum;
    }

    public Set<String> getMemberNumers() {
        return memberNumers;
    }

    public void setMemberNumers(Set<String> memberNumers) {
        this.memberNumers = memberNumers;
    }

    public MemberResultTypeEnum getResultTypeEnum() {
        return resultTypeEnum;
    }

    public void setResultTypeEnum(MemberResultTypeEnum resultTypeEnum) {
        this.resultTypeEnum = resultTypeEnum;
    }
   
}

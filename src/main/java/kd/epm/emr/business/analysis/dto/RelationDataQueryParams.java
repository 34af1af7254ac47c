/*
 * Parameter bundle marked with IParamInfo that shares the base query, member map and result-type
 * code fields of OlapDataQueryParams. Instead of cube, measures and dimension keys, it carries an
 * optional ORM filter.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.base.MemberResultTypeEnum;

/**
 * 关系型数据源取数参数
 */
public class RelationDataQueryParams implements Serializable,IParamInfo {

    private static final long serialVersionUID = 1L;
    private EmrDataQueryParams query = null;
    private Map<String, Set<String>> dimMemberMap = new HashMap<>(1);
    /**
     * Null by default, meaning no extra filter is attached; otherwise it holds a kd.bos ORM
     * QFilter.
     */
    private QFilter customFilter = null;
    /**
     * Same string code scheme as in OlapDataQueryParams: "0" is Normal, and getEnumByType maps it
     * back.
     */
    private String memberResultType = MemberResultTypeEnum.Normal.getType();

    public EmrDataQueryParams getQuery() {
        return query;
    }

    public void setQuery(EmrDataQueryParams query) {
        this.query = query;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public String getMemberResultType() {
        return memberResultType;
    }

    public void setMemberResultType(String memberResultType) {
        this.memberResultType = memberResultType;
    }
}

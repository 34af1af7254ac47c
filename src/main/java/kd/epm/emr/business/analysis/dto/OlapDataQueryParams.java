/*
 * Serializable parameter bundle for an OLAP data query, marked with the IParamInfo interface. It
 * wraps the base query params and adds the cube, member sets, measures, dimension keys and a
 * member-result type code. Strings default to empty and collections to empty instances, while the
 * wrapped query starts null.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.base.MemberResultTypeEnum;

public class OlapDataQueryParams implements Serializable,IParamInfo {

    private static final long serialVersionUID = 1L;
    private EmrDataQueryParams query = null;
    private String bizModelCube = "";
    /**
     * Each key maps to a set, so repeated members under one key collapse to one entry.
     */
    private Map<String, Set<String>> dimMemberMap = new HashMap<>(1);
    private String measures = "";
    private List<String> dimensionKey = new ArrayList<>(1);
    /**
     * Holds the string code of MemberResultTypeEnum, Normal by default.
     * MemberResultTypeEnum.getEnumByType turns it back into a constant, with a caller-given
     * fallback for unknown codes.
     */
    private String memberResultType = MemberResultTypeEnum.Normal.getType();

    public EmrDataQueryParams getQuery() {
        return query;
    }

    public void setQuery(EmrDataQueryParams query) {
        this.query = query;
    }

    public String getBizModelCube() {
        return bizModelCube;
    }

    public void setBizModelCube(String bizModelCube) {
        this.bizModelCube = bizModelCube;
    }

    public Map<String, Set<String>> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, Set<String>> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public String getMeasures() {
        return measures;
    }

    public void setMeasures(String measures) {
        this.measures = measures;
    }

    public List<String> getDimensionKey() {
        return dimensionKey;
    }

    public void setDimensionKey(List<String> dimensionKey) {
        this.dimensionKey = dimensionKey;
    }

    public String getMemberResultType() {
        return memberResultType;
    }

    public void setMemberResultType(String memberResultType) {
        this.memberResultType = memberResultType;
    }
}

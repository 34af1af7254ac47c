/*
 * Request envelope for a data query that tags itself with a source-type code. The three
 * argument-taking constructors select general, drill-through or scheme mode and fill only the
 * fields that mode uses. Query params drive the general and drill-through modes, a scheme id
 * drives scheme mode, and the old scheme id is set in all three. The search flag defaults to true.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.base.SourceTypeEnum;

public class DataQueryParamsInput implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * 查询相关参数,普通传参方式必传
     **/
    private EmrDataQueryParams emrDataQueryParams;

    /**
     * 新取数模式id,取数模式传参方式必传
     **/
    private String schemeId;

    /**
     * 打开方案params id
     **/
    private String oldSchemeId;

    /**
     * 来源类型,0-普通模式 1-穿透查询 2-取数模式,必传
     **/
    private String sourceType;

    /**
     * 操作组织
     **/
    private List<DataQueryParamsLimitDto> limitDtos = new ArrayList<>(1);

    /***
     *
     * 是否查询
     */
    private boolean isSearch=true;

    /**
     * This form leaves sourceType null, so a caller using it must set the source type and the
     * matching fields itself.
     */
    public DataQueryParamsInput() {
    }

    /**
     * 穿透查询上下文参数封装
     */
    public DataQueryParamsInput(EmrDataQueryParams emrDataQueryParams,String oldSchemeId) {
        // The drill-through form leaves schemeId null and keeps limitDtos as the empty default
        // list.
        this.emrDataQueryParams = emrDataQueryParams;
        this.sourceType= SourceTypeEnum.LinkQuuery.getType();
        this.oldSchemeId=oldSchemeId;
    }

    /**
     * 普通模式参数封装
     */
    public DataQueryParamsInput(EmrDataQueryParams emrDataQueryParams,String oldSchemeId,List<DataQueryParamsLimitDto> limitDtos) {
        // The passed list replaces the default, so a null argument leaves limitDtos null.
        this.emrDataQueryParams = emrDataQueryParams;
        this.sourceType= SourceTypeEnum.General.getType();
        this.oldSchemeId=oldSchemeId;
        this.limitDtos=limitDtos;
    }

    /**
     * 取数模式参数封装
     */
    public DataQueryParamsInput(String schemeId,String oldSchemeId) {
        // The scheme form leaves emrDataQueryParams null and keeps the empty default limitDtos.
        this.schemeId=schemeId;
        this.oldSchemeId=oldSchemeId;
        this.sourceType= SourceTypeEnum.Scheme.getType();
    }

    public EmrDataQueryParams getEmrDataQueryParams() {
        return emrDataQueryParams;
    }

    public void setEmrDataQueryParams(EmrDataQueryParams emrDataQueryParams) {
        this.emrDataQueryParams = emrDataQueryParams;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getOldSchemeId() {
        return oldSchemeId;
    }

    public void setOldSchemeId(String oldSchemeId) {
        this.oldSchemeId = oldSchemeId;
    }

    public List<DataQueryParamsLimitDto> getLimitDtos() {
        return limitDtos;
    }

    public void setLimitDtos(List<DataQueryParamsLimitDto> limitDtos) {
        this.limitDtos = limitDtos;
    }

    /**
     * True unless setSearch(false) has been called.
     */
    public boolean isSearch() {
        return isSearch;
    }

    public void setSearch(boolean search) {
        isSearch = search;
    }

}

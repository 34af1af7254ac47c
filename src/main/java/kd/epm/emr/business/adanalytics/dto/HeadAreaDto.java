/*
 * Carries the header settings of an analytics template: model, business model and main entity ids,
 * display style, amount unit, no-data and aggregation flags, and page size. Field initializers
 * supply the defaults, so a new instance reports number-and-name display, the yuan unit, 100 per
 * page and filterAgg on with both no-data flags off, while the three ids stay null until set.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

/**
 * Description:头部区域的转换对象
 *
 */
public class HeadAreaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模型Id
     */
    private Long modelId;

    /**
     * 业务模型id
     */
    private Long bizModelId;

    /**
     * 主实体
     */
    private Long mainEntityId;

    /**
     * 展示样式
     */
    private String displayStyle = FloatMemberDisplayEnum.NUMBERANDNAME.getNumber();

    /**
     * 模版的保存的金额单位
     */
    private int unit = AmountUnitEnum.YUAN.getCode();

    /**
     * 是否隐藏无数据行和列
     */
    private boolean hideNodata = false;

    /**
     * Defaults to true, unlike the two no-data flags, which default to false.
     */
    private boolean filterAgg = true;

    private boolean filterNodataMember = false;

    /**
     * 分页的个数
     */
    private int pageSize = 100;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(Long mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public boolean isHideNodata() {
        return hideNodata;
    }

    public void setHideNodata(boolean hideNodata) {
        this.hideNodata = hideNodata;
    }

    public boolean isFilterAgg() {
        return filterAgg;
    }

    public void setFilterAgg(boolean filterAgg) {
        this.filterAgg = filterAgg;
    }

    public boolean isFilterNodataMember() {
        return filterNodataMember;
    }

    public void setFilterNodataMember(boolean filterNodataMember) {
        this.filterNodataMember = filterNodataMember;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

/*
 * Holds one header entry of a template area: its identity, a type string, the dimension and field
 * it refers to, and the list of header objects that fill its rows or columns. The type string
 * drives every classification method. "Dimension" and "RelField" decide both isDimension and which
 * field getDimNumber returns. headerObjects starts as an empty list, and setHeaderObjects replaces
 * it with the caller's own list reference.
 */
package kd.epm.emr.business.template.headerarea;

import java.util.List;

import kd.epm.epbs.common.util.SPArrayList;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 表头信息
 */
public class HeaderInfo implements IHeaderInfo {

    private static final long serialVersionUID = 1309178953406521306L;

    private Long id;
    private String number;
    private String name;
    private String type;
    private String refDimension;//所属维度
    private String refField;//所属字段
    /**
     * Starts non-null, so getHeaderObjects only returns null after setHeaderObjects(null). The
     * setter stores the given list as is, so later changes through either reference are shared.
     */
    private List<IHeaderObject> headerObjects= new SPArrayList();

    public HeaderInfo() {
    }

    public HeaderInfo(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public HeaderInfo(String type, String number, String refDimension) {
        this.type = type;
        this.number = number;
        this.refDimension = refDimension;
    }

    public HeaderInfo(Long id, String number, String name, String type, String refDimension) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.refDimension = refDimension;
    }

    public HeaderInfo(Long id, String number, String name, String type, String refDimension, String refField) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.refDimension = refDimension;
        this.refField = refField;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(final Long id) {
        this.id = id;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(final String number) {
        this.number = number;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public String getRefDimension() {
        return refDimension;
    }

    @Override
    public void setRefDimension(final String refDimension) {
        this.refDimension = refDimension;
    }

    @Override
    public List<IHeaderObject> getHeaderObjects() {
        return headerObjects;
    }

    @Override
    public void setHeaderObjects(final List<IHeaderObject> headerObjects) {
        this.headerObjects = headerObjects;
    }

    @Override
    public boolean isDimension() {
        // A RelField header counts as a dimension only when refDimension is non-empty: type
        // "RelField" with refDimension "" gives false. Property and Metric headers are never
        // dimensions.
        return "Dimension".equals(this.getType()) || ("RelField".equals(this.getType()) && StringUtils.isNotEmpty(this.getRefDimension()));
    }

    @Override
    public String getDimNumber() {
        // A Dimension header keeps its dimension number in number, while a RelField header keeps
        // it in refDimension. Unlike isDimension, a RelField header with an empty refDimension
        // still returns that empty value here. Any other type gives null.
        if("Dimension".equals(this.getType())){
            return this.getNumber();
        }else if("RelField".equals(this.getType())){
            return this.getRefDimension();
        }
        return null;
    }

    @Override
    public String getRefField() {
        return refField;
    }

    @Override
    public void setRefField(String refField) {
        this.refField = refField;
    }

    @Override
    public boolean hasRefField() {
        // Uses isNotBlank, so a whitespace-only refField counts as absent, which is stricter than
        // the isNotEmpty test in isDimension.
        return StringUtils.isNotBlank(getRefField());
    }

    @Override
    public boolean isRelationField() {
        return "RelField".equals(type);
    }

    @Override
    public boolean isMetricField() {
        return METRIC.equals(type);
    }

    @Override
    public boolean isProperty() {
        return PROPERTY.equals(type);
    }

    @Override
    public String toString() {
        // headerObjects is left out of the text.
        return "HeaderInfo{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", refDimension='" + refDimension + '\'' +
                ", refField='" + refField + '\'' +
                '}';
    }
}

/*
 * Contract for a header entry. It declares the four type strings, accessors for the referenced
 * dimension and field, the list of header objects, and predicates that classify the entry by type.
 */
package kd.epm.emr.business.template.headerarea;

import java.util.List;

import kd.epm.epbs.common.model.IBaseEntry;

/**
 * <a>表头信息</a>
 */
public interface IHeaderInfo extends IBaseEntry {

    /**
     * Values compared with getType(). In HeaderInfo, isDimension and getDimNumber test "Dimension"
     * and "RelField", isMetricField tests METRIC and isProperty tests PROPERTY.
     */
    String DIMENSION = "Dimension";
    String PROPERTY = "Property";
    String METRIC = "Metric";
    String RELFIELD = "RelField";

    /**
     * 获取类型
     *
     * @return
     */
    String getType();

    /**
     * 设置类型
     *
     * @param type
     */
    void setType(String type);

    /**
     * 维度属性所属维度
     * @return
     */
    String getRefDimension();

    /**
     * 设置维度属性所属维度
     *
     * @param refDimension
     */
    void setRefDimension(String refDimension);

    /**
     * 获取表头关联对象
     * @return
     */
    List<IHeaderObject> getHeaderObjects();
    /**
     * 设置表头关联对象
     * @param headerObjects
     */
    void setHeaderObjects(List<IHeaderObject> headerObjects);

    /**
     * In HeaderInfo, a RelField header counts as a dimension only when refDimension is non-empty.
     */
    boolean isDimension();

    String getDimNumber();

    String getRefField();
    void setRefField(String refField);
    boolean hasRefField();

    boolean isRelationField();

    boolean isMetricField();

    boolean isProperty();

}

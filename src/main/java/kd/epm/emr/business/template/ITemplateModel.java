/*
 * Contract for one template sheet: typed base info, template type, a string-keyed parameter map
 * and the sheet manager holding the areas. JSON conversion is delegated to TemplateModelJSONUtil
 * through default methods. Selection, hiding, filter dimensions and dimension views have default
 * methods that return false or null and setters that store nothing, so an implementation must
 * override both halves to keep these values.
 */
package kd.epm.emr.business.template;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.epbs.common.util.ISupportGZip;

/**
 * 模板模型接口
 */
public interface ITemplateModel<T extends TemplateInfo> extends Serializable, Cloneable, ISupportGZip {

    void setTemplateBaseInfo(T templateInfo);

    T getTemplateBaseInfo();

    TemplateTypeEnum getTemplateType();

    void setTemplateType(TemplateTypeEnum templateType);

    /**
     * 对象转化为json数据
     */
    default String toJson() {
        // Serializes this model through TemplateModelJSONUtil rather than through the implementing
        // class itself.
        return TemplateModelJSONUtil.toJson(this);
    }

    /**
     * 解析为模板对象
     */
    default ITemplateModel paseStringToTemplate(String json) {
        // Does not fill this instance; it returns a new model parsed from the JSON string.
        return TemplateModelJSONUtil.parseITemplateModel(json);
    }

    default List<String> getFilterDims() {
        // The default returns null, not an empty list, so callers must check for null.
        return null;
    }

    default void setFilterDims(List<String> filterDims) {
    }

    void setParams(Map<String, Object> params);

    void putParam(String key, Object value);

    Map<String, Object> getParams();

    Object getParam(String key);

    /**
     * The second argument is the default value supplied by the caller.
     */
    Object getParam(String key, Object defaultValue);

    /**
     * 记录整体的data信息
     */
    ISheetManager getSheetManager();

    void setSheetManager(ISheetManager data);

    Object clone();

    /**
     * 是否选中，默认false
     */
    default boolean isSelected() {
        // Stays false unless both this method and setSelected are overridden.
        return false;
    }

    /**
     * 设置参数，是否选中，默认false
     */
    default void setSelected(boolean isSelected) {
    }

    /**
     * 是否隐藏，默认false
     */
    default boolean isHide() {
        return false;
    }

    /**
     * 设置是否隐藏，默认false
     */
    default void setHide(boolean isHide) {
    }

    /**
     * 获取维度编码对应的视图
     */
    default Map<String, Long> getDimViews() {
        // The default returns null; the map is keyed by dimension number and holds a view id.
        return null;
    }

    default void setDimViews(Map<String, Long> dimViews) {
    }

    /**
     * 获取所有公共页面域的数据维度编码
     */
    List<String> getCommonPageDims();
}

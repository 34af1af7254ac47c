/*
 * Holds where a selection popup is placed inside the light-analysis view: its margins and the
 * member-tree option. Both are plain serializable references that are set and read through getters
 * and setters.
 */
package kd.epm.emr.business.analysis.f7.style;

import java.io.Serializable;

/**
 * @description:对接轻分析绩效，设置弹出框在轻分析中的位置
 */
public class ModelExtendF7Style implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelExtendF7Margin margin;//弹出框在轻分析界面的边距

    private ModelExtendF7Property f7Property;//成员树类型字段用于设置默认树还是选树

    public ModelExtendF7Margin getMargin() {
        return margin;
    }

    public void setMargin(ModelExtendF7Margin margin) {
        this.margin = margin;
    }

    public ModelExtendF7Property getF7Property() {
        return f7Property;
    }

    public void setF7Property(ModelExtendF7Property f7Property) {
        this.f7Property = f7Property;
    }
}

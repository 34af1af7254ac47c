// Stand-in for the host platform: an enum of a model (row of emr_enum_item) with its values.
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnumBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private boolean allowDetail;
    private String selectType;
    private final Map<Long, EnumValueBean> values = new LinkedHashMap<>();

    public boolean getAllowDetail() {
        return allowDetail;
    }

    public void setAllowDetail(boolean allowDetail) {
        this.allowDetail = allowDetail;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public void addValue(EnumValueBean v) {
        values.put(v.getId(), v);
    }

    public Map<Long, EnumValueBean> getEnumValueBeanByIdMap() {
        return values;
    }

    /** Value number -> value. */
    public Map<String, EnumValueBean> getEnumValueBeanMap() {
        Map<String, EnumValueBean> map = new LinkedHashMap<>();
        for (EnumValueBean v : values.values()) {
            map.put(v.getNumber(), v);
        }
        return map;
    }

    /** Value name -> value. */
    public Map<String, EnumValueBean> getEnumValueBeanByNameMap() {
        Map<String, EnumValueBean> map = new LinkedHashMap<>();
        for (EnumValueBean v : values.values()) {
            map.put(v.getNameString(), v);
        }
        return map;
    }
}

// Stand-in for the host platform: SDK settings of a data query page.
package kd.sdk.epm.emr.dataquery.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class EmrDataQueryParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNumber;
    private String bizModelNumber;
    private boolean excludeDynamicData;
    private boolean excludeNullData;
    private String displayStyle;
    private String outQFilterStr;
    private Map<String, List<EmrSelectItem>> fieldMap;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public boolean isExcludeDynamicData() {
        return excludeDynamicData;
    }

    public void setExcludeDynamicData(boolean excludeDynamicData) {
        this.excludeDynamicData = excludeDynamicData;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public String getOutQFilterStr() {
        return outQFilterStr;
    }

    public void setOutQFilterStr(String outQFilterStr) {
        this.outQFilterStr = outQFilterStr;
    }

    public Map<String, List<EmrSelectItem>> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, List<EmrSelectItem>> fieldMap) {
        this.fieldMap = fieldMap;
    }
}

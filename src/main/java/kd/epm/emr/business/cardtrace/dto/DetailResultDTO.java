/*
 * Payload of the detail view: the list of tabs, a map of data and two strings, all set
 * independently of each other.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DetailResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TabDTO> tabs;
    /**
     * Values are untyped Objects, so each reader must cast them to what it expects; nothing here
     * links a map key to a tab.
     */
    private Map<String, Object> data;
    /**
     * The same String type as TabDTO's genType, but this class never checks that it matches any
     * tab.
     */
    private String targetGenType;
    private String headerTitle;

    public List<TabDTO> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabDTO> tabs) {
        this.tabs = tabs;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getTargetGenType() {
        return targetGenType;
    }

    public void setTargetGenType(String targetGenType) {
        this.targetGenType = targetGenType;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }
}

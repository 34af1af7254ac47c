// Stand-in for the host platform: one data rule, as a filter condition in JSON.
package kd.bos.permission.api;

public class DataRuleSingleResult {

    private String filterJson;

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }
}

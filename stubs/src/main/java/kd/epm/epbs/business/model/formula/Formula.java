// Stand-in for the host platform: the description of a spreadsheet formula (read from its JSON resource).
package kd.epm.epbs.business.model.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Formula implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String catalog;
    private String description;
    private Integer minArgs;
    private List<Map<String, Object>> param;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getMinArgs() {
        return minArgs;
    }

    public void setMinArgs(Integer minArgs) {
        this.minArgs = minArgs;
    }

    public List<Map<String, Object>> getParam() {
        return param;
    }

    public void setParam(List<Map<String, Object>> param) {
        this.param = param;
    }

}

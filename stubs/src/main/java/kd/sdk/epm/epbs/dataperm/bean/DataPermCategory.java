// Stand-in for the host platform: permission rows of one object (entity and number), to add and to remove, keyed "tabIndex&dimNumber".
package kd.sdk.epm.epbs.dataperm.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataPermCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private String number;
    private Map<String, List<? extends AbstractDataPerm>> addTreeConfig = new LinkedHashMap<>();
    private Map<String, List<? extends AbstractDataPerm>> rmTreeConfig = new LinkedHashMap<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, List<? extends AbstractDataPerm>> getAddTreeConfig() {
        return addTreeConfig;
    }

    public Map<String, List<? extends AbstractDataPerm>> getRmTreeConfig() {
        return rmTreeConfig;
    }
}

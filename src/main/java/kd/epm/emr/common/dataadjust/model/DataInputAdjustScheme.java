/*
 * Mutable bean describing one adjustment scheme, filled through setters and serialized together
 * with its two preset maps. The maps start empty, but the setters replace them wholesale, so a
 * caller can set null or share one map between schemes.
 */
package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.common.dataadjust.enums.DataAdjustVisibleControlEnum;

/**
 * A data adjustment scheme: its adjustment type ("1" adjust by difference, "2" adjust to the
 * entered value), who sees its bills, and its field presets keyed by lower-case field number.
 */
public class DataInputAdjustScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset scheme reads 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    /**
     * Kept as the raw code string rather than an enum, so an unknown code is stored unchanged.
     */
    private String adjType;
    /**
     * Null until set; the ALL_VISIBLE default that DataAdjustVisibleControlEnum.getByValue applies
     * is not applied here.
     */
    private DataAdjustVisibleControlEnum visibleControl;
    private Map<String, DataSchemeDimFieldConfig> schemeConfig = new HashMap<>(16);
    private Map<String, DataSchemeDimFieldConfig> defaultConfig = new HashMap<>(16);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getAdjType() {
        return adjType;
    }

    public void setAdjType(String adjType) {
        this.adjType = adjType;
    }

    public DataAdjustVisibleControlEnum getVisibleControl() {
        return visibleControl;
    }

    public void setVisibleControl(DataAdjustVisibleControlEnum visibleControl) {
        this.visibleControl = visibleControl;
    }

    /**
     * Returns the live map, so changes made by the caller change the scheme.
     */
    public Map<String, DataSchemeDimFieldConfig> getSchemeConfig() {
        return schemeConfig;
    }

    public void setSchemeConfig(Map<String, DataSchemeDimFieldConfig> schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    public Map<String, DataSchemeDimFieldConfig> getDefaultConfig() {
        return defaultConfig;
    }

    public void setDefaultConfig(Map<String, DataSchemeDimFieldConfig> defaultConfig) {
        this.defaultConfig = defaultConfig;
    }
}

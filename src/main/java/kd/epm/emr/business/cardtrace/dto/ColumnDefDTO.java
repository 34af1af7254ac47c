/*
 * Mutable description of a list-card column; the columns list of ListCardDataDTO holds these.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

/**
 * Created empty and filled through setters; there is no argument constructor.
 */
public class ColumnDefDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /**
     * A free string; nothing here limits the allowed values.
     */
    private String type;
    /**
     * A primitive, so a column is not filterable unless setFilterable(true) runs.
     */
    private boolean filterable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public void setFilterable(boolean filterable) {
        this.filterable = filterable;
    }
}

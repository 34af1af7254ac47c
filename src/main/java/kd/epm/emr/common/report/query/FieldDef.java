/*
 * Describes one result column by field number and title, with a hidden flag.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;

/** A column of a result: field number and title; hidden columns carry a value the client does not show. */
public class FieldDef implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String name;
    /**
     * False by default, so a column built with either constructor is visible until setHidden(true)
     * is called.
     */
    private boolean hidden;

    public FieldDef() {
    }

    public FieldDef(String field, String name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}

/*
 * A serializable variable entry with an id, name and number, implementing the base entry accessors
 * as plain field reads and writes.
 */
package kd.epm.emr.business.template.var;

import java.io.Serializable;

import kd.epm.epbs.common.model.IBaseEntry;

/**
 * A variable entry of a template (e.g. the "current" member variable): id, name and number.
 */
public class DefaultVar implements IBaseEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public DefaultVar() {
    }

    /**
     * Stores the arguments as given, with no null checks, so an entry can be built with only some
     * of its parts.
     */
    public DefaultVar(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }
}

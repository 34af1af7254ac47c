// Stand-in for the host platform: one referring record found by a reference check (the referenced id and what refers to it).
package kd.epm.epbs.business.model.memberref;

import java.io.Serializable;

public class RefBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;

    public RefBean(Long id, String msg) {
        this(id, msg, null);
    }

    public RefBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name == null ? String.valueOf(number) : number + " " + name;
    }
}

// Stand-in for the host platform: a property as a name rule refers to it (id, number, name, the dimension it belongs to).
package kd.epm.epbs.common.model;

import java.io.Serializable;

public class PropertyEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String refDimNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getRefDimNumber() {
        return refDimNumber;
    }

    public void setRefDimNumber(String refDimNumber) {
        this.refDimNumber = refDimNumber;
    }
}

// Stand-in for the host platform: common part of the model metadata beans (id, number, name).
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class BaseBean implements Serializable {
    private static final long serialVersionUID = 1L;
    protected Long id;
    protected String number;
    protected String name;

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

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameString() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "," + number + "]";
    }
}

// Stand-in for the host platform: an entry of a template area (id, number, name).
package kd.epm.epbs.common.model;

public interface IBaseEntry {
    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);
}

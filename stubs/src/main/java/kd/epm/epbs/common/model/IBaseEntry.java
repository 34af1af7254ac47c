// Stand-in for the host platform: an entry of a template area (id, number, name); serializable, as the sheet
// manager that holds the entries is copied and cached by serialization.
package kd.epm.epbs.common.model;

public interface IBaseEntry extends java.io.Serializable {
    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);
}

// Stand-in for the host platform: a value of a custom property or of an enum.
package kd.epm.epbs.common.model.bean;

public interface IPropValue {
    Long getId();

    String getNumber();

    String getNameString();
}

// Stand-in for the host platform: a node of a parent/child structure, known by its number.
package kd.epm.epbs.common.model;

public interface IParSonInfo {
    String getNumber();

    void setNumber(String number);

    String getParentNum();

    void setParentNum(String parentNum);
}

// Stand-in for the host platform: the value of one property on one member.
package kd.epm.epbs.common.model.bean;

public class MemberPropBean {
    private final PropBean prop;
    private final IPropValue value;

    public MemberPropBean(PropBean prop, IPropValue value) {
        this.prop = prop;
        this.value = value;
    }

    public PropBean getProp() {
        return prop;
    }

    public String getShowPropValueName() {
        return value == null ? null : value.getNameString();
    }
}

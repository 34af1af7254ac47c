// Stand-in for the host platform: a custom property of a dimension (row of emr_propertydefined) with its values and the member
// assignments (rows of emr_membpropval: member, property, propvalue).
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private PropType propType = PropType.ENUM;
    private final Map<Long, EnumValueBean> values = new LinkedHashMap<>();
    private final Map<Long, Long> memberValues = new LinkedHashMap<>();

    /** Kinds of property. */
    public enum PropType {
        ENUM("1"), TEXT("2");

        private final String value;

        PropType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public PropType getPropType() {
        return propType;
    }

    public void setPropType(PropType propType) {
        this.propType = propType;
    }

    public Map<Long, EnumValueBean> getValues() {
        return values;
    }

    /** Member id -> property value id. */
    public Map<Long, Long> getMemberValues() {
        return memberValues;
    }

    /** The value with that id or, if none, the value assigned to the member with that id. */
    public IPropValue getPropValue(Long id) {
        if (id == null) {
            return null;
        }
        EnumValueBean v = values.get(id);
        if (v == null && memberValues.containsKey(id)) {
            v = values.get(memberValues.get(id));
        }
        return v;
    }

    public IPropValue getPropValue(String number) {
        for (EnumValueBean v : values.values()) {
            if (v.getNumber().equals(number)) {
                return v;
            }
        }
        return null;
    }
}

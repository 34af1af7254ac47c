// Stand-in for the host platform: a value of an enum (row of emr_enum_val) or of a custom property (row of emr_propertydefinedvalue).
package kd.epm.epbs.common.model.bean;

public class EnumValueBean extends BaseBean implements IPropValue {
    private static final long serialVersionUID = 1L;
    private boolean leaf = true;

    public boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}

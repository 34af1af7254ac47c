/*
 * Holds one member-property condition of a check formula in the inherited key/value map:
 * dimension, custom property, bound type, scope and property bound. toRuleMember turns it into a
 * RuleMember.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.DynaEntityObject;

public class ChkMember extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public ChkMember() {
        super();
        setDataEntityNumber("emr_propertydefinedvalue");
    }

    public void setDimension(Dimension dim) {
        put("dimension", dim);
    }

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setScope(int scopeType) {
        put("scope", scopeType);
    }

    public int getScope() {
        // Defaults to 10 when no scope has been set, which toRuleMember then passes on as the text
        // "10".
        return get("scope") == null ? 10 : (int) get("scope");
    }

    public void setPropertyScope(String scopeType) {
        put("propertybound", scopeType);
    }

    public int getPropertyScope() {
        // Reads the same "propertybound" key as getPropertybound but parses it to int, defaulting
        // to 10; a non-numeric value throws NumberFormatException.
        return get("propertybound") == null ? 10 : Integer.parseInt(String.valueOf(get("propertybound")));
    }

    public CustomProperty getCustomProperty() {
        return (CustomProperty) get("customproperty");
    }

    public void setCustomProperty(CustomProperty p) {
        put("customproperty", p);
    }

    public void setMembboundtype(String membboundtype) {
        put("boundtype", membboundtype);
    }

    public String getMembboundtype() {
        return (String) get("boundtype");
    }

    public void setDimId(long dimId) {
        put("dimensionid", dimId);
    }

    public Long getDimId() {
        // Returns null, not 0, when setDimId was never called.
        return (Long) get("dimensionid");
    }

    public String getMembprop() {
        return (String) get("membprop");
    }

    public void setMembprop(String membprop) {
        put("membprop", membprop);
    }

    public String getPropertybound() {
        return (String) get("propertybound");
    }

    public void setPropertybound(String propertybound) {
        put("propertybound", propertybound);
    }

    public RuleMember toRuleMember() {
        RuleMember ruleMember = new RuleMember();
        // The range is the scope as text, and its display name is looked up from RangeEnum by that
        // same text.
        ruleMember.setRange(String.valueOf(this.getScope()));
        ruleMember.setRangeName(RangeEnum.getRangeByVal(ruleMember.getRange()).getName());
        ruleMember.setId(String.valueOf(this.getId()));
        return ruleMember;
    }
}

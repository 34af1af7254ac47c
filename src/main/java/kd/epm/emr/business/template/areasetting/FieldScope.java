/*
 * Describes a field's filter and summary settings: a sum flag, a sum type code, a sum title and an
 * ordered list of ScopeEntry conditions. Each condition holds a cp string, a value, an optional
 * display value and an isOr flag. Instances round-trip through JSONUtils with toJson and fromJson,
 * and ofIsNullScope builds a scope holding one "is null" condition.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class FieldScope implements Serializable {

    private static final long serialVersionUID = 8377213540697584689L;

    private boolean isSum;
    private int  sumType;
    private String sumTitle;
    /**
     * Initialized so the no-arg constructor and ofIsNullScope can add to it directly; the
     * four-argument constructor and setScopes replace it with the caller's list, which may be
     * null.
     */
    private List<ScopeEntry> scopes = new ArrayList<>(16);

    public FieldScope(boolean isSum, int sumType, String sumTitle, List<ScopeEntry> scopes) {
        this.isSum = isSum;
        this.sumType = sumType;
        this.sumTitle = sumTitle;
        // The caller's list itself is kept, so later changes to that list show up here.
        this.scopes = scopes;
    }

    public FieldScope() {
    }

    public boolean isSum() {
        return isSum;
    }

    public void setSum(boolean sum) {
        isSum = sum;
    }

    public int getSumType() {
        return sumType;
    }

    public void setSumType(int sumType) {
        this.sumType = sumType;
    }

    public String getSumTitle() {
        return sumTitle;
    }

    public void setSumTitle(String sumTitle) {
        this.sumTitle = sumTitle;
    }

    public List<ScopeEntry> getScopes() {
        return scopes;
    }

    public void setScopes(List<ScopeEntry> scopes) {
        this.scopes = scopes;
    }

    public static class ScopeEntry implements Serializable {
        private static final long serialVersionUID = 8377213540697584789L;
        private String cp;
        private Object value;
        /**
         * dispalyValue
         */
        private Object dispValue;
        private boolean isOr;

        public ScopeEntry() {
        }

        public ScopeEntry(String cp, Object value, boolean isOr) {
            this.cp = cp;
            this.value = value;
            this.isOr = isOr;
        }

        public ScopeEntry(String cp, Object value, Object dispValue, boolean isOr) {
            this.cp = cp;
            this.value = value;
            this.dispValue = dispValue;
            this.isOr = isOr;
        }

        public String getCp() {
            return cp;
        }

        public void setCp(String cp) {
            this.cp = cp;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public boolean isOr() {
            return isOr;
        }

        public void setOr(boolean or) {
            isOr = or;
        }

        public Object getDispValue() {
            return dispValue;
        }

        public void setDispValue(Object dispValue) {
            this.dispValue = dispValue;
        }

        /**
         * Prefers the display value: value "1001" with dispValue "Cash" yields "Cash", and with
         * dispValue null yields "1001".
         */
        public Object ofDispValue() {
            return dispValue != null ? dispValue : value;
        }

        @Override
        public String toString() {
            return String.format("{cp='%s', value=%s, dispValue=%s, isOr=%b}", cp, value, dispValue, isOr);
        }
    }

    public static FieldScope ofIsNullScope() {
        FieldScope fs = new FieldScope();
        // Adds to the list created by the field initializer, with an empty value and isOr false.
        fs.getScopes().add(new ScopeEntry("is null", "", false));
        return fs;
    }

    public String toJson() {
        return JSONUtils.toJson(this);
    }

    public static FieldScope fromJson(String fcn) {
        // Null or empty text gives null rather than an empty FieldScope, so callers must check the
        // result.
        if (StringUtils.isNotEmpty(fcn)) {
            return (FieldScope) JSONUtils.parse(fcn, FieldScope.class);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("isSum=").append(isSum);
        sb.append(", sumType=").append(sumType);
        sb.append(", sumTitle=").append(sumTitle);
        // The list prints through List.toString, which calls ScopeEntry.toString on each element.
        sb.append(", scopes=").append(scopes);
        return sb.toString();
    }
}

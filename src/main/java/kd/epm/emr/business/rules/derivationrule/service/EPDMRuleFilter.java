/*
 * Pairs a derived value with a predicate over a row's column-name-to-value map. The dimension
 * derivation service tests these filters in list order and writes the value of the first one whose
 * predicate accepts a row.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Predicate;

public class EPDMRuleFilter implements Serializable {
    private String value;
    private Predicate<Map<String, Object>> expressPredicate;


    public EPDMRuleFilter(String value, Predicate<Map<String, Object>> expressPredicate) {

        this.value = value;
        this.expressPredicate = expressPredicate;
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Predicate<Map<String, Object>> getExpressPredicate() {
        return expressPredicate;
    }

    public void setExpressPredicate(Predicate<Map<String, Object>> expressPredicate) {
        this.expressPredicate = expressPredicate;
    }
}

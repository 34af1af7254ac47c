// Stand-in for the host platform: one function call of a formula, with its parameters and, once calculated, its value or error.
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;

import kd.epm.epbs.business.formula.param.ParamList;

public interface IFormula {
    String getName();

    ParamList getParamList();

    /** Unique id of this call. */
    String getUUID();

    /** Key of the value in the result map. */
    String getKey();

    Object getValue();

    void setValue(Object value);

    Exception getException();

    void setException(Exception e);

    boolean isCalculated();

    void fillBack(Map<String, Object> result);
}

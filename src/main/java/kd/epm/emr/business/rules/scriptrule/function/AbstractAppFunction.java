/*
 * Base for app data functions, holding either a model id or a model show number, depending on the
 * constructor used, plus a cube name. It supplies default scope and cube behaviour and helpers
 * that normalize measure values and wrap results in arrays.
 */
package kd.epm.emr.business.rules.scriptrule.function;

import java.math.BigDecimal;

import kd.epm.epbs.business.rules.api.AppFunction;
import kd.epm.epbs.business.rules.function.ScopeInfo;

public abstract class AbstractAppFunction implements AppFunction {

    protected long modelId;
    protected String modelShowNumber;
    protected String cube;

    public AbstractAppFunction(long modelId) {
        this.modelId = modelId;
    }

    public AbstractAppFunction(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    @Override
    public ScopeInfo scopeInfo(ScopeInfo contextScope, String expression) {
        // Fails for every call unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }

    public String getCube() {
        return "";
    }

    /**
     * Null becomes zero, a BigDecimal loses trailing zeros (1.500 becomes 1.5), any other Number
     * is rebuilt from its string form (Integer 3 becomes 3), and non-numeric values pass through
     * unchanged.
     */
    protected Object getValue(Object measure) {
        //当无度量值的时候，也默认为0
        if (measure == null) {
            return BigDecimal.ZERO;
        }
        if (measure instanceof BigDecimal) {
            return ((BigDecimal) measure).stripTrailingZeros();
        }
        if (measure instanceof Number) {
            return new BigDecimal(measure.toString());
        }
        return measure;
    }

    /**
     * dget and dsum return types are object
     */
    protected Object[] wrapObjectArray(Object object) {
        return new Object[]{object};
    }
}

// Stand-in for the host platform: a node of a parsed formula; toString gives the formula text back.
package kd.epm.epbs.common.formula.expr;

import java.util.Collections;
import java.util.List;

public abstract class Expression {
    /** The sub-expressions, in order. */
    public List<Object> children() {
        return Collections.emptyList();
    }

    @Override
    public abstract String toString();
}

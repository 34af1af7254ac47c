// Stand-in for the host platform: a function call in a formula (name and parameters); TRUE/FALSE are calls without parentheses.
package kd.epm.epbs.common.formula.expr;

import java.util.ArrayList;
import java.util.List;

public class FunctionExpr extends Expression {
    private final String funcionName;
    private List<Object> parameters = new ArrayList<>();
    private boolean bare;

    public FunctionExpr(String funcionName) {
        this.funcionName = funcionName;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    public void setBare(boolean bare) {
        this.bare = bare;
    }

    @Override
    public List<Object> children() {
        return parameters;
    }

    @Override
    public String toString() {
        if (bare && parameters.isEmpty()) {
            return funcionName;
        }
        StringBuilder sb = new StringBuilder(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(parameters.get(i));
        }
        return sb.append(')').toString();
    }
}

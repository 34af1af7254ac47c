// Stand-in for the host platform: gives a rule script the variable "$rf", the function manager of the run.
package kd.epm.epbs.business.rules.core;

import java.util.Collections;
import java.util.Set;

import kd.bos.script.VarProvider;
import kd.epm.epbs.business.rules.exception.RuleException;

public class RuleVarProvider implements VarProvider {
    public static final String FUNCTION_VAR = "$rf";
    private final ComputingContext ctx;
    private Object manager;

    public RuleVarProvider(ComputingContext ctx) {
        this.ctx = ctx;
    }

    protected Class<? extends RuleFunctionManager> getRuleFunctionManagerClass() {
        return RuleFunctionManager.class;
    }

    @Override
    public Set<String> getVarNames() {
        return Collections.singleton(FUNCTION_VAR);
    }

    @Override
    public Object getVar(String name) {
        if (!FUNCTION_VAR.equals(name)) {
            return null;
        }
        if (manager == null) {
            try {
                manager = getRuleFunctionManagerClass().getConstructor(ComputingContext.class).newInstance(ctx);
            } catch (ReflectiveOperationException e) {
                throw new RuleException(e);
            }
        }
        return manager;
    }
}

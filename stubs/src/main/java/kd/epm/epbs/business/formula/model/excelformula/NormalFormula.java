// Stand-in for the host platform: a function call of a formula; toString gives NAME("p1","p2",...) from the current parameters.
package kd.epm.epbs.business.formula.model.excelformula;

import java.util.Map;
import java.util.UUID;

import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class NormalFormula implements IFormula {
    private String name;
    private final ParamList paramList = new ParamList();
    private final String key = UUID.randomUUID().toString();
    private String uuid = key;
    private Object value;
    private Exception exception;
    private boolean calculated;

    public NormalFormula() {
    }

    public NormalFormula(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ParamList getParamList() {
        return paramList;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /** Set by the parser: an outermost call of an articulation formula is known by its code. */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
        this.calculated = true;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
        this.calculated = true;
    }

    @Override
    public boolean isCalculated() {
        return calculated;
    }

    @Override
    public void fillBack(Map<String, Object> result) {
        if (result != null && result.containsKey(getKey())) {
            setValue(result.get(getKey()));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getName()).append('(');
        for (int i = 0; i < paramList.size(); i++) {
            ParamItem p = paramList.get(i);
            sb.append(i == 0 ? "" : ",").append(p.toFormulaText());
        }
        return sb.append(')').toString();
    }
}

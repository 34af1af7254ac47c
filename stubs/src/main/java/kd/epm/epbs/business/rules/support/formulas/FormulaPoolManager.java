// Stand-in for the host platform: the function calls of the formulas being calculated, by name.
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormulaPoolManager {
    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>();

    public void add(IFormula formula) {
        pool.computeIfAbsent(formula.getName().toUpperCase(Locale.ENGLISH), k -> new ArrayList<>()).add(formula);
    }

    /** The calls of one function (any case of its name). */
    public List<IFormula> pull(String name) {
        List<IFormula> list = pool.get(name.toUpperCase(Locale.ENGLISH));
        return list == null ? Collections.emptyList() : list;
    }

    public Map<String, List<IFormula>> getAll() {
        return pool;
    }

    public void clear() {
        pool.clear();
    }
}

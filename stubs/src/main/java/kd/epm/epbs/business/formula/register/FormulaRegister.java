// Stand-in for the host platform: the registered functions: name -> calculator class and formula class (filled by the IFormulaRegister services).
package kd.epm.epbs.business.formula.register;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;

import kd.epm.epbs.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.epm.epbs.business.formula.model.excelformula.NormalFormula;

public class FormulaRegister {
    private static FormulaRegister instance;
    private final Map<String, Class<? extends ExcelFormulaCalculate>> calculators = new HashMap<>();
    private final Map<String, Class<? extends NormalFormula>> formulas = new HashMap<>();

    public static synchronized FormulaRegister get() {
        if (instance == null) {
            instance = new FormulaRegister();
            for (IFormulaRegister r : ServiceLoader.load(IFormulaRegister.class)) {
                r.register(instance);
            }
        }
        return instance;
    }

    public void registerFormula(String name, Class<? extends ExcelFormulaCalculate> calculator, Class<? extends NormalFormula> formula) {
        String key = name.toUpperCase(Locale.ENGLISH);
        calculators.put(key, calculator);
        formulas.put(key, formula);
    }

    public Class<? extends ExcelFormulaCalculate> getCalculator(String name) {
        return calculators.get(name.toUpperCase(Locale.ENGLISH));
    }

    public Class<? extends NormalFormula> getFormulaClass(String name) {
        return formulas.get(name.toUpperCase(Locale.ENGLISH));
    }
}

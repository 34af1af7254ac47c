/*
 * Turns the report formula list from EmrFormulaRegisterHelper into two forms. registerFormula
 * builds one map per formula and sends the list to the spreadsheet control through
 * SpreadClientInvoker. getFormulaForReport returns the formula numbers in lower case for
 * membership tests.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.business.formula.register.EmrFormulaRegisterHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;

public class TemplateFormulaHelper {

    //region formula
    public static void registerFormula(IClientViewProxy clientViewProxy,String spreadKey){
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        EmrFormulaRegisterHelper.getRptFormulaList().forEach(f -> {
            // Each entry holds the number as name, the argument count taken from the parameter
            // list size, a return type fixed at 1, minArgs only when set, and a nested map with
            // the display name and parameters.
            Map<String, Object> formula = new HashMap<>(2);
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            if(f.getMinArgs() != null){
                formula.put("minArgs", f.getMinArgs());
            }
            Map<String, Object> description = new HashMap<>();
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            formulas.add(formula);
        });
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(clientViewProxy, spreadKey, formulas);
    }

    /**
     * 报表支持的函数
     */
    public static Set<String> getFormulaForReport() {
        Set<String> supportFormulas = new HashSet<>(16);
        // Lower-casing with Locale.ENGLISH keeps the names independent of the default locale's
        // case rules.
        EmrFormulaRegisterHelper.getRptFormulaList().forEach(f -> supportFormulas.add(f.getNumber().toLowerCase(Locale.ENGLISH)));
        return supportFormulas;
    }
    //endregion
}

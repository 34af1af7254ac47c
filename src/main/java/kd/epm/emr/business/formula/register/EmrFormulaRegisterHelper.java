/*
 * Builds the report formula definitions from packaged JSON resources and caches them twice: per
 * thread in ThreadCache and across threads in the global common cache, loading only when both
 * miss. The panel list is derived from the full formula list, so both rest on the same load.
 */
package kd.epm.emr.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.epbs.business.model.formula.Formula;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.MapInitHelper;

public class EmrFormulaRegisterHelper {

    public static List<Map<String, String>> getRptShowFxPlanelFormulaList() {
        return ThreadCache.get("getRptShowFxPlanelFormulaList",
                () -> GlobalCacheServiceHelper.getCommonCache()
                        .getOrLoad("getRptShowFxPlanelFormulaList",
                                () -> getRptFormulaList().stream().map(EmrFormulaRegisterHelper::createShowFxPlanelFormulaMap)
                                        .collect(Collectors.toList())));
    }

    /**
     * Keeps four display fields and lower-cases the number for the panel.
     */
    private static Map<String, String> createShowFxPlanelFormulaMap(Formula formula) {
        String number = formula.getNumber();
        String catalog = formula.getCatalog();
        String name = formula.getName();
        String description = formula.getDescription();

        return MapInitHelper.ofMap("number", number.toLowerCase(), "catalog", catalog, "name", name, "description", description);
    }


    public static List<Formula> getRptFormulaList() {
        return ThreadCache.get("getRptFormulaList",
                () -> GlobalCacheServiceHelper.getCommonCache()
                        .getOrLoad("getRptFormulaList", () -> {
                            List<Formula> result = new ArrayList<>(10);
                            // Reads the same list resource as EmrFormulaConfig and loads one
                            // definition file per entry, so number RPTINFO resolves to
                            // emrformula/rptinfo.json.
                            ResourcesLoaderUtil.getMapListFromResources("emrformula/rpt_formulas_list.json")
                                    .forEach(f -> result.add(getFormulaFromResources(f.get("number").toString())));

                            return result;
                        }));
    }


    /**
     * The resource name is the lower-cased number, so definition file names must be lower case.
     */
    private static Formula getFormulaFromResources(String formulaNum) {
        return ResourcesLoaderUtil.getFormulaFromResources("emrformula/" + formulaNum.toLowerCase() + ".json");
    }


}

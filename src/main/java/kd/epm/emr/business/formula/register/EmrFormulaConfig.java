/*
 * Holds the formula catalogue and the formula list, loaded from two JSON resources into a single
 * instance built when the class initialises. Loading first turns each catalog entry into a number
 * and name map, then turns each formula entry into a map of string fields and records its
 * upper-cased number as internal. Callers read the lists through the getters. redoReadConfig
 * clears and rebuilds them in place, so the same list objects stay shared.
 */
package kd.epm.emr.business.formula.register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.epbs.common.util.MapInitHelper;

public class EmrFormulaConfig {
    public static final String formula_catalog_path = "emrformula/rpt_formulas_catalog_list.json";
    public static final String formula_list_path = "emrformula/rpt_formulas_list.json";

    /**
     * Created eagerly, so both resources are read on the first use of the class.
     */
    private static EmrFormulaConfig instance = new EmrFormulaConfig();

    public static EmrFormulaConfig getInstance(){
        return instance;
    }

    private EmrFormulaConfig(){
        readConfig();
    }

    /**
     * Instance field initializers run before the constructor body, so these collections already
     * exist when the constructor calls readConfig.
     */
    private List<Map<String, String>> catalogList = new ArrayList<>();
    private List<Map<String, String>> formulaList = new ArrayList<>();
    private Map<String, List<String>> formulaParamMap = new HashMap<>(16);

    private Set<String> internalFormulaSet = new HashSet<>();

    public List<Map<String, String>> getCatalogList(){
        return catalogList;
    }

    public List<Map<String, String>> getFormulaList(){
        return formulaList;
    }

    public Map<String, List<String>> getFormulaParamMap(){
        return formulaParamMap;
    }

    /**
     * Lower-cased with the English locale, so numbers that differ only in case collapse to one
     * entry.
     */
    public Set<String> getFormulaNumberSet() {
        Set<String> numbers = new HashSet<>(16);
        for(Map<String, String> map : formulaList){
            numbers.add(map.get("number").toLowerCase(Locale.ENGLISH));
        }
        return numbers;
    }

    private void readConfig() {
        readInnerConfig();
    }

    /**
     * The set of internal numbers is not cleared here, so numbers from an earlier load stay in it.
     */
    public void redoReadConfig() {
        formulaList.clear();
        catalogList.clear();
        readConfig();
    }

    private void readInnerConfig() {
        List<Map> formulaCatalogs = ResourcesLoaderUtil.getMapListFromResources(formula_catalog_path);

        for (Map formulaCatalog : formulaCatalogs) {
            String number = (String) formulaCatalog.get("number");
            String name = (String) formulaCatalog.get("name");
            catalogList.add(MapInitHelper.ofMap("number", number, "name", name));
        }

        List<Map> formulas = ResourcesLoaderUtil.getMapListFromResources(formula_list_path);
        readFormula(formulas, true);

    }

    private void readFormula(List<Map> formulas, boolean isInternalFormula) {

        for (Map formula : formulas) {
            String number = (String) formula.get("number");
            String catalog = (String) formula.get("catalog");
            String name = (String) formula.get("name");
            String description = (String) formula.get("description");
            // String.valueOf turns a missing flag into the text "null" rather than a null value.
            String isSupportedBatch = String.valueOf(formula.get("isSupportedBatch"));
            String isFilterMember = String.valueOf(formula.get("isFilterMember"));

            Map<String, String> formulaParams = MapInitHelper.ofMap("number", number, "catalog", catalog, "name", name, "description", description,
                                                                    "isSupportedBatch", isSupportedBatch);
            formulaParams.put("isFilterMember",isFilterMember);
            formulaList.add(formulaParams);

            if (isInternalFormula) {
                internalFormulaSet.add(number.toUpperCase(Locale.ENGLISH));
            }

        }
    }

    /**
     * Both sides are upper-cased, so "rptinfo" matches a stored "RPTINFO".
     */
    public boolean isInternalFormula(String formulaName) {
        return internalFormulaSet.contains(formulaName.toUpperCase(Locale.ENGLISH));
    }
}

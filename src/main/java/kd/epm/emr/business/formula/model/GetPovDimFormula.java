/*
 * Model of the GETPOVDIM spreadsheet formula. Its four positional parameters are read from the
 * inherited parameter list on first access and kept in fields. fillBack stores, as the formula's
 * value, the entry of a result map found under the formula's own key.
 */
package kd.epm.emr.business.formula.model;

import java.util.Map;

import kd.epm.epbs.business.formula.model.excelformula.NormalFormula;

public class GetPovDimFormula extends NormalFormula {
    public static final String NAME = "GETPOVDIM";
    private String prefix;
    private String fieldNumber;
    private String propNumber;
    private Integer offset;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void fillBack(Map<String, Object> result) {
        // A null map or a missing key both leave the value null.
        Object notNullValue = result == null ? null : result.get(getKey());;
        setValue(notNullValue);
    }

    public String getPrefix() {
        if (prefix == null) {
            prefix = getParamList().get(0).toString();
        }
        return prefix;
    }

    public String getFieldNumber(){
        if(fieldNumber == null){
            fieldNumber = getParamList().get(1).toString();
        }
        return fieldNumber;
    }

    public String getPropNumber(){
        if(propNumber == null){
            propNumber = getParamList().get(2).toString();
        }
        return propNumber;
    }

    /**
     * The fourth parameter is optional: with no list, three or fewer items or a null fourth item
     * the offset is 0. A value such as " 2 " trims to 2, while "x" falls back to 0, and the result
     * is cached either way.
     */
    public int getOffset(){
        if(offset == null){
            offset = 0;
            try {
                if(getParamList() == null
                        || getParamList().size()<=3
                        || getParamList().get(3) == null){
                    return offset;
                }
                offset = Integer.parseInt(getParamList().get(3).toString().trim());
            } catch (NumberFormatException e){
                offset = 0;
            }
        }
        return offset;
    }
}

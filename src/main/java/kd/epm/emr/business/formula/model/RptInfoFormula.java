/*
 * Model of the RPTINFO formula, whose four parameters are prefix, report info, attribute and date
 * format; each getter resolves its position once through getValueByIndex and caches the text.
 */
package kd.epm.emr.business.formula.model;

import kd.epm.epbs.business.formula.model.excelformula.NormalFormula;
import kd.epm.epbs.business.formula.param.ParamItem;

/**
 * RPTINFO(前缀,报表信息,属性,日期格式)
 */
public class RptInfoFormula extends NormalFormula {

    public static final String FORMULA_NAME = "RPTINFO";
    // 参数
    private String prefix;
    private String reportInfo;
    private String attribute;
    private String dateFormat;

    @Override
    public String getName() {
        return FORMULA_NAME;
    }

    public String getPrefix() {
        if (this.prefix == null) {
            this.prefix = this.getValueByIndex(0);
        }
        return prefix;
    }

    public String getReportInfo() {
        if (this.reportInfo == null) {
            this.reportInfo = this.getValueByIndex(1);
        }
        return reportInfo;
    }

    public String getAttribute() {
        if (this.attribute == null) {
            this.attribute = this.getValueByIndex(2);
        }
        return attribute;
    }

    public String getDateFormat() {
        if (this.dateFormat == null) {
            this.dateFormat = this.getValueByIndex(3);
        }
        return dateFormat;
    }

    /**
     * Returns null for a position past the list, an empty string for a null item, and otherwise
     * the trimmed text with double quotes removed, so "yyyy" becomes yyyy; a null result is not
     * cached by the getters and is looked up again on each call.
     */
    private String getValueByIndex(int i) {
        if (i < 0 || i >= this.getParamList().size()) {
            return null;
        }
        ParamItem item = this.getParamList().get(i);
        return item != null ? item.toString().trim().replace("\"", "") : "";
    }
}

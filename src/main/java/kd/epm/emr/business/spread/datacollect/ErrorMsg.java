/*
 * Carries one formula calculation failure: the cell or dimension text, the formula, the error
 * message and a cell id, plus a type char set only through its setter.
 */
package kd.epm.emr.business.spread.datacollect;

public class ErrorMsg {

    private String dims;
    private String formula;
    private String error;
    // 报表模板行列
    private int cellid;
    private char type;

    /**
     * ReportCalculateHelper passes the cell address, such as B3, as dims and 0 as cellid.
     */
    public ErrorMsg(String dims, String formula, String error, int cellid) {
        this.dims = dims;
        this.formula = formula;
        this.error = error;
        this.cellid = cellid;
    }

    public char getType() {
        return type;
    }

    public void setType(char type) {
        this.type = type;
    }

    public String getDims() {
        return dims;
    }

    public void setDims(String dims) {
        this.dims = dims;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getCellid() {
        return cellid;
    }

    public void setCellid(int cellid) {
        this.cellid = cellid;
    }
}

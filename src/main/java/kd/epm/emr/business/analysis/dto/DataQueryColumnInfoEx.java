/*
 * Bundles a query column with its business-model dimension and enum bean. All three are set once
 * in the constructor and exposed only through getters, so callers pass them around together.
 */
package kd.epm.emr.business.analysis.dto;

import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class DataQueryColumnInfoEx {
    private DataQueryColumnInfo column;
    private IBizModelDim bizModelDim;
    private EnumBean enumBean;

    public DataQueryColumnInfoEx(DataQueryColumnInfo column, IBizModelDim bizModelDim, EnumBean enumBean) {
        this.column = column;
        this.bizModelDim = bizModelDim;
        this.enumBean = enumBean;
    }

    public DataQueryColumnInfo getColumn() {
        return column;
    }

    public IBizModelDim getBizModelDim() {
        return bizModelDim;
    }

    public EnumBean getEnumBean() {
        return enumBean;
    }
}

/*
 * Serializable description of one row, column or page field: its number and name, a currency flag,
 * the model dimension the field lives in, and the DimensionBean the field refers to. The full
 * constructor fills all five values, and the no-arg constructor leaves the currency flag false and
 * the rest null for setters to fill.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/**
 * 行列字段信息
 *
 */
public class RowColPageInfo implements Serializable {

    private String number;
    private String name;
    /**
     * False unless the full constructor or setCurrency sets it.
     */
    private boolean isCurrency=false;
    private IBizModelDim bizModelDim; //bizModelDim所在的模型维度 维度或指标
    private DimensionBean dimensionBean;//参照字段对应的维度

    public RowColPageInfo(){};

    /**
     * All five values are stored as given, and none is checked for null.
     */
    public RowColPageInfo(String number, String name, boolean isCurrency, IBizModelDim bizModelDim, DimensionBean dimensionBean) {
        this.number = number;
        this.name = name;
        this.isCurrency = isCurrency;
        this.bizModelDim = bizModelDim;
        this.dimensionBean = dimensionBean;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCurrency() {
        return isCurrency;
    }

    public void setCurrency(boolean currency) {
        isCurrency = currency;
    }

    public IBizModelDim getBizModelDim() {
        return bizModelDim;
    }

    public void setBizModelDim(IBizModelDim bizModelDim) {
        this.bizModelDim = bizModelDim;
    }

    public DimensionBean getDimensionBean() {
        return dimensionBean;
    }

    public void setDimensionBean(DimensionBean dimensionBean) {
        this.dimensionBean = dimensionBean;
    }
}

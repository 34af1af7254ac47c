/*
 * Describes one dimension placed on a table's rows, columns or page header. It holds the
 * dimension's code and name, the model dimension object, layout-type data and its flag, the field
 * index, and the chosen order and excluded members. It also records whether the dimension stands
 * for currency or for the measure. It is a plain holder: setters store values as given, and the
 * full constructor sets every field at once.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/**
 * @Description 表格行列维度信息
 */
public class TableRowColInfo {

    /**
     * 维度编码
     */
    private String number;
    /**
     * 维度名字
     */
    private String name;
    /**
     * 是否为币别或者币别规则
     */
    private boolean isCurrency = false;

    /**
     * 模型维度对象
     */
    private IBizModelDim bizModelDim;
    /**
     * 排版类型维度保存的数据
     */
    private DimensionBean dimensionBean;
    /**
     * 是否开启排版类型
     */
    private boolean enableShowType = false;
    /**
     * 维度索引
     */
    private int fieldIndex;
    /**
     * 存放设置的顺序和排除的成员
     */
    private TableSelectedItem selectedItem;
    /**
     * 代表是度量
     */
    private boolean isMetric = false;

    /**
     * Leaves objects null, flags false and the index zero; callers set the fields afterwards.
     */
    public TableRowColInfo() {
    }

    /**
     * Nine arguments in field order. The three boolean flags sit apart, so mixing up their
     * positions still compiles but swaps the currency, layout-type and measure settings.
     */
    public TableRowColInfo(String number, String name, boolean isCurrency, IBizModelDim bizModelDim, DimensionBean dimensionBean, boolean enableShowType, int fieldIndex, TableSelectedItem selectedItem, boolean isMetric) {
        this.number = number;
        this.name = name;
        this.isCurrency = isCurrency;
        this.bizModelDim = bizModelDim;
        this.dimensionBean = dimensionBean;
        this.enableShowType = enableShowType;
        this.fieldIndex = fieldIndex;
        this.selectedItem = selectedItem;
        this.isMetric = isMetric;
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

    public boolean isEnableShowType() {
        return enableShowType;
    }

    public void setEnableShowType(boolean enableShowType) {
        this.enableShowType = enableShowType;
    }

    /**
     * An instance built with the empty constructor reports index zero until the index is set.
     */
    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    /**
     * Null until set when the instance is built with the empty constructor.
     */
    public TableSelectedItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(TableSelectedItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }
}

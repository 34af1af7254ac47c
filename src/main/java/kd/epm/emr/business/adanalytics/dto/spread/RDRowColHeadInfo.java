/*
 * Describes one row or column head field: its name, whether it is a metric, the model field bean
 * it maps to, and two growable value lists. The constructor chosen sets the metric flag: name only
 * marks a metric, name plus field bean marks a non-metric, and no-arg keeps the default false. The
 * finish flag starts false and changes only through setFinish.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.BizModelFieldBean;

public class RDRowColHeadInfo {
    private String field;//字段名称
    private boolean isMetric = false; //是否为指标
    private BizModelFieldBean bizModelDim;//模型行或列维度 对应字段
    /**
     * Initial capacity 1000 only pre-sizes the backing array; the list itself starts empty with
     * size 0.
     */
    private List<Object> valList = new ArrayList<Object>(1000);
    /**
     * Pre-sized the same way as valList and also starts empty.
     */
    private List<String> sourceValList = new ArrayList(1000);

	private boolean finish=false;

    public RDRowColHeadInfo(){};

    /**
     * Name-only form marks the field as a metric and leaves bizModelDim null.
     */
    public RDRowColHeadInfo(String field){
        this.field=field;
        isMetric=true;
    }

    /**
     * Marks the field as a non-metric dimension field bound to the given model field bean.
     */
    public RDRowColHeadInfo(String field,BizModelFieldBean bizModelDim){
        this.field=field;
        this.bizModelDim=bizModelDim;
        isMetric=false;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isMetric() {
        return isMetric;
    }

    public void setMetric(boolean metric) {
        isMetric = metric;
    }

    public BizModelFieldBean getBizModelDim() {
        return bizModelDim;
    }

    public void setBizModelDim(BizModelFieldBean bizModelDim) {
        this.bizModelDim = bizModelDim;
    }

    public List<Object> getValList() {
        return valList;
    }

    public void setValList(List<Object> valList) {
        this.valList = valList;
    }

    public List<String> getSourceValList() {
        return sourceValList;
    }

    public void setSourceValList(List<String> sourceValList) {
        this.sourceValList = sourceValList;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}

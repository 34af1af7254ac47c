/*
 * Collects, for a relation data area, which selected report fields are metrics of its business
 * model and which of those are dynamically calculated. getInstance is the path that fills these
 * sets; the constructor alone leaves them empty and the business model bean null.
 */
package kd.epm.emr.business.bizstatus.model;

import java.util.HashSet;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class RelationInfo {
    // 模型id
    private long modelId;
    private BizModelBean bizModelBean;

    private Set<String> dynamicCalcMetricCols;

    private Set<String> metricCols;

    private IDataAreaSetting dsa;

	public static RelationInfo getInstance(long modelId, IDataAreaSetting dsa) {		
		RelationInfo relationInfo = new RelationInfo(modelId, dsa);
		relationInfo.initData(dsa);
		return relationInfo;
	}

    public RelationInfo(long modelId, IDataAreaSetting dsa) {
        this.modelId = modelId;
        this.dsa = dsa;
        metricCols = new HashSet<>(16);
        dynamicCalcMetricCols = new HashSet<>(16);
    }


    private void initData(IDataAreaSetting dsa) {
        // For non-relation areas both sets stay empty and the bean stays null.
        if (dsa.isRelation()) {
            bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(dsa.getBizModelNum());
            // Fields with no matching business model dimension, or whose dimension is not a
            // metric, are skipped.
            dsa.getSelectFieldsForReport(true).forEach(c -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(c);
                if (bizModelDim != null && bizModelDim.isMetric()) {
                    // metricCols holds the dimension number, while dynamicCalcMetricCols holds the
                    // field name as selected.
                    metricCols.add(bizModelDim.getNumber());
                    if (bizModelDim.isDynamicCalcMetric()) {
                        dynamicCalcMetricCols.add(c);
                    }
                }
            });
        }
    }

    public long getModelId() {
        return modelId;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    public Set<String> getDynamicCalcMetricCols() {
        return dynamicCalcMetricCols;
    }

    public Set<String> getMetricCols() {
        return metricCols;
    }

    public IDataAreaSetting getDsa() {
        return dsa;
    }

}

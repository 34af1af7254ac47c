/*
 * Holds the shared state of an adjustment operation: the model, scenario, year and period ids, and
 * the biz model (template) id. The AdjustBizModelBean is loaded lazily from AdjustMainDimProvider
 * on first use and kept in a field. setBizModelId clears that field, so the next access reloads
 * the bean for the new id. The member-bean getters find the main dimension of the matching type in
 * that bean and resolve the stored id through EpbsThreadCache, returning null when the model
 * defines no such dimension. A string-keyed property map carries additional values of any type.
 */
package kd.epm.emr.business.adjust.model.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 调整上下文信息抽象
 *
 */
public abstract class AbstractContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;

    private long sceneId;
    private long fyId;

    private long periodId;


    /**
     * 模板
     */
    private long bizModelId;

    /**
     * Cached bean, null until the first call to getAdjustBizModelBean and again after
     * setBizModelId.
     */
    private AdjustBizModelBean bizModelBean;



    /**
     * Package-private so that a subclass in this package, such as AdjustOperationContext.clone,
     * can replace it with its own copy.
     */
    Map<String, Object> _properties = new HashMap<>(16);

    /**
     * Scenario, year, period and biz model ids stay 0 until their setters are called.
     */
    public AbstractContext(long modelId) {
        this.modelId = modelId;
    }

    public AbstractContext(long modelId, long sceneId, long fyId, long periodId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.fyId = fyId;
        this.periodId = periodId;
    }




    public AdjustBizModelBean getAdjustBizModelBean() {
        if (bizModelBean == null) {
            // Loaded with the current model and biz model ids, then reused by every member-bean
            // getter until setBizModelId resets it.
            bizModelBean = AdjustMainDimProvider.getBizModelBean(getModelId(), getBizModelId());
        }
        return bizModelBean;
    }

    public BizModelBean getBizModelBean() {
        return (getAdjustBizModelBean().getBizModelBean());
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
        bizModelBean = null;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        // Unlike getBizModelBean, this reads the biz model directly from EpbsModelCacheHelper
        // rather than from the cached bean, and returns its cube.
        return EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId()).getCube();
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getSceneId() {
        return sceneId;
    }

    /**
     * 场景ID --> MemberBean
     */
    public MemberBean getSceneMemberBean() {
        // A missing Scenario main dimension gives null instead of an exception; AdjustCheckContext
        // turns null into a blank segment in its lock keys.
        DimensionBean scene = getAdjustBizModelBean().getMainDimType2IdMap().get(DimTypeEnum.Scenario);
        if (scene == null) {  // 存在模型未设置维度
            return null;
        }
        return EpbsThreadCache.findMemberBeanById(getModelId(), scene.getNumber(), getSceneId());
    }

    public void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public long getFyId() {
        return fyId;
    }
    /**
     * 年度ID --> MemberBean
     */
    public MemberBean getFyMemberBean() {
        DimensionBean year = getAdjustBizModelBean().getMainDimType2IdMap().get(DimTypeEnum.Year);
        if (year == null) {  // 存在模型未设置维度
            return null;
        }
        return EpbsThreadCache.findMemberBeanById(getModelId(), year.getNumber(), getFyId());
    }
    public void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public long getPeriodId() {
        return periodId;
    }
    /**
     * 期间ID --> MemberBean
     */
    public MemberBean getPeriodMemberBean() {
        DimensionBean periodDimensionBean = getAdjustBizModelBean().getMainDimType2IdMap().get(DimTypeEnum.Period);
        if (periodDimensionBean == null) {  // 存在模型未设置维度
            return null;
        }
        return EpbsThreadCache.findMemberBeanById(getModelId(), periodDimensionBean.getNumber(), getPeriodId());
    }
    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public <T> T getProperty(String key) {
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // assigns the result.
        return (T) _properties.get(key);
    }

    public <T> void setProperty(String key, T val) {
        _properties.put(key, val);
    }

    public void setProperties(Map<String, Object> properties) {
        // A null map is ignored; existing keys are overwritten by the incoming values.
        if (properties != null) {
            _properties.putAll(properties);
        }
    }
}

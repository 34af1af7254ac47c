/*
 * Holds the selection for a flow operation: the model and domain, scenario, year, period and
 * currency members as id and number pairs, the chosen entities, the business models and free-form
 * properties. The constructor uses the model cache to record whether the domain has currency and
 * scenario dimensions and keeps the first year, period, scenario and currency dimension beans.
 * Member getters then pair a kept dimension's number with the chosen member id and look the member
 * up through the thread cache, returning null if either one is missing. The entity dimension bean
 * is loaded from entityDim only when it is first requested.
 */
package kd.epm.emr.business.allinone.flow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/**
 * 流程上下文信息
 */
public class McFlowContext implements Serializable {

    /**
     * An explicit serialVersionUID keeps the serialized form independent of a computed one.
     */
    private static final long serialVersionUID = 772972637263187453L;

    /**
     * 模型ID
     */
    private long modelId;
    /**
     * 所属域
     */
    private long domainId;
    /**
     * 场景成员实例
     */
    private Pair<Long, String> scene;
    /**
     * 年份成员实例
     */
    private Pair<Long, String> year;
    /**
     * 期间成员实例
     */
    private Pair<Long, String> period;
    /**
     * 记账币
     */
    private Pair<Long, String> pcCurrency;

    /**
     * 独立的实体维度
     */
    private Pair<Long, String> entityDim;

    /**
     * 独立的实体
     */
    private Pair<Long, String> entityMember;

    /**
     * 业务模型
     */
    private List<Pair<Long, String>> bizModelList;
    /**
     * 自定义属性
     */
    private final Map<String, Object> properties = new HashMap<>(16);

    /**
     * 存放选中的实体
     */
    private Set<Long> entityIds = new HashSet<>(16);

    /**
     * 是否存在币别维度
     */
    private boolean isExistCurrency = false;

    /**
     * 是否存在场景维度
     */
    private boolean isExistScenario = false;

    /**
     * 初始化上下文时候， 保存维度对象， 便于下面使用
     */
    private DimensionBean yearDim;
    private DimensionBean periodDim;
    private DimensionBean scenarioDim;
    private DimensionBean currencyDim;
    // 实体维度
    private DimensionBean entityDimBean;

    /**
     * 业务模型ID
     */
    private long bizModelId;

    /**
     * 校验参数
     */
    public void checkParam() {

    }

    /**
     * Only the two ids are set here; every other selection comes through setters after
     * construction.
     */
    public McFlowContext(long modelId, long domainId) {
        this.modelId = modelId;
        this.domainId = domainId;
        // A zero model or domain id skips all cache work, leaving both flags false and every
        // dimension bean null, so the member getters then return null.
        if (modelId == 0 || domainId == 0) return;

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
        // Each stream rescans the domain's dimension ids and resolves each id's type through the
        // model cache.
        isExistCurrency = domainBean.getDimensions().stream().anyMatch(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Currency);
        isExistScenario = domainBean.getDimensions().stream().anyMatch(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario);

        // findFirst keeps only the first dimension of each type; if the domain has none of that
        // type, the matching bean stays null.
        Long yearDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Year).findFirst().orElse(null);
        Long periodDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Period).findFirst().orElse(null);
        Long scenarioDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario).findFirst().orElse(null);
        Long currencyDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Currency).findFirst().orElse(null);

        if (yearDimId != null) {
            yearDim = emrModelCache.getDimensionById(yearDimId);
        }

        if (periodDimId != null) {
            periodDim = emrModelCache.getDimensionById(periodDimId);
        }

        if (scenarioDimId != null) {
            scenarioDim = emrModelCache.getDimensionById(scenarioDimId);
        }

        if (currencyDimId != null) {
            currencyDim = emrModelCache.getDimensionById(currencyDimId);
        }


    }

    /**
     * getter and setter
     */
    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }


    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setScene(Pair<Long, String> scene) {
        this.scene = scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public long getDomainId() {
        return domainId;
    }

    public Pair<Long, String> getEntityDim() {
        return entityDim;
    }

    public void setEntityDim(Pair<Long, String> entityDim) {
        this.entityDim = entityDim;
    }

    public Pair<Long, String> getEntityMember() {
        return entityMember;
    }

    public Set<Long> getEntityIds() {
        return entityIds;
    }

    /**
     * Replaces the set rather than adding to it; the default is an empty set, but null can be
     * passed in.
     */
    public void setEntityIds(Set<Long> entityIds) {
        this.entityIds = entityIds;
    }

    public void setEntityMember(Pair<Long, String> entityMember) {
        this.entityMember = entityMember;
    }

    public List<Pair<Long, String>> getBizModelList() {
        return bizModelList;
    }

    public void setBizModelList(List<Pair<Long, String>> bizModelList) {
        this.bizModelList = bizModelList;
    }

    public Pair<Long, String> getPcCurrency() {
        return pcCurrency;
    }

    public void setPcCurrency(Pair<Long, String> pcCurrency) {
        this.pcCurrency = pcCurrency;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * A put on an existing key overwrites its value; getProperties returns this same map.
     */
    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }

    public boolean isExistCurrency() {
        return isExistCurrency;
    }

    public boolean isExistScenario() {
        return isExistScenario;
    }

    public MemberBean getSceneMemberBean() {
        // p1 of the pair is used as the member id; the scenario dimension's number selects which
        // dimension the thread cache searches.
        return scenarioDim != null && scene != null ? EpbsThreadCache.findMemberBeanById(getModelId(), scenarioDim.getNumber(), scene.p1) : null;
    }

    /**
     * Same lookup for the year member, though the return type is declared as Object.
     */
    public Object getFyMemberBean() {
        return yearDim != null && year != null ? EpbsThreadCache.findMemberBeanById(getModelId(), yearDim.getNumber(), year.p1) : null;
    }

    public MemberBean getPeriodMemberBean() {
        return periodDim != null && period != null ? EpbsThreadCache.findMemberBeanById(getModelId(), periodDim.getNumber(), period.p1) : null;
    }

    public DimensionBean getEntityDimBean() {
        // The bean is loaded once and then cached in entityDimBean, so a later setEntityDim call
        // does not replace an already loaded bean.
        if (entityDimBean == null && entityDim != null) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            entityDimBean = emrModelCache.getDimensionById(entityDim.p1);
        }
        return entityDimBean;
    }

    public DimensionBean getCurrencyDim() {
        return currencyDim;
    }
}

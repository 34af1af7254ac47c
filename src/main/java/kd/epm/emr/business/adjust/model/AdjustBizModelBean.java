/*
 * Sorts the entry dimension fields of one model and business model into three groups: main
 * dimensions by type, entity (subject) dimensions with an optional source entity, and other
 * dimensions. The constructor runs this sorting at once, using the model cache, the business model
 * and its domain, which the getters load lazily. The maps and list are filled during construction
 * only and are returned as the live collections.
 */
package kd.epm.emr.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 调整模型相关对象封装
 */
public class AdjustBizModelBean implements Serializable {
    private final long modelId;
    private final long bizModelId;

    /**
     * Loaded on the first getModelCache call from EpbsModelCacheHelper by model id, then reused by
     * every lookup.
     */
    private EpbsModelCache modelCache;
    private BizModelBean bizModelBean;
    private BizModelDomainBean domainBean;

    /**
     * Keyed by dimension type, so a later field of the same type overwrites an earlier one.
     */
    private final Map<DimTypeEnum, DimensionBean> mainDimType2IdMap = new HashMap<>(16);
    /**
     * Holds the same SubjectDimensionBean instances as subjectDimBeanNumMap, keyed by dimension id
     * instead of number.
     */
    private final Map<Long, SubjectDimensionBean> subjectDimBeanMap = new HashMap<>(16);
    private final Map<String, SubjectDimensionBean> subjectDimBeanNumMap = new HashMap<>(16);
    private final List<IBizModelDim> otherDimBeanList = new ArrayList<>(16);


    public AdjustBizModelBean(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        // Sorting runs here, so every getter already returns filled collections once the object
        // exists.
        this.resolveAdjustBizModelBean();
    }

    private void resolveAdjustBizModelBean() {
        // Sets domainBean directly because the callback below reads the field, not getDomainBean.
        domainBean = this.getModelCache().getBizModelDomainById(this.getBizModelBean().getBizModelDomainId());
        AdjustMainDimProvider.forEachAllEntryDimField(this.getModelId(), this.getBizModelId(), (pk, fieldBean) -> {
            Long dimId = fieldBean.getDimensionId();
            // Fields whose dimension id fails IDUtils.isNotNull, or whose dimension is not in the
            // business model domain, go to the other-dimension list.
            if (!IDUtils.isNotNull(dimId) || !domainBean.getDimensions().contains(dimId)) {
                otherDimBeanList.add(fieldBean);//该维度控件，不被业务域维度包含，则放到其他维度列表中
                return;
            }

            DimensionBean dimBean = this.getModelCache().getDimensionById(dimId);
            DimTypeEnum dimTypeEnum = dimBean.getDimType().getDimTypeEnum();
            // From-type dimensions are dropped entirely and appear in none of the groups.
            if (dimTypeEnum == DimTypeEnum.From) {
                return;//From 类型维度忽略
            }
            // computeIfAbsent makes several fields of the same entity dimension share one
            // SubjectDimensionBean.
            if (dimTypeEnum == DimTypeEnum.Entity) {
                //从属实体解析
                SubjectDimensionBean subjectDimensionBean = subjectDimBeanMap.computeIfAbsent(dimBean.getId(),
                        key -> new SubjectDimensionBean(dimBean));
                //尝试 关联的源实体
                PlatUtil.executeIgoredExc(tx -> {
                    DimensionBean fromDimension = this.getModelCache().getFromEntityDimension(dimBean.getId());
                    // The source entity is attached only when it exists and also belongs to this
                    // domain.
                    if (fromDimension != null && domainBean.getDimensions().contains(fromDimension.getId())) {
                        subjectDimensionBean.setFromDimensionBean(fromDimension);
                    }
                });
                // Also indexes the bean by dimension number for getSubjectDimBean.
                subjectDimBeanNumMap.put(dimBean.getNumber(), subjectDimensionBean);


            } else if (!BizModelServiceHelper.excludeDimList.contains(dimTypeEnum.getValue())) {
                // Types listed in BizModelServiceHelper.excludeDimList fall through to the
                // other-dimension list instead.
                mainDimType2IdMap.put(dimTypeEnum, this.getModelCache().getDimensionById(dimId));//非排除维度，才纳入记录
            } else {
                otherDimBeanList.add(fieldBean);
            }

        });
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    public Map<DimTypeEnum, DimensionBean> getMainDimType2IdMap() {
        return mainDimType2IdMap;
    }

    public Map<Long, SubjectDimensionBean> getSubjectDimBeanMap() {
        return subjectDimBeanMap;
    }

    public List<IBizModelDim> getOtherDimBeanList() {
        return otherDimBeanList;
    }

    public BizModelDomainBean getDomainBean() {
        // Normally already set by the constructor; this lazy path only loads it when it is still
        // null.
        if (domainBean == null) {
            domainBean = this.getModelCache().getBizModelDomainById(this.getBizModelBean().getBizModelDomainId());
        }
        return domainBean;
    }

    public BizModelBean getBizModelBean() {
        if (bizModelBean == null) {
            bizModelBean = this.getModelCache().getBizModelById(this.getBizModelId());
        }

        return bizModelBean;
    }

    public EpbsModelCache getModelCache() {
        if (modelCache == null) {
            modelCache = EpbsModelCacheHelper.get(this.getModelId());
        }
        return modelCache;
    }

    /**
     * Returns null for any number that is not a resolved entity dimension.
     */
    public SubjectDimensionBean getSubjectDimBean(String dimNum) {
        return subjectDimBeanNumMap.get(dimNum);
    }

    public SubjectDimensionBean getSubjectDimBeanById(Long dimId) {
        return subjectDimBeanMap.get(dimId);
    }

}

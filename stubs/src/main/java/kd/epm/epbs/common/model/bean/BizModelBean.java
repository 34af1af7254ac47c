// Stand-in for the host platform: a business (data) model (row of emr_bizmodel) with its fields.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class BizModelBean extends AbstractBizModelBean {
    private static final long serialVersionUID = 1L;
    private transient EpbsModelCache modelCache;
    private BizModelTypeEnum bizModelType = BizModelTypeEnum.DOMAIN;
    private Long bizModelDomainId = 0L;
    private String cube;
    private Long dataModelId = 0L;
    private boolean enable = true;
    private boolean extMulti;
    private boolean mddx;
    private String dynFormId;
    private String uniquecheck;
    private final Map<String, IBizModelDim> dims = new LinkedHashMap<>();

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public void setModelCache(EpbsModelCache modelCache) {
        this.modelCache = modelCache;
    }

    public BizModelTypeEnum getBizModelType() {
        return bizModelType;
    }

    public void setBizModelType(BizModelTypeEnum bizModelType) {
        this.bizModelType = bizModelType;
    }

    public Long getBizModelDomainId() {
        return bizModelDomainId;
    }

    public void setBizModelDomainId(Long bizModelDomainId) {
        this.bizModelDomainId = bizModelDomainId;
    }

    public BizModelDomainBean getDomainBean() {
        return modelCache.getBizModelDomainById(bizModelDomainId);
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public Long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(Long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isExtMulti() {
        return extMulti;
    }

    public void setExtMulti(boolean extMulti) {
        this.extMulti = extMulti;
    }

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }

    public String getDynFormId() {
        return dynFormId;
    }

    public void setDynFormId(String dynFormId) {
        this.dynFormId = dynFormId;
    }

    public String getUniquecheck() {
        return uniquecheck == null ? "" : uniquecheck;
    }

    public void setUniquecheck(String uniquecheck) {
        this.uniquecheck = uniquecheck;
    }

    public boolean isMultiModel() {
        return bizModelType == BizModelTypeEnum.MUITL;
    }

    public boolean isExtMultiModel() {
        return isMultiModel() && extMulti;
    }

    @Override
    public boolean isMultiAndNotExtModel() {
        return isMultiModel() && !extMulti;
    }

    public boolean isRelationModel() {
        return bizModelType == BizModelTypeEnum.RELATION;
    }

    public boolean isRelationModelOrExtMultiModel() {
        return isRelationModel() || isExtMultiModel();
    }

    public OlapConnection getOlapConnection() {
        return OlapServiceHelper.getOlapConnection(cube, modelCache.getModel().getId());
    }

    public void addField(IBizModelDim field) {
        dims.put(field.getNumber(), field);
    }

    /** Field number -> field, in field order. */
    public Map<String, IBizModelDim> getBizModelDimMap() {
        return dims;
    }

    public Collection<IBizModelDim> getBizModelDimCollection() {
        return dims.values();
    }

    /** own = true: the model's own fields; false: the extension fields of an extended multi model. */
    public Collection<IBizModelDim> getBizModelDimCollection(boolean own) {
        List<IBizModelDim> list = new ArrayList<>();
        for (IBizModelDim d : dims.values()) {
            if (((BizModelFieldBean) d).isExt() != own) {
                list.add(d);
            }
        }
        return list;
    }

    /** The fields of the dimension. */
    public List<IBizModelDim> getBizModelDimCollection(Long dimensionId) {
        List<IBizModelDim> list = new ArrayList<>();
        for (IBizModelDim d : dims.values()) {
            if (d.getDimensionId().equals(dimensionId)) {
                list.add(d);
            }
        }
        return list;
    }

    /** Field id -> field. */
    public Map<Long, BizModelFieldBean> getBizModelFieldMap() {
        Map<Long, BizModelFieldBean> map = new LinkedHashMap<>();
        for (IBizModelDim d : dims.values()) {
            map.put(d.getId(), (BizModelFieldBean) d);
        }
        return map;
    }

    public IBizModelDim getBizModelDim(String number) {
        return number == null ? null : dims.get(number);
    }

    /** By field id, or by dimension id for a dimension field. */
    public IBizModelDim getBizModelDim(Long id) {
        if (id == null) {
            return null;
        }
        for (IBizModelDim d : dims.values()) {
            if (id.equals(d.getId())) {
                return d;
            }
        }
        for (IBizModelDim d : dims.values()) {
            if (id.equals(d.getDimensionId())) {
                return d;
            }
        }
        return null;
    }

    public List<IBizModelDim> getMetricFields() {
        List<IBizModelDim> list = new ArrayList<>();
        for (IBizModelDim d : dims.values()) {
            if (d.isMetric()) {
                list.add(d);
            }
        }
        return list;
    }

    /** The dimension ids of the model's dimension fields. */
    public Set<Long> getDimensions() {
        Set<Long> list = new LinkedHashSet<>();
        for (IBizModelDim d : dims.values()) {
            if (d.getDimensionId() != 0L && !list.contains(d.getDimensionId())) {
                list.add(d.getDimensionId());
            }
        }
        return list;
    }

    /** The dimension fields of that dimension type. */
    public List<IBizModelDim> getDimensionBeans(DimTypeEnum type) {
        List<IBizModelDim> list = new ArrayList<>();
        for (IBizModelDim d : dims.values()) {
            if (d.getDimensionId() != 0L && d.getDimType() == type) {
                list.add(d);
            }
        }
        return list;
    }

    public List<Long> getDimViewIds(long dimId) {
        IBizModelDim d = getBizModelDim(dimId);
        return d == null ? new ArrayList<Long>() : d.getViewIds();
    }

    /** The entity field for the dimension id, when that dimension is an entity dimension of the model. */
    public IBizModelDim getEntityDimension(Long dimId) {
        IBizModelDim d = getBizModelDim(dimId);
        return d != null && d.getDimType() == DimTypeEnum.Entity ? d : null;
    }

    /** The model's "From" entity field paired with the entity dimension, if any. */
    public IBizModelDim getFromEntityDimension(Long entityDimId) {
        DimensionBean from = modelCache.getFromEntityDimension(entityDimId);
        return from == null ? null : getBizModelDim(from.getId());
    }

    /** The dimension ids of the model, in field order. */
    public List<Long> getDimPriorityList() {
        return new ArrayList<>(getDimensions());
    }
}

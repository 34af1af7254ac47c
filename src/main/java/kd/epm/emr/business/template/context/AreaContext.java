/*
 * Gathers the model ids, row/column dimensions and key dimension numbers of one area, and derives
 * further dimension sets from the business model on demand. The constructor stores the given list
 * and copies it into a set, so addDim can skip numbers already present while keeping list order.
 * Most derived values are computed on first call and cached in fields, using DCLogicHelper lookups
 * and the BizModelBean read from EpbsModelCacheHelper. Nothing resets these caches, so model
 * changes made after a value is cached are not seen. The bean field is transient and is fetched
 * again after deserialization.
 */
package kd.epm.emr.business.template.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class AreaContext implements Serializable {

    private static final long serialVersionUID = -3295501207634158954L;

    private long modelId;

    private long bizModelId;

    /**
     * The constructor keeps the caller's list reference, so addDim appends to the caller's list.
     */
    private List<String> rowColDims;

    /**
     * Set copy of rowColDims, used only to detect duplicates in addDim.
     */
    private Set<String> dims;

    private String mainDimNum;

    private String yearDimNum;

    private String periodDimNum;

    private String currencyDim;

    private String processDim;

    private Set<String> needFromDims;

    private Map<String, String> entityToFromEntityMap;

    private List<String> dcDims;

    private List<String> bpDims;

    private List<String> varDims;

    /**
     * Boxed so that null can mark "not yet computed" for isMergeOffset.
     */
    private Boolean isMergeOffset;

    private Set<String> fromDims;

    private Set<String> needViewDims;

    private Map<String, SimpleDimMember> areaDimMemMap;

    private String areaId;

    private Map<String, Long> entityDimMap;

    private Map<String, String> field2DimMap;

    /**
     * Not serialized; getBizModelBean rebuilds it from the model cache when it is null.
     */
    private transient BizModelBean bizModelBean;

    public AreaContext(long modelId, long bizModelId, Map<String, SimpleDimMember> areaDimMemMap,
                       List<String> rowColDims, String mainDimNum, String yearDimNum, String periodDimNum, String areaId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.areaDimMemMap = areaDimMemMap;
        this.rowColDims = rowColDims;
        this.dims = new HashSet<>(rowColDims);
        this.mainDimNum = mainDimNum;
        this.yearDimNum = yearDimNum;
        this.periodDimNum = periodDimNum;
        this.areaId = areaId;
    }

    public String getMainDimNum() {
        return mainDimNum;
    }

    public String getYearDimNum() {
        return yearDimNum;
    }

    public String getPeriodDimNum() {
        return periodDimNum;
    }

    private String getDimNumByDimType(DimTypeEnum dimTypeEnum) {
        return DCLogicHelper.getDimNumByDimType(getModelId(),getBizModelId(), dimTypeEnum, true);
    }

    public String getCurrencyDim() {
        // A null lookup result leaves the field null, so a model without a currency dimension
        // repeats the lookup on every call; getProcessDim behaves the same.
        if (currencyDim == null) {
            currencyDim = getDimNumByDimType(DimTypeEnum.Currency);
        }
        return currencyDim;
    }

    public String getProcessDim() {
        if (processDim == null) {
            processDim = getDimNumByDimType(DimTypeEnum.Process);
        }
        return processDim;
    }

    public Set<String> getFromDims() {
        if (fromDims == null) {
            // From-entity dimensions are the map's values, while getNeedFromDims takes its keys; a
            // mapping {A→B} gives fromDims {B} and needFromDims {A}.
            fromDims = new HashSet<>(getEntityToFromEntityMap().values());
        }
        return fromDims;
    }

    public Set<String> getNeedFromDims() {
        if (needFromDims == null) {
            needFromDims =  new HashSet<>(getEntityToFromEntityMap().keySet());
        }
        return needFromDims;
    }

    public Map<String, String> getEntityToFromEntityMap() {
        // Only entity dimensions that are consolidation entity dimensions and have a from-entity
        // dimension get an entry, so the map can be empty.
        if (entityToFromEntityMap == null) {
            entityToFromEntityMap = new HashMap<>(16);
            for(String dim: DCLogicHelper.getDimsFromBizModelId(getModelId(), getBizModelId(),DimTypeEnum.Entity,true)) {
                IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(dim);
                if (bizModelDim != null && bizModelDim.isConsolidationEntityDim()) {
                    IBizModelDim fromEntityDimension = getBizModelBean().getFromEntityDimension(bizModelDim.getDimensionId());
                    if (fromEntityDimension != null) {
                        entityToFromEntityMap.put(dim, fromEntityDimension.getNumber());
                    }
                }
            }
        }
        return entityToFromEntityMap;
    }

    public List<String> getDcDims() {
        if (dcDims == null) {
            dcDims = new ArrayList<>(16);
            // Main dimension first, then the currency dimension if the model has one, so the list
            // holds one or two entries; getBpDims does the same with the process dimension.
            dcDims.add(getMainDimNum());
            if (getCurrencyDim() != null) {
                dcDims.add(getCurrencyDim());
            }
        }
        return dcDims;
    }

    public List<String> getBpDims() {
        if (bpDims == null) {
            bpDims = new ArrayList<>(16);
            bpDims.add(getMainDimNum());
            if (getProcessDim() != null) {
                bpDims.add(getProcessDim());
            }
        }
        return bpDims;
    }

    public List<String> getVarDims() {
        if(varDims == null) {
            varDims = new ArrayList<>(16);
            // Period comes before year; values are added as given, nulls included.
            varDims.add(getPeriodDimNum());
            varDims.add(getYearDimNum());
        }
        return varDims;
    }

    public boolean isMergeOffset() {
       if (isMergeOffset == null) {
           IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(getMainDimNum());
           // False when the main dimension is not found in the business model; the result is
           // cached, so the bean is asked only once.
           isMergeOffset = bizModelDim != null ? bizModelDim.isConsolidationEntityDim() : false;
       }
       return isMergeOffset;
    }

    public Set<String> getNeedViewDims() {
        if (needViewDims == null) {
            // As a set, it holds fewer than three entries when two of the numbers are equal.
            needViewDims = new HashSet<>(16);
            needViewDims.add(getMainDimNum());
            needViewDims.add(getYearDimNum());
            needViewDims.add(getPeriodDimNum());
        }
        return needViewDims;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public List<String> getRowColDims() {
        return rowColDims;
    }

    public boolean addDim(String dimNum) {
    	// dims.add returns false for a number it already has, so such a number is not appended
    	// again and the caller learns whether it was new.
    	if (dims.add(dimNum)) {
    		rowColDims.add(dimNum);
    		return true;
        }
    	return false;
    }

    public Map<String, SimpleDimMember> getAreaDimMemMap() {
        return areaDimMemMap;
    }

    public boolean isFromEntityOrRouteDims(BizModelFieldBean rfb) {
        // True only when the main dimension is a consolidation entity dimension, the field was
        // created as a business or consolidation dimension, and its number is a from-entity
        // dimension or equals DimMemberConstant.R_DIM.
        if (isMergeOffset() && isAboutMergeOffsetDims(rfb)) {
            return getFromDims().contains(rfb.getNumber()) || DimMemberConstant.R_DIM.equals(rfb.getNumber());
        }
        return false;
    }

    /*
     * 内部公司维度或合并维度
     */
    private boolean isAboutMergeOffsetDims(BizModelFieldBean rfb) {
        return StringUtils.equals(BizModelCreateTypeEnum.BUSINESSDIM.getValue(), rfb.getCreateType())
                || StringUtils.equals(BizModelCreateTypeEnum.CONSOLIDATION.getValue(), rfb.getCreateType());
    }

    public String getAreaId() {
        return areaId;
    }

    public boolean isReport() {
        // A null or empty area id means the area is not a report.
        return areaId != null && !areaId.isEmpty() ? true : false;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public Map<String, Long> getEntityDimMap() {
        if (entityDimMap == null) {
            entityDimMap = new HashMap<>(16);
            // Maps each entity dimension's number to its id; if two share a number, the later one
            // overwrites the earlier.
            getBizModelBean().getDimensionBeans(DimTypeEnum.Entity).forEach(d -> {
                entityDimMap.put(d.getDimensionBean().getNumber(), d.getDimensionBean().getId());
            });
        }
        return entityDimMap;
    }

    public Map<String, String> getField2DimMap() {
        if (field2DimMap == null) {
            // Built once by MemberDataTypeHelper from the business model bean, then reused.
            field2DimMap = MemberDataTypeHelper.getField2DimMap(getBizModelBean());
        }
        return field2DimMap;
    }

    public BizModelBean getBizModelBean() {
        if (bizModelBean == null) {
            // Reads the model by model id from the cache, then picks the business model by its id.
            bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizModelId());
        }
        return bizModelBean;
    }

}

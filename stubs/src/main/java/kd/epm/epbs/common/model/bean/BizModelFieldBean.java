// Stand-in for the host platform: a field of a business model, built from emr_dimmodelref (dimension fields)
// and emr_relationmodelentity (other fields) rows.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class BizModelFieldBean extends BaseBean implements IBizModelDim {
    private static final long serialVersionUID = 1L;
    private BizModelBean bizModelBean;
    private Long modelId;
    private Long dimensionId = 0L;
    private DimTypeEnum dimType;
    private BizModelErDataTypeEnum dataType;
    private RelationTypeEnum relationType;
    private BizModelStorageTypeEnum bizModelStorageType;
    private Long enumId = 0L;
    private Integer fieldSize = 0;
    private Boolean mustInput = Boolean.FALSE;
    private boolean enable = true;
    private boolean metric;
    private boolean dynamic;
    private boolean fromDomain;
    private boolean fromFieldManager;
    private String createType;
    private Integer dseq = 0;
    private List<Long> viewIds = new ArrayList<>();
    private Long defaultMemberId = 0L;
    private boolean ext;

    public void setBizModelBean(BizModelBean bizModelBean) {
        this.bizModelBean = bizModelBean;
    }

    @Override
    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    @Override
    public Long getModeId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Long getDimensionId() {
        return dimensionId == null ? 0L : dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    @Override
    public DimensionBean getDimensionBean() {
        if (getDimensionId() == 0L || bizModelBean == null) {
            return null;
        }
        return bizModelBean.getModelCache().getDimensionById(dimensionId);
    }

    @Override
    public DimTypeEnum getDimType() {
        return dimType;
    }

    public void setDimType(DimTypeEnum dimType) {
        this.dimType = dimType;
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(BizModelErDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        return metric ? MDDimTypeEnum.MEASURE : ext ? MDDimTypeEnum.EXDEND : MDDimTypeEnum.NORMAL;
    }

    @Override
    public RelationTypeEnum getRelationType() {
        if (relationType != null) {
            return relationType;
        }
        return getDimensionId() != 0L ? RelationTypeEnum.DIMLIB : RelationTypeEnum.NOTHING;
    }

    public void setRelationType(RelationTypeEnum relationType) {
        this.relationType = relationType;
    }

    @Override
    public BizModelStorageTypeEnum getBizModelStorageType() {
        return bizModelStorageType;
    }

    public void setBizModelStorageType(BizModelStorageTypeEnum bizModelStorageType) {
        this.bizModelStorageType = bizModelStorageType;
    }

    @Override
    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    @Override
    public Integer getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(Integer fieldSize) {
        this.fieldSize = fieldSize;
    }

    @Override
    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public boolean isDynamicCalcMetric() {
        return metric && dynamic;
    }

    @Override
    public boolean isDecimal() {
        return dataType == BizModelErDataTypeEnum.NUMBER || dataType == BizModelErDataTypeEnum.CURRENCY
                || dataType == BizModelErDataTypeEnum.RATIO;
    }

    @Override
    public boolean isFromDomain() {
        return fromDomain;
    }

    public void setFromDomain(boolean fromDomain) {
        this.fromDomain = fromDomain;
    }

    @Override
    public boolean isFromFieldManager() {
        return fromFieldManager;
    }

    public void setFromFieldManager(boolean fromFieldManager) {
        this.fromFieldManager = fromFieldManager;
    }

    @Override
    public boolean isConsolidationEntityDim() {
        return dimType == DimTypeEnum.Entity && bizModelBean != null && bizModelBean.getDomainBean() != null
                && bizModelBean.getDomainBean().isConsolidation();
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    @Override
    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }

    @Override
    public List<Long> getViewIds() {
        return viewIds;
    }

    public void setViewIds(List<Long> viewIds) {
        this.viewIds = viewIds;
    }

    public void setDefaultMemberId(Long defaultMemberId) {
        this.defaultMemberId = defaultMemberId;
    }

    /** An extension field (of an extended multi model), as opposed to the model's own fields. */
    public boolean isExt() {
        return ext;
    }

    public void setExt(boolean ext) {
        this.ext = ext;
    }

    private EpbsMemberCache memberCache() {
        return getDimensionId() == 0L ? null : EpbsMemberCacheHelper.get(modelId, dimensionId);
    }

    private boolean inViews(MemberBean m) {
        return viewIds.isEmpty() || viewIds.contains(m.getViewId());
    }

    /** The members of the field's dimension in the field's views. */
    @Override
    public List<MemberBean> getMembers() {
        List<MemberBean> list = new ArrayList<>();
        EpbsMemberCache mc = memberCache();
        if (mc != null) {
            for (MemberBean m : mc.getMembers()) {
                if (inViews(m)) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public MemberBean getMember(String number) {
        for (MemberBean m : getMembers()) {
            if (m.getNumber().equals(number)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public MemberBean getMember(String parentNumber, String number) {
        if (parentNumber == null) {
            return getMember(number);
        }
        // the member of that number under that parent (a shared member has one place per parent)
        for (MemberBean m : getMembers()) {
            if (m.getNumber().equals(number) && m.getParent() != null && parentNumber.equals(m.getParent().getNumber())) {
                return m;
            }
        }
        return null;
    }

    @Override
    public MemberBean getMemberPreferNonShare(String number) {
        MemberBean share = null;
        for (MemberBean m : getMembers()) {
            if (m.getNumber().equals(number)) {
                if (!m.isShare()) {
                    return m;
                }
                if (share == null) {
                    share = m;
                }
            }
        }
        return share;
    }

    @Override
    public MemberBean getDefaultMember() {
        EpbsMemberCache mc = memberCache();
        if (mc == null) {
            return null;
        }
        if (defaultMemberId != null && defaultMemberId != 0L) {
            return mc.getMember(defaultMemberId);
        }
        DimensionBean dim = getDimensionBean();
        return dim == null || dim.getNoneMemberNumber() == null ? null : getMemberPreferNonShare(dim.getNoneMemberNumber());
    }

    /** The base-data entities of a relation field row (its "basedatas" entry). */
    public static List<RelationFieldBaseDatasBean> initRelationBeanBaseData(DynamicObject dy) {
        List<RelationFieldBaseDatasBean> list = new ArrayList<>();
        for (DynamicObject row : dy.getDynamicObjectCollection("basedatas")) {
            RelationFieldBaseDatasBean b = new RelationFieldBaseDatasBean();
            b.setBdValue(row.getString("bdvalue"));
            b.setBdName(row.getString("bdname"));
            list.add(b);
        }
        return list;
    }

    /** The views of a dimension field row (its "dimmembers" entry). */
    public static List<Long> initViewId(DynamicObject dy) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject row : dy.getDynamicObjectCollection("dimmembers")) {
            list.add(row.getLong("view"));
        }
        return list;
    }
}

// Stand-in for the host platform: what a member F7 (picker) shows: the model, dimension, views, selection mode and filters; the list
// filter it builds selects the dimension's members from the store.
package kd.epm.epbs.business.model.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.QFBuilder;

public class MemberF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private Long bizModelId;
    private boolean showView;
    private boolean enableView;
    private boolean multiSelect;
    private boolean onlySelLeaf;
    private boolean verifyPermission;
    private boolean showCustomProperty;
    private boolean lockRangeSelect;
    private int functionType;
    private String orderBy = "dseq";
    private String returnClassName;
    private String showType;
    private Long selectId;
    private Map<Long, Integer> selectIds;
    private List<Long> viewFilterList = new ArrayList<>();
    private List<RangeEnum> custRangItems = new ArrayList<>();
    private final List<QFilter> customCommFilters = new ArrayList<>();
    private EntityVersionBean entityVersionBean;
    private boolean f8;

    public MemberF7Parameter() {
    }

    public MemberF7Parameter(Long modelId, Long dimensionId) {
        DimensionBean d = EpbsModelCacheHelper.get(modelId).getDimensionById(dimensionId);
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.dimensionNumber = d == null ? null : d.getNumber();
    }

    public MemberF7Parameter(Long modelId, String dimensionNumber) {
        DimensionBean d = EpbsModelCacheHelper.get(modelId).getDimension(dimensionNumber);
        this.modelId = modelId;
        this.dimensionNumber = dimensionNumber;
        this.dimensionId = d == null ? null : d.getId();
    }

    public MemberF7Parameter(Long modelId, DynamicObject dimension) {
        initBaseParam(modelId, dimension);
    }

    protected void initBaseParam(Long modelId, DynamicObject dimension) {
        this.modelId = modelId;
        this.dimensionId = dimension.getLong("id");
        this.dimensionNumber = dimension.getString("number");
    }

    /** The members the user may pick: here every member of the dimension. */
    protected Set<Long> loadPermission() {
        Set<Long> ids = new HashSet<>();
        for (MemberBean m : EpbsMemberCacheHelper.get(modelId, dimensionId).getMembers()) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** Narrows the ids to the members valid for the entity version (applications filter here). */
    protected void filterEntityVersion(Set<Long> ids) {
    }

    /** The members the picker lists: those the user may pick, narrowed by the entity version. */
    public Set<Long> memberIds() {
        Set<Long> ids = loadPermission();
        filterEntityVersion(ids);
        return ids;
    }

    /** The fields the F7 list selects. */
    public String fields() {
        return "id,number,name,parent,view,dseq,storagetype";
    }

    /** The filter of the F7 list: the dimension, the view filter and the custom filters. */
    public QFBuilder listFilter() {
        QFBuilder qf = new QFBuilder("dimension", "=", dimensionId);
        if (!viewFilterList.isEmpty()) {
            qf.add("view", "in", viewFilterList);
        }
        for (QFilter f : customCommFilters) {
            qf.add(f);
        }
        return qf;
    }

    public void addCustomCommFilter(List<QFilter> filters) {
        customCommFilters.addAll(filters);
    }

    public void initF8() {
        f8 = true;
        multiSelect = true;
    }

    public boolean isF8() {
        return f8;
    }

    public String getF7FormId() {
        return "epbs_memberf7";
    }

    public String getF8FormId() {
        return "epbs_memberf8";
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isOnlySelLeaf() {
        return onlySelLeaf;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public Long getSelectId() {
        return selectId;
    }

    public void setSelectId(Long selectId) {
        this.selectId = selectId;
    }

    public Map<Long, Integer> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(Map<Long, Integer> selectIds) {
        this.selectIds = selectIds;
    }

    public List<Long> getViewFilterList() {
        return viewFilterList;
    }

    public void setViewFilterList(List<Long> viewFilterList) {
        this.viewFilterList = viewFilterList == null ? new ArrayList<Long>() : viewFilterList;
    }

    public List<RangeEnum> getCustRangItems() {
        return custRangItems;
    }

    public void setCustRangItems(List<RangeEnum> custRangItems) {
        this.custRangItems = custRangItems;
    }

    public EntityVersionBean getEntityVersionBean() {
        return entityVersionBean;
    }

    public void setEntityVersionBean(EntityVersionBean entityVersionBean) {
        this.entityVersionBean = entityVersionBean;
    }

    private List<kd.epm.epbs.common.member.f7.SelectedData> selectedMembers;
    private boolean clearSelectWhenChangeView = true;
    private boolean returnAllData;
    private boolean showCustomPropertyColumn;
    private boolean showTextAndTimeProp;

    public void setSelectedMembers(List<kd.epm.epbs.common.member.f7.SelectedData> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    public void setClearSelectWhenChangeView(boolean clearSelectWhenChangeView) {
        this.clearSelectWhenChangeView = clearSelectWhenChangeView;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
        this.showCustomPropertyColumn = showCustomPropertyColumn;
    }

    public void setShowTextAndTimeProp(boolean showTextAndTimeProp) {
        this.showTextAndTimeProp = showTextAndTimeProp;
    }
}

package kd.epm.emr.business.bizstatus.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.report.helper.MemberDataTypeHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 查询涉及到的维度使用信息 描述
 */
public class QueryParmInfo extends OtherInfo {

    private static final long serialVersionUID = 8458112635916823173L;
    private long bizModelId;
    private String bizModelNum;
    private long modelId;
    /**
     * Taken from the area range id of the setting.
     */
    private String uniqueKey;

    private RelationInfo relationInfo;

    private DataAreaUsageEnum usageEnum;

    /**
     * 数据区域公共页签维度编码
     */
    private Set<String> areaCommPageDims;

    public RelationInfo getRelationInfo() {
        return relationInfo;
    }

    public void setRelationInfo(RelationInfo relationInfo) {
        this.relationInfo = relationInfo;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    /**
     * Starts with no cross dimensions; setCrossDimensions fills them.
     */
    private FixMemCrossModel fixMemCrossModel = new FixMemCrossModel();
    private Function<Map<String, SimpleDimMember>, String> keyPacker;
    private IDataAreaSetting areaSetting;

    private AreaContext areaContext;

    public AreaContext getAreaContext() {
        return areaContext;
    }

    public void setAreaContext(AreaContext areaContext) {
        this.areaContext = areaContext;
    }

    /**
     * 可能需要 同时查询按多个维度交叉的数据。
     * 视为1个bizmodel 查询
     */
    public QueryParmInfo(long modelId, IDataAreaSetting dsa) {
        this.areaSetting = dsa;
        this.bizModelNum = dsa.getBizModelNum();
        this.modelId = modelId;
        this.uniqueKey = dsa.getAreaRangeId();
        // bizModelId stays 0 when no business model has this number.
        BizModelBean modelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum);
        if (modelBean != null) {
            this.bizModelId = modelBean.getId();
        }
        this.usageEnum = dsa.getUsage();
        areaCommPageDims = new HashSet<>(16);
        // Only page entries flagged common add their dimension number.
        dsa.getPagemembentry().forEach(p -> {
            if (p.isCommon()) {
                areaCommPageDims.add(p.getDimension().getNumber());
            }
        });
    }

    private Set<String> dimPermFields;

    public long getBizModelId() {
        return bizModelId;
    }

    public String getBizModelNum() {
        return bizModelNum;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Member order must match setCrossDimensions, since each member is matched to a dimension by
     * position.
     */
    public void addCrossMembers(List<SimpleDimMember> cross) {
        fixMemCrossModel.addCross(cross);
    }

    public Function<Map<String, SimpleDimMember>, String> getKeyPacker() {

        // The default packer reads the cross dimensions each time it runs, so dimensions set after
        // this call are still used.
        if (keyPacker == null) {
            setKeyPacker(e -> BizStatusHelper.getDimMemJoinStr(e, getCrossDimensions()));
        }
        return keyPacker;
    }

    public boolean hasCrossDims() {
        // Counts added crosses, not declared cross dimensions.
        return fixMemCrossModel.size() != 0;
    }

    /********************
     * 遍历所有交叉维度成员 包括固定维度
     *
     * @param commonPageMap 公共页签信息
     ********************/
    // 注：该函数不在循环中才用，而是直接用 consumer 回调的方法
    public void iterateCrossDims(Map<String, SimpleDimMember> commonPageMap,
            Consumer<Map<String, SimpleDimMember>> consumer) {
        // With no crosses the consumer runs once with only the fixed members, and commonPageMap is
        // not merged; otherwise it runs once per cross.
        if (!hasCrossDims()) {
            consumer.accept(new HashMap<>(fixMemCrossModel.getFixDims()));
        } else {
            fixMemCrossModel.iterateCrossDims(commonPageMap, consumer);
        }
    }

    public void addFixDimension(String dim, SimpleDimMember member) {
        fixMemCrossModel.addFixDimension(dim, member);
    }

    public Map<String, SimpleDimMember> getFixDimension() {
        return fixMemCrossModel.getFixDims();
    }

    public void setCrossDimensions(List<String> dimNums) {
        fixMemCrossModel.setCrossDims(dimNums);
    }

    public List<String> getCrossDimensions() {
        return fixMemCrossModel.getCrossDims();
    }

    public void setKeyPacker(Function<Map<String, SimpleDimMember>, String> keyPacker) {
        this.keyPacker = keyPacker;
    }

    public Set<String> getTemplateLockCells() {
        // Stored in the inherited map, so every caller shares and changes the same set.
        return (Set<String>) computeIfAbsent("templateLockCells", k -> new HashSet<String>());
    }

    public DataAreaUsageEnum getUsageEnum() {
        // Defaults to EDIT when the setting gave no usage.
        if (this.usageEnum == null) {
            this.usageEnum = DataAreaUsageEnum.EDIT;
        }
        return usageEnum;
    }

    public Set<String> getAreaCommPageDims() {
        if (this.areaCommPageDims == null) {
            areaCommPageDims = new HashSet<>(16);
        }
        return areaCommPageDims;
    }

    public IDataAreaSetting getAreaSetting() {
        return areaSetting;
    }

    public Set<String> getDimPermFields() {
        // Computed once per query from the business model number.
        if (dimPermFields == null) {
            dimPermFields = MemberDataTypeHelper.getDimPermFields(getBizModelNum(), modelId);
        }
        return dimPermFields;
    }

}

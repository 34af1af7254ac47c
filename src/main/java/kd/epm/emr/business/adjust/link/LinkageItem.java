/*
 * Serializable linkage item belonging to one template, carrying a group number, a source or target
 * linkage type, an operator, a weight and a member selection scope per dimension id. The
 * generation service matches rows against these scopes and picks target items by type and group.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.common.adjust.enums.AdjustLinkageTypeEnum;

/**
 * 联动项
 */
public class LinkageItem implements Serializable {

    /**
     * Fixed version id for Java serialization of the item.
     */
    private static final long serialVersionUID = 1L;

    //唯一标识
    private long pkId;

    //所属联动主数据ID
    private long templateId;

    // 联动组标识
    private String groupNum;

    // 维度成员选择范围
    private final Map<Long, DimensionVersionScope> dimMemSelectRangeMap = new HashMap<>();

    // 取值方式
    private String operator;

    // 联动类型
    private AdjustLinkageTypeEnum linkageType;

    // 权重
    private int weight;

    /**
     * ID
     */
    public long getId() {
        // getId and getPkId return the same field.
        return this.pkId;
    }

    /**
     * Null when the item defines no scope for that dimension.
     */
    public DimensionVersionScope getDimensionVersionScope(Long dimId) {
        return getDimMemSelectRangeMap().get(dimId);
    }

    /**
     * Returns the live map itself; having no adder, callers fill scopes by putting into this map.
     */
    public Map<Long, DimensionVersionScope> getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }

    public String getOperator() {
        return operator;
    }

    public AdjustLinkageTypeEnum getLinkageType() {
        return linkageType;
    }

    public int getWeight() {
        return weight;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Only items of type TAR are turned into generated entries by the generation service.
     */
    public void setLinkageType(AdjustLinkageTypeEnum linkageType) {
        this.linkageType = linkageType;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }
}

/*
 * One node of a tree card, used both for the initial list and for loaded children. Nodes link to
 * their parents through string ids, not object references, so callers rebuild the hierarchy by
 * matching parentNodeId against nodeId. The node also carries display text, a generation type
 * string, an expand flag, a level, a child count and the chain of ancestor ids.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 树形初始列表/展开子节点的统一节点 DTO
 */
public class TreeListNodeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;
    private String parentNodeId;
    private String number;
    private String name;
    private String amountFormatted;
    /**
     * genType is a plain String here, unlike MeasureValueDTO, which holds an EventTypeEnum and
     * exposes only its type string.
     */
    private String genType;
    private boolean canExpand;
    private int level;
    /**
     * childrenTotal is a plain int that defaults to 0; nothing ties it to canExpand.
     */
    private int childrenTotal;

    /**
     * 祖先节点 ID 列表
     */
    private List<String> ancestorIds;

    public TreeListNodeDTO() {
        super();
    }

    /**
     * The constructor sets every field except ancestorIds, which stays null until setAncestorIds
     * is called. Several adjacent parameters are Strings (number and name, amountFormatted and
     * genType), so swapping them still compiles.
     */
    public TreeListNodeDTO(String nodeId, String parentNodeId, String number, String name,
                           String amountFormatted, String genType, boolean canExpand,
                           int level, int childrenTotal) {
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.number = number;
        this.name = name;
        this.amountFormatted = amountFormatted;
        this.genType = genType;
        this.canExpand = canExpand;
        this.level = level;
        this.childrenTotal = childrenTotal;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * This returns the stored flag only. Unlike FieldInfoDTO, it is not derived from any other
     * field, including childrenTotal.
     */
    public boolean getCanExpand() {
        return canExpand;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }

    public String getAmountFormatted() {
        return amountFormatted;
    }

    public void setAmountFormatted(String amountFormatted) {
        this.amountFormatted = amountFormatted;
    }

    public String getGenType() {
        return genType;
    }

    public void setGenType(String genType) {
        this.genType = genType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getChildrenTotal() {
        return childrenTotal;
    }

    public void setChildrenTotal(int childrenTotal) {
        this.childrenTotal = childrenTotal;
    }

    public List<String> getAncestorIds() {
        return ancestorIds;
    }

    /**
     * The given list is stored by reference, so later changes to it by the caller show through
     * getAncestorIds.
     */
    public void setAncestorIds(List<String> ancestorIds) {
        this.ancestorIds = ancestorIds;
    }
}

/*
 * Holds one tree list card for serialization: the card id, the dimension it shows, a list of node
 * entries and two paging hints (a root count and a more-available flag), all set and read through
 * plain accessors.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;

public class TreeListCardDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String treeCardId;
    private String dimensionName;
    /**
     * Set separately from nodes; nothing here keeps it equal to nodes.size().
     */
    private int rootTotal;
    /**
     * Set by the caller; no check here ties it to rootTotal or to the node list.
     */
    private boolean hasMore;
    /**
     * Held by reference, so getNodes returns the same list that was passed to setNodes; null until
     * set.
     */
    private List<TreeListNodeDTO> nodes;

    public String getTreeCardId() {
        return treeCardId;
    }

    public void setTreeCardId(String treeCardId) {
        this.treeCardId = treeCardId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public int getRootTotal() {
        return rootTotal;
    }

    public void setRootTotal(int rootTotal) {
        this.rootTotal = rootTotal;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<TreeListNodeDTO> getNodes() {
        return nodes;
    }

    public void setNodes(List<TreeListNodeDTO> nodes) {
        this.nodes = nodes;
    }
}

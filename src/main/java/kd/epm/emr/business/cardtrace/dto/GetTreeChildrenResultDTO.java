/*
 * Holds one batch of child nodes under a parent in a tree card, with the fields needed to fetch
 * the next batch.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;

public class GetTreeChildrenResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String treeCardId;
    private String parentNodeId;
    private List<TreeListNodeDTO> nodes;
    /**
     * Stored as given; this class never moves it on by the size of nodes, so offset 0 with 50
     * nodes stays 0 here.
     */
    private int offset;
    /**
     * Set independently of offset and parentTotal; nothing checks it against offset plus
     * nodes.size().
     */
    private boolean hasMore;
    /**
     * An int, so it can hold at most Integer.MAX_VALUE children.
     */
    private int parentTotal;

    public String getTreeCardId() {
        return treeCardId;
    }

    public void setTreeCardId(String treeCardId) {
        this.treeCardId = treeCardId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public List<TreeListNodeDTO> getNodes() {
        return nodes;
    }

    public void setNodes(List<TreeListNodeDTO> nodes) {
        this.nodes = nodes;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getParentTotal() {
        return parentTotal;
    }

    public void setParentTotal(int parentTotal) {
        this.parentTotal = parentTotal;
    }
}

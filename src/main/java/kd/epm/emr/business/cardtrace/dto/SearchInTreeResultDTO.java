/*
 * The result of a keyword search in one tree card. It echoes back the tree card id and keyword
 * alongside the matched nodes, and is tagged with an event name.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 树形搜索结果
 */
public class SearchInTreeResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The default repeats the literal of CardTraceEventConstants.TREE_SEARCH_RESULT rather than
     * referencing it, and setEvent can overwrite it.
     */
    private String event = "treeSearchResult";
    private String treeCardId;
    private String keyword;
    /**
     * The list is null until set; it is not defaulted to an empty list.
     */
    private List<TreeListNodeDTO> matchedNodes;

    public SearchInTreeResultDTO() {
        super();
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTreeCardId() {
        return treeCardId;
    }

    public void setTreeCardId(String treeCardId) {
        this.treeCardId = treeCardId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public List<TreeListNodeDTO> getMatchedNodes() {
        return matchedNodes;
    }

    public void setMatchedNodes(List<TreeListNodeDTO> matchedNodes) {
        this.matchedNodes = matchedNodes;
    }
}

/*
 * Request parameters for a paged, optionally filtered query of one dimension's members, with only
 * the dimension id marked required.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryDimensionMembersParam implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This is a page number that starts at 1, not a row offset; it is null when the caller leaves
     * it out.
     */
    @ApiParam(value = "页码，从1开始", example = "1")
    private Integer start;
    @ApiParam(value = "每页条数", example = "10")
    private Integer length;
    /**
     * The filter text is matched against member number or name.
     */
    @ApiParam("number或name的like条件")
    private String filter;
    /**
     * The parent node id is carried as a String, while the dimension id is a Long.
     */
    @ApiParam("父节点ID")
    private String selectedNodeId;
    /**
     * This is the only field the API marks as required; the other fields may be null.
     */
    @ApiParam(value = "维度ID", required = true)
    private Long baseId;

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getSelectedNodeId() {
        return selectedNodeId;
    }

    public void setSelectedNodeId(String selectedNodeId) {
        this.selectedNodeId = selectedNodeId;
    }

    public Long getBaseId() {
        return baseId;
    }

    public void setBaseId(Long baseId) {
        this.baseId = baseId;
    }
}

/*
 * One traced amount for an open API: the dimension path that locates it, its value and a
 * description.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TraceDataItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The path supplies the model number and the member chosen for each dimension.
     */
    @ApiParam("维度路径信息")
    private PathInfo path;
    /**
     * The amount is kept as a String, so its precision and format stay as the producer wrote them.
     */
    @ApiParam("金额值")
    private String value;
    @ApiParam("描述")
    private String description;

    public TraceDataItem() {
    }

    /**
     * The path object is stored as given, so later changes to it show through getPath.
     */
    public TraceDataItem(PathInfo path, String value, String description) {
        this.path = path;
        this.value = value;
        this.description = description;
    }

    public PathInfo getPath() {
        return path;
    }

    public void setPath(PathInfo path) {
        this.path = path;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

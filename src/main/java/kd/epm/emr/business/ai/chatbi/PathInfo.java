/*
 * A serializable open API model that names a model by its number and fixes one member per
 * dimension, keyed by dimension number.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PathInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("模型编码")
    private String modelNumber;
    /**
     * Each dimension number maps to one member number, so a path can pin at most one member per
     * dimension.
     */
    @ApiParam("维度成员映射，key为维度编码，value为成员编码")
    private Map<String, String> data;

    public PathInfo() {
    }

    public PathInfo(String modelNumber, Map<String, String> data) {
        this.modelNumber = modelNumber;
        // The caller's map is stored itself, so later changes to it show through getData.
        this.data = data;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}

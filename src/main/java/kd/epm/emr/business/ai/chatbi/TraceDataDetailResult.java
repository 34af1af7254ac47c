/*
 * Holds traced detail data as a table for an open API: rows of values, column display names,
 * column field numbers, and a map from row key to source type. Every field is null until its
 * setter runs.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TraceDataDetailResult implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("行数据列表")
    private List<List<Object>> dataList;
    @ApiParam("列显示名称")
    private List<String> colNames;
    @ApiParam("列字段编码")
    private List<String> colNums;
    /**
     * Values are plain Objects, so readers must cast them to whatever type the producer stored.
     */
    @ApiParam("行键->来源类型映射")
    private Map<String, Object> rowSourceMap;

    public List<List<Object>> getDataList() {
        return dataList;
    }

    /**
     * Each setter stores the caller's collection itself, with no copy and no check against the
     * other fields.
     */
    public void setDataList(List<List<Object>> dataList) {
        this.dataList = dataList;
    }

    public List<String> getColNames() {
        return colNames;
    }

    public void setColNames(List<String> colNames) {
        this.colNames = colNames;
    }

    public List<String> getColNums() {
        return colNums;
    }

    public void setColNums(List<String> colNums) {
        this.colNums = colNums;
    }

    public Map<String, Object> getRowSourceMap() {
        return rowSourceMap;
    }

    public void setRowSourceMap(Map<String, Object> rowSourceMap) {
        this.rowSourceMap = rowSourceMap;
    }
}

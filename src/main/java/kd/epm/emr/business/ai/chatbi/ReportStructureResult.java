/*
 * Describes a report template's structure for an open API: the template and model identity plus a
 * list of data areas. Each data area names its business model and splits its fields into measures,
 * page, row and column lists of FieldInfo. A FieldInfo gives a field's number and name and may
 * point to a dimension id.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ReportStructureResult implements Serializable {
    private static final long serialVersionUID = 1L;
    @ApiParam("模板名称")
    private String templateName;
    @ApiParam("模板编码")
    private String templateNumber;
    @ApiParam("体系编码")
    private String modelNumber;
    @ApiParam("体系名称")
    private String modelName;
    /**
     * The default is an immutable empty list, so callers must use setDataArea instead of adding to
     * the default list.
     */
    @ApiParam("数据区域")
    private List<DataArea> dataArea = Collections.emptyList();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public List<DataArea> getDataArea() {
        return dataArea;
    }

    /**
     * The given list replaces the current one as is, with no copy.
     */
    public void setDataArea(List<DataArea> dataArea) {
        this.dataArea = dataArea;
    }

    /**
     * Describes one field of a data area; its dimension id is set only through its setter.
     */
    @ApiModel
    public static class FieldInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiParam("字段编码")
        private String fieldNumber;
        @ApiParam("字段名称")
        private String fieldName;
        /**
         * This stays null unless setDimId is called, for example for a field that has no
         * dimension.
         */
        @ApiParam("关联维度ID")
        private Long dimId;

        public FieldInfo() {
        }

        /**
         * This constructor leaves dimId null.
         */
        public FieldInfo(String fieldNumber, String fieldName) {
            this.fieldNumber = fieldNumber;
            this.fieldName = fieldName;
        }

        public String getFieldNumber() {
            return fieldNumber;
        }

        public void setFieldNumber(String fieldNumber) {
            this.fieldNumber = fieldNumber;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public Long getDimId() {
            return dimId;
        }

        public void setDimId(Long dimId) {
            this.dimId = dimId;
        }
    }

    /**
     * Describes one data area, with its business model and its fields grouped by role.
     */
    @ApiModel
    public static class DataArea implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiParam("业务模型编码")
        private String bizModelNum;
        @ApiParam("业务模型ID")
        private Long bizModelId;
        /**
         * Unlike the page, row and column lists, measures has no default and is null until set.
         */
        @ApiParam("度量字段")
        private List<FieldInfo> measures;
        /**
         * The page, row and column lists default to immutable empty lists, so adding to them fails
         * until a setter supplies a mutable list.
         */
        @ApiParam("页面字段")
        private List<FieldInfo> page = Collections.emptyList();
        @ApiParam("行字段")
        private List<FieldInfo> row = Collections.emptyList();
        @ApiParam("列字段")
        private List<FieldInfo> col = Collections.emptyList();

        public List<FieldInfo> getPage() {
            return page;
        }

        public void setPage(List<FieldInfo> page) {
            this.page = page;
        }

        public List<FieldInfo> getRow() {
            return row;
        }

        public void setRow(List<FieldInfo> row) {
            this.row = row;
        }

        public List<FieldInfo> getCol() {
            return col;
        }

        public void setCol(List<FieldInfo> col) {
            this.col = col;
        }

        public String getBizModelNum() {
            return bizModelNum;
        }

        public void setBizModelNum(String bizModelNum) {
            this.bizModelNum = bizModelNum;
        }

        public Long getBizModelId() {
            return bizModelId;
        }

        public void setBizModelId(Long bizModelId) {
            this.bizModelId = bizModelId;
        }

        public List<FieldInfo> getMeasures() {
            return measures;
        }

        public void setMeasures(List<FieldInfo> measures) {
            this.measures = measures;
        }
    }
}

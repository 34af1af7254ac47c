/*
 * Builds the response body of a member lookup for the platform's open API. A wrapper holds one
 * data block that can show the same members as a flat table, as columns plus rows, or as a tree
 * linked by parent ids. Every nested type is static and serializable on its own, and each field's
 * ApiParam text is its description in the API model.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Marks the type for the open API model; the ApiParam text on each field becomes that field's
 * description.
 */
@ApiModel
public class DimensionMembersResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The only field of the wrapper; it stays null until setData runs.
     */
    @ApiParam("成员数据")
    private DimensionMembersData data;

    public DimensionMembersData getData() {
        return data;
    }

    public void setData(DimensionMembersData data) {
        this.data = data;
    }

    @ApiModel
    public static class DimensionMembersData implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiParam("标题")
        private String title;
        /**
         * Nothing ties this to the size of rows; the caller sets the two separately, so total can
         * differ from rows.size().
         */
        @ApiParam("总数")
        private int total;
        /**
         * The table form: columns and rows are filled separately, and this type never checks one
         * against the other.
         */
        @ApiParam("列")
        private List<ColumnInfo> columns;
        @ApiParam("行")
        private List<RowItem> rows;
        /**
         * Tree nodes form a flat list; nesting is shown only by each node's parentId matching
         * another node's id, with no child lists.
         */
        @ApiParam("树")
        private List<TreeNode> tree;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<ColumnInfo> getColumns() {
            return columns;
        }

        public void setColumns(List<ColumnInfo> columns) {
            this.columns = columns;
        }

        public List<RowItem> getRows() {
            return rows;
        }

        public void setRows(List<RowItem> rows) {
            this.rows = rows;
        }

        public List<TreeNode> getTree() {
            return tree;
        }

        public void setTree(List<TreeNode> tree) {
            this.tree = tree;
        }
    }

    @ApiModel
    public static class RowItem implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiParam("ID")
        private String id;
        @ApiParam("编码")
        private String number;
        @ApiParam("名称")
        private String name;

        /**
         * Ids are strings here, so a numeric member id must be turned into text before a row is
         * built.
         */
        public RowItem(String id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }
    }

    @ApiModel
    public static class ColumnInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiParam("列标题")
        private String title;
        @ApiParam("列键")
        private String key;

        /**
         * Header text and column key are fixed at construction; there are no setters.
         */
        public ColumnInfo(String title, String key) {
            this.title = title;
            this.key = key;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }
    }

    @ApiModel
    public static class TreeNode implements Serializable {
        private static final long serialVersionUID = 1L;
        @ApiParam("ID")
        private String id;
        @ApiParam("名称")
        private String name;
        @ApiParam("编码")
        private String number;
        /**
         * This type defines no marker for a root node; the builder decides what a root's parentId
         * holds.
         */
        @ApiParam("上级ID")
        private String parentId;

        /**
         * Arguments run id, name, number, parentId, unlike RowItem's id, number, name; passing
         * them in RowItem's order would swap name and number without any error.
         */
        public TreeNode(String id, String name, String number, String parentId) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.parentId = parentId;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public String getParentId() {
            return parentId;
        }
    }
}

// Stand-in for the host platform: a node of an integration flow (JSON bean): a data table with fields and
// filters, a filter step, or the write target.
package kd.epm.epbs.common.integratedmode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlowNodeSerialize implements Serializable {
    private static final long serialVersionUID = 1L;
    private FlowNodeTypeEnum type;
    private String number;
    private String name;
    private String alias;
    private String modelType;
    private String fromModelId;
    private Map<String, Object> memo;
    private Table table;
    private Filter filter;
    private WriteTarget writeTarget;

    public FlowNodeTypeEnum getType() {
        return type;
    }

    public void setType(FlowNodeTypeEnum type) {
        this.type = type;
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public WriteTarget getWriteTarget() {
        return writeTarget;
    }

    public void setWriteTarget(WriteTarget writeTarget) {
        this.writeTarget = writeTarget;
    }

    /** The data table of a node: its fields and filters. */
    public static class Table implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<TableField> fields = new ArrayList<>();
        private List<SolutionFilterProps> filters = new ArrayList<>();

        public List<TableField> getFields() {
            return fields;
        }

        public void setFields(List<TableField> fields) {
            this.fields = fields;
        }

        public List<SolutionFilterProps> getFilters() {
            return filters;
        }

        public void setFilters(List<SolutionFilterProps> filters) {
            this.filters = filters;
        }
    }

    /** A filter step. */
    public static class Filter implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<SolutionFilterProps> filters = new ArrayList<>();

        public List<SolutionFilterProps> getFilters() {
            return filters;
        }

        public void setFilters(List<SolutionFilterProps> filters) {
            this.filters = filters;
        }
    }

    /** Where the result is written, with the run's parameters. */
    public static class WriteTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        private Map<String, ?> executeParam;

        public Map<String, ?> getExecuteParam() {
            return executeParam;
        }

        public void setExecuteParam(Map<String, ?> executeParam) {
            this.executeParam = executeParam;
        }
    }
}

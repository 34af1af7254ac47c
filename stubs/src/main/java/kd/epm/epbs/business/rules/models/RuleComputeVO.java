// Stand-in for the host platform: a computing command for relational models (condition with its parameters, the data to clear, the jobs), sent as JSON.
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.mservice.EPDMFilter;

public class RuleComputeVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String condition;
    private final List<ConditionParamVO> conditionParams = new ArrayList<>();
    private transient List<EPDMFilter> conditionEpdmFilters = new ArrayList<>();
    private final List<JobVO> jobs = new ArrayList<>();
    private Map<String, Map<String, List<Object>>> filterMap = new LinkedHashMap<>();

    public static class ConditionParamVO implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String type;
        private final Object value;

        public ConditionParamVO(String type, Object value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }

    public static class ConfigVO implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class JobVO implements Serializable {
        private static final long serialVersionUID = 1L;
        private long model;
        private long bizModel;
        private ConfigVO config;
        private String type;
        private List<String> dims = new ArrayList<>();
        private List<String> cols = new ArrayList<>();
        private List<String> metrics = new ArrayList<>();
        private String update;
        private String table;
        private String express;
        private final List<String> params = new ArrayList<>();
        private List<String> insertTarget = new ArrayList<>();

        public long getModel() {
            return model;
        }

        public void setModel(long model) {
            this.model = model;
        }

        public long getBizModel() {
            return bizModel;
        }

        public void setBizModel(long bizModel) {
            this.bizModel = bizModel;
        }

        public ConfigVO getConfig() {
            return config;
        }

        public void setConfig(ConfigVO config) {
            this.config = config;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<String> getDims() {
            return dims;
        }

        public void setDims(List<String> dims) {
            this.dims = dims;
        }

        public List<String> getCols() {
            return cols;
        }

        public void setCols(List<String> cols) {
            this.cols = cols;
        }

        public List<String> getMetrics() {
            return metrics;
        }

        public void setMetrics(List<String> metrics) {
            this.metrics = metrics;
        }

        public String getUpdate() {
            return update;
        }

        public void setUpdate(String update) {
            this.update = update;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getExpress() {
            return express;
        }

        public void setExpress(String express) {
            this.express = express;
        }

        public List<String> getParams() {
            return params;
        }

        public void addParams(String... values) {
            params.addAll(Arrays.asList(values));
        }

        public List<String> getInsertTarget() {
            return insertTarget;
        }

        public void setInsertTarget(List<String> insertTarget) {
            this.insertTarget = insertTarget;
        }
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<ConditionParamVO> getConditionParams() {
        return conditionParams;
    }

    public void addConditionParamVO(ConditionParamVO param) {
        conditionParams.add(param);
    }

    public List<EPDMFilter> getConditionEpdmFilters() {
        return conditionEpdmFilters;
    }

    public void setConditionEpdmFilters(List<EPDMFilter> conditionEpdmFilters) {
        this.conditionEpdmFilters = conditionEpdmFilters;
    }

    public List<JobVO> getJobs() {
        return jobs;
    }

    public void addJobVO(JobVO job) {
        jobs.add(job);
    }

    /** Field -> operator -> values of the condition, for traces. */
    public Map<String, Map<String, List<Object>>> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Map<String, List<Object>>> filterMap) {
        this.filterMap = filterMap;
    }
}

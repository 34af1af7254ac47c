// Stand-in for the host platform: a business-model data query (selects with optional aggregates, filters,
// group, order, top, pager); BizModelQueryServiceHelper runs it over the rows in the store.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizDataModelRequest implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private transient BizModelBean bizModel;
    private List<SelectField> selects = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private String group;
    private String orderBy;
    private int top;
    // a new request pages through everything (callers set the page size on it)
    private Pager pager = new Pager();
    private String session;
    private boolean weakCache = true;
    private boolean cleanCacheForFirstPage = true;
    private boolean ignoreId;
    private boolean cutMetic;
    private boolean cancel;
    private boolean withSourceMeasure;
    private MDDConfig mddCfg;
    private Set<String> defaultAllFilters;
    private Map<String, Object> customParam;

    protected BizDataModelRequest() {
    }

    public BizDataModelRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    @Override
    public BizDataModelRequest clone() {
        try {
            BizDataModelRequest c = (BizDataModelRequest) super.clone();
            c.selects = selects == null ? null : new ArrayList<>(selects);
            c.filters = filters == null ? null : new ArrayList<>(filters);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
        this.bizModel = null;
    }

    /** The business model from the model cache. */
    public BizModelBean getBizModel() {
        if (bizModel == null && modelId != null && bizModelId != null) {
            bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        }
        return bizModel;
    }

    public void setBizModel(BizModelBean bizModel) {
        this.bizModel = bizModel;
    }

    /** A select of every field of the business model. */
    public List<SelectField> getAllSelectField() {
        List<SelectField> all = new ArrayList<>();
        BizModelBean bm = getBizModel();
        if (bm != null) {
            for (IBizModelDim d : bm.getBizModelDimCollection()) {
                all.add(new SelectField(d.getNumber(), d.getNumber()));
            }
        }
        if (!ignoreId) {
            all.add(new SelectField("id", "id"));
        }
        return all;
    }

    /** Columns of the result: the select aliases; measures (aggregated or metric) as decimals when typed. */
    public RowMeta buildRowMeta(boolean typed) {
        Field[] fields = new Field[selects.size()];
        for (int i = 0; i < fields.length; i++) {
            SelectField s = selects.get(i);
            fields[i] = new Field(s.getAlias(), typed && s.getGroupAction() != null ? DataType.BigDecimalType : DataType.AnyType);
        }
        return new RowMeta(fields);
    }

    /** The names of the selected fields. */
    public List<String> selectList() {
        List<String> out = new ArrayList<>();
        for (SelectField s : selects) {
            out.add(s.getAlias());
        }
        return out;
    }

    /** Selects the given fields (plus "id" when withId), and returns the selects. */
    public List<SelectField> buildSelectField(Set<String> fields, boolean withId) {
        List<SelectField> out = new ArrayList<>();
        for (String f : fields) {
            out.add(new SelectField(f, f));
        }
        if (withId && !fields.contains("id")) {
            out.add(new SelectField("id", "id"));
        }
        setSelects(out);
        return out;
    }

    /** Selects those of the given fields that the business model has (all of them when it is unknown). */
    public List<SelectField> buildSelectFieldByWhitelist(Set<String> fields) {
        BizModelBean bm = getBizModel();
        List<SelectField> out = new ArrayList<>();
        for (String f : fields) {
            if (bm == null || bm.getBizModelDim(f) != null || "id".equalsIgnoreCase(f)) {
                out.add(new SelectField(f, f));
            }
        }
        setSelects(out);
        return out;
    }

    public void setWithSourceMeasure(boolean withSourceMeasure) {
        this.withSourceMeasure = withSourceMeasure;
    }

    public boolean isWithSourceMeasure() {
        return withSourceMeasure;
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public boolean isWeakCache() {
        return weakCache;
    }

    public void setWeakCache(boolean weakCache) {
        this.weakCache = weakCache;
    }

    public void setCleanCacheForFirstPage(boolean cleanCacheForFirstPage) {
        this.cleanCacheForFirstPage = cleanCacheForFirstPage;
    }

    public void setIgnoreId(boolean ignoreId) {
        this.ignoreId = ignoreId;
    }

    public void setCutMetic(boolean cutMetic) {
        this.cutMetic = cutMetic;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public MDDConfig getMddCfg() {
        return mddCfg;
    }

    public void setMddCfg(MDDConfig mddCfg) {
        this.mddCfg = mddCfg;
    }

    public Set<String> getDefaultAllFilters() {
        return defaultAllFilters;
    }

    public void setDefaultAllFilters(Set<String> defaultAllFilters) {
        this.defaultAllFilters = defaultAllFilters;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    @Override
    public String toString() {
        return "{model:" + modelId + ", bizModel:" + bizModelId + ", selects:" + selects + ", filters:" + filters
                + ", group:" + group + ", orderBy:" + orderBy + ", top:" + top + ", pager:" + pager + "}";
    }

    /** A selected field: its number, the name in the result and an optional aggregate (SUM, MAX, MIN, COUNT). */
    public static class SelectField implements Serializable {

        private static final long serialVersionUID = 1L;

        private String field;
        private String alias;
        private String groupAction;

        public SelectField() {
        }

        public SelectField(String field, String alias) {
            this.field = field;
            this.alias = alias;
        }

        public SelectField(String field, String alias, String groupAction) {
            this(field, alias);
            this.groupAction = groupAction;
        }

        public String getField() {
            return field;
        }

        public String getAlias() {
            return alias == null ? field : alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getName() {
            return field;
        }

        public void setName(String name) {
            this.field = name;
        }

        public void setFunc(String func) {
            this.groupAction = func;
        }

        public String getGroupAction() {
            return groupAction;
        }

        @Override
        public String toString() {
            return groupAction == null ? field + " " + getAlias() : groupAction + "(" + field + ") " + getAlias();
        }
    }

    /** Page size and 1-based page number. */
    public static class Pager implements Serializable {

        private static final long serialVersionUID = 1L;

        private int pageSize;
        private int page = 1;

        public Pager() {
            this(Integer.MAX_VALUE, 1);
        }

        public Pager(int pageSize) {
            this(pageSize, 1);
        }

        public Pager(int pageSize, int page) {
            this.pageSize = pageSize;
            this.page = page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setCurrPage(int page) {
            this.page = page;
        }

        @Override
        public String toString() {
            return "{pageSize:" + pageSize + ", page:" + page + "}";
        }
    }

    /** Options of a query on a multi-dimensional model: drop rows whose measures are all null / zero, include null members. */
    public static class MDDConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        private boolean excludeNullData;
        private boolean excludeDynaData;
        private boolean includeNull;

        public boolean isExcludeNullData() {
            return excludeNullData;
        }

        public void setExcludeNullData(boolean excludeNullData) {
            this.excludeNullData = excludeNullData;
        }

        public void setExcludeDynaData(boolean excludeDynaData) {
            this.excludeDynaData = excludeDynaData;
        }

        public void setIncludeNull(boolean includeNull) {
            this.includeNull = includeNull;
        }
    }
}

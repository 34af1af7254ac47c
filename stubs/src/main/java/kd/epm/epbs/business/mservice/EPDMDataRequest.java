// Stand-in for the host platform: a query of a data model's rows (app, model id, filters, fields).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;

public class EPDMDataRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String app;
    private String model;
    private List<EPDMFilter> filters;
    private List<String> selectFields;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }
}

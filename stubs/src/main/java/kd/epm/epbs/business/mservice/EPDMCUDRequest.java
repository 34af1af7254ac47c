// Stand-in for the host platform: a write to a data model's rows: action C/U/D over the rows matching the filters.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.database.EpdmWhere;

public class EPDMCUDRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String app;
    private String model;
    private String action;
    private boolean oraLike = true;
    private List<EPDMFilter> filters;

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setOraLike(boolean oraLike) {
        this.oraLike = oraLike;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }

    /** The request's condition. */
    public EpdmWhere where() {
        List<QFilter> qs = new ArrayList<>();
        if (filters != null) {
            for (EPDMFilter f : filters) {
                qs.add(f.toQFilter(false));
            }
        }
        return new EpdmWhere(qs);
    }
}

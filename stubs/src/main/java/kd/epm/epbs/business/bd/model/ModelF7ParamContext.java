// Stand-in for the host platform: the filter for the models a user may pick (epbs_model rows of the given apps; the current user
// manages every model).
package kd.epm.epbs.business.bd.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ModelF7ParamContext {
    private String srcAppNum;
    private boolean onlyManager;
    private List<String> queryAppTypes = new ArrayList<>();

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    public String getSrcAppType() {
        return srcAppNum;
    }

    public void setOnlyManager() {
        this.onlyManager = true;
    }

    public boolean isOnlyManager() {
        return onlyManager;
    }

    public void setQueryAppTypes(List<String> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }

    /** Models of one of the apps (epbs_model.srcappnum); null when no app is given. */
    public QFilter genQFilter() {
        return queryAppTypes == null || queryAppTypes.isEmpty() ? null : new QFilter("srcappnum", "in", queryAppTypes);
    }
}

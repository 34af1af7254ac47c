// Stand-in for the host platform: a DGET/DGETS query: scope, measure and whether several values may come back.
package kd.epm.epbs.business.rules.support.vo;

import kd.epm.epbs.business.rules.function.ScopeInfo;

public class DataQueryVO {
    private final ScopeInfo scopeInfo;
    private final String measure;
    private final boolean allowMoreThanOneResult;

    public DataQueryVO(ScopeInfo scopeInfo, String measure, boolean allowMoreThanOneResult) {
        this.scopeInfo = scopeInfo;
        this.measure = measure;
        this.allowMoreThanOneResult = allowMoreThanOneResult;
    }

    public ScopeInfo getScopeInfo() {
        return scopeInfo;
    }

    public String getMeasure() {
        return measure;
    }

    public boolean isAllowMoreThanOneResult() {
        return allowMoreThanOneResult;
    }
}

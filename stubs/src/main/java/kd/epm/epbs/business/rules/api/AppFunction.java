// Stand-in for the host platform: data source of the DGET/DGETS script functions.
package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.vo.DataQueryVO;

public interface AppFunction {
    boolean isMulti();

    ScopeInfo scopeInfo(ScopeInfo contextScope, String expression);

    Object[] queryData(DataQueryVO dataQueryVO);
}

// Stand-in for the host platform: the data rules that apply to a user on an entity.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class DataRuleResult {

    private boolean needDimCtrl;
    private final List<DataRuleSingleResult> singleResultList = new ArrayList<>();

    public boolean isNeedDimCtrl() {
        return needDimCtrl;
    }

    public void setNeedDimCtrl(boolean needDimCtrl) {
        this.needDimCtrl = needDimCtrl;
    }

    public List<DataRuleSingleResult> getSingleResultList() {
        return singleResultList;
    }
}

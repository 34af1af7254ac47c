/*
 * Base class for strategies that decide which page controls to hide or disable, given a map of
 * control keys and a control type. The controller sets the shared context, calls check, then reads
 * both key sets. Keys only accumulate and are never cleared, so one instance serves one check
 * pass.
 */
package kd.epm.emr.business.adjust.controller;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.adjust.enums.AdjustControlTypeEnum;
import kd.epm.emr.common.adjust.model.entity.SpreadDynaEntityObject;

public abstract class AbstractNewAdjustStrategy<T extends SpreadDynaEntityObject> {

    // 隐藏and不可用指的是界面控件
    private final Set<String> hideSet = new HashSet<>();

    private final Set<String> disEnableSet = new HashSet<>();

    /**
     * Must be set through setCtx before check runs, because _ctx() and getDataModel read it and
     * getDataModel throws NullPointerException while it is unset.
     */
    private AdjustStyleNewContext<T> _ctx;

    public abstract void check(Map<String, Integer> getPageControls, AdjustControlTypeEnum controlTypeEnum);

    protected void hideControl(String key) {
        this.hideSet.add(key);
    }

    protected void disableControl(String key) {
        this.disEnableSet.add(key);
    }

    public Set<String> getDisEnableSet() {
        return disEnableSet;
    }

    public Set<String> getHideSet() {
        return hideSet;
    }

    public AdjustStyleNewContext<T> _ctx() {
        return _ctx;
    }

    public void setCtx(AdjustStyleNewContext<T> _ctx) {
        this._ctx = _ctx;
    }

    public T getDataModel() {
        return _ctx().getData();
    }

}

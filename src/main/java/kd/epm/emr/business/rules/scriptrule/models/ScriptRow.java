/*
 * A row handed to scripts during data-set iteration: it keeps the cell's set, row and index but
 * overrides set and add to raise the shared read-only error.
 */
package kd.epm.emr.business.rules.scriptrule.models;

import kd.epm.emr.business.rules.scriptrule.utils.ScriptRuleUtils;

/**
 * 脚本行。
 */
public class ScriptRow extends ScriptCell {

    public ScriptRow(ScriptCellSet scriptCellSet, Object[] row, int rowIndex) {
        super(scriptCellSet, row, rowIndex);
    }

    /**
     * 禁止修改
     */
    @Override
    public void set(Object... value) {
        ScriptRuleUtils.throwException();
    }

    /**
     * 禁止修改
     */
    @Override
    public void add(Object... value) {
        ScriptRuleUtils.throwException();
    }
}

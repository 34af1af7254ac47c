/*
 * Declares the built-in functions that report rule scripts can call. They cover dimension listing,
 * data set and single or multiple value reads, member checks, inserting and clearing data, and
 * resetting the scope. It extends the generic RuleFunction contract.
 */
package kd.epm.emr.business.rules.scriptrule;

import kd.epm.emr.business.rules.scriptrule.models.ScriptCellSet;
import kd.epm.epbs.business.rules.api.RuleFunction;

public interface EmrRuleFunction extends RuleFunction {

    /**
     * 获取维度
     */
    public String getColumns(String bizModelNumber, boolean containSystemDimension);

    /**
     * 获取数据集
     */
    public ScriptCellSet getDataSet(Object[] parameters);

    /**
     * 数据插入
     */
    public void insert(Object... parameters);

    /**
     * 是否存在维度成员
     */
    public boolean hasMember(Object[] parameters);

    /**
     * 获取数据
     */
    public Object dget(Object[] parameters);

    /**
     * 获取数据
     */
    public Object[] dgets(Object[] parameters);

    /**
     * 数据清除
     */
    public void clear(Object[] parameters);

    /**
     *  清理数据域
     */
    public void clearScope();

}

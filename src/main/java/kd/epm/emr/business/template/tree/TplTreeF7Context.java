/*
 * Holds the settings for showing a template's base data as a dynamic tree in an F7 picker, on top
 * of the base entity id passed to the parent context. Callers fill the fields through setters
 * before the tree is built. Nothing here checks them, so each getter returns null until its setter
 * has been called.
 */
package kd.epm.emr.business.template.tree;

import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.util.FunctionSerializable;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * 模板的基础基础资料作为树 上下文
 */
public class TplTreeF7Context extends DynamicTreeContext {

    private String tplEntityNumber;

    /**
     * Function that takes a tree node and returns a string-keyed map; it stays null until
     * setAddEntryRow is called.
     */
    private FunctionSerializable<TreeNode, Map<String, Object>> addEntryRow;

    /**
     * 多基础数据的情况下获取自身的过滤条件语句
     */
    private QFilter entityQfilter;


    public TplTreeF7Context(String baseEntityId) {
        super(baseEntityId);
    }

    public String getTplEntityNumber() {
        return tplEntityNumber;
    }

    public void setTplEntityNumber(String tplEntityNumber) {
        this.tplEntityNumber = tplEntityNumber;
    }

    public QFilter getEntityQfilter() {
        return entityQfilter;
    }

    public void setEntityQfilter(QFilter entityQfilter) {
        this.entityQfilter = entityQfilter;
    }

    public FunctionSerializable<TreeNode, Map<String, Object>> getAddEntryRow() {
        return addEntryRow;
    }

    public void setAddEntryRow(FunctionSerializable<TreeNode, Map<String, Object>> addEntryRow) {
        this.addEntryRow = addEntryRow;
    }
}

/*
 * Bundles one AdanalyticsFieldItemVo shown in the panel with the TreeNode used to build the
 * left-side tree menu. It also holds a check flag used when adding or removing fields between the
 * left and right sides. The flag starts false, and both references start null.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;

import kd.bos.entity.tree.TreeNode;

public class AdanalyticsFieldTreeItemVo implements Serializable {
    private static final long serialVersionUID = 1L;
    //面板中显示的相关参数
    private AdanalyticsFieldItemVo field;
    //用于左侧树菜单的生成
    private TreeNode treeNode;
    //用于左右添加和删除
    private boolean check = false;


    public AdanalyticsFieldItemVo getField() {
        return field;
    }

    public void setField(AdanalyticsFieldItemVo field) {
        this.field = field;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TreeNode treeNode) {
        this.treeNode = treeNode;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}

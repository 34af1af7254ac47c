/*
 * Finds the next or previous tree node whose text contains a string, counted from a start node.
 * Both searches walk from the root and set arrived once they pass the start node, so only nodes
 * after it in walk order can match. querySubtree walks in pre-order, giving the next match.
 * queryUpwards walks in exactly the reverse of pre-order, giving the nearest earlier match.
 * arrived stays true after a search, so setCurrentNode must be called before each new search.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.entity.tree.TreeNode;

public class TreeQueryHelper {

    private TreeNode root;
    //当前查询起始节点
    private TreeNode currentNode;
    //当前节点是否已找到
    private boolean arrived;

    public TreeQueryHelper(TreeNode root) {
        this.root = root;
        this.arrived = false;
    }

    public TreeNode querySubtree(String targetText) {
        return querySubtree(this.root, targetText);
    }

    public TreeNode queryUpwards(String targetText) {
        return queryUpwards(this.root, targetText);
    }

    /**
     * 使用先序遍历查询后序节点
     */
    private TreeNode querySubtree(TreeNode root, String searchText) {
        if (root == null) {
            return null;
        }
        // Without a start node the root becomes the start, so the search begins just after the
        // root.
        if (currentNode == null) {
            currentNode = root;
        }
        // arrived is tested before it is set for the start node, so the start node itself never
        // matches.
        boolean isMatch = root.getText().contains(searchText) && arrived;
        if (isMatch) {
            return root;
        }
        if (Objects.equals(root.getId(), currentNode.getId())) {
            arrived = true;
        }
        // 如果当前节点匹配，直接返回，不继续递归子节点
        if (!isMatch) {
            List<TreeNode> children = root.getChildren();
            if (children != null && !children.isEmpty()) {
                for (TreeNode node : children) {
                    TreeNode treeNode = querySubtree(node, searchText);
                    if (treeNode != null) {
                        return treeNode;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 使用后序遍历查询前序节点
     */
    private TreeNode queryUpwards(TreeNode root, String targetText) {
        if (root == null) {
            return null;
        }
        if (currentNode == null) {
            currentNode = root;
        }

        // Children are visited last to first before the node itself, which reverses pre-order.
        // This way the nearest preceding match is found first.
        List<TreeNode> children = root.getChildren();
        if (children != null && !children.isEmpty()) {
            // 倒序遍历副本，不改变树本身的子节点顺序
            List<TreeNode> reversedChildren = new ArrayList<>(children);
            Collections.reverse(reversedChildren);
            for (TreeNode node : reversedChildren) {
                TreeNode treeNode = queryUpwards(node, targetText);
                if (treeNode != null) {
                    return treeNode;
                }
            }
        }
        // arrived is tested before it is set for the start node, so the start node itself never
        // matches here either.
        if (root.getText().contains(targetText) && arrived) {
            return root;
        }
        if (Objects.equals(root.getId(), currentNode.getId())) {
            arrived = true;
        }
        return null;
    }

    /**
     * 设置当前查询的起始节点
     *
     * @param node 当前查询的起始节点
     */
    public void setCurrentNode(TreeNode node) {
        this.currentNode = node;
        //每次重新设置当前节点时都会把是否查找到的标志标记为false，保证重新查找
        this.arrived = false;
    }

    public static boolean isVirtualNode(String nodeId) {
        return "root".equals(nodeId);
    }
}

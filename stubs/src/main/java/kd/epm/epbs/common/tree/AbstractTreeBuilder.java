// Stand-in for the host platform: builds a tree from the nodes a query function gives (parent id -> children)
// under one root; nodes whose parent is not in the tree hang under the root.
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeBuilder {
    public static final String ROOT_ID = "0";
    private final TreeContext context;
    private Function<AbstractTreeBuilder, Map<String, List<TreeNode>>> queryTreeNodeFunc;
    private TreeNode root;
    private TreeNode focusNode;

    protected AbstractTreeBuilder(TreeContext context) {
        this.context = context;
    }

    public TreeContext getContext() {
        return context;
    }

    public AbstractTreeBuilder setQueryTreeNodeFunc(Function<AbstractTreeBuilder, Map<String, List<TreeNode>>> func) {
        this.queryTreeNodeFunc = func;
        return this;
    }

    public void buildTree(TreeView treeView) {
        root = new TreeNode("", ROOT_ID, "");
        root.setIsOpened(true);
        Map<String, List<TreeNode>> byParent = queryTreeNodeFunc == null ? null : queryTreeNodeFunc.apply(this);
        if (byParent == null) {
            return;
        }
        Set<String> ids = new HashSet<>();
        for (List<TreeNode> nodes : byParent.values()) {
            for (TreeNode n : nodes) {
                ids.add(n.getId());
            }
        }
        List<TreeNode> tops = new ArrayList<>();
        for (Map.Entry<String, List<TreeNode>> e : byParent.entrySet()) {
            if (e.getKey() == null || !ids.contains(e.getKey())) {
                tops.addAll(e.getValue());
            }
        }
        for (TreeNode n : tops) {
            attach(root, n, byParent, new HashSet<>());
        }
    }

    private static void attach(TreeNode parent, TreeNode node, Map<String, List<TreeNode>> byParent, Set<String> path) {
        if (!path.add(node.getId())) {
            return;
        }
        parent.addChild(node);
        List<TreeNode> children = byParent.get(node.getId());
        if (children != null) {
            for (TreeNode c : children) {
                attach(node, c, byParent, path);
            }
        }
        node.setLeaf(node.getChildren() == null || node.getChildren().isEmpty());
        path.remove(node.getId());
    }

    public TreeNode getRoot() {
        return root;
    }

    /** Selects the context's focus node (the root when it is not in the tree). */
    public void nodeClick() {
        focusNode = find(root, context.getFocusTreeId());
        if (focusNode == null) {
            focusNode = root;
        }
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    private static TreeNode find(TreeNode node, String id) {
        if (node == null || id == null) {
            return null;
        }
        if (id.equals(node.getId())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                TreeNode f = find(c, id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}

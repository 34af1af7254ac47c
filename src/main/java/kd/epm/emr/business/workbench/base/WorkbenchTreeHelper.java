/*
 * Builds and searches workbench TreeNode trees. setEntryNode groups a flat DTO list by parent id,
 * then createNode recursively attaches the children of headId and their descendants. Built node
 * ids join the DTO id and type with "-", but parent links use the raw DTO ids. The find methods
 * search depth-first, and spreadAllNode marks a subtree as opened.
 */
package kd.epm.emr.business.workbench.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.workbench.base.dto.WorkbenchTreeDto;

public class WorkbenchTreeHelper {
	
	/**
	 * The cap applies to each parent's child list separately, because createNode keeps its counter
	 * per call.
	 */
	public static final int MAX_TREE_COUNT = 10000;//树形结构最大组装数量，超过该数量则不组装
	
	public static final String ID_JOIN_TYPE = "-";
	
	/**展开所有节点**/
	public static void spreadAllNode(TreeNode treenode){
		if(treenode==null)
			return;
		treenode.setIsOpened(true);
		if(null!=treenode.getChildren()){
			List<TreeNode> nodes = treenode.getChildren();
			for(TreeNode t : nodes){
				spreadAllNode(t);
			}
		}
	}
	
	/**
	 * @Description 获取绑定关系的Id
	 * 目录节点类型没有则返回id，有则返回-拼接
	 */
	public static String getBingNodeId(WorkbenchTreeDto dto) {
		if (dto == null) {
			return "";
		}
		if (StringUtils.isNotEmpty(dto.getType())) {
			// For example, id "100" with type "catalog" gives "100-catalog"; with an empty type
			// the result is "100".
			return dto.getId() + ID_JOIN_TYPE + dto.getType();
		}
		return dto.getId();
	}
	
	/**
	 * @Description 根据id来查找树对象
	 */
	public static TreeNode findFocusNodeById(List<TreeNode> treeNodes, String id) {
		for (TreeNode treeNode : treeNodes) {
			TreeNode find = findFocusNodeById(treeNode, id);
			if (find != null) {
				return find;
			}
		}
		return null;
	}

	/**
	 * @Description 根据id来查找树对象
	 */
	public static TreeNode findFocusNodeById(TreeNode tree, String id) {
		if (StringUtils.isEmpty(id) || tree == null) {
			return null;
		}
		// Compares against TreeNode ids, which for nodes built here carry the type suffix, unlike
		// findDtoById.
		if (id.equals(tree.getId())) {
			return tree;
		}
		if (tree.getChildren() != null) {
			for (TreeNode c : tree.getChildren()) {
				TreeNode found = findFocusNodeById(c, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * @Description 根据父id添加子节点
	 * @param root 树根节点
	 * @param rootNodeList 子节点集合
	 * @param headId 待添加子节点的父对象id
	 */
	public static TreeNode setEntryNode(TreeNode root,List<WorkbenchTreeDto> rootNodeList,String headId){
		
	    // DTOs with a null parent id are grouped under the null key, which HashMap allows.
	    Map<String, List<WorkbenchTreeDto>> nodeMap = new HashMap<>(16);
	    for (WorkbenchTreeDto node : rootNodeList){
			String parentId = node.getParentId();
			List<WorkbenchTreeDto> nodeList = nodeMap.get(parentId);
	        if(nodeList == null) {
				nodeList = new ArrayList<>(16);
	            nodeMap.put(parentId, nodeList);
	        }
	        nodeList.add(node);
	    }
	    return createNode(root, nodeMap, headId,MAX_TREE_COUNT);
	}
	
	/**
	 * @Description 组装子节点
	 */
	private static TreeNode createNode(TreeNode parentNode,Map<String, List<WorkbenchTreeDto>> nodeMap,String headId,int maxCount) {
		List<WorkbenchTreeDto> list = nodeMap.get(headId);
		// A headId with no children ends the recursion and returns the parent unchanged.
		if (list == null || list.size() == 0) {
			return parentNode;
		}
		// Existing children are kept and new entries are appended after them.
		List<TreeNode> children = parentNode.getChildren();
		if (children == null) {
			children = new ArrayList<>(list.size());
			parentNode.setChildren(children);
		}
		int i = 0;
		for (WorkbenchTreeDto dto : list) {
			// A maxCount of 0 means no limit, and a negative value adds nothing; with 10000, only
			// the first 10000 siblings are added.
			if (maxCount == 0 || (maxCount > 0 && ++i <= maxCount)) {
				TreeNode entry = new TreeNode();
				// The parentid is the raw parent DTO id, not the joined id that the parent node
				// carries.
				entry.setParentid(headId);
				entry.setId(getBingNodeId(dto));
				entry.setText(dto.getName());
				// The recursion is keyed by the raw DTO id, because the DTOs' parentId values
				// refer to raw ids.
				String entryHeadId = dto.getId();
				createNode(entry, nodeMap, entryHeadId, maxCount);
				children.add(entry);
			}
		}
		return parentNode;
	}
	
	/**
	 * @Description 根据id来查找树对象dto
	 */
	public static WorkbenchTreeDto findDtoById(List<WorkbenchTreeDto> treeDtos, String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		if (treeDtos == null || treeDtos.size() == 0) {
			return null;
		}
		for (WorkbenchTreeDto c : treeDtos) {
			// Matches the raw DTO id ignoring case, so "abc" finds "ABC".
			if(id.equalsIgnoreCase(c.getId())) {
				return c;
			}
			
		}
		return null;
	}
}

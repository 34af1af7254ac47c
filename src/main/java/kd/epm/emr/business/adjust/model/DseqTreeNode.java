/*
 * Models a tree of hierarchical sequence strings joined by "-", where each node carries the
 * DynamicObject entries that share its position. A string such as "01-03-02" is split into
 * parentDseq "01-03" and dseq "02". updateDseq sorts each node's children numerically, renumbers
 * them, and writes the rebuilt full dseq back into their entries, then recurses down the tree.
 */
package kd.epm.emr.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class DseqTreeNode implements Comparable<DseqTreeNode> {

	/**
	 * Used in place of an empty dseq so that the numeric comparison in compareTo still has a
	 * number to parse.
	 */
	public static final String undefinedseq = "100000000000";// 全部
	public static final String connector = "-";

	private String parentDseq = "", dseq = "";
	// 不合并一级的时候不为空。且必定有1个父的元素，如果设置了辅助，可能有不同币种的元素
	private final List<DynamicObject> otherCurrencyDatas = new ArrayList<>();
	// 如果有相同的元素，则放到这里
	private final List<DynamicObject> sameDseqDatas = new ArrayList<>();

	// 不合并一级的时候，从第二层级开始作为子节点
	private List<DseqTreeNode> children;

	public DseqTreeNode() {
	}

	public DseqTreeNode(String dseq) {
		// With no "-" present, lastIndex is -1, so parentDseq becomes "" and the whole string
		// becomes dseq.
		int lastIndex = dseq.lastIndexOf(DseqTreeNode.connector);
		this.parentDseq = lastIndex == -1 ? "" : dseq.substring(0, lastIndex);
		this.dseq = dseq.substring(lastIndex + 1);
		// 当是全部，需要给默认值，不然排序会有问题
		if (StringUtils.isEmpty(dseq)) {
			this.dseq = undefinedseq;
		}
	}

	public DseqTreeNode(DynamicObject entry) {
		this(entry.getString("dseq"));
		// The entry becomes the first element of otherCurrencyDatas, and updateField writes to it.
		addOtherCurrencyData(entry);
	}

	public void addSameDseqData(DynamicObject entry) {
		sameDseqDatas.add(entry);
	}

	public final void addOtherCurrencyData(DynamicObject entry) {
		otherCurrencyDatas.add(entry);
	}

	public DseqTreeNode addChild(DseqTreeNode node) {
		// Passing null still creates an empty child list.
		if (getChildren() == null) {
			setChildren(new ArrayList<>());
		}
		if (node != null) {
			getChildren().add(node);
		}
		return this;
	}

	// 重新设置dseq
	public void updateDseq() {
		// Example: three children where the second has one same-dseq entry get "01", "02", "03"
		// for the duplicate, and "04". The width counts only children, with a minimum of two
		// digits.
		if (children != null && !children.isEmpty()) {
			Collections.sort(children);
			int size = Math.max(Integer.toString(children.size()).length(), 2);// 最小两位
			int currentDseq = 0;
			for (DseqTreeNode childTreeNode : children) {
				currentDseq++;
				childTreeNode.dseq = childTreeNode.compensationDseq(size, currentDseq);
				// When this node's dseq is empty, as on a root built with the no-arg constructor,
				// its children get no prefix and become top-level sequences.
				childTreeNode.parentDseq = StringUtils.isEmpty(dseq) ? ""
						: StringUtils.isEmpty(parentDseq) ? dseq : parentDseq + connector + dseq;
				// Same-dseq entries get this value first, then are overwritten below with their
				// own numbers, so this order matters.
				childTreeNode.updateField("dseq", childTreeNode.createWholeDseq());
				String ownDseq = childTreeNode.dseq;
				for (DynamicObject sameDseqNode : childTreeNode.getSameDseqDatas()) {
					currentDseq++;
					childTreeNode.dseq = childTreeNode.compensationDseq(size, currentDseq);
					sameDseqNode.set("dseq", childTreeNode.createWholeDseq());
				}
				// The child's own number is restored before recursing, so grandchildren are
				// prefixed with it rather than with a duplicate's number.
				childTreeNode.dseq = ownDseq;
				childTreeNode.updateDseq();
			}
		}
	}

	private String compensationDseq(int dseqSize, int newSeq) {
		// 需要先补全位数
		return String.format("%0" + dseqSize + "d", newSeq);
	}

	private String createWholeDseq() {
		return StringUtils.isEmpty(parentDseq) ? dseq : parentDseq + connector + dseq;
	}

	// 给相同dseq的数据及其他币种的数据设值
	public void updateField(String field, Object value) {
		this.sameDseqDatas.forEach(data -> data.set(field, value));
		this.otherCurrencyDatas.forEach(data -> data.set(field, value));
	}

	@Override
	public int compareTo(DseqTreeNode o) {
		// 比较的时候按dseq的数字大小升序
		return new BigDecimal(getDseq()).compareTo(new BigDecimal(o.getDseq()));
	}

	public String getDseq() {
		return StringUtils.isEmpty(dseq) ? undefinedseq : dseq;
	}

	public String getParentDseq() {
		return StringUtils.isEmpty(parentDseq) ? null : parentDseq;
	}

	private List<DynamicObject> getSameDseqDatas() {
		return sameDseqDatas;
	}

	private void setChildren(List<DseqTreeNode> children) {
		this.children = children;
	}

	public List<DseqTreeNode> getChildren() {
		return children;
	}

}

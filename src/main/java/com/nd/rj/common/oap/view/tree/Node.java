/*
 * A tree node that links to its parent and keeps its children in insertion order. The level and
 * visibility of a node are computed on each call by walking up the parent chain, so they follow
 * any change to an ancestor at once. add() and setParent() are separate calls, and both are needed
 * for the links to agree.
 */
package com.nd.rj.common.oap.view.tree;

import java.util.ArrayList;

/**
 * 组织架构树的节点. type: 0 单位, 1 部门, 2 人员. The level and the collapsed state of the
 * ancestors are worked out from the parent chain.
 */
public class Node {
	private Node parent;
	/**
	 * Never null, so hasChildren() and isLeaf() are always exact opposites.
	 */
	private ArrayList<Node> children = new ArrayList<Node>();
	private String id;
	private String pid;
	private String text;
	private String value;
	private String unitid;
	private String uap_uid;
	private String icon;
	private int type;
	private boolean isChecked;
	private boolean isExpanded;
	/**
	 * Defaults to true, so every node shows a checkbox unless setCheckBox(false) is called.
	 */
	private boolean hasCheckBox = true;
	private boolean hasUser;

	/**
	 * Does not set node's parent. Call setParent(this) on the child as well, or its getLevel()
	 * stays 0.
	 */
	public void add(Node node) {
		children.add(node);
	}

	public ArrayList<Node> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	// 根节点为0级
	public int getLevel() {
		// Counts the steps up to the root. A root gives 0, its child gives 1 and a grandchild
		// gives 2. Each call walks the whole chain.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	// 任一祖先节点折叠时为true
	public boolean isParentCollapsed() {
		// For a grandchild, this is true when either its parent or the root is not expanded. A
		// root is never hidden.
		return parent != null && (!parent.isExpanded() || parent.isParentCollapsed());
	}

	// 加载中的占位行, id为"x" (见TreeAdapter.removeLoadView)
	public boolean isLoading() {
		return "x".equals(id);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUnitid() {
		return unitid;
	}

	public void setUnitid(String unitid) {
		this.unitid = unitid;
	}

	public String getUap_uid() {
		return uap_uid;
	}

	public void setUap_uid(String uap_uid) {
		this.uap_uid = uap_uid;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean hasCheckBox() {
		return hasCheckBox;
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public void setHasUser(boolean hasUser) {
		this.hasUser = hasUser;
	}
}

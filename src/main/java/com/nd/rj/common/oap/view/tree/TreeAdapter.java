/*
 * Backs a list-based tree picker. The constructor flattens a Node tree depth-first into allsCache,
 * the full ordered tree, and alls, the rows currently shown; getCount, getItem and getView read
 * alls. Expand, collapse and level changes rebuild alls from allsCache, so allsCache must keep
 * each parent before its children. Ticking a member row's checkbox calls checkNode. It updates the
 * shared mSelectUsers list, the node's checked flag and a running total kept as an Integer tag on
 * the tv label, then refreshes the list.
 */
package com.nd.rj.common.oap.view.tree;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.communication.OapCom;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.util.smartimage.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater lif;
	/**
	 * Full depth-first order; filterNode and setExpandLevel rebuild alls as a subset of it, in
	 * this order.
	 */
	private ArrayList<Node> allsCache = new ArrayList<Node>();
	private ArrayList<Node> alls = new ArrayList<Node>();
	public long self_user_id;
	private TreeAdapter oThis = this;
	private boolean hasCheckBox = true;
	/**
	 * -1 means no icon was given; getView then leaves the expand/collapse image view as it is.
	 */
	private int expandedIcon = -1, collapsedIcon = -1;
	public boolean canChooseSelf = true; 
	private TextView tv;//选人界面 点击 选择成员
	private ArrayList<OapUser> mSelectUsers; 
	private BindUser mCharacter;
	public ImageLoader imageLoader;
	
	public TreeAdapter(Context context, Node rootNode, boolean isShowRoot, TextView tv, 
			ArrayList<OapUser> selectUsers,BindUser character) {
		this.tv = tv;
		ctx = context;
		lif = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCharacter = character;
		// With a null root, imageLoader and mSelectUsers are never assigned, so checkNode and
		// member rows in getView need a non-null root.
		if(rootNode != null){
			addNode(rootNode);
			if(!isShowRoot){
				// Index 0 is the root, because addNode adds a node before its children; removing
				// it from both lists hides the root row.
				alls.remove(0);
				allsCache.remove(0);
			}
			
			imageLoader = new ImageLoader(context);
			imageLoader.setDefaultResource(R.drawable.nd_oap_avater_middle);
			
			mSelectUsers = selectUsers;
			
		}
		 
	}
	
	/**
	 * Inserts nod just after row pos of alls, and in allsCache just after each entry whose id
	 * equals that row's id. Example: alls [A,B], pos 0, nod [C] gives [A,C,B].
	 */
	public void addNewNode(ArrayList<Node> nod,int pos){
		Node tmp = alls.get(pos);
		alls.addAll(pos+1, nod);
		
		int size = allsCache.size();
		
		for(int i=0;i<size;i++)
		{
			Node node = allsCache.get(i);
			if(node.getId().equals(tmp.getId()))
			{
				allsCache.addAll(i+1, nod);
			}
		}
	}

	/**
	 * Pre-order recursion: root, first child, that child's descendants, then the next child.
	 */
	public void addNode(Node node) {
		alls.add(node);
		allsCache.add(node);
		if (!node.isLeaf()) {
			int size = node.getChildren().size();
			for (int i = 0; i < size; i++) {
				addNode((Node) node.getChildren().get(i));
			}
		}
	}

	/**
	 * 设置节点及其所有子节点的选中状态，并同步已选成员列表
	 * 
	 * @param isChecked
	 *            true：选中；false：不选中
	 */
	private int count;
	public void checkNode(Node node, boolean isChecked) {
		if(!isChecked){
			int index = -1;
			// Keeps the last match, so only one entry with this uid is removed.
			for (int i = 0, size = mSelectUsers.size(); i < size; i++) {
				if(mSelectUsers.get(i).uid.equals(node.getId())){
					index = i;
				}
			}
			if(index != -1){
				mSelectUsers.remove(index);
			}
		}else{
			// Each check appends a new OapUser copied from the node; unitname comes from
			// mCharacter, so it must be non-null when checking.
			OapUser u = new OapUser();
			u.uap_uid = node.getUap_uid();
			u.unitid = node.getUnitid();
			u.uid = node.getId();
			u.username = node.getText();
			u.unitname = mCharacter.unitname;
			mSelectUsers.add(u);
		}
		
		node.setChecked(isChecked);//将状态设置赋值给对应的Node
		
		// count follows checked type 2 nodes and is floored at 0.
		if (node.getType() == 2) {
			if (isChecked) {
				count++;
			} else {
				count--;
			}
			if (count < 0) {
				count = 0;
			}
		}
		// Each descendant gets the same state through its own call, which also adds or removes its
		// own OapUser and moves the label total.
		for (int i = 0, size = node.getChildren().size(); i < size; i++) {
			checkNode((Node) node.getChildren().get(i), isChecked);
		}
		
		// The tag must already hold an Integer. Each call moves it by one, so checking a node with
		// two children from 0 ends at 3 and shows "选择成员(3)".
		int choosed = (Integer)tv.getTag();
		if(isChecked){
			choosed ++;
		}else{
			choosed --;
		}
		if(choosed < 0 ){
			choosed = 0;
		}
		
		if(choosed != 0){
			tv.setText("选择成员("+choosed+")");
		}else{
			tv.setText("选择成员");
		}
		tv.setTag(choosed);
		
		oThis.notifyDataSetChanged();
	}

	/**
	 * Sets every node in both lists to !flag, then sets nodes whose id matches an entry of
	 * seletedList to flag. Nodes are matched by id. mSelectUsers and the label are left alone.
	 */
	public void setIsCheck(List<Node> seletedList, boolean flag) {
		for (Node node1 : alls) {
			node1.setChecked(!flag);
		}
		for (Node node1 : allsCache) {
			node1.setChecked(!flag);
		}
		
		for (Node node : seletedList) {
			for (Node node1 : alls) {
				if (node1.getId().equals(node.getId())) {
					node1.setChecked(flag);
				}
			}
			for (Node node1 : allsCache) {
				if (node1.getId().equals(node.getId())) {
					node1.setChecked(flag);
				}
			}
		}
		this.notifyDataSetChanged();

	}

	/**
	 * Like setIsCheck, this changes only the checked flags, not mSelectUsers or the label total.
	 */
	public void setSelection(boolean flag) {
		for (Node node : alls) {
			node.setChecked(flag);
		}
		for (Node node : allsCache) {
			node.setChecked(flag);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Each node is flipped once. A node in both lists is skipped in alls and flipped only in
	 * allsCache.
	 */
	public void setReverse() {
		for (Node node : alls) {
			if (allsCache.contains(node)) {
				continue;
			}
			if (node.isChecked()) {
				node.setChecked(false);
			} else {
				node.setChecked(true);
			}
		}
		for (Node node : allsCache) {
			if (node.isChecked()) {
				node.setChecked(false);
			} else {
				node.setChecked(true);
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Reads allsCache, so checked nodes hidden by a collapse are included, while rows added only
	 * through setNode are not.
	 */
	public List<Node> getSeletedNodes() {
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < allsCache.size(); i++) {
			Node n = allsCache.get(i);
			if (n.isChecked()) {
				nodes.add(n);
			}
		}
		return nodes;
	}

	/**
	 * Rebuilds alls from allsCache, keeping the root and nodes whose isParentCollapsed() is false.
	 * Children of every node whose value equals n's are marked not expanded, so a reopened group
	 * shows them collapsed.
	 */
	private void filterNode(Node n) {
		alls.clear();
		for (int i = 0, size = allsCache.size(); i < size; i++) {
			Node tn = allsCache.get(i);
			if (!tn.isParentCollapsed() || tn.isRoot()) {
				if (tn.getValue().equals(n.getValue())) {
					List<Node> nl = tn.getChildren();
					for (int j = 0, size2 = nl.size(); j < size2; j++) {
						nl.get(j).setExpanded(false);
					}
				}
				alls.add(tn);
			}
		}
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	/**
	 * Adds to alls only, so the row drops out on the next rebuild from allsCache.
	 */
	public void setNode(Node node) {
		alls.add(node);
		notifyDataSetChanged();
	}

	/**
	 * Looks for the last row in alls whose id is "x" and removes it.
	 */
	public void removeLoadView() {
		Node node = new Node();
		for (int i = 0, size = alls.size(); i < size; i++) {
			if (alls.get(i).getId().equals("x")) {
				node = alls.get(i);
			}
		}
		if (node != null)
			alls.remove(node);
		notifyDataSetChanged();
	}

	public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon) {
		this.expandedIcon = expandedIcon;
		this.collapsedIcon = collapsedIcon;
	}

	/**
	 * Example with level 1: level 0 nodes are marked expanded, level 1 nodes are shown but marked
	 * collapsed, deeper nodes are hidden.
	 */
	public void setExpandLevel(int level) {
		alls.clear();
		for (int i = 0, size = allsCache.size(); i < size; i++) {
			Node n = allsCache.get(i);
			if (n.getLevel() <= level) {
				if (n.getLevel() < level) {
					n.setExpanded(true);
				} else {
					n.setExpanded(false);
				}
				alls.add(n);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * position indexes alls, the visible rows, not allsCache.
	 */
	public void ExpandOrCollapse(int position) {
		Node n = (Node) alls.get(position);
		if (n != null) {
			n.setExpanded(!n.isExpanded());
			filterNode(n);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return alls.size();
	}

	@Override
	public Object getItem(int position) {
		return alls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever rows are inserted or hidden.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The listener is attached once per inflated view. It reads the Node from the checkbox
		// tag, which each bind resets, so recycled rows act on the node they now show.
		if (convertView == null) {
			convertView = lif.inflate(R.layout.nd_oap_tree_item, null);
			holder = new ViewHolder();
			holder.chbSelect = (CheckBox) convertView.findViewById(R.id.chbSelect);
			// A click listener rather than a checked-change one, so setChecked during binding does
			// not call checkNode.
			holder.chbSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Node n = (Node) v.getTag();
					checkNode(n, ((CheckBox) v).isChecked());
				}

			});
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
			holder.countText = (TextView) convertView.findViewById(R.id.countText);
			holder.ivExEc = (ImageView) convertView.findViewById(R.id.ivExEc);
			holder.loadingText = (TextView) convertView.findViewById(R.id.tvLoadText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Node n = (Node) alls.get(position);
		
		if (n != null) {
			// Loading rows show only loadingText and keep the checkbox tag from an earlier bind.
			if (n.isLoading()) {
				holder.loadingText.setVisibility(View.VISIBLE);
				holder.tvText.setVisibility(View.GONE);
				holder.loadingText.setText(n.getText());
				holder.chbSelect.setVisibility(View.GONE);
			} else {
				holder.loadingText.setVisibility(View.GONE);
				holder.tvText.setVisibility(View.VISIBLE);
				holder.chbSelect.setTag(n);
				holder.chbSelect.setChecked(n.isChecked());
				if (n.hasCheckBox() && hasCheckBox && n.getType() == 2) {
						holder.chbSelect.setVisibility(View.VISIBLE);
				} else {
						holder.chbSelect.setVisibility(View.GONE);
				}

				holder.tvText.setText(n.getText());

				// Size, colour and icon are reset on each bind because a recycled view may still
				// carry member-row styling.
				holder.ivIcon.setVisibility(View.GONE);
				holder.tvText.setTextSize(19);
				holder.tvText.setTextColor(Color.BLACK);
				
				if (n.getType() == 2) {// 显示头像
					holder.tvText.setTextSize(16);
					holder.tvText.setTextColor(Color.GRAY);
					holder.ivIcon.setVisibility(View.VISIBLE);
					
					// uap_uid must parse as a long, or NumberFormatException is thrown during
					// binding.
					imageLoader.DisplayImage( OapCom.getInstance(ctx).GetUserImageURL( Long.parseLong(n.getUap_uid()) ) , holder.ivIcon);
					
					holder.ivExEc.setVisibility(View.GONE);
					holder.countText.setVisibility(View.GONE);
					
					//不允许选择自己时隐藏自己的勾选框
					if (!canChooseSelf) {
						// Compared as strings, so self_user_id must match uap_uid's decimal text
						// exactly.
						if (n.getUap_uid().equals(String.valueOf(self_user_id))) {
							holder.chbSelect.setVisibility(View.GONE);
						}
					}
					
				} else {
					holder.ivExEc.setVisibility(View.VISIBLE);
					holder.countText.setVisibility(View.GONE);
					if (n.isExpanded()) {
						if (expandedIcon != -1) {
							holder.ivExEc.setImageResource(expandedIcon);
						}
					} else {
						if (collapsedIcon != -1) {
							holder.ivExEc.setImageResource(collapsedIcon);
						}
					}
				}
			}
			// Indents 18 px per level; level 2 gets a left padding of 36.
			convertView.setPadding(n.getLevel() * 18, 3, 3, 3);
		}
		return convertView;
	}

	public class ViewHolder {
		CheckBox chbSelect;
		ImageView ivExEc;
		ImageView ivIcon;
		TextView tvText;
		TextView countText;
		TextView loadingText;
	}

}

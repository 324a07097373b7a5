/*
 * Walks TreeNode subtrees to build, open, close and refresh their views. Each node gets a lazily
 * created NodeRenderer from getHolder, stored on node.view. expandNode refills the node's items
 * container with its children's views and attaches click handlers, which call back into expandNode
 * and collapseNode. setChecked and updateSubtree push node.checked to rendered checkboxes, and
 * getCheckedNodes collects checked nodes below the root.
 */
package com.belnefen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.belnefen.tree.NodeClickListener;
import com.belnefen.tree.NodeRenderer;
import com.belnefen.tree.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and toggles the tree views. node.expanded marks an open subtree, and node.checked holds
 * the checkbox state.
 */
public final class TreeViewManager {

	/**
	 * Passed to setLayoutId on each renderer whose layout id is not positive.
	 */
	public int indent = 0;
	/**
	 * Whether the root's items container is themed with the indent style too.
	 */
	public boolean useContainerStyle = false;
	public TreeNode root;
	/**
	 * Must be a NodeRenderer with a public constructor taking only a Context, as getHolder builds
	 * it by reflection.
	 */
	private Class holderClass = FolderNodeHolder.class;
	public Context context;
	public boolean checkable;
	public boolean animated = false;
	public boolean selectable;
	/**
	 * Receives row clicks for nodes that have no listener of their own.
	 */
	NodeClickListener selectListener;

	public TreeViewManager(Context context, TreeNode root) {
		this.root = root;
		this.context = context;
	}

	/**
	 * Depth counts parent links up to the top node: the root is 0 and its children are 1. With
	 * level 1, the root and its children are expanded. Deeper nodes are left alone, but the walk
	 * still visits every node.
	 */
	public final void expandToLevel(TreeNode node, int level) {
		int depth = 0;
		TreeNode current = node;
		while (current.parent != null) {
			current = current.parent;
			depth++;
		}
		if (depth <= level) {
			this.expandNode(node, false);
		}
		Iterator<TreeNode> children = Collections.unmodifiableList(
				node.children).iterator();

		while (children.hasNext()) {
			TreeNode next = children.next();
			this.expandToLevel(next, level);
		}
	}

	/**
	 * Sets expanded false first, so NodeClickHandler sees the new state on the next click.
	 */
	final void collapseNode(TreeNode node, boolean recursive) {
		node.expanded = false;
		NodeRenderer holder = getHolder(node);
		if (animated) {
			View toCollapse = holder.getItemsContainer();
			final int origHeight = toCollapse.getMeasuredHeight();
			Animation anim = new CollapseAnimation(toCollapse, origHeight);
			// The duration in ms equals the height in dp. For example, 300px at density 2 takes
			// 150ms.
			int dur = (int) (origHeight / toCollapse.getContext().getResources()
					.getDisplayMetrics().density);
			anim.setDuration(dur);
			toCollapse.startAnimation(anim);
		} else {
			holder.getItemsContainer().setVisibility(View.GONE);
		}

		// A recursive collapse also clears expanded on descendants, so a later expandNode will not
		// reopen them.
		if (recursive) {

			Iterator<TreeNode> children = Collections.unmodifiableList(node.children).iterator();
			while (children.hasNext()) {
				TreeNode next = children.next();
				this.collapseNode(next, recursive);
			}
		}

	}

	public final void expandNode(TreeNode node, boolean recursive) {
		node.expanded = true;
		NodeRenderer holder = getHolder(node);
		// Old child views are removed first, so repeated expands do not stack duplicate rows.
		holder.getItemsContainer().removeAllViews();
		Iterator<TreeNode> children = Collections.unmodifiableList(node.children).iterator();
		while (children.hasNext()) {
			TreeNode child = children.next();
			NodeRenderer nodeHolder = this.getHolder(child);
			ViewGroup vg = holder.getItemsContainer();
			View view = nodeHolder.getView();
			vg.addView(view);
			// For FolderNodeHolder, this shows the checkbox and syncs it with node.checked.
			if (this.checkable) {
				nodeHolder.onSelectedChanged(checkable);
			}

			view.setOnClickListener(new NodeClickHandler(this, child));
			// A child left open is reopened with its own children. recursive forces every
			// descendant open.
			if (child.expanded || recursive) {
				this.expandNode(child, recursive);
			}
		}

		if (animated) {

			View toExpand = holder.getItemsContainer();
			// Measured at the parent's width, with the height left free, as wrap content would be.
			toExpand.measure(View.MeasureSpec.makeMeasureSpec(((View) toExpand.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			final int targetHeight = toExpand.getMeasuredHeight();
			// The height is set to 0 before VISIBLE, so the first frame starts collapsed instead
			// of flashing at full size.
			toExpand.getLayoutParams().height = 0;
			toExpand.setVisibility(View.VISIBLE);
			Animation a = new ExpandAnimation(toExpand,
					targetHeight);
			// Expansion speed of 1dp/ms
			int dur = (int) (targetHeight / toExpand.getContext()
					.getResources().getDisplayMetrics().density);
			a.setDuration(dur);
			toExpand.startAnimation(a);
		} else {
			holder.getItemsContainer().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Descends only through expanded nodes. rebuild is passed to onSelectedChanged, and for
	 * FolderNodeHolder, false hides the checkboxes.
	 */
	public final void updateSubtree(TreeNode node, boolean rebuild) {
		this.updateCheckBox(node, rebuild);
		if (node.expanded) {

			Iterator<TreeNode> children = Collections.unmodifiableList(
					node.children).iterator();
			while (children.hasNext()) {
				TreeNode next = children.next();
				this.updateSubtree(next, rebuild);
			}
		}

	}

	/**
	 * The checked argument sets the checkbox state, not whether the node is open. It does nothing
	 * unless checkable is set.
	 */
	public final void setChecked(TreeNode node, boolean checked) {
		if (this.checkable) {
			node.checked = checked;
			this.updateCheckBox(node, true);
		}

	}

	/**
	 * getHolder creates a renderer if the node has none. The refresh runs only when that
	 * renderer's view field is set, so nodes never shown are skipped.
	 */
	private void updateCheckBox(TreeNode node, boolean rebuild) {
		boolean inView = getHolder(node).view != null;
		if (inView) {
			getHolder(node).onSelectedChanged(rebuild);
		}
	}

	/**
	 * Returns an empty list when checkable is false, even if nodes are marked checked.
	 */
	public final List getCheckedNodes() {
		return (checkable) ? collectCheckedNodes(this.root) : new ArrayList<TreeNode>();
	}

	/**
	 * Pre-order: a checked node comes before its checked descendants. The starting node itself is
	 * never included.
	 */
	private List collectCheckedNodes(TreeNode root) {
		List list = new ArrayList<>();
		Iterator<TreeNode> children = Collections.unmodifiableList(root.children).iterator();

		while (children.hasNext()) {
			TreeNode next = children.next();

			if (next.isChecked()) {
				list.add(next);
			}

			list.addAll(this.collectCheckedNodes(next));
		}
		return list;
	}

	private NodeRenderer getHolder(TreeNode node) {
		NodeRenderer holder = node.view;
		if (holder == null) {
			try {
				// getConstructor finds only public constructors. Any failure here, including a
				// constructor exception, becomes a RuntimeException naming the class.
				holder = (NodeRenderer) this.holderClass.getConstructor(new Class[] { Context.class }).newInstance(new Object[] { this.context });
				node.setView(holder);
			} catch (Exception e) {
				throw new RuntimeException("Could not instantiate class " + this.holderClass);
			}
		}

		if (holder.getLayoutId() <= 0) {
			holder.setLayoutId(this.indent);
		}

		// Every renderer reports back to this manager, which FolderNodeHolder uses for its
		// checkbox cascade.
		if (holder.getModel() == null) {
			holder.setModel(this);
		}

		return holder;
	}
}

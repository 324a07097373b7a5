/*
 * A renderer with no row view of its own. It hands out a given LinearLayout as its items
 * container, so TreeViewManager can place a node's children into an existing layout.
 */
package com.belnefen.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belnefen.tree.NodeRenderer;
import com.belnefen.tree.TreeNode;

public final class LayoutNodeHolder extends NodeRenderer {
	final TreeViewManager manager;
	private final LinearLayout content;

	public LayoutNodeHolder(TreeViewManager tvm, Context context, LinearLayout itemContainer) {
		super(context);
		manager = tvm;
		content = itemContainer;
	}

	@Override
	public final View createView(TreeNode node) {
		// There is no header row; only getItemsContainer is used.
		return null;
	}

	@Override
	public final ViewGroup getItemsContainer() {
		return content;
	}
}

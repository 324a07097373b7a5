/*
 * Click listener for one tree row. It reports the click to the node's own listener if it has one,
 * or else to the manager's selectListener. It then collapses an open node or expands a closed one,
 * without recursing.
 */
package com.belnefen.view;

import android.view.View;

import com.belnefen.tree.TreeNode;

final class NodeClickHandler implements View.OnClickListener {
	final TreeViewManager manager;
	private final TreeNode node;

	NodeClickHandler(TreeViewManager manager, TreeNode childNode) {
		this.manager = manager;
		this.node = childNode;
	}

	@Override
	public final void onClick(View v) {
		if(node.listener != null){
			node.listener.onClick(node,node.name);
		}
		else if(manager.selectListener != null)
			manager.selectListener.onClick(node,node.name);
		
		// A click toggles between collapse and expand.
		if (node.expanded) {
			manager.collapseNode(node, false);
		} else {
			manager.expandNode(node, false);
		}
		
	}

	
}

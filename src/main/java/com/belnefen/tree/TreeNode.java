/*
 * Mutable tree node holding a parent link, a child list, depth, check and expansion flags, a click
 * listener and a renderer. setView also points the renderer back at this node.
 */
package com.belnefen.tree;

import java.util.ArrayList;
import java.util.List;

public final class TreeNode {

    public TreeNode parent;

    public final List<TreeNode> children = new ArrayList<TreeNode>();

    public int depth;

    public boolean checkable = true;

    public boolean checked;

    public String name;

    public String title;

    public boolean expanded;

    public NodeClickListener listener;

    public NodeRenderer view;

    public TreeNode(String name) {
        this.name = name;
        // The title starts out equal to the name.
        this.title = name;
    }

    public final int getChildCount() {
        return children.size();
    }

    public final boolean isChecked() {
        // A non-checkable node always reports unchecked, whatever checked holds.
        return this.checkable ? this.checked : false;
    }

    public final TreeNode setView(NodeRenderer nodeView) {
        this.view = nodeView;
        // A null renderer clears the link without touching any previous renderer's node.
        if (nodeView != null) {
            nodeView.node = this;
        }
        return this;
    }

    public final boolean isRoot() {
        return parent == null;
    }

}

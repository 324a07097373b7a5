/*
 * Base for node renderers. A subclass builds the node's content in createView, and getView wraps
 * that content once in a TreeModelWrapperView built with layoutId, then caches the wrapper.
 * TreeNode.setView fills in node, so both that link and setLayoutId must come before the first
 * getView call.
 */
package com.belnefen.tree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belnefen.view.TreeModelWrapperView;
import com.belnefen.view.TreeViewManager;
import com.xtz.player.R;

/**
 * Node UI object
 *
 * @category UI
 */

public abstract class NodeRenderer {

    protected Context context;
    protected int layoutId;
    protected TreeNode node;
    protected TreeViewManager model;
    public View view;

    public NodeRenderer(Context context) {
        this.context = context;
    }

    public abstract View createView(TreeNode node);

    public final View getView() {
        // Once cached, later changes to node or layoutId don't affect the returned view.
        if (this.view != null) {
            return this.view;
        }


        final View view = this.createView(this.node);
        TreeModelWrapperView wrapperView = new TreeModelWrapperView(
                view.getContext(), this.layoutId);
        wrapperView.addHeaderView(view);
        this.view = wrapperView;

        return this.view;
    }

    public final void setModel(TreeViewManager treeModel) {
        this.model = treeModel;
    }

    public final TreeViewManager getModel() {
        return this.model;
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onSelectedChanged(boolean selected) {

    }

    public final void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public ViewGroup getItemsContainer() {
        // Looks up R.id.node_items inside the wrapper, building the view first if needed.
        return (ViewGroup) getView().findViewById(R.id.node_items);
    }

    public final int getLayoutId() {
        return this.layoutId;
    }

}

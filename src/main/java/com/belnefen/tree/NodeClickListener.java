/*
 * Callback receiving a clicked TreeNode together with a string value.
 */
package com.belnefen.tree;

public interface NodeClickListener {

    void onClick(TreeNode node, String value);

}

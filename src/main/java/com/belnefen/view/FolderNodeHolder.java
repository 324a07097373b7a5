/*
 * Renders one folder row for the tree: a label, a theme-dependent folder icon, an expand arrow and
 * a checkbox. Checkbox changes write node.checked and spread through the model's setChecked: down
 * to every descendant, and up as unchecks to ancestors. onSelectedChanged lets the model show or
 * hide the checkbox and resync it without running that cascade.
 */
package com.belnefen.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.tree.NodeRenderer;
import com.belnefen.tree.TreeNode;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.Collections;
import java.util.List;

/**
 * Folder row with a checkbox that shows node.checked.
 */
public class FolderNodeHolder extends NodeRenderer implements
		CompoundButton.OnCheckedChangeListener {
	private TextView label;
	private ImageView arrow;
	private CheckBox checkBox;

	public FolderNodeHolder(Context context) {
		super(context);
	}

	@Override
	public final View createView(TreeNode node) {
		View view = LayoutInflater.from(this.context).inflate(R.layout.folder_child_holder, null, false);
		label = (TextView) view.findViewById(R.id.node_value);
		label.setText(node.name);
		
		TextView icon = (TextView)view.findViewById(R.id.icon);
		if(BelnefenApplication.currentTheme == R.style.DarkTheme)
			icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder_dark, 0, 0, 0);
		else
			icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_folder, 0, 0, 0);
		
		arrow = (ImageView) view.findViewById(R.id.arrow_icon);

		// A node without children hides its arrow with INVISIBLE, which keeps its space so labels
		// stay aligned.
		boolean isLeaf = (node.getChildCount() == 0);
		
		if (isLeaf)
			arrow.setVisibility(View.INVISIBLE);
		
		
		checkBox = (CheckBox) view.findViewById(R.id.node_selector);
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setChecked(node.isChecked());
		return view;
	}

	@Override
	public final void onSelectedChanged(boolean toggleCheckBox) {
		checkBox.setVisibility(toggleCheckBox ? View.VISIBLE : View.GONE);
		// The listener is removed while the box is synced from node.isChecked(), so a refresh does
		// not re-run the cascade in onCheckedChanged.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(node.isChecked());
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		node.checked = isChecked;
		TreeNode checkParent = node.parent;
		// Unchecking a node unchecks its checked ancestors below the root
		if (!isChecked) {
			// The direct parent is always unchecked, even when it is the root. Higher ancestors
			// are unchecked only while they are checked and not the root.
			do {
				this.getModel().setChecked(checkParent, false);
				checkParent = checkParent.parent;
			} while (checkParent != null
					&& !checkParent.isRoot()
					&& checkParent.isChecked());
		}
		// Descendants are set through the model's setChecked, which acts only when checkable is
		// set and refreshes each rendered checkbox.
		List children = Collections.unmodifiableList(this.node.children);
		setChildrenChecked(children, isChecked);
	}

	private void setChildrenChecked(List nodes, boolean isChecked) {
		for (Object item : nodes) {
			TreeNode child = (TreeNode) item;
			this.getModel().setChecked(child, isChecked);
			setChildrenChecked(Collections.unmodifiableList(child.children), isChecked);
		}
	}
}

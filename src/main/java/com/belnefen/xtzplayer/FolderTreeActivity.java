/*
 * Lets the user choose which music folders to use. The folder tree is built by PlaybackService,
 * and nodes are pre-checked from the saved preferences, or every top-level folder is checked when
 * nothing is saved. TreeViewManager then renders the tree as checkable items inside a ScrollView.
 * Saving collects the checked nodes whose parent is not checked, stores their titles through the
 * service and closes the screen; cancelling just closes it.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.belnefen.tree.TreeNode;
import com.belnefen.utils.AppPrefs;
import com.belnefen.view.LayoutNodeHolder;
import com.belnefen.view.TreeViewManager;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderTreeActivity extends Activity implements View.OnClickListener{
	
	private TreeViewManager treeManager;
	private TreeNode root;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setTheme(BelnefenApplication.currentTheme);
        setContentView(R.layout.activity_folder_tree);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        ViewGroup vg = (ViewGroup) findViewById(R.id.folder_container);

        PlaybackService playbackService = PlaybackService.getInstance();
        // This root has an empty title and no checkbox; if there is no service, it stays childless
        // and the screen shows an empty tree.
        root = new TreeNode("");
        root.checkable = false;
        if(playbackService != null)
        	root = playbackService.buildFolderTree(root);
        
        if(root.getChildCount() > 0) {
        	// set default expanded
			ArrayList<String> selectedPaths = AppPrefs.getFolderPaths(this);
			// With nothing saved, every top-level folder starts checked, so the first save selects
			// them all.
			if(selectedPaths.size() == 0) {
				
				for(TreeNode n : Collections.unmodifiableList(root.children)) {
					n.checked = true;
				}
				
			} else {
				
				// Each saved string is compared with node titles; saving stores node.title, so
				// saved paths match the same tree again.
				for(String s : selectedPaths)
					expandMatching(Collections.unmodifiableList(root.children), s);
			}
		}

		findViewById(R.id.folder_save).setOnClickListener(this);
		findViewById(R.id.folder_cancel).setOnClickListener(this);
		
		// The manager is set to checkboxes only, without item selection.
		treeManager = new TreeViewManager(this, root);
		treeManager.selectable = false;
		treeManager.checkable = true;

		for(TreeNode n : Collections.unmodifiableList(treeManager.root.children)) {
			treeManager.updateSubtree(n, true);
		}
		for(TreeNode n : Collections.unmodifiableList(treeManager.root.children)) {
			treeManager.expandToLevel(n, 1);
		}
		
		// scrollable container holding the tree items
		ScrollView scrollView = new ScrollView(treeManager.context);
		// When indent is non-zero and the container style is on, indent serves both as a theme
		// overlay and as the layout's default style attribute.
		Context context = treeManager.indent != 0 && treeManager.useContainerStyle
				? new ContextThemeWrapper(treeManager.context, treeManager.indent) : treeManager.context;
		LinearLayout itemsLayout = new LinearLayout(context, null, treeManager.indent);
		itemsLayout.setId(R.id.tree_items);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(itemsLayout);
		// The root gets a holder around the vertical layout before expandNode is called on it.
		treeManager.root.setView(new LayoutNodeHolder(treeManager, treeManager.context, itemsLayout));
		treeManager.expandNode(treeManager.root, false);
		
		vg.addView(scrollView);
    } 
    
    @Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override    
	protected void onStop() {        
		super.onStop();
				
    }    
	
	@Override    
	protected void onDestroy() {        
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.folder_save:
			List<TreeNode> paths = new ArrayList<TreeNode>();
			List<TreeNode> checkedNodes = treeManager.getCheckedNodes();
			if(checkedNodes.size() > 0) {
				// Skipping nodes whose parent is checked keeps only the topmost checked folders:
				// checking both /a and /a/b saves just /a.
				for(TreeNode node : checkedNodes) {
					// keep only nodes whose parent is not expanded
					if(!node.parent.isChecked())
						paths.add(node);
				}
				
				ArrayList<String> pathTitles = new ArrayList<String>();
				for(TreeNode node : paths) {
					pathTitles.add(node.title);
				}
				
				PlaybackService service = PlaybackService.getInstance();

				if(service != null) {
					service.saveFolderPaths(pathTitles);
				}
				this.finish();
			} else {
				// With nothing checked, the screen stays open and shows a toast instead of saving
				// an empty list.
				Toast.makeText(this, this.getString(R.string.setting_folder_empty), Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.folder_cancel:
			this.finish();
			break;
		}
	}
	
	/**
	 * Checks, depth-first, every node whose title equals the string. It does not descend into a
	 * node that matches, and returns at once for an empty list or a null or empty string.
	 */
	private void expandMatching(List<TreeNode> roots, String string) {
		if(roots == null || roots.size() <= 0 || string == null || string.length() <= 0)
			return;
		
		for(TreeNode n : roots) {
			if(n.title.equals(string))
				n.checked = true;
			else
				expandMatching(Collections.unmodifiableList(n.children), string);
		}
	}
}

/*
 * Flips a folder row's checked flag when its check icon is tapped, using the position that
 * FolderAdapter.getView stored in the icon's tag as the checkedStates key. It then redraws that
 * icon only, without refreshing the list.
 */
package com.belnefen.adapter;

import android.view.View;
import android.widget.ImageView;

final class FolderCheckListener
    implements android.view.View.OnClickListener
{
	final FolderAdapter adapter;
	
	FolderCheckListener(FolderAdapter folderadapter)
    {
        adapter = folderadapter;
    }

    @Override
    public final void onClick(View view)
    {
        ImageView imageview = (ImageView)view;
        int position = ((Integer)imageview.getTag()).intValue();
        boolean checked;
        if (!((Boolean)adapter.checkedStates.get(Integer.valueOf(position))).booleanValue()) {
        	checked = true;
     	} else {
     		checked = false;
     	}
        adapter.checkedStates.put(position, checked);
        FolderAdapter.setCheckIcon(imageview, checked);
    }
}

/*
 * Click handler that saves the tag editor's edits by calling TagEditActivity.saveTags for its
 * activity.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class TagEditActionListener implements View.OnClickListener {
    final TagEditActivity activity;

    TagEditActionListener(TagEditActivity paramTagEditActivity) {
        this.activity = paramTagEditActivity;
    }

    @Override
    public final void onClick(View paramView) {
        TagEditActivity.saveTags(this.activity);
    }
}

/*
 * Click handler that closes the tag editor by finishing its TagEditActivity, without calling
 * saveTags.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class TagEditFinishListener implements View.OnClickListener {
    final TagEditActivity activity;

    TagEditFinishListener(TagEditActivity paramTagEditActivity) {
        this.activity = paramTagEditActivity;
    }

    @Override
    public final void onClick(View paramView) {
        this.activity.finish();
    }
}

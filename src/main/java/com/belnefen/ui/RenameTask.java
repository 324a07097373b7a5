/*
 * Renames a file and keeps the media store and the owner informed. The source is removed from the
 * media store before the rename. On success the target is rescanned and MSG_COPYPASTE_COMPLETED is
 * posted. On failure the source is rescanned and MSG_COPYPASTE_FAILED is posted with the
 * rename_fail text. The progress dialog is passed to rescanMedia in both cases.
 */
package com.belnefen.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.belnefen.utils.MediaUtils;
import com.xtz.player.R;

import java.io.File;

final class RenameTask implements Runnable{
  private final ProgressDialog progressDialog;
  private final File source;
  private final File target;
final FolderFragment owner;

        RenameTask(FolderFragment fragment, File sourceFile,
		   File targetFile, ProgressDialog dialog)
  {
    this.owner = fragment;
    this.source = sourceFile;
    this.target = targetFile;
    this.progressDialog = dialog;
  }

  public final void run()
  {
    Context context = this.owner.
      getActivity().getApplicationContext();
    MediaUtils.deleteFromMediaStore(context, this.source);
    if (this.source.renameTo(this.target)) {
      FolderFragment.
	rescanMedia(this.owner, this.target, this.progressDialog);
      this.owner.uiHandler.
	sendMessage(this.owner.uiHandler.
		    obtainMessage(FolderFragment.MSG_COPYPASTE_COMPLETED, null));
    } else {
      FolderFragment.
	rescanMedia(this.owner, this.source, this.progressDialog);
      this.owner.uiHandler.
	sendMessage(this.owner.uiHandler.
		    obtainMessage(FolderFragment.MSG_COPYPASTE_FAILED, this.owner.
				  getString(R.string.rename_fail)));
    }
  }
}

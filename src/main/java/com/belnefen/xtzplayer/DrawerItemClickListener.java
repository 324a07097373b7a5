/*
 * Handles drawer taps by position, in the order DrawerAdapter lays the rows out. Section rows open
 * a fragment through openSection with a section code and tag, settings and information start their
 * own activities, and row 0 unwinds the fragment back stack. After every tap the row is marked
 * checked and the drawer closes.
 */
package com.belnefen.xtzplayer;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;

import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
	final MainActivity activity;

	DrawerItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		Resources resources = this.activity.getApplication().getResources();
		switch (position) {
			case 0: {
				// With one entry or none there is nothing above the base entry to pop. The break
				// still reaches the checking and closing below.
				if (this.activity.getFragmentManager().getBackStackEntryCount() <= 1) break;
				FragmentManager.BackStackEntry entry = this.activity.getFragmentManager().getBackStackEntryAt(1);
				// Entry 1 and everything above it are removed.
				this.activity.getFragmentManager().popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				break;
			}
			case 6: {
				this.activity.openSection(10, "playlist", resources.getString(R.string.playlists));
				break;
			}
			case 1: {
				this.activity.openSection(1, "artist", resources.getString(R.string.artists));
				break;
			}
			case 2: {
				this.activity.openSection(2, "album", resources.getString(R.string.albums));
				break;
			}
			case 3: {
				this.activity.openSection(3, "song", resources.getString(R.string.songs));
				break;
			}
			case 4: {
				// The disclaimer toast shows only while the static flag is false, so it does not
				// repeat after the first streaming tap.
				if (!BelnefenApplication.streamingNoticeShown) {
					BelnefenApplication.streamingNoticeShown = true;
					MainActivity.showToast(this.activity, this.activity.getString(R.string.eighttrack_disc));
				}
				this.activity.openSection(18, "streaming", resources.getString(R.string.streaming));
				break;
			}
			case 5: {
				// Until the folder scan is done, message 11 is posted 200 ms later instead of
				// opening the folder list. The drawer still closes below.
				if (!PlaybackService.getInstance().isFolderScanDone()) {
					this.activity.handler.sendEmptyMessageDelayed(11, 200);
					break;
				}
				this.activity.openSection(14, "folder", resources.getString(R.string.folders));
				break;
			}
			case 8: {
				this.activity.startActivity(new Intent(this.activity.getApplicationContext(), SettingsActivity.class));
				break;
			}
			case 7: {
				this.activity.startActivity(new Intent(this.activity.getApplicationContext(), InformationActivity.class));
			}
		}
		this.activity.drawerList.setItemChecked(position, true);
		this.activity.drawerLayout.closeDrawer(this.activity.drawerList);
	}

}

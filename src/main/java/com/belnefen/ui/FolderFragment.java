/*
 * Shows a folder list with a header row (a parent link and a shuffle button) and turns taps,
 * context-menu picks and options-menu items into playback queries, playlist additions, queue
 * additions and file operations. Listing runs on a low-priority worker thread: showFolder and
 * loadFolder post requests to workerHandler, and the results come back to uiHandler as
 * MSG_REFRESH_FOLDER for the adapter. songFolderMode picks the browsing style. When true, the
 * filesystem is walked with showFolder and checked entries can be created, renamed, copy-pasted
 * and deleted. When false, listings are filtered against the playback service's song folders and a
 * path stack records the way back.
 */
package com.belnefen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.FolderAdapter;
import com.belnefen.adapter.FolderItemHolder;
import com.belnefen.adapter.ItemClickListener;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.MediaRescanner;
import com.belnefen.utils.MediaUtils;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.belnefen.xtzplayer.TagEditActivity;
import com.xtz.player.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Serves as the Callback for both handlers, as the click listener for the header views and as the
 * adapter's ItemClickListener, so handleMessage, onClick and onItemClick are where background
 * results, header taps and adapter callbacks arrive.
 */
public final class FolderFragment extends ListFragment implements
		Handler.Callback, View.OnClickListener, ItemClickListener {

	// Message ID
	private static final int MSG_LOAD_FOLDER = 1;
	/**
	 * The codes without private (MSG_COPYPASTE_UPDATE_PROGRESS, MSG_COPYPASTE_COMPLETED,
	 * MSG_COPYPASTE_FAILED, MSG_LOAD_FOLDER_BY_RESCAN_FINISHED) can be posted by other classes in
	 * the package; the private ones can only come from this class.
	 */
	private static final int MSG_REFRESH_FOLDER = 2;
	private static final int MSG_SET_HEAD_VIEW = 4;
	private static final int MSG_MAKE_NEW_FOLDER = 5;
	private static final int MSG_RENAME_FOLDER = 6;
	static final int MSG_COPYPASTE_UPDATE_PROGRESS = 7;
	static final int MSG_COPYPASTE_COMPLETED = 8;
	static final int MSG_COPYPASTE_FAILED = 9;
	private static final int MSG_LOAD_FOLDER_FROM_SONGS = 11;
	private static final int MSG_LOAD_FOLDER_BY_RESCAN_START = 12;
	static final int MSG_LOAD_FOLDER_BY_RESCAN_FINISHED = 13;

	/**
	 * Default for getIntExtra, so a context item whose intent has no position is ignored.
	 */
	private static final int INVALID_POSITION = -1;
	/**
	 * Passed as the track id when no track is to be marked; playFolderTracks compares against it
	 * to choose how the query is built.
	 */
	private static final long INVALID_VALUE = -9999L;
	/**
	 * Item ids for the per-entry context menu built in onCreateContextMenu.
	 */
	private static final int CONTEXT_PLAY_ALL = 30;
	private static final int CONTEXT_ADD_TO_PLAYLIST = 31;
	private static final int CONTEXT_ADD_TO_QUEUE = 32;
	private static final int CONTEXT_EDIT_TAG = 33;
	private static final int CONTEXT_SHARE_FILES = 34;

	// query and screen codes
	private static final int EXE_SCREEN_SUPPORTING_ALL_FOLDERS = 4;
	/**
	 * TYPE_PLAYLISTS and EXE_SCREEN_FOR_ADD_TO_PLAYLIST_SINGLE share the value 10 but go to
	 * different places: the first selects the query in MediaUtils.buildQuery, the second is the
	 * screen code given to the playlist picker.
	 */
	private static final int TYPE_ALL_FOLDERS = 14;
	private static final int TYPE_PLAYLISTS = 10;
	private static final int EXE_SCREEN_FOR_ADD_TO_PLAYLIST_SINGLE = 10;
	private static final int EXE_SCREEN_FOR_ADD_TO_PLAYLIST_FOLDER = 11;

	/**
	 * Set in onAttach; the cast throws ClassCastException if the activity does not implement
	 * FolderCallbacks.
	 */
	FolderCallbacks host;

	FolderAdapter adapter;

	/**
	 * First visible row and its pixel offset, saved when a subfolder is opened and reapplied by
	 * MSG_REFRESH_FOLDER only after a move up.
	 */
	private int savedPosition;
	private int savedTop;

	/**
	 * Set just before going up a level and cleared by the refresh that uses it, so opening a
	 * folder starts at the top while going back returns to the saved spot.
	 */
	private boolean restoreScroll = false;

	/**
	 * needsRescan is set by markNeedsRescan and consumed by the next onResume, which reloads the
	 * top level in the current mode.
	 */
	boolean resumed = false;
	boolean needsRescan = false;

	/**
	 * Created in startPaste and updated by MSG_COPYPASTE_UPDATE_PROGRESS.
	 */
	ProgressDialog progressDialog;

	// file operation - clipboard
	ArrayList clipboard = null;

	/**
	 * Taken once in onCreate from the service's static instance.
	 */
	PlaybackService playbackService;

	/**
	 * Decides which loader runs (showFolder when true, loadFolder when false), which menu items
	 * are visible and whether rows get a context menu or checkboxes.
	 */
	boolean songFolderMode = false;

	TextView parentLabel;

	/**
	 * Holds the rename target between the options menu and MSG_RENAME_FOLDER, because the dialog
	 * message carries only the dialog.
	 */
	private File pendingFile; // rename

	/**
	 * Used only when songFolderMode is false: loadFolder(null) resets it to one null entry for the
	 * top level, forward moves push the folder, and going back pops.
	 */
	private Stack pathStack;

	/**
	 * uiHandler uses the looper of the thread that constructs the fragment, which has to be the UI
	 * thread since MSG_REFRESH_FOLDER touches views; workerHandler is built in onCreate on a
	 * HandlerThread.
	 */
	final Handler uiHandler = new Handler(this);
	private Handler workerHandler;

	// menu
	private Menu optionsMenu;

	/**
	 * Header button that shuffles the current folder.
	 */
	ImageButton shuffleButton;

	/**
	 * Header layout and divider, shown or hidden together by MSG_SET_HEAD_VIEW.
	 */
	LinearLayout headerLayout;

	View firstDivider;

	/**
	 * Kept across onCreateView calls so the same view tree is returned each time.
	 */
	private View rootView = null;
	private View headerView = null;

	/**
	 * Receives broadcasts when an action has occurred that may require a
	 * re-scan.
	 */
	private BroadcastReceiver mediaReceiver = new MediaChangeReceiver(this);

	// flags the folder list for reloading on the next resume
	static void markNeedsRescan(FolderFragment fragment) {
		// Only a flag is set; the reload waits for onResume so no list work happens while the
		// fragment is in the background.
		fragment.needsRescan = true;
	}

	public static FolderFragment newInstance() {
		return new FolderFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (FolderCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The worker runs at the lowest priority so listing and folder creation don't compete with
		// the UI; it lives until onDestroy quits its looper.
		HandlerThread thread = new HandlerThread(getClass().getName(),
				Process.THREAD_PRIORITY_LOWEST);
		thread.start();
		// The worker shares this Callback, so handleMessage tells work apart by message code, not
		// by thread.
		workerHandler = new Handler(thread.getLooper(), this);
		playbackService = PlaybackService.getInstance();

		// MEDIA_CHANGED goes through the local broadcast manager, so only senders in this process
		// reach MediaChangeReceiver; onDestroy unregisters it.
		IntentFilter f = new IntentFilter();
		f.addAction("com.belnefen.xtzplayer.MEDIA_CHANGED");
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(mediaReceiver, f);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(getString(R.string.folders));
		resumed = true;
		// A pending rescan reloads the top level in whichever mode is active and shows a toast
		// once; clearing the flag keeps later resumes from reloading again.
		if (needsRescan) {
			if (songFolderMode)
				showFolder(null);
			else
				loadFolder(null, false);
			showToast(getResources().getString(R.string.song_folder_rescan_msg));
			needsRescan = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.folder_menu, menu);
		// Kept because setSongFolderMode changes item visibility through it; setSongFolderMode
		// can't run before this point.
		optionsMenu = menu;
		// The title records the mode: onOptionsItemSelected compares it with the all_folder string
		// to decide which way to switch.
		optionsMenu.findItem(R.id.folder_type).setTitle(
				songFolderMode ? getString(R.string.song_folder)
						: getString(R.string.all_folder));
		super.onCreateOptionsMenu(menu, inflater);
		// With songFolderMode false this hides the editing items, shows rescan and play-all, and
		// registers the list's context menu.
		if (!songFolderMode)
			setSongFolderMode(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.folder_type:
			String allFolderTitle = getString(R.string.all_folder);
			String songFolderTitle = getString(R.string.song_folder);
			if (item.getTitle().equals(allFolderTitle)) {
				item.setTitle(songFolderTitle);
				setSongFolderMode(true);
				showFolder(null);
			} else {

				// Leaving for the filtered view needs a finished folder scan with at least one
				// folder found; otherwise a toast explains and both the title and the mode stay
				// unchanged.
				if (!playbackService.isFolderScanDone()) {
					showToast(getString(R.string.song_folder_finding));
					break;
				}

				File f[] = playbackService.getSongFolders();
				if (f == null || !(f.length > 0)) {
					showToast(getString(R.string.song_folder_err));
					break;
				}

				item.setTitle(allFolderTitle);
				setSongFolderMode(false);
				loadFolder(null, false);
			}

			break;
		// The rescan starts on the service, then after 200 ms MSG_LOAD_FOLDER_BY_RESCAN_START
		// reaches uiHandler, which creates a progress dialog and starts SongFolderScanTask.
		case R.id.folder_rescan:
			if (!playbackService.isFolderScanDone()) {
				showToast(getString(R.string.song_folder_finding));
				break;
			}

			playbackService.rescanSongFolders();

			uiHandler.sendEmptyMessageDelayed(
					MSG_LOAD_FOLDER_BY_RESCAN_START, 200);
			break;
		case R.id.folder_play_all:
			// Without an existing current directory there is no folder to list, so shuffle is
			// switched on and a query with a fixed key and the folders title goes to the host.
			File currentFolder = adapter.getCurrentDir();
			if (currentFolder != null && currentFolder.exists()) {
				playFolderTracks(currentFolder, INVALID_VALUE);
			} else {
				playbackService.enableShuffle();
				MediaQueryBuilder builder = new MediaQueryBuilder();
				builder.exeScreen = EXE_SCREEN_SUPPORTING_ALL_FOLDERS;
				builder.type = TYPE_ALL_FOLDERS;
				builder.sKey = "invalid-x";
				builder.title = getString(R.string.folders);
				host.onQuerySelected(builder.build());
			}

			break;
		case R.id.folder_create_folder:
			// The dismiss message goes to workerHandler, so MSG_MAKE_NEW_FOLDER makes the
			// directory on the background thread and reports back through uiHandler.
			NewPlaylistDialog cndlg = new NewPlaylistDialog(getActivity(),
					getString(R.string.create_new_folder), null, 0L);

			cndlg.setDismissMessage(workerHandler.obtainMessage(
					MSG_MAKE_NEW_FOLDER, cndlg));
			cndlg.show();
			break;
		case R.id.folder_rename:
			// Counts checked entries, stops at the second, and keeps the file of the first one
			// met; exactly one must be checked, e.g. two checked rows end in check_single_err.
			int numchecked = 0;
			File target = null;
			Set s = adapter.getCheckedStates().entrySet();
			Iterator i = s.iterator();
			while (i.hasNext()) {
				Map.Entry me = (Map.Entry) i.next();
				Boolean b = (Boolean) me.getValue();
				if (b == true) {
					if (++numchecked > 1)
						break;
					target = adapter.getFile(((Integer) me.getKey()).intValue());
				}
			}

			if (numchecked == 0) {
				showToast(getString(R.string.check_empty_err));
				break;
			}

			if (numchecked > 1) {
				showToast(getString(R.string.check_single_err));
				break;
			}

			String oldName = target.getName();
			// Directories are offered their full name; for files, the text from the last dot on is
			// left out of the dialog.
			if (!target.isDirectory()) {
				int idx = oldName.lastIndexOf(".");
				if (idx > 0)
					oldName = oldName.substring(0, idx);
			}

			// Stored here because the dismiss message carries only the dialog.
			pendingFile = target;
			NewPlaylistDialog rndlg = new NewPlaylistDialog(getActivity(),
					getString(R.string.rename), oldName, 0L);

			// The rename shows its progress dialog, so it is handled on the UI thread.
			rndlg.setDismissMessage(uiHandler.obtainMessage(
					MSG_RENAME_FOLDER, rndlg));
			rndlg.show();
			break;
		case R.id.folder_copypaste:
			// clipboard is a two-press toggle: while null, this press gathers the checked entries
			// and counts folders (dc) and files (fc) for the toast, e.g. 2 folders and 3 files
			// format copy_suc with 2 and 3; once set, the next press asks to paste.
			if (clipboard == null) {
				int fc = 0;
				int dc = 0;
				ArrayList temp = new ArrayList();
				Set checkedEntries = adapter.getCheckedStates().entrySet();
				Iterator entryIterator = checkedEntries.iterator();
				while (entryIterator.hasNext()) {
					Map.Entry me = (Map.Entry) entryIterator.next();
					Boolean b = (Boolean) me.getValue();
					if (b == true) {
						File o = adapter.getFile(((Integer) me.getKey()).intValue());
						if (o.isDirectory())
							dc++;
						else
							fc++;
						temp.add(o);
					}
				}
				if (temp.size() > 0) {
					String copysuc = String.format(
							getString(R.string.copy_suc), dc, fc);
					showToast(copysuc);
				} else
					showToast(getString(R.string.check_empty_err));
				// Nothing checked leaves the clipboard null, so the next press collects again.
				clipboard = temp.size() > 0 ? temp : null;
			} else {
				// confirm dialog
				AlertDialog ad = new AlertDialog.Builder(getActivity())
						.create();
				ad.setTitle(getString(R.string.confirmation));
				ad.setMessage(getString(R.string.paste_confirm));
				ad.setCancelable(false);
				ad.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.yes),
						new ConfirmClickListener(this));
				ad.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.no),
						new DismissClickListener(this));

				ad.show();
			}
			break;
		case R.id.folder_delete:
			// Deletion is left to DeleteFilesClickListener on yes; no uses NoOpClickListener.
			// Returning here has the same effect as breaking.
			AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
			ad.setTitle(getString(R.string.delete));
			ad.setMessage(getString(R.string.delete_confirm));
			ad.setCancelable(false);
			ad.setIcon(android.R.drawable.ic_menu_delete);
			ad.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.yes), new DeleteFilesClickListener(this));
			ad.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.no), new NoOpClickListener(this));

			ad.show();
			return super.onOptionsItemSelected(item);
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued UI messages are dropped so no refresh reaches views after destruction; quitting
		// the worker looper ends its thread and discards messages still queued there.
		uiHandler.removeCallbacksAndMessages(null);
		workerHandler.getLooper().quit();
		if (mediaReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mediaReceiver);
		}
	}

	/**
	 * Needs optionsMenu from onCreateOptionsMenu and an existing adapter. true shows create,
	 * rename, copy-paste and delete, hides rescan and play-all, turns on the adapter's selection
	 * mode and removes the list's context menu; false does the reverse.
	 */
	private void setSongFolderMode(boolean b) {
		optionsMenu.findItem(R.id.folder_create_folder).setVisible(b);
		optionsMenu.findItem(R.id.folder_rename).setVisible(b);
		optionsMenu.findItem(R.id.folder_copypaste).setVisible(b);
		optionsMenu.findItem(R.id.folder_delete).setVisible(b);
		optionsMenu.findItem(R.id.folder_rescan).setVisible(!b);
		optionsMenu.findItem(R.id.folder_play_all).setVisible(!b);

		songFolderMode = b;
		if (!songFolderMode) {
			registerForContextMenu(getListView());
			adapter.setSelectionMode(false);
		} else {
			unregisterForContextMenu(getListView());
			adapter.setSelectionMode(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated once; later calls return the same tree, whose list keeps its header and
		// adapter.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.folder_playlist_main,
					container, false);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Header, adapter and first load are set up once. The header sits at list position 0,
		// which onListItemClick offsets, and addHeaderView comes before setListAdapter as older
		// platform versions require.
		if (getListAdapter() == null) {

			headerView = LayoutInflater.from(getActivity()).inflate(
					R.layout.folder_playlist_header, null);

			headerLayout = (LinearLayout) headerView
					.findViewById(R.id.header_layout);

			parentLabel = (TextView) headerView.findViewById(R.id.tv_parent);
			parentLabel.setOnClickListener(this);

			// The dark theme gets dark icons for the parent link and shuffle button; every other
			// theme gets the light ones.
			if (BelnefenApplication.currentTheme == R.style.DarkTheme)
				parentLabel
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icon_folder_dark, 0, 0, 0);
			else
				parentLabel.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_folder, 0, 0, 0);

			shuffleButton = (ImageButton) headerView
					.findViewById(R.id.img_shuffle);

			if (BelnefenApplication.currentTheme == R.style.DarkTheme)
				shuffleButton.setImageResource(R.drawable.icon_shuffle_dark);
			else
				shuffleButton.setImageResource(R.drawable.icon_shuffle);

			shuffleButton.setOnClickListener(this);

			firstDivider = headerView.findViewById(R.id.first_divider);

			getListView().addHeaderView(headerView);

			adapter = new FolderAdapter(getActivity());

			adapter.setClickListener(this);

			setListAdapter(adapter);

			if (songFolderMode) {

				showFolder(null);

			} else {

				loadFolder(null, false);

			}
		}

		// Registered on each activity creation while filtering, as setSongFolderMode does when the
		// mode changes.
		if (!songFolderMode)
			registerForContextMenu(getListView());

		setHasOptionsMenu(true);

		getListView().setSelector(
				getActivity().getResources().getDrawable(
						R.drawable.list_item_selector));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The holder's position, not the list position, picks the file, so the header row doesn't
		// shift it. Each item's intent carries that position under intent_key for
		// onContextItemSelected.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info != null) {
			FolderItemHolder h = (FolderItemHolder) info.targetView.getTag();
			final FolderAdapter adapter = this.adapter;
			if (h != null && adapter != null) {
				int pos = h.position;
				File f = adapter.getFile(pos);
				// A missing file gets no items at all.
				if (f == null || !f.exists())
					return;

				Intent i = new Intent();
				i.putExtra("intent_key", pos);

				menu.setHeaderTitle(h.titleView.getText());
				menu.add(0, CONTEXT_PLAY_ALL, 0, R.string.play).setIntent(i);

				menu.add(0, CONTEXT_ADD_TO_PLAYLIST, 0,
						R.string.add_to_playlist).setIntent(i);
				menu.add(0, CONTEXT_ADD_TO_QUEUE, 0, R.string.add_to_queue)
						.setIntent(i);

				// Tag editing and sharing are added only for plain files; folders get play, add to
				// playlist and add to queue.
				if (f.isFile()) {
					menu.add(0, CONTEXT_EDIT_TAG, 0, R.string.edit_tag)
							.setIntent(i);
					menu.add(0, CONTEXT_SHARE_FILES, 0,
							R.string.share_files).setIntent(i);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int idx = item.getIntent().getIntExtra("intent_key", INVALID_POSITION);

		if (idx == INVALID_POSITION) {
			return true;
		}

		// Checked again because the entry may have gone since the menu was built.
		File f = adapter.getFile(idx);
		if (f == null || !f.exists()) {
			showToast(getString(R.string.song_folder_err));
			return true;
		}

		Intent i = new Intent();
		switch (item.getItemId()) {
		case CONTEXT_PLAY_ALL:
			// A folder plays the tracks among its direct children with none marked; a file plays
			// its parent folder with that file marked, through playFileFromLibrary.
			if (f.isDirectory()) {
				playFolderTracks(f, INVALID_VALUE);
			} else {
				playFileFromLibrary(f);
			}
			break;
		case CONTEXT_ADD_TO_PLAYLIST:
			// A file travels as a one-element path list and a folder as its path string; the
			// screen code goes with it to FolderPlaylistPickListener.
			if (f.isFile()) {
				ArrayList<String> arr = new ArrayList<String>(
						Arrays.asList(new String[] { f.getAbsolutePath() }));
				showPlaylistPicker(EXE_SCREEN_FOR_ADD_TO_PLAYLIST_SINGLE, arr);
			} else {
				showPlaylistPicker(EXE_SCREEN_FOR_ADD_TO_PLAYLIST_FOLDER,
						f.getAbsolutePath());
			}
			break;
		case CONTEXT_ADD_TO_QUEUE:
			addToQueue(f);
			break;
		case CONTEXT_EDIT_TAG:
			String fname = f.getAbsolutePath();
			// The extension is the text after the last dot, compared in lower case, so "Song.MP3"
			// opens the tag editor while "song.ogg" gets tag_edit_possible_err.
			String ext = fname.substring(fname.lastIndexOf(".") + 1,
					fname.length());
			if (ext.length() > 0 && ext.toLowerCase().equals("mp3")) {
				i = new Intent(getActivity(), TagEditActivity.class);
				i.putExtra("key", fname);
				startActivity(i);
			} else
				showToast(getString(R.string.tag_edit_possible_err));
			break;
		case CONTEXT_SHARE_FILES:
			try {
				i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				i.setType("audio/*");
				startActivity(Intent.createChooser(i, getResources().getText(
						R.string.share_files_msg)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header row, so the adapter index is one less: tapping position 2 opens
		// adapter entry 1.
		File f = adapter.getFile(position - 1);
		if (f == null || !f.exists()) {
			showToast(getString(R.string.no_media_err));
			return;
		}

		if (f.isDirectory()) {

			// The scroll state is saved before entering a folder so going back can restore it.
			savedPosition = l.getFirstVisiblePosition();
			View view = l.getChildAt(0);
			savedTop = (view == null) ? 0 : view.getTop();

			if (songFolderMode)
				showFolder(f);
			else
				loadFolder(f, false);
		} else {
			// A file plays only if the media store has a music row for its exact path; otherwise
			// no_media_err is shown.
			if (playFileFromLibrary(f)) {
				return;
			}
			showToast(getString(R.string.no_media_err));
		}
	}

	/**
	 * Finds the file's media store id with a music-only selection matching _data to its absolute
	 * path, then plays the whole parent folder with that id marked. Returns false when no row
	 * matches, the parent is missing or the id is -1.
	 */
	private boolean playFileFromLibrary(File f) {

		String file_path = f.getAbsolutePath();

		ContentQuery q = MediaUtils.buildQuery(TYPE_ALL_FOLDERS,
				"invalid-x", INVALID_VALUE, "invalid-x");
		Cursor c = getActivity()
				.getContentResolver()
				.query(q.uri, q.projection,
						"is_music AND length(_data) AND _data = ?",
						new String[] { file_path },
						q.sortOrder);

		if (c != null && c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
			// Only the first matching row is read before the cursor is closed.
			c.close();

			File folder = f.getParentFile();
			if (folder != null && folder.exists() && id != -1L) {
				playFolderTracks(folder, id);
				return true;
			}
		}

		return false;
	}

	/**
	 * Two passes: "_data IN (?,?,...)" with one placeholder per direct child collects media store
	 * ids, then "_id IN (...)" with one placeholder per id goes into sKey with the ids as its
	 * arguments. A folder with 4 entries, 2 of them having rows, gives "_data IN (?,?,?,?)" then
	 * "_id IN (?,?)".
	 */
	private void playFolderTracks(File file, long id) {
		File[] flist = file.listFiles();
		// get all media items in the current folder
		if (flist == null || !(flist.length > 0)) {
			showToast(getString(R.string.no_media_err));
			return;
		}

		StringBuilder q = new StringBuilder();
		String values[] = new String[flist.length];
		q.append(MediaStore.Audio.Media.DATA).append(" IN ").append("(");
		for (int i = 0; i < flist.length; i++) {
			q.append("?");
			// The comma is left off after the last placeholder, so n paths give n question marks
			// and n-1 commas.
			if (i != flist.length - 1)
				q.append(",");

			values[i] = flist[i].getAbsolutePath();
		}

		q.append(")");

		final String[] ids = queryMediaIds(q.toString(), values);

		if (ids == null || !(ids.length > 0)) {
			showToast(getString(R.string.no_media_err));
			return;
		}

		StringBuilder s = new StringBuilder();
		s.append(MediaStore.Audio.Media._ID).append(" IN ").append("(");
		for (int i = 0; i < ids.length; i++) {
			s.append("?");
			if (i != ids.length - 1)
				s.append(",");
		}

		s.append(")");

		// With a track id the builder gets it in lExtraArg, marked is set and no title is given;
		// with INVALID_VALUE the folders title is set instead.
		if (id != INVALID_VALUE) {
			MediaQueryBuilder builder = new MediaQueryBuilder();
			builder.exeScreen = EXE_SCREEN_SUPPORTING_ALL_FOLDERS;
			builder.type = TYPE_ALL_FOLDERS;
			builder.sKey = s.toString();
			builder.ids = ids;
			builder.lExtraArg = id;
			builder.marked = true;
			host.onQuerySelected(builder.build());
		} else {
			MediaQueryBuilder builder = new MediaQueryBuilder();
			builder.exeScreen = EXE_SCREEN_SUPPORTING_ALL_FOLDERS;
			builder.type = TYPE_ALL_FOLDERS;
			builder.sKey = s.toString();
			builder.title = getString(R.string.folders);
			builder.ids = ids;
			host.onQuerySelected(builder.build());
		}
	}

	/**
	 * Opens a dialog listing the playlists from MediaUtils' playlist query; a pick goes to
	 * FolderPlaylistPickListener with the dialog, the screen code and the payload.
	 */
	private void showPlaylistPicker(int screen, Object payload) {
		Dialog d = new Dialog(getActivity());
		d.setContentView(R.layout.playlist_dialog);
		d.setTitle(getActivity().getResources().getString(R.string.playlists));
		ContentQuery q = MediaUtils.buildQuery(TYPE_PLAYLISTS,
				"invalid-x", INVALID_VALUE, "invalid-x");
		Cursor c = getActivity()
				.getContentResolver()
				.query(q.uri, q.projection, q.selection.toString(),
						q.selectionArgs, q.sortOrder);
		ListView lv = (ListView) d.findViewById(R.id.playlist_dialog);

		PlaylistDialogAdapter pda = new PlaylistDialogAdapter(getActivity(), c);

		lv.setAdapter(pda);

		lv.setOnItemClickListener(new FolderPlaylistPickListener(this, d, screen,
				payload));

		d.show();
	}

	/**
	 * Resolves the target to media store ids as playFolderTracks does and adds an "_id IN (...)"
	 * query to the service's queue. A file without a row, or a folder with no children or no
	 * matching rows, shows no_media_err and queues nothing.
	 */
	private void addToQueue(File file) {
		MediaQuery query = null;
		// Only the single-file lookup uses this resolved path; folder children are matched by the
		// absolute paths that listFiles returns.
		String path = MediaUtils.resolveExternalPath(file.getAbsolutePath());
		if (file.isFile()) {
			StringBuilder s = new StringBuilder()
					.append(MediaStore.Audio.Media.DATA).append("=?");
			String[] ids = queryMediaIds(s.toString(), new String[] { path });
			if (ids != null && ids.length > 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(MediaStore.Audio.Media._ID).append(" IN ").append("(");
				for (int i = 0; i < ids.length; i++) {
					sb.append("?");
					if (i != ids.length - 1)
						sb.append(",");
				}
				sb.append(")");

				MediaQueryBuilder builder = new MediaQueryBuilder();
				builder.exeScreen = EXE_SCREEN_SUPPORTING_ALL_FOLDERS;
				builder.type = TYPE_ALL_FOLDERS;
				builder.sKey = sb.toString();
				builder.ids = ids;
				query = builder.build();
			} else {
				showToast(getString(R.string.no_media_err));
				return;
			}

		} else {
			File[] flist = file.listFiles();
			if (flist != null && flist.length > 0) {
				StringBuilder q = new StringBuilder();
				String values[] = new String[flist.length];
				q.append(MediaStore.Audio.Media.DATA).append(" IN ")
						.append("(");
				for (int i = 0; i < flist.length; i++) {
					q.append("?");
					if (i != flist.length - 1)
						q.append(",");
					values[i] = flist[i].getAbsolutePath();
				}

				q.append(")");

				String[] ids = queryMediaIds(q.toString(), values);
				if (ids != null && ids.length > 0) {
					StringBuilder s = new StringBuilder();
					s.append(MediaStore.Audio.Media._ID).append(" IN ")
							.append("(");
					for (int i = 0; i < ids.length; i++) {
						s.append("?");
						if (i != ids.length - 1)
							s.append(",");
					}

					s.append(")");

					MediaQueryBuilder builder = new MediaQueryBuilder();
					builder.exeScreen = EXE_SCREEN_SUPPORTING_ALL_FOLDERS;
					builder.type = TYPE_ALL_FOLDERS;
					builder.sKey = s.toString();
					builder.ids = ids;
					query = builder.build();
				} else {
					showToast(getString(R.string.no_media_err));
					return;
				}

			} else {
				showToast(getString(R.string.no_media_err));
				return;
			}
		}

		if (query != null)
			playbackService.addToQueue(query);
	}

	/**
	 * Runs the media store query that MediaUtils builds from the given selection and arguments and
	 * collects each row's _id as a string. Returns null instead of an empty array when no rows
	 * match, there is no cursor or the query throws, so callers test both null and length.
	 */
	private String[] queryMediaIds(String key, String[] args) {
		ArrayList<String> ids = new ArrayList<String>();
		try {
			ContentQuery q = MediaUtils.buildQueryWithArgs(
					TYPE_ALL_FOLDERS, "invalid-x", INVALID_VALUE, key,
					args);
			Cursor c = getActivity()
					.getContentResolver()
					.query(q.uri, q.projection, q.selection.toString(),
							q.selectionArgs, q.sortOrder);

			if (c != null) {
				while (c.moveToNext()) {
					ids.add(String.valueOf(c.getLong(c
							.getColumnIndex(MediaStore.Audio.Media._ID))));
				}
				c.close();
			}
		} catch (Exception e) {

		}
		return ids.size() > 0 ? ids.toArray(new String[ids.size()]) : null;
	}

	// shows the paste progress dialog and copies the clipboard in the background
	static void startPaste(FolderFragment fragment) {
		// Horizontal style on a 0 to 100 scale, because MSG_COPYPASTE_UPDATE_PROGRESS gets
		// percentages and treats 100 as done.
		fragment.progressDialog = new ProgressDialog(fragment.getActivity());
		fragment.progressDialog.setMessage(fragment.getString(R.string.pasting));
		fragment.progressDialog.setTitle(fragment.getString(R.string.please_wait));
		fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		fragment.progressDialog.setProgress(0);
		fragment.progressDialog.setMax(100);
		fragment.progressDialog.show();
		// The copy runs on a new plain thread; only the UI thread may touch the dialog, so
		// progress has to come back as messages.
		new Thread(new FileCopyTask(fragment)).start();
	}

	/**
	 * Copies a file or a whole directory tree from src to dst. Missing directories are created and
	 * each child is copied under the same name; an existing file at dst is truncated and
	 * overwritten.
	 */
	void copyRecursive(File src, File dst) throws IOException {
		// Pasted where it already is, an entry is left as it is: writing a file onto itself empties it.
		if (src.getCanonicalFile().equals(dst.getCanonicalFile()))
			return;
		if (src.isDirectory()) {
			if (!dst.exists())
				dst.mkdir();

			String[] files = src.list();

			for (int i = 0; i < files.length; i++) {
				File srcChild = new File(src, files[i]);
				File dstChild = new File(dst, files[i]);
				copyRecursive(srcChild, dstChild);
			}
		} else {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			byte[] buffer = new byte[1024];
			int thisread = 0;
			// read returns -1 at the end, which ends the loop; each write is limited to the count
			// just read, so the last 300 bytes of a 1324-byte file are written without stale
			// buffer bytes.
			while ((thisread = in.read(buffer)) > 0)
				out.write(buffer, 0, thisread);

			in.close();
			out.close();
		}
	}

	/**
	 * Single-file form of copyRecursive's file branch, with the same same-path guard; dst is
	 * truncated and overwritten.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (src.getCanonicalFile().equals(dst.getCanonicalFile()))
			return;
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buffer = new byte[1024];
		int thisread = 0;
		while ((thisread = in.read(buffer)) > 0)
			out.write(buffer, 0, thisread);

		in.close();
		out.close();
	}

	// deletes the checked entries and reports how many folders and files went
	static void deleteCheckedFiles(FolderFragment fragment) {
		FolderAdapter cad = fragment.adapter;
		int fc = 0;
		int dc = 0;
		Set s = cad.getCheckedStates().entrySet();
		Iterator i = s.iterator();
		while (i.hasNext()) {
			Map.Entry me = (Map.Entry) i.next();
			Boolean b = (Boolean) me.getValue();
			if (b == true) {
				File o = cad.getFile(((Integer) me.getKey()).intValue());
				// isDirectory is read before delete because afterwards the path no longer exists
				// and would report false, counting a removed folder as a file.
				boolean isDirectory = o.isDirectory();
				// File.delete removes only empty directories, so a folder with contents stays and
				// isn't counted; notifyDeleted runs only for entries actually removed.
				if (o.delete()) {
					if (isDirectory)
						dc++;
					else
						fc++;
					MediaUtils.notifyDeleted(fragment.getActivity()
							.getApplicationContext(), o);
				}
			}
		}
		fragment.showToast(String.format(
				fragment.getString(R.string.delete_suc), dc, fc));
		// The list is reloaded only when at least one entry was removed.
		if (dc > 0 || fc > 0)
			fragment.refreshCurrentFolder();
	}

	/**
	 * Relists the adapter's current directory through showFolder, the filesystem listing, whatever
	 * the mode.
	 */
	final void refreshCurrentFolder() {
		showFolder(adapter.getCurrentDir());
	}

	static void showRootFolder(FolderFragment fragment) {
		fragment.showFolder(null);
	}

	/**
	 * Drops any pending listing request so only the latest folder is listed, then queues this one
	 * on the worker. The parent link is hidden for null and for the adapter's root directory, and
	 * shown for any other folder.
	 */
	final void showFolder(File f) {

		workerHandler.removeMessages(MSG_LOAD_FOLDER);
		workerHandler.sendMessage(workerHandler.obtainMessage(
				MSG_LOAD_FOLDER, f));
		if (f != null && !f.getPath().equals(adapter.getRootDir().getPath())) {
			parentLabel.setVisibility(View.VISIBLE);
		} else {
			parentLabel.setVisibility(View.GONE);
		}
	}

	static void loadRootFolder(FolderFragment fragment) {
		fragment.loadFolder(null, false);
	}

	/**
	 * Queues a listing filtered against the service's song folders. null resets pathStack to one
	 * null entry for the top level; any other folder is pushed unless the call comes from going
	 * back (isFromPathStack), which has already popped its target.
	 */
	private void loadFolder(File folder, boolean isFromPathStack) {
		workerHandler.removeMessages(MSG_LOAD_FOLDER_FROM_SONGS);
		workerHandler.sendMessage(workerHandler.obtainMessage(
				MSG_LOAD_FOLDER_FROM_SONGS, folder));
		if (folder == null) {
			parentLabel.setVisibility(View.GONE);

			pathStack = new Stack();
			pathStack.push(null);
		} else {
			parentLabel.setVisibility(View.VISIBLE);

			if (!isFromPathStack) {
				pathStack.push(folder);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Both uiHandler and workerHandler dispatch here. MSG_LOAD_FOLDER,
		// MSG_LOAD_FOLDER_FROM_SONGS and MSG_MAKE_NEW_FOLDER arrive through
		// workerHandler and run on the background thread. The listing cases send their results to
		// uiHandler as MSG_REFRESH_FOLDER, so setFiles runs on the UI thread.
		switch (msg.what) {
		case MSG_LOAD_FOLDER:
			// The listing runs on the worker; only the finished array is passed to uiHandler.
			File[] flist = adapter.listFiles(msg.obj);
			uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REFRESH_FOLDER,
					flist));
			break;
		case MSG_REFRESH_FOLDER:
			// restoreScroll picks the saved position or the top. getListView throws
			// IllegalStateException once the content view is gone, and that case is printed and
			// skipped.
			adapter.setFiles(msg.obj);
			try {
				if (restoreScroll) {
					getListView().setSelectionFromTop(savedPosition, savedTop);
					restoreScroll = false;
				} else
					getListView().setSelection(0);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
			break;
		case MSG_SET_HEAD_VIEW:
			boolean b = ((Boolean) msg.obj).booleanValue();
			if (b) {
				headerLayout.setVisibility(View.VISIBLE);
				firstDivider.setVisibility(View.VISIBLE);
			} else {
				headerLayout.setVisibility(View.GONE);
				firstDivider.setVisibility(View.GONE);
			}
			break;
		case MSG_MAKE_NEW_FOLDER:
			// A slash is added only when the current path doesn't already end in one:
			// "/sdcard/Music" and "Live" give "/sdcard/Music/Live". A name that exists, a null
			// current path or a failed mkdir all report make_folder_err; a dialog closed without
			// creating sends nothing.
			boolean result = false;
			NewPlaylistDialog npd = (NewPlaylistDialog) msg.obj;
			if (npd.isCreated()) {
				String folder_name = npd.getPlaylistName();
				String f = adapter.getCurrentPath();
				if (f != null) {
					if (f.length() > 0
							&& f.charAt(f.length() - 1) != '/')
						f += "/";
					f += folder_name;
					File folder = new File(f);
					if (!folder.exists()) {
						result = folder.mkdir();
					}
				}

				if (result)
					uiHandler.sendMessage(uiHandler.obtainMessage(
							MSG_COPYPASTE_COMPLETED,
							getString(R.string.make_folder_suc)));
				else
					uiHandler.sendMessage(uiHandler.obtainMessage(
							MSG_COPYPASTE_FAILED,
							getString(R.string.make_folder_err)));
			}

			break;
		case MSG_RENAME_FOLDER:
			npd = (NewPlaylistDialog) msg.obj;
			if (npd.isCreated()) {
				String new_name = npd.getPlaylistName();
				// A null, empty or whitespace-only name is refused; otherwise the surrounding
				// spaces are trimmed.
				if (new_name == null || !(new_name.trim().length() > 0)) {
					showToast(getString(R.string.rename_empty_err));
					break;
				}

				new_name = new_name.trim();

				File o = pendingFile;

				String oldPath = o.getAbsolutePath();
				String newPath;

				// For a directory the last occurrence of its name in the path is replaced, so
				// "/music/Old" renamed to "New" gives "/music/New".
				if (o.isDirectory()) {
					int idx = oldPath.lastIndexOf(o.getName());
					String prefix = oldPath.substring(0, idx);
					newPath = prefix + new_name;
				} else {
					// For a file the old extension is kept: renaming "track.flac" to "live" gives
					// ".../live.flac". A name without a dot, or with only a leading one, was offered
					// whole, so it has no extension to keep.
					String old_name = o.getName();
					int dot = old_name.lastIndexOf(".");
					String extension = dot > 0 ? old_name.substring(dot) : "";
					int idx = oldPath.lastIndexOf(old_name);
					String prefix = oldPath.substring(0, idx);
					newPath = prefix + new_name + extension;
				}

				File n = new File(newPath);

				// A directory's new path is created here before RenameTask starts; the spinner
				// can't be closed by touch or back and is passed to the task.
				if (o.isDirectory())
					n.mkdir();

				ProgressDialog dialog = new ProgressDialog(getActivity());
				dialog.setMessage(getString(R.string.apply_change_msg));
				dialog.setTitle(getString(R.string.rename));
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();

				Thread t = new Thread(new RenameTask(this, o, n, dialog));
				t.start();
			}
			break;
		case MSG_COPYPASTE_UPDATE_PROGRESS:
			// arg1 is a percentage; at 100 the dialog closes, the folder is relisted and clipboard
			// is emptied so the next copy-paste press collects anew.
			progressDialog.setProgress(msg.arg1);
			if (msg.arg1 == 100) {
				progressDialog.dismiss();
				refreshCurrentFolder();
				showToast(String.format(getString(R.string.paste_complete)));
				clipboard = null;
			}
			break;
		// Failure only shows the message; completion also relists the current folder, with or
		// without a message.
		case MSG_COPYPASTE_FAILED:
			showToast((String) msg.obj);
			break;
		case MSG_COPYPASTE_COMPLETED:

			if (msg.obj != null)
				showToast((String) msg.obj);
			refreshCurrentFolder();
			break;
		case MSG_LOAD_FOLDER_FROM_SONGS:
			// Filtering needs the service's song folders; with none, the list is left as it was
			// and song_folder_err is shown.
			File f[] = playbackService.getSongFolders();
			if (f != null && f.length > 0) {
				flist = adapter.listMatchingFiles(msg.obj, f);
				uiHandler.sendMessage(uiHandler.obtainMessage(MSG_REFRESH_FOLDER,
						flist));
			} else {
				showToast(getString(R.string.song_folder_err));
			}
			break;
		case MSG_LOAD_FOLDER_BY_RESCAN_FINISHED:
			// -1 means the rescan is still running
			if (msg.arg1 == -1) {
				showToast(getResources().getString(
						R.string.song_folder_rescan_msg));
				// Another PollingThread is started to check the rescan again.
				new PollingThread(this).start();
			} else {
				showToast(getActivity()
						.getResources()
						.getString(R.string.song_folder_rescan_complete));
				// Once the rescan is complete, the filtered mode is set and its top level
				// reloaded.
				setSongFolderMode(false);
				loadFolder(null, false);
			}
			break;
		case MSG_LOAD_FOLDER_BY_RESCAN_START:
			// The dialog is created on the UI thread and given to SongFolderScanTask.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			new SongFolderScanTask(this, dialog).start();
			break;
		}

		return true;
	}

	@Override
	public void onClick(View v) {

		// With songFolderMode true the link goes to the current directory's parent with scroll
		// restore; otherwise it pops pathStack as navigateUp does but without its size check, so
		// pop on an empty stack throws and the catch ignores the press.
		if (v == parentLabel) {
			if (songFolderMode) {
				restoreScroll = true;
				showFolder(adapter.getCurrentDir().getParentFile());
			} else {
				try {
					if (pathStack != null && pathStack.size() >= 0) {

						String current_path = adapter.getCurrentDir() == null ? null
								: adapter.getCurrentDir().getAbsolutePath();

						String old_path = null;
						File f = null;
						Object obj = pathStack.pop();

						if (obj != null)
							old_path = ((File) obj).getAbsolutePath();

						// currentDir 는 pop() 안되있어서 직전 것으로 돌아기려 함
						if (current_path != null
								&& current_path.equals(old_path)) {
							f = (File) pathStack.pop();
						} else
							f = (File) obj;

						restoreScroll = true;
						loadFolder(f, true);
					}
				} catch (Exception e) {
				}
			}
		} else if (v == shuffleButton) {
			// Shuffle is switched on and a query keyed by the current path goes to the host.
			playbackService.enableShuffle();
			MediaQueryBuilder builder = new MediaQueryBuilder();
			builder.exeScreen = EXE_SCREEN_SUPPORTING_ALL_FOLDERS;
			builder.type = TYPE_ALL_FOLDERS;
			builder.sKey = adapter.getCurrentPath();
			host.onQuerySelected(builder.build());
		}
	}

	/**
	 * Returns true when it moved up and false at the top, which is the adapter's root directory
	 * when songFolderMode is true, or a pathStack holding one entry otherwise.
	 */
	public boolean navigateUp() {
		boolean result = false;

		if (songFolderMode) {
			if (adapter.getCurrentDir().getPath()
					.equals(adapter.getRootDir().getPath())) {
				return result;
			} else {
				restoreScroll = true;
				showFolder(adapter.getCurrentDir().getParentFile());
				result = true;
			}
		} else {
			try {
				if (pathStack != null && pathStack.size() > 1) {
					restoreScroll = true;

					String current_path = adapter.getCurrentDir() == null ? null
							: adapter.getCurrentDir().getAbsolutePath();

					String old_path = null;
					File f = null;
					// With [null, A, B] and B shown, B is popped, matches the current path, and A
					// is popped and loaded without being pushed again; a popped folder that
					// differs from the current one is loaded as it is.
					Object obj = pathStack.pop();

					if (obj != null)
						old_path = ((File) obj).getAbsolutePath();

					// currentDir 는 pop() 안되있어서 직전 것으로 돌아기려 함
					if (current_path != null && current_path.equals(old_path)) {
						f = (File) pathStack.pop();
					} else
						f = (File) obj;

					loadFolder(f, true);
					result = true;
				} else if (pathStack != null && pathStack.size() <= 1)
					result = false;
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Shows a short toast through the given fragment.
	 */
	static void toast(FolderFragment fragment, String msg) {
		fragment.showToast(msg);
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rescans the file with MediaRescanner on the application context, passing the dialog along.
	 */
	static void rescanMedia(FolderFragment fragment, File file,
			ProgressDialog dialog) {
		MediaRescanner.scan(fragment.getActivity().getApplicationContext(),
				file, dialog);
	}

	/**
	 * Registers the clicked view for a context menu and opens it at once; onCreateContextMenu then
	 * builds the items from the view's holder.
	 */
	@Override
	public void onItemClick(View view) {
		registerForContextMenu(view);
		getActivity().openContextMenu(view);

	}
}

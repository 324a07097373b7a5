/*
 * Drives the full-screen now-playing screen on top of the PlaybackService singleton, for either a
 * local playlist or a streaming mix as chosen by the service's SourceType. onCreate wires the
 * views and registers a PlayerServiceListener with the service, and much of the later work runs
 * through one Handler. Its message codes schedule progress ticks (10), seeks (11), track refreshes
 * with retries (12, 13), a delayed start action (15), song-list refreshes (16) and artist-info
 * progress (23). The cover pager shows playlist position p at page p+1, and lastPosition,
 * ignoreCallbacks and updatePageIndex keep pager moves made here from being redrawn as outside
 * track changes. The song list, the option pager and the current cover share one screen slot and
 * are swapped with animateIn and animateOut.
 */
package com.belnefen.xtzplayer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.ItemMoveCallback;
import com.belnefen.adapter.PlaylistArrayAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.adapter.StreamingTrackAdapter;
import com.belnefen.api.model.ArtistInfo;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.Track;
import com.belnefen.broadcast.VolumeObserver;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.service.SourceType;
import com.belnefen.tree.ContentQuery;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.DragSortItemView;
import com.belnefen.utils.DragSortListView;
import com.belnefen.utils.MediaUtils;
import com.belnefen.view.AlbumArtViewPager;
import com.belnefen.view.OptionViewPager;
import com.xtz.player.R;

import java.util.ArrayList;

/**
 * Serves as its own Handler callback, as the click listener for most buttons, as the listener for
 * the track seek bar and as the drag-reorder callback for the local song list.
 */
public class PlayerActivity extends
		Activity implements
			Handler.Callback,
			View.OnClickListener,
			SeekBar.OnSeekBarChangeListener,
		ItemMoveCallback {

	/**
	 * Number of playlist entries the cover pager was built for. Page seeks and remove-from-queue
	 * only act when it is above 1, and updateProgress uses the value 1 to resync the play icon of
	 * a single-track playlist.
	 */
	int			pageCount;
	/**
	 * scrolling is set while seekToPage or seekToNextPage runs a smooth pager scroll, and
	 * endScrolling clears it. The shuffle button is ignored while it or pagerBusy is set.
	 */
	boolean		pagerBusy, scrolling;
	/**
	 * Playlist position last drawn on screen. updateProgress and onResume compare it with the
	 * service's position to find a track change that the UI has not drawn yet.
	 */
	long		lastPosition;
	AudioManager		audioManager;
	PlaybackService		playbackService;
	private SourceType	sourceType;

	private CoverArtTask		coverTask;
	private TextView		titleText, subtitleText;
	private SeekBar		seekBar;
	private TextView		elapsedText, durationText, totalText, infoText;
	private ImageView		previousButton, nextButton, playPauseButton;
	private ImageView		endActionButton, shuffleButton, settingButton;
	private ImageView		infoButton, twitterButton;
	ImageView	dctButton, volumeDownButton;
	TextView volumeDbText;
	SeekBar		volumeSeek;
	ProgressDialog	artistDialog;
	private DragSortListView		songList;
	private MenuItem songListItem;

	OptionPagerAdapter optionAdapter;
	AlbumArtViewPager coverPager;
	private OptionViewPager optionPager;

	/**
	 * Buffer reused by every DateUtils.formatElapsedTime call made on the UI thread.
	 */
	private final StringBuilder timeBuilder = new StringBuilder();

	/**
	 * Handler on the creating thread's looper with this activity as its callback. handleMessage
	 * dispatches on the message codes, and onDestroy drops every pending one.
	 */
	Handler	handler = new Handler(this);
	/**
	 * Only the value 0 is handled, by toggleOptionPanel and by onOptionsItemSelected.
	 */
	int		optionState = 0;

	private boolean		locked = false;
	/**
	 * Raised around pager and playlist changes made from this activity, so that updateProgress
	 * does not redraw them as an outside track change.
	 */
	boolean					ignoreCallbacks = false;
	/**
	 * True while the user drags the track seek bar. updateProgress skips its redraw then, so the
	 * preview written by onProgressChanged is not overwritten.
	 */
	private boolean			seeking = false;
	/**
	 * toggleMute sets this before it moves the volume bar from code, and endVolumeSync clears it.
	 */
	boolean volumeSyncing = false;
	/**
	 * Retry counter shared by updatePlayerControls and refreshTrackState. Each waits 100 ms and
	 * retries while the counter is at most 100, which allows up to 101 retries, about ten seconds,
	 * before giving up and resetting it.
	 */
	private int retryCount = 0;
	/**
	 * Tag values for the toggle buttons and the song list. "up" marks a toggle button as off and
	 * "down" as on (see toggleImageState), and "view" and "gone" record whether the song list is
	 * shown.
	 */
	private final String upTag = "up", downTag = "down", viewTag = "view", goneTag = "gone";
	/**
	 * -9 means there is no start action. Otherwise the value comes from the "start_status" intent
	 * extra; message 15 opens the option panel when it is 51 and then resets it to -9.
	 */
	private int startStatus = -9;
	/**
	 * Volume stored by toggleMute when muting and restored on unmute. -9 means nothing is stored,
	 * so unmuting from zero then leaves the volume at 0.
	 */
	int savedVolume = -9;
	boolean updatePageIndex = true;

	/**
	 * Drawable resource ids for the toggle and state icons, taken from the dark or the light set
	 * in onCreate according to BelnefenApplication.currentTheme.
	 */
	int dctOffIcon;
	private int		settingOffIcon,
						dctBgIcon,
						bypassOnIcon, bypassOffIcon,
						dynamicOnIcon, dynamicOffIcon,
						brightOnIcon, brightOffIcon,
						warmOnIcon, warmOffIcon,
						dctOnlyOnIcon, dctOnlyOffIcon,
						launcherIcon, albumBgIcon;
	int soundOnIcon, soundOffIcon;
	private int shareIcon;
	/**
	 * Pager index of the last page seek. It stays -999 until seekToPage or seekToNextPage runs.
	 */
	int pendingPage = -999;

	private Toast toast = null;

	// Observing the entire system settings
	private VolumeObserver settingsObserver;

	/**
	 * Monitor that serializes page seeks and shuffle changes; each of these moves the service
	 * position and the cover pager together.
	 */
	private final Object lock = new Object();

	/**
	 * Static, so code holding the activity can clear the flag that toggleMute raises.
	 */
	static void endVolumeSync(PlayerActivity activity) {
		activity.volumeSyncing = false;
	}

	/**
	 * Makes the next updateTrackInfo call leave the cover pager on its current page.
	 */
	static void beginPageChange(PlayerActivity activity) {
		activity.updatePageIndex = false;
	}

	/**
	 * Clears the flag that a smooth page seek sets, which lets the shuffle button respond again.
	 */
	static void endScrolling(PlayerActivity activity) {
		activity.scrolling = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

		// setTheme has to run before setContentView so the inflated layout uses the transparent
		// action bar style for the current app theme.
		if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
			setTheme(R.style.BelnefenActionBarTransparentDart);
		} else {
			setTheme(R.style.BelnefenActionBarTransparentLight);
		}
		setContentView(R.layout.activity_player);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);

		// The custom title view stands in for the standard action bar title, and a tap on it goes
		// to BackClickListener.
		View titleLayout = LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
		titleLayout.setOnClickListener(new BackClickListener(this));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(titleLayout);

		titleLayout.setSelected(true);
		titleText = (TextView) titleLayout.findViewById(R.id.action_bar_title);
		subtitleText = (TextView) titleLayout.findViewById(R.id.action_bar_subtitle);

		// Without a running service there is nothing to show, so the activity finishes and all but
		// the title fields stay null. onResume checks isRunning, and onStop and onDestroy check
		// for null before use.
		if (!PlaybackService.isRunning()) {
			finish();
		} else {
			playbackService = PlaybackService.getInstance();
			// Registers this activity's PlayerServiceListener with the service in place of any
			// earlier listener.
			attachPlaybackListener();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			View topControls = findViewById(R.id.player_top);

			elapsedText = (TextView) findViewById(R.id.elapsed);
			durationText = (TextView) findViewById(R.id.duration);
			totalText = (TextView) findViewById(R.id.total);
			infoText = (TextView) findViewById(R.id.info);

			endActionButton = (ImageView) findViewById(R.id.end_action);
			shuffleButton = (ImageView) findViewById(R.id.shuffle);

			previousButton = (ImageView) findViewById(R.id.previous);

			nextButton = (ImageView) findViewById(R.id.next);
			nextButton.setOnClickListener(this);
			
			playPauseButton = (ImageView) findViewById(R.id.play_pause);
			playPauseButton.setOnClickListener(this);
			
			seekBar = (SeekBar) findViewById(R.id.seek_bar);
			// Progress runs from 0 to 1000, so updateProgress maps the playback position to
			// thousandths of the track duration.
			seekBar.setMax(1000);
			seekBar.setOnSeekBarChangeListener(this);
			
			// Information
			infoButton = (ImageView) findViewById(R.id.icon_player_information);
			infoButton.setOnClickListener(this);
			
			twitterButton = (ImageView) findViewById(R.id.icon_player_twitter);
			twitterButton.setOnClickListener(this);
			
			settingButton = (ImageView) findViewById(R.id.icon_player_dct_setting);
			settingButton.setOnClickListener(this);
			
			dctButton = (ImageView) findViewById(R.id.player_dct_btn);
			dctButton.setOnClickListener(this);

			volumeDbText = (TextView) findViewById(R.id.player_voldb);
			volumeSeek = (SeekBar) findViewById(R.id.player_volseek);
			// The volume bar uses the music stream's own step range, so the bar progress equals
			// the stream volume index, and the text shows that index.
			volumeSeek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeSeek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			volumeDbText.setText(String.valueOf(volumeSeek.getProgress()));
			volumeSeek.setOnSeekBarChangeListener(new VolumeSeekBarListener(this));
			volumeDownButton = (ImageView) findViewById(R.id.player_voldownbtn);
			volumeDownButton.setOnClickListener(new MuteClickListener(this));

			//theme-dependent icon setup
			if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
				dctOffIcon = R.drawable.icon_player_dct_off_dark;
				settingOffIcon = R.drawable.icon_player_setting_off_dark;
				infoButton.setImageResource(R.drawable.player_info_selector_dark);
				twitterButton.setImageResource(R.drawable.player_twitter_selector_dark);
				soundOnIcon = R.drawable.player_sound_selector_on_dark;
				soundOffIcon = R.drawable.player_sound_selector_dark;
				dctBgIcon = R.drawable.bg_dctest_dark;
				bypassOnIcon = R.drawable.btn_bypass_on_dark;
				bypassOffIcon = R.drawable.btn_bypass_off_dark;
				dynamicOnIcon = R.drawable.dynamic_on_dark;
				dynamicOffIcon = R.drawable.dynamic_off_dark;
				brightOnIcon = R.drawable.bright_on_dark;
				brightOffIcon = R.drawable.bright_off_dark;
				warmOnIcon = R.drawable.warm_on_dark;
				warmOffIcon = R.drawable.warm_off_dark;
				dctOnlyOnIcon = R.drawable.dctonly_on_dark;
				dctOnlyOffIcon = R.drawable.dctonly_off_dark;
				launcherIcon = R.drawable.ic_launcher_dark;
				albumBgIcon = R.drawable.player_albumart_background;
				shareIcon = R.drawable.player_streaming_share_selector_dark;

			} else {
				dctOffIcon = R.drawable.icon_player_dct_off;
				settingOffIcon = R.drawable.icon_player_setting_off;
				infoButton.setImageResource(R.drawable.player_info_selector);
				twitterButton.setImageResource(R.drawable.player_twitter_selector);
				soundOnIcon = R.drawable.player_sound_selector_on;
				soundOffIcon = R.drawable.player_sound_selector;
				dctBgIcon = R.drawable.bg_dctest;
				bypassOnIcon = R.drawable.btn_bypass_on;
				bypassOffIcon = R.drawable.btn_bypass_off;
				dynamicOnIcon = R.drawable.dynamic_on;
				dynamicOffIcon = R.drawable.dynamic_off;
				brightOnIcon = R.drawable.bright_on;
				brightOffIcon = R.drawable.bright_off;
				warmOnIcon = R.drawable.warm_on;
				warmOffIcon = R.drawable.warm_off;
				dctOnlyOnIcon = R.drawable.dctonly_on;
				dctOnlyOffIcon = R.drawable.dctonly_off;
				launcherIcon = R.drawable.ic_launcher;
				albumBgIcon = R.drawable.player_albumart_background;
				shareIcon = R.drawable.player_streaming_share_selector;
			}

			// The mute icon starts out matching the current music volume, and toggleMute keeps it
			// in step afterwards.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
				volumeDownButton.setImageResource(soundOnIcon);
			}
			else {
				volumeDownButton.setImageResource(soundOffIcon);
			}

			// Observes all system settings, including descendants, so that volume changes made
			// elsewhere reach VolumeChangeListener. onDestroy unregisters it.
			settingsObserver = new VolumeObserver(this, new Handler(), new VolumeChangeListener(this));
			getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

			coverPager = (AlbumArtViewPager) findViewById(R.id.cover_view);
			optionPager = (OptionViewPager) findViewById(R.id.option_view);
			
			optionAdapter = new OptionPagerAdapter(this, getApplicationContext());
			optionPager.setAdapter(optionAdapter);
			optionPager.setOnPageChangeListener(new OptionPageListener(this));

			songList = (DragSortListView)findViewById(R.id.songlist_view);
			
			if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
				songList.setBackgroundColor(Color.BLACK);
			} else {
				songList.setBackgroundColor(Color.WHITE);
			}
			
			// The list starts out hidden, and onOptionsItemSelected reads this tag to decide
			// whether to show or hide it.
			songList.setTag(goneTag);

			sourceType = playbackService.getSourceType();
			
			// With the volume bar preference on, the bottom volume row is removed. For
			// non-streaming sources the bottom controls also get a 50-pixel bottom margin, since
			// layout margins are in pixels.
			if(AppPrefs.isVolumeBar(this)){
				View volumeBottom = findViewById(R.id.volume_bottom);
				volumeBottom.setVisibility(View.GONE);
				
				if(sourceType !=SourceType.STREAMING){
					View bottomControls = findViewById(R.id.controls_bottom);
					
					ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) bottomControls.getLayoutParams();
					p.bottomMargin = 50;
					bottomControls.setLayoutParams(p);
				}
				
			}

			// For streaming playback the end-action slot becomes a share button, shuffle is
			// hidden, previous is disabled and greyed out, and the track seek bar gets a
			// TouchBlocker as its touch listener.
			if (sourceType == SourceType.STREAMING) {
				
				
				endActionButton.setImageResource(shareIcon);
				endActionButton.setOnClickListener(this);

				shuffleButton.setVisibility(View.INVISIBLE);
				settingButton.setImageResource(settingOffIcon);
				settingButton.setTag(upTag);
				dctButton.setImageResource(dctOffIcon);
				dctButton.setTag(upTag);

				previousButton.setEnabled(false);
				previousButton.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

				seekBar.setOnTouchListener(new TouchBlocker(this));

				if (startStatus != -9) {
					handler.sendMessageDelayed(handler.obtainMessage(15), 700);
				}

				// The streaming cover adapter is attached only when the pager has no adapter yet.
				if (coverPager.getAdapter() == null) {
					coverPager.setAdapter(new StreamingCoverPagerAdapter(this, getApplicationContext()));
				}

				updateTrackInfo();

				songList.setDragEnabled(false);
				songList.setSelector(android.R.color.transparent);
				songList.setOnItemClickListener(new TrackClickListener(this));

				// Cancels any cover task that is still running before a new one starts for the top
				// controls.
				if (coverTask != null) {
					coverTask.cancel(true);
				}

				coverTask = new CoverArtTask(this, topControls);
				coverTask.execute();

			} else {
				endActionButton.setOnClickListener(this);
				shuffleButton.setOnClickListener(this);
				previousButton.setOnClickListener(this);

				// For local playback, 300 ms is the normal page scroll time. Smooth page seeks
				// raise it to 800 ms for one move and then set it back to 300.
				coverPager.setScrollDurationMs(300);
				coverPager.setPageTransformer(true, new PageTransformer(this));
				coverPager.setBackgroundResource(albumBgIcon);

				songList.setOnItemClickListener(new SongClickListener(this));
				// A long press on a song list row opens the context menu built in
				// onCreateContextMenu.
				registerForContextMenu(songList);

				Intent intent = getIntent();
				if (intent != null) {
					startStatus = intent.getIntExtra("start_status", -9);
				}
				// Polls through message 13 until the service reports that the playlist is loaded.
				updatePlayerControls();
			}
		}
	}
	
	@Override
    public void onAttachedToWindow(){
		// Lets the player show over the lock screen and wake the display. onPause clears the same
		// three flags.
		Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (PlaybackService.isRunning()) {
			// Reattaches the listener that onStop removed, resyncs the play/pause icon, and
			// restarts progress ticks only while playing.
			attachPlaybackListener();

			if (!playbackService.isPlaying()) {
				playPauseButton.setImageResource(R.drawable.player_play_selector);
			} else {
				playPauseButton.setImageResource(R.drawable.player_stop_selector);
				setProgressUpdates(true);
			}

			// If the service moved on while the activity was in the background, the cover pages
			// are rebuilt and message 12 redraws the track display.
			if (lastPosition != playbackService.getPosition()) {

				if (coverPager != null && coverPager.getAdapter() != null) {
					coverPager.getAdapter().notifyDataSetChanged();
				}

				handler.sendEmptyMessage(12);
			}

			// DCT 버튼 상태 변경
			if (playbackService.isDctEnabled()) {
				dctButton.setImageResource(R.drawable.icon_player_dct_on);
				dctButton.setTag(downTag);
			}
			else {
				dctButton.setImageResource(dctOffIcon);
				dctButton.setTag(upTag);
			}

			// Refreshes the option pages after the DCT button state has been updated above.
			if (optionAdapter != null) {
				optionAdapter.notifyDataSetChanged();
			}
		}
	}

    @Override
    protected void onStart() {
            super.onStart();
    }

    @Override
    protected void onStop() {
            super.onStop();
            // Detaches from the service and stops its updates while the activity is hidden;
            // onResume reattaches.
            if (playbackService != null) {
                    playbackService.removeListener();
                    playbackService.stopUpdates();
            }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending ticks, retries and delayed actions so that none of them runs against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);

		coverPager = null;
		optionPager = null;

		if (playbackService != null) {
			playbackService.removeListener();
		}

		if (settingsObserver != null) {
			getContentResolver().unregisterContentObserver(settingsObserver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.player_song_menu, menu);
	    
	    // Keeps the first menu item so that onOptionsItemSelected, refreshTrackState and message
	    // 16 can set its icon to the current album art.
	    songListItem = menu.getItem(0);
		
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the row menu only for DragSortItemView rows whose first child carries a Long song
		// id as its tag. -9999 means no id was found, and the menu is then left empty.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		if (info != null) {
			
			long id = -9999;
			
			View itemView = info.targetView;
			
			if(itemView instanceof DragSortItemView){
				
				View listItem = ((DragSortItemView) itemView).getChildAt(0);
				
				if (listItem != null) {
					id = (Long) listItem.getTag();
				}
			}
			
			// Each item carries the song id in the "intent_key" extra so that
			// onContextItemSelected can look the song up in the service again.
			if(id != -9999){
				Intent intent = new Intent();
				intent.putExtra("intent_key", id);
				
				menu.add(0, Menu.FIRST, 0, R.string.add_to_playlist).setIntent(intent);
				menu.add(0, Menu.FIRST + 1, 0, R.string.remove_from_queue).setIntent(intent);
				menu.add(0, Menu.FIRST + 2, 0, R.string.set_as_ringtone).setIntent(intent);
				menu.add(0, Menu.FIRST + 3, 0, R.string.share_files).setIntent(intent);
			}
			
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Finds the song by the id stored in the item's intent. An unknown id, or a song the
		// service no longer has, does nothing, and the event is always reported as handled.
		Intent intent = item.getIntent();
		long id = intent.getLongExtra("intent_key", -9999);
		
		if(id != -9999){
			SongItem song = playbackService.getSongById(id);
			
			if (song != null) {
				
				switch (item.getItemId()) {

				case Menu.FIRST:
					
					Dialog dialog = new Dialog(this);
					dialog.setContentView(R.layout.playlist_dialog);
					dialog.setTitle(getResources().getString(R.string.playlists));

					// The built MediaQuery is handed to PlaylistPickListener together with the
					// dialog, and the cursor from MediaUtils.buildQuery type 10 feeds
					// PlaylistDialogAdapter.
					MediaQueryBuilder builder = new MediaQueryBuilder();

					builder.exeScreen = 4;

					builder.type = 3;
					builder.keyColumn = MediaStore.Audio.Playlists._ID;
					builder.lKey = song.id;

					MediaQuery mQuery = builder.build();

					ContentQuery cQuery = MediaUtils.buildQuery(10,
							"invalid-x", -9999, "invalid-x");

					Cursor c = getContentResolver().query(cQuery.uri, cQuery.projection,
							cQuery.selection.toString(), cQuery.selectionArgs,
							cQuery.sortOrder);

					ListView playlistsLv = (ListView) dialog.findViewById(R.id.playlist_dialog);
					playlistsLv.setAdapter(new PlaylistDialogAdapter(PlayerActivity.this, c));
					playlistsLv.setOnItemClickListener(new PlaylistPickListener(this, dialog, mQuery));

					dialog.show();
					break;

				case Menu.FIRST + 1:
					
					// Removal is refused when only one entry is left, so this path never empties
					// the queue.
					if (pageCount > 1 ) {
						// This must be checked before the removal, because afterwards the service
						// reports its new current song.
						boolean play = song.equals(playbackService.getCurrentSong());
						playbackService.removeSong(song);
						pageCount = playbackService.getPlaylistSize();
						((PlaylistArrayAdapter) songList.getInputAdapter()).notifyDataSetChanged();
						coverPager.getAdapter().notifyDataSetChanged();
						// When the playing song was removed, the pager jumps to the page of the
						// new current song (position + 1). updatePageIndex is cleared so the
						// updateTrackInfo call below does not move the pager again, and message 16
						// refreshes the list and title 300 ms later.
						if (play) {
							ignoreCallbacks = true;
							
							int position = playbackService.getPositionOf(playbackService.getCurrentSong().id);
							updatePageIndex = false;
							coverPager.setCurrentItem(position + 1);
							// If the service reports that it is still loading, the pages are
							// notified once more after the jump.
							if (PlaybackService.isLoading()) {
								coverPager.getAdapter().notifyDataSetChanged();
							}
							handler.sendEmptyMessageDelayed(16, 300);
							ignoreCallbacks = false;
						}
						updateTrackInfo();
					}
				
					break;
					
				case Menu.FIRST + 2:
					
					boolean success = MediaUtils.setAsRingtone(this, song);
					String msg = null;
					
					if (success) {
						msg = String.format(getString(R.string.ringtone_ok), song.title);
					} else {
						msg = String.format(getString(R.string.ringtone_no), song.title);
					}
					
					showToast(msg);
					break;
					
				case Menu.FIRST + 3:
					
					try {
						final Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						// The shared stream is a file URI built from the song's path.
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + song.path));
						shareIntent.setType("audio/*");
						Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.share_files_msg));
						startActivity(chooser);
						
					} catch (Exception e ) {
						e.printStackTrace();
					}
					
					break;
				}
			}
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sets the animation pair for leaving this screen, mirroring the pair that onCreate sets
		// for entering it.
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		// Stops progress ticks while the activity is not in front; onResume restarts them if
		// playback is running.
		setProgressUpdates(false);
		
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	private void attachPlaybackListener() {
		// The service exposes a single listener through getListener, so any earlier listener is
		// removed before this activity's is added.
		if (playbackService.getListener() != null) {
			playbackService.removeListener();
		}

		playbackService.addListener(new PlayerServiceListener(this));
	}

	private void hideSongList() {
		animateOut(songList, true);
		songList.setTag(goneTag);
		songListItem.setIcon(R.drawable.icon_song_list);
	}

	private void hideCurrentCover() {
		// Pages are found by a tag equal to their pager index, and only a visible cover is
		// animated away.
		View cover = coverPager.findViewWithTag(new Integer(coverPager.getCurrentItem()));
		if (cover != null && cover.getVisibility() == View.VISIBLE) {
			animateOut(cover, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean val = true;

		if (!locked) {
			if (item.getItemId() == R.id.player_song_list) {

				// The tag, rather than the visibility, records whether the list is shown.
				if (songList.getTag().toString().equals(viewTag)) {
					hideSongList();
				} else {

					// A streaming list needs a current mix and at least one track. A local list
					// needs a non-empty song list, and its adapter reports drag moves back through
					// onItemMoved.
					if (sourceType == SourceType.STREAMING && playbackService.getCurrentMix() != null) {
						ArrayList<Track> streams = playbackService.getStreamingTracks();

						if (streams != null && streams.size() > 0) {
							StreamingTrackAdapter streamAdapter = new StreamingTrackAdapter(PlayerActivity.this,streams);
							songList.setAdapter(streamAdapter);
						} else {
							showToast(getString(R.string.no_playlist));
						}
					} else if (sourceType == SourceType.LOCAL) {
						
						// demo queries (types 16 and 17) cannot show a song list
						if (playbackService.getCurrentQuery() != null && (playbackService.getCurrentQuery().getType() == 16 || playbackService.getCurrentQuery().getType() == 17)) {
							showToast(getString(R.string.not_support_demo));
							return val;
						}
						
						ArrayList<SongItem> songs = playbackService.getSongList();

						if (songs != null && songs.size() > 0) {
							PlaylistArrayAdapter adapter = new PlaylistArrayAdapter(PlayerActivity.this, songs);
							adapter.setMoveListener(this);
							songList.setAdapter(adapter);
							scrollSongListToCurrent();
						} else {
							showToast(getString(R.string.no_playlist));
							return val;
						}

						// The menu item icon becomes the current song's album art, or the launcher
						// icon when no art loads.
						SongItem song = playbackService.getCurrentSong();
						Drawable albumArt = MediaUtils.loadAlbumArt(getApplicationContext(),
								song.albumId);

						if (albumArt == null) {
							item.setIcon(launcherIcon);
						} else {
							item.setIcon(albumArt);
						}
					}

					// The list is shown only when an adapter with items is set. If the option
					// panel is open in state 0, it is closed first by selecting option page 0 and
					// toggling, and then the cover slides away.
					if (songList.getAdapter() != null && !songList.getAdapter().isEmpty()) {
						if (optionPager.getVisibility() == View.VISIBLE) {

							switch (optionState) {
							case 0:
								optionPager.setCurrentItem(0);
								toggleOptionPanel();
								break;

							default:
								break;
							}
						}

						hideCurrentCover();
						animateIn(songList, true);
						songList.setTag(viewTag);
					}
				}

			} else {
				// Any item other than the song list toggle, such as home, finishes the activity.
				// The super call follows only while the activity is unlocked.
				finish();
			}
			
			val = super.onOptionsItemSelected(item);
		}

		return val;
	}

	static void toggleMute(PlayerActivity activity) {
		// Mutes by storing the current volume and moving the bar to 0, and unmutes by moving it
		// back to the stored volume; the bar's listener then applies the change. Example: at
		// volume 9 the first call stores 9 and sets the bar to 0, and the second call sets the bar
		// to 9 and resets savedVolume to -9.
		int volume = activity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		if (volume != 0) {
			activity.volumeDownButton.setImageResource(activity.soundOffIcon);
			activity.savedVolume = volume;
			volume = 0;
		} else if (volume == 0 && activity.savedVolume != -9) {
			activity.volumeDownButton.setImageResource(activity.soundOnIcon);
			volume = activity.savedVolume;
			activity.savedVolume = -9;
		}

		activity.volumeSyncing = true;
		activity.volumeSeek.setProgress(volume);
	}

	private void updatePlayerControls() {
		// Until isLoaded is true, the method reschedules itself through message 13 every 100 ms,
		// up to 101 times. Once the playlist is loaded it sets the icons from the service,
		// schedules the start action and calls refreshTrackState.
		if (playbackService.isLoaded()) {
			endActionButton.setEnabled(true);
			shuffleButton.setEnabled(true);
			previousButton.setEnabled(true);

			endActionButton.setImageResource(playbackService.getEndActionIcon(true,
					false));
			shuffleButton.setImageResource(PlaybackService.getShuffleIcon(true, false));

			settingButton.setImageResource(settingOffIcon);
			settingButton.setTag(upTag);

			dctButton.setImageResource(dctOffIcon);
			dctButton.setTag(upTag);
			
			if (startStatus != -9) {
				handler.sendMessageDelayed(handler.obtainMessage(15), 700);
			}
			
			refreshTrackState();


		} else {
			// Once the retries are used up, it falls through and resets the counter without
			// touching the controls.
			if (retryCount <= 100) {
				handler.removeMessages(13);
				handler.sendMessageDelayed(handler.obtainMessage(13), 100);
				retryCount++;
				return;
			}
		}

		retryCount = 0;
	}

	private void refreshTrackState() {

		// Needs a playlist; until one exists it retries through message 12 in the same way
		// updatePlayerControls does.
		if (playbackService.hasPlaylist()) {

			// For streaming, the visible track adapter is refilled from the service's track list.
			// For local playback, the cover adapter and page listener are created only on the
			// first call, after pageCount is set to the current playlist size.
			if (sourceType == SourceType.STREAMING && coverPager != null) {
				StreamingTrackAdapter streamAdapter = (StreamingTrackAdapter) songList.getInputAdapter();
				ArrayList<Track> streamList = playbackService.getStreamingTracks();

				if (streamAdapter != null && streamList != null) {
					streamAdapter.clear();
					for (Track t : streamList) {
						streamAdapter.insert(t, streamAdapter.getCount());
					}

					streamAdapter.notifyDataSetChanged();
				}

				coverPager.getAdapter().notifyDataSetChanged();
				
			} else if (coverPager.getAdapter() == null) {
				pageCount = playbackService.getPlaylistSize();
				coverPager.setAdapter(new CoverPagerAdapter(this, getApplicationContext()));
				coverPager.setOnPageChangeListener(new PlayerPageChangeListener(this));
			}

			updateTrackInfo();
			retryCount = 0;

			// For a visible local list, the rows are invalidated, the list scrolls to the current
			// song and the menu icon shows its album art.
			if (sourceType != SourceType.STREAMING && songList.getVisibility() == View.VISIBLE) {
				PlaylistArrayAdapter adpt = (PlaylistArrayAdapter) songList.getInputAdapter();
				if (adpt != null) {
					adpt.notifyDataSetInvalidated();
				}
				
				scrollSongListToCurrent();
				
				SongItem song = playbackService.getCurrentSong();
				Drawable albumArt = MediaUtils.loadAlbumArt(getApplicationContext(), song.albumId);

				if (albumArt == null) {
					songListItem.setIcon(launcherIcon);
				} else {
					songListItem.setIcon(albumArt);
				}
			}

			// Resets the bar and both time labels to zero for the new track until the next
			// progress tick.
			seekBar.setProgress(0);

			String formatTime = DateUtils.formatElapsedTime(timeBuilder, 0);
			elapsedText.setText(formatTime);
			durationText.setText(formatTime);

		} else {
			if (retryCount <= 100) {
				handler.removeMessages(12);
				handler.sendMessageDelayed(handler.obtainMessage(12), 100);
				retryCount++;
				return;
			}

			retryCount = 0;
		}
	}
	
	private void scrollSongListToCurrent() {
		// Selects the row before getListPosition, never going below 0. A value of 3 selects row 2,
		// while 0 and 1 both select row 0.
		int position = playbackService.getListPosition();
		
		if((position - 1) < 0) {
			songList.setSelection(0);
		} else {
			songList.setSelection(position - 1);
		}
	}

	private void updateTrackInfo() {
		// Streaming info shows format and detail without a track count. Local info adds "index /
		// size" and the extra field, and moves the pager to page position + 1 unless
		// updatePageIndex was cleared.
		NowPlayingInfo info;

		if (sourceType == SourceType.STREAMING) {
			info = playbackService.getStreamingInfo();
			totalText.setVisibility(View.INVISIBLE);
			StringBuilder sb = new StringBuilder(info.format);

			if (info.detail != null) {
				sb.append(" / " + info.detail);
			}

			infoText.setText(sb.toString());

		} else {
			info = playbackService.getNowPlayingInfo();
			totalText.setText(playbackService.getCurrentIndex() + " / " + playbackService.getPlaylistSize());

			if (updatePageIndex) {
				coverPager.setCurrentItem((int) playbackService.getPosition() + 1);
			} else {
				updatePageIndex = true;
			}

			StringBuilder sb = new StringBuilder(info.format);

			if (info.detail != null) {
				sb.append(" / " + info.detail);
			}

			if (info.extra != null) {
				sb.append(" / " + info.extra);
			}

			infoText.setText(sb.toString());
		}

		// The subtitle joins artist and album with "-".
		setTitleText(info.title, info.artist + "-" + info.album);

		// Recording the drawn position stops updateProgress from calling this method again until
		// the service moves to another track.
		lastPosition = playbackService.getPosition();

		if (playbackService.isStopped()) {
			playPauseButton.setImageResource(R.drawable.player_play_selector);
		}
	}

	private void setTitleText(String title, String subtitle) {
		titleText.setText(title);
		subtitleText.setText(subtitle);
	}

	private void updateProgress() {
		// Runs one progress tick. It redraws the track info on a position change, otherwise sets
		// the bar and the labels, and in every case schedules the next tick.
		long curPosition = playbackService.getPlaybackPosition();
		long duration = getTrackDurationSec();

		if (!seeking && duration != 0) {

			// A position change not made from this activity redraws the track info and zeroes the
			// bar and labels for the new track.
			if (lastPosition != playbackService.getPosition() && !ignoreCallbacks) {
				updateTrackInfo();
				seekBar.setProgress(0);
				
				String formatTime = DateUtils.formatElapsedTime(timeBuilder, 0);
				elapsedText.setText(formatTime);
				durationText.setText(formatTime);
				
			} else {
				String curPosText = null;

				// Position 0 counts as the start of the track: the bar and label show zero, and
				// for a single-track playlist the play/pause icon is resynced with the service
				// state.
				if (curPosition == 0) {
					seekBar.setProgress(0);
					curPosText = DateUtils.formatElapsedTime(timeBuilder, 0);

					if (pageCount == 1) {
						if (playbackService.isPaused() || playbackService.isStopped()) {
							playPauseButton.setImageResource(R.drawable.player_play_selector);
						} else {
							playPauseButton.setImageResource(R.drawable.player_stop_selector);
						}
					}

				} else {
					// Example: position 90000 with duration 180000 gives a bar value of 500 and a
					// position label of 1:30.
					seekBar.setProgress((int) ((curPosition * 1000) / duration));
					curPosText = DateUtils.formatElapsedTime(timeBuilder, curPosition / 1000);
				}

				// elapsedText shows the remaining time and durationText the current position;
				// onProgressChanged fills them the same way.
				String durText = DateUtils.formatElapsedTime(timeBuilder, (duration - curPosition) / 1000);
				elapsedText.setText(durText);
				durationText.setText(curPosText);
			}
		}

		// Aims the next tick just after the next whole second. At position 12340 the delay is 1050
		// - 340 = 710 ms, so the tick lands near 13050. Removing message 10 first keeps only one
		// tick pending.
		long next = 1050 - (curPosition % 1000);
		handler.removeMessages(10);
		handler.sendEmptyMessageDelayed(10, next);
	}

	public final void setProgressUpdates(boolean enabled) {
		if (handler != null) {
			if (enabled) {
				// Message 10 runs updateProgress at once, and each run schedules the next one.
				handler.sendEmptyMessage(10);

			} else {
				handler.removeMessages(10);
			}
		}
	}

	private long getTrackDurationSec() {
		// The result is in the same unit as getPlaybackPosition: updateProgress divides both by
		// 1000 to get the seconds that DateUtils.formatElapsedTime takes.
		return playbackService.getDurationUs() / 1000L;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			
		case 21:
			playPauseButton.setImageResource(R.drawable.player_stop_selector);
			break;
			
		case 20:
			playPauseButton.setImageResource(R.drawable.player_play_selector);
			break;
			
		case 12:
			refreshTrackState();
			break;

		case 13:
			updatePlayerControls();
			break;

		case 10:
			updateProgress();
			break;
			
		case 17:
			volumeDbText.setVisibility(View.INVISIBLE);
			break;

		case 11:
			// Seeks to arg1 and redraws at once instead of waiting for the next tick.
			playbackService.seekTo(msg.arg1);
			updateProgress();
			break;

		case 16:
			
			// After a queue change, refreshes the song list rows and scroll position, the menu
			// icon and the title, which is taken straight from the current song item.
			ListAdapter adpt = songList.getInputAdapter();
			if (adpt != null) {
				((PlaylistArrayAdapter) adpt).notifyDataSetInvalidated();
				scrollSongListToCurrent();
			}

			SongItem song = playbackService.getCurrentSong();
			Drawable albumArt = MediaUtils.loadAlbumArt(getApplicationContext(), song.albumId);

			if (albumArt == null) {
				songListItem.setIcon(launcherIcon);
			} else {
				songListItem.setIcon(albumArt);
			}

			setTitleText(song.title, song.artist + "-" + song.album);
			break;

		case 15:
			// 51 is the start status that opens the option panel. The value is cleared afterwards
			// in every case, so the action runs once.
			if (startStatus == 51) {
				toggleOptionPanel();
			}

			startStatus = -9;
			break;

		case 23:
			// arg1 is the loading percentage. At 100 the dialog closes, and when arg2 is -1 the
			// no-info toast is shown first.
			artistDialog.setProgress(msg.arg1);
			
			if (msg.arg1 == 100) {
				if (msg.arg2 == -1) {
					showToast(getString(R.string.artist_info_null));
				}
				
				artistDialog.dismiss();
			}

			break;
		}

		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		long duration = getTrackDurationSec();

		// Only user drags on the track bar update the labels; the service is not told anything
		// until onStopTrackingTouch.
		if (seekBar == this.seekBar && fromUser) {
			// The progress counts thousandths of the duration, and the extra division by 1000
			// turns the result into seconds. Example: duration 200000 at progress 500 gives 500 *
			// 200000 / 1000000 = 100 s, leaving 200 - 100 = 100 s.
			long position = (progress * duration) / 1000000;
			String curPosText = DateUtils.formatElapsedTime(timeBuilder, position);
			String durText = DateUtils.formatElapsedTime(timeBuilder, duration / 1000 - position);

			elapsedText.setText(durText);
			durationText.setText(curPosText);

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// When a drag that began on this bar ends, sends the raw bar value (0 to 1000) to the
		// service, then restarts progress ticks only if playback is running.
		if (seekBar == this.seekBar && seeking) {
			playbackService.seekTo(seekBar.getProgress());
			setProgressUpdates(playbackService.isPlaying());
		}

		seeking = false;
	}

	/**
	 * Moves the service to the previous track without scrolling the pager, because smoothScroll
	 * false skips setCurrentItem.
	 */
	static void pageBack(PlayerActivity activity, int index) {
		activity.seekToPage(index, false);
	}

	private void seekToPage(int index, boolean smoothScroll) {

		try {
			synchronized(lock) {
				if (pageCount > 1) {
					// ignoreCallbacks and the updated lastPosition keep updateProgress from
					// redrawing a move made here.
					ignoreCallbacks = true;
					playbackService.playPrevious();
					lastPosition = playbackService.getPosition();

					if (smoothScroll) {
						scrolling = true;
						coverPager.setScrollDurationMs(800);

						if (lastPosition == pageCount - 1 && index == 0) {
							coverPager.setCurrentItem(pageCount);

						} else {
							coverPager.setCurrentItem(index);
						}

						coverPager.setScrollDurationMs(300);
					}

					// Cleared so the next updateTrackInfo does not move the pager again, and
					// pendingPage records the target page.
					updatePageIndex = false;
					pendingPage = index;
					ignoreCallbacks = false;

				} else {
					playbackService.resetPageSeek();
				}
			}

		} catch (Exception ignore) {
		}
	}

	/**
	 * Moves the service to the next track without scrolling the pager, because smoothScroll false
	 * skips setCurrentItem.
	 */
	static void pageForward(PlayerActivity activity, int index) {
		activity.seekToNextPage(index, false);
	}

	/**
	 * Steps forward one track and, with smoothScroll, animates the pager to index. Example with
	 * pageCount 5 from position 4: onClick passes 4 + 2 = 6 = pageCount + 1, and playNext lands on
	 * 0, so the pager goes to page 1, the page of position 0.
	 */
	private void seekToNextPage(int index, boolean smoothScroll) {
		try {
			synchronized(lock) {
				if (pageCount > 1) {
					ignoreCallbacks = true;
					playbackService.playNext();
					lastPosition = playbackService.getPosition();

					if (smoothScroll) {
						scrolling = true;
						coverPager.setScrollDurationMs(800);

						if (lastPosition == 0 && index == pageCount + 1) {
							coverPager.setCurrentItem(1);

						} else {
							coverPager.setCurrentItem(index);
						}

						coverPager.setScrollDurationMs(300);
					}

					// Cleared so the next updateTrackInfo does not move the pager again, and
					// pendingPage records the target page.
					updatePageIndex = false;
					pendingPage = index;
					ignoreCallbacks = false;

				} else {
					playbackService.playPrevious();
				}
			}

		} catch (Exception ignore) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v == previousButton) {
			// After four seconds of playback, previous restarts the current track; before that it
			// goes to the previous track.
			if ((playbackService.getPlaybackPosition() / 1000L) >= 4) {
				playbackService.seekTo(0);

			} else {
				if (!pagerBusy) {
					// The previous song sits at page (position - 1) + 1, so the current position
					// is passed as the index.
					seekToPage((int) playbackService.getPosition(), true);
				}
			}
		} else if (v == nextButton) {
			if (!pagerBusy) {
				// Streaming moves ahead through the service without a page seek. For local
				// playback the next song's page is (position + 1) + 1.
				if (sourceType == SourceType.STREAMING) {
					playbackService.playNext();
				} else {
					seekToNextPage((int) playbackService.getPosition() + 2, true);
				}
			}
		} else if (v == playPauseButton) {
			// Picks the action from the service state, and a stopped service with no playlist
			// shows a toast.
			if (playbackService.isPlaying()) {
				playbackService.pause();

			} else if (playbackService.isPaused()) {
				playbackService.resume();

			} else if (playbackService.isStopped() && playbackService.hasPlaylist()) {
				playbackService.play();

			} else {
				showToast(getString(R.string.no_playlist));
			}

		} else if (v == endActionButton) {
			// Streaming shares a plain-text message built from the mix name, the mix URL and a
			// store link for this package.
			if (sourceType == SourceType.STREAMING) {
				Mix mix = playbackService.getCurrentMix();

				if (mix != null) {
					String msg = String.format(getString(R.string.streaming_share_message), mix.getName(),
							mix.getUrl(), "http://play.google.com/store/apps/details?id=" + getPackageName());
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, msg);
					intent.setType("text/plain");
					startActivity(intent);
				}

			} else {
				// For local playback, the end-action icon the service returns with first argument
				// false is shown; updatePlayerControls passes true instead.
				endActionButton.setImageResource(playbackService.getEndActionIcon(
						false, false));
			}
		} else if (v == shuffleButton) {
			// Ignored during a pager move, and the icon changes only when the service accepts the
			// new shuffle state.
			if (!pagerBusy && !scrolling) {
				int icon = PlaybackService.getShuffleIcon(false, false);

				if (toggleShuffle(icon)) {
					shuffleButton.setImageResource(icon);
				}
			}
		} else if (v == infoButton) {
			Intent infoIntent = new Intent(getApplicationContext(), InformationActivity.class);
			startActivity(infoIntent);
		}
		else if (v == twitterButton) {
			startActivity(new Intent(getApplicationContext(), TwitterActivity.class));
		} else {
			if (v == settingButton) {
				toggleOptionPanel();

			} else if (v == dctButton) {
				// The button tag holds the on/off state. The toggle returns true when it switched
				// to on, and that result goes to the service and to the toast.
				boolean isOn = toggleImageState(dctButton, dctOffIcon, R.drawable.icon_player_dct_on);
				playbackService.setDctEnabled(isOn);
				
				showToast(isOn?getString(R.string.dsp_on):getString(R.string.dsp_off));
				
				if (optionAdapter != null) {
					optionAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hides the song list first because both panels use the same slot. In state 0 the setting
	 * button toggles, and the option pager slides in over the cover or slides out. Exceptions are
	 * swallowed.
	 */
	synchronized void toggleOptionPanel() {
		try {
			if (songList != null && songList.getVisibility() == View.VISIBLE) {
				hideSongList();
			}

			switch (optionState) {
			case 0:
				if (toggleImageState(settingButton, settingOffIcon, R.drawable.icon_player_setting_on)) {
					hideCurrentCover();
					animateIn(optionPager, false);
				} else {
					animateOut(optionPager, false);
				}

				break;
			}

		} catch (Exception ignore) {
		}
	}
	
	/**
	 * icon is the shuffle icon for the new state, and icon_shuffle_on turns shuffle on. Paging is
	 * disabled and ignoreCallbacks raised while the service reorders. On success the pager jumps
	 * without animation to the current song's page, and lastPosition becomes index - 1, the
	 * current position, so updateProgress sees no change. Returns the service's result.
	 */
	private boolean toggleShuffle(int icon) {
		boolean shuffleState = true;
		synchronized(lock) {
			ignoreCallbacks = true;
			coverPager.setPagingEnabled(false);
			
			if (icon == R.drawable.icon_shuffle_on) {
				shuffleState = playbackService.setShuffle(true);
				
			} else {
				shuffleState = playbackService.setShuffle(false);
			}
			
			if (shuffleState) {
				int index = (int) playbackService.getPosition() + 1;
				coverPager.setCurrentItem(index, false);
				coverPager.getAdapter().notifyDataSetChanged();
				totalText.setText(playbackService.getCurrentIndex() + " / " + playbackService.getPlaylistSize());
	
				NowPlayingInfo info = playbackService.getNowPlayingInfo();
				StringBuilder sb = new StringBuilder(info.format);
	
				if (info.detail != null) {
					sb.append(" / " + info.detail);
				}
	
				if (info.extra != null) {
					sb.append(" / " + info.extra);
				}
	
				infoText.setText(sb.toString());
				lastPosition = (index - 1);
			}
			
			coverPager.setPagingEnabled(true);
			ignoreCallbacks = false;
		}
		
		return shuffleState;
	}

	/**
	 * Slides the view by the cover pager's height, upward when fromTop and downward otherwise,
	 * over 500 ms. The view is marked GONE right after the animation starts, so its layout and
	 * getVisibility change at once.
	 */
	public final void animateOut(View target, boolean fromTop) {
		int height = coverPager.getHeight();
		TranslateAnimation hide = new TranslateAnimation(0f, 0f, 0f, (fromTop ? -height : height));

		hide.setDuration(500L);
		hide.setFillAfter(false);
		hide.setInterpolator(new AnticipateOvershootInterpolator(0.6f));
		target.startAnimation(hide);
		target.setVisibility(View.GONE);
	}

	/**
	 * Mirrors animateOut: the view starts one pager height away and slides into place over 700 ms,
	 * and is made VISIBLE at once.
	 */
	public final void animateIn(View target, boolean fromTop) {
		int height = coverPager.getHeight();
		TranslateAnimation show = new TranslateAnimation(0f, 0f, (fromTop ? -height : height), 0f);

		show.setDuration(700L);
		show.setFillAfter(false);
		show.setInterpolator(new AnticipateOvershootInterpolator(0.6f));
		target.startAnimation(show);
		target.setVisibility(View.VISIBLE);
	}

	/**
	 * The same toggle with the fixed DCT-on icon.
	 */
	static boolean toggleDctIcon(ImageView button, int imgOff) {
		return toggleImageState(button, imgOff, R.drawable.icon_player_dct_on);
	}

	/**
	 * Flips the button by its tag. "up" (off) becomes "down" with imgOn and returns true, and any
	 * other tag becomes "up" with imgOff and returns false. A tag must be set before the first
	 * call.
	 */
	static boolean toggleImageState(ImageView button, int imgOff, int imgOn) {
		boolean isOn = false;
		String tag = button.getTag().toString();

		if (tag.equals("up")) {
			button.setImageResource(imgOn);
			button.setTag("down");
			isOn = true;
		} else {
			button.setImageResource(imgOff);
			button.setTag("up");
		}

		return isOn;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}
	
	@Override
	public final void onItemMoved(int from, int to) {
		ignoreCallbacks = true;
		
		playbackService.moveItem(from, to);
		((PlaylistArrayAdapter) songList.getInputAdapter()).notifyDataSetChanged();
		coverPager.getAdapter().notifyDataSetChanged();
		ignoreCallbacks = false;
		
		updateTrackInfo();
	}

	/**
	 * Static, so code holding the activity can show a message through the single shared toast.
	 */
	static void notifyUser(PlayerActivity activity, String message) {
		activity.showToast(message);
	}
	
	/**
	 * Cancels the previous toast so that quick successive messages replace each other instead of
	 * queueing.
	 */
	void showToast(String message) {
		if(toast != null) {
			toast.cancel();
		}
		
		toast = Toast.makeText(PlayerActivity.this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	// Shows cached artist info directly, otherwise loads it in the background with a progress dialog
	static void showArtistInfo(PlayerActivity activity, Track track) {
		// Cached info opens a dialog at once. Otherwise the ArtistInfoTask thread starts, a 0–100
		// progress dialog driven by message 23 is shown, and cancelling that dialog goes to
		// ThreadCancelListener with the thread.
		ArtistInfo artistInfo = activity.playbackService.getArtistInfo(track.getId());

		if (artistInfo != null) {
			Dialog dialog = new Dialog(activity);
			dialog.setContentView(R.layout.streaming_artist_info);
			dialog.setTitle(track.getPerformer().toUpperCase());
			((TextView) dialog.findViewById(R.id.artist_info)).setText(Html.fromHtml(artistInfo.description));
			((ImageView) dialog.findViewById(R.id.avatar)).setImageBitmap(artistInfo.avatar);
			dialog.show();
		} else {
			Thread thread = new Thread(new ArtistInfoTask(activity, track));
			thread.start();

			activity.artistDialog = new ProgressDialog(activity);
			activity.artistDialog.setTitle(activity.getString(R.string.artist_info_title));
			activity.artistDialog.setMessage(activity.getString(R.string.loading));
			activity.artistDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			activity.artistDialog.setProgress(0);
			activity.artistDialog.setMax(100);
			activity.artistDialog.setOnCancelListener(new ThreadCancelListener(activity, thread));
			activity.artistDialog.show();
		}
	}

}

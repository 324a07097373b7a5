/*
 * Runs playback for two sources, chosen by sourceType. The local PlaylistQueue has its songs
 * opened by startTrack on AudioDecoder, and a streaming mix has tracks that worker tasks fetch and
 * hand to applyTrack. Every open first stops the old decoder run and then works inside the
 * decoder's monitor. Callers off the decoder thread then wait up to three seconds on
 * playbackSemaphore for the start. State changes go out as integer codes to the single
 * PlaybackListener and refresh the notification, lock screen and widgets. Settings are read from
 * preferences in onCreate, most are saved as they change, and library names and folder lists are
 * rebuilt when the media change.
 */
package com.belnefen.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.belnefen.api.model.ArtistInfo;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.Track;
import com.belnefen.broadcast.HeadsetReceiver;
import com.belnefen.library.AudioDecoder;
import com.belnefen.library.AudioProcessor;
import com.belnefen.library.PeqTables;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.PlaylistQueue;
import com.belnefen.model.SongItem;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.tree.TreeNode;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.MediaUtils;
import com.belnefen.widget.PlayerWidget;
import com.belnefen.widget.PlayerWidgetSmall;
import com.belnefen.xtzplayer.PlayerActivity;
import com.xtz.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Plays the local queue through AudioDecoder, keeps the DSP settings, and drives the notification,
 * the lock-screen controls and the media buttons. One instance per process, reachable through
 * getInstance while it lives.
 */
public class PlaybackService extends Service {

	/**
	 * End actions at the end of a track: stop after the last one, repeat the queue, repeat the track.
	 * AppPrefs stores the mode; its default is REPEAT_ALL.
	 */
	static final int REPEAT_OFF = 50;
	static final int REPEAT_ALL = 51;
	static final int REPEAT_ONE = 52;

	/**
	 * getDspValue reads the key at the bank's index, so only banks 0 to 2 are valid and any other
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] bankKeys = {
			AppPrefs.PREF_EARPHONE, AppPrefs.PREF_TUNE, AppPrefs.PREF_HEADPHONE
	};

	/**
	 * The equalizer: on/off, the preset (1..3 user, 4..11 fixed, -1 custom) and the preamp plus ten
	 * band gains in dB, as the EQ screen shows them.
	 */
	private static boolean eqEnabled = false;
	private static int eqPreset = -1;
	/**
	 * Static, so the bands outlive one service instance. loadEqualizer replaces the array with the
	 * saved one, and applyEqualizer copies a preset into it in place.
	 */
	private static float[] eqBands = new float[11];

	/**
	 * The decoder releases one permit when its AudioTrack has started or when it failed.
	 */
	public static Semaphore playbackSemaphore = new Semaphore(0);

	/**
	 * MediaButtonObserver reclaims the media buttons at most this many times until the next
	 * playback start resets its count.
	 */
	static int maxChecks = 3;

	/**
	 * Published last in onCreate and cleared first in onDestroy, so getInstance returns null while
	 * setup or teardown is under way.
	 */
	private static PlaybackService instance = null;
	private static boolean shuffleOn = false;
	/**
	 * Volatile because it is set by whichever thread opens a track and cleared in the start and
	 * error callbacks, while screens read it through isLoading and isLoaded.
	 */
	private static volatile boolean loading = false;
	/**
	 * Static and true only between addMediaControls and removeMediaControls. Each use of
	 * remoteControlClient is guarded by it, since the client stays null until the first
	 * registration.
	 */
	private static boolean registrationEnabled = false;

	/**
	 * Picks the branch that play, skip, onTrackCompleted, hasPlaylist and getNowPlayingInfo take.
	 * startTrack sets LOCAL and playMix sets STREAMING.
	 */
	SourceType sourceType = SourceType.LOCAL;
	Mix currentMix = null;
	/**
	 * The smart id of the mix list browsed last; the next mix is picked from it.
	 */
	String mixTag = null;
	/**
	 * The streaming track playing now, and the mix's played tracks as PlaylistLoadTask lists them
	 * (the current one first).
	 */
	Track currentTrack = null;
	ArrayList streamingTracks = new ArrayList();
	/**
	 * Keyed by track id. cacheArtistInfo replaces any earlier entry for the same track, and
	 * nothing removes entries.
	 */
	private final Map<Long, ArtistInfo> artistInfos = new HashMap<>();

	/**
	 * Both handlers run on the main looper, so toasts and artwork starters posted from decoder or
	 * worker threads run on the UI thread.
	 */
	Handler uiHandler;
	/**
	 * Messages from the rescan sources and worker threads (see ServiceMessageHandler).
	 */
	Handler handler;
	/**
	 * Every folder that holds music, and those inside the folders picked in the settings.
	 */
	File[] musicFolders = new File[0];
	File[] musicFoldersRescan = new File[0];
	private volatile boolean folderScanDone = false;
	/**
	 * Set by onMediaChanged so the next finished scan announces MEDIA_CHANGED; a scan started by
	 * rescanSongFolders alone stays silent.
	 */
	private boolean mediaChanged = false;
	private MediaStoreObserver mediaStoreObserver = null;
	private MediaMountReceiver mediaMountReceiver = null;
	/**
	 * One watcher per music folder while the automatic rescan runs; watchFolders rebuilds the list
	 * and stopRescan empties it.
	 */
	private final ArrayList<MediaFileObserver> fileObservers = new ArrayList<>();
	PlaybackListener playbackListener = null;
	NotificationTask notificationTask = null;
	MetadataUpdateTask metadataTask = null;
	MediaSession mediaSession = null;
	RemoteControlClient remoteControlClient = null;
	ComponentName mediaButtonReceiver;
	/**
	 * Seconds left on the sleep timer, counted down once a second by SleepTimerTask on sleepTimer.
	 */
	int sleepRemaining = 0;
	Timer sleepTimer = null;
	private int sleepIndex = 0;

	private AudioDecoder decoder;
	private PlaylistQueue queue;
	/**
	 * Holds a position sought while no decoder is active, which the next startTrack applies once
	 * the source is open.
	 */
	private SeekState seekState;
	private AudioManager audioManager;
	private HeadsetReceiver headsetReceiver;
	private MediaButtonObserver mediaButtonObserver;

	/**
	 * One of the REPEAT_ constants; onTrackCompleted acts on it, and getEndActionIcon cycles and
	 * saves it.
	 */
	private int repeatMode;
	private boolean dspEnabled;
	private int dspBank;
	private int pregain;

	/**
	 * Filled from the media store by loadLibraryNames and only added to, so an artist whose songs
	 * are gone keeps its entry until the service is created again.
	 */
	private final Map<Long, String> artistNames = new HashMap<>();
	private final Map<Long, String[]> albumInfo = new HashMap<>();

	public static PlaybackService getInstance() {
		return instance;
	}

	public static boolean isRunning() {
		return instance != null;
	}

	/**
	 * PlaylistQueue reads this to know whether its position indexes order or items.
	 */
	public static boolean isShuffleOn() {
		return shuffleOn;
	}

	/**
	 * True from the moment a track is opened until its decoder has started or failed.
	 */
	public static boolean isLoading() {
		return loading;
	}

	static boolean isRegistrationEnabled() {
		return registrationEnabled;
	}

	/**
	 * With current false, returns the icon of the state a tap would switch to, without switching.
	 */
	public static int getShuffleIcon(boolean current, boolean widget) {
		// Example: shuffle on with current true gives the selected icon, and shuffle off with
		// current false gives it too, because false asks for the state a tap would turn on.
		if (current == shuffleOn) {
			return widget ? R.drawable.widget_btn_shuffle_selected : R.drawable.icon_shuffle_on;
		}
		return widget ? R.drawable.widget_btn_shuffle : R.drawable.icon_shuffle_off;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler(Looper.getMainLooper());
		handler = new Handler(Looper.getMainLooper(), new ServiceMessageHandler(this));
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		queue = new PlaylistQueue(this);
		// Starts with the default query, so queue.query is set even when no saved item is loaded
		// below.
		queue.query = new MediaQueryBuilder().build();
		seekState = new SeekState(this);

		// Read before the saved queue loads below, so the queue sees the saved shuffle state.
		shuffleOn = AppPrefs.isShuffle(this);
		repeatMode = AppPrefs.getRepeat(this);
		dspEnabled = AppPrefs.isDspEnabled(this);
		dspBank = AppPrefs.getMode(this);
		pregain = AppPrefs.getGain(this);
		loadEqualizer();

		// The processor singleton gets the saved DSP state before anything plays: PEQ on or off,
		// the bank with its stored mode, and the pregain as a linear factor.
		decoder = new AudioDecoder(this);
		AudioProcessor processor = AudioProcessor.getInstance();
		processor.setPeqEnabled(dspEnabled);
		processor.setPeqMode(dspBank, getDspValue(dspBank));
		processor.setPreGain(toLinear(pregain));

		loadLibraryNames();

		// The queue that played last is loaded again, ready to play from its saved song.
		MediaQuery item = AppPrefs.getPlaybackItem(this);
		if (item != null) {
			queue.loadQuery(item);
		}

		// HeadsetReceiver is both the media-button target for the audio manager and the runtime
		// receiver for the plug, noisy, Bluetooth headset and button intents registered below.
		mediaButtonReceiver = new ComponentName(this, HeadsetReceiver.class);
		headsetReceiver = new HeadsetReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		registerReceiver(headsetReceiver, filter);
		mediaButtonObserver = new MediaButtonObserver(this, this);
		if (AppPrefs.isDefaultMediaController(this)) {
			addMediaControls();
		}
		// The folder lists are always rebuilt at start; only the watchers of startRescan depend on
		// the rescan setting.
		rescanSongFolders();
		if (AppPrefs.isRescan(this)) {
			startRescan();
		}

		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent. The action then stays null and no branch
		// matches, because the last branch also tests the intent.
		String action = intent != null ? intent.getAction() : null;
		if ("com.belnefen.xtzplayer.ACTION_LAUNCH_PLAYERACTIVITY".equals(action)) {
			Intent player = new Intent(this, PlayerActivity.class);
			player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(player);
		} else if ("com.belnefen.xtzplayer.PREVIOUS_NOTIFICATION".equals(action)) {
			playPrevious();
		} else if ("com.belnefen.xtzplayer.TOGGLE_PLAYBACK_NOTIFICATION".equals(action)) {
			// One notification button does three things: pause while playing, resume while paused,
			// otherwise start the current song from stopped.
			if (isPlaying()) {
				pause();
			} else if (isPaused()) {
				resume();
			} else {
				play();
			}
		} else if ("com.belnefen.xtzplayer.NEXT_NOTIFICATION".equals(action)) {
			playNext();
		} else if ("com.belnefen.xtzplayer.CLOSE_NOTIFICATION".equals(action)) {
			// Closing stops the decoder outright rather than pausing, sends code 2, cancels a
			// notification build still running and drops the foreground state.
			decoder.stop();
			notifyListener(2);
			if (notificationTask != null) {
				notificationTask.cancel(true);
			}
			// The session and the lock screen report the stop as they report a pause.
			if (mediaSession != null) {
				mediaSession.setPlaybackState(new PlaybackState.Builder(mediaSession.getController().getPlaybackState())
						.setState(PlaybackState.STATE_STOPPED, 0L, 0.0F).build());
			}
			if (registrationEnabled) {
				remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			}
			stopForeground(true);
			updateWidgets();
		} else if (intent != null && intent.getBooleanExtra("com.belnefen.xtzplayer.START_SERVICE", false)) {
			// A widget button found no service and started it. The last queue is loaded (onCreate),
			// so the widget now performs the press itself.
			sendBroadcast(new Intent(action).setPackage(getPackageName()));
		}
		// Has the system recreate the service after it is killed, which is why a null intent is
		// handled above.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding; other components reach the running service through getInstance.
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		cancelSleepTimer();
		// The stop comes before the release so the decoder's run can return and give up the
		// monitor taken next.
		decoder.stop();
		// Releasing also frees the AudioProcessor singleton, once the stopped run has returned.
		synchronized (decoder) {
			decoder.releaseResources();
		}
		unregisterReceiver(headsetReceiver);
		mediaButtonObserver.unregister();
		stopRescan();
		// Drops queued messages, such as a finished scan, so none reach ServiceMessageHandler
		// after teardown.
		handler.removeCallbacksAndMessages(null);
		removeMediaControls();
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		stopForeground(true);
		super.onDestroy();
	}

	// PLAYING A QUERY

	/**
	 * Replaces the queue with the query's songs and plays from the song its lExtraArg marks (the
	 * first one otherwise).
	 */
	public void playQuery(MediaQuery query) {
		// loadQuery returns the number of songs loaded; with zero, nothing is started.
		if (queue.loadQuery(query) > 0) {
			// A position sought while stopped belongs to the old song, so it is dropped before the
			// new one opens.
			seekState.reset();
			startTrack(false);
		}
	}

	/**
	 * Opens the current queue song and starts it, then saves the queue's query marked with that song
	 * for a cold start and tells the main screen (UPDATE_SONG). On the decoder thread (track
	 * completion) the old run still holds the decoder's monitor, so it is neither stopped nor
	 * waited for.
	 */
	private boolean startTrack(boolean fromDecoder) {
		SongItem song = queue.getCurrent();
		if (song == null) {
			return false;
		}
		sourceType = SourceType.LOCAL;
		// loading goes up before the stop so isLoaded reads false for the whole switch.
		loading = true;
		if (!fromDecoder) {
			decoder.stop();
		}
		// run() is synchronized, so this waits until a stopped run has returned.
		synchronized (decoder) {
			if (decoder.openSource(song.path) != 0) {
				loading = false;
				uiHandler.post(new WrongSongToast(this));
				notifyListener(2);
				return false;
			}
			if (seekState.dirty) {
				// The position is per mille: a 240,000,000 us track with position 500 seeks to
				// 120,000,000 us, the two-minute mark.
				decoder.seekTo(decoder.getDurationUs() * seekState.position / 1000);
			}
			seekState.reset();
			// Permits left by an earlier start or failure are drained so the wait below only ends
			// on this start.
			playbackSemaphore.drainPermits();
			decoder.start();
		}
		if (!fromDecoder) {
			try {
				// Waits at most three seconds and ignores both the outcome and any interrupt, so a
				// slow start still goes on and UPDATE_SONG is sent either way.
				playbackSemaphore.tryAcquire(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		// The saved query carries the song id in lExtraArg, which loadQuery uses on the next cold
		// start to pick the starting song.
		AppPrefs.saveItem(this, queue.query.withLExtraArg(song.id));
		sendBroadcastAction("com.belnefen.xtzplayer.UPDATE_SONG");
		return true;
	}

	// DECODER CALLBACKS

	public void onPlaybackStarted() {
		loading = false;
		// A fresh start lets MediaButtonObserver reclaim the buttons up to maxChecks times again.
		mediaButtonObserver.resetCount();
		notifyListener(1);
		updateControls();
	}

	/**
	 * Called on the decoder thread at the end of a track. False stops playback.
	 */
	public boolean onTrackCompleted() {
		// Returning false ends this decoder run; the fetch runs on its own thread so this callback
		// returns at once.
		if (sourceType == SourceType.STREAMING) {
			// The next track is fetched; at the end of the mix SongFetchTask sends message 16.
			new Thread(new SongFetchTask(this)).start();
			return false;
		}
		int size = queue.size();
		// With REPEAT_OFF the last slot stops playback: size 5 at position 4 ends here, while
		// position 3 goes on to 4. An empty queue always stops.
		if (size == 0 || (repeatMode == REPEAT_OFF && queue.position == size - 1)) {
			notifyListener(2);
			updateControls();
			return false;
		}
		notifyListener(4);
		// REPEAT_ONE keeps the position, so the same song reopens; otherwise the slot wraps, and
		// size 5 at position 4 becomes 0.
		if (repeatMode != REPEAT_ONE) {
			queue.position = (queue.position + 1) % size;
		}
		// Its result becomes this callback's, so a failed open also ends playback.
		boolean started = startTrack(true);
		notifyListener(5);
		return started;
	}

	public void onPlaybackError() {
		loading = false;
		uiHandler.post(new WrongSongToast(this));
		notifyListener(2);
		updateControls();
	}

	// TRANSPORT

	public boolean isPlaying() {
		return decoder.isPlaying();
	}

	public boolean isPaused() {
		// A stopped decoder is never reported as paused, whatever its paused flag says.
		return decoder.isActive() && decoder.isPaused();
	}

	public boolean isStopped() {
		return !decoder.isActive();
	}

	public boolean isActive() {
		return decoder.isActive();
	}

	public boolean isLoaded() {
		return !loading;
	}

	public boolean hasPlaylist() {
		// A stream counts as a playlist once a track has been applied, even if its open failed.
		if (sourceType == SourceType.STREAMING) {
			return currentTrack != null;
		}
		return queue.size() > 0;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void pause() {
		// Only a playing decoder pauses; in other states no code is sent and the controls are left
		// alone.
		if (decoder.isPlaying()) {
			decoder.pause();
			notifyListener(2);
			updateControls();
		}
	}

	public void resume() {
		if (isPaused()) {
			decoder.resume();
			notifyListener(1);
			updateControls();
		}
	}

	/**
	 * Starts the current queue song from the stopped state, at a position sought while stopped.
	 */
	public void play() {
		if (sourceType == SourceType.STREAMING) {
			// A stream has no queue position to restart, so play fetches the next track instead.
			playNext();
			return;
		}
		startTrack(false);
	}

	/**
	 * Next in play order; the last song wraps to the first.
	 */
	public boolean playNext() {
		return skip(1);
	}

	/**
	 * Previous in play order; the first song wraps to the last.
	 */
	public boolean playPrevious() {
		return skip(-1);
	}

	private boolean skip(int step) {
		// A stream has no previous track; next fetches the following one.
		if (sourceType == SourceType.STREAMING) {
			if (step > 0 && currentMix != null) {
				new Thread(new SongFetchTask(this)).start();
			}
			// A backward step returns false; a forward one returns true even when no mix is loaded
			// and nothing is fetched.
			return step > 0;
		}
		int size = queue.size();
		if (size == 0) {
			return false;
		}
		// Adding size keeps the sum non-negative: position 0 of 5 stepping back gives (0+5-1)%5 =
		// 4, and position 4 stepping forward gives 0.
		queue.position = (queue.position + size + step) % size;
		// A seek stored while stopped was meant for the old song.
		seekState.reset();
		// The player shows the track it moved to (code 1 follows once it plays).
		notifyListener(5);
		return startTrack(false);
	}

	public void resetPageSeek() {
		seekState.reset();
	}

	/**
	 * Takes per-mille of the duration, as the player's 0..1000 bar gives it. Without an active
	 * decoder the position is kept for the next play.
	 */
	public void seekTo(int permille) {
		if (decoder.isActive()) {
			// The duration is a long, so the per-mille product is computed in long arithmetic and
			// long tracks do not overflow.
			decoder.seekTo(decoder.getDurationUs() * permille / 1000);
		} else {
			seekState.position = permille;
			seekState.dirty = true;
		}
	}

	/**
	 * In milliseconds; 0 while no source is open.
	 */
	public long getPlaybackPosition() {
		try {
			// Decoder microseconds become milliseconds; negative values clamp to 0 and a thrown
			// exception also reads as 0.
			return Math.max(0L, decoder.getCurrentTimeUs() / 1000L);
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * In microseconds: PlayerActivity divides it by 1000 and treats the result as milliseconds.
	 */
	public long getDurationUs() {
		return decoder.getDurationUs();
	}

	/**
	 * With current false the end action advances (all, one, off) and is saved first.
	 */
	public int getEndActionIcon(boolean current, boolean widget) {
		if (!current) {
			// Cycles ALL to ONE to OFF to ALL; any other stored value restarts the cycle at ALL.
			repeatMode = repeatMode == REPEAT_ALL ? REPEAT_ONE : repeatMode == REPEAT_ONE ? REPEAT_OFF : REPEAT_ALL;
			AppPrefs.setRepeat(this, repeatMode);
		}
		if (repeatMode == REPEAT_ONE) {
			return widget ? R.drawable.widget_btn_repeat_one : R.drawable.icon_repeat_one;
		}
		if (repeatMode == REPEAT_OFF) {
			return widget ? R.drawable.widget_btn_repeat_off : R.drawable.icon_repeat_off;
		}
		return widget ? R.drawable.widget_btn_repeat_all : R.drawable.icon_repeat_all;
	}

	/**
	 * Reshuffles or restores the play order; the current song stays current.
	 */
	public boolean setShuffle(boolean on) {
		// The current song is captured before the order changes, then found again in the new
		// order.
		SongItem song = queue.getCurrent();
		shuffleOn = on;
		AppPrefs.setShuffle(this, on);
		if (song != null) {
			if (on) {
				// Turning shuffle off leaves the order array as it was; the position becomes an
				// items index because getPositionOf now sees shuffle off.
				queue.shuffle();
			}
			queue.position = getPositionOf(song.id);
		}
		return true;
	}

	public void enableShuffle() {
		setShuffle(true);
	}

	// QUEUE

	public SongItem getCurrentSong() {
		return queue.getCurrent();
	}

	public boolean hasCurrentTrack() {
		return queue.getCurrent() != null;
	}

	public int getPlaylistSize() {
		return queue.size();
	}

	/**
	 * Play-order index of the current song.
	 */
	public int getPosition() {
		return queue.position;
	}

	public int getCurrentIndex() {
		// 1-based for display: play-order position 0 shows as 1.
		return queue.position + 1;
	}

	/**
	 * 1-based row of the current song in the song list, which is in items order.
	 */
	public int getListPosition() {
		SongItem song = queue.getCurrent();
		return song == null ? 0 : queue.indexOfId(song.id) + 1;
	}

	public SongItem getSongAt(int position) {
		return queue.getItemAt(position);
	}

	public SongItem getSongById(long id) {
		for (SongItem song : getSongList()) {
			if (song.id == id) {
				return song;
			}
		}
		return null;
	}

	/**
	 * Play-order index of a song, without selecting it.
	 */
	public int getPositionOf(long id) {
		// With shuffle on, the items index is looked up in the order array: order {2, 0, 1} and
		// the song at item 0 gives play position 1. With shuffle off the items index is the
		// position.
		int index = queue.indexOfId(id);
		if (shuffleOn) {
			for (int i = 0; i < queue.order.length; i++) {
				if (queue.order[i] == index) {
					return i;
				}
			}
		}
		return index;
	}

	/**
	 * Selects the song, starts it and returns its play-order index.
	 */
	public int playSong(long id) {
		// selectId moves the position to the song, and any stored seek is dropped before it
		// starts.
		queue.selectId(id);
		seekState.reset();
		startTrack(false);
		return queue.position;
	}

	/**
	 * When the playing song goes, the one that takes its place starts.
	 */
	public void removeSong(SongItem song) {
		int index = queue.indexOfId(song.id);
		// Both indexes are taken before the removal shifts them.
		int slot = getPositionOf(song.id);
		queue.items.remove(index);
		int[] order = new int[queue.order.length - 1];
		for (int i = 0, j = 0; i < queue.order.length; i++) {
			if (queue.order[i] != index) {
				// Entries pointing past the removed item shift down one: with four items and order
				// {3, 1, 0, 2}, removing item 1 gives {2, 0, 1}.
				order[j++] = queue.order[i] > index ? queue.order[i] - 1 : queue.order[i];
			}
		}
		queue.order = order;
		// A removed slot before the current one pulls the position back so it keeps the same song.
		// Removing the current slot leaves the position on the next song, wrapping to 0 when the
		// last slot went, and restarts only if the decoder is active.
		if (slot < queue.position) {
			queue.position--;
		} else if (slot == queue.position) {
			queue.position = queue.position % queue.size();
			if (decoder.isActive()) {
				startTrack(false);
			}
		}
	}

	/**
	 * Moves a song in items order; the play order keeps pointing at the same songs.
	 */
	@SuppressWarnings("unchecked")
	public void moveItem(int from, int to) {
		SongItem current = queue.getCurrent();
		// Example: moving 1 to 3 in five items puts that song at 3 and shifts items 2 and 3 down
		// to 1 and 2; the loop rewrites the order entries the same way.
		queue.items.add(to, queue.items.remove(from));
		for (int i = 0; i < queue.order.length; i++) {
			int item = queue.order[i];
			if (item == from) {
				queue.order[i] = to;
			} else if (from < to && item > from && item <= to) {
				queue.order[i] = item - 1;
			} else if (to < from && item >= to && item < from) {
				queue.order[i] = item + 1;
			}
		}
		// With shuffle on, the remapped order still points at the current song, so only the
		// unshuffled position, an items index, is recomputed.
		if (!shuffleOn && current != null) {
			queue.position = queue.indexOfId(current.id);
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<SongItem> getSongList() {
		return queue.items;
	}

	public PlaylistQueue getQueue() {
		return queue;
	}

	/**
	 * Loads the queue's query again in the sort order now set; the current song stays current.
	 */
	public void reorder(PlaylistQueue playlistQueue) {
		// Works on the queue passed in, not necessarily this service's own; the current song id
		// goes along in lExtraArg so loadQuery selects it again.
		SongItem song = playlistQueue.getCurrent();
		if (playlistQueue.query != null && song != null) {
			playlistQueue.loadQuery(playlistQueue.query.withLExtraArg(song.id));
		}
	}

	public MediaQuery getCurrentQuery() {
		return queue.query;
	}

	public Mix getCurrentMix() {
		return currentMix;
	}

	public void setSmartId(String smartId) {
		mixTag = smartId;
	}

	// STREAMING

	/**
	 * Switches to streaming and starts the mix on a worker thread (SongUpdateTask), which sends
	 * UPDATE_SONG when done.
	 */
	public void playMix(Mix mix) {
		sourceType = SourceType.STREAMING;
		decoder.stop();
		// The decoder stops on the calling thread, while the mix itself starts on the worker.
		new Thread(new SongUpdateTask(this, mix)).start();
	}

	/**
	 * Called on NextMixLoader's worker thread with the next mix, which starts there.
	 */
	void applyMix(Mix mix) {
		// Runs the task inline on the caller's thread instead of starting another one.
		new SongUpdateTask(this, mix).run();
	}

	/**
	 * Called on a worker thread with a track that has a url: plays it, reports it and reloads the
	 * played tracks.
	 */
	void applyTrack(Track track) {
		// Set before the open, so the list highlight and hasPlaylist follow the new track even
		// when opening fails.
		currentTrack = track;
		loading = true;
		// Stopped first, then opened under the decoder's monitor, the same order startTrack uses;
		// no semaphore wait follows here.
		decoder.stop();
		synchronized (decoder) {
			if (decoder.openSource(track.getUrl()) != 0) {
				loading = false;
				uiHandler.post(new WrongSongToast(this));
				notifyListener(2);
				return;
			}
			seekState.reset();
			decoder.start();
		}
		new Thread(new PlayReportTask(this)).start();
		// Reloads the played list for the current mix, so currentMix must be set before a track is
		// applied.
		new PlaylistLoadTask(this, currentMix.getId()).execute();
	}

	public Track getCurrentTrack() {
		return currentTrack;
	}

	public ArrayList<Track> getStreamingTracks() {
		return streamingTracks;
	}

	/**
	 * Never null, so the player can show it while the first track is still loading.
	 */
	public NowPlayingInfo getStreamingInfo() {
		NowPlayingInfo info = new NowPlayingInfo();
		// Read once into a local, so a track swapped by a worker midway cannot mix fields from two
		// tracks.
		Track track = currentTrack;
		if (track != null) {
			info.title = track.getName();
			info.artist = track.getPerformer();
			info.album = track.getReleaseName();
		}
		return describeFormat(info);
	}

	public ArtistInfo getArtistInfo(long trackId) {
		return artistInfos.get(trackId);
	}

	/**
	 * Keyed by track id, replacing any earlier entry for that track.
	 */
	public void cacheArtistInfo(long trackId, String summary, Bitmap avatar, String imageUrl) {
		ArtistInfo info = new ArtistInfo();
		info.description = summary;
		info.avatar = avatar;
		artistInfos.put(trackId, info);
	}

	public void addToQueue(MediaQuery query) {
		// An empty queue has no current song to append after: the query becomes the queue.
		if (queue.size() == 0) {
			queue.loadQuery(query);
		} else {
			queue.appendQuery(query);
		}
	}

	// FOLDERS AND RESCAN

	public boolean isFolderScanDone() {
		return folderScanDone;
	}

	/**
	 * The folders the folder list shows: those inside the picked music folders, or all while none
	 * is picked.
	 */
	public File[] getSongFolders() {
		return musicFoldersRescan;
	}

	/**
	 * Lists the music folders again on a worker thread; message 11 marks the scan done.
	 */
	public void rescanSongFolders() {
		// The flag stays false until the worker's message 11 reaches onFoldersScanned.
		folderScanDone = false;
		new Thread(new ArtworkRefresher(this)).start();
	}

	void reloadArtworkCaches() {
		MediaUtils.evictCaches();
	}

	void onFoldersScanned() {
		folderScanDone = true;
		// Watchers are rebuilt only while the automatic rescan runs, so they follow the new folder
		// list.
		if (mediaStoreObserver != null) {
			watchFolders();
		}
		// A rescan the media caused is announced, so the folder list reloads.
		if (mediaChanged) {
			mediaChanged = false;
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.belnefen.xtzplayer.MEDIA_CHANGED"));
		}
	}

	void onMediaChanged() {
		mediaChanged = true;
		// The names reload synchronously and the folders follow on the worker; the flag makes that
		// scan announce itself when done.
		loadLibraryNames();
		rescanSongFolders();
	}

	/**
	 * The automatic rescan: media store changes, deletes in the music folders and storage mounts
	 * post message 14.
	 */
	public void startRescan() {
		// Watchers start on the folders known now; onFoldersScanned rebuilds them after each later
		// scan while this runs.
		mediaStoreObserver = new MediaStoreObserver(this, this);
		mediaMountReceiver = new MediaMountReceiver(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addDataScheme("file");
		registerReceiver(mediaMountReceiver, filter);
		watchFolders();
	}

	public void stopRescan() {
		// The observer field doubles as the running flag, so stopRescan without a prior
		// startRescan does nothing and the mount receiver is unregistered only when it was
		// registered.
		if (mediaStoreObserver != null) {
			mediaStoreObserver.unregister();
			mediaStoreObserver = null;
			unregisterReceiver(mediaMountReceiver);
			for (MediaFileObserver observer : fileObservers) {
				observer.stopWatching();
			}
			fileObservers.clear();
		}
	}

	private void watchFolders() {
		// Old watchers stop first so no folder is watched twice.
		for (MediaFileObserver observer : fileObservers) {
			observer.stopWatching();
		}
		fileObservers.clear();
		for (File folder : musicFolders) {
			MediaFileObserver observer = new MediaFileObserver(this, folder.getPath());
			observer.startWatching();
			fileObservers.add(observer);
		}
	}

	/**
	 * Hangs every music folder under root through the folders that lead to it from external
	 * storage. A node's title is its path, its name the folder's own name.
	 */
	public TreeNode buildFolderTree(TreeNode root) {
		String base = Environment.getExternalStorageDirectory().getPath();
		for (File folder : musicFolders) {
			String path = folder.getPath();
			// Folders under external storage hang from their path below it, and others get a chain
			// from the filesystem root. With base /sdcard, /sdcard/Music/Rock makes Music and Rock
			// titled /sdcard/Music and /sdcard/Music/Rock, while /mnt/usb makes mnt and usb titled
			// /mnt and /mnt/usb.
			String start = path.startsWith(base + File.separator) ? base : "";
			TreeNode node = root;
			for (String name : path.substring(start.length() + 1).split(File.separator)) {
				start = start + File.separator + name;
				node = childNode(node, name, start);
			}
		}
		return root;
	}

	private static TreeNode childNode(TreeNode parent, String name, String path) {
		// Children match on full path, so a folder already placed by an earlier music folder is
		// reused rather than added twice.
		for (TreeNode child : parent.children) {
			if (child.title.equals(path)) {
				return child;
			}
		}
		TreeNode child = new TreeNode(name);
		child.title = path;
		child.parent = parent;
		child.depth = parent.depth + 1;
		parent.children.add(child);
		return child;
	}

	/**
	 * Keeps the picked music folders and lists the song folders again.
	 */
	public void saveFolderPaths(ArrayList<String> paths) {
		AppPrefs.setFolderPaths(this, paths);
		rescanSongFolders();
	}

	// LIBRARY NAMES

	public Map<Long, String> getArtistNames() {
		return artistNames;
	}

	/**
	 * Album id to {artist, album}, the column order of the album lists.
	 */
	public Map<Long, String[]> getAlbumInfo() {
		return albumInfo;
	}

	/**
	 * Only artists and albums that have music are kept, so the library lists skip the rest.
	 */
	private void loadLibraryNames() {
		// The selection keeps rows flagged as music whose file path is non-empty. SQLite's length
		// gives 0 for an empty path and NULL for a missing one, and both fail the test.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "artist_id", "artist", "album_id", "album" },
				MediaStore.Audio.Media.IS_MUSIC + " AND length(_data)", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Entries are only put, never removed; an album seen in several rows keeps the
				// artist of the last row read.
				artistNames.put(cursor.getLong(0), cursor.getString(1));
				albumInfo.put(cursor.getLong(2), new String[] { cursor.getString(1), cursor.getString(3) });
			}
			cursor.close();
		}
	}

	// NOW PLAYING AND LISTENER

	/**
	 * format is the codec from the decoder's mime type, detail the source rate and extra the rate
	 * the engine downsamples to, when it does.
	 */
	public NowPlayingInfo getNowPlayingInfo() {
		if (sourceType == SourceType.STREAMING) {
			// A stream with no track yet reports null here, unlike getStreamingInfo.
			return currentTrack == null ? null : getStreamingInfo();
		}
		SongItem song = queue.getCurrent();
		if (song == null) {
			return null;
		}
		NowPlayingInfo info = new NowPlayingInfo();
		info.title = song.title;
		info.artist = song.artist;
		info.album = song.album;
		return describeFormat(info);
	}

	private NowPlayingInfo describeFormat(NowPlayingInfo info) {
		String mime = decoder.getMimeType();
		// The codec is the mime subtype upper-cased, so audio/flac gives FLAC. A mime without a
		// slash is used whole, since indexOf returns -1.
		info.format = mime == null ? "" : mime.substring(mime.indexOf('/') + 1).toUpperCase(Locale.US);
		// No rate is shown until the decoder knows one, and the downsampled rate only when the
		// engine's pre-SRC is on.
		if (decoder.getSampleRate() > 0) {
			info.detail = toKHz(decoder.getSampleRate());
			AudioProcessor processor = AudioProcessor.getInstance();
			if (processor.isPreSrcEnabled()) {
				info.extra = toKHz(processor.getDownsampledRate());
			}
		}
		return info;
	}

	private static String toKHz(float rate) {
		// Example: 44100 gives 44.1kHz and 96000 gives 96.0kHz.
		return String.format(Locale.US, "%.1fkHz", rate / 1000f);
	}

	public void addListener(PlaybackListener listener) {
		// Only one listener is held; adding another replaces it.
		playbackListener = listener;
	}

	public PlaybackListener getListener() {
		return playbackListener;
	}

	public void removeListener() {
		playbackListener = null;
	}

	/**
	 * The player pulls its progress itself; the service pushes its screen nothing but the
	 * listener's codes, which removeListener already stops.
	 */
	public void stopUpdates() {
	}

	private void notifyListener(int code) {
		// Copied to a local so a listener removed between the check and the call is never
		// dereferenced as null.
		PlaybackListener listener = playbackListener;
		if (listener != null) {
			listener.onStateChanged(code);
		}
	}

	// DSP

	public boolean isDctEnabled() {
		return dspEnabled;
	}

	public void setDctEnabled(boolean enabled) {
		dspEnabled = enabled;
		AppPrefs.setDspEnabled(this, enabled);
		AudioProcessor.getInstance().setPeqEnabled(enabled);
	}

	public int getDspBank() {
		return dspBank;
	}

	public int getDspValue(int bank) {
		return AppPrefs.getIntPref(this, bankKeys[bank]);
	}

	/**
	 * Makes the bank active with this mode.
	 */
	public void setDspValue(int bank, int value) {
		dspBank = bank;
		// The bank is saved as the active one and its mode stored with it before the processor
		// switches.
		AppPrefs.setMode(this, bank);
		AppPrefs.setProfileValue(this, bank, value);
		AudioProcessor.getInstance().setPeqMode(bank, value);
	}

	/**
	 * Index into AppPrefs.gainValues.
	 */
	public int getPregain() {
		return pregain;
	}

	public void setPregain(int index) {
		pregain = index;
		AppPrefs.setGain(this, index);
		AudioProcessor.getInstance().setPreGain(toLinear(index));
		PlaybackListener listener = playbackListener;
		// The listener gets the index, not the linear factor.
		if (listener != null) {
			listener.onPregainChanged((float) index);
		}
	}

	private static float toLinear(int index) {
		// 10^(dB/20) turns a gainValues entry into an amplitude factor: an entry of -6 gives about
		// 0.501, and 0 gives 1.
		return (float) Math.pow(10.0, Double.parseDouble(AppPrefs.gainValues[index]) / 20.0);
	}

	// EQUALIZER

	/**
	 * Reads the saved equalizer and the user curves 1..3 the EQ screen saved (belnefen_eq_preN).
	 */
	private void loadEqualizer() {
		eqEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("belnefen_eq_enabled", false);
		eqPreset = PreferenceManager.getDefaultSharedPreferences(this).getInt("belnefen_eq_preset", -1);
		float[] bands = AppPrefs.getFloatArray(this, "belnefen_eq_bands");
		// A missing saved array falls back to eleven zeros, a flat curve.
		eqBands = bands != null ? bands : new float[11];
		for (int n = 1; n <= 3; n++) {
			float[] curve = AppPrefs.getFloatArray(this, "belnefen_eq_pre" + n);
			if (curve != null) {
				// Saved user curves overwrite the preset tables in place, so applyEqualizer later
				// copies them like the fixed presets.
				System.arraycopy(curve, 0, PeqTables.getCurve(n), 0, curve.length);
			}
		}
	}

	public static void saveEqSettings() {
		// Static but writes through instance, so it works only while a service exists; commit
		// writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("belnefen_eq_enabled", eqEnabled)
				.putInt("belnefen_eq_preset", eqPreset).commit();
		AppPrefs.saveFloatArray(instance, "belnefen_eq_bands", eqBands);
	}

	public boolean isEqualizerEnabled() {
		return eqEnabled;
	}

	public void toggleEqualizer() {
		eqEnabled = !eqEnabled;
		saveEqSettings();
	}

	public int getCurrentPreset() {
		return eqPreset;
	}

	public void setCurrentPreset(int preset) {
		eqPreset = preset;
	}

	/**
	 * The bands no longer follow a preset.
	 */
	public void clearPreset() {
		eqPreset = -1;
	}

	public float[] getBandValues() {
		return eqBands;
	}

	/**
	 * A band moved on the screen; kept while the equalizer is on, so switching it off (which
	 * flattens the bars) keeps the curve.
	 */
	public void updateBandGains(int band, float gain) {
		if (eqEnabled) {
			// Moves made while the equalizer is off are ignored and leave the stored curve as it
			// was.
			eqBands[band] = gain;
		}
	}

	/**
	 * The bands take the selected preset's curve.
	 */
	public static void applyEqualizer() {
		// The custom value -1 and 0 copy nothing, leaving the bands as set by hand; the copy
		// length is eqBands.length, eleven for the default array.
		if (eqPreset > 0) {
			System.arraycopy(PeqTables.getCurve(eqPreset), 0, eqBands, 0, eqBands.length);
		}
	}

	// SLEEP TIMER

	/**
	 * Pauses after the given seconds; index is the dialog's choice, shown again when it reopens.
	 */
	public void setSleepTimer(int seconds, int index) {
		// Any running timer is cancelled first, so only one counts down.
		cancelSleepTimer();
		sleepRemaining = seconds;
		sleepIndex = index;
		sleepTimer = new Timer();
		// The first tick comes after one second, then one every second.
		sleepTimer.scheduleAtFixedRate(new SleepTimerTask(this), 1000, 1000);
	}

	public void cancelSleepTimer() {
		if (sleepTimer != null) {
			// cancel ends the timer thread once any running task returns; purge drops the
			// cancelled task from its queue.
			sleepTimer.cancel();
			sleepTimer.purge();
		}
		clearSleepTimerState();
		onSleepTimerStopped();
	}

	/**
	 * 0 while no timer runs.
	 */
	public int getSleepTimerIndex() {
		return sleepIndex;
	}

	void clearSleepTimerState() {
		sleepRemaining = 0;
		sleepIndex = 0;
	}

	void onSleepTimerStopped() {
		sleepTimer = null;
	}

	// NOTIFICATION, LOCK SCREEN AND MEDIA BUTTONS

	/**
	 * Rebuilds the notification and the lock-screen metadata for the current song.
	 */
	private void updateControls() {
		SongItem song = queue.getCurrent();
		// Both starters are posted to the main thread with the song read here, which is null for
		// an empty queue.
		uiHandler.post(new ArtworkTaskStarter(this, song));
		if (registrationEnabled) {
			// The lock screen only gets playing or paused, so a stopped decoder shows as paused
			// there.
			remoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
			uiHandler.post(new CoverLoadStarter(this, song));
		}
		updateWidgets();
	}

	/**
	 * Both widgets redraw from the service's state on an update that names no widget ids.
	 */
	private void updateWidgets() {
		// setClass makes each broadcast explicit to its widget provider.
		sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(this, PlayerWidget.class));
		sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(this, PlayerWidgetSmall.class));
	}

	/**
	 * The lock-screen client, once made, is kept: a MetadataUpdateTask still running uses it.
	 */
	@SuppressWarnings("deprecation")
	public void addMediaControls() {
		if (remoteControlClient == null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver);
			// The PendingIntent sends the media-button intent to HeadsetReceiver, and only
			// play-pause, next and previous are offered.
			remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, intent, 0));
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
		}
		// Registration runs on every call, even when the client already exists, so calling again
		// takes the media buttons back for this app.
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		audioManager.registerRemoteControlClient(remoteControlClient);
		registrationEnabled = true;
	}

	/**
	 * Registers or unregisters the lock-screen controls as the default media-controller setting says.
	 */
	public void updateMediaController() {
		if (AppPrefs.isDefaultMediaController(this)) {
			addMediaControls();
		} else {
			removeMediaControls();
		}
	}

	@SuppressWarnings("deprecation")
	public void removeMediaControls() {
		// Guarded so a second removal, or one without a prior add, makes no unregister calls.
		if (registrationEnabled) {
			registrationEnabled = false;
			audioManager.unregisterRemoteControlClient(remoteControlClient);
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}

	@SuppressWarnings("deprecation")
	void reclaimMediaButtonFocus() {
		// Only the button receiver is registered again; the remote control client is left as it
		// is.
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
	}

	void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	void sendBroadcastAction(String action) {
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}
}

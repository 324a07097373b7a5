package com.belnefen.service;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.belnefen.api.model.Mix;
import com.belnefen.broadcast.HeadsetReceiver;
import com.belnefen.library.AudioDecoder;
import com.belnefen.library.AudioProcessor;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.PlaylistQueue;
import com.belnefen.model.SongItem;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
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

	private static final String[] bankKeys = {
			AppPrefs.PREF_EARPHONE, AppPrefs.PREF_TUNE, AppPrefs.PREF_HEADPHONE
	};

	/**
	 * The decoder releases one permit when its AudioTrack has started or when it failed.
	 */
	public static Semaphore playbackSemaphore = new Semaphore(0);

	/**
	 * MediaButtonObserver reclaims the media buttons at most this many times until the next
	 * playback start resets its count.
	 */
	static int maxChecks = 3;

	private static PlaybackService instance = null;
	private static boolean shuffleOn = false;
	private static volatile boolean loading = false;
	private static boolean registrationEnabled = false;

	SourceType sourceType = SourceType.LOCAL;
	Mix currentMix = null;
	/**
	 * The smart id of the mix list browsed last; the next mix is picked from it.
	 */
	String mixTag = null;

	Handler uiHandler;
	VolumeListener volumeListener = null;
	NotificationTask notificationTask = null;
	MetadataUpdateTask metadataTask = null;
	MediaSession mediaSession = null;
	RemoteControlClient remoteControlClient = null;
	ComponentName mediaButtonReceiver;

	private AudioDecoder decoder;
	private PlaylistQueue queue;
	private SeekState seekState;
	private AudioManager audioManager;
	private HeadsetReceiver headsetReceiver;
	private MediaButtonObserver mediaButtonObserver;

	private int repeatMode;
	private boolean dspEnabled;
	private int dspBank;
	private int pregain;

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
		if (current == shuffleOn) {
			return widget ? R.drawable.widget_btn_shuffle_selected : R.drawable.icon_shuffle_on;
		}
		return widget ? R.drawable.widget_btn_shuffle : R.drawable.icon_shuffle_off;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler(Looper.getMainLooper());
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		queue = new PlaylistQueue(this);
		seekState = new SeekState(this);

		shuffleOn = AppPrefs.isShuffle(this);
		repeatMode = AppPrefs.getRepeat(this);
		dspEnabled = AppPrefs.isDspEnabled(this);
		dspBank = AppPrefs.getMode(this);
		pregain = AppPrefs.getGain(this);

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

		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if ("com.belnefen.xtzplayer.ACTION_LAUNCH_PLAYERACTIVITY".equals(action)) {
			Intent player = new Intent().setClassName(this, "com.belnefen.xtzplayer.PlayerActivity");
			player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(player);
		} else if ("com.belnefen.xtzplayer.PREVIOUS_NOTIFICATION".equals(action)) {
			playPrevious();
		} else if ("com.belnefen.xtzplayer.TOGGLE_PLAYBACK_NOTIFICATION".equals(action)) {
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
			decoder.stop();
			notifyListener(2);
			if (notificationTask != null) {
				notificationTask.cancel(true);
			}
			stopForeground(true);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		decoder.stop();
		// Releasing also frees the AudioProcessor singleton, once the stopped run has returned.
		synchronized (decoder) {
			decoder.releaseResources();
		}
		unregisterReceiver(headsetReceiver);
		mediaButtonObserver.unregister();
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
		if (queue.loadQuery(query) > 0) {
			seekState.reset();
			startTrack(false);
		}
	}

	/**
	 * Opens the current queue song and starts it, then saves the queue's query marked with that song
	 * for a cold start. On the decoder thread (track completion) the old run still holds the
	 * decoder's monitor, so it is neither stopped nor waited for.
	 */
	private boolean startTrack(boolean fromDecoder) {
		SongItem song = queue.getCurrent();
		if (song == null) {
			return false;
		}
		loading = true;
		if (!fromDecoder) {
			decoder.stop();
		}
		// run() is synchronized, so this waits until a stopped run has returned.
		synchronized (decoder) {
			// SongItem.title holds the file path (see SongItem.loadFrom).
			if (decoder.openSource(song.title) != 0) {
				loading = false;
				uiHandler.post(new WrongSongToast(this));
				notifyListener(2);
				return false;
			}
			if (seekState.dirty) {
				decoder.seekTo(decoder.getDurationUs() * seekState.position / 1000);
			}
			seekState.reset();
			playbackSemaphore.drainPermits();
			decoder.start();
		}
		if (!fromDecoder) {
			try {
				playbackSemaphore.tryAcquire(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		AppPrefs.saveItem(this, queue.query.withLExtraArg(song.id));
		return true;
	}

	// DECODER CALLBACKS

	public void onPlaybackStarted() {
		loading = false;
		mediaButtonObserver.resetCount();
		notifyListener(1);
		updateControls();
	}

	/**
	 * Called on the decoder thread at the end of a track. False stops playback.
	 */
	public boolean onTrackCompleted() {
		int size = queue.size();
		if (size == 0 || (repeatMode == REPEAT_OFF && queue.position == size - 1)) {
			notifyListener(2);
			updateControls();
			return false;
		}
		notifyListener(4);
		if (repeatMode != REPEAT_ONE) {
			queue.position = (queue.position + 1) % size;
		}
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
		return queue.size() > 0;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	public void pause() {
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
		int size = queue.size();
		if (size == 0) {
			return false;
		}
		queue.position = (queue.position + size + step) % size;
		seekState.reset();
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
			return Math.max(0L, decoder.getCurrentTimeUs() / 1000L);
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Microseconds despite the name: PlayerActivity divides it by 1000 and treats the result as
	 * milliseconds.
	 */
	public long getDurationMs() {
		return decoder.getDurationUs();
	}

	/**
	 * With current false the end action advances (all, one, off) and is saved first.
	 */
	public int getEndActionIcon(boolean current, boolean widget) {
		if (!current) {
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
		SongItem song = queue.getCurrent();
		shuffleOn = on;
		AppPrefs.setShuffle(this, on);
		if (song != null) {
			if (on) {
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
	public int indexOfSong(long id) {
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
		int slot = getPositionOf(song.id);
		queue.items.remove(index);
		int[] order = new int[queue.order.length - 1];
		for (int i = 0, j = 0; i < queue.order.length; i++) {
			if (queue.order[i] != index) {
				order[j++] = queue.order[i] > index ? queue.order[i] - 1 : queue.order[i];
			}
		}
		queue.order = order;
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
		if (!shuffleOn && current != null) {
			queue.position = queue.indexOfId(current.id);
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<SongItem> getSongList() {
		return queue.items;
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

	public void addToQueue(MediaQuery query) {
		queue.appendQuery(query);
	}

	public void clearQueue() {
		decoder.stop();
		queue.items.clear();
		queue.order = new int[0];
		queue.position = 0;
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
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "artist_id", "artist", "album_id", "album" },
				MediaStore.Audio.Media.IS_MUSIC + " AND length(_data)", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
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
		SongItem song = queue.getCurrent();
		if (song == null) {
			return null;
		}
		NowPlayingInfo info = new NowPlayingInfo();
		info.title = song.artist;
		info.artist = song.path;
		info.album = song.album;
		String mime = decoder.getMimeType();
		info.format = mime == null ? "" : mime.substring(mime.indexOf('/') + 1).toUpperCase(Locale.US);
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
		return String.format(Locale.US, "%.1fkHz", rate / 1000f);
	}

	public void addListener(VolumeListener listener) {
		volumeListener = listener;
	}

	public VolumeListener getListener() {
		return volumeListener;
	}

	public void removeListener() {
		volumeListener = null;
	}

	private void notifyListener(int code) {
		VolumeListener listener = volumeListener;
		if (listener != null) {
			listener.setVolume(code);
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
		VolumeListener listener = volumeListener;
		if (listener != null) {
			listener.setVolume((float) index);
		}
	}

	private static float toLinear(int index) {
		return (float) Math.pow(10.0, Double.parseDouble(AppPrefs.gainValues[index]) / 20.0);
	}

	// NOTIFICATION, LOCK SCREEN AND MEDIA BUTTONS

	/**
	 * Rebuilds the notification and the lock-screen metadata for the current song.
	 */
	private void updateControls() {
		SongItem song = queue.getCurrent();
		uiHandler.post(new ArtworkTaskStarter(this, song));
		if (registrationEnabled) {
			remoteControlClient.setPlaybackState(isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
			uiHandler.post(new CoverLoadStarter(this, song));
		}
	}

	/**
	 * The lock-screen client, once made, is kept: a MetadataUpdateTask still running uses it.
	 */
	@SuppressWarnings("deprecation")
	public void addMediaControls() {
		if (remoteControlClient == null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver);
			remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, intent, 0));
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
		}
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		audioManager.registerRemoteControlClient(remoteControlClient);
		registrationEnabled = true;
	}

	@SuppressWarnings("deprecation")
	public void removeMediaControls() {
		if (registrationEnabled) {
			registrationEnabled = false;
			audioManager.unregisterRemoteControlClient(remoteControlClient);
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		}
	}

	@SuppressWarnings("deprecation")
	void reclaimMediaButtonFocus() {
		audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
	}

	void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Exercises PlayerActivity on an AppRun fixture in which every file of one album is rewritten as
 * the same 60 s WAV, and Noon is tagged with lyrics before launch. open() plays the album from the
 * main screen and builds the player from the intent that MainActivity starts. The tests then drive
 * the player with clicks, simulated touches and the queue's context menu. Because updates are
 * posted to the main looper, the helpers advance its clock with idle() or wait with AppRun.await
 * before reading the player's views or the PlaybackService.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.adapter.PlaylistArrayAdapter;
import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.stubs.DeviceDecoder;
import com.belnefen.ui.AlbumDetailFragment;
import com.belnefen.utils.DragSortListView;
import com.xtz.player.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The player screen as the program opens it, with "First Light" (Morning, Noon, Evening by Alpha
 * Band) playing. Here the album's songs last 60 s (their store rows stay), so none ends during a
 * test, and Noon carries lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private AppRun run;
	private MainActivity main;
	private PlaybackService service;
	private PlayerActivity player;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		// This is 60 s of 8000 Hz stereo 16-bit audio: 60 * 8000 * 4 = 1,920,000 data bytes, one
		// frame being two 2-byte samples.
		int bytes = 60 * 8000 * 4;
		// A 44-byte little-endian WAV header comes before the zeroed samples; 36 + bytes is the
		// RIFF chunk size, which counts everything after its first 8 bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 2).putInt(8000).putInt(8000 * 4).putShort((short) 4).putShort((short) 16)
				.put("data".getBytes()).putInt(bytes);
		// All three files get the same bytes, so each song lasts 60 s.
		for (File song : album().listFiles()) {
			Files.write(song.toPath(), wav.array());
		}
		// The lyrics go into Noon's file itself and are saved by commit() before the app is
		// launched.
		AudioFile noon = AudioFileIO.read(new File(album(), "02 Noon.wav"));
		noon.getTagOrCreateAndSetDefault().setField(FieldKey.LYRICS, "Sun on the hill");
		noon.commit();
		DeviceDecoder.install();
		main = run.launch();
		service = run.service.get();
	}

	@After
	public void tearDown() {
		run.close();
	}

	private static File album() {
		return new File(Environment.getExternalStorageDirectory(), "Music/Alpha Band/First Light");
	}

	/** Plays the album from its song at index, as its screen does, and opens the player from player_top. */
	private void open(int index) {
		// "Light" matches only First Light, so the first suggestion opens that album's screen.
		main.searchLocal("Light");
		idle(0);
		main.openQuery(((SearchSuggestionAdapter) main.searchView.getSuggestionsAdapter()).getItemAt(0));
		idle(0);
		ListView songs = ((AlbumDetailFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
		// The list holds one row ahead of the three songs, hence the count of 4 and the click at
		// index + 1.
		AppRun.await(() -> songs.getCount() == 4);
		songs.performItemClick(songs.getAdapter().getView(index + 1, null, songs), index + 1, 0);
		AppRun.await(service::isPlaying);
		main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.player_top));
		// Robolectric only records started activities, so the intent MainActivity recorded is
		// built into a running PlayerActivity.
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
	 * what is already due.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** The title, the artist-album line and "i / N". */
	private String shown() {
		View bar = player.getActionBar().getCustomView();
		return ((TextView) bar.findViewById(R.id.action_bar_title)).getText() + "|"
				+ ((TextView) bar.findViewById(R.id.action_bar_subtitle)).getText() + "|" + text(R.id.total);
	}

	private String playing() {
		return service.getCurrentSong().title;
	}

	private int icon(int id) {
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Turns "m:ss" into seconds, so "1:05" gives 65.
	 */
	private static int seconds(String time) {
		String[] mmss = time.split(":");
		return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
	}

	/** A finger put down at (x, y), moved to (toX, toY) and lifted. */
	private static void touch(View view, float x, float y, float toX, float toY) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger makes four moves at quarter steps, 20 ms of looper time apart: going from x
		// 100 to 300, it passes 150, 200, 250 and 300.
		for (int i = 1; i <= 4; i++) {
			idle(20);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Drags a seek bar's thumb to the given part of its track. */
	private static void slide(SeekBar bar, float part) {
		// With padding 10 on each side and width 420, part 0.75 gives x = 10 + 0.75 * 400 = 310;
		// putting the finger down and lifting it at one point makes a tap there.
		float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
	}

	/**
	 * A finger swiping the covers by 2/3 of the screen (+1 to the previous page, -1 to the next),
	 * then the screen's frames, drawn every 16 ms, until the pager has settled.
	 */
	private void swipe(int direction) {
		float w = player.coverPager.getWidth(), y = player.coverPager.getHeight() / 2f;
		// Direction 1 runs the finger from w/6 to 5w/6, moving the content right by 2w/3 toward
		// the previous page; direction -1 runs the other way.
		touch(player.coverPager, w / 2 - direction * w / 3, y, w / 2 + direction * w / 3, y);
		View screen = player.getWindow().getDecorView();
		// Drawing the window into an offscreen bitmap gives the pager the draw passes in which its
		// scroll animation advances.
		Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// At most 200 frames (3.2 s) are drawn, and only while the pager is busy, pendingPage is
		// not -999 or the scroll rests between pages; the last 500 ms let posted updates run.
		for (int i = 0; i < 200 && (player.pagerBusy || player.pendingPage != -999 || player.coverPager.getScrollX() % (int) w != 0); i++) {
			idle(16);
			screen.draw(frame);
		}
		idle(500);
	}

	@Test
	public void opensFromPlayerTopAndTheNotificationShowingTheSongAndItsTimes() throws Exception {
		open(1);
		assertEquals("Noon|Alpha Band-First Light|2 / 3", shown());
		// 8.0kHz is the 8000 Hz rate written into the WAV header.
		assertEquals("RAW / 8.0kHz", text(R.id.info));
		// Waiting until a second has passed lets the timer tick before the sum is checked, to
		// within a second.
		AppRun.await(() -> seconds(text(R.id.duration)) >= 1);
		// Elapsed on one side, remaining on the other, of the 60 s song.
		assertEquals(60, seconds(text(R.id.duration)) + seconds(text(R.id.elapsed)), 1);

		AppRun.await(() -> shadowOf(service).getLastForegroundNotification() != null);
		// With FLAG_NO_CREATE, getService returns only an intent that is already registered, so
		// the send below needs the one the notification created.
		Intent launch = new Intent("com.belnefen.xtzplayer.ACTION_LAUNCH_PLAYERACTIVITY").setClass(run.app, PlaybackService.class);
		// The notification's own PendingIntent, sent as the system does on a tap of its cover.
		PendingIntent.getService(run.app, 0, launch, PendingIntent.FLAG_NO_CREATE).send();
		// Robolectric only records started services, so the intent is delivered through the
		// controller with flags 0 and start id 2; the service then starts PlayerActivity.
		run.service.withIntent(shadowOf(run.app).getNextStartedService()).startCommand(0, 2);
		Intent started = shadowOf(run.app).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
		assertEquals("Noon|Alpha Band-First Light|2 / 3", shown());
		// The title closes the screen.
		player.getActionBar().getCustomView().performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playPausePreviousNextAndSeek() {
		open(1);
		player.findViewById(R.id.play_pause).performClick();
		idle(0);
		assertTrue(service.isPaused());
		assertEquals(R.drawable.player_play_selector, icon(R.id.play_pause));
		player.findViewById(R.id.play_pause).performClick();
		AppRun.await(() -> icon(R.id.play_pause) == R.drawable.player_stop_selector);
		assertTrue(service.isPlaying());

		player.findViewById(R.id.next).performClick();
		AppRun.await(() -> shown().equals("Evening|Alpha Band-First Light|3 / 3"));
		// Cover pages run one ahead of the song's position: Morning is 1, Noon is 2 and Evening is
		// 3.
		assertEquals(3, player.coverPager.getCurrentItem());
		// Under 4 s into Evening, previous goes back a song.
		player.findViewById(R.id.previous).performClick();
		AppRun.await(() -> shown().equals("Noon|Alpha Band-First Light|2 / 3"));
		assertEquals(2, player.coverPager.getCurrentItem());

		// A tap at three quarters of the track seeks to about 45 s of the 60 s song, within 2 s.
		slide((SeekBar) player.findViewById(R.id.seek_bar), 0.75f);
		assertEquals(45, service.getPlaybackPosition() / 1000, 2);
		// Past 4 s, previous starts the song again.
		player.findViewById(R.id.previous).performClick();
		assertEquals("Noon", playing());
		assertTrue(service.getPlaybackPosition() < 2000);
	}

	@Test
	public void swipingTheCoversWrapsAroundTheAlbum() {
		open(0);
		// Swiping back from Morning wraps to Evening, and swiping forward from Evening wraps to
		// Morning; the service, the pager and the bar all follow.
		assertEquals(1, player.coverPager.getCurrentItem());
		swipe(1);
		assertEquals("Evening", playing());
		assertEquals(3, player.coverPager.getCurrentItem());
		assertEquals("Evening|Alpha Band-First Light|3 / 3", shown());
		swipe(-1);
		assertEquals("Morning", playing());
		assertEquals(1, player.coverPager.getCurrentItem());
		assertEquals("Morning|Alpha Band-First Light|1 / 3", shown());
	}

	@Test
	public void repeatCyclesAndShuffleKeepsTheSong() {
		open(1);
		// Each click moves repeat one step: all, one, off, then all again.
		assertEquals(R.drawable.icon_repeat_all, icon(R.id.end_action));
		player.findViewById(R.id.end_action).performClick();
		assertEquals(R.drawable.icon_repeat_one, icon(R.id.end_action));
		player.findViewById(R.id.end_action).performClick();
		assertEquals(R.drawable.icon_repeat_off, icon(R.id.end_action));
		player.findViewById(R.id.end_action).performClick();
		assertEquals(R.drawable.icon_repeat_all, icon(R.id.end_action));

		player.findViewById(R.id.shuffle).performClick();
		assertTrue(PlaybackService.isShuffleOn());
		assertEquals(R.drawable.icon_shuffle_on, icon(R.id.shuffle));
		// Shuffle keeps Noon playing. The count shows getCurrentIndex() and the pager shows
		// getPosition() + 1, whatever order shuffle chose, and switching shuffle off restores 2 /
		// 3.
		assertEquals("Noon", playing());
		assertEquals(service.getCurrentIndex() + " / 3", text(R.id.total));
		assertEquals(service.getPosition() + 1, player.coverPager.getCurrentItem());
		player.findViewById(R.id.shuffle).performClick();
		assertEquals(R.drawable.icon_shuffle_off, icon(R.id.shuffle));
		assertEquals("2 / 3", text(R.id.total));
	}

	private DragSortListView showQueue() {
		// Toggles the queue panel through its menu item, then runs 800 ms of looper time before
		// returning the list.
		player.onOptionsItemSelected(shadowOf(player).getOptionsMenu().findItem(R.id.player_song_list));
		idle(800);
		return player.findViewById(R.id.songlist_view);
	}

	private View row(ListView list, int position) {
		// Only visible rows have children: with first visible position 2, position 3 is child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void queuePanelWithNothingQueuedIsRefused() {
		main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.player_top));
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		DragSortListView queue = showQueue();
		assertEquals(player.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, queue.getVisibility());
	}

	@Test
	public void queuePanelJumpsAndReordersAndIsRefusedForDemos() {
		open(1);
		DragSortListView queue = showQueue();
		assertEquals(View.VISIBLE, queue.getVisibility());
		assertTrue(queue.getInputAdapter() instanceof PlaylistArrayAdapter);
		assertEquals(3, queue.getCount());
		TextView noon = row(queue, 1).findViewById(R.id.tv_main_text);
		assertEquals("Noon", noon.getText().toString());
		// The playing song's row is coloured with the app's accent colour.
		assertEquals(BelnefenApplication.accentColor, noon.getCurrentTextColor());

		queue.performItemClick(row(queue, 0), 0, 0);
		assertEquals("Morning", playing());
		AppRun.await(() -> shown().equals("Morning|Alpha Band-First Light|1 / 3"));
		assertEquals(1, player.coverPager.getCurrentItem());

		// Morning's grip dragged below Evening.
		float x = queue.getWidth() - 10;
		touch(queue, x, row(queue, 0).getTop() + 5, x, row(queue, 2).getTop() + 5);
		assertEquals("Noon", service.getSongList().get(0).title);
		assertEquals("Evening", service.getSongList().get(1).title);
		assertEquals("Morning", service.getSongList().get(2).title);
		assertEquals("Morning", playing());
		// Morning keeps playing through the move; only its number changes, to 3 / 3.
		assertEquals("Morning|Alpha Band-First Light|3 / 3", shown());

		// Showing the queue again while it is open hides the panel.
		showQueue();
		assertEquals(View.GONE, queue.getVisibility());
		MediaQueryBuilder demo = new MediaQueryBuilder();
		demo.type = 16;
		// Once the service plays a query with type 16, opening the queue is refused with
		// not_support_demo and the panel stays hidden.
		service.playQuery(demo.build());
		showQueue();
		assertEquals(player.getString(R.string.not_support_demo), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, queue.getVisibility());
	}

	/** Long-presses the queue row and picks the context menu item at index. */
	private void rowMenu(DragSortListView queue, int position, int index) {
		// The menu item is picked by position from the latest AlertDialog, with no row view
		// passed.
		queue.showContextMenuForChild(row(queue, position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, index, index);
		idle(0);
	}

	@Test
	public void queueRowMenuAddsToPlaylistRemovesSetsRingtoneAndShares() throws Exception {
		open(1);
		DragSortListView queue = showQueue();

		// Item 0 on Morning's row opens the playlist dialog. Picking its first list adds Morning,
		// which the store then returns as the last of Favourites' three members by play order.
		rowMenu(queue, 0, 0);
		Dialog playlists = ShadowDialog.getLatestDialog();
		ListView lists = playlists.findViewById(R.id.playlist_dialog);
		lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
		assertEquals(player.getString(R.string.add_playlist_complete), ShadowToast.getTextOfLatestToast());
		try (Cursor c = player.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] {"_id"}, "name = ?", new String[] {"Favourites"}, null)) {
			c.moveToFirst();
			try (Cursor members = player.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
					new String[] {"title"}, null, null, "play_order")) {
				assertEquals(3, members.getCount());
				members.moveToLast();
				assertEquals("Morning", members.getString(0));
			}
		}

		// Item 2 on Evening's row makes Evening's media-store content URI the system ringtone.
		rowMenu(queue, 2, 2);
		assertEquals("Evening set as ringtone.", ShadowToast.getTextOfLatestToast());
		long evening = service.getSongList().get(2).id;
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("" + evening).build(),
				RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_RINGTONE));

		// Item 3 starts a chooser wrapping an ACTION_SEND whose stream is Evening's file URI.
		rowMenu(queue, 2, 3);
		Intent chooser = shadowOf(player).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.parse("file:///" + new File(album(), "03 Evening.wav").getCanonicalPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Removing the playing Noon plays Evening in its place.
		rowMenu(queue, 1, 1);
		assertEquals(2, service.getPlaylistSize());
		assertEquals("Evening", playing());
		AppRun.await(() -> shown().equals("Evening|Alpha Band-First Light|2 / 2"));
	}

	@Test
	public void lyricsShowOverTheCoverAndCloseOnATap() {
		open(1);
		// The view tagged with the current item is that page's overlay; the cover and lyric views
		// are found through its parent.
		View page = player.coverPager.findViewWithTag(player.coverPager.getCurrentItem());
		View cover = ((View) page.getParent()).findViewById(R.id.cover_img);
		TextView lyrics = ((View) page.getParent()).findViewById(R.id.lyric_view);
		// A cover tap shows the overlay with the lyrics written in setUp, and a tap on the lyrics
		// hides it.
		cover.performClick();
		idle(0);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("Sun on the hill", lyrics.getText().toString());
		lyrics.performClick();
		assertEquals(View.GONE, page.getVisibility());
	}

	@Test
	public void volumeBarAndMuteFollowTheSystemVolume() {
		open(1);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = player.findViewById(R.id.player_volseek);
		// The bar's range is the music stream's own, so progress and volume level are the same
		// numbers.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		slide(volume, 0.5f);
		int level = volume.getProgress();
		// A tap midway sets about half the maximum, within one level, and the stream follows.
		assertEquals(volume.getMax() / 2, level, 1);
		assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The button toggles mute: the first click sets the volume to 0 with the sound-off icon,
		// and the second returns it to the earlier level.
		player.findViewById(R.id.player_voldownbtn).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(player.soundOffIcon, icon(R.id.player_voldownbtn));
		player.findViewById(R.id.player_voldownbtn).performClick();
		assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(player.soundOnIcon, icon(R.id.player_voldownbtn));

		// The system's own volume keys write the level to its settings.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// The bar is checked after a change notification on the volume_music setting and one idle.
		player.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
		idle(0);
		assertEquals(3, volume.getProgress());
		assertEquals("3", text(R.id.player_voldb));
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_voldb).getVisibility());
		// The level text shown with the change is hidden again after 2 s.
		idle(2000);
		assertEquals(View.INVISIBLE, player.findViewById(R.id.player_voldb).getVisibility());
	}
}

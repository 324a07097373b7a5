/*
 * Exercises the player's DSP controls and the equalizer screen against the shared AudioProcessor
 * singleton and the running PlaybackService. setUp plays the song found by a local search for
 * "Noon", opens PlayerActivity from the main screen's options menu and then opens its DSP option
 * panel, so every test starts with music playing and the panel shown. Option controls are fetched
 * through page because the panel is rebuilt, and openEq builds a new EQSetActivity on every call.
 * Dialogs, bar positions and touches go through dialogText, bars and drag, and results are read
 * back from the service, the engine and PeqTables.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.library.AudioProcessor;
import com.belnefen.library.PeqTables;
import com.belnefen.service.PlaybackService;
import com.belnefen.view.VerticalSeekBar;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The player's DSP switch and option panel, and the equalizer screen opened from that panel, with
 * "Noon" playing.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {

	private AppRun run;
	private PlaybackService service;
	private PlayerActivity player;

	@Before
	public void setUp() {
		run = new AppRun();
		MainActivity main = run.launch();
		service = run.service.get();
		main.searchLocal("Noon");
		// Idling the main looper runs the posted search work, so the suggestion adapter is filled
		// before item 0 is read.
		shadowOf(Looper.getMainLooper()).idle();
		main.openQuery(((SearchSuggestionAdapter) main.searchView.getSuggestionsAdapter()).getItemAt(0));
		// Playback starts asynchronously, so the player is opened only once the service reports
		// that it is playing.
		AppRun.await(service::isPlaying);
		main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.player_top));
		// The options item only starts an intent; the activity is built from that intent by hand.
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		player.findViewById(R.id.icon_player_dct_setting).performClick();
		// The panel appears through posted work, so the looper is drained before the tests look up
		// its views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		run.close();
	}

	/** The option page is built again whenever the DSP is switched, so its views are looked up anew. */
	private View page(int id) {
		return player.findViewById(id);
	}

	private EQSetActivity openEq() {
		page(R.id.eq_btn).performClick();
		Intent started = shadowOf(player).getNextStartedActivity();
		// Every call makes a separate EQSetActivity, so an earlier instance keeps its own views
		// and state.
		return Robolectric.buildActivity(EQSetActivity.class, started).setup().get();
	}

	private static String dialogText() {
		// Takes the latest dialog, whose view must be a single TextView, then presses the positive
		// button to dismiss it before the next step and returns the trimmed message.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String text = ((TextView) shadowOf(dialog).getView()).getText().toString().trim();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return text;
	}

	private static float[] bars(EQSetActivity eq) {
		float[] gains = new float[eq.seekBars.size()];
		for (int i = 0; i < gains.length; i++) {
			// Progress maps to decibels as (progress - 60) / 10, so 60 is 0 dB, 85 is 2.5 dB and
			// 45 is -1.5 dB; index 0 is the preamp and the rest are the bands.
			gains[i] = (((VerticalSeekBar) eq.seekBars.get(i)).getProgress() - 60) / 10f;
		}
		return gains;
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// DOWN, one MOVE and UP share one timestamp, and MOVE and UP both land on the end point,
		// so the view sees a single jump from start to end.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void dspSwitchOnPlayerAndOptionPage() {
		AudioProcessor engine = AudioProcessor.getInstance();
		// The DSP starts on in both the service and the engine, and the panel's mode buttons are
		// enabled.
		assertTrue(service.isDctEnabled() && engine.isPeqEnabled() && page(R.id.btn_xtz_mode_ref).isEnabled());

		// The player's switch and the panel's dsp_btn drive the same state: turning it off here
		// changes the service, the engine and the panel's text.
		player.findViewById(R.id.player_dct_btn).performClick();
		assertEquals(player.getString(R.string.dsp_off), ShadowToast.getTextOfLatestToast());
		assertFalse(service.isDctEnabled() || engine.isPeqEnabled());
		assertEquals(player.getString(R.string.off), ((TextView) page(R.id.dsp_txt)).getText().toString());
		// with the DSP off every option control is disabled
		for (int id : new int[] { R.id.xtz_mode_spinner, R.id.btn_xtz_mode_ref, R.id.btn_xtz_mode_onwall,
				R.id.btn_xtz_mode_ondesk, R.id.btn_xtz_mode_bright, R.id.btn_xtz_mode_boost1,
				R.id.btn_xtz_mode_boost2, R.id.sb_detail_component }) {
			assertFalse(page(id).isEnabled());
		}

		// Turning it back on from the panel also updates the player's own button, whose tag
		// becomes "down".
		page(R.id.dsp_btn).performClick();
		assertEquals(player.getString(R.string.dsp_on), ShadowToast.getTextOfLatestToast());
		assertTrue(service.isDctEnabled() && engine.isPeqEnabled() && page(R.id.btn_xtz_mode_boost2).isEnabled());
		assertEquals("down", player.findViewById(R.id.player_dct_btn).getTag());
	}

	@Test
	public void optionControlsReachTheEngine() {
		AudioProcessor engine = AudioProcessor.getInstance();
		((Spinner) page(R.id.xtz_mode_spinner)).setSelection(1);
		// The spinner's item-selected callback is posted, so the looper is idled before a mode
		// button is used.
		shadowOf(Looper.getMainLooper()).idle();
		// On bank 1, ondesk sets the engine's preset to 2, and only one mode button is selected at
		// a time.
		page(R.id.btn_xtz_mode_ondesk).performClick();
		assertEquals(1, engine.getPeqMode());
		assertEquals(2, engine.getPeqPreset());
		assertTrue(page(R.id.btn_xtz_mode_ondesk).isSelected() && !page(R.id.btn_xtz_mode_ref).isSelected());

		// another bank brings back its own mode
		((Spinner) page(R.id.xtz_mode_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Each bank keeps its own preset: bank 2 reports preset 0, and going back to bank 1
		// restores 2 instead of keeping bank 2's value.
		assertEquals(2, engine.getPeqMode());
		assertEquals(0, engine.getPeqPreset());
		((Spinner) page(R.id.xtz_mode_spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, engine.getPeqPreset());

		((SeekBar) page(R.id.sb_detail_component)).setProgress(3);
		// The slider reaches the service as the raw progress 3, and the title shows the matching
		// gain, -4.5 dB.
		assertEquals(3, service.getPregain());
		assertEquals("Pre-gain -4.5 dB", ((TextView) page(R.id.seek_title)).getText().toString());
	}

	@Test
	public void powerPresetsAndHelp() {
		EQSetActivity eq = openEq();
		View bass = eq.findViewById(R.id.eq_option_bb);
		// Presets are disabled while the equalizer is off.
		assertFalse(bass.isEnabled());

		eq.findViewById(R.id.eq_option_eq).performClick();
		// The power toggle confirms with a dialog; once dialogText has dismissed it, the service's
		// equalizer is on and presets are enabled.
		assertEquals(eq.getString(R.string.eq_power_on), dialogText());
		assertTrue(service.isEqualizerEnabled() && bass.isEnabled());

		// a built-in preset moves the bars to its curve, and the service keeps both
		bass.performClick();
		// The bass option applies built-in curve 9, which has one value per bar, preamp included;
		// the bars move through posted work, hence the wait.
		float[] curve = PeqTables.getCurve(9);
		AppRun.await(() -> Arrays.equals(curve, bars(eq)));
		// Each bar's tag is its value label, so bar 1's label must read 3.5.
		assertEquals("3.5", ((TextView) ((View) eq.seekBars.get(1)).getTag()).getText().toString());
		assertEquals(9, service.getCurrentPreset());
		// A delta of 0 requires the service to hold exactly the values of curve 9.
		assertArrayEquals(curve, service.getBandValues(), 0f);

		// reopened, the screen shows the same preset
		EQSetActivity again = openEq();
		// A new screen reads the preset back from the service, so its bars match curve 9 and the
		// bass option is drawn in blue as the active one.
		AppRun.await(() -> Arrays.equals(curve, bars(again)));
		assertEquals(again.getResources().getColor(R.color.blue),
				((TextView) again.findViewById(R.id.eq_option_bb)).getCurrentTextColor());

		again.findViewById(R.id.eq_option_eq).performClick();
		assertEquals(eq.getString(R.string.eq_power_off), dialogText());
		// Turning the equalizer off disables the presets and the bars alike.
		assertFalse(service.isEqualizerEnabled() || again.findViewById(R.id.eq_option_bb).isEnabled());
		assertFalse(((View) again.seekBars.get(3)).isEnabled());

		again.findViewById(R.id.eq_info).performClick();
		Intent info = shadowOf(again).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		// The help screen is started with type 4, and InfoActivity then shows the equalizer help
		// layout.
		assertEquals(4, info.getIntExtra("type", -1));
		InfoActivity help = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
		assertTrue(help.findViewById(R.id.eq_info_layout) != null);
	}

	@Test
	public void bandsOverlayAndUserPresets() {
		EQSetActivity eq = openEq();
		View user1 = eq.findViewById(R.id.eq_option_pre1);
		// with the equalizer off a long press saves nothing
		user1.performLongClick();
		// No dialog and no stored belnefen_eq_pre1 value appear, so the long press is ignored
		// entirely rather than saving silently.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertNull(PreferenceManager.getDefaultSharedPreferences(eq).getString("belnefen_eq_pre1", null));

		eq.findViewById(R.id.eq_option_eq).performClick();
		// Turning the equalizer on opens its confirmation dialog, which must be dismissed before
		// the bars are touched.
		dialogText();
		// a band dragged by hand shows the overlay and reaches the service; the preamp is then
		// fine-tuned through the overlay
		VerticalSeekBar band = (VerticalSeekBar) eq.seekBars.get(3);
		// A view that was never laid out has zero size, so the bar gets 20 by 120 pixels for touch
		// positions to map onto; moving from y 60 to y 35 is 25 pixels up, read as 2.5 dB below.
		band.layout(0, 0, 20, 120);
		drag(band, 10, 60, 10, 35);
		// A band moved by hand leaves the built-in presets, so the current preset becomes -1.
		assertEquals(-1, service.getCurrentPreset());
		assertEquals(View.VISIBLE, eq.overlayTextView.getVisibility());
		// The overlay names the band by its frequency label, 125 for band 3, followed by the value
		// in dB.
		assertEquals("125: 2.5 dB", eq.overlayTextView.getText().toString());
		assertEquals(2.5f, service.getBandValues()[3], 0f);
		VerticalSeekBar preamp = (VerticalSeekBar) eq.seekBars.get(0);
		preamp.layout(0, 0, 20, 120);
		// A drag without movement puts the preamp on the overlay.
		drag(preamp, 10, 60, 10, 60);
		eq.overlayTextView.layout(0, 0, 120, 40);
		// The overlay itself is laid out and dragged 15 pixels left, from x 60 to 45; the preamp
		// then reads 1.5 dB both in the overlay and in the service's band 0.
		drag(eq.overlayTextView, 60, 20, 45, 20);
		assertEquals("Preamp: 1.5 dB", eq.overlayTextView.getText().toString());
		assertEquals(1.5f, service.getBandValues()[0], 0f);
		eq.findViewById(R.id.tv_overlay_ok).performClick();
		// OK hides the overlay with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, eq.overlayTextView.getVisibility());

		// a long press keeps the curve in user slot 1; a preset and a tap on User 1 bring it back
		float[] saved = bars(eq);
		user1.performLongClick();
		// The confirmation is eq_preset_saved formatted with the slot's name, and the stored curve
		// becomes curve 1 in PeqTables.
		assertEquals(String.format(eq.getString(R.string.eq_preset_saved), eq.getString(R.string.pre1)), dialogText());
		assertArrayEquals(saved, PeqTables.getCurve(1), 0f);
		eq.findViewById(R.id.eq_option_flat).performClick();
		// Flat first puts band 3 back to 0, so the later tap on User 1 visibly restores the saved
		// values and selects preset 1.
		AppRun.await(() -> bars(eq)[3] == 0f);
		user1.performClick();
		AppRun.await(() -> Arrays.equals(saved, bars(eq)));
		assertEquals(1, service.getCurrentPreset());

		// the saved slot comes back when the service starts again
		PeqTables.setUserCurve1(PeqTables.zeroCurve);
		// The in-memory slot is cleared, and the service is then destroyed and created again,
		// which proves that the new service's create step reloads curve 1 from storage;
		// run.service is replaced so later uses reach the new service.
		run.service.destroy();
		run.service = Robolectric.buildService(PlaybackService.class).create();
		assertArrayEquals(saved, PeqTables.getCurve(1), 0f);
	}
}

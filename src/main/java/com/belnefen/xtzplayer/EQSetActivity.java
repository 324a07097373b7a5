/*
 * Runs the equalizer screen: a preamp bar and ten band bars, an on/off toggle, three user preset
 * buttons and eight built-in curve buttons. All state is read from the PlaybackService singleton.
 * onCreate first builds the bars, then restyles every button, enables or disables them, highlights
 * the current preset and finally loads the band gains. The listener objects are handed this
 * activity, and the package-level static helpers give them a way to reach its private members.
 * setupBand must run before updateBands, because the bars are looked up by band index.
 */
package com.belnefen.xtzplayer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.library.PeqTables;
import com.belnefen.service.PlaybackService;
import com.belnefen.view.EqOverlayTextView;
import com.belnefen.view.VerticalSeekBar;
import com.xtz.player.R;

import java.util.ArrayList;

public class EQSetActivity extends Activity{
	
	/**
	 * Taken from the singleton in onCreate and used without a null check, so the service must
	 * already exist when this screen opens.
	 */
	PlaybackService playbackService;
	/**
	 * Holds the VerticalSeekBar of each band: index 0 is the preamp and 1..10 are the bands in the
	 * order setupBand registers them.
	 */
	ArrayList seekBars;
	private Button eqButton;
	private Button preset1Button;
	private Button preset2Button;
	private Button preset3Button;
	private Button flatButton;
	private Button classicButton;
	private Button jazzButton;
	private Button popButton;
	private Button rockButton;
	private Button bassBoostButton;
	private Button trebleBoostButton;
	private Button trebleButton;
	EqOverlayTextView overlayTextView;
	ImageView overlayOkButton;
	
	/**
	 * Text colours: disabledColor dims buttons while the equalizer is off, and selectedColor marks
	 * the highlighted preset; whiteTextColor and whiteColor read the same resource.
	 */
	private int basicColor;
	private int disabledColor; 
	private int blueColor;
	private int whiteTextColor; 
	private int whiteColor;
	private int selectedColor;
	
	/**
	 * The off-state backgrounds that updateButtonStyles puts back on every preset button; all
	 * eleven load the same drawable for the current theme.
	 */
	private Drawable preset1Background; 
	private Drawable preset2Background; 
	private Drawable preset3Background; 
	private Drawable flatBackground;
	private Drawable classicBackground; 
	private Drawable jazzBackground; 
	private Drawable popBackground;
	private Drawable rockBackground; 
	private Drawable bassBoostBackground; 
	private Drawable trebleBoostBackground; 
	private Drawable trebleBackground;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		// setTheme comes before setContentView so that the layout is inflated with the chosen
		// theme.
		setTheme(BelnefenApplication.currentTheme);
		setContentView(R.layout.activity_eq);
		
		playbackService = PlaybackService.getInstance();
		
		basicColor = this.getResources().getColor(R.color.option_button_basic); 
		disabledColor = this.getResources().getColor(R.color.option_button_disable); 
		blueColor = this.getResources().getColor(R.color.blue);
		whiteTextColor = this.getResources().getColor(R.color.white); 
		whiteColor = this.getResources().getColor(R.color.white);
		selectedColor = this.getResources().getColor(R.color.blue);
		
		EQToggleClickListener onToggleClickListener = new EQToggleClickListener(this);
		EQPresetLongClickListener onPresetLongClickListener = new EQPresetLongClickListener(this);
		
		seekBars = new ArrayList();
		
		/*
		 * set equalizer on and off button
		 */
		eqButton = (Button) findViewById(R.id.eq_option_eq);
		// Tags 0..11 tell the buttons apart for the shared toggle listener: 0 is the equalizer
		// switch, 1..3 are the user presets and 4..11 are the built-in curves. These numbers match
		// highlightPreset's ids and the 0..11 curve range in updateBands.
		eqButton.setTag(0);
		
		/*
		 * set equalizer system bands
		 */
		setupBand(R.id.preamp, this.getString(R.string.preamp), 0);
		setupBand(R.id.eq1, this.getString(R.string.eq31), 1);
		setupBand(R.id.eq2, this.getString(R.string.eq63), 2);
		setupBand(R.id.eq3, this.getString(R.string.eq125), 3);
		setupBand(R.id.eq4, this.getString(R.string.eq250), 4);
		setupBand(R.id.eq5, this.getString(R.string.eq500), 5);
		setupBand(R.id.eq6, this.getString(R.string.eq1k), 6);
		setupBand(R.id.eq7, this.getString(R.string.eq2k), 7);
		setupBand(R.id.eq8, this.getString(R.string.eq4k), 8);
		setupBand(R.id.eq9, this.getString(R.string.eq8k), 9);
		setupBand(R.id.eq10, this.getString(R.string.eq16k), 10);
		
		eqButton.setOnClickListener(onToggleClickListener);

		/*
		 * set equalizer user band presets
		 */
		preset1Button = (Button) findViewById(R.id.eq_option_pre1);
		preset1Button.setTag(1);
		preset1Button.setOnClickListener(onToggleClickListener);
		// Only the three user presets get a long-click handler; the built-in curves respond to
		// taps only.
		preset1Button.setOnLongClickListener(onPresetLongClickListener);
		
		preset2Button = (Button) findViewById(R.id.eq_option_pre2);
		preset2Button.setTag(2);
		preset2Button.setOnClickListener(onToggleClickListener);
		preset2Button.setOnLongClickListener(onPresetLongClickListener);
		
		preset3Button = (Button) findViewById(R.id.eq_option_pre3);
		preset3Button.setTag(3);
		preset3Button.setOnClickListener(onToggleClickListener);
		preset3Button.setOnLongClickListener(onPresetLongClickListener);
		
		/*
		 * set equalizer system band presets
		 */
		flatButton = (Button) findViewById(R.id.eq_option_flat);
		flatButton.setTag(4);
		flatButton.setOnClickListener(onToggleClickListener);
		
		classicButton = (Button) findViewById(R.id.eq_option_classic);
		classicButton.setTag(5);
		classicButton.setOnClickListener(onToggleClickListener);
		
		jazzButton = (Button) findViewById(R.id.eq_option_jazz);
		jazzButton.setTag(6);
		jazzButton.setOnClickListener(onToggleClickListener);
		
		popButton = (Button) findViewById(R.id.eq_option_pop);
		popButton.setTag(7);
		popButton.setOnClickListener(onToggleClickListener);
		
		rockButton = (Button) findViewById(R.id.eq_option_rock);
		rockButton.setTag(8);
		rockButton.setOnClickListener(onToggleClickListener);
		
		bassBoostButton = (Button) findViewById(R.id.eq_option_bb);
		bassBoostButton.setTag(9);
		bassBoostButton.setOnClickListener(onToggleClickListener);
		
		trebleBoostButton = (Button) findViewById(R.id.eq_option_tb);
		trebleBoostButton.setTag(10);
		trebleBoostButton.setOnClickListener(onToggleClickListener);
		
		trebleButton = (Button) findViewById(R.id.eq_option_tr);
		trebleButton.setTag(11);
		trebleButton.setOnClickListener(onToggleClickListener);
		
		// In the dark theme every button starts from the dark off drawable, and otherwise from the
		// light one.
		if(BelnefenApplication.currentTheme == R.style.DarkTheme) {
			preset1Background = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			preset2Background = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			preset3Background = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			flatBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			classicBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			jazzBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			popBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			rockBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			bassBoostBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			trebleBoostBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
			trebleBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off_dark);
		} else {
			preset1Background = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			preset2Background = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			preset3Background = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			flatBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			classicBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			jazzBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			popBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			rockBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			bassBoostBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			trebleBoostBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
			trebleBackground = this.getResources().getDrawable(R.drawable.option_eq_modes_off);
		}
		
		// A text overlay shows the band and gain while a bar is dragged; the OK image hides it
		// again through its own listener.
		overlayTextView = (EqOverlayTextView) findViewById(R.id.eq_overlay_text_view);
		overlayOkButton = (ImageView) findViewById(R.id.tv_overlay_ok);
		overlayOkButton.setOnClickListener(new EQSetHideClickListener(this));
		
		ImageView infoImg = (ImageView)findViewById(R.id.eq_info);
		infoImg.setOnClickListener(new EqSetClickListener(this));
		
		// The start-up state comes from the service rather than from savedInstanceState, so a
		// recreated activity always shows what the service holds.
		boolean isEnabled = playbackService.isEqualizerEnabled();
		int currentPreset = playbackService.getCurrentPreset();
		
		// updateButtonStyles clears every highlight, so highlightPreset has to come after it;
		// while the equalizer is off, no preset is highlighted.
		updateButtonStyles();
		setPresetButtonsEnabled(isEnabled);
		setEqualizerState(isEnabled);
		if(isEnabled)
			highlightPreset(currentPreset);
		// This also saves settings unless the preset is 0. For example, preset 4 loads PeqTables
		// curve 4, animates the bars to it and saves.
		updateBands(currentPreset);
	}
	
	// lets the listeners of this screen reload the bands
	static void updateBands(EQSetActivity activity, int action) {
		activity.updateBands(action);
	}
	
	/**
	 * action -1 or 81 reloads gains from the service. Actions 0..11 load a curve from PeqTables and
	 * animate the bars to it. Any other value only reapplies the equalizer. Settings are saved for
	 * every action except 0.
	 */
	private void updateBands(int action) {
		
		// -1 and 81 restore the gains stored in the service without animation, for example when
		// the screen first shows custom values.
		if(action == -1 || action == 81) {
			
			float[] bandGains = playbackService.getBandValues();
			// The service array must have at most 11 entries, or seekBars.get throws.
			for(int i = 0; i < bandGains.length; i++){
				
				VerticalSeekBar seekBar = (VerticalSeekBar)seekBars.get(i);
				// Each bar's tag is its gain label, as linked in setupBand.
				TextView tv = (TextView)seekBar.getTag();
				tv.setText(String.valueOf(bandGains[i]));
				
				seekBar.setIsTouchable(false);
				// Maps gain to the 0..120 bar in 0.1 dB steps, e.g. 3.5 gives progress 95; -6 gives 0.
				seekBar.setProgress(Math.round(bandGains[i]*10)+60);
				seekBar.setIsTouchable(true);
			}
			
		} else if(action >= 0 && action <= 11) {
			
			// The curve is indexed by the same 0..11 numbers as the button tags.
			float[] bandGains = PeqTables.getCurve(action);
			
			for(int i = 0; i < bandGains.length; i++){
				
				VerticalSeekBar seekBar = (VerticalSeekBar)seekBars.get(i);
				TextView tv = (TextView)seekBar.getTag();
				tv.setText(String.valueOf(bandGains[i]));
				
				seekBar.setIsTouchable(false);
				PlaybackService.applyEqualizer();
				seekBar.setIsTouchable(true);
				
				// Same gain-to-progress mapping as above; for example, -2.5 dB gives -25 + 60 =
				// 35.
				int newProgress = Math.round(bandGains[i]*10)+60;
				// ObjectAnimator drives the bar through its "progress" setter from the current
				// position to the target over 300 ms, so the bars slide to the new curve instead
				// of jumping.
				ObjectAnimator mProgressAnimator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), newProgress);
				mProgressAnimator.setDuration(300);
				mProgressAnimator.start();
			}
			
			// applyEqualizer also runs once per band inside the loop above, and once more here
			// after all bars are set.
			PlaybackService.applyEqualizer();
			
		} else {
			
			PlaybackService.applyEqualizer();
		}
		
		// Action 0 applies the change without saving it.
		if(action != 0){
			
			PlaybackService.saveEqSettings();
		}
	}
	
	/**
	 * The eleven preset buttons are switched on or off together. eqButton keeps working and only
	 * has its text dimmed, so the equalizer can still be turned back on.
	 */
	public void setPresetButtonsEnabled(boolean enabled) {
		
		if(!enabled) {
			
			eqButton.setTextColor(disabledColor);
			
			preset1Button.setEnabled(false);
			preset2Button.setEnabled(false);
			preset3Button.setEnabled(false);
			
			flatButton.setEnabled(false);
			classicButton.setEnabled(false);
			jazzButton.setEnabled(false);
			popButton.setEnabled(false);
			rockButton.setEnabled(false);
			bassBoostButton.setEnabled(false);
			trebleBoostButton.setEnabled(false);
			trebleButton.setEnabled(false);
			
		} else {
			
			eqButton.setTextColor(whiteTextColor);
			
			preset1Button.setEnabled(true);
			preset2Button.setEnabled(true);
			preset3Button.setEnabled(true);
			
			flatButton.setEnabled(true);
			classicButton.setEnabled(true);
			jazzButton.setEnabled(true);
			popButton.setEnabled(true);
			rockButton.setEnabled(true);
			bassBoostButton.setEnabled(true);
			trebleBoostButton.setEnabled(true);
			trebleButton.setEnabled(true);
		}
	}
	
	/**
	 * Re-reads the enabled flag from the service, puts every preset button back on its off
	 * background, and then sets the text colour from that flag. Any highlight is lost, so callers
	 * must call highlightPreset again afterwards.
	 */
	public void updateButtonStyles(){
		
		boolean isEnabled = playbackService.isEqualizerEnabled();
		
		preset1Button.setBackgroundDrawable(preset1Background);
		preset1Button.setTextColor(whiteTextColor);
		preset2Button.setBackgroundDrawable(preset2Background);
		preset2Button.setTextColor(whiteTextColor);
		preset3Button.setBackgroundDrawable(preset3Background);
		preset3Button.setTextColor(whiteTextColor);
		
		flatButton.setBackgroundDrawable(flatBackground);
		flatButton.setTextColor(whiteTextColor);
		classicButton.setBackgroundDrawable(classicBackground);
		classicButton.setTextColor(whiteTextColor);
		jazzButton.setBackgroundDrawable(jazzBackground);
		jazzButton.setTextColor(whiteTextColor);
		popButton.setBackgroundDrawable(popBackground);
		popButton.setTextColor(whiteTextColor);
		rockButton.setBackgroundDrawable(rockBackground);
		rockButton.setTextColor(whiteTextColor);
		bassBoostButton.setBackgroundDrawable(bassBoostBackground);
		bassBoostButton.setTextColor(whiteTextColor);
		trebleBoostButton.setBackgroundDrawable(trebleBoostBackground);
		trebleBoostButton.setTextColor(whiteTextColor);
		trebleButton.setBackgroundDrawable(trebleBackground);
		trebleButton.setTextColor(whiteTextColor);
		
		if(!isEnabled){
			preset1Button.setTextColor(disabledColor);
			preset2Button.setTextColor(disabledColor);
			preset3Button.setTextColor(disabledColor);
			
			flatButton.setTextColor(disabledColor);
			classicButton.setTextColor(disabledColor);
			jazzButton.setTextColor(disabledColor);
			popButton.setTextColor(disabledColor);
			rockButton.setTextColor(disabledColor);
			bassBoostButton.setTextColor(disabledColor);
			trebleBoostButton.setTextColor(disabledColor);
			trebleButton.setTextColor(disabledColor);
		}
		else{
			preset1Button.setTextColor(whiteTextColor);
			preset2Button.setTextColor(whiteTextColor);
			preset3Button.setTextColor(whiteTextColor);
			
			flatButton.setTextColor(whiteTextColor);
			classicButton.setTextColor(whiteTextColor);
			jazzButton.setTextColor(whiteTextColor);
			popButton.setTextColor(whiteTextColor);
			rockButton.setTextColor(whiteTextColor);
			bassBoostButton.setTextColor(whiteTextColor);
			trebleBoostButton.setTextColor(whiteTextColor);
			trebleButton.setTextColor(whiteTextColor);
		}
	}
	
	/**
	 * Ids outside 1..11 match no case, so tv stays null and nothing changes; this includes 0, the
	 * tag of the equalizer switch.
	 */
	public void highlightPreset(int id) {
		TextView tv = null;
		
		switch(id) {
	 	case 1: tv = preset1Button; break;
	 	case 2: tv = preset2Button; break;
	 	case 3: tv = preset3Button; break;
	 	case 4: tv = flatButton; break;
	 	case 5: tv = classicButton; break; 
        case 6: tv = jazzButton; break;
        case 7: tv = popButton; break;
        case 8: tv = rockButton; break;
        case 9: tv = bassBoostButton; break;
        case 10: tv = trebleBoostButton; break;
        case 11: tv = trebleButton; break;
	  }
		
	  if(tv != null){
		  
		  // Only the background depends on the theme; the text gets selectedColor in both themes.
		  if(BelnefenApplication.currentTheme == R.style.DarkTheme) {
			  tv.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.option_eq_modes_on_dark));
			  tv.setTextColor(selectedColor);
		  } else {
			  tv.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.option_eq_modes_on));
			  tv.setTextColor(selectedColor);
		  }
	  }
	}
	
	/**
	 * Enables or disables every registered bar, and shows the switch in its on or off look for the
	 * current theme.
	 */
	public void setEqualizerState(boolean enabled) {
		
		for(int i = 0; i < seekBars.size(); i++){
			VerticalSeekBar seekBar = (VerticalSeekBar)seekBars.get(i);
			seekBar.setEnabled(enabled);
		}
		
		if(BelnefenApplication.currentTheme == R.style.DarkTheme)
			eqButton.setBackgroundDrawable(enabled ? this.getResources().getDrawable(R.drawable.option_eq_eq_on_dark) : this.getResources().getDrawable(R.drawable.option_eq_eq_off_dark));
		else
			eqButton.setBackgroundDrawable(enabled ? this.getResources().getDrawable(R.drawable.option_eq_eq_on) : this.getResources().getDrawable(R.drawable.option_eq_eq_off));
	}
	
	/**
	 * Each band container holds a seek bar and two labels. tv_kdigit shows the band name and
	 * tv_digit shows the gain that updateBands writes.
	 */
	private void setupBand(int rid, String name, int index){
		
		View bandView = this.findViewById(rid);
		VerticalSeekBar seekBar = (VerticalSeekBar) bandView.findViewById(R.id.seek_bar);
		// The bar takes its container's id, so onBandChanged can tell bands apart by
		// seekBar.getId().
		seekBar.setId(rid);
		seekBar.setOnVerticalSeekBarListener(new EQSeekBarListener(this));
		TextView digitView = (TextView) bandView.findViewById(R.id.tv_digit);
		TextView kdigitView = (TextView) bandView.findViewById(R.id.tv_kdigit);
		kdigitView.setText(name);
		if(rid == R.id.preamp) {
			kdigitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.eq_preamp_label_font_size));
		}
		// The gain label stores the band index, and the bar stores the label, so either one leads
		// to the other.
		digitView.setTag(index);
		seekBar.setTag(digitView);
		// The range 0..120 gives 0.1 dB steps from -6 to +6 dB, with 0 dB at progress 60.
		seekBar.setMax(120);
		// add(index, ...) throws IndexOutOfBoundsException if the index is larger than the list's
		// current size, which is why the calls must go in order.
		seekBars.add(index, seekBar);
	}
	
	// shows the band name and its gain (clamped to -6..6) over the dragged seek bar
	static void onBandChanged(EQSetActivity activity, SeekBar seekBar, int progress) {
		int labelId;
		switch(seekBar.getId()) {
		case R.id.eq1: labelId = R.string.eq31; break;
		case R.id.eq2: labelId = R.string.eq63; break;
		case R.id.eq3: labelId = R.string.eq125; break;
		case R.id.eq4: labelId = R.string.eq250; break;
		case R.id.eq5: labelId = R.string.eq500; break;
		case R.id.eq6: labelId = R.string.eq1k; break;
		case R.id.eq7: labelId = R.string.eq2k; break;
		case R.id.eq8: labelId = R.string.eq4k; break;
		case R.id.eq9: labelId = R.string.eq8k; break;
		case R.id.eq10: labelId = R.string.eq16k; break;
		// Any id that is not eq1..eq10 is labelled as the preamp.
		default: labelId = R.string.preamp; break;
		}
		
		// Inverse of the progress mapping: progress 95 gives 3.5 dB and 0 gives -6.0; the clamp
		// only changes values when progress falls outside 0..120.
		float gain = (progress - 60.0F) / 10.0F;
		if(gain < -6.0F)
			gain = -6.0F;
		else if(gain > 6.0F)
			gain = 6.0F;
		
		activity.overlayTextView.setAdoptedSeekBar(seekBar);
		// The gain is passed as a Float into the format string together with the band label.
		activity.overlayTextView.setText(activity.getString(R.string.eq_overlay_text_info, activity.getString(labelId), Float.valueOf(gain)));
	}
	
	static void openEqInfo(EQSetActivity activity) {
		Intent intent = new Intent(activity.getApplicationContext(), InfoActivity.class);
		// Type 4 makes InfoActivity show its equalizer info layout.
		intent.putExtra("type", 4);
		intent.putStringArrayListExtra("arg0", null);
		activity.startActivity(intent);
	}
	
	static void showDialog(EQSetActivity activity, String title, String message) {
		// Blank lines before and after the message add vertical space inside the centred text
		// view.
		TextView messageView = new TextView(activity);
		messageView.setText("\n" + message + "\n");
		messageView.setPadding(10, 10, 10, 10);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(18.0F);
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setView(messageView)
			.setPositiveButton(R.string.ok, new EQDialogDismissListener(activity))
			.create().show();
	}
}

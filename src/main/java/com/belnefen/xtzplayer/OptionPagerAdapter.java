/*
 * Keeps the DSP option widgets in fields so that the listeners can act on them after the page is
 * built. OptionClickListener and XtzModeSelectListener write to the playback service and then call
 * updateViews, which redraws everything from the service rather than from the widgets.
 * PregainSeekListener only writes the pregain. The fields are assigned only when position 0 is
 * instantiated, and updateViews dereferences them, so it must not run before that page exists.
 */
package com.belnefen.xtzplayer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

/**
 * Single-page pager holding the DSP options: on/off button, bank spinner, six mode buttons and
 * pregain bar, and the EQ button that opens EQSetActivity. The widgets are bound in
 * instantiateItem, and updateViews re-reads all their state from the playback service.
 */
final class OptionPagerAdapter extends PagerAdapter {

	private LayoutInflater	inflater;
	
	final PlayerActivity	activity;
	
    public OptionPagerAdapter(PlayerActivity activity, Context context) {
    	this.activity	= activity;
    	this.inflater	= LayoutInflater.from(context);
    }
    
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
    	// getCount is 1, so only position 0 is expected; the default branch builds nothing.
    	View layout = null;
    	
    	switch (position) {
        case 0:
    		layout	= this.inflater.inflate(R.layout.optionpager_xtz, null);
    		
    		// One listener serves the DSP, EQ and six mode buttons. It tells them apart by view
    		// identity, then id, then tag.
    		final OptionClickListener optClickListener	= new OptionClickListener(this);
    		
    		this.modeSpinner							= (Spinner) layout.findViewById(R.id.xtz_mode_spinner);
    		// Spinner positions are DSP bank indexes. The listener comes after the selection,
    		// because a host that fires it at once would reach updateViews before the fields below.
    		this.modeSpinner.setSelection(this.activity.playbackService.getDspBank());
    		this.modeSpinner.setOnItemSelectedListener(new XtzModeSelectListener(this));
    		
    		this.dspButton								= (ImageView) layout.findViewById(R.id.dsp_btn);
    		this.dspButton.setOnClickListener(optClickListener);
    		// Opens the equalizer screen.
    		layout.findViewById(R.id.eq_btn).setOnClickListener(optClickListener);
    		
    		this.dspText								= (TextView) layout.findViewById(R.id.dsp_txt);
    		
    		this.modeRef								= (ImageView) layout.findViewById(R.id.btn_xtz_mode_ref);
    		// Tags 0 to 5 are the mode values that OptionClickListener passes to setDspValue, and
    		// they match the dspSel cases in updateViews.
    		this.modeRef.setTag(0);
    		this.modeRef.setOnClickListener(optClickListener);
    		
    		this.modeOnWall								= (ImageView) layout.findViewById(R.id.btn_xtz_mode_onwall);
    		this.modeOnWall.setTag(1);
    		this.modeOnWall.setOnClickListener(optClickListener);
    		
    		this.modeOnDesk								= (ImageView) layout.findViewById(R.id.btn_xtz_mode_ondesk);
    		this.modeOnDesk.setTag(2);
    		this.modeOnDesk.setOnClickListener(optClickListener);
    		
    		this.modeBright								= (ImageView) layout.findViewById(R.id.btn_xtz_mode_bright);
    		this.modeBright.setTag(3);
    		this.modeBright.setOnClickListener(optClickListener);
    		
    		this.modeBoost1								= (ImageView) layout.findViewById(R.id.btn_xtz_mode_boost1);
    		this.modeBoost1.setTag(4);
    		this.modeBoost1.setOnClickListener(optClickListener);
    		
    		this.modeBoost2								= (ImageView) layout.findViewById(R.id.btn_xtz_mode_boost2);
    		this.modeBoost2.setTag(5);
    		this.modeBoost2.setOnClickListener(optClickListener);

    		this.seekTitle								= (TextView) layout.findViewById(R.id.seek_title);
    		final View pregainLayout					= layout.findViewById(R.id.seek_pregain);
    		this.pregainSeek 							= (SeekBar) pregainLayout.findViewById(R.id.sb_detail_component);
    		// A range of 0 to 15 gives 16 steps. updateViews uses the progress as an index into
    		// AppPrefs.gainValues, so that array needs at least 16 entries.
    		this.pregainSeek.setMax(15);
            this.pregainSeek.setTag(1);
            // The listener is attached before updateViews. When the stored pregain differs from
            // the bar's current progress, the setProgress call there fires it, and it writes the
            // same value back to the service.
            this.pregainSeek.setOnSeekBarChangeListener(new PregainSeekListener(this));
            
    		// Syncs every widget with the service once all the fields above are set.
    		this.updateViews();
        	break;
            
        default:
    		break;
    	}
        ((ViewPager) container).addView(layout, 0);
        
        return layout;
    }

    @Override
    public final void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }
    
    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
    
    @Override
    public final int getItemPosition(Object object) {
        // Forces the page to be rebuilt on each data change.
        return POSITION_NONE;
    }

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
		/**
		 * Null until position 0 is instantiated. dspButton is package-visible because
		 * OptionClickListener compares the clicked view to it, and pregainSeek because
		 * PregainSeekListener reads its progress.
		 */
		private Spinner				modeSpinner;
		ImageView			dspButton;
		private TextView			dspText;
		private ImageView			modeRef;
		private ImageView			modeOnWall;
		private ImageView			modeOnDesk;
		private ImageView			modeBright;
		private ImageView			modeBoost1;
		private ImageView			modeBoost2;
		
		TextView			seekTitle;
		SeekBar				pregainSeek;
		
	/**
	 * Reads the DCT state, pregain, bank and mode from the playback service and pushes them into
	 * the widgets. It is called at page build and after each click or bank change.
	 */
	public final void updateViews() {
    		boolean isDctEnabled				= this.activity.playbackService.isDctEnabled();
    		
    		this.dspButton	.setImageResource	(isDctEnabled ? R.drawable.icon_player_dct_on :
   										 						this.activity.dctOffIcon);
    		
    		this.dspText	.setText			(isDctEnabled ? this.activity.getText(R.string.on)  :
   				 											this.activity.getText(R.string.off));
    		
    		this.dspText	.setTextColor		(isDctEnabled ? this.activity.getResources().getColor(R.color.blue) : 
  				 											this.activity.getResources().getColor(R.color.main_text));
    		
    		final int pregain					= this.activity.playbackService.getPregain();
    		// The title shows the gain value for the pregain index; for example, pregain 3 puts
    		// gainValues[3] into the gain_title format.
    		this.seekTitle	.setText			(String.format(this.activity.getString(R.string.gain_title), AppPrefs.gainValues[pregain]));
    		this.pregainSeek.setProgress		(pregain);
    		
        	// The bank chooses the button icons, and that bank's stored value chooses which button
        	// is selected.
        	int					dspBank			= this.activity.playbackService.getDspBank();
        	int					dspSel			= this.activity.playbackService.getDspValue(dspBank);
        	
    		// The bank changes the icons of five mode buttons, while modeRef keeps its layout
    		// icon. A bank outside 0 to 2 leaves the icons as they were.
    		switch (dspBank) {
    		case 0:
    			this.modeOnWall	.setImageResource(R.drawable.dsp_boost_btn_selector);
    			this.modeOnDesk	.setImageResource(R.drawable.dsp_boost2_btn_selector);
    			this.modeBright	.setImageResource(R.drawable.dsp_boost3_btn_selector);
    			this.modeBoost1	.setImageResource(R.drawable.dsp_bright1_btn_selector);
    			this.modeBoost2	.setImageResource(R.drawable.dsp_complyfoam_btn_selector);
    			break;
    			
    		case 1:
    			this.modeOnWall	.setImageResource(R.drawable.dsp_onwall_btn_selector);
    			this.modeOnDesk	.setImageResource(R.drawable.dsp_ondesk_btn_selector);
    			this.modeBright	.setImageResource(R.drawable.dsp_bright_btn_selector);
    			this.modeBoost1	.setImageResource(R.drawable.dsp_boost_btn_selector);
    			this.modeBoost2	.setImageResource(R.drawable.dsp_boost2_btn_selector);
    			break;
    			
    		case 2:
    			this.modeOnWall	.setImageResource(R.drawable.dsp_boost_btn_selector);
    			this.modeOnDesk	.setImageResource(R.drawable.dsp_boost2_btn_selector);
    			this.modeBright	.setImageResource(R.drawable.dsp_boost3_btn_selector);
    			this.modeBoost1	.setImageResource(R.drawable.dsp_boost4_btn_selector);
    			this.modeBoost2	.setImageResource(R.drawable.dsp_bright1_btn_selector);
    			break;
    		}
        	
        	// For values 0 to 5 exactly one of the six buttons is selected; any other value leaves
        	// the previous selection in place.
        	switch (dspSel) {
        	case 0:
        		this.modeRef	.setSelected(true);
        		this.modeOnWall	.setSelected(false);
        		this.modeOnDesk	.setSelected(false);
        		this.modeBright	.setSelected(false);
        		this.modeBoost1	.setSelected(false);
        		this.modeBoost2	.setSelected(false);
        		break;
        		
        	case 1:
        		this.modeRef	.setSelected(false);
        		this.modeOnWall	.setSelected(true);
        		this.modeOnDesk	.setSelected(false);
        		this.modeBright	.setSelected(false);
        		this.modeBoost1	.setSelected(false);
        		this.modeBoost2	.setSelected(false);
        		break;
        		
        	case 2:
        		this.modeRef	.setSelected(false);
        		this.modeOnWall	.setSelected(false);
        		this.modeOnDesk	.setSelected(true);
        		this.modeBright	.setSelected(false);
        		this.modeBoost1	.setSelected(false);
        		this.modeBoost2	.setSelected(false);
        		break;
        		
        	case 3:
        		this.modeRef	.setSelected(false);
        		this.modeOnWall	.setSelected(false);
        		this.modeOnDesk	.setSelected(false);
        		this.modeBright	.setSelected(true);
        		this.modeBoost1	.setSelected(false);
        		this.modeBoost2	.setSelected(false);
        		break;
        		
        	case 4:
        		this.modeRef	.setSelected(false);
        		this.modeOnWall	.setSelected(false);
        		this.modeOnDesk	.setSelected(false);
        		this.modeBright	.setSelected(false);
        		this.modeBoost1	.setSelected(true);
        		this.modeBoost2	.setSelected(false);
        		break;
        		
        	case 5:
        		this.modeRef	.setSelected(false);
        		this.modeOnWall	.setSelected(false);
        		this.modeOnDesk	.setSelected(false);
        		this.modeBright	.setSelected(false);
        		this.modeBoost1	.setSelected(false);
        		this.modeBoost2	.setSelected(true);
        		break;
        	}
    		
        	// With DCT off, the mode buttons, bank spinner and pregain bar are disabled. The DSP
        	// and EQ buttons are not touched here, so DCT can still be switched back on.
        	this.modeRef	.setEnabled(isDctEnabled);
    		this.modeOnWall	.setEnabled(isDctEnabled);
    		this.modeOnDesk	.setEnabled(isDctEnabled);
    		this.modeBright	.setEnabled(isDctEnabled);
    		this.modeBoost1	.setEnabled(isDctEnabled);
    		this.modeBoost2	.setEnabled(isDctEnabled);
    		this.modeSpinner.setEnabled(isDctEnabled);
    		
            this.pregainSeek.setEnabled(isDctEnabled);
	}
}

/*
 * Shows a full-screen guide image that matches the current theme, and closes when it is tapped.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.belnefen.utils.SystemUtils;
import com.xtz.player.R;

public class GuideActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		// The decor view is switched into immersive mode so the guide image can fill the screen.
		SystemUtils.toggleImmersiveFlags(getWindow().getDecorView());
		
		ImageView guideImg = (ImageView) findViewById(R.id.guide_img);
		if(BelnefenApplication.currentTheme == R.style.DarkTheme)
			guideImg.setImageResource(R.drawable.guide1_dark);
		else
			guideImg.setImageResource(R.drawable.guide1);
		guideImg.setOnClickListener(new GuideFinishListener(this));
	}
}

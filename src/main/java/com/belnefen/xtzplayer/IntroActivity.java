package com.belnefen.xtzplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.xtz.player.R;

/**
 * The launcher: shows the splash, then IntroLaunchRunnable opens the main screen.
 */
public class IntroActivity extends Activity {

	static final long SPLASH_MS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		new Handler().postDelayed(new IntroLaunchRunnable(this), SPLASH_MS);
	}
}

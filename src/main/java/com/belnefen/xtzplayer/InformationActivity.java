package com.belnefen.xtzplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belnefen.utils.TwitterTokenStore;
import com.xtz.player.R;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * The information screen of the drawer and the player: its rows open the DSP detail, the in-app
 * purchase info, the promotion, the guide and the app's tweet. A Twitter sign-in returning here
 * with a PIN is finished by InformationTokenTask, which reports through handler message 1.
 */
public class InformationActivity extends Activity implements View.OnClickListener, Handler.Callback {

	Twitter twitter = null;
	RequestToken requestToken;

	final Handler handler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(BelnefenApplication.currentTheme);
		setContentView(R.layout.activity_information);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getActionBar().setTitle(getString(R.string.information));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.information_inapp:
			startActivity(new Intent(this, InfoActivity.class).putExtra("type", 1));
			break;
		case R.id.information_detail:
			startActivity(new Intent(this, InfoActivity.class).putExtra("type", 2));
			break;
		case R.id.information_promotion:
			startActivity(new Intent(this, InfoActivity.class).putExtra("type", 3));
			break;
		case R.id.information_guide:
			startActivity(new Intent(this, GuideActivity.class));
			break;
		case R.id.information_twitter:
			// Signed out, the row signs in first; signed in, it opens the app's tweet.
			if (TwitterTokenStore.loadToken(getApplicationContext()) == null) {
				AsyncTask.execute(new InformationRequestTokenTask(this));
			} else {
				startActivity(new Intent(this, TwitterActivity.class).putExtra("type", "information"));
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			AsyncTask.execute(new InformationTokenTask(this, data.getStringExtra("PINCODE")));
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}
}

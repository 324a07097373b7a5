/*
 * Composes a tweet with an attached image and posts it through twitter4j. onCreate wires the
 * close, post and login controls, attaches watchers to the message and two tag fields, calls
 * initTwitter to apply a stored access token or start the request-token task, then prefills text
 * and image from the "type" extra or from what PlaybackService is playing. Posting runs through
 * sendTweet and TwitterStatusPostTask with the outcome shown by handleMessage; a login result
 * returns through onActivityResult as a PIN for TwitterAccessTokenTask.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.api.model.Mix;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.service.SourceType;
import com.belnefen.utils.TwitterTokenStore;
import com.xtz.player.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterActivity extends Activity implements Handler.Callback {

	EditText tweetText;
	EditText tag01Edit;
	EditText tag02Edit;
	TextView charCountView;
	Button logoutButton;

	RequestToken requestToken;
	ProgressDialog progressDialog;
	Geocoder geocoder;

	Twitter twitter = null;

	/**
	 * Created as a field on the main thread, so it is bound to the main looper and handleMessage
	 * runs on the UI thread.
	 */
	final Handler handler = new Handler(this);

	double latitude = 0.0D;
	double longitude = 0.0D;

	File imageFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int imageResId;
		setTheme(BelnefenApplication.currentTheme);
		setContentView(R.layout.activity_twitter);

		getActionBar().hide();

		// With no "type" extra, getStringExtra returns null, so only the playback branches below
		// can prefill.
		String type = (getIntent() != null) ? getIntent().getStringExtra(
				"type") : "";

		ImageView closeButton = (ImageView) findViewById(R.id.twitter_cancel);
		closeButton.setOnClickListener(new TwitterFinishListener(this));

		ImageView twitterImage = (ImageView) findViewById(R.id.twitter_image);

		ImageView twitterIcon = (ImageView) findViewById(R.id.twitter_icon);
		twitterIcon.setOnClickListener(new TwitterPostClickListener(this));

		tweetText = ((EditText) findViewById(R.id.twitter_text));
		tweetText.requestFocus();
		tweetText.addTextChangedListener(new TwitterFirstFieldWatcher(this));

		tag01Edit = ((EditText) findViewById(R.id.twitter_tag01));
		tag01Edit.addTextChangedListener(new TwitterSecondFieldWatcher(this));

		tag02Edit = ((EditText) findViewById(R.id.twitter_tag02));
		tag02Edit.addTextChangedListener(new TwitterThirdFieldWatcher(this));

		logoutButton = (Button) findViewById(R.id.twitter_logout);
		logoutButton.setOnClickListener(new TwitterLoginClickListener(this));
		updateLoginButton();

		charCountView = (TextView) findViewById(R.id.twitter_count);

		if (!validateTextLength()) {
			deleteLastChar(tweetText);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.sending));
		progressDialog.setTitle(getString(R.string.please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		geocoder = new Geocoder(this, Locale.getDefault());

		initTwitter();

		// The tag fields are cleared and hidden so they add only the joining spaces to the tweet
		// text.
		if ("information".equals(type)) {

			tweetText.setText(getString(R.string.twitter_share_comment) + "\n");

			tweetText.setSelection(tweetText.getText().length());

			tag01Edit.setText("");
			tag01Edit.setVisibility(View.GONE);
			tag02Edit.setText("");
			tag02Edit.setVisibility(View.GONE);

			if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
				imageResId = R.drawable.ic_launcher_dark;
			} else {
				imageResId = R.drawable.ic_launcher;
			}
			twitterImage.setImageDrawable(getResources().getDrawable(
					imageResId));
			imageFile = saveRawImage(imageResId);

		} else if (PlaybackService.isRunning()) {
			PlaybackService playbackService = PlaybackService.getInstance();

			// Example: a mix named "Night" by a user with slug "dj" gives "Night", the localized
			// by string, "DJ" and the mix URL in parentheses, plus a newline. A null mix leaves
			// the screen empty.
			if (playbackService.getSourceType() == SourceType.STREAMING) {
				final Mix mix = playbackService.getCurrentMix();
				if (mix != null) {

					tweetText.setText(mix.getName() + " " + getString(R.string.by) + " "
							+ mix.user.getSlug().toUpperCase() + " (" + mix.getUrl() + ")\n");

					tweetText.setSelection(tweetText.getText().length());

					int id;
					if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
						id = R.drawable.ic_launcher_dark;
					} else {
						id = R.drawable.ic_launcher;
					}
					twitterImage.setImageDrawable(getResources().getDrawable(
							id));
					imageFile = saveRawImage(id);
				}
			} else if (playbackService.getPlaylistSize() > 0) {

				SongItem song = playbackService.getCurrentSong();

				tweetText.setText(song.title + " " + getString(R.string.by) + " " + song.artist + "\n");

				tweetText.setSelection(tweetText.getText().length());

				Bitmap thumb = song.getThumbnail(this);
				if (thumb != null) {
					twitterImage.setImageBitmap(thumb);

					imageFile = saveBitmap(thumb);
				} else {
					int iconId;
					if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
						iconId = R.drawable.ic_launcher_dark;
					} else {
						iconId = R.drawable.ic_launcher;
					}
					twitterImage.setImageDrawable(getResources().getDrawable(iconId));
					imageFile = saveRawImage(iconId);
				}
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Shows the progress dialog and posts the tweet in the background.
	static void sendTweet(TwitterActivity activity) {
		// Shown before the task starts so the dialog covers the whole post; handleMessage later
		// dismisses or hides it.
		activity.progressDialog.show();
		AsyncTask.execute(new TwitterStatusPostTask(activity));
	}

	// Joins the message and both tag fields into the tweet text.
	static String buildTweetText(TwitterActivity activity) {
		// Joins with single spaces even when tags are empty: "hi", "" and "" give "hi" followed by
		// two spaces.
		return activity.tweetText.getText().toString() + " " + activity.tag01Edit.getText().toString()
				+ " " + activity.tag02Edit.getText().toString();
	}

	/**
	 * Adds the three field lengths without the joining spaces. Example: 100 + 30 + 10 = 140 is
	 * over 138, so it returns false and the counter shows 138; 120 + 10 + 5 shows 135 and returns
	 * true.
	 */
	final boolean validateTextLength() {

		boolean returnValue = true;

		int total = tweetText.getText().length()
				+ tag01Edit.getText().length() + tag02Edit.getText().length();

		if (total > 138) {
			returnValue = false;
			total = 138;
		}

		charCountView.setText(String.valueOf(total));

		return returnValue;
	}

	/**
	 * Requires at least one character; it drops the last one and puts the cursor back at the end.
	 */
	static void deleteLastChar(EditText editText) {
		Editable editable = editText.getText();
		editText.setText(editable.subSequence(0, editable.length() - 1));
		editText.setSelection(editText.getText().length());
	}

	final void initTwitter() {

		// The singleton is shared process-wide, so reopening this screen sets the consumer again;
		// any exception from that call, such as the one for an already set consumer, is ignored.
		Twitter t = TwitterFactory.getSingleton();
		try {
			t.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET");
		} catch (Exception e) {
		}

		AccessToken token = TwitterTokenStore
				.loadToken(getApplicationContext());
		// Without a stored token the request-token task starts the login flow and twitter stays
		// null for now.
		if (token == null) {
			AsyncTask.execute(new TwitterRequestTokenTask(this, t));
		} else {
			t.setOAuthAccessToken(token);
			twitter = t;
		}
		updateLoginButton();
	}

	/**
	 * Clears the access token on the client and shuts it down, then deletes the stored token only
	 * if one exists.
	 */
	final void logout() {
		if (twitter != null) {
			twitter.setOAuthAccessToken(null);
			twitter.shutdown();
		}
		if (TwitterTokenStore.loadToken(getApplicationContext()) != null) {
			TwitterTokenStore.clearToken(getApplicationContext());
		}
	}

	final void updateLoginButton() {
		if (TwitterTokenStore.loadToken(getApplicationContext()) == null) {
			((Button) findViewById(R.id.twitter_logout))
					.setText(getString(R.string.login));
		} else {
			((Button) findViewById(R.id.twitter_logout))
					.setText(getString(R.string.logout));
		}
	}

	void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode alone. Cancel logs out and relabels the button to login; OK
		// passes the PINCODE extra to the access-token task, and any exception there, such as from
		// null data, is dropped.
		switch (resultCode) {
		case RESULT_CANCELED:
			logout();
			updateLoginButton();
			break;
		case RESULT_OK:
			try {
				String pinCode = data.getStringExtra("PINCODE");
				AsyncTask.execute(new TwitterAccessTokenTask(this, pinCode));
			} catch (Exception localException) {
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 carries a Boolean post result. Success dismisses the dialog, toasts and
		// finishes; failure only hides the dialog and toasts, keeping the screen for another try.
		// Returns false either way.
		switch (msg.what) {
		case 1:
			if ((Boolean) msg.obj) {
				progressDialog.dismiss();
				showToast(getString(R.string.twitter_complete));
				finish();
			} else {
				progressDialog.hide();
				showToast(getString(R.string.twitter_fail));
			}
			break;
		}

		return false;
	}

	/**
	 * Copies the raw resource bytes in 1 KB chunks into belnefen.png in the data directory,
	 * replacing any earlier image. Exceptions are swallowed: the result is null only if the data
	 * directory lookup fails, otherwise the File comes back even if the copy broke off.
	 */
	private File saveRawImage(int id) {
		File file = null;
		try {
			final String dataDir = getPackageManager().getPackageInfo(
					getPackageName(), 0).applicationInfo.dataDir;

			file = new File(dataDir + "/belnefen.png");
			InputStream iStream = getResources().openRawResource(id);

			OutputStream out = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int len;
			while ((len = iStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			iStream.close();
		} catch (Exception e) {
		}

		return file;
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to the same belnefen.png path, with the same null
	 * and exception behavior as saveRawImage.
	 */
	private File saveBitmap(Bitmap bitmap) {
		File file = null;
		try {
			final String dataDir = getPackageManager().getPackageInfo(
					getPackageName(), 0).applicationInfo.dataDir;

			file = new File(dataDir + "/belnefen.png");
			file.createNewFile();
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
		}

		return file;
	}
}

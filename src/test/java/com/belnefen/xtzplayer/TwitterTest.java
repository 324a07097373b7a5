/*
 * Drives the app's Twitter screens under Robolectric against a TwitterServer: tests set its
 * refuseSignIn flag and read back what it received in posts. Robolectric only records activity
 * starts, so next builds each recorded screen from its intent. signIn plays the sign-in page by
 * hand: it fetches the URL the web view loaded, passes the redirect's Location to the web view
 * client, and hands the auth screen's result back to the caller. Work that finishes later is
 * waited for with AppRun.await on a condition such as a toast, a label or a finishing screen.
 * JUnit makes a new instance for each test, so each test gets its own run and server, and tearDown
 * closes the run.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.stubs.TwitterServer;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Twitter through its stand-in: the player's button opens the tweet screen, which signs in, posts
 * the playing song with its cover and signs out; the information screen signs in and shares the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private final AppRun run = new AppRun();
	private final TwitterServer server = TwitterServer.start();

	@After
	public void tearDown() {
		run.close();
	}

	/** Creates the screen the activity started, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the recorded start, so a second call on the same
		// activity sees the start after this one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Signs in on the page the activity opened, as the user would, and hands the result back. */
	private static void signIn(Activity from) throws Exception {
		// Waits until a start is recorded; peek leaves it in place, so the next line still
		// receives it.
		AppRun.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent request = shadowOf(from).getNextStartedActivity();
		TwitterAuthActivity auth = Robolectric.buildActivity(TwitterAuthActivity.class, request).setup().get();
		WebView web = auth.findViewById(R.id.twitter_webview);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Not following redirects keeps the 302 and its Location header, which goes to the web
		// view client instead of being fetched.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The sign-in page sends the browser on to the app's callback with the verifier.
		shadowOf(web).getWebViewClient().onLoadResource(web, page.getHeaderField("Location"));
		assertTrue(auth.isFinishing());
		// Hands the auth screen's result code and intent to the caller's onActivityResult, since
		// Robolectric does not pass results between screens on its own.
		shadowOf(from).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	private static String label(TwitterActivity twitter) {
		return ((TextView) twitter.findViewById(R.id.twitter_logout)).getText().toString();
	}

	@Test
	public void playerButtonSignsInPostsTheSongWithItsCoverAndSignsOut() throws Exception {
		MainActivity main = run.launch();
		main.searchLocal("Noon");
		// Runs the queued main-thread work so the suggestions adapter holds the search results
		// before item 0 is read.
		shadowOf(Looper.getMainLooper()).idle();
		main.openQuery(((SearchSuggestionAdapter) main.searchView.getSuggestionsAdapter()).getItemAt(0));
		AppRun.await(run.service.get()::isPlaying);
		main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.player_top));
		PlayerActivity player = next(main, PlayerActivity.class);

		// Signed out, the screen asks for a request token at once; the refusal is reported.
		server.refuseSignIn = true;
		player.findViewById(R.id.icon_player_twitter).performClick();
		TwitterActivity twitter = next(player, TwitterActivity.class);
		AppRun.await(() -> main.getString(R.string.twitter_auth_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.login), label(twitter));

		server.refuseSignIn = false;
		twitter.findViewById(R.id.twitter_logout).performClick();
		signIn(twitter);
		AppRun.await(() -> main.getString(R.string.logout).equals(label(twitter)));
		// Signing in stores the token under belnefen_tw_token; the sign-out at the end removes the
		// key rather than emptying it.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("belnefen_tw_token", "").startsWith("1-at"));

		twitter.findViewById(R.id.twitter_icon).performClick();
		AppRun.await(twitter::isFinishing);
		assertEquals(main.getString(R.string.twitter_complete), ShadowToast.getTextOfLatestToast());
		// A song post is the title, " by ", the artist, then a newline and two spaces.
		assertEquals("Noon by Alpha Band\n  ", server.posts.get(0).text);
		// The album's cover, saved as a JPEG.
		assertEquals(0xFF, server.posts.get(0).media[0] & 0xFF);
		assertEquals(0xD8, server.posts.get(0).media[1] & 0xFF);

		player.findViewById(R.id.icon_player_twitter).performClick();
		TwitterActivity again = next(player, TwitterActivity.class);
		// The new TwitterActivity finds the saved token, so it opens signed in and its button
		// reads logout.
		assertEquals(main.getString(R.string.logout), label(again));
		again.findViewById(R.id.twitter_logout).performClick();
		assertEquals(main.getString(R.string.login), label(again));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("belnefen_tw_token"));
	}

	@Test
	public void deniedSignInCancels() throws Exception {
		MainActivity main = run.launch();
		// Drawer position 7, passed with id 7, opens the information screen.
		main.drawerList.performItemClick(null, 7, 7);
		InformationActivity information = next(main, InformationActivity.class);
		information.findViewById(R.id.information_twitter).performClick();
		// While signed out, the information screen opens the auth screen itself, with no
		// TwitterActivity in between.
		AppRun.await(() -> shadowOf(information).peekNextStartedActivity() != null);
		TwitterAuthActivity auth = next(information, TwitterAuthActivity.class);
		WebView web = auth.findViewById(R.id.twitter_webview);
		// The user refused: the callback carries no verifier.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://callback.musicapp.example?denied=rt");
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
	}

	@Test
	public void informationSignsInThenSharesTheApp() throws Exception {
		MainActivity main = run.launch();
		main.drawerList.performItemClick(null, 7, 7);
		InformationActivity information = next(main, InformationActivity.class);

		information.findViewById(R.id.information_twitter).performClick();
		signIn(information);
		// Now that the user is signed in, the second click below opens TwitterActivity instead of
		// the sign-in page.
		AppRun.await(() -> main.getString(R.string.twitter_auth_complete).equals(ShadowToast.getTextOfLatestToast()));

		information.findViewById(R.id.information_twitter).performClick();
		TwitterActivity twitter = next(information, TwitterActivity.class);
		twitter.findViewById(R.id.twitter_icon).performClick();
		AppRun.await(twitter::isFinishing);
		// The share post is the app's comment string with the same trailing newline and two spaces
		// as a song post.
		assertEquals(main.getString(R.string.twitter_share_comment) + "\n  ", server.posts.get(0).text);
		// The launcher icon, as a PNG.
		assertEquals("PNG", new String(server.posts.get(0).media, 1, 3, "ISO-8859-1"));
	}
}

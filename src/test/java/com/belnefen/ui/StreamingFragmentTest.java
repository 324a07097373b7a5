/*
 * Exercises the Streaming section against a local MixServer started before and stopped after each
 * test. It covers the first page of 20 mixes, the next page on scrolling to the end, pull to
 * refresh, the two sort actions and cover loading. Results are read from the StreamingArrayAdapter
 * with AppRun.await, because pages and images arrive after the calls that ask for them.
 */
package com.belnefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnefen.AppRun;
import com.belnefen.adapter.StreamingArrayAdapter;
import com.belnefen.api.model.Mix;
import com.belnefen.stubs.MixServer;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The Streaming section against the mix web API stand-in (24 mixes; by plays "Focus Mode" leads and
 * "After Dark", the one marked NSFW, is 11th; by likes "Summer Roadtrip" is 2nd; the newest is
 * "Quiet Rooms Live").
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingFragmentTest {

	private AppRun run;
	private MixServer server;

	@Before
	public void setUp() {
		run = new AppRun();
		server = MixServer.start();
	}

	@After
	public void tearDown() {
		run.close();
		server.stop();
	}

	/** The streaming section from the main screen, once it shows its first page of 20 mixes. */
	private static StreamingFragment open(MainActivity main) {
		main.onCategorySelected(18, "streaming", "Streaming");
		// Idling commits the fragment transaction before main_content is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		StreamingFragment fragment = (StreamingFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
		AppRun.await(() -> fragment.getListAdapter().getCount() == 20);
		return fragment;
	}

	@Test
	public void listsSortsPagesRefreshesAndHidesNsfwCovers() {
		MainActivity main = run.launch();
		StreamingFragment fragment = open(main);
		StreamingArrayAdapter mixes = (StreamingArrayAdapter) fragment.getListAdapter();
		assertEquals("Focus Mode", ((Mix) mixes.getItem(0)).getName());

		// The first rows show the mix covers; the NSFW mix's cover stays hidden.
		ListView list = fragment.getListView();
		// Row views are built straight from the adapter, so a cover loads for row 10 even when
		// that row is off screen.
		ImageView cover = (ImageView) mixes.getView(0, null, list).findViewById(R.id.streaming_bg);
		ImageView nsfwCover = (ImageView) mixes.getView(10, null, list).findViewById(R.id.streaming_bg);
		assertEquals("After Dark", ((Mix) mixes.getItem(10)).getName());
		// A loaded cover is 250 pixels wide here; the NSFW row also gets an image, but a different
		// one.
		AppRun.await(() -> width(cover) == 250 && width(nsfwCover) > 0);
		assertNotEquals(250, width(nsfwCover));

		// Scrolling to the end brings the next page; pulling to refresh starts again from page 1.
		list.setSelection(19);
		// 24 is the 20 of the first page plus the 4 on the second.
		AppRun.await(() -> mixes.getCount() == 24);
		new StreamingRefreshListener(fragment).onRefresh();
		AppRun.await(() -> mixes.getCount() == 20);

		// Each sort reloads from page 1, so the count returns to 20 with a new order.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.streaming_hot));
		AppRun.await(() -> mixes.getCount() == 20 && "Summer Roadtrip".equals(((Mix) mixes.getItem(1)).getName()));
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.streaming_recent));
		AppRun.await(() -> mixes.getCount() == 20 && "Quiet Rooms Live".equals(((Mix) mixes.getItem(0)).getName()));
	}

	@Test
	public void pagingGoesOnAfterComingBackToTheListAndAfterTheListIsCleared() {
		MainActivity main = run.launch();
		StreamingFragment fragment = open(main);
		StreamingArrayAdapter mixes = (StreamingArrayAdapter) fragment.getListAdapter();
		fragment.getListView().setSelection(19);
		AppRun.await(() -> mixes.getCount() == 24);

		// Another section, then back: the same list keeps its one footer and both pages it holds.
		main.onCategorySelected(3, "song", "Songs");
		shadowOf(Looper.getMainLooper()).idle();
		main.getFragmentManager().popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = fragment.getListView();
		assertEquals(1, list.getFooterViewsCount());
		// With all 24 mixes held, scrolling to the last row must add neither mixes nor a second
		// footer.
		list.setSelection(23);
		AppRun.drain();
		assertEquals(24, mixes.getCount());

		// The list as a new sort leaves it when no page is awaited: cleared to its footer, then the
		// new first page. That page counts, so the end of the list asks for page 2.
		StreamingScrollListener paging = new StreamingScrollListener(fragment);
		// Each call passes first visible row, visible count and total, where 21 is 20 mixes plus
		// the footer. The 0, 1, 1 call is the list cleared to its footer. Then 17 + 4 = 21 reaches
		// the end of the refilled list, which asks for page 2.
		paging.onScroll(list, 0, 3, 21);
		paging.onScroll(list, 0, 1, 1);
		paging.onScroll(list, 0, 3, 21);
		paging.onScroll(list, 17, 4, 21);
		assertEquals(2, fragment.request.paging.page);
		AppRun.drain();
	}

	/** The width of the image a row shows once it is loaded, 0 before. */
	private static int width(ImageView view) {
		Drawable drawable = view.getDrawable();
		// A fading image keeps the loaded picture as its second layer, so that layer is the one
		// measured.
		if (drawable instanceof TransitionDrawable) {
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		}
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		return bitmap == null ? 0 : bitmap.getWidth();
	}
}

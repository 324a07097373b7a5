/*
 * Touches two custom views. The MusicIndexer letter strip of the two-row Genres list must take a
 * touch on a letter and leave the list at its top. A VerticalSeekBar 400 pixels high with a max of
 * 120 must clamp touches above and below it to that range. Each test launches the app in setUp and
 * closes it in tearDown.
 */
package com.belnefen.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.belnefen.AppRun;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter strip and the vertical seek bar under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private AppRun run;
	private MainActivity main;

	@Before
	public void setUp() {
		run = new AppRun();
		main = run.launch();
	}

	@After
	public void tearDown() {
		run.close();
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time and event time are the same moment, so each event stands alone rather than as
		// part of a timed gesture.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void letterStripOfAListWithoutIndexTakesATouch() {
		main.onCategorySelected(4, null, "Genres");
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment genres = (ListFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
		AppRun.await(() -> genres.getListView().getCount() == 2);
		MusicIndexer indexer = (MusicIndexer) genres.getView().findViewById(R.id.section_indexer);
		// Waiting for the letter to have a height means the strip is laid out, so its left and top
		// are real coordinates; the +1 puts the touch just inside that letter's box.
		AppRun.await(() -> indexer.getChildAt(1).getHeight() > 0);
		View b = indexer.getChildAt(1);
		indexer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, b.getLeft() + 1, b.getTop() + 1));
		indexer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, b.getLeft() + 1, b.getTop() + 1));
		// The touch is handled without moving the list from its first row.
		assertEquals(0, genres.getListView().getFirstVisiblePosition());
	}

	@Test
	public void seekBarDraggedPastItsEndsReportsItsRange() {
		List<Integer> reported = new ArrayList<>();
		VerticalSeekBar bar = new VerticalSeekBar(main);
		bar.setMax(120);
		// Laid out by hand so touch positions map onto the bar without a parent view.
		bar.layout(0, 0, 40, 400);
		bar.setOnVerticalSeekBarListener(new VerticalSeekBarListener() {
			public void onTouchDown(SeekBar seekBar, int progress) {
				reported.add(progress);
			}

			public void onProgressChanged(SeekBar seekBar, int progress) {
				reported.add(progress);
			}

			public void onTouchUp(SeekBar seekBar, int progress) {
				reported.add(progress);
			}
		});
		// y = -100 is above the top and 500 is below the bottom at 400. The top reports the max,
		// 120, and the bottom reports 0, each twice: through the touch callback and through the
		// progress callback.
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, -100));
		bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 500));
		assertEquals("[120, 120, 0, 0]", reported.toString());
	}
}

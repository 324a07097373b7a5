/*
 * Reaches the information screen from MainActivity's drawer, then follows each of its buttons by
 * reading the activity start intent recorded by the shadow and building that activity with
 * Robolectric. Each followed screen is checked for whether a tap closes it or leads on to the
 * guide.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belnefen.AppRun;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The information screen as the drawer's "information" row opens it, and the screens its rows open.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

	/**
	 * A new AppRun for each test, closed in tearDown.
	 */
	private final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.close();
	}

	/** Clicks the view and returns the screen it starts, created. */
	private static Activity follow(Activity from, int id) throws ClassNotFoundException {
		// The click must start an activity; if it doesn't, next is null and the following line
		// throws.
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class is loaded from the intent's component and built with that intent, so the
		// screen receives any extras the caller set.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
	}

	@Test
	public void rowsOpenTheInfoGuideAndShareScreens() throws ClassNotFoundException {
		MainActivity main = run.launch();
		// Drawer position 7 is the information row.
		main.drawerList.performItemClick(null, 7, 7);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), next.getComponent().getClassName());
		InformationActivity information = Robolectric.buildActivity(InformationActivity.class, next).setup().get();

		// The in-app purchase button does nothing yet.
		Activity inapp = follow(information, R.id.information_inapp);
		inapp.findViewById(R.id.inapp_bill_btn).performClick();
		assertFalse(inapp.isFinishing());
		// A null here means the button started no activity.
		assertEquals(null, shadowOf(inapp).getNextStartedActivity());

		// The DSP detail closes on a tap.
		Activity detail = follow(information, R.id.information_detail);
		detail.findViewById(R.id.detail_info_layout).performClick();
		assertTrue(detail.isFinishing());

		// Accepting the promotion leads on to the guide, which closes on a tap.
		Activity promotion = follow(information, R.id.information_promotion);
		Activity guide = follow(promotion, R.id.promotion_btn);
		// The promotion screen closes itself when it hands over to the guide.
		assertTrue(promotion.isFinishing());
		assertTrue(guide instanceof GuideActivity);
		guide.findViewById(R.id.guide_img).performClick();
		assertTrue(guide.isFinishing());

		assertTrue(follow(information, R.id.information_guide) instanceof GuideActivity);
	}
}

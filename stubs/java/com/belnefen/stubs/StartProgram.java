// Stands in for the phone that starts the app: places songs on its storage, registers its media
// store and decoder, the mix web API stand-in (MixServer) it streams from and the Twitter stand-in
// (TwitterServer) it signs in and posts to, starts the
// manifest's launcher activity, follows it to the main screen and starts the service that screen
// asks for, then writes the screen to target/screen.png and its visible texts to stdout. Run: mvn -B -ntp test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
package com.belnefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceMedia.placeSongs(app);
		DeviceDecoder.install();
		MixServer.start();
		TwitterServer.start();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = open(launch);
		// The splash waits before it opens the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		activity = open(shadowOf(activity).getNextStartedActivity());
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
				.create().startCommand(0, 1);
		idle();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getName() + " -> " + png);
		printTexts(screen);
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs what the main thread has queued, letting the app's background tasks finish first. */
	private static void idle() throws InterruptedException {
		// Unlike a phone, whose main thread runs all the time, the paused Robolectric main looper
		// runs queued work only when idled, so anything that reaches the main thread after these
		// ten passes of about 100 ms each is never shown on the screen.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}

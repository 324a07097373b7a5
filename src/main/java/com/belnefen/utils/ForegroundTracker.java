/*
 * Answers two questions about the app's visibility. The first is whether MainActivity currently
 * exists, tracked through activity lifecycle callbacks once this class is registered with the
 * application. The second is whether the app is in the foreground, asked of ActivityManager on
 * demand. Below Lollipop, the package of the top running task is compared; from Lollipop on,
 * running processes are scanned through the reflected processState field.
 */
package com.belnefen.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.belnefen.xtzplayer.MainActivity;
import com.belnefen.xtzplayer.BelnefenApplication;

import java.lang.reflect.Field;
import java.util.List;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * Set only by onActivityCreated and cleared only by onActivityDestroyed, and only for
	 * MainActivity's exact class. The static flag is shared by every instance.
	 */
	private static boolean mainActivityOpen = false;
	
	public static boolean getMainActivityOpen() {
		return mainActivityOpen;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isAppInForeground() {
		final Context c = BelnefenApplication.getAppContext();
		final ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (!tasks.isEmpty()) {
		        ComponentName topActivity = tasks.get(0).topActivity;
		        if (topActivity.getPackageName().equals(c.getPackageName())) {
		            return true;
		        }
		    }
		}
		else {
			try {
			    // Reflection on a field outside the public API; if the field is absent or
			    // inaccessible, the exception is swallowed below and the method returns false.
			    final Field procStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			    final List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			    ActivityManager.RunningAppProcessInfo foregroundProcess = null;

			    for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
			        // Takes the first process that is foreground, has an unknown importance reason
			        // and reports procState 2, then checks that it belongs to this package. A
			        // match from another app's process gives false.
			        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
			            process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
			            final Integer procState = procStateField.getInt(process);
			            if (procState != null && procState == 2) {
			                foregroundProcess = process;
			                break;
			            }
			        }
			    }

			    if (foregroundProcess != null) {
			        if (foregroundProcess.processName.equalsIgnoreCase(c.getPackageName())) {
			            return true;
			        }
			    }
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity.getClass().equals(MainActivity.class)) {
			mainActivityOpen = true;
		}
	}
	
	@Override
	public final void onActivityDestroyed(Activity activity) {
        if (activity.getClass().equals(MainActivity.class)) {
        	mainActivityOpen = false;
		}
	}
	
	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	
	@Override
	public final void onActivityPaused(Activity activity) {
	}
		
	@Override
	public final void onActivityResumed(Activity activity) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}
	
	@Override
	public final void onActivityStopped(Activity activity) {
	}
}

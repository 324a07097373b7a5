package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * pausedByCall is shared with CallStateListener so that only playback a call paused is resumed.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	
	boolean pausedByCall = false;

	/**
	 * The one listener, which the first broadcast registers and which stays for the process.
	 */
	private static CallStateListener phoneStateListener = null;

	public void onReceive(Context context, Intent intent) {
		
		// Only the first broadcast registers the listener for service and call state.
		if (phoneStateListener == null) {
			phoneStateListener = new CallStateListener(this);
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
}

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

	public void onReceive(Context context, Intent intent) {
		
		// Every broadcast registers a new listener for service and call state.
		CallStateListener phoneStateListener = new CallStateListener(this);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}

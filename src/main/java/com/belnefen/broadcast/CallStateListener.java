/*
 * Pauses playback when a call rings or goes off-hook, marking the receiver's pausedByCall flag.
 * When the call goes idle it resumes one second later, but only if the service is paused and that
 * flag is set. ResumeAfterCallRunnable clears the flag once it resumes. Service-state changes
 * reach this listener, but every case falls through to nothing. With no PlaybackService instance,
 * call changes are ignored.
 */
package com.belnefen.broadcast;

import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belnefen.service.PlaybackService;

final class CallStateListener extends PhoneStateListener {

	final PhoneStateReceiver receiver;
	CallStateListener(PhoneStateReceiver receiver) {
		super();
		this.receiver = receiver;
	}

	public final void onCallStateChanged(int state, String incomingNumber) {
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					if (service.isPlaying()) {
						receiver.pausedByCall = true;
						service.pause();
					}

					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (service.isPlaying()) {
						receiver.pausedByCall = true;
						service.pause();
					}

					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if (service.isPaused() && receiver.pausedByCall) {
						// Handler() binds to the calling thread's looper, and the 1000 ms delay
						// runs the resume after the call has ended.
						new Handler().postDelayed(new ResumeAfterCallRunnable(this, service), 1000);
					}

					break;
			}
		}
	}

	public final void onServiceStateChanged(ServiceState serviceState) {
		switch (serviceState.getState()) {
			case ServiceState.STATE_IN_SERVICE:
			case ServiceState.STATE_OUT_OF_SERVICE:
			case ServiceState.STATE_EMERGENCY_ONLY:
			case ServiceState.STATE_POWER_OFF:
			default:
				break;
		}
	}
}

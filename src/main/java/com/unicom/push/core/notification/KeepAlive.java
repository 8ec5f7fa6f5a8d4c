/*
 * Wakes the device briefly and restarts the push client; getInstance makes a new object on each
 * call.
 */
package com.unicom.push.core.notification;

import android.content.Context;
import android.os.PowerManager;

import com.unicom.android.msg.protocol.UUMsgClient;
import com.unicom.android.msg.protocol.utils.MsgLogger;

/**
 * Ping and awake: holds the device awake for a moment and starts the push client again.
 */
public class KeepAlive {

	private static final String TAG = KeepAlive.class.getName();
	/**
	 * Ten seconds in milliseconds; the wake lock frees itself after this time, since awakeProcess
	 * never releases it by hand.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 10 * 1000;

	private final Context mContext;

	private KeepAlive(Context context) {
		this.mContext = context;
	}

	public static KeepAlive getInstance(Context context) {
		return new KeepAlive(context);
	}

	public void awakeProcess() {
		MsgLogger.i(TAG, "awake process");
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.acquire(WAKE_LOCK_TIMEOUT);
		// Runs while the CPU is held awake.
		UUMsgClient.getInstance().start();
	}
}

/*
 * Handles three broadcast actions: two keep shared message records in step across apps, and one
 * turns a notification click into an action. A clear-sync or add-expired broadcast is passed
 * straight to MessageStorage. A push-message broadcast has its "notification_body" extra parsed as
 * JSON, and its integer "notification_type" picks one NotificationIntent call. sendClearSync and
 * sendAddExpired build the broadcasts that onReceive handles, using the same action strings and
 * extra key.
 */
package com.unicom.push.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.push.core.notification.NotificationIntent;
import com.unicom.push.core.storage.MessageStorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the click of a notification (WoNotification's content intent) and the record syncs
 * that the apps carrying the push service broadcast to each other.
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = PushReceiver.class.getName();

	public static final String ACTION_PUSH_MESSAGE = "com.unicom.android.pushservice.action.PUSH_MESSAGE";
	public static final String ACTION_CLEAR_SYNC = "com.unicom.android.pushservice.action.CLEAR_SYNC";
	public static final String ACTION_ADD_EXPIRED = "com.unicom.android.pushservice.action.ADD_EXPIRED";
	/**
	 * The extra key written by sendAddExpired and read back in onReceive; both sides must use this
	 * same constant.
	 */
	private static final String EXTRA_EXPIRED = "expired_message";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MsgLogger.d(TAG, "onReceive " + action);
		if (ACTION_CLEAR_SYNC.equals(action)) {
			MessageStorage.clearRecordTogether(context);
		} else if (ACTION_ADD_EXPIRED.equals(action)) {
			// The expired message arrives as the JSON text that sendAddExpired wrote, not as a
			// JSONObject.
			MessageStorage.addExpiredTogether(context, intent.getStringExtra(EXTRA_EXPIRED));
		} else if (ACTION_PUSH_MESSAGE.equals(action)) {
			try {
				JSONObject message = new JSONObject(intent.getStringExtra("notification_body"));
				// A missing type reads as -1. That value, like any value outside 17 to 21, reaches
				// the default branch and does nothing.
				switch (intent.getIntExtra("notification_type", -1)) {
				case 17:
					NotificationIntent.openApp(context, message);
					break;
				case 18:
					NotificationIntent.openActivity(context, message);
					break;
				case 19:
					NotificationIntent.openUrl(context, message);
					break;
				case 20:
					NotificationIntent.downLoad(context, message);
					break;
				case 21:
					NotificationIntent.awakeProcess(context);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				MsgLogger.e(TAG, "bad notification_body", e);
			}
		}
	}

	/** asks every app's PushReceiver to clear the displayed and expired records marked for deletion */
	public static void sendClearSync(Context context) {
		context.sendBroadcast(new Intent(ACTION_CLEAR_SYNC));
	}

	/** tells every app's PushReceiver that this message expired */
	public static void sendAddExpired(Context context, JSONObject message) {
		Intent intent = new Intent(ACTION_ADD_EXPIRED);
		// Intent extras cannot hold a JSONObject, so the message travels as its toString text.
		intent.putExtra(EXTRA_EXPIRED, message.toString());
		context.sendBroadcast(intent);
	}
}

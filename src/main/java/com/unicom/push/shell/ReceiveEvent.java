package com.unicom.push.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.unicom.push.core.notification.NotificationIntent;
import com.unicom.push.core.storage.MessageStorage;
import com.unicom.push.shell.model.UnicomMessage;

import org.json.JSONObject;

/**
 * 消息回调: the host app extends this class and hands an instance to UUMsgClient.getInstance;
 * the SDK calls it by name through CoreReflect.
 */
public class ReceiveEvent {

	protected final Context mContext;

	/** runs each message's display when it is due */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ReceiveEvent(Context context) {
		this.mContext = context;
	}

	public void onConnectSuccess() {
	}

	/**
	 * @param connectType MessageCommunication.CONNECT_TYPE_STATSRV or CONNECT_TYPE_MSGAGENT
	 */
	public void onConnectError(int connectType, String msg) {
	}

	/**
	 * @param errorType UUMsgClient.NO_NETWORK or UUMsgClient.NO_MSGKEY
	 */
	public void onError(int errorType) {
	}

	/**
	 * Shows the message as a notification when it is due; a host app overriding this calls
	 * super.onReceive.
	 */
	public void onReceive(JSONObject message) {
		UnicomMessage umessage = new UnicomMessage();
		MessageStorage.convert(mContext, message, umessage);
		schedule(message, umessage, 0);
	}

	/** MessageStorage.displayMessage at received + delay, and wait ms from now at the earliest */
	private void schedule(final JSONObject message, final UnicomMessage umessage, long wait) {
		wait = Math.max(wait, umessage.getReceived() + umessage.getDelay() - System.currentTimeMillis());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				display(message, umessage);
			}
		}, Math.max(0, wait));
	}

	/**
	 * delay 0: shown now; a new delay: again then; the same delay (the storage counts in whole
	 * minutes): again at the next whole minute; -1 (expired): dropped
	 */
	private void display(JSONObject message, UnicomMessage umessage) {
		if (MessageStorage.isDisplayedMessage(mContext, message)) {
			return;
		}
		long delay = umessage.getDelay();
		MessageStorage.displayMessage(mContext, message, umessage);
		if (umessage.getDelay() == 0) {
			NotificationIntent.showNotificaion(mContext, message);
			MessageStorage.saveDisplayMessage(mContext, message);
		} else if (umessage.getDelay() > 0) {
			schedule(message, umessage, umessage.getDelay() != delay ? 0 : DateUtils.MINUTE_IN_MILLIS - System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS);
		}
	}

	public void onReceiveAppSetting(JSONObject appSetting) {
	}

	public void onUpdateAvailable(String url, String md5) {
	}
}

package com.unicom.push.shell;

import android.content.Context;

import org.json.JSONObject;

/**
 * 消息回调: the host app extends this class and hands an instance to UUMsgClient.getInstance;
 * the SDK calls it by name through CoreReflect.
 */
public class ReceiveEvent {

	protected final Context mContext;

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

	public void onReceive(JSONObject message) {
	}

	public void onReceiveAppSetting(JSONObject appSetting) {
	}

	public void onUpdateAvailable(String url, String md5) {
	}
}

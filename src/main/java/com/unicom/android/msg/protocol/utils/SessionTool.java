/*
 * Stores the session id in the "msg_store_service" preferences and writes each id at once.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;

/**
 * Keeps the session id in the service store.
 */
public class SessionTool {

	private static final String KEY_SESSION_ID = "session_id";
	private final MsgSharedStore mStore;

	private SessionTool(Context context) {
		mStore = new MsgSharedStore(context, "msg_store_service");
	}

	/**
	 * Returns a new object on each call; all of them share the same preferences file.
	 */
	public static SessionTool getInstance(Context context) {
		return new SessionTool(context);
	}

	public void writeSid(String sid) {
		mStore.putString(KEY_SESSION_ID, sid);
		mStore.commit();
	}
}

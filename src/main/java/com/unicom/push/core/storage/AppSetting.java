package com.unicom.push.core.storage;

import android.content.Context;
import android.text.TextUtils;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;

import java.util.Map;

/**
 * Display settings from the auth reply: the wait after install before the first message is shown,
 * and the least time between two shown messages.
 */
public class AppSetting {

	private static final String TAG = AppSetting.class.getName();
	private static final String STORE_NAME = "msg_app_setting";
	private static final String KEY_INIT_SETUP_DELAY = "init_setup_delay";
	private static final String KEY_APART_TIME_DELAY = "apart_time_delay";

	/**
	 * Keeps F1 (first receive) and R1 (receive interval) when present; the ext map gives seconds.
	 */
	public static void update(Context context, Map<String, String> extMap) {
		if (extMap == null) {
			return;
		}
		MsgSharedStore store = new MsgSharedStore(context, STORE_NAME);
		putSeconds(store, KEY_INIT_SETUP_DELAY, extMap.get(MessageProtocalConstants.AUTHREPLY_FIRST_RECEIVE));
		putSeconds(store, KEY_APART_TIME_DELAY, extMap.get(MessageProtocalConstants.AUTHREPLY_RECEIVE_INTERVAL));
		store.commit();
	}

	private static void putSeconds(MsgSharedStore store, String key, String seconds) {
		if (TextUtils.isEmpty(seconds)) {
			return;
		}
		try {
			store.putLong(key, Long.parseLong(seconds.trim()) * 1000L);
		} catch (NumberFormatException e) {
			MsgLogger.e(TAG, "bad setting " + key + "=" + seconds, e);
		}
	}

	/**
	 * Milliseconds after install before the first message may show, 0 when unset.
	 */
	public static long getInitSetupDelay(Context context) {
		return new MsgSharedStore(context, STORE_NAME).getLong(KEY_INIT_SETUP_DELAY, 0);
	}

	/**
	 * Least milliseconds between two shown messages, 0 when unset.
	 */
	public static long getApartTimeDelay(Context context) {
		return new MsgSharedStore(context, STORE_NAME).getLong(KEY_APART_TIME_DELAY, 0);
	}
}

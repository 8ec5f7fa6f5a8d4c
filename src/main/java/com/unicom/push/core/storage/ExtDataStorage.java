/*
 * Keeps the host app's extra data in the "msg_ext_data" preferences. Every setter commits at once
 * through save. User data lives as one JSON object text under a single key, so each change reads,
 * edits and rewrites the whole object.
 */
package com.unicom.push.core.storage;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own extra data: the phone number with the IMSI it was read under, the user data that
 * the host app adds, and the channel id it sets.
 */
public class ExtDataStorage {

	private static final String TAG = ExtDataStorage.class.getName();
	private static final String KEY_PHONE_NUMBER = "phone_number";
	private static final String KEY_IMSI = "imsi";
	private static final String KEY_USER_DATA = "user_data";
	private static final String KEY_CHANNEL_ID = "channel_id";

	private final MsgSharedStore mStore;

	private ExtDataStorage(Context context) {
		mStore = new MsgSharedStore(context, "msg_ext_data");
	}

	public static ExtDataStorage getInstance(Context context) {
		return new ExtDataStorage(context);
	}

	public String getPhoneNumber() {
		return mStore.getString(KEY_PHONE_NUMBER, null);
	}

	public void setPhoneNumber(String phoneNumber) {
		save(KEY_PHONE_NUMBER, phoneNumber);
	}

	public String getIMSI() {
		return mStore.getString(KEY_IMSI, null);
	}

	public void setIMSI(String imsi) {
		save(KEY_IMSI, imsi);
	}

	public String getChannelId() {
		return mStore.getString(KEY_CHANNEL_ID, null);
	}

	public void setChannelId(String channelId) {
		save(KEY_CHANNEL_ID, channelId);
	}

	/**
	 * The user data as one JSON object, null when there is none.
	 */
	public JSONObject getUserData() {
		String text = mStore.getString(KEY_USER_DATA, null);
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			JSONObject data = new JSONObject(text);
			// An empty object counts as none, so removing the last key makes later reads return
			// null.
			return data.length() > 0 ? data : null;
		} catch (JSONException e) {
			MsgLogger.e(TAG, "bad user data", e);
			return null;
		}
	}

	public void setUserData(String key, String value) {
		JSONObject data = getUserData();
		try {
			// A null from getUserData, whether nothing is stored or the text cannot be parsed,
			// starts a fresh object, so the old text is overwritten. Example: with {"a":"1"}
			// stored, setUserData("b","2") saves {"a":"1","b":"2"}.
			if (data == null) {
				data = new JSONObject();
			}
			data.put(key, value);
			save(KEY_USER_DATA, data.toString());
		} catch (JSONException e) {
			MsgLogger.e(TAG, "cannot add user data " + key, e);
		}
	}

	public void removeUserData(String key) {
		// Nothing is written when no user data exists.
		JSONObject data = getUserData();
		if (data != null) {
			data.remove(key);
			save(KEY_USER_DATA, data.toString());
		}
	}

	public void clearUserData() {
		// Drops the whole object at once rather than key by key.
		mStore.remove(KEY_USER_DATA);
		mStore.commit();
	}

	/**
	 * Commits each value immediately, so every setter's change is written to disk by the time it
	 * returns.
	 */
	private void save(String key, String value) {
		mStore.putString(key, value);
		mStore.commit();
	}
}

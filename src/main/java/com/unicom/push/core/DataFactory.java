/*
 * Static entry points for sync data, identifiers, extra user info, the SDK version and update
 * settings. Each method hands off to a storage, device-info or UUID helper and keeps no state of
 * its own.
 */
package com.unicom.push.core;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.android.msg.protocol.utils.WoTuiUUID;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.storage.ExtDataStorage;
import com.unicom.push.core.utils.Constant;

import org.json.JSONObject;

public class DataFactory {

	public static JSONObject getAllSyncData(Context context) {
		return MessageStorageHelper.getInstance(context).getSyncAllData();
	}
	
	public static void setAllSyncData(Context context, JSONObject jsonObject) {
		// A null or empty object is dropped, so syncAllData only ever gets at least one key.
		if (jsonObject != null && jsonObject.length() > 0) {
			MessageStorageHelper.getInstance(context).syncAllData(jsonObject);
		}
	}
	
	public static String getCurrentAppKey(Context context) {
		return MsgDeviceInfo.getCurrentAppKeyFromAssets(context);
	}

	public static String getUserId(Context context) {
		// The same UUID source fills the "uid" field of crash logs.
		return WoTuiUUID.getInstance(context).getUUID();
	}

	public static void addExtInfo(Context context, String key, String value) {
		ExtDataStorage.getInstance(context).setUserData(key, value);
	}

	public static void removeExtInfo(Context context, String key) {
		ExtDataStorage.getInstance(context).removeUserData(key);
	}

	public static void clearExtInfo(Context context) {
		ExtDataStorage.getInstance(context).clearUserData();
	}

	public static int getSDKVersion() {
		// Fixed at 12 and independent of the Context.
		return 12;
	}

	public static String getDefaultUpdateURL(Context context) {
		return Constant.buildUpdateUrl(context, null);
	}

	public static void updateSuccess(Context context) {
		// Removes the cached agent and provider hosts and ports and last_reg_time from the
		// "msg_store_service" store.
		MsgSharedStore mss = new MsgSharedStore(context,
				"msg_store_service");

		mss.remove("msg_agent_host");
		mss.remove("msg_agent_port");
		mss.remove("msg_provider_host");
		mss.remove("msg_provider_port");
		mss.remove("last_reg_time");

		// The removals only take effect once commit runs.
		mss.commit();
	}
	
	/**
	 * Stores the channel id in ExtDataStorage; getChannelId reads it back through MsgDeviceInfo
	 * where the channelid setting is empty.
	 */
	public static void setChannelId(Context context, String channelid) {
		ExtDataStorage.getInstance(context).setChannelId(channelid);
	}
	
	public static String getChannelId(Context context) {
		return MsgDeviceInfo.getCurrentChannelID(context);
	}
}

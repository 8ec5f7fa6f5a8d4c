package com.unicom.push.core.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.android.msg.protocol.utils.MyShareStore;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This app's sdk time and install time, and the app records shared by all apps carrying the push
 * service (kept in MyShareStore's file).
 */
public class AppStorageHelper {

	private static final String TAG = AppStorageHelper.class.getName();
	private static final String KEY_SDK_TIME = "sdk_time";
	private static final String KEY_APP_INFOS = "announce_infos";

	private final Context mContext;
	private final MsgSharedStore mStore;

	private AppStorageHelper(Context context) {
		mContext = context;
		mStore = new MsgSharedStore(context, "msg_app_storage");
	}

	public static AppStorageHelper getInstance(Context context) {
		return new AppStorageHelper(context);
	}

	/**
	 * The time the push SDK first ran here; the first call saves the current time.
	 */
	public long getSdkTime() {
		long time = mStore.getLong(KEY_SDK_TIME, 0);
		if (time == 0) {
			time = System.currentTimeMillis();
			writeSdkTime(time);
		}
		return time;
	}

	public void writeSdkTime(long time) {
		mStore.putLong(KEY_SDK_TIME, time);
		mStore.commit();
	}

	/**
	 * The package's first install time, 0 when the package cannot be found.
	 */
	public long getInstallTime() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			MsgLogger.e(TAG, "no package info", e);
			return 0;
		}
	}

	/**
	 * The shared app records, null when none are stored.
	 */
	public JSONArray getAppInfos() {
		String content = MyShareStore.getString(mContext, KEY_APP_INFOS, null);
		if (TextUtils.isEmpty(content)) {
			return null;
		}
		try {
			return new JSONArray(content);
		} catch (JSONException e) {
			MsgLogger.e(TAG, "bad app records", e);
			return null;
		}
	}

	public void saveAppInfos(JSONArray appInfos) {
		MyShareStore.write(mContext, KEY_APP_INFOS, appInfos.toString());
	}
}

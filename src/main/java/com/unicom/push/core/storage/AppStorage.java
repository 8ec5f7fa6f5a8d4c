/*
 * Builds JSON records that describe an app using this push service, then collects such records
 * from several apps and reasons over the collected set. The constructor or resetAppStorage loads
 * the previously stored list and starts an empty collected list. addAppInfo then fills the
 * collected list, after which hasGotPriority, isUpdated, needSyncCoreLib and isBasedOnSelf read
 * it, and applyAppInfo persists it through AppStorageHelper. The static getters read single fields
 * with opt* lookups, so a missing field yields an empty string or 0 instead of an exception, and
 * convert maps one record into an AppInfo packet.
 */
package com.unicom.push.core.storage;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.push.core.helper.AppStorageHelper;
import com.unicom.push.core.utils.Constant;
import com.brariria.msg.protocol.packets.AppInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app-info records reported by apps sharing this push service, picks which record takes
 * priority, and decides whether the stored set has changed.
 */
public class AppStorage {
    private static final String TAG = AppStorage.class.getName();

    /**
     * 服务正在运行
     */
    private static final String APPINFO_IS_RUNNING = "appinfo_is_running";
    /**
     * sdk时间
     */
    private static final String APPINFO_SDK_TIME = "appInfo_sdk_time";
    /**
     * appkey
     */
    private static final String APPINFO_APP_KEY = "appInfo_app_key";
    /**
     * channle id
     */
    private static final String APPINFO_CHANNEL_ID = "appinfo_channle_id";
    /**
     * sdk版本号
     */
    private static final String APPINFO_SDK_VERSION = "appInfo_sdk_version";
    /**
     * 包名
     */
    private static final String APPINFO_PACKAGE_NAME = "appInfo_package_name";
    /**
     * APP version code
     */
    private static final String APPINFO_APP_VERSION_CODE = "appinfo_app_version_code";
    /**
     * APP version name
     */
    private static final String APPINFO_APP_VERSION_NAME = "appinfo_app_version_name";
    /**
     * 用户信息
     */
    private static final String APPINFO_USER_DATA = "appinfo_user_data";

    /**
     * 安装时间
     */
    private static final String APPINFO_INSTALL_TIME = "appInfo_install_time";

    /**
     * List last saved through AppStorageHelper, loaded on construction or reset; it may be null,
     * which isUpdated treats as an empty list.
     */
    private JSONArray oldAppInfoArray = null;

    /**
     * Records gathered through addAppInfo since the last reset; reset always assigns a fresh
     * array, so it is non-null once the constructor has run.
     */
    private JSONArray newAppInfoArray = null;

    private Context mContext;

    public AppStorage(Context context) {
        super();
        this.mContext = context;
        // Running the reset here matters because every other instance method calls length() on
        // newAppInfoArray without a null check.
        resetAppStorage(mContext);
    }

    /**
     * 获取当前app信息
     */
    public static JSONObject getCurrentAppInfo(Context context, boolean isRunning) {
        // If a put throws, the exception is swallowed and the object is returned holding only the
        // fields written before the failure.
        JSONObject appInfo = new JSONObject();
        try {
            appInfo.put(APPINFO_IS_RUNNING, isRunning);
            appInfo.put(APPINFO_SDK_TIME, AppStorageHelper.getInstance(context).getSdkTime());
            appInfo.put(APPINFO_APP_KEY, MsgDeviceInfo.getCurrentAppKeyFromAssets(context));
            appInfo.put(APPINFO_CHANNEL_ID, MsgDeviceInfo.getCurrentChannelID(context));
            // The SDK version field is written as the fixed value 12; hasGotPriority,
            // needSyncCoreLib and isBasedOnSelf compare this field across records.
            appInfo.put(APPINFO_SDK_VERSION, 12);
            appInfo.put(APPINFO_PACKAGE_NAME, context.getPackageName());
            appInfo.put(APPINFO_APP_VERSION_CODE, MsgDeviceInfo.getAppVersionCode(context));
            appInfo.put(APPINFO_APP_VERSION_NAME, MsgDeviceInfo.getAppVersionName(context));
            JSONObject userInfo = ExtDataStorage.getInstance(context).getUserData();
            appInfo.put(APPINFO_INSTALL_TIME, AppStorageHelper.getInstance(context).getInstallTime());
            // Without user data the key is left out entirely; getUserData then returns null, and
            // convert substitutes an empty map.
            if (userInfo != null) {
                appInfo.put(APPINFO_USER_DATA, userInfo);
            }
            MsgLogger.i(TAG, "generate success - " + appInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * 重新加载数据
     */
    public void resetAppStorage(Context context) {
        // Any records added before this call are dropped, and the stored list is read again.
        oldAppInfoArray = AppStorageHelper.getInstance(context).getAppInfos();
        newAppInfoArray = new JSONArray();
    }

    /**
     * 添加一个app信息，注，根据appKey和channelId去重
     */
    public void addAppInfo(Context context, JSONObject appItem) {
        // Null or empty records are ignored, so they never affect the counts used by isUpdated.
        if (appItem == null || appItem.length() <= 0) {
            return;
        }
        try {
            // Linear scan for a record with the same app key and channel ID; the first one added
            // wins, even if a later one has another version. Missing keys read as "", so two
            // records that both lack both keys count as duplicates.
            for (int i = 0; i < newAppInfoArray.length(); i++) {
                JSONObject item = newAppInfoArray.getJSONObject(i);
                if (item != null && item.length() > 0) {
                    if (getAppKey(item).equals(getAppKey(appItem)) && getChannelId
                        (item).equals(getChannelId(appItem))) {
                        return;
                    }
                }
            }
            newAppInfoArray.put(appItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 权重计算
     *
     * @return 获取到权重返回true，并保存AppInfo数据
     */
    public boolean hasGotPriority() {
        // Selection order: the first running record wins at once; otherwise the smallest SDK time
        // wins, then the higher SDK version, then the greater app key, then the greater channel
        // ID, and a full tie keeps the earlier record. Example: A(time 100, version 12) and B(time
        // 90, version 10) gives B, because time is compared before version.
        JSONObject priorItem = null;
        try {
            for (int i = 0; i < newAppInfoArray.length(); i++) {
                JSONObject item = newAppInfoArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                // getBoolean, getLong, getInt and getString throw when a key is missing. That ends
                // the loop through the catch below, and the method returns false.
                if (item.getBoolean(APPINFO_IS_RUNNING)) {
                    priorItem = item;
                    break;
                }
                // The first non-running record becomes the initial candidate and is compared
                // against all later ones.
                if (priorItem == null) {
                    priorItem = item;
                } else {
                    if (item.getLong(APPINFO_SDK_TIME) < priorItem.getLong(APPINFO_SDK_TIME)) {
                        priorItem = item;
                    } else if (item.getLong(APPINFO_SDK_TIME) > priorItem
                        .getLong(APPINFO_SDK_TIME)) {
                        continue;
                    } else {
                        if (item.getInt(APPINFO_SDK_VERSION) > priorItem
                            .getInt(APPINFO_SDK_VERSION)) {
                            priorItem = item;
                        } else if (item.getInt(APPINFO_SDK_VERSION) < priorItem
                            .getInt(APPINFO_SDK_VERSION)) {
                            continue;
                        } else {
                            // String compareTo is lexicographic by UTF-16 code unit, so "b" beats
                            // "a" and "a2" beats "a10".
                            if (item.getString(APPINFO_APP_KEY).compareTo(priorItem
                                .getString(APPINFO_APP_KEY)) > 0) {
                                priorItem = item;
                            } else if (item.getString(APPINFO_APP_KEY).compareTo(priorItem
                                .getString(APPINFO_APP_KEY)) < 0) {
                                continue;
                            } else {
                                if (item.getString(APPINFO_CHANNEL_ID).compareTo(priorItem
                                    .getString(APPINFO_CHANNEL_ID)) > 0) {
                                    priorItem = item;
                                } else if (item.getString(APPINFO_CHANNEL_ID).compareTo
                                    (priorItem
                                    .
                                        getString(APPINFO_CHANNEL_ID)) < 0) {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // priorItem stays null only when the list is empty or holds only null entries.
            if (priorItem == null) {
                return false;
            }
            String localAppKey = MsgDeviceInfo.getCurrentAppKeyFromAssets(mContext);
            MsgLogger.e(TAG, " hasGotPriority -- " + "appKey.equals(getAppKey(selected))?= "
                + (localAppKey.equals(getAppKey(priorItem))));
            // Only the app whose own record is chosen persists the new list, so the stored list is
            // written by that app alone.
            if (localAppKey.equals(getAppKey(priorItem))) {
                applyAppInfo();
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否更新了App配置
     */
    public boolean isUpdated() {
        MsgLogger.e(TAG, "isUpdate --  newAppInfoArray = " + newAppInfoArray + " " +
            "oldAppInfoArray = " + oldAppInfoArray);
        // A missing stored list counts as empty, so any non-empty new list reports an update.
        if (oldAppInfoArray == null) {
            oldAppInfoArray = new JSONArray();
        }
        // Differing lengths decide the answer at once, so the matching loop below only runs when
        // both lists are the same size.
        if (newAppInfoArray.length() != oldAppInfoArray.length()) {
            return true;
        }
        // Counts stored records that have a collected record with the same app key, channel ID and
        // version code.
        int count = 0;
        try {
            for (int i = 0; i < oldAppInfoArray.length(); i++) {
                JSONObject item = oldAppInfoArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                for (int j = 0; j < newAppInfoArray.length(); j++) {
                    JSONObject newItem = newAppInfoArray.getJSONObject(j);
                    if (newItem == null) {
                        continue;
                    }
                    // Same app key and channel ID but a different version code means that app
                    // changed, so the method returns at once.
                    if (getAppKey(item).equals(getAppKey(newItem))
                        && getChannelId(item).equals(getChannelId(newItem))) {
                        if (getAppVersionCode(item).equals(getAppVersionCode(newItem))) {
                            count++;
                            break;
                        }
                        return true;
                    }
                }
            }

        } catch (JSONException e) {
            // After a parse failure the method still falls through to the count check, using the
            // matches found so far.
            MsgLogger.e(TAG, "", e);
        }
        // With equal lengths, every stored record must find a match for this to be false. Example:
        // stored [A v1, B v1] and collected [A v1, C v1] gives count 1, which is not 2, so the
        // result is true.
        return count == newAppInfoArray.length() ? false : true;
    }

    /**
     * 是否需要重新同步CoreLib（根据版本号判断）
     */
    public boolean needSyncCoreLib() {
        // Returns true as soon as two collected records carry different SDK versions. checkVersion
        // 0 means unset, so a leading record whose version reads as 0 is passed over. Example:
        // versions [12, 12, 10] returns true at the third record, while [0, 12] returns false.
        try {
            int checkVersion = 0;
            for (int i = 0; i < newAppInfoArray.length(); i++) {
                JSONObject jsonObject = newAppInfoArray.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                if (checkVersion == 0) {
                    checkVersion = getSDKVersion(jsonObject);
                } else {
                    if (checkVersion == getSDKVersion(jsonObject)) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存AppInfo数据
     */
    public void applyAppInfo() {
        MsgLogger.i(TAG, "保存AppInfos数据    newAppInfoArray=  " + newAppInfoArray);
        // An empty list is never saved, so the stored list is not cleared by this call.
        if (newAppInfoArray == null || newAppInfoArray.length() <= 0) {
            return;
        }
        AppStorageHelper.getInstance(mContext).saveAppInfos(newAppInfoArray);
    }

    /**
     * 选择的配置是否为本地的配置
     */
    public boolean isBasedOnSelf() {
        // Ranks differently from hasGotPriority: the highest SDK version wins, then the greater
        // package name. The running flag and SDK time are ignored, and full ties keep the earlier
        // record.
        JSONObject prior = null;
        MsgLogger.d(TAG, "newAppInfoArray " + newAppInfoArray.toString());
        try {
            for (int i = 0; i < newAppInfoArray.length(); i++) {
                JSONObject item = newAppInfoArray.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                if (prior == null) {
                    prior = item;
                } else {
                    // These getters use opt lookups, so missing fields compare as 0 or "". Only
                    // getJSONObject can throw inside this loop.
                    if (getSDKVersion(item) > getSDKVersion(prior)) {
                        prior = item;
                    } else if (getSDKVersion(item) < getSDKVersion(prior)) {
                        continue;
                    } else {
                        if (getPackageName(item).compareTo(getPackageName(prior)) > 0) {
                            prior = item;
                        } else if (getPackageName(item).compareTo(getPackageName(prior)) < 0) {
                            continue;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure reports the choice as not local.
            return false;
        }

        // The chosen record is local when its app key equals the key this app reads from its
        // assets.
        if (prior != null && getAppKey(prior).equals(MsgDeviceInfo
            .getCurrentAppKeyFromAssets(mContext))) {
            return true;
        }

        return false;
    }

    /**
     * Maps a record to AppInfo. The channel ID goes under "apkid". A record without user data gets
     * an empty user map, never null. Returns null only for null input.
     */
    public static AppInfo convert(JSONObject appInfo) {
        if (appInfo == null) {
            return null;
        }
        AppInfo ai = new AppInfo();
        HashMap<String, String> sdkMap = new HashMap<String, String>();
        sdkMap.put("apkid", getChannelId(appInfo));
        sdkMap.put("appkey", getAppKey(appInfo));
        sdkMap.put("versioncode", getAppVersionCode(appInfo));
        sdkMap.put("versionname", getAppVersionName(appInfo));
        // The integer version is stored as its decimal string, with 0 for a missing field.
        sdkMap.put("sdkversion", String.valueOf(getSDKVersion(appInfo)));
        ai.setSdkMap(sdkMap);

        JSONObject userInfo = getUserData(appInfo);
        if (userInfo != null) {
            ai.setUserMap(Constant.convertJSONObject2Map(userInfo));
        } else {
            ai.setUserMap(new HashMap<String, String>());
        }
        MsgLogger.i(TAG, "convert success");
        return ai;
    }

    /**
     * AppKey
     */
    public static String getAppKey(JSONObject appInfo) {
        if (appInfo == null) {
            // A null record yields "" rather than null, so callers can call equals on the result
            // directly; optString also returns "" when the key is absent.
            return "";
        }
        return appInfo.optString(APPINFO_APP_KEY);
    }

    /**
     * ChannelID
     */
    public static String getChannelId(JSONObject appInfo) {
        if (appInfo == null) {
            return "";
        }
        return appInfo.optString(APPINFO_CHANNEL_ID);
    }

    /**
     * 版本号
     */
    public static String getAppVersionCode(JSONObject appInfo) {
        if (appInfo == null) {
            return "";
        }
        return appInfo.optString(APPINFO_APP_VERSION_CODE);
    }

    /**
     * 版本名称
     */
    public static String getAppVersionName(JSONObject appInfo) {
        if (appInfo == null) {
            return "";
        }
        return appInfo.optString(APPINFO_APP_VERSION_NAME);
    }

    /**
     * 包名
     */
    public static String getPackageName(JSONObject appInfo) {
        if (appInfo == null) {
            return "";
        }
        return appInfo.optString(APPINFO_PACKAGE_NAME);
    }

    /**
     * SDK版本
     */
    public static int getSDKVersion(JSONObject appInfo) {
        if (appInfo == null) {
            return 0;
        }
        // optInt yields 0 when the field is missing or cannot be read as a number, the same value
        // used for a null record.
        return appInfo.optInt(APPINFO_SDK_VERSION);
    }

    /**
     * 用户信息
     */
    public static JSONObject getUserData(JSONObject appInfo) {
        if (appInfo == null) {
            return null;
        }
        // optJSONObject returns null when the field is absent or is not a JSON object.
        return appInfo.optJSONObject(APPINFO_USER_DATA);
    }
}

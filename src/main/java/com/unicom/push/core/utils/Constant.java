package com.unicom.push.core.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.push.core.DataFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON objects and string maps, and the update url.
 */
public class Constant {

	public static HashMap<String, String> convertJSONObject2Map(JSONObject json) {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.optString(key));
		}
		return map;
	}

	/**
	 * Entries with a null value are left out.
	 */
	public static JSONObject convertMap2JSONObject(Map<String, String> map) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The base, or when null the url_update setting, with appkey, channelid, sdkversion and uid as
	 * query parameters. An empty url is returned as it is.
	 */
	public static String buildUpdateUrl(Context context, String base) {
		String url = base;
		if (url == null) {
			try {
				Properties p = new Properties();
				p.load(context.getAssets().open("unicom.properties"));
				url = p.getProperty("url_update");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(url)) {
			return url;
		}
		return Uri.parse(url).buildUpon()
				.appendQueryParameter("appkey", MsgDeviceInfo.getCurrentAppKeyFromAssets(context))
				.appendQueryParameter("channelid", MsgDeviceInfo.getCurrentChannelID(context))
				.appendQueryParameter("sdkversion", String.valueOf(DataFactory.getSDKVersion()))
				.appendQueryParameter("uid", DataFactory.getUserId(context))
				.build().toString();
	}
}

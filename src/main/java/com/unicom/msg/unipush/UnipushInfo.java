/*
 * Holds one push message's fields and serializes them to JSON under the KEY_ names.
 */
package com.unicom.msg.unipush;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push content of one message: its push id, title, description, icon url and an ext map
 * (clickType, clickUrl, type, noticeIcon, prompt, showStyle ...). toString() is its JSON text.
 */
public class UnipushInfo {

	public static final String KEY_PUSH_ID = "pushId";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESC = "desc";
	public static final String KEY_ICON_URL = "iconUrl";
	public static final String KEY_EXT = "ext";

	private final long pushId;
	private final String title;
	private final String desc;
	private final String iconUrl;
	private final Map<String, String> ext;

	public UnipushInfo(long pushId, String title, String desc, String iconUrl, Map<String, String> ext) {
		this.pushId = pushId;
		this.title = title;
		this.desc = desc;
		this.iconUrl = iconUrl;
		// A null ext becomes an empty map, so toString always writes an "ext" object.
		this.ext = ext == null ? new HashMap<String, String>() : ext;
	}

	public long getPushId() {
		return pushId;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Returns the stored map itself, so changes made through it show in later toString output.
	 */
	public Map<String, String> getExt() {
		return ext;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put(KEY_PUSH_ID, pushId);
			// putOpt skips null values: with title, desc and iconUrl null and pushId 7, the text
			// is {"pushId":7,"ext":{}}.
			json.putOpt(KEY_TITLE, title);
			json.putOpt(KEY_DESC, desc);
			json.putOpt(KEY_ICON_URL, iconUrl);
			json.put(KEY_EXT, new JSONObject(ext));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}

package com.brariria.msg.protocol.packets;

import java.util.HashMap;
import java.util.Map;

/**
 * One app record as the register packet carries it: the sdk map (apkid, appkey, versioncode,
 * versionname, sdkversion) and the user map.
 */
public class AppInfo {

	private HashMap<String, String> sdkMap = new HashMap<String, String>();
	private Map<String, String> userMap = new HashMap<String, String>();

	public HashMap<String, String> getSdkMap() {
		return sdkMap;
	}

	public void setSdkMap(HashMap<String, String> sdkMap) {
		this.sdkMap = sdkMap;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}

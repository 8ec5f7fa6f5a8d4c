/*
 * Serialises a registration request: the uid string, then an int count of app records, each
 * written as its sdk map and then its user map, and last the device map. read mirrors write field
 * for field, and a count of zero or less gives an empty list.
 */
package com.brariria.msg.protocol.packets.sdk2;

import com.brariria.msg.protocol.packets.AppInfo;
import com.brariria.msg.protocol.packets.PacketContent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registration at the statsrv (order 14): uid, the app records and the device data.
 */
public class RegistPacket extends PacketContent {

	private String uid;
	private List<AppInfo> appInfos = new ArrayList<AppInfo>();
	private Map<String, String> deviceMap;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public List<AppInfo> getAppInfos() {
		return appInfos;
	}

	public void setAppInfos(List<AppInfo> appInfos) {
		this.appInfos = appInfos;
	}

	public Map<String, String> getDeviceMap() {
		return deviceMap;
	}

	public void setDeviceMap(Map<String, String> deviceMap) {
		this.deviceMap = deviceMap;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		writeString(out, uid);
		// The list itself has no null marker, since only its size is written; a null map inside a
		// record is written as count -1 and read back as null.
		out.writeInt(appInfos.size());
		for (AppInfo ai : appInfos) {
			writeMap(out, ai.getSdkMap());
			writeMap(out, ai.getUserMap());
		}
		writeMap(out, deviceMap);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		uid = readString(in);
		int size = in.readInt();
		appInfos = new ArrayList<AppInfo>();
		for (int i = 0; i < size; i++) {
			AppInfo ai = new AppInfo();
			ai.setSdkMap(readMap(in));
			ai.setUserMap(readMap(in));
			appInfos.add(ai);
		}
		deviceMap = readMap(in);
	}
}

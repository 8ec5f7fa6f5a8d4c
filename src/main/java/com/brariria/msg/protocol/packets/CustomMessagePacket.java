/*
 * Serialises one push message: a command byte, app key, channel id and ext map, then a boolean
 * presence marker and, only when it is true, the push id, title, description, icon URL and push
 * ext map. MessageSetPacket reuses write and read for each element, and
 * MessageCommunication.handlerTCPMSG turns the decoded fields into a stored JSON message.
 */
package com.brariria.msg.protocol.packets;

import com.unicom.msg.unipush.UnipushInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * One message (order 9): command, app key, channel id, ext map and the push content, which may be
 * absent (the client's CMP_EXT_DEVICE_INFO carries only the ext map).
 */
public class CustomMessagePacket extends PacketContent {

	private byte command;
	private String appKey;
	private String channelId;
	private Map<String, String> extMap;
	private UnipushInfo pushInfo;

	public byte getCommand() {
		return command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public Map<String, String> getExtMap() {
		return extMap;
	}

	public void setExtMap(Map<String, String> extMap) {
		this.extMap = extMap;
	}

	public UnipushInfo getPushInfo() {
		return pushInfo;
	}

	public void setPushInfo(UnipushInfo pushInfo) {
		this.pushInfo = pushInfo;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		out.writeByte(command);
		writeString(out, appKey);
		writeString(out, channelId);
		writeMap(out, extMap);
		// The presence flag lets a packet with no push content, such as a device-info report, skip
		// all five push fields; read checks the same flag before it consumes them.
		out.writeBoolean(pushInfo != null);
		if (pushInfo != null) {
			out.writeLong(pushInfo.getPushId());
			writeString(out, pushInfo.getTitle());
			writeString(out, pushInfo.getDesc());
			writeString(out, pushInfo.getIconUrl());
			writeMap(out, pushInfo.getExt());
		}
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		command = in.readByte();
		appKey = readString(in);
		channelId = readString(in);
		extMap = readMap(in);
		// Java evaluates constructor arguments left to right, so the id, the three strings and the
		// map are consumed in the order write produced them.
		pushInfo = in.readBoolean() ? new UnipushInfo(in.readLong(), readString(in), readString(in),
				readString(in), readMap(in)) : null;
	}
}

/*
 * Carries the three strings a client sends to authenticate on the message agent link. write and
 * read handle them in the same fixed order, each as a length-prefixed UTF-8 string, and a null
 * value travels as length -1.
 */
package com.brariria.msg.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Authentication on the message agent link (order 12): uid, app key and channel id.
 */
public class AuthConnPacket extends PacketContent {

	private String uid;
	private String appKey;
	private String channelId;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	@Override
	protected void write(DataOutputStream out) throws IOException {
		// The body has no tags, so this order must match read exactly; swapping two lines would
		// shift every value on decode.
		writeString(out, uid);
		writeString(out, appKey);
		writeString(out, channelId);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		uid = readString(in);
		appKey = readString(in);
		channelId = readString(in);
	}
}

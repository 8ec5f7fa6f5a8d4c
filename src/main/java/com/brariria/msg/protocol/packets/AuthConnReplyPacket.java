/*
 * Decodes the agent's one-byte authentication result followed by a settings map. write and read
 * mirror each other, so a null extMap goes out as count -1 and comes back as null, not as an empty
 * map.
 */
package com.brariria.msg.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The agent's answer to AuthConnPacket (order 13): state (Auth_STATE_OK or Auth_STATE_FAIL) and
 * an ext map of settings.
 */
public class AuthConnReplyPacket extends PacketContent {

	private byte state;
	public Map<String, String> extMap;

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public Map<String, String> getExtMap() {
		return extMap;
	}

	public void setExtMap(Map<String, String> extMap) {
		this.extMap = extMap;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		out.writeByte(state);
		writeMap(out, extMap);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		// The state byte comes first; readMap then returns a HashMap filled from entries that were
		// written in sorted key order.
		state = in.readByte();
		extMap = readMap(in);
	}

	@Override
	public String toString() {
		return "AuthConnReplyPacket [state=" + state + ", extMap=" + extMap + "]";
	}
}

package com.brariria.msg.protocol.packets.sdk2;

import com.brariria.msg.protocol.packets.PacketContent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The statsrv's answer to RegistPacket (order 15): the message agent's host and port, and an ext
 * map that may hold CMP_UPDATE_URL and CMP_UPDATE_SDK_MD5.
 */
public class RegistReplyPacket extends PacketContent {

	private String host;
	private int port;
	private Map<String, String> extMap;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Map<String, String> getExtMap() {
		return extMap;
	}

	public void setExtMap(Map<String, String> extMap) {
		this.extMap = extMap;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		writeString(out, host);
		out.writeInt(port);
		writeMap(out, extMap);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		host = readString(in);
		port = in.readInt();
		extMap = readMap(in);
	}
}

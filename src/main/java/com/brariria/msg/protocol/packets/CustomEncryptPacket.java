/*
 * Wraps one opaque byte array as a length-prefixed field. PacketCodec fills it with the 12-byte IV
 * followed by the AES/GCM cipher text and tag, and a null array travels as length -1.
 */
package com.brariria.msg.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An encrypted inner packet (order 16): PacketCodec.encrypt fills it, doDecryptPacket opens it.
 */
public class CustomEncryptPacket extends PacketContent {

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		writeBytes(out, data);
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		data = readBytes(in);
	}
}

package com.brariria.msg.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The body of a packet. Every content class writes and reads its fields in order with the helpers
 * here: bytes and strings with an int length (-1 for null), maps as a count and key/value strings.
 */
public abstract class PacketContent {

	protected abstract void write(DataOutputStream out) throws IOException;

	protected abstract void read(DataInputStream in) throws IOException;

	protected static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(b.length);
		out.write(b);
	}

	protected static byte[] readBytes(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		// a length beyond what is left means a cut or broken buffer
		if (len > in.available()) {
			throw new EOFException("length " + len + " past end");
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	protected static void writeString(DataOutputStream out, String s) throws IOException {
		writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	protected static String readString(DataInputStream in) throws IOException {
		byte[] b = readBytes(in);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** Keys go in sorted order, so one map always gives the same bytes. */
	protected static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
		if (map == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(map.size());
		for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet()) {
			writeString(out, e.getKey());
			writeString(out, e.getValue());
		}
	}

	protected static HashMap<String, String> readMap(DataInputStream in) throws IOException {
		int size = in.readInt();
		if (size < 0) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			map.put(readString(in), readString(in));
		}
		return map;
	}
}

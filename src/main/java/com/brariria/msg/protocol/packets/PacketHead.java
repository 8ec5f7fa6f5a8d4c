package com.brariria.msg.protocol.packets;

/**
 * Packet head on the wire: version, order (command byte), seq and the compression flag, 7 bytes.
 */
public class PacketHead {

	public static final int LENGTH = 7;

	public byte version;
	public byte order;
	public int seq;
	public byte flag = MessageProtocalConstants.DISABLE_ENCRYPT_COMPRESSION;

	public PacketHead(byte version, byte order, int seq) {
		this.version = version;
		this.order = order;
		this.seq = seq;
	}

	public byte getVersion() {
		return version;
	}

	public byte getOrder() {
		return order;
	}

	public int getSeq() {
		return seq;
	}
}

package com.brariria.msg.protocol.packets;

/**
 * One protocol packet: a head and the content class its order names in ORDER_PACKET_DICT.
 */
public class Packet {

	private final PacketHead head;
	private PacketContent content;

	public Packet(byte version, byte order, int seq) {
		head = new PacketHead(version, order, seq);
	}

	public PacketHead getHead() {
		return head;
	}

	public PacketContent getContent() {
		return content;
	}

	public void setContent(PacketContent content) {
		this.content = content;
	}
}

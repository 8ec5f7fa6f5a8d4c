/*
 * Batches custom messages as an int count followed by each message's body back to back, with no
 * per-message length. MessageCommunication.addMessageSetPacket splits the decoded list into single
 * packets.
 */
package com.brariria.msg.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Several messages in one packet (order 7).
 */
public class MessageSetPacket extends PacketContent {

	private List<CustomMessagePacket> messages = new ArrayList<CustomMessagePacket>();

	public List<CustomMessagePacket> getMessages() {
		return messages;
	}

	public void setMessages(List<CustomMessagePacket> messages) {
		this.messages = messages;
	}

	@Override
	protected void write(DataOutputStream out) throws IOException {
		out.writeInt(messages.size());
		for (CustomMessagePacket m : messages) {
			m.write(out);
		}
	}

	@Override
	protected void read(DataInputStream in) throws IOException {
		// A zero or negative count yields an empty list; a count larger than the bytes can hold
		// fails inside an element read with an EOFException.
		int size = in.readInt();
		messages = new ArrayList<CustomMessagePacket>();
		for (int i = 0; i < size; i++) {
			CustomMessagePacket m = new CustomMessagePacket();
			m.read(in);
			messages.add(m);
		}
	}
}

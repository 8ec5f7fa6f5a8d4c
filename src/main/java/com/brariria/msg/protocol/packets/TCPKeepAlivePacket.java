package com.brariria.msg.protocol.packets;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keepalive on the message agent link (order 0); the body is empty, the seq is the whole message.
 */
public class TCPKeepAlivePacket extends PacketContent {

	@Override
	protected void write(DataOutputStream out) {
	}

	@Override
	protected void read(DataInputStream in) {
	}
}

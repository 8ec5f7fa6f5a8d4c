package com.unicom.android.msg.protocol.event;

import com.brariria.msg.protocol.packets.Packet;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * What a connection reports to its owner: a received message, a send done or failed, and the end
 * of the connection with its type ("TCPConn").
 */
public interface PackageSendReceiveEvent {

	void onReceive(SocketAddress remoteAddr, ByteBuffer buffer);

	void onSendFinished(Packet packet);

	void onSendError(Packet packet);

	void onDispose(String connType);
}

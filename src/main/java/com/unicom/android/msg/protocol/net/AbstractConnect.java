/*
 * Holds a connection's remote address, selector, send buffer and listener, and passes received
 * data, send results and disposal on to that listener. Each protected forwarder drops the event
 * when no listener is set.
 */
package com.unicom.android.msg.protocol.net;

import com.unicom.android.msg.protocol.event.PackageSendReceiveEvent;
import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.brariria.msg.protocol.packets.Packet;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;

/**
 * A connection's shared state, and the hand-on of its events to the listener when one is set.
 */
public abstract class AbstractConnect extends INOHandler {

	protected InetSocketAddress mRemoteAddress;
	protected Selector mSelector;
	/** Room for one framed message: a 4-byte length and at most MESSAGE_MAX_LEGHT bytes. */
	protected ByteBuffer mSendBuf = ByteBuffer.allocate(4 + MessageProtocalConstants.MESSAGE_MAX_LEGHT);
	/**
	 * Can be replaced at any time through setReceivePacketEvent; null means events are dropped.
	 */
	protected PackageSendReceiveEvent mPackageSendReceiveEvent;

	public void setReceivePacketEvent(PackageSendReceiveEvent event) {
		mPackageSendReceiveEvent = event;
	}

	protected void onReceive(SocketAddress remoteAddr, ByteBuffer buffer) {
		// Read once into a local so a listener cleared between the null check and the call cannot
		// cause a NullPointerException; the same pattern repeats in every forwarder below.
		PackageSendReceiveEvent event = mPackageSendReceiveEvent;
		if (event != null) {
			event.onReceive(remoteAddr, buffer);
		}
	}

	protected void onSendFinished(Packet packet) {
		PackageSendReceiveEvent event = mPackageSendReceiveEvent;
		if (event != null) {
			event.onSendFinished(packet);
		}
	}

	protected void onSendError(Packet packet) {
		PackageSendReceiveEvent event = mPackageSendReceiveEvent;
		if (event != null) {
			event.onSendError(packet);
		}
	}

	/**
	 * Passes the connection type, such as "TCPConn", to the listener's onDispose.
	 */
	protected void dispose(String connType) {
		PackageSendReceiveEvent event = mPackageSendReceiveEvent;
		if (event != null) {
			event.onDispose(connType);
		}
	}
}

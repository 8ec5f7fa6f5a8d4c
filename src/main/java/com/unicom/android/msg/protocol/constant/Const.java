/*
 * Hands out process-wide packet sequence numbers and the packet version.
 */
package com.unicom.android.msg.protocol.constant;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;

import java.util.concurrent.atomic.AtomicInteger;

public class Const {

	/**
	 * Starts at 0, so the first number is 1.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger(0);

	/**
	 * Thread-safe increasing packet sequence number.
	 */
	public static int getSeq() {
		return SEQ.incrementAndGet();
	}

	public static byte getVersion() {
		return MessageProtocalConstants.PACKET_VERSION;
	}
}

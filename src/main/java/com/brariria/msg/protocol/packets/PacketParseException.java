package com.brariria.msg.protocol.packets;

/**
 * A packet that cannot be encoded or decoded: unknown order, cut buffer, too long, bad cipher text.
 */
public class PacketParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PacketParseException(String message) {
		super(message);
	}

	public PacketParseException(String message, Throwable cause) {
		super(message, cause);
	}
}

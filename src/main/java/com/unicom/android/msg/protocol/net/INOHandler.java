/*
 * Abstract contract for a connection: open it, send packets, run a receive loop that may time out,
 * and release it.
 */
package com.unicom.android.msg.protocol.net;

import com.brariria.msg.protocol.packets.Packet;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * 基本NIO 发送接受接口
 */
public abstract class INOHandler {
	
	protected abstract void start() throws IOException;
	
	protected abstract void send(Packet packet);

	protected abstract void receive() throws TimeoutException;
	
	protected abstract void dispose();
}

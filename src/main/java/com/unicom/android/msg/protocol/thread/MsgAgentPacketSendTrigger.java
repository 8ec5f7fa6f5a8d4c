/*
 * Sends every queued message agent packet over TCP, but only when a TCP connection exists.
 * Otherwise the queue is left untouched for a later run. It returns null.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.brariria.msg.protocol.packets.Packet;

import java.util.concurrent.Callable;

public class MsgAgentPacketSendTrigger<T> implements Callable<T> {

	private MessageCommunication mCommunication;

	public MsgAgentPacketSendTrigger(MessageCommunication mc) {
		this.mCommunication = mc;
	}

	@Override
	public T call() throws Exception {

		// 如果已经建立TCP连接， 开始循环读取数据
		if (mCommunication.isTCPConn()) {
			Packet packet = mCommunication.removeMsgAgentPacket();
			// 如果取到packet 继续发送，直到阻塞队列为空
			while (packet != null) {
				mCommunication.sendTcpPacket(packet);
				packet = mCommunication.removeMsgAgentPacket();
			}
		}

		return null;
	}

}

/*
 * Builds a keepalive request with a fresh sequence number and queues it for sending through the
 * shared MessageCommunication. The sequence is then stored as false in the keepalive map, and only
 * after that is detection started, so the check finds a pending entry. A keepalive reply from the
 * server marks the same sequence true.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.unicom.android.msg.protocol.constant.Const;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.TCPKeepAlivePacket;

/**
 * Queues one keepalive request with command byte 0 and records its sequence as not yet answered.
 */
public class MsgAgentKeepAliveRunnable implements Runnable {

	/**
	 * Gives run() access to the outgoing packet queue, the keepalive sequence map and the start of
	 * keepalive detection.
	 */
	private MessageCommunication mCommunication;

	private static final String TAG = MsgAgentKeepAliveRunnable.class.getName();

	public MsgAgentKeepAliveRunnable(MessageCommunication mc) {
		this.mCommunication = mc;
	}

	@Override
	public void run() {
		// seq
		int seq = Const.getSeq();
		// tcp keepalive packet
		TCPKeepAlivePacket packet = new TCPKeepAlivePacket();
		// 包装成packet
		Packet wrapPacket = new Packet(Const.getVersion(), MessageProtocalConstants.TCP_KEEPALIVE_COMMAND, seq);

		MsgLogger.e(TAG, "kepp alive rquest");
		MsgLogger.e(TAG, "KA seq = " + wrapPacket.getHead().getSeq());

		wrapPacket.setContent(packet);

		// 保存至阻塞队列
		mCommunication.addMsgAgentPacket(wrapPacket);
		// 保存至KA map 中，以备magent 回复keepalive
		mCommunication.addMsgAgentKeepAliveSeq(seq, false);
		// 触发keepalive检测
		mCommunication.startDetectMsgAgentKeepalive();

		MsgLogger.i(TAG, "send tcp keepalive msg.");
	}
}

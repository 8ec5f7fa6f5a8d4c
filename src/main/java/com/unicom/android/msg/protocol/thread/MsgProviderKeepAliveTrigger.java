/*
 * Handles a missed keep-alive by logging it, closing the agent connection and then calling
 * connect(true). Closing comes first so the new connection does not overlap the old one.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.util.concurrent.Callable;

public class MsgProviderKeepAliveTrigger<T> implements Callable<T> {

	private MessageCommunication mcommunication;

	public MsgProviderKeepAliveTrigger(MessageCommunication mc) {
		this.mcommunication = mc;
	}

	@Override
	public T call() throws Exception {
		// 触发KeepAlive 异常后 关闭tcp连接
		MsgLogger.i("MsgProviderKeepAliveTrigger", "do not receive TCP keepalive");
		// 关闭连接
		mcommunication.stopMsgAgentConn();
		// 重建连接
		mcommunication.connect(true);

		return null;
	}
}

package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;

import java.util.concurrent.Callable;

/**
 * Reconnects the message agent by calling connect(false), unlike the keep-alive path, which passes
 * true. It returns null.
 */
public class RestartMsgAgentConnection<T> implements Callable<T> {
	
	private MessageCommunication mMessageCommunication;

	public RestartMsgAgentConnection(MessageCommunication mMessageCommunication) {
		this.mMessageCommunication = mMessageCommunication;
	}

	@Override
	public T call() throws Exception {
		//启动 magent
		mMessageCommunication.connect(false);
		return null;
	}

}

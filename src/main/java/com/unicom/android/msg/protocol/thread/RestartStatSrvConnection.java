/*
 * Requests the stat server URL with getStatSrvUrl(true), reads the port, and starts the stat
 * server connection with both. The call order matters because the URL and port must be fetched
 * before connecting.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;

import java.util.concurrent.Callable;

public class RestartStatSrvConnection<T> implements Callable<T> {

	private MessageCommunication mMessageCommunication;
	
	public RestartStatSrvConnection(MessageCommunication mc){
		this.mMessageCommunication = mc;
	}
	@Override
	public T call() throws Exception {
		//重新请求stat srv地址
		String url = mMessageCommunication.getStatSrvUrl(true);
		//重新请求端口号
		int port = mMessageCommunication.getStatSrvPort();
		//重新发起连接
		mMessageCommunication.startStatSrvConnect(url, port, true);
		return null;
	}

}

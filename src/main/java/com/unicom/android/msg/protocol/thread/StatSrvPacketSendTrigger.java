/*
 * Drains the stat server packet queue through sendPacket until it is empty. Unlike the agent send
 * trigger, it checks no connection state first.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.brariria.msg.protocol.packets.Packet;

import java.util.concurrent.Callable;

public class StatSrvPacketSendTrigger<T> implements Callable<T>{
	private MessageCommunication mCommunication;
	
	public StatSrvPacketSendTrigger(MessageCommunication mc){
		this.mCommunication = mc;
	}

	@Override
	public T call() throws Exception {
		Packet packet = mCommunication.removeStatSrvPacket();
		// 如果取到packet 继续重发
		while(packet!=null){
			mCommunication.sendPacket(packet);
			packet = mCommunication.removeStatSrvPacket();
		}
		return null;
	}
}

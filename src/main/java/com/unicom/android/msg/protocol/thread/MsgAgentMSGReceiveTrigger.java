/*
 * Drains the queue of received TCP message packets, passing each to handlerTCPMSG until
 * removeTCPMSGPacket returns null, and always returns null.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.brariria.msg.protocol.packets.Packet;

import java.util.concurrent.Callable;

public class MsgAgentMSGReceiveTrigger <T> implements Callable<T> {
	
	private MessageCommunication mCommunication;
	
	public MsgAgentMSGReceiveTrigger(MessageCommunication mc){
		this.mCommunication = mc;
	}

	@Override
	public T call() throws Exception {
		Packet packet =  mCommunication.removeTCPMSGPacket();
		while(packet!=null){
			mCommunication.handlerTCPMSG(packet);
			packet = mCommunication.removeTCPMSGPacket();
		}
		return null;
	}

}

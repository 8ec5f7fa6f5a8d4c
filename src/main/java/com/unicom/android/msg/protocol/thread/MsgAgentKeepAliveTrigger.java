/*
 * Checks whether the message agent's keep-alive was acknowledged. If it was, the check clears the
 * sequence map. If not, it blocks for 300000 ms, checks again, and asks for an immediate agent
 * reconnect when the second check also fails.
 */
package com.unicom.android.msg.protocol.thread;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class MsgAgentKeepAliveTrigger <T> implements Callable<T>{
	
	private MessageCommunication mcommunication;
	
	public MsgAgentKeepAliveTrigger(MessageCommunication mc){
		this.mcommunication = mc;
	}

	@Override
	public T call() throws Exception {
		boolean received = hasReceivedKeepAlive();
		//实时判断是否收到,如果收到则清空keepalive seq map
		if(received){
			// The map is cleared only on success, so a failed first check leaves the entry in
			// place for the second check.
			mcommunication.clearMsgAgentKeepAliveSeq();
		}else{
			//如果第一次检测没收到keep alive 包 第二次延迟
			Thread.sleep(300000L);
			//延迟检测keepalive map ，如果没收到keepalive 会触发重连tcp
			boolean receivedSecond = hasReceivedKeepAlive();
			
			// The delay of 0 requests the reconnect without waiting.
			if(!receivedSecond){
				//延迟5分钟仍未收到 keepalive，立即触发重连
				int sleepMill = 0;
				MsgLogger.i("MsgAgentKeepAliveTrigger", "do not receive TCP keepalive");
				mcommunication.setRestartMsgAgentConnection(sleepMill);
			}
		}
		return null;
	}
	
	/**
	 * Only the first entry the iterator yields is examined, and its Boolean decides the result. An
	 * empty map counts as received.
	 */
	private boolean hasReceivedKeepAlive(){
		//实时判断是否收到
		Map<Integer,Boolean> keepAliveSeqMap = mcommunication.getMsgAgentKeepaliveSeqMap();
		boolean received =  true;
		Iterator<Map.Entry<Integer, Boolean>> it = keepAliveSeqMap.entrySet().iterator();
		if(it.hasNext()){
			Map.Entry<Integer, Boolean> entry = it.next();
			received = entry.getValue();
		}else{
			received = true;
		}
		return received;
	}

}

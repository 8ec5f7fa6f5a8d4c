/*
 * Builds the packet listener that the connection layer calls back on. Received bytes go to
 * PacketHelper.parseIn with the Context given to getEvent. Sent or failed packets that are not
 * null go to the helper's resend queue. A dispose reported for a TCP connection makes the helper
 * reconnect. Each listener returned shares the one PacketHelper held by this instance.
 */
package com.unicom.android.msg.protocol.event;

import android.content.Context;

import com.unicom.android.msg.protocol.packets.PacketHelper;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.PacketParseException;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * 处理定义在Porter中关于Packet处理的回调函数
 */
public class PackageSendReceiveEventImpl {
    private static final String TAG = PackageSendReceiveEventImpl.class.getName();

    protected PacketHelper mHelper;

    public PackageSendReceiveEventImpl(PacketHelper helper) {
        this.mHelper = helper;
    }

    public PackageSendReceiveEvent getEvent(final Context context) {
        return new PackageSendReceiveEvent() {

            /**
             * 接收到Packet后的回调, 交给PacketHelper解析
             */
            @Override
            public void onReceive(SocketAddress remoteAddr, ByteBuffer buffer) {
            	MsgLogger.e(TAG, "PackageSendReceiveEventImpl receive success!");
            	try {
                    // A parse failure is only logged and onReceive returns normally, so the
                    // connection's read loop keeps running for later frames.
                    mHelper.parseIn(context, buffer, remoteAddr);
                } catch (PacketParseException e) {
                	MsgLogger.e("asdf", "Packet Parse Exception", e);
                }

            }

            /**
             * 发送Packet成功后的回调, 非空包加入重发队列
             */
            @Override
            public void onSendFinished(Packet packet) {
            	MsgLogger.e(TAG, "PackageSendReceiveEventImpl send success!");
                // Null packets are skipped, so nothing is queued for them.
                if (packet != null){ 
                	mHelper.addResendQueue(packet);
                }

            }

            /**
             * 发送出错后的回调, 非空包加入重发队列
             */
            @Override
            public void onSendError(Packet packet) {
            	 if (packet != null){
            		 mHelper.addResendQueue(packet);
            		 MsgLogger.e(TAG,"PackageSendReceiveEventImpl send Error! Order : "+packet.getHead().order);
            	 }
            }

            /**
             * 连接释放时的回调, TCP连接则重新连接
             */
			@Override
			public void onDispose(String connType) {
				// Only the exact type "TCPConn", which TCPConnect.dispose passes up, leads to a
				// reconnect; null or any other type is ignored.
				if(connType!=null&&"TCPConn".equals(connType)){
					MsgLogger.e(TAG, "connType:"+connType+"  onDispose!");
					mHelper.callReconnTCP();
				}
			}
        };
    }
}

/*
 * Turns each incoming byte buffer into a packet and routes it, by the command byte in its header,
 * to a handler that mostly hands the packet or its content to the shared MessageCommunication.
 * Encrypted packets are decrypted and sent back through the same dispatch. An authentication reply
 * either applies settings and sends extra data, or schedules a stat server reconnect. The class
 * also offers a random-delay reconnect and adds sent packets to a resend queue keyed by header
 * sequence number, which the register reply later clears.
 */
package com.unicom.android.msg.protocol.packets;

import android.content.Context;

import com.unicom.android.msg.protocol.MessageCommunication;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.push.core.CoreReflect;
import com.unicom.push.core.storage.MessageStorage;
import com.brariria.msg.protocol.packets.AuthConnReplyPacket;
import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.PacketCodec;
import com.brariria.msg.protocol.packets.PacketParseException;
import com.brariria.msg.protocol.packets.sdk2.RegistReplyPacket;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * MsgAgent Incoming Parser
 */
public class PacketHelper {

	private static final String TAG = PacketHelper.class.getName();
	
	private MessageCommunication mCommunication;

	/**
	 * Constructor receives a MessageCommunication 
	 */
	public PacketHelper(MessageCommunication mCommunication) {
		this.mCommunication = mCommunication;
	}

	/**
	 * Decode failures throw PacketParseException to the caller before any dispatch happens.
	 */
	public void parseIn(Context context, ByteBuffer inByteBuffer,
			SocketAddress fromAddress) throws PacketParseException {
		Packet packet = null;
		MsgLogger.i(TAG, "ByteBuffer limit " + inByteBuffer.limit());
			packet = PacketCodec.decode(inByteBuffer);
			receivePacket(context, packet);
	}

	private void receivePacket(Context context, Packet packet)
			throws PacketParseException {
		byte command = packet.getHead().getOrder();
		MsgLogger.i(TAG, "parseIn packet  command :" + command);
		// Commands not listed here fall through to default and are dropped without logging beyond
		// the line above.
		switch (command) {
		case MessageProtocalConstants.AUTHCONN_REPLY_COMMAND:// MsgAgent 鉴权回复
			receiveAuthConnReply(context, packet);
			break;
		case MessageProtocalConstants.TCP_KEEPALIVE_COMMAND: // 心跳信息
			receiveTCPKeepAlive(packet);
			break;
		case MessageProtocalConstants.MESSAGE_COMMAND:
			receiveMessageSetPacket(packet);
			break;
		case MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND: // 推送通知消息
			receiveCustomMsg(packet);
			break;
		case MessageProtocalConstants.CUSTOM_ENCRYPT_COMMAND:
			//加密数据包解密后交给receivePacket继续处理
			receiveEncryptedPacket(context, packet);
			break;
		case MessageProtocalConstants.SDK2_REGISTER_REPLY_COMMAND: //statsrv Register reply
			// Removes the pending retransmission whose key equals this reply's sequence number,
			// the same key addResendQueue stored it under. The content cast then assumes the
			// decoder produced a RegistReplyPacket, and no catch surrounds it.
			removeResendQueuePacket(packet.getHead().getSeq());
			mCommunication.handlerStatSrvRegistReply((RegistReplyPacket) packet.getContent());
			break;
		default:
			break;
		}
	}

	/**
	 * The decrypted packet re-enters receivePacket, so it can carry any handled command, including
	 * another encrypted packet, which recurses again.
	 */
	private void receiveEncryptedPacket(Context context, Packet packet) throws PacketParseException {
		Packet unpackDecryptPacket = PacketCodec.doDecryptPacket(packet);
		// 将解码packet传递给receivePacket以继续处理
		receivePacket(context, unpackDecryptPacket);
	}

	// global retry queue
	private void removeResendQueuePacket(int key) {
		MsgLogger.i(TAG, "resend queue remove key:" + key);
		mCommunication.removeFromResendQueue(key);
	}

	/**
	 * 推送通知消息处理
	 * 
	 * @param packet
	 */
	private void receiveCustomMsg(Packet packet) {
		mCommunication.handlerCustomMessage(packet);
	}

	/**
	 * 客户端消息集合
	 * 
	 * @param packet
	 */
	private void receiveMessageSetPacket(Packet packet) {
		mCommunication.addMessageSetPacket(packet);
	}

	/**
	 * 鉴权处理
	 * 
	 * @param packet
	 */
	private void receiveAuthConnReply(Context mContext, Packet packet) {
		try {
			// A wrong content type or any other failure in this method is caught below and only
			// logged, so an authentication reply never throws out of the parse path.
			AuthConnReplyPacket replyPacket = (AuthConnReplyPacket) packet.getContent();
			MsgLogger.e(TAG, "Authrization reponse");
			MsgLogger.d(TAG, "AuthrizationReplyPacket content " + replyPacket.toString());

			if (replyPacket.extMap != null) {
				MsgLogger.i(TAG,
						"push global configuration extMap:" + replyPacket.extMap.toString() + " Auth_STATE "
								+ replyPacket.getState());
			} else {
				MsgLogger.i(TAG,
						"push global configuration extMap:" + replyPacket.extMap + " Auth_STATE " + replyPacket.getState());
			}
			// 鉴权成功
			if (replyPacket.getState() == MessageProtocalConstants.Auth_STATE_OK) {
				// On success the extMap settings are applied first, then both record stores are
				// cleared, and only then is extra data sent.
				MsgLogger.i(TAG, "Auth success");
				//设置 ext map
				mCommunication.updateAppSetting(replyPacket.getExtMap());
				
				MessageStorage.clearRecordTogether(mContext);
				CoreReflect.clearRecord(mContext);
				
				mCommunication.sendExtraData();

			} else {
				//鉴权失败，延迟重连statsrv
				MsgLogger.i(TAG, "Auth fail");
				MsgLogger.i(TAG, "msgAgent auth fail reconneect statsrv");

				MsgSharedStore mss = new MsgSharedStore(mContext, "msg_store_service");
				// The retry interval comes from the "msg_store_service" store and falls back to
				// 300000 when the key is unset.
				int reconnectInterval = mss.getInt("statsrv_retry_time", 300000);
				MsgLogger.i(TAG, "msgAgent auth fail reconneect statsrv interval " + reconnectInterval);

				mCommunication.setRestartStatSrvConnection(reconnectInterval);
			}

		} catch (Exception e) {
			MsgLogger.e(TAG, "", e);
		}
	}

	/**
	 * 心跳处理
	 * 
	 * @param packet
	 */
	private void receiveTCPKeepAlive(Packet packet) {
		// 表示收到心跳
		MsgLogger.i(TAG, "parseIn packet  KA seq :" + packet.getHead().getSeq());
		// Records this keep-alive sequence as received, in the map that MsgAgentKeepAliveTrigger
		// inspects.
		mCommunication.addMsgAgentKeepAliveSeq(packet.getHead().getSeq(), true);
	}

	/**
	 * Returns the bytes still unread without moving the position: position 4 and limit 20 give 16.
	 */
	public int getLength(ByteBuffer buffer) {
		int position = buffer.position();
		return buffer.limit() - position;
	}

	public void callReconnTCP() {
		mCommunication.stopMsgAgentConn();
		// nextInt(10) yields 0 to 9, so the delay is a whole number of minutes from 1 to 10. For
		// example, 2 gives 3 * 60 * 1000 = 180000.
		int sleepTime = (new Random().nextInt(10) + 1) * 60 * 1000;
		mCommunication.setRestartStatSrvConnection(sleepTime);
	}

	public void addResendQueue(Packet packet) {
		int seq = packet.getHead().getSeq();
		MsgLogger.i(TAG, "add resend queue key :" + seq);
		mCommunication.addResndQueue(seq, packet);
	}
}

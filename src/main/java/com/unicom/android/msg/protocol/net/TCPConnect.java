/*
 * Frames messages over a nonblocking TCP socket: each message on the wire is a 4-byte length
 * followed by that many bytes. send encodes a Packet, prefixes its length and writes the whole
 * frame. receive polls a selector every 500 ms. read rebuilds one message at a time from partial
 * reads across calls, using the length flag, the byte counter and the two buffers as state kept
 * between calls, then hands the full buffer to onReceive. dispose and close end the loop and
 * release the channel and selector.
 */
package com.unicom.android.msg.protocol.net;

import com.unicom.android.msg.protocol.utils.ErrorCodeLoger;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.PacketCodec;
import com.brariria.msg.protocol.packets.PacketParseException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**TCP链接处理类
 */
public class TCPConnect extends AbstractConnect{
	
	private static final String TAG = TCPConnect.class.getName();
	
	/** MSG的长度 */
	protected int mMSGLength = 0;
	/** 协议前面4个字节是否读取 */
	protected boolean mMSGLengthReadFlag = false;
	/** MSG的LENGTH ByteBuffer */
	protected ByteBuffer mMSGLengthBuffer = ByteBuffer.allocate(4);
	/** TCP 读取用 ByteBuffer */
	protected ByteBuffer mTCPReceiveBuffer;
	/** 接收的ByteBuffer */
	protected ByteBuffer mReceiveBuffer;
	
	/**select 等待的超时时间(毫秒)*/
	protected static final int TIMEOUT = 500;
	
	/** 临时长度计算 */
	protected static int mTempReceiveLength = 0;
	/** TCP发送的Channel */
	protected SocketChannel mSocketChannel;
	
	/**
	 * Only ever set to true, never cleared, so an instance can't be restarted after dispose; the
	 * receive loop checks it on every pass.
	 */
	private AtomicBoolean isExit = new AtomicBoolean(false);
	
	public TCPConnect(InetSocketAddress remoteAddress) {
		this.mRemoteAddress = remoteAddress;
		// read() replaces this per message with a buffer of at most 65507 bytes.
		mTCPReceiveBuffer = ByteBuffer.allocateDirect(65507);
	}

	@Override
	protected void start() throws IOException {
	
			try {
				// open(address) connects while the channel is still blocking, so start waits for
				// the connection. Only Error is caught, so an IOException reaches Porter's
				// constructor.
				mSocketChannel = SocketChannel.open(mRemoteAddress);
				mSocketChannel.configureBlocking(false);
				mSelector = Selector.open();
				mSocketChannel.register(mSelector, SelectionKey.OP_READ);
			} catch (Error e) {
				 MsgLogger.e(TAG, "TCP Start Exception " , e);
			}
		
	}


	@Override
	protected void send(Packet packet) {
		
			ByteBuffer tempBuffer = null;
			try {
				tempBuffer = PacketCodec.encode(packet);
				int length = tempBuffer.limit();
				MsgLogger.i(TAG, "TempBuffer length:"+length);
				
				//非空包
				if(length>0){
					byte[] data = new byte[length];
					tempBuffer.get(data);
					// Example: a 120-byte encoded packet goes out as a 124-byte frame, a 4-byte
					// length then the body.
					mSendBuf.putInt(length).put(data);
					((Buffer) mSendBuf).flip();
					MsgLogger.i(TAG, "send data lenth:"+data.length);
					// On a non-blocking channel one write may send only part of the buffer, so
					// writing goes on until the whole frame is out.
					while (mSendBuf.hasRemaining()) mSocketChannel.write(mSendBuf);
					((Buffer) mSendBuf).clear();
					// The listener is given null rather than the packet, on success here and on
					// IOException below.
					onSendFinished(null);
					MsgLogger.i(TAG, "TCP already send!");
				}
				
			} catch (IOException e) {
				onSendError(null);
				MsgLogger.e(TAG, "TCP Send IOException:"+e.toString(), e);
			} catch (PacketParseException e) {
				MsgLogger.e(TAG, "TCP Send PacketParseException:"+e.toString(), e);
			}catch (Exception e){
				MsgLogger.e(TAG, "TCP Send Exception:"+e.toString(), e);
			}
			
	}
	
	@Override
	protected void receive() throws TimeoutException {
		try {
			while (!isExit.get() && mSelector != null && mSelector.isOpen()) {
				// The timeout makes the loop wake at least every 500 ms, so an exit flag set from
				// another thread is seen even when no data arrives.
				int result = mSelector.select(TIMEOUT);
				if (result > 0) {
					try {
						read();
					} catch (Exception e) {
						MsgLogger.e(TAG, "TCP read error", e);
						// dispose sets isExit, so the check below also calls close and the loop
						// ends.
						dispose();
					} 
					if (isExit.get()) {
						MsgLogger.d(TAG, "isExit "+isExit.get());
						close();
					}
			   }
			}
			
		} catch (IOException ex) {
			// Any IOException from select or close ends the loop through dispose and is recorded
			// as a receive error code.
			dispose();
			MsgLogger.e(TAG, "TCP receive error:"+ex.toString());
			MsgLogger.e(TAG, "TCP receive error", ex);
			MsgLogger.recordErrorCode(TAG, ErrorCodeLoger.RECEIVE_DATA_IOE);
		} 
	}
	
	private void read() throws IOException{
		// Each handled key is removed from the selected set, so the next select reports it again
		// only when new bytes arrive.
		for ( SelectionKey sk : mSelector.selectedKeys() ) {
			if(!sk.isReadable()){
				mSelector.selectedKeys().remove(sk);
				continue;
			}
			
			SocketChannel sc = (SocketChannel)sk.channel();
			
			//第一步 先读取长度
			if(!mMSGLengthReadFlag){
				// Can return fewer than 4 bytes; the length is then decoded once the rest has come.
				int msgLengthResult = sc.read(mMSGLengthBuffer);
				// -1 means the peer closed the stream.
				if(msgLengthResult==-1){
					MsgLogger.d(TAG, "msgLengthResult = -1 -> dispose");
					dispose();
					return;
				}
				if(mMSGLengthBuffer.hasRemaining()){
					mSelector.selectedKeys().remove(sk);
					continue;
				}
				
				((Buffer) mMSGLengthBuffer).flip();
				// Example: the bytes 00 00 01 2C give a length of 300.
				mMSGLength = mMSGLengthBuffer.getInt();
				((Buffer) mMSGLengthBuffer).clear();
				MsgLogger.i(TAG, "result length :"+msgLengthResult + " msg length :"+mMSGLength);
				// 一条信息特别大,直接断开
				if(1048576<mMSGLength){
					MsgLogger.i(TAG, "MSG length is much larger than MAX_PACKET_LENGTH!");
					dispose();
					return;
				}
				mMSGLengthReadFlag = true;
				// Room for the whole message, which may come in several 65507-byte chunks.
				mReceiveBuffer =  ByteBuffer.allocate(mMSGLength);
				// Example: length 300 gets a 300-byte read buffer and length 200000 gets 65507. A
				// read buffer is never larger than what this message still needs, so a read can't
				// take bytes of the next frame.
				if(65507<mMSGLength){
					mTCPReceiveBuffer = ByteBuffer.allocateDirect(65507);
				}else{
					mTCPReceiveBuffer = ByteBuffer.allocateDirect(mMSGLength);
				}
			}
			
			//第二步 再读Msg
			int result = sc.read(mTCPReceiveBuffer);
			MsgLogger.i(TAG, "result:"+result);
			if(result==-1){
				dispose();
				break;
			}
			// Running count of body bytes read for the current message; reset sets it back to 0.
			mTempReceiveLength += result;
			// 判断接收缓冲区剩余空间是否足够
			if(mReceiveBuffer.remaining()<mTCPReceiveBuffer.remaining()){
				MsgLogger.i(TAG, "receive data error!");
				dispose();
				break;
			}
			((Buffer) mTCPReceiveBuffer).flip();
			mReceiveBuffer.put(mTCPReceiveBuffer);
			((Buffer) mTCPReceiveBuffer).clear();
			// 剩余未读取的长度
			int remaining = mMSGLength - mTempReceiveLength;
			MsgLogger.i(TAG, "remaining:"+remaining);
			if(65507<remaining){
				mTCPReceiveBuffer = ByteBuffer.allocateDirect(65507);
			}else if(remaining>0&&remaining<65507){
				mTCPReceiveBuffer = ByteBuffer.allocateDirect(remaining);
			}
			if(remaining==0){
				((Buffer) mReceiveBuffer).flip();
				MsgLogger.i("", "receive tcp packet");
				// After delivery, reset prepares for the next length prefix, and the next message
				// is read into a newly allocated buffer.
				onReceive(sc.socket().getRemoteSocketAddress(), mReceiveBuffer);
				reset();
			}
			// Keeps the channel registered for reads for the next frame or chunk.
			sk.interestOps(SelectionKey.OP_READ);
			mSelector.selectedKeys().remove(sk);
		}
	}
	
	private void reset(){
		if(null!=mReceiveBuffer)
			((Buffer) mReceiveBuffer).clear();
		mTempReceiveLength = 0;
		mMSGLengthReadFlag = false;
	}

	@Override
	protected void dispose() {
		 // Stops the receive loop on its next check; only the first dispose sends the "TCPConn"
		 // notice that makes PackageSendReceiveEventImpl reconnect, before close() clears the listener.
		 if (!isExit.getAndSet(true))
			 super.dispose("TCPConn");
		// close runs on every call, even when an earlier dispose already sent the notice.
		close();
		 MsgLogger.recordErrorCode(TAG, ErrorCodeLoger.SRV_DIPOSE);
	}
	
	/**
	 * The same close steps run again in finally; after a clean first pass the fields are already
	 * null, so the second pass matters only when the first threw.
	 */
	private void close() {
		reset();
		try {
			if (mSocketChannel != null) {
				mSocketChannel.close();
			}
			mSocketChannel = null;

			if (mSelector != null) {
				mSelector.close();
			}
			mSelector = null;

		} catch (IOException e) {
			MsgLogger.e(TAG, "", e);
			MsgLogger.recordErrorCode(TAG, ErrorCodeLoger.SRV_CLOSE_IOE);
		} finally {
			// With the listener cleared, this instance makes no further callbacks.
			this.mPackageSendReceiveEvent = null;
			try {
				if (mSocketChannel != null) {
					mSocketChannel.close();
				}
				mSocketChannel = null;

				if (mSelector != null) {
					mSelector.close();
				}
				mSelector = null;

			} catch (IOException e) {
				MsgLogger.e(TAG, "", e);
				MsgLogger.recordErrorCode(TAG, ErrorCodeLoger.SRV_CLOSE_IOE);
			}
		}
		MsgLogger.d(TAG, "connection close ");
	}

}

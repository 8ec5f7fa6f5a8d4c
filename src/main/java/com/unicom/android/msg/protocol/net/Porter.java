/*
 * A daemon thread that owns one connection to a remote host and port. The constructor builds and
 * opens the connection; only type 1 (TCP) is handled. run() then blocks in the connection's
 * receive loop until that loop ends. send and stopConnect act on the same connection from the
 * caller's thread.
 */
package com.unicom.android.msg.protocol.net;

import com.unicom.android.msg.protocol.event.PackageSendReceiveEvent;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.brariria.msg.protocol.packets.Packet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;

/**
 * 链接监听线程
 */
public class Porter extends Thread {
	private static final String TAG = Porter.class.getName();
	private String mRemoteIp;
	private int mRemotePort;
	private byte mConnectType = 2;
	private AbstractConnect mAbstractConnect;
	private PackageSendReceiveEvent mPackageSendReceiveEvent;

	public Porter(String remoteIp, int remotePort, byte connectType,
			PackageSendReceiveEvent event) throws IOException {
		this.mRemoteIp = remoteIp;
		this.mRemotePort = remotePort;
		this.mConnectType = connectType;
		this.mPackageSendReceiveEvent = event;
		// The socket is opened here in the constructor, so an IOException from connecting means no
		// Porter is built and no thread exists to start.
		init();
	}

	private void init() throws IOException {
		// A daemon thread does not keep the process alive on its own.
		this.setDaemon(true);
		InetSocketAddress remoteAddress = new InetSocketAddress(this.mRemoteIp, this.mRemotePort);

		// 只支持TCP连接
		switch (mConnectType) {
		case 1:
			MsgLogger.i(TAG, "conntect type :TCP");
			mAbstractConnect = new TCPConnect(remoteAddress);
			break;
		default:
			assert false;
			break;
		}
		
		// 添加事件处理
		mAbstractConnect.setReceivePacketEvent(mPackageSendReceiveEvent);
		// 启动通道
		mAbstractConnect.start();
	}

	@Override
	public void run() {
		try {
			MsgLogger.d(TAG, "porter run ");
			// Blocks until the receive loop exits. Errors are only printed, so the thread just
			// ends, and any reconnect relies on the dispose notice.
			this.mAbstractConnect.receive();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 发送
	 * 
	 * @param packet
	 */
	public void send(Packet packet) {
		// Runs on the caller's thread, writing straight to the channel while run() is reading on
		// this one.
		this.mAbstractConnect.send(packet);
	}

	/**
	 * 设置事件
	 * 
	 * @param event
	 */
	public void setPackageSendReceiveEvent(PackageSendReceiveEvent event) {
		mPackageSendReceiveEvent = event;
		if (this.mAbstractConnect != null) {
			this.mAbstractConnect.setReceivePacketEvent(event);
		}
	}

	/** 关闭连接 */
	public void stopConnect() {
		if (mAbstractConnect != null) {
			// A deliberate stop: no dispose notice, so no reconnect.
			mAbstractConnect.setReceivePacketEvent(null);
			// dispose sets the exit flag and closes the channel and selector, which ends the
			// receive loop and so lets run() return.
			mAbstractConnect.dispose();
			MsgLogger.d(TAG, "stopConnect");
		}
	}

}

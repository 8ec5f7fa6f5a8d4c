/*
 * Drives a push client over two TCP links. init checks the app key and network, creates the thread
 * pools and decides whether this app holds the connection. connect then either goes straight to a
 * stored message agent or registers with the statsrv, whose reply supplies the agent address.
 * Outgoing packets go into per-link queues, each offer paired with a trigger task on a two-thread
 * scheduler. After a good auth reply, updateAppSetting stores server settings and starts a
 * fixed-rate keepalive; incoming messages pass through a queue into de-duplicated storage and the
 * host callback, and stop tears everything down.
 */
package com.unicom.android.msg.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.brariria.msg.protocol.packets.AppInfo;
import com.brariria.msg.protocol.packets.AuthConnPacket;
import com.brariria.msg.protocol.packets.CustomMessagePacket;
import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.brariria.msg.protocol.packets.MessageSetPacket;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.PacketCodec;
import com.brariria.msg.protocol.packets.sdk2.RegistPacket;
import com.brariria.msg.protocol.packets.sdk2.RegistReplyPacket;
import com.unicom.android.msg.protocol.constant.Const;
import com.unicom.android.msg.protocol.event.PackageSendReceiveEventImpl;
import com.unicom.android.msg.protocol.net.Porter;
import com.unicom.android.msg.protocol.packets.PacketHelper;
import com.unicom.android.msg.protocol.thread.MsgAgentKeepAliveRunnable;
import com.unicom.android.msg.protocol.thread.MsgAgentKeepAliveTrigger;
import com.unicom.android.msg.protocol.thread.MsgAgentMSGReceiveTrigger;
import com.unicom.android.msg.protocol.thread.MsgAgentPacketSendTrigger;
import com.unicom.android.msg.protocol.thread.RestartMsgAgentConnection;
import com.unicom.android.msg.protocol.thread.RestartStatSrvConnection;
import com.unicom.android.msg.protocol.thread.StatSrvPacketSendTrigger;
import com.unicom.android.msg.protocol.utils.DetectPhoneNumber;
import com.unicom.android.msg.protocol.utils.ErrorCodeLoger;
import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.push.core.CoreReflect;
import com.unicom.push.core.DataFactory;
import com.unicom.push.core.helper.AppStorageHelper;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.storage.AppSetting;
import com.unicom.push.core.storage.AppStorage;
import com.unicom.push.core.storage.MessageStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送客户端引擎: registers with the statsrv, holds the message agent link, its keepalive and the
 * resend queue, and hands received messages to the host app's ReceiveEvent through CoreReflect.
 */
public class MessageCommunication {

	private static final String TAG = MessageCommunication.class.getName();

	public static final int CONNECT_TYPE_STATSRV = 0;
	public static final int CONNECT_TYPE_MSGAGENT = 1;

	/**
	 * Name of the shared store holding the agent address, the last registration time and the two
	 * server-provided intervals, under the keys below.
	 */
	private static final String STORE_SERVICE = "msg_store_service";
	private static final String KEY_AGENT_HOST = "msg_agent_host";
	private static final String KEY_AGENT_PORT = "msg_agent_port";
	private static final String KEY_LAST_REG_TIME = "last_reg_time";
	private static final String KEY_STATSRV_RETRY_TIME = "statsrv_retry_time";
	private static final String KEY_KEEPALIVE_INTERVAL = "keepalive_interval";
	/**
	 * Defaults used when the server has sent nothing: the statsrv retry delay in milliseconds
	 * (five minutes) and the keepalive interval in seconds (four minutes).
	 */
	private static final int DEFAULT_STATSRV_RETRY_TIME = 300000;
	private static final int DEFAULT_KEEPALIVE_INTERVAL = 240;
	private static final byte TCP_CONNECT = 1;

	private final Context mContext;
	private final PacketHelper mPacketHelper;
	private Object mBizReceiveEvent;
	private String mExtInfo;
	/** 注册包重发间隔(秒) */
	private double mResendRegIntval = 60;

	/**
	 * Null until init passes its checks. submit and schedule do nothing while it is null or shut
	 * down, so calls made before init or after stop are dropped.
	 */
	private ScheduledExecutorService mScheduler;
	/** keepalive triggers wait up to five minutes, so they run apart from the scheduler */
	private ExecutorService mKeepAliveDetector;
	private ScheduledFuture<?> mKeepAliveFuture;
	ScheduledFuture<?> mRestartFuture;

	private Porter mStatSrvPorter;
	private Porter mMsgAgentPorter;
	private volatile boolean mTCPConn = false;

	/**
	 * Outgoing queues for each link, plus the incoming message queue. removeStatSrvPacket,
	 * removeMsgAgentPacket and removeTCPMSGPacket are the matching poll ends used by the trigger
	 * tasks.
	 */
	private final ConcurrentLinkedQueue<Packet> mStatSrvQueue = new ConcurrentLinkedQueue<Packet>();
	private final ConcurrentLinkedQueue<Packet> mMsgAgentQueue = new ConcurrentLinkedQueue<Packet>();
	private final ConcurrentLinkedQueue<Packet> mTCPMSGQueue = new ConcurrentLinkedQueue<Packet>();
	/**
	 * Unanswered registration packets, keyed by seq. scheduleResend keeps resending an entry until
	 * removeFromResendQueue or stop drops it.
	 */
	private final Map<Integer, Packet> mResendQueue = new ConcurrentHashMap<Integer, Packet>();
	/**
	 * The seq of each keepalive, with whether its answer arrived. LinkedHashMap keeps send order,
	 * and because it is not thread-safe, every access locks on the map.
	 */
	private final Map<Integer, Boolean> mKeepAliveSeqMap = new LinkedHashMap<Integer, Boolean>();

	public MessageCommunication(Context context) {
		this.mContext = context;
		this.mPacketHelper = new PacketHelper(this);
	}

	public void setBizReceiveEvent(Object bizReceiveEvent) {
		this.mBizReceiveEvent = bizReceiveEvent;
	}

	public String getmExtInfo() {
		return mExtInfo;
	}

	public void setmExtInfo(String extInfo) {
		this.mExtInfo = extInfo;
	}

	public double getResendRegIntval() {
		return mResendRegIntval;
	}

	public void setResendRegIntval(double resendRegIntval) {
		this.mResendRegIntval = resendRegIntval;
	}

	/**
	 * Checks the app key and the network, then runs the election among the apps sharing the
	 * service: true when this app holds the connection.
	 */
	public boolean init() {
		String appKey = MsgDeviceInfo.getCurrentAppKeyFromAssets(mContext);
		if (TextUtils.isEmpty(appKey)) {
			// Each early return reports its error code to the host callback and leaves the pools
			// uncreated, so later submit and schedule calls do nothing.
			CoreReflect.triggerCallbackOnError(mContext, mBizReceiveEvent, UUMsgClient.NO_MSGKEY);
			return false;
		}
		if (!MsgDeviceInfo.isNetworkAvailable(mContext)) {
			CoreReflect.triggerCallbackOnError(mContext, mBizReceiveEvent, UUMsgClient.NO_NETWORK);
			return false;
		}
		PacketCodec.setAppKey(appKey);
		mScheduler = Executors.newScheduledThreadPool(2);
		mKeepAliveDetector = Executors.newCachedThreadPool();

		AppStorage appStorage = new AppStorage(mContext);
		// The current app is added first and then every stored record, so hasGotPriority decides
		// over all of them.
		appStorage.addAppInfo(mContext, AppStorage.getCurrentAppInfo(mContext, true));
		JSONArray stored = AppStorageHelper.getInstance(mContext).getAppInfos();
		for (int i = 0; stored != null && i < stored.length(); i++) {
			appStorage.addAppInfo(mContext, stored.optJSONObject(i));
		}
		boolean priority = appStorage.hasGotPriority();
		MsgLogger.i(TAG, "init, got priority: " + priority);
		return priority;
	}

	/**
	 * @param isRegist true registers through the statsrv unless the agent from a registration
	 *            younger than the resend interval can be used; false reconnects the stored agent
	 */
	public void connect(boolean isRegist) {
		MsgSharedStore mss = new MsgSharedStore(mContext, STORE_SERVICE);
		String host = mss.getString(KEY_AGENT_HOST, null);
		int port = mss.getInt(KEY_AGENT_PORT, 0);
		// Milliseconds since the last registration. With no stored time the age equals the current
		// epoch millis, so it is never treated as recent.
		long age = System.currentTimeMillis() - mss.getLong(KEY_LAST_REG_TIME, 0);
		boolean hasAgent = !TextUtils.isEmpty(host) && port > 0;
		// Example with the default 60-second interval: a stored agent with a registration 30 s old
		// goes straight to the agent even when isRegist is true. At 90 s, or with no stored host,
		// or with port 0, the client registers through the statsrv again.
		if (hasAgent && (!isRegist || age < mResendRegIntval * 1000)) {
			connectMsgAgent(host, port);
		} else {
			startStatSrvConnect(getStatSrvUrl(false), getStatSrvPort(), false);
		}
	}

	// ---------------------------------------------------------------- statsrv

	public String getStatSrvUrl(boolean retry) {
		// A retry prefers the assistant address when one is configured; otherwise, and on a first
		// attempt, the main address is used.
		String assistant = MsgDeviceInfo.getStatSrvAssiantUrl(mContext);
		if (retry && !TextUtils.isEmpty(assistant)) {
			return assistant;
		}
		return MsgDeviceInfo.getStatSrvMainUrl(mContext);
	}

	public int getStatSrvPort() {
		return MsgDeviceInfo.getStatSrvPort(mContext);
	}

	public void startStatSrvConnect(String url, int port, boolean retry) {
		MsgLogger.i(TAG, "statsrv connect " + url + ":" + port + " retry " + retry);
		// The previous statsrv link and its pending queue are dropped first, so only one statsrv
		// Porter is held at a time.
		stopStatSrvConn();
		try {
			mStatSrvPorter = openPorter(url, port);
		} catch (IOException e) {
			connectFailed(CONNECT_TYPE_STATSRV, ErrorCodeLoger.STATSRV_CONN_IOE, e);
			return;
		}
		Packet packet = new Packet(Const.getVersion(), MessageProtocalConstants.SDK2_REGISTER_COMMAND, Const.getSeq());
		packet.setContent(buildRegistPacket());
		// The packet is tracked in the resend map before it is first queued. scheduleResend then
		// repeats it every resend interval until it is removed.
		addResndQueue(packet.getHead().getSeq(), packet);
		addStatSrvPacket(packet);
		scheduleResend(packet.getHead().getSeq());
	}

	private Porter openPorter(String host, int port) throws IOException {
		Porter porter = new Porter(host, port, TCP_CONNECT,
				new PackageSendReceiveEventImpl(mPacketHelper).getEvent(mContext));
		porter.start();
		return porter;
	}

	/** a link that could not be opened: its error code, onConnectError and a statsrv restart */
	private void connectFailed(int connectType, byte errorCode, IOException e) {
		MsgLogger.e(TAG, "connect failed, type " + connectType, e);
		MsgLogger.recordErrorCode(TAG, errorCode);
		CoreReflect.triggerCallbackOnConnectError(mContext, mBizReceiveEvent, connectType, e.toString());
		// A failure on either link falls back to a statsrv restart after the stored retry delay,
		// not to a retry of the same address.
		setRestartStatSrvConnection(getStatSrvRetryTime());
	}

	private RegistPacket buildRegistPacket() {
		RegistPacket regist = new RegistPacket();
		regist.setUid(DataFactory.getUserId(mContext));
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		JSONArray records = AppStorageHelper.getInstance(mContext).getAppInfos();
		for (int i = 0; records != null && i < records.length(); i++) {
			// Records that AppStorage.convert cannot turn into an AppInfo are skipped, so the
			// count written equals the records kept.
			AppInfo appInfo = AppStorage.convert(records.optJSONObject(i));
			if (appInfo != null) {
				appInfos.add(appInfo);
			}
		}
		regist.setAppInfos(appInfos);
		regist.setDeviceMap(getDeviceData());
		return regist;
	}

	/** sends the packet again after the resend interval while it stays unanswered */
	private void scheduleResend(final int seq) {
		schedule(Executors.callable(new Runnable() {
			@Override
			public void run() {
				Packet packet = mResendQueue.get(seq);
				// The chain ends once the seq leaves the resend map or the statsrv link is gone;
				// otherwise it queues the same Packet object again and schedules itself. With the
				// 60 s default, an unanswered registration goes out at 0, 60, 120 s and so on.
				if (packet != null && mStatSrvPorter != null) {
					MsgLogger.i(TAG, "resend statsrv packet " + seq);
					addStatSrvPacket(packet);
					scheduleResend(seq);
				}
			}
		}), (long) (mResendRegIntval * 1000));
	}

	private void addStatSrvPacket(Packet packet) {
		mStatSrvQueue.offer(packet);
		// One trigger is submitted per offered packet; with no running scheduler the packet stays
		// queued and is not sent.
		submit(new StatSrvPacketSendTrigger<Void>(this));
	}

	public Packet removeStatSrvPacket() {
		return mStatSrvQueue.poll();
	}

	public void sendPacket(Packet packet) {
		Porter porter = mStatSrvPorter;
		if (porter != null) {
			porter.send(packet);
		}
	}

	public void addResndQueue(int seq, Packet packet) {
		mResendQueue.put(seq, packet);
	}

	public void removeFromResendQueue(int seq) {
		mResendQueue.remove(seq);
	}

	public void setRestartStatSrvConnection(int delayMillis) {
		MsgLogger.i(TAG, "restart statsrv connection in " + delayMillis + " ms");
		mRestartFuture = schedule(new RestartStatSrvConnection<Void>(this), delayMillis);
	}

	private int getStatSrvRetryTime() {
		return new MsgSharedStore(mContext, STORE_SERVICE).getInt(KEY_STATSRV_RETRY_TIME, DEFAULT_STATSRV_RETRY_TIME);
	}

	/**
	 * Keeps the agent address, reports an update, leaves the statsrv and authenticates at the
	 * agent.
	 */
	public void handlerStatSrvRegistReply(RegistReplyPacket reply) {
		MsgSharedStore mss = new MsgSharedStore(mContext, STORE_SERVICE);
		mss.putString(KEY_AGENT_HOST, reply.getHost());
		mss.putInt(KEY_AGENT_PORT, reply.getPort());
		// The registration time lets a later connect(true) reuse this agent within the resend
		// interval instead of registering again.
		mss.putLong(KEY_LAST_REG_TIME, System.currentTimeMillis());
		mss.commit();

		Map<String, String> ext = reply.getExtMap();
		// The update callback fires only when a non-empty update URL is present; the MD5 passed
		// along may be null.
		if (ext != null && !TextUtils.isEmpty(ext.get(MessageProtocalConstants.CMP_UPDATE_URL))) {
			CoreReflect.triggerCallbackOnUpdateAvailable(mContext, mBizReceiveEvent,
					ext.get(MessageProtocalConstants.CMP_UPDATE_URL), ext.get(MessageProtocalConstants.CMP_UPDATE_SDK_MD5));
		}
		// The statsrv link closes before the agent link opens, which also clears the statsrv send
		// queue.
		stopStatSrvConn();
		connectMsgAgent(reply.getHost(), reply.getPort());
	}

	private void stopStatSrvConn() {
		Porter porter = mStatSrvPorter;
		mStatSrvPorter = null;
		mStatSrvQueue.clear();
		if (porter != null) {
			porter.stopConnect();
		}
	}

	// ---------------------------------------------------------------- message agent

	private void connectMsgAgent(String host, int port) {
		MsgLogger.i(TAG, "msg agent connect " + host + ":" + port);
		// Closing the old agent link also cancels its keepalive and clears the recorded keepalive
		// seqs, so the new link starts with no keepalive state.
		stopMsgAgentConn();
		try {
			mMsgAgentPorter = openPorter(host, port);
			mTCPConn = true;
		} catch (IOException e) {
			connectFailed(CONNECT_TYPE_MSGAGENT, ErrorCodeLoger.MSGSRV_CONN_IOE, e);
			return;
		}
		AuthConnPacket auth = new AuthConnPacket();
		auth.setUid(DataFactory.getUserId(mContext));
		auth.setAppKey(MsgDeviceInfo.getCurrentAppKeyFromAssets(mContext));
		auth.setChannelId(MsgDeviceInfo.getCurrentChannelID(mContext));
		Packet packet = new Packet(Const.getVersion(), MessageProtocalConstants.AUTHCONN_COMMAND, Const.getSeq());
		packet.setContent(auth);
		addMsgAgentPacket(packet);
	}

	public boolean isTCPConn() {
		// Both conditions are needed, because stopMsgAgentConn drops the flag first and clears the
		// Porter field only afterwards.
		return mTCPConn && mMsgAgentPorter != null;
	}

	public void addMsgAgentPacket(Packet packet) {
		mMsgAgentQueue.offer(packet);
		submit(new MsgAgentPacketSendTrigger<Void>(this));
	}

	public Packet removeMsgAgentPacket() {
		return mMsgAgentQueue.poll();
	}

	public void sendTcpPacket(Packet packet) {
		Porter porter = mMsgAgentPorter;
		if (porter != null) {
			porter.send(packet);
		}
	}

	public void stopMsgAgentConn() {
		mTCPConn = false;
		if (mKeepAliveFuture != null) {
			mKeepAliveFuture.cancel(false);
			mKeepAliveFuture = null;
		}
		clearMsgAgentKeepAliveSeq();
		Porter porter = mMsgAgentPorter;
		// The field is cleared before stopConnect, so sendTcpPacket no longer picks up this Porter
		// while it shuts down.
		mMsgAgentPorter = null;
		if (porter != null) {
			porter.stopConnect();
		}
	}

	public void setRestartMsgAgentConnection(int delayMillis) {
		MsgLogger.i(TAG, "restart msg agent connection in " + delayMillis + " ms");
		mRestartFuture = schedule(new RestartMsgAgentConnection<Void>(this), delayMillis);
	}

	public void addMsgAgentKeepAliveSeq(int seq, boolean received) {
		synchronized (mKeepAliveSeqMap) {
			mKeepAliveSeqMap.put(seq, received);
		}
	}

	/** a copy in insertion order */
	public Map<Integer, Boolean> getMsgAgentKeepaliveSeqMap() {
		synchronized (mKeepAliveSeqMap) {
			return new LinkedHashMap<Integer, Boolean>(mKeepAliveSeqMap);
		}
	}

	public void clearMsgAgentKeepAliveSeq() {
		synchronized (mKeepAliveSeqMap) {
			mKeepAliveSeqMap.clear();
		}
	}

	/** checks the keepalive answer half an interval after the request */
	public void startDetectMsgAgentKeepalive() {
		final ExecutorService detector = mKeepAliveDetector;
		// The delay runs on the scheduler, but the check itself goes to the separate detector
		// pool. With the default 240 s interval the check starts 120 s after this call, and
		// nothing is submitted once stop has shut the detector down.
		schedule(Executors.callable(new Runnable() {
			@Override
			public void run() {
				if (detector != null && !detector.isShutdown()) {
					detector.submit(new MsgAgentKeepAliveTrigger<Void>(MessageCommunication.this));
				}
			}
		}), getKeepAliveInterval() / 2);
	}

	private long getKeepAliveInterval() {
		// The value is stored in seconds and returned in milliseconds; the long multiplier keeps
		// large stored values from overflowing an int.
		return new MsgSharedStore(mContext, STORE_SERVICE).getInt(KEY_KEEPALIVE_INTERVAL, DEFAULT_KEEPALIVE_INTERVAL) * 1000L;
	}

	/**
	 * Keeps the settings of a good auth reply, tells the host app and starts the keepalive.
	 */
	public void updateAppSetting(Map<String, String> extMap) {
		// A null map is treated as empty, so the defaults stay in force and the callbacks still
		// receive an empty JSON object.
		Map<String, String> settings = extMap == null ? new HashMap<String, String>() : extMap;
		MsgSharedStore mss = new MsgSharedStore(mContext, STORE_SERVICE);
		String retry = settings.get(MessageProtocalConstants.SET_RETRY_STATSRV);
		if (!TextUtils.isEmpty(retry)) {
			// Values must be decimal integers. parseInt throws on anything else, and the exception
			// leaves this method before the keepalive is scheduled.
			mss.putInt(KEY_STATSRV_RETRY_TIME, Integer.parseInt(retry));
		}
		String keepAlive = settings.get(MessageProtocalConstants.AGENT_CONNECT_SECONDS_INTERVAL);
		if (!TextUtils.isEmpty(keepAlive)) {
			mss.putInt(KEY_KEEPALIVE_INTERVAL, Integer.parseInt(keepAlive));
		}
		mss.commit();
		String catchTime = settings.get(MessageProtocalConstants.EXCEPTION_CODE_CATCH_SWITCH);
		if (!TextUtils.isEmpty(catchTime)) {
			// The server value is in seconds: 600 keeps error-code capture open until ten minutes
			// from now.
			ErrorCodeLoger.exception_code_catch_awailable_time = System.currentTimeMillis() + Long.parseLong(catchTime) * 1000;
		}
		AppSetting.update(mContext, settings);

		// Any earlier keepalive schedule is cancelled, so a repeated auth reply does not leave two
		// fixed-rate tasks running.
		if (mKeepAliveFuture != null) {
			mKeepAliveFuture.cancel(false);
		}
		long interval = getKeepAliveInterval();
		if (mScheduler != null && !mScheduler.isShutdown()) {
			// The first keepalive waits one full interval, then repeats every interval until
			// stopMsgAgentConn or stop cancels it.
			mKeepAliveFuture = mScheduler.scheduleAtFixedRate(new MsgAgentKeepAliveRunnable(this), interval, interval,
					TimeUnit.MILLISECONDS);
		}
		CoreReflect.triggerCallbackOnReceiveAppSetting(mContext, mBizReceiveEvent, new JSONObject(settings));
		CoreReflect.triggerCallbackOnConnectSuccess(mContext, mBizReceiveEvent);
	}

	/** device data, the phone number, the ext info and the caught error codes, then cleared */
	public void sendExtraData() {
		Map<String, String> ext = getDeviceData();
		String phoneNumber = DetectPhoneNumber.getPhoneNumber(mContext);
		if (!TextUtils.isEmpty(phoneNumber)) {
			ext.put("phone", phoneNumber);
		}
		if (!TextUtils.isEmpty(mExtInfo)) {
			ext.put("ext", mExtInfo);
		}
		// The error-code text is taken and the log cleared at once, before the packet is sent, so
		// each code is reported at most once.
		ext.put("error_code", ErrorCodeLoger.getInstance().getErrorCodeText());
		ErrorCodeLoger.getInstance().clearErrorCode();

		CustomMessagePacket custom = new CustomMessagePacket();
		// No push info is set, so write emits only a false presence flag after the ext map.
		custom.setCommand(MessageProtocalConstants.CMP_EXT_DEVICE_INFO);
		custom.setAppKey(MsgDeviceInfo.getCurrentAppKeyFromAssets(mContext));
		custom.setChannelId(MsgDeviceInfo.getCurrentChannelID(mContext));
		custom.setExtMap(ext);
		Packet packet = new Packet(Const.getVersion(), MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND, Const.getSeq());
		packet.setContent(custom);
		addMsgAgentPacket(packet);
	}

	private Map<String, String> getDeviceData() {
		// A new mutable map is built on each call, so sendExtraData can add its own entries. Empty
		// values are left out, but the network type is always present.
		Map<String, String> data = new HashMap<String, String>();
		putIfPresent(data, "imei", MsgDeviceInfo.getDeviceId(mContext));
		putIfPresent(data, "imsi", MsgDeviceInfo.getSim(mContext));
		putIfPresent(data, "model", MsgDeviceInfo.getModel());
		putIfPresent(data, "brand", MsgDeviceInfo.getBrand());
		putIfPresent(data, "screen", MsgDeviceInfo.getScreen(mContext));
		putIfPresent(data, "operator", MsgDeviceInfo.getSimOperatorName(mContext));
		data.put("network", String.valueOf(MsgDeviceInfo.getNetworkType(mContext)));
		return data;
	}

	private static void putIfPresent(Map<String, String> map, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			map.put(key, value);
		}
	}

	// ---------------------------------------------------------------- messages

	public void handlerCustomMessage(Packet packet) {
		mTCPMSGQueue.offer(packet);
		submit(new MsgAgentMSGReceiveTrigger<Void>(this));
	}

	public void addMessageSetPacket(Packet packet) {
		MessageSetPacket set = (MessageSetPacket) packet.getContent();
		for (CustomMessagePacket message : set.getMessages()) {
			// Every split message keeps the set's version and seq, so all of them share one seq,
			// and each is relabelled with the custom message order.
			Packet one = new Packet(packet.getHead().getVersion(), MessageProtocalConstants.CUSTOM_MESSAGE_COMMAND,
					packet.getHead().getSeq());
			one.setContent(message);
			mTCPMSGQueue.offer(one);
		}
		submit(new MsgAgentMSGReceiveTrigger<Void>(this));
	}

	public Packet removeTCPMSGPacket() {
		return mTCPMSGQueue.poll();
	}

	/** stores a message not seen before and hands it to the host app */
	public void handlerTCPMSG(Packet packet) {
		CustomMessagePacket message = (CustomMessagePacket) packet.getContent();
		JSONObject json = MessageStorageHelper.getJsonMessage(message.getAppKey(), message.getChannelId(),
				message.getExtMap(), message.getPushInfo());
		// A message that cannot be turned into JSON, or that storage already holds, is logged and
		// dropped before any callback, so a duplicate reaches the host only once.
		if (json == null || MessageStorage.isReceivedMessage(mContext, json)) {
			MsgLogger.i(TAG, "message dropped: " + json);
			return;
		}
		MessageStorage.addMessage(mContext, json);
		CoreReflect.triggerCallbackOnReceive(mContext, mBizReceiveEvent, json);
	}

	/**
	 * 停止: both links closed and the scheduled work cancelled.
	 */
	public void stop() {
		// Both links close before the pools shut down. shutdownNow interrupts running triggers and
		// drops the pending resends, restarts and keepalives.
		stopStatSrvConn();
		stopMsgAgentConn();
		mResendQueue.clear();
		mMsgAgentQueue.clear();
		mTCPMSGQueue.clear();
		if (mScheduler != null) {
			mScheduler.shutdownNow();
		}
		if (mKeepAliveDetector != null) {
			mKeepAliveDetector.shutdownNow();
		}
		mRestartFuture = null;
	}

	/**
	 * Both helpers silently drop work while the scheduler is missing or shut down; schedule then
	 * returns null.
	 */
	private void submit(Callable<?> task) {
		if (mScheduler != null && !mScheduler.isShutdown()) {
			mScheduler.submit(task);
		}
	}

	private ScheduledFuture<?> schedule(Callable<?> task, long delayMillis) {
		if (mScheduler == null || mScheduler.isShutdown()) {
			return null;
		}
		return mScheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}
}

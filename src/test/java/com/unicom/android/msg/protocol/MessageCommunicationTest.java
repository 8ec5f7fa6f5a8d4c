/*
 * Runs the push engine through UUMsgClient against PushServerStub on local ports 9801 and 9802.
 * Each test resets the client singleton and the stores, starts the stub, and builds a client whose
 * RecordingEvent writes each callback as a short string into events. Tests then wait for those
 * strings or for packets the stub has recorded. For finer checks, they read the client's private
 * MessageCommunication by reflection or feed packets straight into PacketHelper.
 */
package com.unicom.android.msg.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.unicom.push.core.TestStores.await;
import static com.unicom.push.core.TestStores.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.brariria.msg.protocol.packets.AuthConnPacket;
import com.brariria.msg.protocol.packets.AuthConnReplyPacket;
import com.brariria.msg.protocol.packets.CustomMessagePacket;
import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.brariria.msg.protocol.packets.Packet;
import com.brariria.msg.protocol.packets.PacketCodec;
import com.brariria.msg.protocol.packets.TCPKeepAlivePacket;
import com.brariria.msg.protocol.packets.sdk2.RegistPacket;
import com.unicom.android.msg.protocol.packets.PacketHelper;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.push.core.TestStores;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.notification.KeepAlive;
import com.unicom.push.shell.ReceiveEvent;
import com.unicom.push.stub.PushServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The engine through UUMsgClient, against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MessageCommunicationTest {

	/**
	 * The first placeholder takes the push id and the second adds more top-level fields. For
	 * example, format(MESSAGE, 104L, ",\"encrypt\":true") adds an encrypt flag after pushInfo.
	 */
	private static final String MESSAGE = "{\"appkey\":\"unicom_push_test_key\",\"ext\":{},"
			+ "\"pushInfo\":{\"pushId\":%d,\"title\":\"t\",\"desc\":\"d\",\"ext\":{\"type\":\"1\"}}%s}";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks arrive on other threads while the test reads the list, so a copy-on-write list is
	 * used.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private PushServerStub stub;
	private UUMsgClient client;

	/** the host app's callback object, recording each call */
	public class RecordingEvent extends ReceiveEvent {
		public RecordingEvent(Context context) {
			super(context);
		}

		@Override
		public void onConnectSuccess() {
			events.add("success");
		}

		@Override
		public void onConnectError(int connectType, String msg) {
			events.add("connectError:" + connectType);
		}

		@Override
		public void onError(int errorType) {
			events.add("error:" + errorType);
		}

		@Override
		public void onReceive(JSONObject message) {
			events.add("receive:" + message.optLong("pushid"));
		}

		@Override
		public void onReceiveAppSetting(JSONObject appSetting) {
			events.add("setting:" + appSetting.optString("s4"));
		}
	}

	@Before
	public void setUp() throws Exception {
		// Clears the singleton so getInstance builds a fresh client with this test's
		// RecordingEvent.
		setStatic(UUMsgClient.class, "UUMSG_CLIENT", null);
		TestStores.reset();
		stub = new PushServerStub(9801, 9802);
		// The "s4" setting of "1" is what startRegistersAuthenticatesAndSendsExtraData expects to
		// see as "setting:1" and as keepalive_interval 1.
		stub.getSettings().put("s4", "1");
	}

	@After
	public void tearDown() {
		if (client != null) {
			client.stop();
		}
		stub.stop();
		MsgLogger.setLogState(false);
		// The logger's settings are static, so they are reset to keep one test's file logging out
		// of the next.
		MsgLogger.TO_FILE = false;
	}

	private MessageCommunication engine() throws Exception {
		// mMessageCommunication is private; reflection gives the tests the engine behind the
		// client.
		Field field = UUMsgClient.class.getDeclaredField("mMessageCommunication");
		field.setAccessible(true);
		return (MessageCommunication) field.get(client);
	}

	private UUMsgClient startClient(Context context) {
		client = UUMsgClient.getInstance(context, new RecordingEvent(context));
		client.start();
		return client;
	}

	@Test
	public void startRegistersAuthenticatesAndSendsExtraData() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460011112223334");
		stub.start();
		startClient(app);
		await("connect", () -> events.contains("success"));
		assertTrue(events.contains("setting:1"));
		await("extra data", () -> received(CustomMessagePacket.class) != null);
		RegistPacket regist = received(RegistPacket.class);
		assertEquals("unicom_push_test_key", regist.getAppInfos().get(0).getSdkMap().get("appkey"));
		assertEquals("460011112223334", regist.getDeviceMap().get("imsi"));
		assertEquals("unicom_push_test_key", received(AuthConnPacket.class).getAppKey());
		CustomMessagePacket extra = received(CustomMessagePacket.class);
		assertEquals(MessageProtocalConstants.CMP_EXT_DEVICE_INFO, extra.getCommand());
		assertTrue(extra.getExtMap().containsKey("model"));
		assertEquals("460011112223334", extra.getExtMap().get("imsi"));
		assertEquals("中国联通", extra.getExtMap().get("operator"));
		// The settings value "1" for "s4" has to end up stored as keepalive_interval.
		assertEquals(1, new MsgSharedStore(app, "msg_store_service").getInt("keepalive_interval", 0));
	}

	@Test
	public void errorsOfKeyNetworkAndStatSrvAndRefusedAuth() throws Exception {
		// no app key: the settings can't be read
		final AssetManager empty = AssetManager.class.getDeclaredConstructor().newInstance();
		Context noKey = new ContextWrapper(app) {
			@Override
			public AssetManager getAssets() {
				return empty;
			}
		};
		startClient(noKey).stop();
		assertEquals("error:" + UUMsgClient.NO_MSGKEY, events.get(0));

		// no network
		setStatic(UUMsgClient.class, "UUMSG_CLIENT", null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo active = cm.getActiveNetworkInfo();
		// A null active network gives NO_NETWORK. The earlier network info is put back for the
		// next sub-case.
		shadowOf(cm).setActiveNetworkInfo(null);
		startClient(app).stop();
		assertEquals("error:" + UUMsgClient.NO_NETWORK, events.get(1));
		shadowOf(cm).setActiveNetworkInfo(active);

		// no statsrv listening: the error, and a restart scheduled
		setStatic(UUMsgClient.class, "UUMSG_CLIENT", null);
		// The stub is never started in this test, so the statsrv connection fails and a restart is
		// scheduled.
		startClient(app);
		assertEquals("connectError:" + MessageCommunication.CONNECT_TYPE_STATSRV, events.get(2));
		assertNotNull(engine().mRestartFuture);

		// a refused auth restarts the statsrv after statsrv_retry_time
		MsgSharedStore mss = new MsgSharedStore(app, "msg_store_service");
		mss.putInt("statsrv_retry_time", 4321);
		mss.commit();
		AuthConnReplyPacket refused = new AuthConnReplyPacket();
		refused.setState(MessageProtocalConstants.Auth_STATE_FAIL);
		Packet reply = new Packet(MessageProtocalConstants.PACKET_VERSION, MessageProtocalConstants.AUTHCONN_REPLY_COMMAND, 5);
		reply.setContent(refused);
		// The refused auth reply is parsed as if it came from the server, without any socket.
		new PacketHelper(engine()).parseIn(app, PacketCodec.encode(reply), null);
		long delay = engine().mRestartFuture.getDelay(TimeUnit.MILLISECONDS);
		// The lower bound of 3000 ms leaves time for the steps between scheduling and getDelay;
		// the upper bound is the stored 4321 ms.
		assertTrue("delay " + delay, delay > 3000 && delay <= 4321);
		assertFalse(events.contains("success"));
	}

	@Test
	public void keepAliveEchoMarksItsSeqReceived() throws Exception {
		stub.start();
		startClient(app);
		await("keepalive sent", () -> received(TCPKeepAlivePacket.class) != null);
		// The engine marks a keepalive's seq true once its echo arrives.
		await("echo marked", () -> engine().getMsgAgentKeepaliveSeqMap().containsValue(true));
		assertTrue(engine().isTCPConn());
	}

	@Test
	public void pushedMessagesReachOnReceiveOnce() throws Exception {
		stub.start();
		startClient(app);
		await("connect", () -> events.contains("success"));
		stub.push(String.format(MESSAGE, 101L, ""));
		// A JSON array carries two messages in one push.
		stub.push("[" + String.format(MESSAGE, 102L, "") + "," + String.format(MESSAGE, 103L, "") + "]");
		stub.push(String.format(MESSAGE, 104L, ",\"encrypt\":true"));
		await("four messages", () -> events.contains("receive:101") && events.contains("receive:102")
				&& events.contains("receive:103") && events.contains("receive:104"));
		// The stored copy is keyed by app key and push id, and it keeps the "pushid" field that
		// onReceive reads.
		JSONObject stored = new JSONObject(MessageStorageHelper.getInstance(app)
				.readMesContent(MessageStorageHelper.mesKeyFormat("unicom_push_test_key", 101L)));
		assertEquals(101L, stored.getLong("pushid"));

		// 105 is pushed after the repeated 101, so waiting for 105 gives the repeat time to be
		// handled before the count is taken.
		stub.push(String.format(MESSAGE, 101L, ""));
		stub.push(String.format(MESSAGE, 105L, ""));
		await("next message", () -> events.contains("receive:105"));
		assertEquals(1, count("receive:101"));
	}

	@Test
	public void agentClosingSchedulesReconnectAndStopEndsAll() throws Exception {
		stub.start();
		startClient(app);
		await("connect", () -> events.contains("success"));
		stub.closeAgentLinks();
		await("reconnect scheduled", () -> !engine().isTCPConn() && engine().mRestartFuture != null);
		long delay = engine().mRestartFuture.getDelay(TimeUnit.MINUTES);
		// The reconnect must be due within 0 to 10 minutes.
		assertTrue("delay " + delay, delay >= 0 && delay <= 10);

		client.stop();
		// stop must cancel the pending restart and leave no TCP connection.
		assertNull(engine().mRestartFuture);
		assertFalse(engine().isTCPConn());
	}

	@Test
	public void extInfoResendIntervalAndLogReachTheEngine() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		stub.start();
		// The no-argument getInstance builds a client without an engine; the next call with a
		// context replaces it.
		UUMsgClient.getInstance(); // an instance without the engine, replaced by the next call
		client = UUMsgClient.getInstance(app, new RecordingEvent(app));
		client.setExtInfo("host-ext");
		client.setResendRegIntval(0.5);
		// File logging writes under external storage, which is why the state was set to mounted
		// above.
		client.openMSGLog(true);
		assertEquals("host-ext", client.getExtInfo());
		assertEquals(0.5, engine().getResendRegIntval(), 0);
		client.start();
		await("extra data", () -> received(CustomMessagePacket.class) != null);
		assertEquals("host-ext", received(CustomMessagePacket.class).getExtMap().get("ext"));
		MsgLogger.clear();
		File logs = new File(Environment.getExternalStorageDirectory(), MsgLogger.sRootDir + "/logs");
		// Waits until the logs directory holds a file whose name ends in "msg.log".
		await("log file", () -> logs.listFiles() != null && logs.listFiles().length > 0
				&& logs.listFiles()[0].getName().endsWith("msg.log"));
	}

	@Test
	public void keepAliveAwakeProcessStartsTheClientAgain() throws Exception {
		stub.start();
		startClient(app);
		await("connect", () -> events.contains("success"));
		// Waking the process again must lead to a second AuthConnPacket and a second connect
		// success.
		KeepAlive.getInstance(app).awakeProcess();
		await("second auth", () -> countReceived(AuthConnPacket.class) == 2);
		await("connect again", () -> count("success") == 2);
	}

	private int count(String event) {
		int n = 0;
		for (String e : events) {
			if (e.equals(event)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the first recorded packet with matching content, or null if there is none yet, which
	 * is what the await conditions test for.
	 */
	private <T> T received(Class<T> type) {
		for (Packet p : stub.getReceived()) {
			if (type.isInstance(p.getContent())) {
				return type.cast(p.getContent());
			}
		}
		return null;
	}

	private int countReceived(Class<?> type) {
		int n = 0;
		for (Packet p : stub.getReceived()) {
			if (type.isInstance(p.getContent())) {
				n++;
			}
		}
		return n;
	}
}

package com.unicom.push.shell;

import static com.unicom.push.core.TestStores.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unicom.android.msg.protocol.UUMsgClient;
import com.unicom.push.core.TestStores;
import com.unicom.push.stub.PushServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test support: the stand-in server and a client on a Wi-Fi link whose ReceiveEvent counts messages. */
final class ShellHarness {

	final Application app = RuntimeEnvironment.getApplication();
	final PushServerStub stub = new PushServerStub(9801, 9802);
	final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	private volatile boolean connected;
	private UUMsgClient client;

	/** resets the singletons, starts the stub and the client, and waits for the connection */
	ShellHarness start() throws Exception {
		TestStores.reset();
		TestStores.setStatic(UUMsgClient.class, "UUMSG_CLIENT", null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		stub.start();
		client = UUMsgClient.getInstance(app, new ReceiveEvent(app) {
			@Override
			public void onConnectSuccess() {
				connected = true;
			}

			@Override
			public void onReceive(JSONObject message) {
				super.onReceive(message);
				received.add(message);
			}
		});
		client.start();
		await("connect", () -> connected);
		return this;
	}

	void stop() {
		if (client != null) {
			client.stop();
		}
		stub.stop();
	}

	/** pushes a JSON line and waits until count messages came in all */
	void push(String jsonLine, int count) throws Exception {
		stub.push(jsonLine);
		await("message " + count, () -> received.size() >= count);
	}

	/** a stub message line; e1 and p1 may be null, pushExt is the inner ext object's text */
	static String message(long pushId, String e1, String p1, String pushExt) throws Exception {
		JSONObject ext = new JSONObject().putOpt("E1", e1).putOpt("P1", p1);
		JSONObject info = new JSONObject().put("pushId", pushId).put("title", "title " + pushId)
				.put("desc", "desc " + pushId).put("ext", new JSONObject(pushExt));
		return new JSONObject().put("appkey", "unicom_push_test_key").put("ext", ext).put("pushInfo", info).toString();
	}

	/** an E1 ending at end on the links of flag, shown in the periods (HHmmHHmm...) */
	static String e1(long end, char flag, String periods) {
		return String.valueOf(end) + flag + periods;
	}

	List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Runs the README example end to end under Robolectric. It starts PushServerStub on ports 9801 and
 * 9802, starts UUMsgClient with a HostEvent that prints each callback, pushes one message once
 * connected, and then prints the notifications that the default onReceive posted. Nothing is
 * asserted: waitFor only polls, so a condition that never holds simply falls through, and the
 * printed output shows what happened.
 */
package com.unicom.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unicom.android.msg.protocol.UUMsgClient;
import com.unicom.push.shell.ReceiveEvent;
import com.unicom.push.stub.PushServerStub;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: a host app that extends ReceiveEvent and starts UUMsgClient against the
 * stand-in server, printing each callback and each notification posted.
 * Run: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

	/** The host app's callbacks; super.onReceive shows the message as a notification. */
	static class HostEvent extends ReceiveEvent {
		/**
		 * Set from the client's callback threads and polled by the test thread through waitFor.
		 */
		volatile boolean connected;
		volatile int messages;

		HostEvent(Context context) {
			super(context);
		}

		@Override
		public void onConnectSuccess() {
			System.out.println("onConnectSuccess");
			connected = true;
		}

		@Override
		public void onConnectError(int connectType, String msg) {
			System.out.println("onConnectError " + connectType + " " + msg);
		}

		@Override
		public void onError(int errorType) {
			System.out.println("onError " + errorType);
		}

		@Override
		public void onReceiveAppSetting(JSONObject appSetting) {
			System.out.println("onReceiveAppSetting " + appSetting);
		}

		@Override
		public void onUpdateAvailable(String url, String md5) {
			System.out.println("onUpdateAvailable " + url + " " + md5);
		}

		@Override
		public void onReceive(JSONObject message) {
			System.out.println("onReceive " + message);
			super.onReceive(message);
			// Counted after super.onReceive, so a count above zero means the display step has been
			// handed the message.
			messages++;
		}
	}

	@Test
	public void run() throws Exception {
		PushServerStub stub = new PushServerStub(9801, 9802);
		stub.start();
		Application app = RuntimeEnvironment.getApplication();
		HostEvent event = new HostEvent(app);
		UUMsgClient client = UUMsgClient.getInstance(app, event);
		client.start();

		waitFor(() -> event.connected);
		// Pushed only after the connection, because the stub sends to the agent links that exist
		// at the moment of the push.
		stub.push("{\"appkey\":\"unicom_push_test_key\",\"ext\":{},\"pushInfo\":"
				+ "{\"pushId\":1,\"title\":\"Hi\",\"desc\":\"Hello\",\"iconUrl\":\"\",\"ext\":{\"clickType\":\"0\"}}}");
		waitFor(() -> event.messages > 0);
		// the display runs on the main looper, which Robolectric runs only when told
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// The client is stopped before the stub so it is not left talking to closed ports.
		client.stop();
		stub.stop();
	}

	/**
	 * Polls every 100 ms at most 100 times, about ten seconds, and returns quietly whether or not
	 * the condition came true.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}
}

/*
 * Checks PushReceiver through ShellHarness: notification clicks, and the broadcasts that keep
 * message records in step between apps. click() pushes a message with a given click type, fires
 * its notification's content intent, and returns the activity that was started. Click type 0 opens
 * the launcher activity, 1 opens the class named in clickUrl, 2 views the URL, 3 logs a download,
 * and 4 leads to a second AuthConnPacket at the stub. The sync test writes the stores directly and
 * checks what the clear and add-expired broadcasts leave behind.
 */
package com.unicom.push.shell;

import static com.unicom.push.shell.ShellHarness.idle;
import static com.unicom.push.shell.ShellHarness.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.brariria.msg.protocol.packets.AuthConnPacket;
import com.brariria.msg.protocol.packets.Packet;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MyShareStore;
import com.unicom.push.core.TestStores;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.notification.NotificationIntent;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** PushReceiver: notification clicks, and the record syncs between apps. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private final ShellHarness h = new ShellHarness();

	@After
	public void tearDown() {
		h.stop();
		// A static switch that one test turns on, turned off again so it does not outlast that
		// test.
		MsgLogger.LOG_ON_I = false;
	}

	/** pushes a message of this click type, clicks its notification, and returns the next started activity */
	private Intent click(int clickType) throws Exception {
		// received builds up across clicks, so the wait is for the total count after this push.
		int count = h.received.size() + 1;
		// Push id 10 plus the click type keeps each click's message distinct, and the end time is
		// an hour ahead so the message is due now.
		h.push(message(10 + clickType, ShellHarness.e1(System.currentTimeMillis() + 3600000L, '1', ""), null,
				"{\"clickType\":\"" + clickType + "\",\"clickUrl\":\""
						+ (clickType == 1 ? "com.unicom.push.example.Detail" : "http://127.0.0.1/news") + "\"}"), count);
		idle();
		List<Notification> posted = h.notifications();
		assertEquals(1, posted.size());
		posted.get(0).contentIntent.send();
		((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		idle();
		// null when the click started no activity, as for click types 3 and 4.
		return shadowOf(h.app).getNextStartedActivity();
	}

	@Test
	public void clickTypesOpenAppActivityUrlLogDownloadOrStartTheClient() throws Exception {
		ComponentName main = new ComponentName(h.app, "com.unicom.push.example.Main");
		// Registers Main with a launcher intent filter so that click type 0 has an activity to
		// resolve.
		shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// Turned on before start so the "downLoad" log from click type 3 is recorded in ShadowLog.
		MsgLogger.LOG_ON_I = true;
		h.start();

		assertEquals(main, click(0).getComponent());
		assertEquals("com.unicom.push.example.Detail", click(1).getComponent().getClassName());
		Intent view = click(2);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), view.getData());
		assertNull(click(3));
		assertTrue(ShadowLog.getLogsForTag(NotificationIntent.class.getName()).toString().contains("downLoad"));
		assertNull(click(4));
		// Counts the auth packets the stub has received: one from the harness start, and a second
		// after click type 4.
		TestStores.await("second auth", () -> {
			int auths = 0;
			for (Packet p : h.stub.getReceived()) {
				auths += p.getContent() instanceof AuthConnPacket ? 1 : 0;
			}
			return auths == 2;
		});
	}

	@Test
	public void syncBroadcastsClearMarkedRecordsAndAddExpiredOnes() throws Exception {
		// No harness start here: the broadcasts and stores are all this test needs, and reset
		// empties the records.
		TestStores.reset();
		// App "k" has displayed ids 1 and 2, and the pending list below names only id 1.
		MyShareStore.write(h.app, MessageStorageHelper.DISPLAYED_MES_RECORD_NAME, "[{\"appkey\":\"k\",\"pushid\":[1,2]}]");
		MyShareStore.write(h.app, "ready_to_delete_dis", "[{\"appkey\":\"k\",\"pushid\":[1]}]");
		PushReceiver.sendClearSync(h.app);
		PushReceiver.sendAddExpired(h.app, new JSONObject("{\"appkey\":\"other\",\"pushid\":7}"));
		// Idling the main looper delivers both broadcasts to PushReceiver.
		idle();
		MessageStorageHelper helper = MessageStorageHelper.getInstance(h.app);
		// Id 1 is removed and id 2 stays, while the expired id 7 is added under its own app key.
		assertEquals("[{\"appkey\":\"k\",\"pushid\":[2]}]", helper.getDisplayRecord().toString());
		assertEquals("[{\"appkey\":\"other\",\"pushid\":[7]}]", helper.getExpiredRecord().toString());
	}
}

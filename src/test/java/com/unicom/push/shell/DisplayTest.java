/*
 * Checks how ReceiveEvent.onReceive turns pushed messages into notifications, using ShellHarness.
 * The stub server pushes lines built by message() and e1(), the harness waits until the client has
 * received them, and the main looper is idled so the display work runs. R1 and F1 are put into the
 * stub's settings before the harness starts, so they reach the client in the auth reply. The cases
 * cover the link flag, show periods, the hold after install, expiry, choosing between two due
 * messages, and the image layout.
 */
package com.unicom.push.shell;

import static com.unicom.push.shell.ShellHarness.e1;
import static com.unicom.push.shell.ShellHarness.idle;
import static com.unicom.push.shell.ShellHarness.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unicom.push.R;
import com.unicom.push.core.TestStores;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.storage.MessageStorage;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ReceiveEvent.onReceive showing the messages the stand-in server pushes. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

	/**
	 * A pushInfo ext with click type 0 and no prompt or icon.
	 */
	private static final String CLICK = "{\"clickType\":\"0\"}";
	/**
	 * The prompt is a JSON string nested inside the ext, with lights, vibrate and sound all
	 * checked; the test expects all three notification defaults to be set.
	 */
	private static final String PROMPT = "{\"clickType\":\"0\",\"prompt\":\"{\\\"lights\\\":{\\\"checked\\\":1},"
			+ "\\\"vibrate\\\":{\\\"checked\\\":1},\\\"sound\\\":{\\\"checked\\\":1}}\"}";
	private static final long HOUR = 3600000L;

	/**
	 * A fresh harness for each test; now is taken at construction and used for the E1 end times.
	 */
	private final ShellHarness h = new ShellHarness();
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		// one minute at least between two shown messages
		h.stub.getSettings().put("R1", "60");
		// held until ten minutes after install: long past unless a test sets the install time
		h.stub.getSettings().put("F1", "600");
		// Started only after the settings are put, since the stub copies them into each auth
		// reply.
		h.start();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void dueMessageOnAnAllowedLinkIsPostedWithItsTextAndPrompt() throws Exception {
		// 4G only: not on this Wi-Fi link
		h.push(message(1, e1(now + HOUR, '8', ""), null, CLICK), 1);
		idle();
		assertTrue(h.notifications().isEmpty());

		// Waits for two received messages because the count includes the first one, which was not
		// shown.
		h.push(message(2, e1(now + HOUR, '1', ""), null, PROMPT), 2);
		idle();
		List<Notification> posted = h.notifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("title 2", title(n));
		assertEquals("desc 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, n.defaults);
		// With no noticeIcon in the ext, the small icon is the app's launcher drawable.
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
	}

	@Test
	public void messageIsPostedWhenItsPeriodOpens() throws Exception {
		SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.CHINA);
		// A period opening two minutes from now and closing twelve minutes from now, as HHmm
		// twice; for example, at 10:00 it is "10021012".
		String period = hhmm.format(new Date(now + 120000)) + hhmm.format(new Date(now + 720000));
		h.push(message(3, e1(now + HOUR, '1', period), null, CLICK), 1);
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		// Nothing is shown after 55 seconds of looper time, and the message appears once 125
		// seconds have passed in all.
		assertTrue(h.notifications().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertEquals("title 3", title(h.notifications().get(0)));
	}

	@Test
	public void messageHeldUntilInstallPlusF1IsShownWithinTheMinuteAfter() throws Exception {
		// install + F1 (600 s) two seconds from now; the app's clock is the real one
		long show = System.currentTimeMillis() + 2000;
		// Sets the first install time so that install time plus F1 (600 s) lands exactly on show.
		shadowOf(h.app.getPackageManager()).getInternalMutablePackageInfo(h.app.getPackageName())
				.firstInstallTime = show - 600000;
		h.push(message(8, e1(now + HOUR, '1', ""), null, CLICK), 1);
		idle();
		assertTrue(h.notifications().isEmpty());
		// Sleeps in real time until show has passed.
		Thread.sleep(Math.max(0, show - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// the storage counts in whole minutes: shown once the next one begins
		Thread.sleep(60000 - System.currentTimeMillis() % 60000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(1, h.notifications().size());
		// h.received holds the messages as the client handed them to onReceive, so the first one
		// is the one checked.
		assertTrue(MessageStorage.isDisplayedMessage(h.app, h.received.get(0)));
	}

	@Test
	public void expiredMessageGoesToTheExpiredRecordAndIsBroadcast() throws Exception {
		// The end time is an hour in the past, so the message has already expired when it arrives.
		h.push(message(4, e1(now - HOUR, '1', ""), null, CLICK), 1);
		idle();
		assertTrue(h.notifications().isEmpty());
		assertEquals("[{\"appkey\":\"unicom_push_test_key\",\"pushid\":[4]}]",
				MessageStorageHelper.getInstance(h.app).getExpiredRecord().toString());
		Intent sent = null;
		for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
			// Keeps the last broadcast whose action is ACTION_ADD_EXPIRED among all those sent.
			sent = PushReceiver.ACTION_ADD_EXPIRED.equals(i.getAction()) ? i : sent;
		}
		assertTrue(sent.getStringExtra("expired_message").contains("\"pushid\":4"));
	}

	@Test
	public void ofTwoDueAtOnceTheHigherPriorityIsShown() throws Exception {
		String e1 = e1(now + HOUR, '1', "");
		// the shown one's noticeIcon isn't JSON: the app icon stands in
		String badIcon = "{\"clickType\":\"0\",\"noticeIcon\":\"none\"}";
		// Two messages in one array reach the client as one message set, with priorities 1 and 5;
		// only the one with priority 5 is posted.
		h.push("[" + message(5, e1, "1", CLICK) + "," + message(6, e1, "5", badIcon) + "]", 2);
		idle();
		List<Notification> posted = h.notifications();
		assertEquals(1, posted.size());
		assertEquals("title 6", title(posted.get(0)));
		assertEquals(R.drawable.ic_launcher, posted.get(0).getSmallIcon().getResId());
	}

	@Test
	public void imageStyleUsesTheLayoutWithTheDownloadedIcon() throws Exception {
		// Read from the source tree by a relative path, so the test expects to run from the
		// project root.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		// Port 0 lets the system choose a free local port; the real port is read back when the URL
		// is built.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		try {
			JSONObject line = new JSONObject(message(7, e1(now + HOUR, '1', ""), null, "{\"clickType\":\"0\",\"showStyle\":\"1\"}"));
			line.getJSONObject("pushInfo").put("iconUrl", "http://127.0.0.1:" + images.getAddress().getPort() + "/icon.png");
			h.push(line.toString(), 1);
			// Idles the main looper on each poll, since the notification appears only after the
			// icon has been fetched from the local server.
			TestStores.await("image notification", () -> {
				idle();
				return !h.notifications().isEmpty();
			});
		} finally {
			images.stop(0);
		}
		Notification n = h.notifications().get(0);
		assertNotNull(n.contentView);
		// showStyle "1" makes the notification use the wotui_custom_style layout as its content
		// view.
		assertEquals(R.layout.wotui_custom_style, n.contentView.getLayoutId());
	}
}

/*
 * Tests the crash handler and its upload. initCrashHandler with false leaves the default handler
 * alone. With true, it installs a handler that writes a JSON log under files/crashLog and then
 * passes the throwable on to the handler that was already in place. uploadCrashMsg posts each log
 * and deletes the file only after a 200. setUp saves the default handler and clears the WoTuiUUID
 * singleton. tearDown puts the handler back so threads in later tests do not reach this test's
 * handler.
 */
package com.unicom.push.core.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.WoTuiUUID;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Thread.UncaughtExceptionHandler savedHandler;

	@Before
	public void setUp() throws Exception {
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Clears the WoTuiUUID singleton through reflection so the crash log's uid is built with
		// this test's context.
		java.lang.reflect.Field f = WoTuiUUID.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
	}

	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = (t, e) -> handedOn.set(e);
		Thread.setDefaultUncaughtExceptionHandler(before);
		CrashHandlerHelper.initCrashHandler(context, false);
		// With false, the handler is not replaced at all.
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());

		CrashHandlerHelper.initCrashHandler(context, true);
		RuntimeException boom = new RuntimeException("boom-42");
		// The exception escapes a separate thread, so it goes to the default handler. join waits
		// up to five seconds for that handler to run.
		Thread t = new Thread(() -> { throw boom; });
		t.start();
		t.join(5000);

		// The handler that was installed before the crash handler receives the very same throwable
		// object.
		assertSame(boom, handedOn.get());
		File[] files = new File(context.getFilesDir(), "crashLog").listFiles();
		// Exactly one log is written, named crash_log_ followed by digits and .json.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("crash_log_\\d+\\.json"));
		JSONObject log = new JSONObject(FileUtils.readFile(files[0].getPath()));
		for (String key : new String[] {"ct", "uid", "ak", "av", "db", "dm", "os"}) {
			assertTrue(key, log.has(key));
		}
		assertEquals("unicom_push_test_key", log.getString("ak"));
		assertTrue(log.getString("em").contains("boom-42"));
	}

	@Test
	public void uploadKeepsTheFileUnlessThePostGets200() throws Exception {
		// The non-ASCII text checks that the body keeps its encoding from file to request.
		CrashHandlerHelper.writeIntoFile(context, "{\"em\":\"天气x\"}");
		File log = CrashHandlerHelper.getCrashLogFiles(context)[0];
		// The proxy properties are saved so the finally block can put them back.
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		int closedPort;
		// Opening and closing a socket yields a loopback port with nothing listening, so pointing
		// the proxy there makes the first upload fail to connect.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		// The fixed outside address goes through a "proxy" on this machine: no outside traffic, no DNS.
		ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		AtomicReference<String> request = new AtomicReference<>();
		// The fake proxy reads until the request ends with %7D, which is the URL-encoded closing
		// brace of the JSON body, then answers a minimal 200.
		Thread server = new Thread(() -> {
			try (Socket c = proxy.accept()) {
				byte[] buf = new byte[4096];
				int n = c.getInputStream().read(buf);
				String head = new String(buf, 0, n, "UTF-8");
				while (n > 0 && !head.endsWith("%7D")) {
					n = c.getInputStream().read(buf);
					head += new String(buf, 0, n, "UTF-8");
				}
				request.set(head);
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
			} catch (IOException e) {
				// On an IO error the error text is stored, so the assertion message shows what
				// went wrong.
				request.set(e.toString());
			}
		});
		server.start();
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(closedPort));
			// The connection fails, so the log file must survive.
			CrashHandlerHelper.uploadCrashMsg(context);
			awaitUploads();
			assertTrue(log.exists());

			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			// The second upload goes through the fake proxy, gets a 200, and the file is deleted.
			CrashHandlerHelper.uploadCrashMsg(context);
			awaitUploads();
			assertFalse(log.exists());
			// A request sent through a proxy carries the absolute URL in its request line.
			assertTrue(request.get(), request.get().startsWith("POST http://www.baidu.com"));
			// The body starts after the blank line ending the headers; decoded, it is the errorLog
			// field holding the file's JSON.
			String body = request.get().substring(request.get().indexOf("\r\n\r\n") + 4);
			assertEquals("errorLog={\"em\":\"天气x\"}", URLDecoder.decode(body, "UTF-8"));
		} finally {
			proxy.close();
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
		}
	}

	/**
	 * Uploads run on threads whose class name ends in $UploadCrashTask. This helper waits until
	 * none are alive and fails after five seconds.
	 */
	private static void awaitUploads() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().endsWith("$UploadCrashTask"))) {
			assertTrue("uploads still running", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so a property that was unset before is cleared
		// instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}

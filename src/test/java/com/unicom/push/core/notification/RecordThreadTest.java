/*
 * Tests RecordThread posting a click record as a form body to a local HttpServer, along with the
 * click_record.txt file in the store directory that keeps events whose post failed. The server
 * listens on a free port, answers with whatever status the test set, and collects each request
 * body. Each post waits for its thread to finish, so assertions see the server's and the file's
 * final state.
 */
package com.unicom.push.core.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.unicom.android.msg.protocol.utils.FileOperation;
import com.unicom.push.core.notification.NotificationHelper.RecordType;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RecordThread posting a record to a record server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RecordThreadTest {

	private HttpServer server;
	/**
	 * The server thread reads this field, so volatile makes the test's status changes visible to
	 * it.
	 */
	private volatile int status;
	private final List<String> bodies = new CopyOnWriteArrayList<String>();
	private String url;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/record", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/record";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void post(String target, String event, int uploadType) throws Exception {
		// Waits up to five seconds for the post to finish.
		RecordThread thread = new RecordThread(RecordType.CLICK, target, event, "1", uploadType);
		thread.start();
		thread.join(5000);
	}

	@Test
	public void failedNewRecordsAreKeptAndAnUploadedLocalRecordIsRemoved() throws Exception {
		File file = new File(FileOperation.getStoreDir(), "click_record.txt");
		status = 500;
		// A new record (upload type 0) that gets a 500 is kept in the file. The form has exactly
		// the clickEvent, ambiguous and encryptionType fields.
		post(url, "e1", 0);
		assertEquals("clickEvent=e1&ambiguous=dde0062b1727bd0cc6ef4d62da59e995&encryptionType=1", bodies.get(0));
		// no server at all: kept too
		post("http://127.0.0.1:1/record", "e2", 0);
		// a failed local record and a good new one change nothing
		String event = "{\"title\":\"天气 & 1+1=2\"}";
		// The event contains &, +, = and spaces. The first field decodes back to it exactly, so
		// the value is URL-encoded and the split yields three fields.
		post(url, event, 1);
		String[] fields = bodies.get(1).split("&");
		assertEquals(3, fields.length);
		assertEquals("clickEvent=" + event, URLDecoder.decode(fields[0], "UTF-8"));
		assertTrue(fields[1], fields[1].matches("ambiguous=\\w{32}"));
		assertEquals("encryptionType=1", fields[2]);
		status = 200;
		post(url, "e4", 0);
		// After the successful post of e4, the file still holds e1 and e2, each ending in a
		// newline. e2 is kept even though no request for it reached any server.
		assertEquals("e1\ne2\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// Posting the file's exact content as a local record with a 200 removes the file.
		post(url, "e1\ne2\n", 1);
		assertFalse(file.exists());
		// Four bodies in all: e1, the JSON event, e4 and the local record; e2 never arrived.
		assertEquals(4, bodies.size());
	}
}

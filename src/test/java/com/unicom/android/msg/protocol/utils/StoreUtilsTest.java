/*
 * Robolectric tests for the storage and logging helpers: the MyShareStore key-value store and its
 * common file, the ErrorCodeLoger capture window, the WoTuiUUID id file on external storage, the
 * DetectPhoneNumber cache and its HTTP lookup, the MsgLogger day file, and gzip compression. setUp
 * mounts external storage, clears the WoTuiUUID singleton and its directory, and closes the
 * error-code window. tearDown turns logging off again. These static fields outlive a single test,
 * so without this reset one test's state would leak into the next.
 */
package com.unicom.android.msg.protocol.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.unicom.push.core.TestStores.await;
import static com.unicom.push.core.TestStores.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.unicom.push.core.storage.ExtDataStorage;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StoreUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clearing the singleton makes the next getInstance build a fresh object with this test's
		// context and storage.
		setStatic(WoTuiUUID.class, "instance", null);
		// Dir is fixed when the class loads, to the external folder of the first test that used it
		setStatic(WoTuiUUID.class, "Dir", new File(Environment.getExternalStorageDirectory(), "UnicomData"));
		// A capture time of zero keeps the window closed, so recordErrorCode drops codes until a
		// test opens it on purpose.
		ErrorCodeLoger.exception_code_catch_awailable_time = 0;
	}

	@After
	public void tearDown() {
		ErrorCodeLoger.exception_code_catch_awailable_time = 0;
		MsgLogger.setLogState(false);
		MsgLogger.TO_FILE = false;
	}

	@Test
	public void shareStoreWritesGetsAndRemovesEachType() {
		PreferenceFile.init(context);
		MyShareStore.write(context, "i", 7);
		MyShareStore.write(context, "s", "text");
		MyShareStore.write(context, "l", 1L << 40);
		MyShareStore.write(context, "b", true);
		MyShareStore.write(context, "f", 1.5f);
		MyShareStore.write(context, "d", 2.5d);
		// Writing "i" a second time replaces the value instead of adding a second record.
		MyShareStore.write(context, "i", 8);
		assertEquals(8, MyShareStore.getInt(context, "i", 0));
		assertEquals("text", MyShareStore.getString(context, "s"));
		assertEquals(1L << 40, MyShareStore.getLong(context, "l", 0));
		assertTrue(MyShareStore.getBoolean(context, "b"));
		assertEquals(1.5f, MyShareStore.getFloat(context, "f", 0), 0);
		// The double write leaves nothing readable under "d", so the default comes back. The
		// common file has five records, for i, s, l, b and f, with the rewritten "i" counted once.
		// Splitting on "},{" gives one piece per record.
		assertEquals("none", MyShareStore.getString(context, "d", "none"));
		assertEquals(5, FileOperation.readByBuffered(context).split("\\},\\{").length);

		// Removing one key leaves the other records intact.
		MyShareStore.remove(context, "s");
		assertNull(MyShareStore.getString(context, "s"));
		assertEquals(8, MyShareStore.getInt(context, "i", 0));
	}

	@Test
	public void errorCodesRecordedWhileCatchTimeIsOpenNewestTenKept() {
		// Registers 100 total, free and available blocks for the external directory, so any
		// free-space query there reports room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		ErrorCodeLoger loger = ErrorCodeLoger.getInstance();
		// The window is still closed at this point, so this code is not recorded.
		MsgLogger.recordErrorCode("t", (byte) 1);
		assertEquals(0, loger.getErrorCode().length);

		// Opens the window for one minute from now.
		ErrorCodeLoger.exception_code_catch_awailable_time = System.currentTimeMillis() + 60000;
		for (byte b = 1; b <= 12; b++) {
			MsgLogger.recordErrorCode("t", b);
		}
		// Twelve codes go in and only the newest ten are kept, in arrival order, so codes 1 and 2
		// are dropped.
		assertArrayEquals(new byte[] {3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, loger.getErrorCode());
		loger.clearErrorCode();
		assertEquals(0, loger.getErrorCode().length);
	}

	@Test
	public void uuidFileWrittenAndReadBackDefaultWhenUnmounted() throws Exception {
		// A new id is 32 lowercase hex characters and is written verbatim to
		// UnicomData/UserID.dat.
		String id = WoTuiUUID.getInstance(context).getUUID();
		assertTrue(id, id.matches("[0-9a-f]{32}"));
		File file = new File(Environment.getExternalStorageDirectory(), "UnicomData/UserID.dat");
		assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// After the file is overwritten, getUUID returns the file's new content, so the id is read
		// from the file rather than kept from the first call.
		Files.write(file.toPath(), "0123456789abcdef0123456789abcdef".getBytes("UTF-8"));
		assertEquals("0123456789abcdef0123456789abcdef", WoTuiUUID.getInstance(context).getUUID());

		// With external storage unmounted, the all-F default id is returned instead of the file's
		// content.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", WoTuiUUID.getInstance(context).getUUID());
	}

	@Test
	public void phoneNumberFromDeviceCachedWithImsi() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no subscriber id and no line number there is nothing to return.
		assertNull(DetectPhoneNumber.getPhoneNumber(context));
		// Once a SIM is present, the device's line number is returned and the subscriber id is
		// saved as the IMSI in ExtDataStorage.
		shadowOf(tm).setSubscriberId("460011112223334");
		shadowOf(tm).setLine1Number("18600000001");
		assertEquals("18600000001", DetectPhoneNumber.getPhoneNumber(context));
		ExtDataStorage ext = ExtDataStorage.getInstance(context);
		assertEquals("460011112223334", ext.getIMSI());

		// The device number is gone but the IMSI still matches, so the cached number is returned.
		// Changing the stored IMSI then invalidates that cache and the result is null.
		shadowOf(tm).setLine1Number(null);
		assertEquals("18600000001", DetectPhoneNumber.getPhoneNumber(context));
		ext.setIMSI("460019999999999");
		assertNull(DetectPhoneNumber.getPhoneNumber(context));
	}

	@Test
	public void phoneNumberFetchedFromServerOnAMobileLinkWithAUnicomSim() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>();
		// Port 9803 and the /phonenumber path match the detect URL from the test settings.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9803), 0);
		server.createContext("/phonenumber", exchange -> {
			// The handler runs on the server's thread, so each request's method and query go into
			// a concurrent list for the later assertions.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
			byte[] body = "18600000002".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(tm).setSubscriberId("460011112223334");
			// The fetch runs asynchronously. Each polling round idles the main looper so that
			// anything posted to the main thread runs before the cache is checked.
			DetectPhoneNumber.fetchPhoneNumberFromHTTP(context, "u1", "tk");
			await("phone number", () -> {
				shadowOf(Looper.getMainLooper()).idle();
				return DetectPhoneNumber.getPhoneNumber(context) != null;
			});
		} finally {
			// The server stops in finally so the fixed port is freed even when the wait times out.
			server.stop(0);
		}
		assertEquals("18600000002", DetectPhoneNumber.getPhoneNumber(context));
		assertEquals(1, requests.size());
		// Exactly one GET is expected, with uid, token and imsi as its first parameters. The
		// trailing & only requires that more parameters follow.
		assertTrue(requests.get(0), requests.get(0).startsWith("GET uid=u1&token=tk&imsi=460011112223334&"));
	}

	@Test
	public void loggerWritesDayFileAndCompressionRoundTrips() throws Exception {
		// The day file may fill after d returns, so the loop below polls its length for up to two
		// seconds before reading it.
		MsgLogger.setLogState(true);
		MsgLogger.d("t", "day file line");
		MsgLogger.clear();
		// The day file sits on external storage at sRootDir/logs/, named by today's date in
		// FORMAT_DATE followed by msg.log.
		File log = new File(Environment.getExternalStorageDirectory(), MsgLogger.sRootDir + "/logs/"
				+ MsgLogger.dateToString(new Date(), MsgLogger.FORMAT_DATE) + "msg.log");
		long end = System.currentTimeMillis() + 2000;
		while (log.length() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Each line carries a prefix ending in "|" before the logged text.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("|day file line"));

		byte[] data = "compress me compress me compress me".getBytes("UTF-8");
		byte[] zipped = Compression.gZip(data);
		assertFalse(Arrays.equals(data, zipped));
		assertArrayEquals(data, Compression.unGZip(zipped));
		// Bytes that are not gzip data give null rather than an exception.
		assertNull(Compression.unGZip(new byte[] {1, 2, 3}));
	}
}

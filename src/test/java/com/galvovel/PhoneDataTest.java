/*
 * Robolectric tests of FHUnit.init, which fills PhoneData's static fields from shadowed telephony,
 * wifi, secure settings and manifest metadata. setUp points the JVM's http proxy properties at a
 * local port with nothing listening, so the IP lookup thread fails fast and leaves PhoneData.ip
 * empty. tearDown puts back the earlier proxy values. Each init call overwrites the statics, which
 * lets one test walk the uid fallbacks by changing one source at a time.
 */
package com.galvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PhoneDataTest {

	private static final String[] PROXY = {"http.proxyHost", "http.proxyPort"};
	private final String[] saved = new String[2];
	private Activity activity;
	private ShadowTelephonyManager phone;
	private WifiInfo wifi;

	@Before
	public void setUp() throws Exception {
		// GetNetIp asks a fixed outside host: send it to a closed local port instead
		int port;
		// Closing the socket right away frees the port, so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Saves the earlier values, which may be null, so tearDown can put back exactly what was
		// there.
		for (int i = 0; i < 2; i++) {
			saved[i] = System.getProperty(PROXY[i]);
		}
		System.setProperty(PROXY[0], "127.0.0.1");
		System.setProperty(PROXY[1], String.valueOf(port));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		wifi = ShadowWifiInfo.newInstance();
		// Registers this WifiInfo as the connection info, so the later setMacAddress calls change
		// what init reads.
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	@After
	public void tearDown() {
		for (int i = 0; i < 2; i++) {
			// A property that was unset before is cleared, not set to a stored null.
			if (saved[i] == null) {
				System.clearProperty(PROXY[i]);
			} else {
				System.setProperty(PROXY[i], saved[i]);
			}
		}
		FHUnit.FHActivity = null;
	}

	/** Runs init and waits for its lookup thread, which fails on the closed port and leaves "". */
	private void init() throws InterruptedException {
		FHUnit.init(activity);
		long end = System.currentTimeMillis() + 2000;
		// Polls every 10 ms for up to 2 s. The assertion after the loop fails the test if ip never
		// becomes "".
		while (!"".equals(PhoneData.ip) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("", PhoneData.ip);
	}

	@Test
	public void initReadsDeviceIdsAndManifest() throws Exception {
		Bundle meta = new Bundle();
		meta.putString("gid", "g1");
		meta.putString("cid", "c1");
		// Sets the application metadata on the package manager's own PackageInfo, so init finds
		// gid and cid there.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = meta;
		phone.setDeviceId("861234567890123");
		phone.setSimSerialNumber("89860112345678901234");
		phone.setSubscriberId("460031112223334");
		init();
		assertEquals("g1", PhoneData.gameUid);
		assertEquals("c1", PhoneData.channelUid);
		assertEquals("1.2", PhoneData.gameVer);
		assertEquals("861234567890123", PhoneData.imei);
		assertEquals("460031112223334", PhoneData.imsi);
		// This subscriber id is expected to give carrier 3.
		assertEquals(3, PhoneData.carrier);
		assertEquals("89860112345678901234", PhoneData.uid);
	}

	@Test
	public void uidFallsBackFromIccidToImeiMacAndroidIdThenRandom() throws Exception {
		// The four-character serial is not used as the uid, so the uid falls back to the IMEI.
		phone.setSimSerialNumber("8986");
		phone.setDeviceId("861234567890123");
		init();
		assertEquals("861234567890123", PhoneData.uid);
		// no SIM: no subscriber id
		assertEquals("", PhoneData.imsi);
		// With no subscriber id set, imsi stays empty and carrier stays 0.
		assertEquals(0, PhoneData.carrier);

		// A three-digit device id is passed over too, so the wifi MAC becomes the uid.
		phone.setDeviceId("123");
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		init();
		assertEquals("aa:bb:cc:dd:ee:ff", PhoneData.uid);

		shadowOf(wifi).setMacAddress(null);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		init();
		assertEquals("a1b2c3", PhoneData.uid);

		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		init();
		// When every source is missing, the uid must be 32 uppercase hex characters; the value is
		// printed if it does not match.
		assertTrue(PhoneData.uid, PhoneData.uid.matches("[0-9A-F]{32}"));
	}
}

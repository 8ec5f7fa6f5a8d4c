/*
 * Robolectric tests that check how MsgDeviceInfo reads the test app's settings, falls back to a
 * stored channel id, and maps the active network to the protocol's network-type constants and
 * their Wi-Fi/2G/3G/4G groups. Every test uses the Robolectric application Context. The network
 * test changes the shadow ConnectivityManager and TelephonyManager step by step, so each assertion
 * depends on the shadow state set just before it.
 */
package com.unicom.android.msg.protocol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.unicom.push.core.storage.ExtDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MsgDeviceInfoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsGettersReadUnicomProperties() {
		// These literals must match the settings bundled with the test app. The hosts are loopback
		// and the detect URL's port 9803 is the one StoreUtilsTest serves on, so changing that
		// configuration means changing these values too.
		assertEquals("unicom_push_test_key", MsgDeviceInfo.getCurrentAppKeyFromAssets(context));
		assertEquals("127.0.0.1", MsgDeviceInfo.getStatSrvMainUrl(context));
		assertEquals("127.0.0.1", MsgDeviceInfo.getStatSrvAssiantUrl(context));
		assertEquals(9801, MsgDeviceInfo.getStatSrvPort(context));
		assertEquals("http://127.0.0.1:9803/phonenumber", MsgDeviceInfo.getPhoneNumberDetectUrl(context));
	}

	@Test
	public void channelIdFallsBackOnTheStoredOneWhenTheSettingIsEmpty() {
		// With nothing in the setting and nothing stored, the getter returns an empty string, not
		// null.
		assertEquals("", MsgDeviceInfo.getCurrentChannelID(context));
		ExtDataStorage.getInstance(context).setChannelId("ch-7");
		// The id stored after the first call is returned here, so the getter does not keep the
		// empty result from its first call.
		assertEquals("ch-7", MsgDeviceInfo.getCurrentChannelID(context));
	}

	@Test
	public void networkTypeOnWifiLteAndNoLink() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi link with subtype 0 is enough to be reported as Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(MessageProtocalConstants.NETWORK_TYPE_WIFI, MsgDeviceInfo.getNetworkType(context));

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The LTE type is set on TelephonyManager as well as on the NetworkInfo subtype, so the
		// assertion holds whichever of the two getNetworkType reads.
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		assertEquals(MessageProtocalConstants.NETWORK_TYPE_LTE, MsgDeviceInfo.getNetworkType(context));

		// With no active network at all the result is the unknown constant, not an exception.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(MessageProtocalConstants.NETWORK_TYPE_UNKNOW, MsgDeviceInfo.getNetworkType(context));
	}

	@Test
	public void networkGroups() {
		// Each group gets one match and one non-match: UMTS is not counted as 2G, LTE is not 3G,
		// Wi-Fi is not 4G, and the unknown type is not Wi-Fi.
		assertTrue(MsgDeviceInfo.isWifi(MessageProtocalConstants.NETWORK_TYPE_WIFI));
		assertTrue(MsgDeviceInfo.is2G(MessageProtocalConstants.NETWORK_TYPE_EDGE));
		assertTrue(MsgDeviceInfo.is3G(MessageProtocalConstants.NETWORK_TYPE_HSPAP));
		assertTrue(MsgDeviceInfo.is4G(MessageProtocalConstants.NETWORK_TYPE_LTE));
		assertFalse(MsgDeviceInfo.is2G(MessageProtocalConstants.NETWORK_TYPE_UMTS));
		assertFalse(MsgDeviceInfo.is3G(MessageProtocalConstants.NETWORK_TYPE_LTE));
		assertFalse(MsgDeviceInfo.is4G(MessageProtocalConstants.NETWORK_TYPE_WIFI));
		assertFalse(MsgDeviceInfo.isWifi(MessageProtocalConstants.NETWORK_TYPE_UNKNOW));
	}
}

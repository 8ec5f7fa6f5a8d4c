/*
 * Tests the E1 scheduling in MessageStorageHelper: the delay before a message shows, instant and
 * expired messages, the forced display near the end time, the last show time on the end date, and
 * the network flag checked by isDisplayAvailable. Each test resets the singletons and switches
 * both the default zone and the helper's two static SimpleDateFormats to the test zone. A
 * SimpleDateFormat keeps its own zone, so changing only the default would leave those formatters
 * on the old one. tearDown restores the saved zone the same way.
 */
package com.unicom.push.core.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.unicom.push.core.TestStores;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The E1 rules: 13 digits of end time in ms, one network flag character, then HHmmHHmm periods.
 * The default time zone is chosen so that the local time is between 10:00 and 11:00, far from
 * midnight; periods are then written around that.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStorageHelperScheduleTest {

	private static final long MIN = 60000L;
	private static final long HOUR = 60 * MIN;
	private static final long DAY = 24 * HOUR;

	private final Context context = RuntimeEnvironment.getApplication();
	private TimeZone saved;
	private TimeZone tz;

	@Before
	public void setUp() throws Exception {
		TestStores.reset();
		saved = TimeZone.getDefault();
		// Gives the current UTC hour. The offset formula keeps the result in -12..+11 hours. For
		// example, at 03:xx UTC it gives (10-3+36)%24-12 = 7, so the local time is 10:xx. At 20:xx
		// UTC it gives (10-20+36)%24-12 = -10, so the local time is again 10:xx.
		long utcHour = System.currentTimeMillis() % DAY / HOUR;
		tz = new SimpleTimeZone((int) ((10 - utcHour + 36) % 24 - 12) * (int) HOUR, "Test");
		setZone(tz);
	}

	@After
	public void tearDown() throws Exception {
		setZone(saved);
	}

	private void setZone(TimeZone zone) throws Exception {
		TimeZone.setDefault(zone);
		for (String name : new String[] { "DATE_FORMAT_YMD", "DATE_FORMAT_YMDHMS" }) {
			((SimpleDateFormat) TestStores.getStatic(MessageStorageHelper.class, name)).setTimeZone(zone);
		}
	}

	/** Local time hh:mm, days from today. */
	private long at(int days, int hh, int mm) {
		// Builds the time in the test zone: move by whole days, then set hours and minutes with
		// seconds and milliseconds at zero.
		Calendar c = Calendar.getInstance(tz);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hh);
		c.set(Calendar.MINUTE, mm);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long nowMinute() {
		return MessageStorageHelper.collater(System.currentTimeMillis());
	}

	private static JSONObject message(long end, String flagAndPeriods, String... ext) {
		// Puts E1 first, holding the end time in milliseconds followed by the flag and the
		// periods, then appends any extra pairs.
		String[] pairs = new String[ext.length + 2];
		pairs[0] = "E1";
		pairs[1] = end + flagAndPeriods;
		System.arraycopy(ext, 0, pairs, 2, ext.length);
		return TestStores.message(TestStores.APPKEY, 1, pairs);
	}

	private static long received(JSONObject m) {
		// Expected delays are measured from the message's received time, which is read back from
		// the message itself.
		return MessageStorageHelper.getMesReceived(m);
	}

	@Test
	public void instantMessageShowsNow() throws Exception {
		JSONObject plain = TestStores.message(TestStores.APPKEY, 1);
		// A flag with no periods behaves like a message without E1: no delay and available at
		// once.
		JSONObject flagOnly = message(at(1, 12, 0), "?");
		for (JSONObject m : new JSONObject[] { plain, flagOnly }) {
			assertEquals(0, MessageStorageHelper.getDelay(m));
			assertTrue(MessageStorageHelper.isInstance(m));
			assertTrue(MessageStorageHelper.isMessageAvailable(context, m));
			long before = nowMinute();
			// A delay of 0 must put show between the times read before and after the call.
			MessageStorageHelper.updateShow(m, 0);
			assertTrue(m.getLong("show") >= before && m.getLong("show") <= nowMinute());
		}
		assertFalse(MessageStorageHelper.isInstance(message(at(1, 12, 0), "?12001300")));
	}

	@Test
	public void expiredMessageGetsMinusOne() {
		// An end time one minute in the past gives -1 whether or not a period is given.
		long past = nowMinute() - MIN;
		for (JSONObject m : new JSONObject[] { message(past, "?"), message(past, "?08001200") }) {
			assertEquals(-1, MessageStorageHelper.getDelay(m));
			assertFalse(MessageStorageHelper.isMessageAvailable(context, m));
		}
		// the only period starts after the end time
		JSONObject late = message(at(0, 11, 30), "?12001300");
		assertEquals(-1, MessageStorageHelper.getDelay(late));
		assertFalse(MessageStorageHelper.isMessageAvailable(context, late));
	}

	@Test
	public void beforeAndInsideAPeriod() {
		// a past period is passed over, the next one waited for
		JSONObject before = message(at(1, 12, 0), "?0800090012001300");
		// Locally it is 10:xx, so the 08:00-09:00 period is over and the next one starts at 12:00
		// today. updateShow then sets show to received plus delay, which is 12:00.
		assertEquals(at(0, 12, 0) - received(before), MessageStorageHelper.getDelay(before));
		MessageStorageHelper.updateShow(before, MessageStorageHelper.getDelay(before));
		assertEquals(at(0, 12, 0), before.optLong("show"));
		assertTrue(MessageStorageHelper.isMessageAvailable(context, before));

		// inside: the next 5-minute step from the period's start, capped at the end time
		long start = nowMinute() - 7 * MIN;
		// This formatter is created after setUp changed the default zone, so it writes the start
		// time in the test zone.
		String period = new SimpleDateFormat("HHmm", Locale.US).format(start) + "1200";
		JSONObject inside = message(at(1, 12, 0), "?" + period);
		assertEquals(start + 10 * MIN - received(inside), MessageStorageHelper.getDelay(inside));
		// An end time one minute away comes before the 10-minute step, so the delay is cut to
		// reach the end time instead.
		long end = nowMinute() + MIN;
		JSONObject capped = message(end, "?" + period);
		assertEquals(end - received(capped), MessageStorageHelper.getDelay(capped));
	}

	@Test
	public void periodOnlyTomorrow() {
		JSONObject m = message(at(1, 12, 0), "?08000900");
		// Today's 08:00-09:00 period is over, so the message waits for tomorrow 08:00. If it ends
		// tomorrow at 07:00, before that period starts, the result is -1.
		assertEquals(at(1, 8, 0) - received(m), MessageStorageHelper.getDelay(m));
		assertEquals(-1, MessageStorageHelper.getDelay(message(at(1, 7, 0), "?08000900")));
	}

	@Test
	public void forcedDisplayInTheHalfEffectWindow() throws Exception {
		// With the end 30 minutes away and the only period already past today, the message is in
		// the half-effect window. FD=1 makes the delay place show at the current time.
		long end = nowMinute() + 30 * MIN;
		JSONObject forced = message(end, "?08000900", "FD", "1");
		long before = nowMinute();
		long delay = MessageStorageHelper.getDelay(forced);
		assertTrue(delay >= before - received(forced) && delay <= nowMinute() - received(forced));
		assertTrue(MessageStorageHelper.isHalfEffect(forced));
		MessageStorageHelper.updateShow(forced, delay);
		assertTrue(MessageStorageHelper.isForce2Display(context, forced));
		// Moving show back to 08:00 today stops the forced display.
		forced.put("show", at(0, 8, 0));
		assertFalse(MessageStorageHelper.isForce2Display(context, forced));

		JSONObject unforced = message(end, "?08000900");
		// Without FD, the same message has nowhere to show and gets -1.
		assertEquals(-1, MessageStorageHelper.getDelay(unforced));
		assertTrue(MessageStorageHelper.isHalfEffect(unforced));
		assertFalse(MessageStorageHelper.isForce2Display(context, unforced.put("show", before)));

		// outside the window a forced message displays only at its last show time
		JSONObject later = message(at(1, 12, 0), "?08000900", "FD", "1");
		// With the end tomorrow at 12:00, the window has not started. A forced message then
		// displays only when show equals the last show time, which is 09:00 tomorrow, the end of
		// the 08:00-09:00 period on the end date.
		assertFalse(MessageStorageHelper.isHalfEffect(later));
		assertFalse(MessageStorageHelper.isForce2Display(context, later.put("show", at(1, 8, 0))));
		assertTrue(MessageStorageHelper.isForce2Display(context, later.put("show", at(1, 9, 0))));
	}

	@Test
	public void lastShowTimeOnTheEndDate() {
		// End 10:37 today. For 08:00-12:00, the last 5-minute step from 08:00 not after 10:37 is
		// 10:35. For 08:00-09:00, the period ended first, so it is 09:00. For two periods,
		// 10:00-11:00 holds 10:37, giving 10:35. With the end at 09:30, 10:00-11:00 has not begun,
		// so it is 09:00. For 11:00-12:00, starting after 10:37, the result falls back to
		// yesterday's 12:00.
		String e1037 = String.valueOf(at(0, 10, 37));
		assertEquals(at(0, 10, 35), MessageStorageHelper.getLastShowTime(e1037 + "?08001200"));
		assertEquals(at(0, 9, 0), MessageStorageHelper.getLastShowTime(e1037 + "?08000900"));
		assertEquals(at(0, 10, 35), MessageStorageHelper.getLastShowTime(e1037 + "?0800090010001100"));
		assertEquals(at(0, 9, 0), MessageStorageHelper.getLastShowTime(at(0, 9, 30) + "?0800090010001100"));
		assertEquals(at(-1, 12, 0), MessageStorageHelper.getLastShowTime(e1037 + "?11001200"));
	}

	private void link(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony type is set as well as the NetworkInfo subtype. A negative type means no
		// active network.
		shadowOf(tm).setNetworkType(subtype);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	private boolean shows(char flags) {
		// The message has only a flag character and no periods, so the network flag alone decides.
		return MessageStorageHelper.isDisplayAvailable(context, message(at(1, 12, 0), String.valueOf(flags)));
	}

	@Test
	public void networkFlagsInIsDisplayAvailable() {
		// flag bits: 1 Wi-Fi, 2 2G, 4 3G, 8 4G
		link(ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(shows('1'));
		assertTrue(shows('?'));
		assertFalse(shows('8'));
		link(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertTrue(shows('8'));
		// The flag '7' holds the Wi-Fi, 2G and 3G bits but not the 4G bit, so it fails on LTE.
		assertFalse(shows('7'));
		link(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertTrue(shows('2'));
		assertFalse(shows('4'));
		link(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
		assertTrue(shows('4'));
		link(-1, 0);
		// With no link even '?' fails, yet a message without E1 is still displayable.
		assertFalse(shows('?'));
		assertTrue(MessageStorageHelper.isDisplayAvailable(context, TestStores.message(TestStores.APPKEY, 1)));
	}
}

/*
 * Checks how AppStorage weighs and saves the app records that several apps share, under
 * Robolectric. Each record starts as the current app's own record, with a few fields overwritten,
 * and is fed through addAppInfo in order. The test then checks the storage's verdicts
 * (hasGotPriority, isUpdated, needSyncCoreLib, isBasedOnSelf) and what AppStorageHelper ends up
 * holding. convert is checked against a channel id and ext info set through DataFactory.
 */
package com.unicom.push.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brariria.msg.protocol.packets.AppInfo;
import com.unicom.push.core.DataFactory;
import com.unicom.push.core.TestStores;
import com.unicom.push.core.helper.AppStorageHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

	/**
	 * The Robolectric application context that every storage and helper in these tests reads from
	 * and writes to.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clears the stores before each test, because the getAppInfos assertions depend on nothing
		// having been saved earlier.
		TestStores.reset();
	}

	/** This app's record with the given fields changed: running, sdk time, sdk version, version code. */
	private JSONObject record(String appkey, String pkg, boolean running, long sdkTime, int sdkVersion, int code)
			throws Exception {
		// Starting from getCurrentAppInfo gives the record every field the storage reads,
		// including appinfo_is_running, so only the fields below differ between records.
		JSONObject r = AppStorage.getCurrentAppInfo(context, running);
		r.put("appInfo_app_key", appkey);
		r.put("appInfo_package_name", pkg);
		r.put("appInfo_sdk_time", sdkTime);
		r.put("appInfo_sdk_version", sdkVersion);
		// The version code is stored as a string, which is why getAppVersionCode returns "12"
		// rather than a number.
		r.put("appinfo_app_version_code", String.valueOf(code));
		return r;
	}

	private JSONObject self(long sdkTime, int sdkVersion) throws Exception {
		// The current app's own record: TestStores.APPKEY, not running and version code 12, with
		// the given sdk time and sdk version to compare against other records.
		return record(TestStores.APPKEY, "com.unicom.push", false, sdkTime, sdkVersion, 12);
	}

	/**
	 * A fresh AppStorage fed the records in argument order; order matters because a later repeat
	 * is dropped and the saved array keeps this order.
	 */
	private AppStorage storage(JSONObject... records) {
		AppStorage storage = new AppStorage(context);
		for (JSONObject r : records) {
			storage.addAppInfo(context, r);
		}
		return storage;
	}

	@Test
	public void addAppInfoDropsARepeatOfAppKeyAndChannel() throws Exception {
		JSONObject first = self(1, 12);
		JSONObject other = record("other", "o.p", false, 2, 12, 3);
		// The second self record repeats the app key and channel with version code 99, so it is
		// dropped and only the first and "other" are kept.
		assertTrue(storage(first, self(1, 12).put("appinfo_app_version_code", "99"), other).hasGotPriority());

		// Records are saved here only because this app won priority; the next test shows that
		// nothing is saved when it loses.
		JSONArray saved = AppStorageHelper.getInstance(context).getAppInfos();
		assertEquals(2, saved.length());
		assertEquals("12", AppStorage.getAppVersionCode(saved.getJSONObject(0)));
		assertEquals("other", AppStorage.getAppKey(saved.getJSONObject(1)));
	}

	@Test
	public void priorityRulesAndSavingOnlyWhenThisAppWins() throws Exception {
		// a running record wins over an older one
		assertFalse(storage(self(1, 12), record("other", "o.p", true, 5, 12, 1)).hasGotPriority());
		// After this app loses, the helper holds no array at all: null rather than an empty one.
		assertNull(AppStorageHelper.getInstance(context).getAppInfos());
		assertTrue(storage(record(TestStores.APPKEY, "com.unicom.push", true, 5, 12, 1),
				record("other", "o.p", false, 1, 12, 1)).hasGotPriority());
		// else the older sdk time
		assertFalse(storage(self(3, 12), record("other", "o.p", false, 2, 12, 1)).hasGotPriority());
		// Adding order does not decide the winner: self, with sdk time 1, beats "other" with 2
		// even though it is added second.
		assertTrue(storage(record("other", "o.p", false, 2, 12, 1), self(1, 12)).hasGotPriority());
		// then the higher sdk version
		assertFalse(storage(self(1, 12), record("other", "o.p", false, 1, 13, 1)).hasGotPriority());
		assertTrue(storage(record("other", "o.p", false, 1, 11, 1), self(1, 12)).hasGotPriority());
		// then the greater app key
		assertFalse(storage(self(1, 12), record("zzz", "o.p", false, 1, 12, 1)).hasGotPriority());
		assertTrue(storage(record("aaa", "o.p", false, 1, 12, 1), self(1, 12)).hasGotPriority());
		// no records, or one without the running flag
		assertFalse(storage().hasGotPriority());
		JSONObject broken = self(1, 12);
		broken.remove("appinfo_is_running");
		assertFalse(storage(broken).hasGotPriority());
		// The two records saved when self beat "aaa" are still there, since neither the empty
		// storage nor the broken record saved anything.
		assertEquals(2, AppStorageHelper.getInstance(context).getAppInfos().length());
	}

	@Test
	public void isUpdatedAgainstTheStoredRecords() throws Exception {
		JSONObject a = record("a", "a.p", false, 1, 12, 1);
		JSONObject b = record("b", "b.p", false, 1, 12, 1);
		// With nothing stored yet, any records count as updated.
		assertTrue(storage(a).isUpdated());
		AppStorageHelper.getInstance(context).saveAppInfos(new JSONArray().put(a).put(b));

		// The same two records in the other order do not count as a change, so the comparison
		// ignores order.
		assertFalse(storage(b, a).isUpdated());
		// A changed version code (1 to 2) counts as a change, as do a missing record, an extra
		// record and a changed channel below.
		assertTrue(storage(record("a", "a.p", false, 1, 12, 2), b).isUpdated());
		assertTrue(storage(a).isUpdated());
		assertTrue(storage(a, record("c", "c.p", false, 1, 12, 1)).isUpdated());
		// Copying b through its text changes the channel only in the copy, leaving b itself
		// unchanged.
		assertTrue(storage(a, new JSONObject(b.toString()).put("appinfo_channle_id", "x")).isUpdated());
	}

	@Test
	public void needSyncCoreLibWhenSdkVersionsDiffer() throws Exception {
		assertFalse(storage(self(1, 12), record("b", "b.p", false, 1, 12, 1)).needSyncCoreLib());
		// One record with sdk version 13 among records with 12 is enough to need a sync.
		assertTrue(storage(self(1, 12), record("b", "b.p", false, 1, 12, 1), record("c", "c.p", false, 1, 13, 1))
				.needSyncCoreLib());
	}

	@Test
	public void isBasedOnSelfPicksHigherSdkVersionThenGreaterPackage() throws Exception {
		// Sdk version decides first: "b" with 13 beats self with 12.
		assertFalse(storage(self(1, 12), record("b", "b.p", false, 1, 13, 1)).isBasedOnSelf());
		assertTrue(storage(record("b", "b.p", false, 1, 11, 1), self(1, 12)).isBasedOnSelf());
		// On equal sdk versions the greater package name wins: "com.unicom.push" is above "a.p"
		// but below "zz.p".
		assertTrue(storage(record("b", "a.p", false, 1, 12, 1), self(1, 12)).isBasedOnSelf());
		assertFalse(storage(self(1, 12), record("b", "zz.p", false, 1, 12, 1)).isBasedOnSelf());
	}

	@Test
	public void convertToAppInfo() throws Exception {
		// The channel id set here shows up as "apkid" in the sdk map below.
		DataFactory.setChannelId(context, "ch-3");
		DataFactory.addExtInfo(context, "k", "v");
		AppInfo info = AppStorage.convert(AppStorage.getCurrentAppInfo(context, true));

		Map<String, String> sdk = new HashMap<String, String>();
		sdk.put("apkid", "ch-3");
		sdk.put("appkey", TestStores.APPKEY);
		sdk.put("versioncode", "12");
		sdk.put("versionname", "1.2");
		sdk.put("sdkversion", "12");
		// Exact map equality means the sdk map holds these five keys and no others.
		assertEquals(sdk, info.getSdkMap());
		assertEquals("v", info.getUserMap().get("k"));
		assertEquals(1, info.getUserMap().size());

		DataFactory.clearExtInfo(context);
		// After clearExtInfo the user map is empty, not missing.
		assertTrue(AppStorage.convert(AppStorage.getCurrentAppInfo(context, true)).getUserMap().isEmpty());
		assertNull(AppStorage.convert(null));
	}
}

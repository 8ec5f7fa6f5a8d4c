/*
 * Robolectric tests for DataFactory: exporting every store as one sync object and importing it
 * into emptied stores, extra info kept as the app record's user data, a stable user id, the
 * channel id, the default update URL built from settings, and the store entries dropped after an
 * update. Each test begins by clearing the MessageStorageHelper and WoTuiUUID singletons, so
 * nothing cached from another test's context is reused.
 */
package com.unicom.push.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.unicom.android.msg.protocol.utils.FileOperation;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.push.core.helper.AppStorageHelper;
import com.unicom.push.core.storage.AppStorage;
import com.unicom.push.core.storage.MessageStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestStores.reset();
	}

	@Test
	public void syncDataCarriesTheStoreIntoAFreshOne() throws Exception {
		// The source state is an SDK time, one app record with priority, one stored message and a
		// snapshot of the common file, so each part of the sync can be checked after the round
		// trip.
		AppStorageHelper.getInstance(context).writeSdkTime(1234L);
		AppStorage storage = new AppStorage(context);
		storage.addAppInfo(context, AppStorage.getCurrentAppInfo(context, true));
		assertTrue(storage.hasGotPriority());
		JSONObject message = TestStores.message(TestStores.APPKEY, 41);
		MessageStorage.addMessage(context, message);
		String common = FileOperation.readByBuffered(context);

		// The export is taken before the wipe; the wipe then has to leave this object as the only
		// copy of the data.
		JSONObject sync = DataFactory.getAllSyncData(context);

		// Clears the three preference files, deletes the common store file and resets the
		// singletons. The null check below confirms the message store really is empty before the
		// import.
		for (String name : new String[] { "msg_store", "msg_app_storage", "msg_store_service" }) {
			context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
		}
		assertTrue(FileOperation.getStoreFile().delete());
		TestStores.reset();
		assertNull(MessageStorage.getNotShownMessage(context));

		DataFactory.setAllSyncData(context, sync);

		// The import writes the user id into the service store as session_id.
		assertEquals(DataFactory.getUserId(context),
				new MsgSharedStore(context, "msg_store_service").getString("session_id", null));
		assertEquals(1234L, AppStorageHelper.getInstance(context).getSdkTime());
		// The common file must come back byte for byte.
		assertEquals(common, FileOperation.readByBuffered(context));
		JSONArray apps = AppStorageHelper.getInstance(context).getAppInfos();
		assertEquals(1, apps.length());
		assertEquals(TestStores.APPKEY, AppStorage.getAppKey(apps.getJSONObject(0)));
		JSONArray notShown = MessageStorage.getNotShownMessage(context);
		assertEquals(1, notShown.length());
		assertEquals(message.toString(), notShown.getJSONObject(0).toString());
		// The message is also marked as received, not only queued as not yet shown.
		assertTrue(MessageStorage.isReceivedMessage(context, message));
	}

	@Test
	public void extInfoShowsInTheAppRecordsUserData() throws Exception {
		// Adding "a" and "b" and then removing "a" must leave exactly one pair, compared as the
		// full JSON string.
		DataFactory.addExtInfo(context, "a", "1");
		DataFactory.addExtInfo(context, "b", "2");
		DataFactory.removeExtInfo(context, "a");
		JSONObject user = AppStorage.getUserData(AppStorage.getCurrentAppInfo(context, false));
		assertEquals("{\"b\":\"2\"}", user.toString());

		// Clearing removes the user-data object itself, so the result is null rather than an empty
		// object.
		DataFactory.clearExtInfo(context);
		assertNull(AppStorage.getUserData(AppStorage.getCurrentAppInfo(context, false)));
	}

	@Test
	public void userIdIsOneStableId() {
		String uid = DataFactory.getUserId(context);
		// The id may use either hex case, and a second call must return the same value.
		assertTrue(uid, uid.matches("[0-9a-fA-F]{32}"));
		assertEquals(uid, DataFactory.getUserId(context));
	}

	@Test
	public void channelIdSetIsReadBack() {
		DataFactory.setChannelId(context, "channel-9");
		assertEquals("channel-9", DataFactory.getChannelId(context));
	}

	@Test
	public void defaultUpdateUrlComesFromTheSettings() {
		// A channel id with a space shows that the parameter is encoded and decodes back
		// unchanged.
		DataFactory.setChannelId(context, "c 1");
		Uri url = Uri.parse(DataFactory.getDefaultUpdateURL(context));
		// Dropping the query leaves the base URL from the test settings.
		assertEquals("http://127.0.0.1:9803/update", url.buildUpon().clearQuery().build().toString());
		assertEquals(TestStores.APPKEY, url.getQueryParameter("appkey"));
		assertEquals("c 1", url.getQueryParameter("channelid"));
		assertEquals("12", url.getQueryParameter("sdkversion"));
		assertEquals(DataFactory.getUserId(context), url.getQueryParameter("uid"));
	}

	@Test
	public void updateSuccessDropsTheCachedHosts() {
		// Fills the service store with host, port, last registration time and a session id. After
		// updateSuccess, the first three must be gone and session_id must remain.
		MsgSharedStore store = new MsgSharedStore(context, "msg_store_service");
		store.putString("msg_agent_host", "127.0.0.1");
		store.putInt("msg_agent_port", 9802);
		store.putLong("last_reg_time", 5L);
		store.putString("session_id", "kept");
		store.commit();

		DataFactory.updateSuccess(context);

		MsgSharedStore after = new MsgSharedStore(context, "msg_store_service");
		assertNull(after.getString("msg_agent_host", null));
		assertEquals(-1, after.getInt("msg_agent_port", -1));
		assertEquals(-1L, after.getLong("last_reg_time", -1L));
		assertEquals("kept", after.getString("session_id", null));
	}
}

/*
 * Checks how a pushed message becomes a stored JSON record, and the per-app records of received,
 * displayed and expired push ids. Messages come from TestStores.message, keyed by app key and push
 * id. MessageStorage's static methods add messages and mark them displayed or expired, while
 * MessageStorageHelper's getters expose the records that result. clearRecordTogether is driven by
 * pending-delete lists written straight into MyShareStore, and every test resets the stores first.
 */
package com.unicom.push.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.unicom.android.msg.protocol.utils.MyShareStore;
import com.unicom.msg.unipush.UnipushInfo;
import com.unicom.push.core.TestStores;
import com.unicom.push.core.helper.MessageStorageHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestStores.reset();
	}

	/**
	 * A message for this app with the given push id; messages with equal ids count as the same
	 * message in the received and displayed checks.
	 */
	private JSONObject message(long pushId) {
		return TestStores.message(TestStores.APPKEY, pushId);
	}

	private MessageStorageHelper helper() {
		return MessageStorageHelper.getInstance(context);
	}

	@Test
	public void jsonMessageFromExtAndPushInfo() throws Exception {
		long end = 1700000012345L;
		Map<String, String> ext = new HashMap<String, String>();
		// E1 is the end time in milliseconds, then a link flag ("1"), then the periods text.
		ext.put("E1", end + "1" + "08000900");
		ext.put("P1", "5");
		ext.put("FD", "1");
		UnipushInfo info = new UnipushInfo(77, "t", "d", "http://127.0.0.1/i.png", null);
		// Floored to the whole minute so it can be compared with the minute-rounded received time.
		long before = System.currentTimeMillis() / 60000 * 60000;

		JSONObject m = MessageStorageHelper.getJsonMessage("key", "ch", ext, info);

		// getJsonMessage rounds the end time down to a minute: 1700000012345 becomes
		// 1699999980000, and the flag and periods after it are kept.
		String rounded = (end / 60000 * 60000) + "1" + "08000900";
		assertEquals(rounded, m.getJSONObject("message_ext").getString("E1"));
		// The caller's ext map is rewritten in place as well, not only the stored copy.
		assertEquals(rounded, ext.get("E1"));
		assertEquals("1", m.getJSONObject("message_ext").getString("FD"));
		assertEquals(5, m.getInt("message_priority"));
		assertEquals(77L, m.getLong("pushid"));
		assertEquals(info.toString(), MessageStorageHelper.getPushInfo(m));
		assertEquals("key", MessageStorageHelper.getAppkey(m));
		assertEquals("ch", MessageStorageHelper.getChannelId(m));
		assertEquals(12, MessageStorageHelper.getSDKVersion(m));
		long received = MessageStorageHelper.getMesReceived(m);
		// The received time is a whole minute, no earlier than the test's start rounded down.
		assertTrue(received >= before && received % 60000 == 0);

		// without E1 nor P1: no E1 in the stored ext, priority 0, an instant message
		JSONObject plain = MessageStorageHelper.getJsonMessage("key", null, new HashMap<String, String>(), info);
		assertFalse(plain.getJSONObject("message_ext").has("E1"));
		assertFalse(plain.has("channelId"));
		assertEquals(0, plain.getInt("message_priority"));
		assertTrue(MessageStorageHelper.isInstance(plain));
		assertEquals(0, MessageStorageHelper.getDelay(plain));
	}

	@Test
	public void addedMessageIsReceived() {
		JSONObject m = message(1);
		assertFalse(MessageStorage.isReceivedMessage(context, m));
		MessageStorage.addMessage(context, m);
		assertTrue(MessageStorage.isReceivedMessage(context, m));
		assertFalse(MessageStorage.isReceivedMessage(context, message(2)));
		MessageStorage.addMessage(context, message(2));
		// Adding push id 2 a second time stores it once, so only two messages are waiting to be
		// shown.
		MessageStorage.addMessage(context, message(2));
		assertTrue(MessageStorage.isReceivedMessage(context, message(2)));
		assertEquals(2, MessageStorage.getNotShownMessage(context).length());
	}

	@Test
	public void displayedOnlyAfterSaveDisplayMessage() {
		JSONObject m = message(1);
		// A message that was never added counts as displayed; only an added one that has not been
		// saved as displayed counts as not displayed.
		assertTrue(MessageStorage.isDisplayedMessage(context, m));
		MessageStorage.addMessage(context, m);
		MessageStorage.addMessage(context, message(2));
		assertFalse(MessageStorage.isDisplayedMessage(context, m));

		MessageStorage.saveDisplayMessage(context, m);

		assertTrue(MessageStorage.isDisplayedMessage(context, m));
		assertTrue(MessageStorage.isReceivedMessage(context, m));
		assertFalse(MessageStorage.isDisplayedMessage(context, message(2)));
		MessageStorage.saveDisplayMessage(context, message(2));
		// The displayed ids of this app's entry now hold both 1 and 2.
		assertEquals(2, helper().getSelectionDisPushids(m).length());
		// Once every added message is displayed, getNotShownMessage returns null rather than an
		// empty array.
		assertNull(MessageStorage.getNotShownMessage(context));
	}

	@Test
	public void addExpiredTogetherFillsTheExpiredRecord() throws Exception {
		JSONObject m = message(7);
		MessageStorage.addMessage(context, m);
		MessageStorage.addExpiredTogether(context, m.toString());
		// The repeat adds no second id, the other app's message gets its own entry, and text that
		// isn't JSON is skipped, which leaves two app entries.
		MessageStorage.addExpiredTogether(context, m.toString());
		MessageStorage.addExpiredTogether(context, TestStores.message("other", 8).toString());
		MessageStorage.addExpiredTogether(context, "not json");

		assertEquals("[7]", helper().getSelectionExpPushids(m).toString());
		assertEquals(2, helper().getExpiredRecord().length());
		// An expired message counts as both displayed and received, and is no longer waiting to be
		// shown.
		assertTrue(MessageStorage.isDisplayedMessage(context, m));
		assertTrue(MessageStorage.isReceivedMessage(context, m));
		assertNull(MessageStorage.getNotShownMessage(context));
	}

	@Test
	public void clearRecordTogetherRemovesWhatThePendingDeleteListsName() throws Exception {
		for (long id = 1; id <= 4; id++) {
			MessageStorage.addMessage(context, message(id));
		}
		MessageStorage.saveDisplayMessage(context, message(1));
		MessageStorage.saveDisplayMessage(context, message(2));
		MessageStorage.addExpiredTogether(context, message(3).toString());
		MessageStorage.addExpiredTogether(context, message(4).toString());
		MessageStorage.addExpiredTogether(context, TestStores.message("other", 5).toString());
		// The pending lists name id 1 among the displayed ids and ids 3 and 4 among the expired
		// ones, for this app only.
		String pendingDis = "[{\"appkey\":\"" + TestStores.APPKEY + "\",\"pushid\":[1]}]";
		String pendingExp = "[{\"appkey\":\"" + TestStores.APPKEY + "\",\"pushid\":[3,4]}]";
		MyShareStore.write(context, "ready_to_delete_dis", pendingDis);
		MyShareStore.write(context, "ready_to_delete_exp", pendingExp);

		MessageStorage.clearRecordTogether(context);

		// Only id 1 leaves the displayed record; id 2 was not named and stays.
		assertEquals("[2]", helper().getSelectionDisPushids(message(1)).toString());
		// With both of its ids removed, this app's expired entry is gone entirely and the getter
		// returns null.
		assertNull(helper().getSelectionExpPushids(message(3)));
		assertEquals("[5]", helper().getSelectionExpPushids(TestStores.message("other", 5)).toString());
		// The pending list itself is left in the store after clearing.
		assertEquals(pendingDis, MyShareStore.getString(context, "ready_to_delete_dis"));
		assertTrue(MessageStorage.isDisplayedMessage(context, message(1)));
	}

	@Test
	public void notShownMessagesOfThisAppOnly() throws Exception {
		assertNull(MessageStorage.getNotShownMessage(context));
		MessageStorage.addMessage(context, TestStores.message("other", 3));
		// Another app's message never counts as this app's not-shown message.
		assertNull(MessageStorage.getNotShownMessage(context));
		MessageStorage.addMessage(context, message(1));
		MessageStorage.addMessage(context, message(2));

		JSONArray shown = MessageStorage.getNotShownMessage(context);
		// The order of the returned messages is not checked, so their ids are compared as a set.
		HashSet<Long> ids = new HashSet<Long>();
		for (int i = 0; i < shown.length(); i++) {
			ids.add(shown.getJSONObject(i).getLong("pushid"));
		}
		assertEquals(new HashSet<Long>(java.util.Arrays.asList(1L, 2L)), ids);
	}
}

package com.unicom.push.core;

import com.unicom.android.msg.protocol.utils.WoTuiUUID;
import com.unicom.msg.unipush.UnipushInfo;
import com.unicom.push.core.helper.MessageStorageHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Test support: resets the singletons that keep a Context, and builds messages as the client does. */
public final class TestStores {

	public static final String APPKEY = "unicom_push_test_key";

	private TestStores() {
	}

	public static void reset() throws Exception {
		setStatic(MessageStorageHelper.class, "mHelper", null);
		setStatic(WoTuiUUID.class, "instance", null);
	}

	public static Object getStatic(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** polls condition until it holds, failing after ten seconds */
	public static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** A message as MessageCommunication builds it; ext holds key/value pairs, E1 first when given. */
	public static JSONObject message(String appkey, long pushId, String... ext) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < ext.length; i += 2) {
			map.put(ext[i], ext[i + 1]);
		}
		return MessageStorageHelper.getJsonMessage(appkey, "ch", map,
				new UnipushInfo(pushId, "title " + pushId, "desc", null, null));
	}
}

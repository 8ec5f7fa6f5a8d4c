/*
 * Wraps one private SharedPreferences file: reads go straight to the stored values, while puts and
 * removes collect in a single editor until commit().
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences of one name. Changes are kept in an editor and saved only by commit().
 */
public class MsgSharedStore {

	private final SharedPreferences mPreferences;
	/**
	 * Created once and reused, so changes from several puts pile up and are written together; the
	 * getters do not see them until they are committed.
	 */
	private final SharedPreferences.Editor mEditor;

	public MsgSharedStore(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putInt(String key, int value) {
		mEditor.putInt(key, value);
	}

	public void putLong(String key, long value) {
		mEditor.putLong(key, value);
	}

	public void putString(String key, String value) {
		mEditor.putString(key, value);
	}

	public void remove(String key) {
		mEditor.remove(key);
	}

	/**
	 * Writes synchronously and returns whether it succeeded.
	 */
	public boolean commit() {
		return mEditor.commit();
	}
}

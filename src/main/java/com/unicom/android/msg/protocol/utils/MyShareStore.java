/*
 * Keeps key-value settings as a JSON array of one-key objects, such as [{"a":1},{"b":"x"}], in a
 * file that FileOperation reads and writes. Every getter rereads and parses the whole file and
 * returns the value of the first object whose first key matches, or a fallback when the text is
 * empty, unparsable or has no match. write picks a handler by the value's boxed type, and dealData
 * rewrites the whole array, replacing a matching entry in place or appending a new one; remove
 * rewrites it without the matching entries. Public methods are synchronized on the class, so these
 * read-modify-write cycles do not interleave within one process.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareStore {
	private static final String TAG = MyShareStore.class.getName();
	/**
	 * Type codes produced by checkMyType and switched on in write; they are never stored in the
	 * file.
	 */
	private static final int TYPE_INT = 0;
	private static final int TYPE_STR = 1;
	private static final int TYPE_LONG = 2;
	private static final int TYPE_BOOL = 3;
	private static final int TYPE_FLOAT = 4;
	private static final int TYPE_OTHER = 5;
	
	/**
	 * Unlike the other getters, this one trims the stored key before comparing. A matching value
	 * that is not an int, e.g. {"b":"x"} with getInt(ctx,"b",7), throws JSONException inside and
	 * yields 7.
	 */
	public synchronized static int getInt(Context context, String key, int defValue) {
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				// 读到的内容不为空，进行数据操作
				JSONArray total = new JSONArray(content);
				if (total != null && total.length() > 0) {
					for (int i = 0; i < total.length(); i++) {
						JSONObject each = total.getJSONObject(i);
						// Only the first key of each object is examined, matching the one-key
						// objects that dealData writes.
						if (String.valueOf(each.keys().next()).trim()
								.equals(key)) {
							return each.getInt(key);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * Returns null both when the key is absent and when the file is empty or not a JSON array.
	 */
	public synchronized static String getString(Context context, String key) {
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				// 读到的内容不为空，进行数据操作
				JSONArray total = new JSONArray(content);
				if (total != null && total.length() > 0) {

					for (int i = 0; i < total.length(); i++) {
						JSONObject each = total.getJSONObject(i);
						if (String.valueOf(each.keys().next()).equals(key)) {
							return each.getString(key);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized static String getString(Context context, String key,
			String defValue) {
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				// 读到的内容不为空，进行数据操作
				JSONArray total = new JSONArray(content);
				// Logs the whole parsed array at error level, so it reaches logcat or the log file
				// when those are enabled.
				MsgLogger.e(TAG,"total = " + total);
				if (total != null && total.length() > 0) {

					for (int i = 0; i < total.length(); i++) {
						JSONObject each = total.getJSONObject(i);
						if (String.valueOf(each.keys().next()).equals(key)) {
							return each.getString(key);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * Catches every Exception, not only JSONException, and takes no caller default: any failure or
	 * a missing key gives false.
	 */
	public synchronized static boolean getBoolean(Context context, String key) {
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				// 读到的内容不为空，进行数据操作
				JSONArray total = new JSONArray(content);
				if (total != null && total.length() > 0) {
					for (int i = 0; i < total.length(); i++) {
						JSONObject each = total.getJSONObject(i);
						if (String.valueOf(each.keys().next()).equals(key)) {
							return each.getBoolean(key);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized static long getLong(Context context, String key,
			long defValue) {
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				// 读到的内容不为空，进行数据操作
				JSONArray total = new JSONArray(content);
				if (total != null && total.length() > 0) {
					for (int i = 0; i < total.length(); i++) {
						JSONObject each = total.getJSONObject(i);
						if (String.valueOf(each.keys().next()).equals(key)) {
							return each.getLong(key);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}

	public synchronized static float getFloat(Context context, String key,
			float defValue) {
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				JSONArray total = new JSONArray(content);
				if (total != null && total.length() > 0) {
					for (int i = 0; i < total.length(); i++) {
						JSONObject each = total.getJSONObject(i);
						if (String.valueOf(each.keys().next()).equals(key)) {
							// Parses the text form of whatever is stored, so 3, 2.5 and "2.5" all
							// work; non-numeric text throws NumberFormatException, which this
							// handler does not catch.
							return Float.valueOf(String.valueOf(
									each.get(key)));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defValue;
	}

	/**
	 * 写入SDCard文件操作
	 * @param context 
	 * @param key
	 * @param value
	 */
	public synchronized static void write(Context context, String key,
			Object value) {
		// Each value is turned into text and parsed back to its own primitive type, e.g. Integer 5
		// becomes "5" and then 5; null and types such as Double fall to the default branch, and
		// nothing is written.
		int type = checkMyType(value);
		switch (type) {
		case TYPE_INT:
			int intValue = Integer.valueOf(String.valueOf(value));
			dealData(context, key, intValue);
			break;
		case TYPE_STR:
			String strValue = String.valueOf(value);
			dealData(context, key, strValue);
			break;
		case TYPE_LONG:
			long longValue = Long.parseLong(String.valueOf(value));
			dealData(context, key, longValue);
			break;
		case TYPE_BOOL:
			boolean boolValue = Boolean.parseBoolean(String.valueOf(value));
			dealData(context, key, boolValue);
			break;
		case TYPE_FLOAT:
			float floValue = Float.valueOf(String.valueOf(value));
			dealData(context, key, floValue);
			break;
		default:
			MsgLogger.e(TAG,"No Such Type !");
			break;
		}
	}

	/**
	 * 将数据写入SDCard文件中
	 * @param context
	 * @param key
	 * @param value 要保存的值
	 */
	private static <T> void dealData(Context context, String key, T value) {
		// Performs a full read-modify-write of the file; a null read writes nothing, and an empty
		// read starts a fresh array holding just this pair.
		try {
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() >= 0) {
				// 读到的内容不为空，进行数据操作
				if (content.length() == 0 || "".equals(content)) {
					// SDCard无数据
					JSONArray total = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(key, value);
					total.put(jsonObject);
					FileOperation.writeSDFile(context, total.toString(), false);

				} else {
					// 读到的内容不为空，进行数据操作
					JSONArray total = new JSONArray(content);
					if (total != null && total.length() >= 0) {
						List<JSONObject> totalList = new ArrayList<JSONObject>();
						// Set to false once an existing entry with this key is replaced; while it
						// is still true at the last element, the new pair is appended after it.
						boolean keyAbsent = true;
						for (int i = 0; i < total.length(); i++) {
							JSONObject each = total.getJSONObject(i);
							Iterator<String> keys = each.keys();
							if (String.valueOf(keys.next()).equals(key)) {
								// 已经有了此项，则直接覆盖即可
								keyAbsent = false;
								JSONObject jsonObject = new JSONObject();
								jsonObject.put(key, value);
								// put到JSONArray中
								totalList.add(jsonObject);
							} else {
								totalList.add(each);
							}

							// Example: [{"a":1},{"b":2}] with write c=3 keeps both entries and
							// appends {"c":3} at i=1; writing a=9 instead replaces the first entry
							// in place and keeps the order.
							if (keyAbsent && i == total.length() - 1) {
								// 一直没有该项，则保存进入
								JSONObject jsonObject = new JSONObject();
								jsonObject.put(key, value);
								// put到JSONArray中
								totalList.add(jsonObject);
							}
						}
						// An empty array "[]" skips the loop above, so the pair is added here
						// instead.
						if (total.length() == 0) {
							// 空数组，直接保存该项
							JSONObject jsonObject = new JSONObject();
							jsonObject.put(key, value);
							totalList.add(jsonObject);
						}
						JSONArray jsonArray = new JSONArray(totalList);
						// The rebuilt list, in the same order as the file, is handed back to
						// FileOperation as the new content.
						FileOperation.writeSDFile(context, jsonArray.toString(), false);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 数据类型判断
	 * @param obj
	 * @return 数据类型标识
	 */
	private static int checkMyType(Object obj) {
		// Checked in this order; null matches none of the instanceof tests and yields TYPE_OTHER.
		if (obj instanceof Integer) {
			return TYPE_INT;
		} else if (obj instanceof String) {
			return TYPE_STR;
		} else if (obj instanceof Long) {
			return TYPE_LONG;
		} else if (obj instanceof Boolean) {
			return TYPE_BOOL;
		} else if (obj instanceof Float) {
			return TYPE_FLOAT;
		}
		return TYPE_OTHER;
	}

	/**
	 * 移除存储数据操作
	 * 
	 * @param context
	 * @param key
	 */
	public synchronized static void remove(Context context, String key) {
		// Rewrites the file without every object whose first key equals key, so duplicates all go;
		// the file is rewritten even when nothing matched, and empty or unparsable content leaves
		// it unchanged.
		try {
			MsgLogger.e(TAG,"MyShareStore---  remove--" + key);
			// 读取SDCard中的内容
			String content = FileOperation.readByBuffered(context);
			// 字符串不为空，不等于null
			if (content != null && content.length() > 0) {
				if ("".equals(content)) {
					// SDCard无数据
					return;
				} else {
					// 读到的内容不为空，进行数据操作
					JSONArray total = new JSONArray(content);
					if (total != null && total.length() > 0) {
						List<JSONObject> totalList = new ArrayList<JSONObject>();
						for (int i = 0; i < total.length(); i++) {
							JSONObject each = total.getJSONObject(i);
							// 保留其他项
							if (!String.valueOf(each.keys().next()).equals(
									key)) {
								totalList.add(each);
							}
						}
						JSONArray jsonArray = new JSONArray(totalList);
						FileOperation.writeSDFile(context, jsonArray.toString(), false);
					}
				}
			}
		} catch (JSONException e) {
			MsgLogger.e(TAG,"",e);
		}
	}
}

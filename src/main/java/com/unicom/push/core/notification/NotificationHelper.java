package com.unicom.push.core.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.FileOperation;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.WoTuiUUID;
import com.unicom.push.core.helper.MessageStorageHelper;
import com.unicom.push.core.utils.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a message's push content and the app's resources for WoNotification, and keeps the
 * records RecordThread failed to upload.
 */
public class NotificationHelper {

	private static final String TAG = NotificationHelper.class.getName();

	/** what a record tells of; each type keeps its own file */
	public enum RecordType {
		CLICK
	}

	/** the pushInfo JSON text of a message */
	public static String getPushInfo(JSONObject message) {
		return MessageStorageHelper.getPushInfo(message);
	}

	/** the "ext" object of a pushInfo JSON text; empty, never null, when absent */
	public static Map<String, String> getExtMap(String pushInfo) {
		if (!TextUtils.isEmpty(pushInfo)) {
			try {
				JSONObject ext = new JSONObject(pushInfo).optJSONObject("ext");
				if (ext != null) {
					return Constant.convertJSONObject2Map(ext);
				}
			} catch (JSONException e) {
				MsgLogger.e(TAG, "bad pushInfo", e);
			}
		}
		return new HashMap<String, String>();
	}

	public static String getValue(String pushInfo, String key) {
		return WoNotification.getValueFromJson(pushInfo, key);
	}

	/** a resource of the app's package by name and type ("drawable", "layout", "id"...), 0 when absent */
	public static int getIdByName(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static Bitmap getBitmapByName(Context context, String name) {
		return BitmapFactory.decodeResource(context.getResources(), getIdByName(context, name, "drawable"));
	}

	/** lower-case hex MD5 of the text */
	public static String MD5(String text) {
		return WoTuiUUID.MD5(text);
	}

	/** the file of one record type, beside the logs on external storage */
	private static File getRecordFile(RecordType recordType) {
		return new File(FileOperation.getStoreDir(), recordType.name().toLowerCase() + "_record.txt");
	}

	/** keeps an event that failed to upload: one line appended to its type's file */
	public static synchronized void writeRecord(String event, RecordType recordType) {
		File file = getRecordFile(recordType);
		if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
			MsgLogger.e(TAG, "cannot create " + file.getParent());
			return;
		}
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(event + "\n");
		} catch (IOException e) {
			MsgLogger.e(TAG, "write record failed", e);
		}
	}

	public static synchronized void removeRecordFile(RecordType recordType) {
		File file = getRecordFile(recordType);
		if (file.exists() && !file.delete()) {
			MsgLogger.e(TAG, "cannot remove " + file);
		}
	}
}

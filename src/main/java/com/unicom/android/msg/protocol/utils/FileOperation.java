package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.unicom.push.core.handler.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The store file that MyShareStore keeps as a JSON array. It lies on external storage beside the
 * logs, so every app carrying the push service reads and writes the same file.
 */
public class FileOperation {

	private static final String TAG = FileOperation.class.getName();
	private static final String STORE_FILE_NAME = "msg_share_store.dat";

	public static File getStoreDir() {
		return new File(Environment.getExternalStorageDirectory(), MsgLogger.sRootDir);
	}

	public static File getStoreFile() {
		return new File(getStoreDir(), STORE_FILE_NAME);
	}

	/**
	 * The whole text of the store file, "" when it is absent or unreadable.
	 */
	public static synchronized String readByBuffered(Context context) {
		File file = getStoreFile();
		return file.exists() ? FileUtils.readFile(file.getPath()) : "";
	}

	public static synchronized void writeSDFile(Context context, String content, boolean append) {
		File dir = getStoreDir();
		if (!dir.exists() && !dir.mkdirs()) {
			MsgLogger.e(TAG, "cannot create " + dir);
			return;
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getStoreFile(), append), "UTF-8")) {
			writer.write(content);
		} catch (IOException e) {
			MsgLogger.e(TAG, "write store file failed", e);
		}
	}

	/**
	 * Bytes free on external storage, -1 when it is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes();
	}
}

package com.unicom.android.msg.protocol.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Prepares the folder and the file of the store that FileOperation reads and writes.
 */
public class PreferenceFile {

	private static final String TAG = PreferenceFile.class.getName();

	public static void init(Context context) {
		File dir = FileOperation.getStoreDir();
		if (!dir.exists() && !dir.mkdirs()) {
			MsgLogger.e(TAG, "cannot create " + dir);
			return;
		}
		try {
			FileOperation.getStoreFile().createNewFile();
		} catch (IOException e) {
			MsgLogger.e(TAG, "cannot create the store file", e);
		}
	}
}

package com.unicom.push.core.handler;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Plain UTF-8 text files for the crash logs.
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getName();

	/**
	 * Writes text to path, replacing what was there; the folder must exist.
	 */
	public static void writeFile(String path, String text) {
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			writer.write(text);
		} catch (IOException e) {
			MsgLogger.e(TAG, "write file failed: " + path, e);
		}
	}

	/**
	 * The whole text of the file, "" when it is absent or unreadable.
	 */
	public static String readFile(String path) {
		StringBuilder content = new StringBuilder();
		try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
			char[] buf = new char[1024];
			int num;
			while ((num = reader.read(buf)) != -1) {
				content.append(buf, 0, num);
			}
		} catch (IOException e) {
			MsgLogger.e(TAG, "read file failed: " + path, e);
			return "";
		}
		return content.toString();
	}

	public static void removeFile(File file) {
		if (file != null && file.exists() && !file.delete()) {
			MsgLogger.e(TAG, "cannot delete " + file);
		}
	}
}

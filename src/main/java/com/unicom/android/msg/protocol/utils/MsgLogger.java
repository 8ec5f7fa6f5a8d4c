/*
 * Routes log messages to logcat by level and, when TO_FILE is set, to a shared in-memory text
 * buffer that is appended to a per-day file under external storage. Each e/i/d/w call first
 * buffers a pipe-separated line that names the calling class, method and line, then writes to
 * logcat if that level's flag is on. A background thread drains the buffer once it reaches
 * LOG_MAX_BUFFER characters, and clear() forces a final drain. setLogState switches all four level
 * flags together and decides TO_FILE.
 */
package com.unicom.android.msg.protocol.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgLogger {
	public static boolean LOG_ON_W = false;//W
	public static boolean LOG_ON_I = false;//I
	public static boolean LOG_ON_D = false;//D
	public static boolean LOG_ON_E = false;//E
	public static boolean TO_FILE = false;

	public final static String FORMAT_DATE = "yyyy-MM-dd";
	public final static String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Flush threshold in characters: with 2040 buffered, adding a 30-character line gives 2070,
	 * which is at least 2048 and starts a writer thread.
	 */
	private static int LOG_MAX_BUFFER = 2048;
	/**
	 * Shared by all logging threads and drained only by writeLog2File.
	 */
	private static StringBuffer LOG_BUFFER = new StringBuffer();

	public static Context context = null;
	public static String sRootDir = "unicom";

	public static void e(String TAG, String MSG) {
		if (TO_FILE)
			log2Buffer("E", TAG, MSG);

		if (LOG_ON_E) {
			Log.e(TAG, MSG);
		}
	}
	/**
	 * The file line records only the throwable's message, while logcat gets MSG together with the
	 * stack trace.
	 */
	public static void e(String TAG, String MSG, Throwable tr) {
		if (TO_FILE)
			log2Buffer("E", TAG, tr.getMessage());

		if (LOG_ON_E) {
			Log.e(TAG, MSG, tr);
		}
	}
	public static void recordErrorCode(String TAG, byte errorCode) {
		// Error codes are kept only while the clock is at or before ErrorCodeLoger's cutoff time;
		// after that the call does nothing, not even logging.
		if (System.currentTimeMillis() <= ErrorCodeLoger.exception_code_catch_awailable_time) {
			errorCode2Buffer(errorCode);
			e(TAG, "exception code = "+String.valueOf(errorCode));
		}
	}
	public static void i(String TAG, String MSG) {

		if (TO_FILE)
			log2Buffer("I", TAG, MSG);

		if (LOG_ON_I) {
			Log.i(TAG, MSG);
		}
	}
	public static void d(String TAG, String MSG) {
		if (TO_FILE)
			log2Buffer("D", TAG, MSG);

		if (LOG_ON_D) {
			Log.d(TAG, MSG);
		}
	}

	public static void w(String TAG, String MSG) {

		if (TO_FILE)
			log2Buffer("W", TAG, MSG);

		if (LOG_ON_W) {
			Log.w(TAG, MSG);
		}
	}

	private static void log2Buffer(String logType, String TAG, String MSG) {
		StringBuffer headStr = new StringBuffer();
		// Frame 0 is this method, frame 1 the e/i/d/w wrapper and frame 2 the code that called the
		// wrapper, which is the location stamped on the line; a trace shorter than three frames
		// drops the message.
		final StackTraceElement[] gStackTrace = new Throwable().getStackTrace();

		if (gStackTrace == null || gStackTrace.length < 3)
			return;

		// Resulting layout: level|pid|yyyy-MM-dd HH:mm:ss|class|method|line, then |message and a
		// newline.
		headStr.append(logType).append("|").append(android.os.Process.myPid())
				.append("|").append(dateToString(new Date(),FORMAT_DATETIME)).append("|")
				.append(gStackTrace[2].getClassName()).append("|")
				.append(gStackTrace[2].getMethodName()).append("|")
				.append(gStackTrace[2].getLineNumber());

		LOG_BUFFER.append(headStr.toString()).append("|").append(MSG).append("\n");

		// Every append that leaves the buffer over the threshold starts its own thread;
		// writeLog2File rechecks the length under the class lock, so threads that arrive after the
		// buffer was drained write nothing.
		if (LOG_BUFFER.length() >= LOG_MAX_BUFFER) {
			new Thread() {
				public void run() {
					writeLog2File(false);
				};
			}.start();
		}
	}

	private synchronized static void errorCode2Buffer(byte errorCode) {
		ErrorCodeLoger.getInstance().errorCode2Buffer(errorCode);
	}

	private synchronized static void writeLog2File(boolean isForce) {
		// Writes only when forced, or when still over the threshold, and only if external storage
		// is mounted; otherwise the text stays buffered. The file name is today's date plus
		// msg.log, so all flushes on one day append to one file.
		if ((isForce || LOG_BUFFER.length() >= LOG_MAX_BUFFER) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			String msgType = "msg";
			String fileDate = "";
			String fileType = "";
			fileDate = dateToString(new Date(), FORMAT_DATE);
			fileType = msgType;

			String fileName = fileDate + fileType + ".log";
			writeLog2File(fileName, LOG_BUFFER,true);
		}
	}

	/**
	 * The parameter shadows the static field, but callers pass that same buffer. If the logs
	 * directory cannot be created, the method returns before touching the buffer, so the text
	 * waits for a later flush.
	 */
	private static void writeLog2File(String fileName, StringBuffer LOG_BUFFER, boolean append) {
		File sdcardDir = Environment.getExternalStorageDirectory();
		File sdCardPath = new File(sdcardDir, sRootDir);
		File fileDir = new File(sdCardPath, "logs");
		File logFile = new File(fileDir, fileName);
		FileWriter fw = null;

		if (!fileDir.exists()) {
			if (!fileDir.mkdirs()) {
				return;
			}
		}
		// The copied text is removed before the file is opened, so text that fails to be written
		// is dropped; text logged meanwhile stays for the next flush.
		String contentTmp = LOG_BUFFER.toString();
		LOG_BUFFER.delete(0, contentTmp.length());
		try {
			if (!logFile.exists()) {
				if (!logFile.createNewFile()) {
					return;
				}
			}

			fw = new FileWriter(logFile, append);
			fw.write(contentTmp);
			fw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 设置日志记录状态
	 * 
	 * @param state 是否开启日志
	 */
	public static void setLogState(boolean state) {
		// 统一开启或关闭各级别日志记录
		LOG_ON_E = state;
		LOG_ON_I = state;
		LOG_ON_D = state;
		LOG_ON_W = state;
		File sdcardDir = Environment.getExternalStorageDirectory();
		File sdCardPath = new File(sdcardDir, sRootDir);
		// File logging stays off only when logging is being disabled and the root directory is
		// missing; setLogState(false) with that directory present silences logcat but keeps
		// writing to the file.
		if (!state && !sdCardPath.exists()) {
			TO_FILE = false;
		} else {
			TO_FILE = true;
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String dateToString(Date source, final String format) {
		// A null date gives null, and a formatting exception is swallowed, so the result is also
		// null.
		if (source == null)
			return null;

		String str = null;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// 防止转换异常，转换异常后为null
		try {
			str = sdf.format(source);
		} catch (Exception e) {
		}
		return str;
	}

	public static void clear() {
		// Returns at once; the forced flush and the release of context run later on the new
		// thread.
		new Thread() {
			public void run() {
				writeLog2File(true);
				context = null;// 释放静态变量
			};
		}.start();

	}

	// seconds elapsed since the given time
	public static float countTime(long smsCreateTime){
		long smsSendTime = System.currentTimeMillis();
		// Milliseconds divided by 1000: a creation time 1500 ms ago gives 1.5.
		float cost = ((float)(smsSendTime - smsCreateTime))/1000;
		return cost;
	}

}

/*
 * Turns uncaught errors into JSON files in the app's private crashLog directory, and later posts
 * each file over HTTP. saveCrashLog renders the Throwable's stack trace, wraps it with app and
 * device fields in generateLog, and writes one timestamp-named file per crash. uploadCrashMsg
 * lists the directory and starts one UploadCrashTask thread per file. A file is deleted only after
 * a 200 response, so failed uploads stay on disk and are retried on the next call.
 */
package com.unicom.push.core.handler;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.WoTuiUUID;
import com.unicom.push.core.DataFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandlerHelper {
	
	private static final String TAG = CrashHandlerHelper.class.getName();

	
	public static void initCrashHandler(Context context, boolean isOpen) {
		// CrashHandler is installed only when isOpen is true and the context is not null.
		if (isOpen && context != null) {
			MsgLogger.i(TAG, "init CrashHandler");
			CrashHandler.initCrashHandler(context);
		} else {
			MsgLogger.i(TAG, "unexpectes null context when init CrashHandler");
		}
	}

	public static void saveCrashLog(Context context, Throwable e) {
		
		String errorStackTrace = getDetailError(e);
		MsgLogger.d(TAG, "crash info:" + errorStackTrace);

		// getDetailError returns "" for a null Throwable, so nothing is written in that case.
		if (!TextUtils.isEmpty(errorStackTrace) && context != null) {
			JSONObject jsonObject = generateLog(context, errorStackTrace);
			// generateLog never returns null; after a JSONException it returns the fields put so
			// far.
			if (jsonObject != null) {
				writeIntoFile(context, jsonObject.toString());
			}
		}
	}

	public static void uploadCrashMsg(Context context) {
		if (context != null) {
			File[] files = getCrashLogFiles(context);
			if (files != null && files.length > 0) {
				for (File file : files) {
					// One thread per file, with no limit, so many stored logs upload at the same
					// time.
					new UploadCrashTask(context, file).start();
				}
			}
		}
	}

	public static JSONObject generateLog(Context context, String error) {
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("ct", System.currentTimeMillis());//crash time
			jsonObject.put("uid", WoTuiUUID.getInstance(context).getUUID());//uid
			jsonObject.put("ak", DataFactory.getCurrentAppKey(context));//appkey
			jsonObject.put("av", MsgDeviceInfo.getAppVersionName(context));//app version
			jsonObject.put("db", MsgDeviceInfo.getBrand()); //device brand
			jsonObject.put("dm", MsgDeviceInfo.getModel()); //device model
			jsonObject.put("os", Build.VERSION.RELEASE);//android os version
			jsonObject.put("em", error);//android exception stacktrace
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public static void writeIntoFile(Context context, String log) {

		if (context != null && !TextUtils.isEmpty(log)) {
			
			StringBuilder filePath = new StringBuilder();
			filePath.append(getFileDirPath(context));
			filePath.append(File.separator);
			// The path has the form crashLog/crash_log_<millis>.json, so two crashes in the same
			// millisecond map to the same file.
			filePath.append(getFileName());
			
			MsgLogger.d(TAG, "application crash info:" + filePath.toString());
			FileUtils.writeFile(filePath.toString(), log);
		}
	}

	public static String getFileDirPath(Context context) {

		String dirName = null;
		if (context != null) {
			dirName = context.getFilesDir() + File.separator + "crashLog";
			File dir = new File(dirName);
			if (!dir.exists() || !dir.isDirectory()) {
				// mkdir creates only the last directory level, which works because getFilesDir
				// already exists; its result is ignored.
				dir.mkdir();
			}
		}

		return dirName;
	}

	public static String getFileName() {
		return "crash_log_" + System.currentTimeMillis() + ".json";
	}

	public static String getDetailError(Throwable e) {

		String errorStackTrace = "";
		if (e != null) {
			StringWriter sw = new StringWriter();
			// The stack trace includes any causes, as printStackTrace prints them.
			e.printStackTrace(new PrintWriter(sw, true));
			errorStackTrace = sw.toString();
		}

		return errorStackTrace;
	}

	public static File[] getCrashLogFiles(Context context) {
		File dir = null;
		if (context != null) {
			dir = new File(getFileDirPath(context));
			if (dir.exists() && dir.isDirectory()) {
				// listFiles can still return null on an I/O error, and callers check for that.
				return dir.listFiles();
			}
		}

		return null;
	}

	private static class UploadCrashTask extends Thread {

		private static final String URL_TEST = "http://www.baidu.com";
		
		private static final int SATUS_SUCESS = 200;

		private final Context mContext;
		private final File file;

		public UploadCrashTask(Context context, File file) {
			this.mContext = context;
			this.file = file;
		}

		@Override
		public void run() {
			// The thread was built without a Runnable, so Thread.run does nothing here.
			super.run();

			if (mContext != null && file != null) {

				String errorMsg = FileUtils.readFile(file.getAbsolutePath());

				// The request body is a single form field, errorLog=, followed by the URL-encoded
				// file content.
				StringBuilder params = new StringBuilder("errorLog=");
				try {
					URL requestUrl = new URL(URL_TEST);

					HttpURLConnection conn = (HttpURLConnection) requestUrl
							.openConnection();
					// Both the connect and read timeouts are 10 seconds.
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Content-type",
							"application/x-www-form-urlencoded");
					conn.connect();

					OutputStream output = conn.getOutputStream();
					DataOutputStream dataOutput = new DataOutputStream(output);

					params.append(URLEncoder.encode(errorMsg, "UTF-8"));
					// The body is sent as UTF-8 bytes, to match the form content type.
					dataOutput.write(params.toString().getBytes("UTF-8"));
					dataOutput.flush();
					dataOutput.close();

					// A non-200 status or an IOException leaves the file in place for a later
					// upload.
					if (conn.getResponseCode() == SATUS_SUCESS) {

						FileUtils.removeFile(file);

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	}

}

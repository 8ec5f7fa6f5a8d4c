/*
 * Carries out the actions tied to a push message. Each static method takes the message JSON and
 * reads fields through NotificationHelper, then starts an activity, opens a URL, wakes the
 * keep-alive process or posts a notification. When a notification has an icon URL, a background
 * AsyncTask fetches the image. The WoNotification is then shown from onPostExecute, with the
 * bitmap or null. Without an icon URL it is shown at once. Messages whose ext map has type "1"
 * pass isCustomerMsg and are never shown.
 */
package com.unicom.push.core.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class NotificationIntent {

	private static final String TAG = NotificationIntent.class.getName();
	/**
	 * Key in the message's ext map that holds the click target: a class name for openActivity, a
	 * URL for openUrl.
	 */
	private static final String CLICK_URL = "clickUrl";
	private static final String PUSH_TYPE = "type";
	/**
	 * A "type" value equal to this makes isCustomerMsg return true, and showNotificaion then posts
	 * nothing.
	 */
	private static final String PUSH_TYPE_MESSAGE = "1";

	/**
	 * download action, only logs the call
	 * 
	 * @param context
	 * @param message
	 */
	public static void downLoad(Context context, JSONObject message) {
		MsgLogger.i(TAG, "ionvoke downLoad() method");
	}

	/**
	 * called Activity
	 * 
	 * @param context
	 * @param message
	 */
	public static void openActivity(Context context, JSONObject message) {
		MsgLogger.i(TAG, "invoke openActivity() method");
		String activityAdress = null;
		Map<String,String> extMap = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
		activityAdress = extMap.get(CLICK_URL);
		// A missing or empty clickUrl starts nothing. setClassName pairs the name with this
		// context's own package, so only a class of this app is addressed.
		if (!TextUtils.isEmpty(activityAdress)) {
			Intent intent = new Intent();
			intent.setClassName(context, activityAdress);
    		// NEW_TASK is required by Android when starting an activity from a context that is not
    		// an Activity, such as a service or receiver.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
	}

	/**
	 * call default Activity
	 * 
	 * @param context
	 * @param message
	 */
	public static void openApp(Context context, JSONObject message) {
		MsgLogger.i(TAG, "invoke openApp() method");
		String packageName = context.getPackageName();
		// Asks the package manager for this app's own launcher intent, so the app opens at its
		// default start screen.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(
				packageName);
		context.startActivity(intent);
	}

	/**
	 * turn to specified page
	 * 
	 * @param context
	 * @param message
	 */
	public static void openUrl(Context context, JSONObject message) {
		MsgLogger.i(TAG, "invoke openUrl() method");
		Map<String,String> extMap = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
		String url = extMap.get(CLICK_URL);
		MsgLogger.d(TAG, "url : " + url);
		if(!TextUtils.isEmpty(url)){
			// VIEW plus BROWSABLE, with component and selector cleared, leaves resolution to
			// whatever app handles the URI, e.g. an http URL goes to a browser.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
		
	}

	/**
	 * show in notification bar
	 * 
	 * @param context
	 * @param message
	 */
	public static void showNotificaion(Context context, JSONObject message) {
		MsgLogger.i(TAG, "invoke showNotificaion() method");
		// Customer messages (type "1") stop here and nothing is shown.
		if(!isCustomerMsg(message)){
			WoNotification notification = new WoNotification(context,
					message);
			String iconUrl = NotificationHelper.getValue(NotificationHelper.getPushInfo(message), "iconUrl");
			if (!TextUtils.isEmpty(iconUrl)) {
				MsgLogger.d(TAG, "iconUrl is not empty");
				// Display is deferred to onPostExecute on the main thread. If the download fails,
				// the bitmap is null and setLargeIcon falls back to the message's icon name or the
				// app icon.
				new DownloadImageTask(notification).execute(iconUrl);
			} else {
				MsgLogger.d(TAG, "iconUrl is empty");
				notification.showNotification();
			}
		}
		
	}

	/**
	 * ping and awake
	 * 
	 * @param context
	 */
	public static void awakeProcess(Context context) {
		MsgLogger.i(TAG, "invoke awakeProcess() method");
		// A null context does nothing.
		if (context != null) {
			KeepAlive.getInstance(context).awakeProcess();
		}
	}
	
	/**
	 * One task per notification, holding the WoNotification that is shown once the image download
	 * ends.
	 */
	private static class DownloadImageTask extends
	AsyncTask<String, Void, Bitmap> {
		
		private final WoNotification woNotification;
		
		public DownloadImageTask(WoNotification notification) {
			this.woNotification = notification;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first parameter is used.
			String imgUrl = params[0];
			URL url;
			InputStream in = null;
			Bitmap bitmap = null;
			try {
				url = new URL(imgUrl);
				try {
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Connect and read each wait at most 30 seconds before an IOException ends the
					// attempt.
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);

					in = conn.getInputStream();
					// decodeStream yields null for data that is not a decodable image. An
					// IOException or a malformed URL also leaves the bitmap null, so onPostExecute
					// always runs, possibly with null.
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
					MsgLogger.d(TAG, "doInBackground IOException");
				}finally{
					// The stream is closed in finally whether decoding succeeded or threw.
					try {
						if(null != in){
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			try {
				// Runs on the main thread: it attaches the bitmap, then builds and posts. Any
				// exception is only printed, so a failed build does not escape the callback.
				woNotification.setBitmap(result).showNotification();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gives true only for a non-null message whose ext map "type" is exactly "1"; a type of "2" or
	 * a missing type gives false.
	 */
	public static boolean isCustomerMsg(JSONObject message ){
		if(null !=message){
			Map<String,String> extMap = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
			String type = extMap.get(PUSH_TYPE);
			if(PUSH_TYPE_MESSAGE.equals(type)){
				return true;
			}
		}
		return false;
	}
}

/*
 * Builds and posts one system notification for a push message. showNotification calls
 * initNotification, which fills a Notification.Builder from the message's push info and ext map:
 * icons, texts, big-text style, click and delete intents and prompt defaults. The result is posted
 * under an id derived from the current time. A bitmap passed to setBitmap before showNotification
 * becomes the large icon, and for showStyle "1" the only image of a custom layout. Tapping
 * broadcasts PUSH_MESSAGE with a notification_type chosen from clickType; dismissing broadcasts
 * FEEDBACK with type 3.
 */
package com.unicom.push.core.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WoNotification {

	private final Context context;
	private Notification.Builder builder;

	private NotificationManager manager;

	private Notification notification;

	private final JSONObject message;

	private static final String EXTRA_TYPE = "extra_type";
	private static final String EXTRA_MAP_CHECKED = "checked";
	private static final String EXTRA_MESSAGE_INFO = "message_info";
	private static final String TAG = WoNotification.class.getName();
	private static final String MAP_KEY_PROMPT = "prompt";
	private static final String SOUND_RES = "res";
	public static final String CLICK_TYPE = "clickType";
	private static final String MAP_KEY_NOTICEICON = "noticeIcon";
	private static final String JSON_KEY_LIGHTS = "lights";
	private static final String JSON_KEY_VIBRATE = "vibrate";
	private static final String JSON_KEY_SOUND = "sound";
	private static final String JSON_KEY_LARGEICON = "largeIcon";
	private static final String JSON_KEY_SMALLICON = "smallIcon";
	/**
	 * Optional downloaded image. It must be set before showNotification, since setLargeIcon and
	 * showOnlyImagStyle read it while the notification is built.
	 */
	private Bitmap bitMap;
	/** 消息的删除行为的广播过滤器 * */
	private static final String ACTION_ON_FEEDBACK = "com.unicom.android.pushservice.action.FEEDBACK";
	/**
	 * 删除消息
	 * */
	private static final int VALUE_DELETED = 3;

	public WoNotification(Context context, JSONObject message) {
		this.context = context;
		this.message = message;
	}

	public void showNotification() {
		MsgLogger.d(TAG, "showNotification()");
		// A null context shows nothing.
		if (context != null) {
			initNotification();
			if (notification != null) {
				manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The id is the current time in milliseconds truncated to int, so each call posts
				// a separate notification rather than replacing the last one.
				manager.notify((int) System.currentTimeMillis(), notification);
			}
		}
	}

	private void initNotification() {
		MsgLogger.d(TAG, "init Notification , the message is: " + message.toString());
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new Notification.Builder(context);
		
		Map<String, String> extMap = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
		// An empty ext map leaves notification null, and showNotification then posts nothing.
		if (!extMap.isEmpty() && extMap != null) {
			// Every builder setter must run before getNotification builds the object.
			// showOnlyImagStyle comes after it because it edits the built notification's
			// contentView.
			setIcon(extMap);
			setTicker();
			setTitle();
			setDesc();
			setStyle();
			setWhen();
			setAutoCancel();
			setContentIntent();
			setDeleteIntent();
			setPromptModel(extMap);
			notification = builder.getNotification();
			String styleName = extMap.get("showStyle");
			// With showStyle "1", a missing layout, view id or bitmap sets notification to null,
			// so nothing is posted at all.
			if( "1".equals(styleName)){
				showOnlyImagStyle();
			}
		}
	}
	
	private void showOnlyImagStyle() {
		int viewId = 0;
		// getIdByName looks a resource up by name and type; a result of 0 is treated as not found.
		int layoutId = NotificationHelper.getIdByName(context, "wotui_custom_style", "layout");
		viewId = NotificationHelper.getIdByName(context, "wotui_notification_style1", "id");
		if (layoutId == 0 || viewId == 0 || null == notification || null == bitMap ) {
			MsgLogger.e(TAG,
					"cannot find wotui_custom_style or wotui_notification_style1 res,or notification is null");
			notification = null;
		} else {
			RemoteViews view = new RemoteViews(getPackageName(), layoutId);
			view.setImageViewBitmap(viewId, bitMap);
			view.setViewVisibility(viewId, View.VISIBLE);
			// The image-only view replaces the standard content, so title and text are not shown
			// in it.
			notification.contentView = view;
		}
	}

	private PendingIntent getPendingIntent() {
		MsgLogger.d("TAG", "getPendingIntent()");
		PendingIntent pi = null;
		// Stays -1 when clickType is absent, which falls to default and adds no notification_type
		// extra.
		int clickType = -1;
		Intent intent = new Intent(
				"com.unicom.android.pushservice.action.PUSH_MESSAGE");
		if (message != null) {
			int messageId = getMessageId();
			Map<String, String> extMap = NotificationHelper.getExtMap(NotificationHelper.getPushInfo(message));
			if (!TextUtils.isEmpty(extMap.get(CLICK_TYPE))) {
				clickType = Integer.parseInt(extMap.get(CLICK_TYPE));
			}
			MsgLogger.d(TAG, "click type : " + clickType);
			// notification_type is clickType plus 17 for clickType 0 to 4, e.g. 2 gives 19; any
			// other value adds no extra.
			switch (clickType) {
			case 0:
				intent.putExtra("notification_type", 17);// 打开应用自身
				break;
			case 1:
				intent.putExtra("notification_type", 18);// 打开指定activity
				break;
			case 2:
				intent.putExtra("notification_type", 19);// 打开指定Url
				break;
			case 3:
				intent.putExtra("notification_type", 20);// 下载应用
				break;
			case 4:
				intent.putExtra("notification_type", 21);// 保活
				break;
			default:
				break;
			}
			intent.putExtra("notification_body", message.toString());
			// The request code is message_id and FLAG_UPDATE_CURRENT is set. Two messages with the
			// same id therefore share one PendingIntent, and the later one's extras replace the
			// earlier's. A missing id reads as 0, so all such messages share.
			pi = PendingIntent.getBroadcast(context, messageId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pi;
	}

	// 获得删除消息的action
	private PendingIntent getDeletePendingIntent() {
		// Keyed by message_id like the click intent; the different action keeps the two
		// PendingIntents from overwriting each other.
		int messageId = getMessageId();
		Intent intent = new Intent(ACTION_ON_FEEDBACK);
		intent.putExtra(EXTRA_TYPE, VALUE_DELETED);
		intent.putExtra(EXTRA_MESSAGE_INFO, message.toString());
		return PendingIntent.getBroadcast(context, messageId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * 设置铃声灯光
	 *
	 * @param map
	 */
	private void setPromptModel(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return;
		}
		String prompt = map.get(MAP_KEY_PROMPT);
		if (!TextUtils.isEmpty(prompt)) {
			try {
				int defaults = 0;
				JSONObject promptJson = new JSONObject(prompt);
				// getString throws if lights, vibrate or sound is missing. The JSONException is
				// caught, and then no defaults and no sound are set.
				String blinkings = promptJson.getString(JSON_KEY_LIGHTS);
				String vibrate = promptJson.getString(JSON_KEY_VIBRATE);
				String soundJson = promptJson.getString(JSON_KEY_SOUND);
				if (!TextUtils.isEmpty(blinkings)) {
					// Each entry is parsed again as JSON and its integer "checked" field decides
					// the flag.
					JSONObject blinkingJson = new JSONObject(blinkings);
					JSONObject vibrateJson = new JSONObject(vibrate);
					JSONObject soundsJson = new JSONObject(soundJson);
					// Each checked value of 1 adds its bit; e.g. lights 1, vibrate 1, sound 0
					// gives DEFAULT_LIGHTS | DEFAULT_VIBRATE.
					if (blinkingJson.getInt(EXTRA_MAP_CHECKED) == 1) {
						defaults |= Notification.DEFAULT_LIGHTS;
					}
					if (vibrateJson.getInt(EXTRA_MAP_CHECKED) == 1) {
						defaults |= Notification.DEFAULT_VIBRATE;
					}
					if (soundsJson.getInt(EXTRA_MAP_CHECKED) == 1) {
						String res = soundsJson.optString(SOUND_RES);
						// A named raw resource is played through an android.resource URI built
						// from its resource id; an empty name uses the system default sound bit
						// instead.
						if (!TextUtils.isEmpty(res)) {
							int soundId = NotificationHelper.getIdByName(context, res, "raw");
							Uri soundUri = Uri.parse("android.resource://"
									+ getPackageName() + "/" + soundId);
							builder.setSound(soundUri);
						} else {
							defaults |= Notification.DEFAULT_SOUND;
						}
					}
					// Defaults are applied only when the lights entry is non-empty.
					builder.setDefaults(defaults);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setIcon(Map<String, String> map) {
		JSONObject noticeIcon;
		try {
			// a message without noticeIcon gets the default icons; one whose noticeIcon isn't JSON
			// the default small icon
			String icons = map.get(MAP_KEY_NOTICEICON);
			noticeIcon = new JSONObject(TextUtils.isEmpty(icons) ? "{}" : icons);
			setSmallIcon(noticeIcon.optString(JSON_KEY_SMALLICON));
			setLargeIcon(noticeIcon.optString(JSON_KEY_LARGEICON));
		} catch (JSONException e) {
			MsgLogger.e(TAG, "JSONException ,when create iconjson object");
			setSmallIcon(null);
		}

	}

	private void setSmallIcon(String smallIcon) {
		if (!TextUtils.isEmpty(smallIcon)) {
			// The resolved id goes to the builder unchecked.
			int id = NotificationHelper.getIdByName(context, smallIcon, "drawable");
			builder.setSmallIcon(id);
		} else {
			builder.setSmallIcon(getAppIcon());
		}
	}

	private void setLargeIcon(String largeIcon) {
		// Order of preference: downloaded bitmap, then the drawable named in noticeIcon, then the
		// app icon decoded from resources.
		if (null != bitMap) {
			builder.setLargeIcon(bitMap);
		} else if (!TextUtils.isEmpty(largeIcon)) {
			builder.setLargeIcon(NotificationHelper.getBitmapByName(context, largeIcon));
		} else {
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(), getAppIcon()));
		}
	}

	private void setStyle() {
		int sdkInt = Build.VERSION.SDK_INT;
		// BigTextStyle needs API 16 (JELLY_BEAN); older devices keep only the single-line content
		// text.
		if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.BigTextStyle style = new Notification.BigTextStyle();
			builder.setStyle(style.bigText(getDesc()).setBigContentTitle(
					getTitle()));
		}
	}

	/**
	 * Returns the string at key, or null when content is empty, not JSON, or lacks the key.
	 */
	public static String getValueFromJson(String content, String key) {
		JSONObject json = null;
		if (!TextUtils.isEmpty(content)) {
			try {
				json = new JSONObject(content);
				return json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String getTitle() {
		String title = null;
		if (message != null) {
			title = NotificationHelper.getValue(NotificationHelper.getPushInfo(message), "title");
		}
		return title;
	}

	private String getDesc() {
		return NotificationHelper.getValue(NotificationHelper.getPushInfo(message), "desc");
	}

	private String getPackageName(){
		return context.getApplicationInfo().packageName;
	}

	private int getMessageId() {
		// optInt gives 0 when message_id is missing or not numeric.
		return message.optInt("message_id");
	}
	
	/**
	 * Returns this so the download callback can chain setBitmap(...).showNotification().
	 */
	public WoNotification setBitmap(Bitmap bitMap) {
		this.bitMap = bitMap;
		return this;
	}

	private void setTicker() {
		builder.setTicker(getDesc());
	}

	private void setTitle() {
		builder.setContentTitle(getTitle());
	}

	private void setDesc() {
		builder.setContentText(getDesc());
	}

	private void setWhen() {
		builder.setWhen(System.currentTimeMillis());
	}

	private void setAutoCancel() {
		// The notification is removed once the user taps it.
		builder.setAutoCancel(true);
	}

	private void setContentIntent() {
		builder.setContentIntent(getPendingIntent());
	}

	private void setDeleteIntent() {
		builder.setDeleteIntent(getDeletePendingIntent());
	}

	private int getAppIcon() {
		// Returns 0 when the context is null.
		int appIcon = 0;
		if (context != null) {
			ApplicationInfo info = context.getApplicationInfo();
			appIcon = info.icon;
		}
		return appIcon;
	}
}

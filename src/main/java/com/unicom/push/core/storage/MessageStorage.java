/*
 * Decides, under a class-wide lock, when each push message is shown, rescheduled or marked
 * expired, and keeps its undisplayed, displayed and expired records in step through
 * MessageStorageHelper. A new message enters through addMessage, which files it in the undisplayed
 * record and writes its content. displayMessage then either clears its delay so it shows now, or
 * sets a later delay and stores a new "show" time on the message. Once shown, saveDisplayMessage
 * moves it from the undisplayed record to the displayed one. isDisplayedMessage and
 * isReceivedMessage look up the message's pushid in these records, and CoreReflect applies delays
 * to, and converts JSON into, the separate message object.
 */
package com.unicom.push.core.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.push.core.CoreReflect;
import com.unicom.push.core.helper.AppStorageHelper;
import com.unicom.push.core.helper.MessageStorageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and most public methods are synchronized on the class, so calls to them
 * from different threads run one at a time.
 */
public class MessageStorage {

	private static final String TAG = MessageStorage.class.getName();

	/**
	 * Copies the helper's undisplayed list into a new JSONArray. A null or empty list yields null
	 * rather than an empty array, so callers must null-check.
	 */
	public static synchronized JSONArray getNotShownMessage(Context context) {
		List<JSONObject> array = MessageStorageHelper.getInstance(context).getUnDisMes();
		if (null != array && array.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < array.size(); i++) {
				jsonArray.put(array.get(i));
			}
			return jsonArray;
		}
		return null;
	}

	/**
	 * An existing non-empty undisplayed record is updated through unDisRecordOperation with true;
	 * otherwise a new record is started from this message. The content is written in both cases.
	 */
	public static synchronized void addMessage(Context context, JSONObject jsonMes) {
		JSONArray array = MessageStorageHelper.getInstance(context).getUnDisplayRecord();
		if (null != array && array.length() > 0) {
			MessageStorageHelper.getInstance(context).unDisRecordOperation(array, jsonMes, true);
		} else {
			MessageStorageHelper.getInstance(context).createNewUnDisRec(jsonMes);
		}
		MessageStorageHelper.getInstance(context).writeMesContent(jsonMes);
	}

	/**
	 * Stores its decision through CoreReflect.setDelay on umessage: -1 for expired, 0 to show now,
	 * or a delay counted from the receive time, so that received plus delay equals the message's
	 * new "show" time. Any exception, including a missing pushid or appkey, is logged and
	 * swallowed, so this method never throws.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public static synchronized void displayMessage(Context context, JSONObject message, Object umessage) {
		try {
			boolean available = MessageStorageHelper.isMessageAvailable(context, message);

			MsgLogger.d(TAG, "是否有效： "+(available ? "是":	"否"));
			
			boolean forceShow = MessageStorageHelper.isForce2Display(context, message);

			MsgLogger.d(TAG, "是否强制显示： "+(forceShow ? "是": "否"));
			

			// 判断是否有效
			long displayTime = MessageStorageHelper.collater(System.currentTimeMillis());
			// Availability is tested before forceShow, so a message that is both forced and
			// unavailable still goes down the expired path.
			if (available) {
				if (forceShow) {
					// A forced message skips the install wait and the interval checks, yet it
					// still saves displayTime as the latest display, which delays the next
					// non-forced message by the interval.
					MsgLogger.d(TAG, "强制显示消息..." + message.getLong("pushid") + "    "+ message.getString("appkey"));
					CoreReflect.setDelay(context, umessage, 0);
					MessageStorageHelper.getInstance(context).saveLastestDisplayTime(displayTime);
				} else {
					// 消息生效时间
					boolean status = MessageStorageHelper.isHalfEffect(message);
					long installtime = AppStorageHelper.getInstance(context).getInstallTime();
					long initSetupTime = AppSetting.getInitSetupDelay(context);
					long received = MessageStorageHelper.getMesReceived(message);
					MsgLogger.d(TAG, "   install =  " + installtime+ "   initSetupDelay =  " + initSetupTime + "   now =  "+ displayTime + "   install + initSetupDelay >= now?  "+ (installtime + initSetupTime >= displayTime)+ "   pushid = " + message.getLong("pushid")
						+ message.getString("appkey") + "   delay = "+ MessageStorageHelper.getDelay(message) + "   msgEffect = "+ status);
					// Install hold-back: with install 1000, initSetupDelay 500 and displayTime
					// 1200, 1500 > 1200 holds. A message received at 1100 therefore gets delay 400
					// and show 1500. This applies only when isHalfEffect is false.
					if (((installtime + initSetupTime) > displayTime) && (!status)) {
						CoreReflect.setDelay(context, umessage, (installtime + initSetupTime)- received);
						message.put("show", (installtime + initSetupTime));
						MsgLogger.d(TAG, "display message install delay  show: "+ new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(installtime + initSetupTime)) + "    " + message.getLong("pushid"));
						MessageStorageHelper.getInstance(context).writeMesContent(message);
					} else {
						long lasttime = MessageStorageHelper.getInstance(context).getLastestDisplayTime();
						boolean valid = MessageStorageHelper.isDisplayAvailable(context, message);
						boolean lightUpDisplay = MessageStorageHelper.isLightUpDisplay(context, message);
						MsgLogger.d(TAG, "是否亮屏展示" +lightUpDisplay + "");
						long apartTime = AppSetting.getApartTimeDelay(context);
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						boolean isScreen;
					    // isInteractive exists only from KITKAT_WATCH (API 20). Older devices fall
					    // back to isScreenOn, which is why the method carries @TargetApi.
					    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
					    	isScreen = pm.isInteractive();
					    }else {
					    	isScreen = pm.isScreenOn();
					    }
						MsgLogger.d(TAG, "  lasttime =  " + lasttime+ "  display = " + valid + "  apartTime = "+ apartTime + "  now - lasttime > apartTimeDelay? "+ (displayTime - lasttime >= apartTime)+ "  pushid = " + message.getLong("pushid")+ "  appkey = " + message.getString("appkey")
							+ "  lightUpDisplay = " + lightUpDisplay + "  isScreen = " + isScreen);
						// Requires the gap since the last display to be at least apartTime. For
						// example, lasttime 10000, apartTime 3000 and displayTime 13000 give 3000
						// >= 3000, which qualifies. isHalfEffect must also be false and
						// isDisplayAvailable true. Only a message with the highest priority is
						// shown; a loser falls through to rescheduling.
						if ((displayTime - lasttime >= apartTime)&& (!status) && valid && !lightUpDisplay) {
							MsgLogger.d(TAG, "push message show which meet the conditions but not include the screen light up");
							if (MessageStorageHelper.getInstance(context).hasHighestPriority(message)) {
								showMessage(context, message, umessage, displayTime);
								return;
							} else {
								MsgLogger.e(TAG, "failed to get show priority " + message.getLong("pushid") + "    "+ message.getString("appkey"));
							}
						}
						// The same test for messages that need a lit screen, which also needs the
						// device to be interactive. Because the two blocks split on
						// lightUpDisplay, at most one of them can pass.
						if ((displayTime - lasttime >= apartTime)&& (!status) && valid && lightUpDisplay && isScreen) {
							MsgLogger.d(TAG, "push message show which meet the conditions include the screen light up");
							if (MessageStorageHelper.getInstance(context).hasHighestPriority(message)) {
								showMessage(context, message, umessage, displayTime);
								return;
							} else {
								MsgLogger.e(TAG, "failed to get show priority " + message.getLong("pushid") + "    "+ message.getString("appkey"));
							}
						}
						MsgLogger.d(TAG, "满足显示间隔 ?"+ (displayTime - lasttime >= apartTime) + "");
						// Reached when neither block showed the message. An instant message is
						// retried one apartTime after now. For example, displayTime 13000 with
						// apartTime 3000 gives show 16000 and a delay of 16000 minus received.
						if (MessageStorageHelper.isInstance(message)) {
							MsgLogger.d(TAG, "即时消息，设置下一次显示时间...   " + message.getLong("pushid") + "    "+ message.getString("appkey"));
							CoreReflect.setDelay(context, umessage, (displayTime + apartTime)- received);
							message.put("show", (displayTime + apartTime));
							MsgLogger.e(TAG, "立即设置下一次  show: "+ new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(displayTime + apartTime)) + "    "+ message.getLong("pushid"));
							MessageStorageHelper.getInstance(context).writeMesContent(message);
						} else {
							MsgLogger.e(TAG, "addDelay -- " + message.getLong("pushid"));
							// Other messages add five minutes (300000 ms) to whatever delay
							// umessage already holds, so each failed attempt pushes the show time
							// further out. "show" is then rebuilt as that total delay plus
							// received.
							CoreReflect.addDelay(context, umessage, 5 * 60 * 1000);
							MsgLogger.e(TAG, "getDelay -- "+ CoreReflect.getDelay(context, umessage));
							message.put("show", CoreReflect.getDelay(context,umessage)+ received);
							MsgLogger.e(TAG, "延迟设置下一次  show: "+ new SimpleDateFormat("yyyyMMddHHmmssSSS",Locale.CHINA).format(new Date(CoreReflect.getDelay(context, umessage)+ received)) + "    "+ message.getLong("pushid"));
							MessageStorageHelper.getInstance(context).writeMesContent(message);
						}
					}
				}
			} else {
				MsgLogger.e(TAG, "消息过期。。。");
				// -1 marks the message as expired. It is then added to the local expired record
				// and reported through sendAddExpired.
				CoreReflect.setDelay(context, umessage, -1);
				MessageStorageHelper.getInstance(context).addExpiredRecord(message);
				CoreReflect.sendAddExpired(context, message);
			}
		} catch (Exception e) {
			MsgLogger.e(TAG, "", e);
		}
	}

	/**
	 * The log line reads pushid, appkey and message_priority first, so a message lacking any of
	 * them throws before its delay is cleared; displayMessage catches that exception. The saved
	 * displayTime is what the interval check compares against next time.
	 */
	private static void showMessage(Context context, JSONObject message, Object umessage, long displayTime) throws Exception{
		MsgLogger.e(TAG, "满足显示条件..." + message.getLong("pushid")
			+ "    " + message.getString("appkey") + "    "+ message.getString("message_priority"));
		CoreReflect.setDelay(context, umessage, 0);
		MessageStorageHelper.getInstance(context).saveLastestDisplayTime(displayTime);
	}

	/**
	 * Merges the message into an existing non-empty displayed record or starts a new one. It then
	 * drops the message from the undisplayed record and removes its stored content.
	 */
	public static synchronized void saveDisplayMessage(Context context, JSONObject message) {
		JSONArray array = MessageStorageHelper.getInstance(context).getDisplayRecord();
		MsgLogger.e(TAG, "saveDisplayMessage-- getDisplayRecord =  " + array);
		if (null != array && array.length() > 0) {
			MessageStorageHelper.getInstance(context).disRecordOperation(array, message);
		} else {
			MessageStorageHelper.getInstance(context).createNewDisRec(message);
		}
		removeUnDisRec(context, message);
	}

	
	/**
	 * Reads without taking the class lock, unlike the methods that write records.
	 */
	public static JSONArray getDisplayRecord(Context context) {
		return MessageStorageHelper.getInstance(context).getDisplayRecord();
	}

	/**
	 * Calls unDisRecordOperation with false where addMessage passes true. The stored content is
	 * removed even when the undisplayed record is empty or missing.
	 */
	public static synchronized void removeUnDisRec(Context context, JSONObject message) {
		JSONArray array = MessageStorageHelper.getInstance(context).getUnDisplayRecord();
		if (null != array && array.length() > 0) {
			MessageStorageHelper.getInstance(context).unDisRecordOperation(array, message, false);
		}
		MessageStorageHelper.getInstance(context).removeMes(message);
	}

	/**
	 * Fills the given message object from json through CoreReflect, without taking the class lock.
	 */
	public static void convert(Context context, JSONObject json, Object message) {
		CoreReflect.convertJSON2Message(context, json, message);
	}

	public static void clearRecord(Context context) {
		CoreReflect.clearRecord(context);
	}

	/** 清除展示或过期队列数据 **/
	public static synchronized void clearRecordTogether(Context context) {
		MessageStorageHelper.getInstance(context).clearDisplayOrExpired();
	}
	
	/** 添加消息到过期队列 **/
	public static synchronized void addExpiredTogether(Context context,String messageJson) {
		try {
			// Null or empty input does nothing.
			if (!TextUtils.isEmpty(messageJson)) {
				// The messageJson argument is parsed as a whole JSON object, not a bare id. Input that
				// is not valid JSON is printed and ignored.
				JSONObject jsonMessage = new JSONObject(messageJson);
				if (null != jsonMessage) {
					MessageStorageHelper.getInstance(context).addExpiredRecord(jsonMessage);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** 判断消息是否已展示或无需再展示 **/
	public static synchronized boolean isDisplayedMessage(Context context, JSONObject jsonMsg) {
		// True means the message needs no showing. That is the case for a null or empty message,
		// or a pushid found in the expired, delete-expired or delete-displayed list. It is also
		// the case for a pushid absent from the undisplayed list, missing stored content, or a
		// pushid found in the displayed list. Any JSONException, such as a missing pushid, also
		// yields true. False comes only for a pending message with content that is not yet
		// displayed.
		try {
			if (null != jsonMsg && jsonMsg.length() > 0) {
				// 判断是否在过期队列
				JSONArray expireArray = MessageStorageHelper.getInstance(context).getSelectionExpPushids(jsonMsg);
				if (null != expireArray && expireArray.length() > 0) {
					for (int i = 0; i < expireArray.length(); ++i) {
						if (expireArray.getLong(i) == jsonMsg.getLong("pushid")) {
							return true;
						}
					}
				}
				JSONArray deleteExpArr = MessageStorageHelper.getInstance(context).getSelectionDeleteExpPushids(jsonMsg);
				if (null != deleteExpArr && deleteExpArr.length() > 0) {
					for (int i = 0; i < deleteExpArr.length(); ++i) {
						if (deleteExpArr.getLong(i) == jsonMsg.getLong("pushid")) {
							return true;
						}
					}
				}
				JSONArray deleteDisArr = MessageStorageHelper.getInstance(context).getSelectionDeleteDisPushids(jsonMsg);
				if (null != deleteDisArr && deleteDisArr.length() > 0) {
					for (int i = 0; i < deleteDisArr.length(); ++i) {
						if (deleteDisArr.getLong(i) == jsonMsg.getLong("pushid")) {
							return true;
						}
					}
				}
				// 判断是否在未展示队列
				JSONArray unDisArray = MessageStorageHelper.getInstance(context).getSelectionUnDisPushids(jsonMsg);
				if (null != unDisArray && unDisArray.length() > 0) {
					// 存在于未展示
					for (int i = 0; i < unDisArray.length(); ++i) {
						// A match breaks out to the next checks; reaching the last index with no
						// match means the message is not pending.
						if (unDisArray.getLong(i) == jsonMsg.getLong("pushid"))
							break;
						else if (unDisArray.length() - 1 == i) {
							return true;
						}
					}
				} else {
					return true;
				}
				// Even a pushid listed as pending counts as done once its stored content is gone.
				if (!MessageStorageHelper.getInstance(context).hasUnDisMes(jsonMsg)) {
					return true;
				}
				// 判断在展示队列
				JSONArray jsonArray = MessageStorageHelper.getInstance(context).getSelectionDisPushids(jsonMsg);
				// A non-empty list always returns inside this loop, so the final return true is
				// reached only after an exception.
				if (null != jsonArray && jsonArray.length() > 0) {
					for (int j = 0; j < jsonArray.length(); ++j) {
						if (jsonArray.getLong(j) == jsonMsg.getLong("pushid")) {
							return true;
						} else {
							if ((jsonArray.length() - 1) == j) {
								return false;
							}
						}
					}
				} else {
					return false;
				}
			} else {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/** 判断消息是否已接收 **/
	public static synchronized boolean isReceivedMessage(Context context, JSONObject jsonMsg) {
		// True for a null or empty message, a pushid in the expired list, or a pushid in the
		// displayed list, where the break leads to the final return true. Otherwise the answer is
		// hasUnDisMes. A JSONException also yields true.
		if (null != jsonMsg) {
			try {
				if (jsonMsg.length() > 0) {
					// 判断是否在过期队列
					JSONArray expireArray = MessageStorageHelper.getInstance(context).getSelectionExpPushids(jsonMsg);
					if (null != expireArray && expireArray.length() > 0) {
						for (int i = 0; i < expireArray.length(); ++i) {
							if (expireArray.getLong(i) == jsonMsg.getLong("pushid")) {
								return true;
							}
						}
					}
					// 判断是否在展示队列数据
					JSONArray disArray = MessageStorageHelper.getInstance(context).getSelectionDisPushids(jsonMsg);
					if (null != disArray && disArray.length() > 0) {
						// 在展示队列中
						for (int i = 0; i < disArray.length(); ++i) {
							// A full scan without a match falls back to whether undisplayed
							// content is still stored.
							if (disArray.getLong(i) == jsonMsg.getLong("pushid"))
								break;
							else if (disArray.length() - 1 == i) {
								return MessageStorageHelper.getInstance(context)
										.hasUnDisMes(jsonMsg);
							}
						}
					} else {
						return MessageStorageHelper.getInstance(context).hasUnDisMes(jsonMsg);
					}
				} else {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return true;
		}
		return true;
	}

}

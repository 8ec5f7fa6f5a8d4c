/*
 * Builds push-message JSON, decides when and whether each message may be shown, and keeps per-app
 * records of undisplayed, displayed and expired pushids. Timing rests on the ext E1 string, which
 * getDelay, getLastShowTime and the availability checks all parse. updateShow stores received plus
 * delay as the show time that hasHighestPriority and isForce2Display later compare. Records are
 * JSON arrays of appkey-to-pushid-list entries kept as strings, partly in the singleton's
 * msg_store and partly through MyShareStore, with message bodies under appkey+pushid keys.
 * Instance methods need getInstance to have been called with a context; the static helpers take
 * any context they need as an argument.
 */
package com.unicom.push.core.helper;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.FileOperation;
import com.unicom.android.msg.protocol.utils.MsgDeviceInfo;
import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.MsgSharedStore;
import com.unicom.android.msg.protocol.utils.MyShareStore;
import com.unicom.android.msg.protocol.utils.SessionTool;
import com.unicom.android.msg.protocol.utils.WoTuiUUID;
import com.unicom.msg.unipush.UnipushInfo;
import com.unicom.push.core.storage.MessageStorage;
import com.unicom.push.core.utils.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding one context and one msg_store handle. The static methods work only on the JSON
 * passed in, the clock and, in isDisplayAvailable, the device network type, so they can be called
 * without an instance.
 */
public class MessageStorageHelper {

    private static final String TAG = MessageStorageHelper.class.getName();

    /**
     * Set by the first getInstance call and returned unchanged by every later call.
     */
    private static MessageStorageHelper mHelper;

    /**
     * The context from the first getInstance call; later calls that pass another context do not
     * replace it, so all instance methods read and write storage through this one.
     */
    private Context mContext;

    /**
     * Store named msg_store. It holds message bodies, the undisplayed record, the latest display
     * time and whatever syncAllData applies; writes here go through putString, putLong or putInt
     * followed by commit.
     */
    private MsgSharedStore mSharedStore;

    /**
     * Storage keys for the record arrays. The undisplayed record is kept in msg_store. The
     * displayed and expired records and their temp copies are read and written through
     * MyShareStore, although getOldDisplayRecord and removeOldDisplayedField also touch the
     * displayed key in msg_store.
     */
    private static final String UNDISPLAYED_MES_RECORD_NAME = "undisplayed_record";
    public static final String DISPLAYED_MES_RECORD_NAME = "displayed_record";
    public static final String DISPLAYED_MES_RECORD_NAME_TEMP = "displayed_record_temp";
    public static final String EXPIRED_MES_RECORD_NAME = "expired_record";
    public static final String EXPIRED_MES_RECORD_NAME_TEMP = "expired_record_temp";
    /**
     * Key under which getSyncAllData places the text read by FileOperation.readByBuffered, and
     * which syncAllData hands back to FileOperation.writeSDFile.
     */
    private static final String COMMON_DATA = "common_data";
    /**
     * msg_store key for the value kept by saveLastestDisplayTime; reads default to 0 when it was
     * never saved.
     */
    private static final String LATEST_DISPLAY_TIME = "latest_display_time";

    /**
     * Key in each message JSON for the integer priority copied from ext P1 by getJsonMessage and
     * read by getMessagePriority.
     */
    public static final String MESSAGE_PRIORITY_NAME = "message_priority";

    /**
     * Priority stored when P1 is absent or empty, and returned by getMessagePriority for messages
     * that lack the key, so such messages rank lowest.
     */
    private static final int DEFAULT_MINIMUM_PRIORITY = 0;


    /**
     * Field names inside record entries. They hold the same strings as the message keys below, so
     * record entries and message JSON share the names appkey and pushid and the code uses the two
     * constant sets interchangeably.
     */
    private static final String RECORD_KEY_APPKEY = "appkey";
    private static final String RECORD_KEY_PUSHID = "pushid";

    /**
     * Keys of the message JSON built by getJsonMessage and read back by the static getters.
     */
    private static final String MESSAGE_APPKEY = "appkey";
    private static final String MESSAGE_CHANNELID = "channelId";
    private static final String MESSAGE_PUSHINFO = "pushInfo";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_SDKVERSION = "sdk_version";
    private static final String MESSAGE_RECEIVED = "received";
    /**
     * Show time in ms, written by updateShow and compared by isMeanWhile and isForce2Display.
     */
    public static final String MESSAGE_SHOW_TIME = "show";
    private static final String MESSAGE_PUSHID = "pushid";
    private static final String MESSAGE_EXT = "message_ext";

    /**
     * Ext key of the display setting string whose layout is laid out above getLastShowTime.
     */
    private static final String MESSAGE_EXT_DISPLAY = "E1";

    /**
     * Bit flags tested against the character at index 13 of E1, whose char code is cast to a byte.
     * For example '3' has code 51, binary 110011, so the WiFi and 2G bits are set while the 3G and
     * 4G bits are clear.
     */
    private static final byte CONDITION_WIFI = 1;
    private static final byte CONDITION_2G = 1 << 1;
    private static final byte CONDITION_3G = 1 << 2;
    private static final byte CONDITION_4G = 1 << 3;

    /**
     * 30 days is 2,592,000,000 ms. The product is computed in int up to 2,592,000 and only then
     * widened by the long 1000L, and here it bounds the message id.
     */
    private static final long THIRTY_DAYS_MILLISECOND = 30 * 24 * 60 * 60 * 1000L;

    /**
     * 86,400,000 ms. getDelay adds it to reach tomorrow's date, and getLastShowTime subtracts it
     * to step back to the previous day.
     */
    private static final long ONE_DAY_MILLISECOND = 24 * 60 * 60 * 1000L;

    /**
     * Both formats use the device's default time zone, so period times in E1 are read as local
     * wall-clock times. The same two instances serve every call in this class.
     */
    private final static SimpleDateFormat DATE_FORMAT_YMD = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private final static SimpleDateFormat DATE_FORMAT_YMDHMS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);

    /**
     * getInstance never uses this constructor; it always builds the instance through the context
     * constructor.
     */
    private MessageStorageHelper() {

    }

    /**
     * Opens msg_store once for the single instance, so every instance method shares this handle.
     */
    private MessageStorageHelper(Context context) {
        mContext = context;
        mSharedStore = new MsgSharedStore(context, "msg_store");
    }

    /**
     * Lazily creates the singleton on the first call. The context argument only matters on that
     * first call; after it, the stored instance is returned whatever context is passed.
     */
    public static MessageStorageHelper getInstance(Context context) {
        if (mHelper == null)
            mHelper = new MessageStorageHelper(context);


        return mHelper;
    }

    /**
     * 将消息详情中的信息包装到jsonobject中
     */
    public static JSONObject getJsonMessage(String appkey, String channelid, Map<String, String> ext, UnipushInfo pushInfo) {
        JSONObject jsonObject;
        try {
            // The id is the current time in ms modulo thirty days, cast to int. It changes every
            // millisecond, so two messages built in the same millisecond share an id, and
            // isSameMes then tells them apart by appkey and pushid.
            jsonObject = new JSONObject();
            /**将消息id存入jsonobject*/
            jsonObject.put(MESSAGE_ID, (int) (System.currentTimeMillis() % THIRTY_DAYS_MILLISECOND));
            // The SDK version is fixed at 12 here and in getSyncAllData.
            jsonObject.put(MESSAGE_SDKVERSION, 12);
            // The received time is rounded down to the minute: 12:34:56.789 becomes 12:34:00.000.
            // This matches the rounded now used by getDelay, so a delay computed right away is a
            // whole number of minutes.
            jsonObject.put(MESSAGE_RECEIVED, collater(System.currentTimeMillis()));

            // An empty appkey or channel id leaves the key out. getAppkey and getChannelId then
            // return "" because optString yields an empty string for a missing key.
            if (!TextUtils.isEmpty(appkey)) {
                jsonObject.put(MESSAGE_APPKEY, appkey);
            }

            if (!TextUtils.isEmpty(channelid)) {
                jsonObject.put(MESSAGE_CHANNELID, channelid);
            }

            // Without pushInfo the message has no pushid key, so mesKeyFormat(JSONObject) gives ""
            // for it and its body would share the empty-key slot.
            if (pushInfo != null) {
                jsonObject.put(MESSAGE_PUSHID, pushInfo.getPushId());
                jsonObject.put(MESSAGE_PUSHINFO, pushInfo.toString());
            }

            /**将ext转换成JSONObject，然后写到消息中*/
            if (ext != null) {
                // This rewrites the caller's map in place: the leading 13-digit end time in E1 is
                // rounded down to the minute before ext is copied into the message.
                ext.put(MESSAGE_EXT_DISPLAY, modifiEnd(ext.get(MESSAGE_EXT_DISPLAY)));
                // ext is copied only after E1 has been replaced, so the stored message_ext carries
                // the rounded end time that the timing methods parse.
                jsonObject.put(MESSAGE_EXT, Constant.convertMap2JSONObject(ext));

                // A missing or empty P1 stores priority 0. A non-numeric P1 throws
                // NumberFormatException, which is not caught here.
                String priority = ext.get("P1");
                if (TextUtils.isEmpty(priority)) {
                    jsonObject.put(MESSAGE_PRIORITY_NAME, DEFAULT_MINIMUM_PRIORITY);
                } else {
                    jsonObject.put(MESSAGE_PRIORITY_NAME, Integer.valueOf(priority));
                }

            }

            MsgLogger.i(TAG, "generate JSONObject success");
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            MsgLogger.e(TAG, "generate JSONObject failed", e);
        }
        // Reached only after a JSONException, so callers get null instead of a partly built
        // object.
        return null;
    }

    /**
     * Rounds the 13-digit millisecond end time at the front of an E1 string down to the whole
     * minute and keeps the rest. Returns null for null or empty input. Input shorter than 13
     * characters throws.
     */
    public static String modifiEnd(String display) {
        String end = null;
        if (TextUtils.isEmpty(display)) {
            return end;
        }
        // Example: "1700000123456" followed by the rest becomes "1700000100000" followed by the
        // same rest. Long.valueOf throws NumberFormatException when the first 13 characters are
        // not all digits.
        long time = Long.valueOf(display.substring(0, 13));
        end = String.valueOf(collater(time));
        // replaceFirst treats the old prefix as a regex. A 13-digit string has no special
        // characters, so it matches literally at position 0.
        return display.replaceFirst(display.substring(0, 13), end);
    }

    /**
     * Works out the last valid show moment of an E1 string on the day of its end time. E1 layout,
     * as used throughout: chars 0-12 are the end time in ms, char 13 is the network flags, and
     * from index 14 there are 8-char periods written as HHmmHHmm.
     */
    public static long getLastShowTime(String display) {
        long end = 0;
        // Parsing the same 13 characters that getDelay and isHalfEffect read keeps all three
        // methods on one end time.
        long time = Long.valueOf(display.substring(0, 13));

        // The end time is formatted in local time, so its parts can be read by position: 0-3 year,
        // 4-5 month, 6-7 day, 8-9 hour and 10-11 minute.
        String dateEnd = DATE_FORMAT_YMDHMS.format(new Date(time));
        // Periods start at index 14, after the end time and the flag character. A remainder that
        // is not a multiple of 8 makes substring throw.
        String bucketStr = display.substring(14);
        MsgLogger.e(TAG, "bucketStr= " + bucketStr);
        List<String> buckets = new ArrayList<String>();
        // Example: the periods "0800120014001800" split into "08001200" and "14001800", in the
        // order they are written.
        for (int i = 0; i < bucketStr.length(); i += 8) {
            buckets.add(bucketStr.substring(i, i + 8));
        }

        // The calendar starts at the current time. Year, month and day are then replaced with the
        // end date and seconds and ms are zeroed, while hour and minute are set for each period
        // below.
        Calendar cal = Calendar.getInstance();
        int year = Integer.valueOf(dateEnd.substring(0, 4));
        int month = Integer.valueOf(dateEnd.substring(4, 6));
        int day = Integer.valueOf(dateEnd.substring(6, 8));
        cal.set(Calendar.YEAR, year);
        // Calendar months count from 0, so month "06" is set as 5.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Walks the periods from last to first on the end date. The first period whose close is at
        // or before the end time wins.
        for (int i = buckets.size() - 1; i >= 0; i--) {
            String bucket = buckets.get(i);
            String begin = bucket.substring(0, 4);
            String fini = bucket.substring(4);
            int beginhour = Integer.valueOf(begin.substring(0, 2));
            int beginminute = Integer.valueOf(begin.substring(2));
            int finihour = Integer.valueOf(fini.substring(0, 2));
            int finiminute = Integer.valueOf(fini.substring(2));

            // The close of this period on the end date. If it is not after the end time, the whole
            // period ended before expiry, so its close is returned.
            cal.set(Calendar.HOUR_OF_DAY, finihour);
            cal.set(Calendar.MINUTE, finiminute);
            end = cal.getTimeInMillis();
            if (end <= time) {
                return end;
            }

            // Example: with periods 08001200 and 14001800 and an end time of 16:37, 14001800 is
            // checked first. 18:00 is after 16:37 but 14:00 is not, so the result is 16:35 on the
            // end date.
            cal.set(Calendar.HOUR_OF_DAY, beginhour);
            cal.set(Calendar.MINUTE, beginminute);
            long start = cal.getTimeInMillis();
            // The end time falls inside this period, so the result is the end time's hour with its
            // minutes rounded down to 5.
            if (start <= time) {
                int hour = Integer.valueOf(dateEnd.substring(8, 10));
                int min = Integer.valueOf(getApproach(dateEnd));
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, min);
                end = cal.getTimeInMillis();
                return end;
            }
        }

        // No period on the end date starts before the end time, so the result is the last period's
        // close on the previous day.
        String bucket = buckets.get(buckets.size() - 1);
        String fini = bucket.substring(4);
        int finihour = Integer.valueOf(fini.substring(0, 2));
        int finiminute = Integer.valueOf(fini.substring(2));
        cal.set(Calendar.HOUR_OF_DAY, finihour);
        cal.set(Calendar.MINUTE, finiminute);
        // A fixed day is subtracted to reach the previous day's close. Example: with the single
        // period 08001200 and an end time of 07:10, neither 12:00 nor 08:00 is at or before 07:10,
        // so the result is 12:00 on the day before. With no periods the list is empty and get(-1)
        // throws here.
        end = cal.getTimeInMillis() - ONE_DAY_MILLISECOND;
        return end;
    }

    /**
     * 取时间串中的分钟数，并向下取整到5分钟
     */

    public static String getApproach(String dateEnd) {

        // Reads the minute digits at indexes 10 and 11 of a yyyyMMddHHmmss string and keeps the
        // tens digit. Example: minute 37 gives "35", 42 gives "40" and 05 gives "05".
        StringBuffer result = new StringBuffer();
        String tens = dateEnd.substring(10, 11);
        result.append(tens);
        String units = dateEnd.substring(11, 12);
        int unitDigit = Integer.valueOf(units);
        if (unitDigit >= 5) {
            result.append("5");
        } else {
            result.append("0");
        }
        return result.toString();
    }

    /**
     * 将时间按照一分钟取整
     */
    public static long collater(long time) {
        /**本地毫秒*/
        long result;
        // Integer division drops seconds and ms. Example: 125,999 ms gives 2 whole minutes, which
        // is 120,000 ms. Negative inputs are rounded toward zero.
        result = time / 1000 / 60 * 1000 * 60;
        return result;
    }

    /**
     * Each getter returns 0, or "" for strings, when the message is null or the key is missing,
     * through the opt methods, so callers need no null checks.
     */
    public static int getMessageId(JSONObject message) {
        return (message == null) ? 0 : message.optInt(MESSAGE_ID);
    }

    public static int getSDKVersion(JSONObject message) {
        return (message == null) ? 0 : message.optInt(MESSAGE_SDKVERSION);
    }

    public static long getMesReceived(JSONObject message) {
        return (message == null) ? 0 : message.optLong(MESSAGE_RECEIVED);
    }

    public static String getAppkey(JSONObject message) {
        return (message == null) ? "" : message.optString(MESSAGE_APPKEY);
    }

    public static String getChannelId(JSONObject message) {
        return (message == null) ? "" : message.optString(MESSAGE_CHANNELID);
    }

    /**
     * 计算消息延迟时间
     */
    public static long getDelay(JSONObject message) {
        /**当前时间（按分钟取整）*/
        long now = collater(System.currentTimeMillis());
        // received is the minute-rounded time stored by getJsonMessage, so the delay below is
        // measured from that moment.
        long mesReceived = getMesReceived(message);
        boolean isForceDisplay = isForceDisplay(message);
        String sdisplay = getDisplaySetting(message);

        // Result: 0 when E1 is missing or has no periods, -1 when the message has expired or no
        // slot is found, and otherwise the ms from receipt to the chosen show moment, which
        // updateShow adds back to the received time.
        return getDelay(now, mesReceived, isForceDisplay, sdisplay);
    }

    /**
     * True when the current time is after the close of the last period on the end date but still
     * before the end time. Throws if E1 is missing, because display would be null.
     */
    public static boolean isHalfEffect(JSONObject message) {
        long now = collater(System.currentTimeMillis());
        String display = getDisplaySetting(message);
        long end = Long.valueOf(display.substring(0, 13));
        String lastYMD = DATE_FORMAT_YMD.format(new Date(end));
        // Both this point and now are compared on the end time's own date, so the check only holds
        // on the final day.
        long lastShowPoint = getLastShowAreaPoint(display, lastYMD);
        MsgLogger.d(TAG, "LSP=" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss:SSS", Locale.CHINA).format(new Date(lastShowPoint)));
        MsgLogger.d(TAG, "now=" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss:SSS", Locale.CHINA).format(new Date(now)));
        MsgLogger.d(TAG, "end=" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss:SSS", Locale.CHINA).format(new Date(end)));
        // Example: last period 14001800 and end time 19:42 on the same day. A now of 18:30 gives
        // true, while 17:00 or 19:50 gives false.
        return (lastShowPoint != 0) && (now > lastShowPoint) && (now < end);
    }

    /**
     * Returns the close of the last listed period, taken on the given date. Returns 0 when there
     * are no periods. A parse failure keeps the previous value.
     */
    private static long getLastShowAreaPoint(String display, String lastYMD) {
        String period;
        long e = 0;
        // Every period is parsed but only the last assignment survives, so the position of a
        // period in the string decides which close is used, not which close is latest on the
        // clock.
        for (int index = 14, length = display.length(); index < length; index += 8) {
            period = display.substring(index, index + 8);
            try {
                e = DATE_FORMAT_YMDHMS.parse(lastYMD + period.substring(4, 8) + "00").getTime();
            } catch (ParseException e1) {
                MsgLogger.e(TAG, "get lsp exception", e1);
            }
        }
        return e;
    }

    public static String getPushInfo(JSONObject message) {
        return (message == null) ? "" : message.optString(MESSAGE_PUSHINFO);
    }

    /**
     * null for a null message, and also when message_ext is missing or is not a JSON object, since
     * optJSONObject returns null in both cases.
     */
    private static JSONObject getExt(JSONObject message) {
        return (message == null) ? null : message.optJSONObject(MESSAGE_EXT);
    }

    /**
     * Returns null when there is no ext and "" when ext lacks E1, because optString yields "" for
     * a missing key. Callers test both cases with TextUtils.isEmpty.
     */
    private static String getDisplaySetting(JSONObject message) {
        JSONObject ext = getExt(message);
        return (ext == null) ? null : ext.optString(MESSAGE_EXT_DISPLAY);
    }

    /**
     * Only an FD value of exactly "1" counts as forced display.
     */
    private static boolean isForceDisplay(JSONObject message) {
        JSONObject ext;
        boolean isForce = false;
        ext = getExt(message);
        if (ext != null) {
            String sForce = ext.optString("FD");
            if (!TextUtils.isEmpty(sForce)) {
                if ("1".equals(sForce))
                    isForce = true;
            }
        }
        return isForce;
    }

    /**
     * context is unused. Only an s1 value of exactly "1" enables display.
     */
    public static boolean isLightUpDisplay(Context context, JSONObject message) {
        JSONObject ext;
        boolean isLightUpDisplay = false;
        ext = getExt(message);
        if (ext != null) {
            String sLightUpDisplay = ext.optString("s1");
            if (!TextUtils.isEmpty(sLightUpDisplay)) {
                if ("1".equals(sLightUpDisplay))
                    isLightUpDisplay = true;
            }
        }
        return isLightUpDisplay;
    }

    /**
     * updateShow uses this to choose between the current time and received plus delay.
     */
    public static boolean isInstance(JSONObject message) {
        String sdisplay = getDisplaySetting(message);
        return checkIsInstance(sdisplay);
    }

    /**
     * 根据当前时间，消息的到达时间和有效时间段，计算消息当前的延迟时间
     *
     * @return 若返回ret= -1，说明该消息已过期，不需要显示。
     */
    private static long getDelay(long now, long received, boolean isForce, String sdisplay) {

        /**消息的有效时间段为空，不需要延迟*/
        if (TextUtils.isEmpty(sdisplay)) {
            return 0;
        }


        // ret is -2 while no period has produced a result, -1 once a period proves unusable, -3
        // for forced display, and otherwise the wait in ms from now.
        long s = 0;
        long e;
        long ret = -2;
        String day;
        String period;
        /**当前时间*/
        long dnow = now;
        /**消息的过期时间*/
        long end = Long.valueOf(sdisplay.substring(0, 13));
        MsgLogger.d(TAG, "now " + dnow);
        MsgLogger.d(TAG, "end " + end);
        // The expiry check comes before the instant-message check, so an E1 without periods still
        // returns -1 once its end time has passed.
        if (now > end) {
            return -1;
        }

        /**即时消息不需要延迟*/
        if (sdisplay.length() < 15) {
            return 0;
        }


        // Tries today, then tomorrow. A period that is only in the past on both days leaves ret at
        // -2, which ends as -1.
        for (long i = 0; i <= 1; i++) {
            // The local date of now, then of now plus one day. Each period's HHmm is appended to
            // it with seconds 00 to build that day's start and close.
            day = DATE_FORMAT_YMD.format(new Date(dnow + i * ONE_DAY_MILLISECOND));
            e = 0;
            // Walks the 8-character periods from index 14. A trailing fragment shorter than 8
            // makes substring throw StringIndexOutOfBoundsException, which the ParseException
            // catch below does not handle.
            for (int index = 14, length = sdisplay.length(); index < length; index += 8) {
                period = sdisplay.substring(index, index + 8);
                try {
                    s = DATE_FORMAT_YMDHMS.parse(day + period.substring(0, 4) + "00").getTime();
                    e = DATE_FORMAT_YMDHMS.parse(day + period.substring(4, 8) + "00").getTime();
                    // If the period has not started yet, the wait is until its start, unless the
                    // start is after the end time.
                    if (s > dnow) {
                        if (s > end) {
                            //如果起始时间大于过期时间，时间段无效，消息已过期
                            ret = -1;
                        } else
                            ret = s - dnow;
                    } else if (e >= dnow) {
                        // 以5分钟为步长查找可显示的时间点
                        for (long t = s; t <= e; t += 300000L) {
                            // Inside an open period, the first 5-minute step from the period start
                            // that is not before now is chosen, capped at the end time. Example:
                            // period 08001200, now 09:07 and end 23:00 give 09:10 and a ret of 3
                            // minutes; with an end of 09:08 the step 09:10 is capped to 09:08,
                            // giving 1 minute.
                            long check = Math.min(t, end);
                            // If now lies between the last 5-minute step and the close, for
                            // example period 08001203 at 12:02, no step qualifies and ret stays
                            // -2, so the scan moves on to the next period.
                            if (dnow <= check) {
                                ret = check - dnow;
                                break;
                            }
                        }
                    }


                } catch (ParseException e1) {
                    // A parse failure is printed and ret is left unchanged, so the scan goes on to
                    // the next period.
                    e1.printStackTrace();
                }
                // The first period that gives any result stops the scan, so periods are assumed to
                // be listed in time order.
                if (ret != -2) {
                    break;
                }

            }

            // e is reset to 0 for each day and then holds the close of the last period parsed on
            // this pass, either the one that stopped the scan or the final one; the forced check
            // below relies on it.
            MsgLogger.d(TAG, "ret 1 = " + ret);
            MsgLogger.d(TAG, "  e " + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss:SSS", Locale.CHINA).format(new Date(e)));
            MsgLogger.d(TAG, "now " + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss:SSS", Locale.CHINA).format(new Date(dnow)));
            MsgLogger.d(TAG, "end " + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss:SSS", Locale.CHINA).format(new Date(end)));

            // Forced display: when the last period of the day has closed, less than a day before
            // the end time, and the message has not expired, it is shown right away with no extra
            // wait.
            if (isForce && end - e < ONE_DAY_MILLISECOND && e < dnow && end > dnow) {
                ret = -3;
                break;
            }

            // A result on today stops the loop, so tomorrow is tried only when every period today
            // left ret at -2.
            if (ret != -2)
                break;
        }
        // Both -2 left after both days and -1 end as -1. -3 returns the time since receipt, so
        // received plus delay equals now and the message shows at once.
        if (ret < 0) {
            MsgLogger.d(TAG, "ret 2 =" + ret);
            if (ret == -3) {
                MsgLogger.d(TAG, "delay " + (dnow - received));
                return dnow - received;
            }

            return -1;
        }

        // The delay is measured from receipt. Example: received at 09:00, now 09:07 and ret of 3
        // minutes give 10 minutes, so the show time, received plus delay, is 09:10.
        return dnow - received + ret;
    }

    /**
     * 检查该消息是不是即时消息：E1为空或长度小于15
     */
    private static boolean checkIsInstance(String sDisplaySetting) {
        if (TextUtils.isEmpty(sDisplaySetting)) {
            return true;
        }
        if (sDisplaySetting.length() < 15) {
            return true;
        }

        return false;
    }

    /**
     * Instant messages show now, rounded to the minute. Others show at receive time plus delay, so
     * a delay of -1 gives a time 1 ms before receipt.
     */
    public static void updateShow(JSONObject message, long delay) {
        if (message != null) {
            try {
                // For instant messages the delay passed in is ignored.
                if (isInstance(message)) {
                    message.put(MESSAGE_SHOW_TIME, collater(System.currentTimeMillis()));
                } else
                    message.put(MESSAGE_SHOW_TIME, getMesReceived(message) + delay);
                MsgLogger.e(TAG, "delay time: " + delay);
                // getLong on pushid throws when it is missing, and that is caught below after show
                // has already been written.
                MsgLogger.e(TAG, "convert show time: " + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(message.getLong(MESSAGE_SHOW_TIME))) + "    " + message.getLong(MESSAGE_PUSHID));
            } catch (JSONException e) {
                MsgLogger.e(TAG, "", e);
            }
        }
    }

    /**
     * 判断该消息是不是具有最高优先级的消息
     */
    public boolean hasHighestPriority(JSONObject message) {
        if (message == null) {
            return false;
        }
        // getInstance returns this same object. Only messages stored for this app's appkey are
        // compared, and a null list, meaning no record for the app, leaves the message counted as
        // highest.
        List<JSONObject> lists = MessageStorageHelper.getInstance(mContext).getUnDisMes();
        if (lists != null) {
            // Ties do not lose. Only a strictly higher priority in an available message that has
            // the same show time and is allowed on the current network returns false.
            int curPriority = getMessagePriority(message);

            for (int i = 0; i < lists.size(); i++) {
                JSONObject jsonObject = lists.get(i);
                // Expired entries, the same message, and messages with a different show time are
                // skipped.
                if (!isAvailable(mContext, jsonObject)) {
                    MsgLogger.e(TAG, "过期消息  " + jsonObject.optLong(MESSAGE_PUSHID));
                } else if (jsonObject != null && !isSameMes(jsonObject, message)) {
                    if (!isMeanWhile(message, jsonObject)) {
                        MsgLogger.e(TAG, "不同时显示  " + jsonObject.optLong(MESSAGE_PUSHID));
                    } else {
                        boolean display = isDisplayAvailable(mContext, jsonObject);
                        MsgLogger.e(TAG, "是否强制显示   " + isForceDisplay(jsonObject) + "  " + jsonObject.optLong(MESSAGE_PUSHID));
                        // A same-time competitor that sits in its forced slot wins outright,
                        // before any priority or network check.
                        if (isForce2Display(mContext, jsonObject)) {
                            return false;
                        }
                        MsgLogger.e(TAG, "显示网络   " + display + "  " + jsonObject.optLong(MESSAGE_PUSHID));
                        if (display) {

                            MsgLogger.e(TAG, "curPriority < getMessagePriority(jsonObject)   " + (curPriority < getMessagePriority(jsonObject))
                                    + "   curPriority= " + curPriority + "   json Priority=" + getMessagePriority(jsonObject)
                                    + "  " + jsonObject.optLong(MESSAGE_PUSHID));
                            // Example: a current priority of 2 against a competitor with 5 returns
                            // false, while against a competitor with 2 the loop goes on.
                            if (curPriority < getMessagePriority(jsonObject)) {
                                return false;
                            }
                        }
                    }
                } else {
                    MsgLogger.e(TAG, "同一条消息  " + jsonObject.optLong(MESSAGE_PUSHID));
                }
            }
        }

        // Reached when no competitor beat the message, including when the app's list is empty.
        return true;
    }

    /**
     * True only for a message with periods whose computed show time falls past its end time and
     * whose FD is "1".
     */
    public static boolean isForce(Context context, JSONObject message) {

        boolean display = false;
        String sdisplay = getDisplaySetting(message);
        if (!TextUtils.isEmpty(sdisplay) && sdisplay.length() >= 15) {
            // The delay is recomputed from the current clock, so the result can change between
            // calls. A delay of -1 makes the show time received minus 1 ms.
            long delay = getDelay(message);

            long show = getMesReceived(message) + delay;
            long end = Long.valueOf(sdisplay.substring(0, 13));
            if (show > end) {
                display = isForceDisplay(message);
            }
        }
        return display;
    }

    /**
     * Messages without E1 always count as available. Here a length of 14 (flag but no periods)
     * counts as having E1, unlike checkIsInstance.
     */
    private boolean isAvailable(Context context, JSONObject message) {
        boolean display = false;
        String sdisplay = getDisplaySetting(message);
        if (!TextUtils.isEmpty(sdisplay) && sdisplay.length() >= 14) {
            long delay = getDelay(message);
            MsgLogger.e(TAG, "compare message's delay= " + delay);
            // -1 from getDelay marks a message that has expired or has no slot left. Otherwise
            // received plus delay must not pass the end time. A 14-character E1 gets a delay of 0
            // from getDelay, so it counts as available until its end time.
            if (-1 != delay) {

                long show = delay + getMesReceived(message);
                long end = Long.valueOf(sdisplay.substring(0, 13));
                if (show <= end) {
                    display = true;
                }
            }
        } else {
            display = true;
        }

        return display;
    }

    /**
     * 判断两条消息是否在同一时段内显示
     */
    private boolean isMeanWhile(JSONObject a, JSONObject b) {
        // Two messages count as simultaneous only when their show values are equal to the ms. If a
        // has no show, getLong throws before either value is set, both stay 0 and the result is
        // true.
        long showa = 0;
        long showb = 0;
        try {
            showa = a.getLong(MESSAGE_SHOW_TIME);
            showb = b.getLong(MESSAGE_SHOW_TIME);
            MsgLogger.e(TAG, a.getLong(MESSAGE_PUSHID) + " show : " + showa);
            MsgLogger.e(TAG, b.getLong(MESSAGE_PUSHID) + " show : " + showb);
        } catch (JSONException e) {
            MsgLogger.e(TAG, "", e);
        }

        return showa == showb;
    }

    /**
     * The same message means equal id, appkey and pushid. Missing fields read as 0 or "" and
     * therefore compare equal.
     */
    private boolean isSameMes(JSONObject a, JSONObject b) {
        return ((getMessageId(a) == getMessageId(b)) && (getAppkey(a).equals(getAppkey(b)))
                && (a.optLong(MESSAGE_PUSHID) == (b.optLong(MESSAGE_PUSHID))));
    }

    /**
     * @param message
     * @return message's priority; if message's keyset does not contains this key, it will return lowest priority which is 0;
     */
    private int getMessagePriority(JSONObject message) {
        return (message.optInt(MESSAGE_PRIORITY_NAME, DEFAULT_MINIMUM_PRIORITY));
    }


    /**
     * 判断消息是否该在当前网络条件下显示<br>
     */
    public static boolean isDisplayAvailable(Context context, JSONObject message) {
        boolean display = true;
        final String sdisplay = getDisplaySetting(message);
        if (!TextUtils.isEmpty(sdisplay) && sdisplay.length() >= 14) {
            // The message is shown when the current network type matches any bit set in the flag.
            // If the network passes none of the four tests, display is false. An E1 shorter than
            // 14 characters skips the check and allows display.
            byte condition = (byte) sdisplay.charAt(13);
            byte network = MsgDeviceInfo.getNetworkType(context);
            if (!((MsgDeviceInfo.isWifi(network) && (condition & CONDITION_WIFI) == CONDITION_WIFI)
                    || (MsgDeviceInfo.is2G(network) && (condition & CONDITION_2G) == CONDITION_2G)
                    || (MsgDeviceInfo.is3G(network) && (condition & CONDITION_3G) == CONDITION_3G)
                    || (MsgDeviceInfo.is4G(network) && (condition & CONDITION_4G) == CONDITION_4G))) {
                display = false;
            }
        }
        return display;
    }

    /**
     * 判断消息在客户端是否可以显示<br>
     * 条件是：消息没有E1字段，或者有E1字段但仍在有效显示时段内
     */
    public static boolean isMessageAvailable(Context context, JSONObject message) {
        boolean display = false;
        String sdisplay = getDisplaySetting(message);
        if (!TextUtils.isEmpty(sdisplay) && sdisplay.length() >= 14) {
            // Compares whole seconds against the end time. The delay check also rejects messages
            // that have no future slot.
            long now = System.currentTimeMillis() / 1000;
            long end = Long.valueOf(sdisplay.substring(0, 13)) / 1000;
            long delay = getDelay(message);

            MsgLogger.i(TAG, "isMessageAvailable delay " + delay);
            MsgLogger.i(TAG, "isMessageAvailable now " + now);
            MsgLogger.i(TAG, "isMessageAvailable end " + end);
            // Example: an end of 20:00:00.999 and a now of 20:00:00.500 fall in the same second,
            // so the message still counts as available.
            if (-1 != delay && now <= end) {
                display = true;
            }
        } else {
            display = true;
        }
        return display;
    }

    /**
     * Whether a forced message's recorded show time equals the slot it would be forced into. In
     * the half-effect window it may be anywhere from the last show time to the end time.
     */
    public static boolean isForce2Display(Context context, JSONObject message) {
        /**
         * 判断该消息以强制显示方式在该时段内显示过
         * 只有设置了强制显示的消息才有可能满足
         */
        boolean display;
        String sdisplay = getDisplaySetting(message);
        if (TextUtils.isEmpty(sdisplay) || sdisplay.length() < 15) {
            display = false;
        } else if (!isForceDisplay(message)) {
            display = false;
        } else {
            long show = 0;
            try {
                // A missing show is printed and leaves show at 0.
                show = message.getLong(MESSAGE_SHOW_TIME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // getLastShowTime and isHalfEffect both parse E1 again, so malformed E1 throws from
            // here too.
            long end = Long.valueOf(sdisplay.substring(0, 13));
            // For a forced message this is the slot it is expected to occupy, worked out from the
            // end time and the periods.
            long last = getLastShowTime(sdisplay);
            boolean isHalfEffect = isHalfEffect(message);
            // In the half-effect window any recorded show from the last show time to the end time,
            // both included, counts. Otherwise only an exact match does, so a show of 17:55
            // matches a last show time of 17:55 but 17:56 does not.
            if (isHalfEffect && (last < end)) {
                display = isForce2DisplayDuringPeriodOfTime(show, last, end);
            } else {
                MsgLogger.e(TAG, "show= " + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(show)));
                MsgLogger.e(TAG, "last= " + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(last)));
                display = (last == show);
            }
        }
        return display;
    }

    /**
     * Returns whether show lies between last1 and last2. When last1 is greater than last2, no show
     * value qualifies.
     */
    public static boolean isForce2DisplayDuringPeriodOfTime(long show, long last1, long last2) {
        MsgLogger.e(TAG, "show = " + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(show)));
        MsgLogger.e(TAG, "last1 = " + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(last1)));
        MsgLogger.e(TAG, "last2 = " + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(last2)));
        boolean display;
        // Both bounds are inclusive.
        if (((last1 <= show) && (last2 >= show))) {
            MsgLogger.d(TAG, "在展示范围内");
            display = true;
        } else {
            MsgLogger.d(TAG, "不在展示范围内");
            display = false;
        }
        return display;
    }

    /**
     * Builds one record entry, an appkey with a one-element pushid list, storing the pushid as a
     * long. Returns null when the message lacks appkey or pushid, and callers then skip adding it.
     */
    private JSONObject createNewExpiredRec(JSONObject jo) {
        JSONObject jsonObject = null;
        JSONArray array;
        try {
            jsonObject = new JSONObject();

            jsonObject.put(RECORD_KEY_APPKEY, jo.getString(MESSAGE_APPKEY));
            array = new JSONArray();
            array.put(jo.getLong(MESSAGE_PUSHID));
            jsonObject.put(RECORD_KEY_PUSHID, array);
        } catch (JSONException e) {
            jsonObject = null;
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Adds the message's pushid under its appkey in the expired record, creating the appkey entry
     * if needed, then drops it from the undisplayed record. An already present pushid returns
     * early and leaves the undisplayed record unchanged. The temp copy follows each change.
     */
    public void addExpiredRecord(JSONObject jo) {
        try {
            JSONArray array;
            JSONArray comArray = getExpiredRecord();
            JSONArray newArray;
            boolean nullFlag = true;
            // A stored record that is missing or empty takes the else branch and starts a fresh
            // one-entry array.
            if (comArray != null && comArray.length() > 0) {
                newArray = new JSONArray();
                for (int i = 0; i < comArray.length(); i++) {
                    JSONObject record = comArray.getJSONObject(i);
                    String appkey = record.getString(RECORD_KEY_APPKEY);
                    // jo.getString throws when the message has no appkey, and the catch then skips
                    // the whole update, including the removal from the undisplayed record.
                    if (appkey.equals(jo.getString(MESSAGE_APPKEY))) {
                        nullFlag = false;
                        array = record.getJSONArray(RECORD_KEY_PUSHID);
                        if (array == null || array.length() <= 0) {
                            array = new JSONArray();
                        } else {
                            for (int j = 0; j < array.length(); j++) {
                                if (array.getLong(j) == jo.getLong(MESSAGE_PUSHID)) {
                                    return;
                                }
                            }
                        }
                        // The new pushid goes at the end of its appkey's list, and the rebuilt
                        // entry keeps its original position in the record.
                        array.put(jo.getLong(MESSAGE_PUSHID));
                        JSONObject updatedRecord = new JSONObject();
                        updatedRecord.put(RECORD_KEY_APPKEY, jo.getString(MESSAGE_APPKEY));
                        updatedRecord.put(RECORD_KEY_PUSHID, array);
                        newArray.put(updatedRecord);
                    } else
                        newArray.put(record);
                    // After the last element, a record for a new appkey is appended when no entry
                    // matched.
                    if (nullFlag && comArray.length() - 1 == i) {
                        // Runs only on the last element and only when no entry matched, so a
                        // record with several other appkeys still gains a single new entry.
                        JSONObject newRecord = createNewExpiredRec(jo);
                        if (newRecord != null)
                            newArray.put(newRecord);
                    }
                }
                setExpiredRecord(newArray);
                setExpiredRecordTemp(newArray);
            } else {
                newArray = new JSONArray();
                JSONObject newRecord = createNewExpiredRec(jo);
                // If the message lacks appkey or pushid nothing is written, but the message is
                // still removed from the undisplayed record below.
                if (newRecord != null) {
                    newArray.put(newRecord);
                    setExpiredRecord(newArray);
                    setExpiredRecordTemp(newArray);
                }
            }
            MessageStorage.removeUnDisRec(mContext, jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key is missing, empty or holds text that is not a JSON array; the
     * parse error is printed.
     */
    public JSONArray getExpiredRecord() {
        JSONArray array = null;
        String content = MyShareStore.getString(mContext, EXPIRED_MES_RECORD_NAME, null);
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return array;
    }

    /**
     * Empty arrays are never written, so this cannot clear the record; use removeExpiredRecord for
     * that.
     */
    private void setExpiredRecord(JSONArray array) {
        if (array != null && array.length() > 0)
            MyShareStore.write(mContext, EXPIRED_MES_RECORD_NAME, array.toString());
    }

    public void removeExpiredRecord() {
        MyShareStore.remove(mContext, EXPIRED_MES_RECORD_NAME);
    }

    /**
     * Mirrors setExpiredRecord under the temp key with the same rule; addExpiredRecord writes both
     * keys with the same array.
     */
    private void setExpiredRecordTemp(JSONArray array) {
        if (array != null && array.length() > 0)
            MyShareStore.write(mContext, EXPIRED_MES_RECORD_NAME_TEMP, array.toString());
    }

    public void removeExpiredRecordTemp() {
        MyShareStore.remove(mContext, EXPIRED_MES_RECORD_NAME_TEMP);
    }

    public JSONArray getExpiredRecordTemp() {
        JSONArray array = null;
        String content = MyShareStore.getString(mContext, EXPIRED_MES_RECORD_NAME_TEMP, null);
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return array;
    }

    /**
     * Pending-delete lists in the same appkey-to-pushids layout. In this class they are read
     * through MyShareStore by getDeleteDisRecord, getDeleteExpRecord and delete.
     */
    private static final String DELETE_DISPLAYED_RECORD_NAME = "ready_to_delete_dis";

    private static final String DELETE_EXPIRED_RECORD_NAME = "ready_to_delete_exp";

    /**
     * null when the displayed pending-delete list is missing, empty or malformed.
     */
    private JSONArray getDeleteDisRecord() {
        JSONArray array = null;
        String content = MyShareStore.getString(mContext, DELETE_DISPLAYED_RECORD_NAME, null);
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return array;
    }

    /**
     * null when the expired pending-delete list is missing, empty or malformed.
     */
    private JSONArray getDeleteExpRecord() {
        JSONArray array = null;
        String content = MyShareStore.getString(mContext, DELETE_EXPIRED_RECORD_NAME, null);
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return array;
    }

    /**
     * Deletes a message body by its appkey+pushid key. A message missing either field maps to ""
     * and removes that shared slot instead.
     */
    public void removeMes(JSONObject jo) {
        mSharedStore.remove(mesKeyFormat(jo));
        mSharedStore.commit();
    }

    /**
     * Key is appkey followed by pushid. A message missing either gets key "", and all such
     * messages share one slot.
     */
    public void writeMesContent(JSONObject jo) {
        mSharedStore.putString(mesKeyFormat(jo), jo.toString());
        mSharedStore.commit();
    }

    /**
     * Writes raw content under a key chosen by the caller, without going through mesKeyFormat.
     */
    public void writeMesContent(String key, String content) {
        mSharedStore.putString(key, content);
        mSharedStore.commit();
    }

    /**
     * Returns "" for a missing key, which readMessage and hasUnDisMes treat as absent.
     */
    public String readMesContent(String key) {
        return mSharedStore.getString(key, "");
    }

    /**
     * null for a missing body or one that fails to parse as a JSON object.
     */
    public JSONObject readMessage(String key) {

        try {
            String content = readMesContent(key);
            if (!TextUtils.isEmpty(content))
                return new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks whether a body is stored under the message's key; it looks at the body store, not at
     * the undisplayed record.
     */
    public boolean hasUnDisMes(JSONObject jo) {
        String mesKey = mesKeyFormat(jo);
        String mesContent = readMesContent(mesKey);
        return (!TextUtils.isEmpty(mesContent) && !"".equals(mesContent));
    }

    /**
     * Reads the displayed record through MyShareStore and logs the raw text. It is null when
     * missing, empty or malformed.
     */
    public JSONArray getDisplayRecord() {
        JSONArray array = null;
        String content = MyShareStore.getString(mContext, DISPLAYED_MES_RECORD_NAME, null);
        MsgLogger.e(TAG, "MessageStorageHelper -- content-- " + content);
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return array;
    }

    /**
     * Temp copy of the displayed record, read the same way; null when missing, empty or malformed.
     */
    public JSONArray getDisplayRecordTemp() {
        JSONArray array = null;
        String content = MyShareStore.getString(mContext, DISPLAYED_MES_RECORD_NAME_TEMP, null);
        MsgLogger.e(TAG, "MessageStorageHelper -- temp display record content-- " + content);
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return array;
    }

    /**
     * Removes the temp key from msg_store, while writeToDisRecTemp and getDisplayRecordTemp use
     * MyShareStore.
     */
    public void removeOldDisplayedFieldTemp() {
        MsgLogger.e(TAG, "CORE--display message record temp removed");
        mSharedStore.remove(DISPLAYED_MES_RECORD_NAME_TEMP);
        mSharedStore.commit();
    }

    /**
     * Unlike the expired setters, an empty array is still written here as []; only null is
     * ignored.
     */
    public void writeToDisRecTemp(JSONArray array) {
        MsgLogger.e(TAG, "CORE--display message record temp writeToDisRec  " + array);
        if (array != null) {
            MyShareStore.write(mContext, DISPLAYED_MES_RECORD_NAME_TEMP, array.toString());
        }
    }

    /**
     * Reads the displayed-record key from msg_store, not through MyShareStore as getDisplayRecord
     * does.
     */
    public JSONArray getOldDisplayRecord() {
        JSONArray array = null;
        String oldcontent = mSharedStore.getString(DISPLAYED_MES_RECORD_NAME, null);
        MsgLogger.e(TAG, "MessageStorageHelper -- old content-- " + oldcontent);
        if (!TextUtils.isEmpty(oldcontent)) {
            try {
                array = new JSONArray(oldcontent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public boolean hasOldDisRec() {
        return false;
    }

    public JSONArray addOldDisRec(JSONArray comArray) {
        JSONArray newArray = new JSONArray();
        return newArray;
    }

    /**
     * Clears the displayed-record key in msg_store only; the copy read by getDisplayRecord goes
     * through MyShareStore.
     */
    public void removeOldDisplayedField() {
        mSharedStore.remove(DISPLAYED_MES_RECORD_NAME);
        mSharedStore.commit();
    }

    /**
     * Writes through MyShareStore. null is ignored and an empty array is stored as [].
     */
    public void writeToDisRec(JSONArray array) {
        MsgLogger.e(TAG, "CORE--writeToDisRec  " + array);
        if (array != null) {
            MyShareStore.write(mContext, DISPLAYED_MES_RECORD_NAME, array.toString());
        }
    }

    /**
     * 获取参数指定appkey对应的pushid集合
     * */
    public JSONArray getSelectionDisPushids(JSONObject target) {
        try {
            // Returns the pushid list of the first entry whose appkey matches the target's. A
            // matching entry with no pushids, no match, a target without appkey or a malformed
            // record all give null, the last two through the catch.
            if (target == null || target.length() <= 0) {
                return null;
            }
            JSONArray array = getDisplayRecord();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Only the first matching entry is used; later entries with the same appkey
                    // are not read.
                    if (json.getString(RECORD_KEY_APPKEY).equals(target.getString(RECORD_KEY_APPKEY))) {
                        JSONArray pushidArray = json.getJSONArray(RECORD_KEY_PUSHID);
                        if (pushidArray != null && pushidArray.length() > 0) {
                            return pushidArray;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getSelectionDeleteDisPushids(JSONObject target) {
        try {
            if (target == null || target.length() <= 0) {
                return null;
            }
            // Same lookup as getSelectionDisPushids, run over the displayed pending-delete list.
            JSONArray array = getDeleteDisRecord();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json.getString(RECORD_KEY_APPKEY).equals(target.getString(RECORD_KEY_APPKEY))) {
                        JSONArray pushidArray = json.getJSONArray(RECORD_KEY_PUSHID);
                        if (pushidArray != null && pushidArray.length() > 0) {
                            return pushidArray;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getSelectionUnDisPushids(JSONObject target) {
        try {
            if (target == null || target.length() <= 0) {
                return null;
            }
            // Same lookup over the undisplayed record in msg_store.
            JSONArray array = getUnDisplayRecord();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json.getString(RECORD_KEY_APPKEY).equals(target.getString(RECORD_KEY_APPKEY))) {
                        JSONArray pushidArray = json.getJSONArray(RECORD_KEY_PUSHID);
                        if (pushidArray != null && pushidArray.length() > 0) {
                            return pushidArray;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getSelectionExpPushids(JSONObject target) {
        try {
            if (target == null || target.length() <= 0) {
                return null;
            }
            // Same lookup over the expired record read through MyShareStore.
            JSONArray array = getExpiredRecord();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json
                            .getString(RECORD_KEY_APPKEY)
                            .equals(target
                                    .getString(RECORD_KEY_APPKEY))) {
                        JSONArray pushidArray = json
                                .getJSONArray(RECORD_KEY_PUSHID);
                        if (pushidArray != null && pushidArray.length() > 0) {
                            return pushidArray;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray getSelectionDeleteExpPushids(JSONObject target) {
        try {
            if (target == null || target.length() <= 0) {
                return null;
            }
            // Same lookup over the expired pending-delete list.
            JSONArray array = getDeleteExpRecord();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (json
                            .getString(RECORD_KEY_APPKEY)
                            .equals(target
                                    .getString(RECORD_KEY_APPKEY))) {
                        JSONArray pushidArray = json
                                .getJSONArray(RECORD_KEY_PUSHID);
                        if (pushidArray != null && pushidArray.length() > 0) {
                            return pushidArray;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取未展示记录
     */
    public JSONArray getUnDisplayRecord() {
        JSONArray array = null;
        // The default is "", so a missing key gives null.
        String content = mSharedStore.getString(UNDISPLAYED_MES_RECORD_NAME, "");
        if (!TextUtils.isEmpty(content))
            try {
                array = new JSONArray(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return array;
    }

    public void writeToUnDisRec(JSONArray array) {
        // An empty array is ignored, so removing the last pushid leaves the old record in storage.
        if (array != null && array.length() > 0) {
            // This overwrites the whole record, so callers pass the complete rebuilt array.
            mSharedStore.putString(UNDISPLAYED_MES_RECORD_NAME, array.toString());
            mSharedStore.commit();
        }
    }

    /**
     * Returns "" for an empty appkey or a pushid of 0. For example, appkey "ab" with pushid 12
     * gives "ab12".
     */
    public static String mesKeyFormat(String appkey, long pushid) {
        return TextUtils.isEmpty(appkey) || 0 == pushid ? "" : (new StringBuilder(appkey).append(String.valueOf(pushid))).toString();
    }

    /**
     * Loads stored message bodies for this app's appkey only. Returns null when the record is
     * empty, has no entry for the app, or is malformed. Missing bodies are skipped.
     */
    public List<JSONObject> getUnDisMes() {
        try {
            JSONArray array = getUnDisplayRecord();
            if (array != null && array.length() > 0) {
                List<JSONObject> lists = new ArrayList<JSONObject>();
                JSONObject object;
                String mesKey;
                JSONObject mes;
                // The current appkey is read from the app's assets, so only this app's pushids are
                // loaded even when the record holds other apps.
                String curAppkey = MsgDeviceInfo.getCurrentAppKeyFromAssets(mContext);
                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);
                    String appkey = object.getString(MESSAGE_APPKEY);
                    // Only the first entry with this app's appkey is read, and its list is
                    // returned even when none of its bodies were found.
                    if (curAppkey.equals(appkey)) {
                        JSONArray pushids = object.getJSONArray(MESSAGE_PUSHID);
                        for (int j = 0; j < pushids.length(); j++) {
                            mesKey = mesKeyFormat(appkey, pushids.getLong(j));
                            mes = readMessage(mesKey);
                            if (mes != null && mes.length() > 0) {
                                lists.add(mes);
                            }
                        }
                        return lists;
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String mesKeyFormat(JSONObject mes) {
        try {
            if (mes != null && mes.length() > 0) {
                // getLong also accepts a numeric string pushid. A missing appkey or pushid throws
                // and is caught, so the result is "".
                return mesKeyFormat(mes.getString(MESSAGE_APPKEY), mes.getLong(MESSAGE_PUSHID));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds keys for every appkey's pushids in record order, unlike getUnDisMes, which reads only
     * the current app. Returns null for empty input or when an entry is malformed.
     */
    public List<String> getUnDisMesKeys(JSONArray array) {
        try {
            if (array != null && array.length() > 0) {
                List<String> keys = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String appkey = object.getString(MESSAGE_APPKEY);
                    JSONArray pushids = object.getJSONArray(MESSAGE_PUSHID);
                    for (int j = 0; j < pushids.length(); j++) {
                        // Each key matches the one writeMesContent used, so readMesContent can
                        // fetch the body.
                        keys.add(mesKeyFormat(appkey, pushids.getLong(j)));
                    }
                }
                return keys;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the whole undisplayed record with a single entry for this message, which drops the
     * entries of other apps.
     */
    public void createNewUnDisRec(JSONObject message) {
        try {
            JSONObject jsonObject;
            JSONArray jsonArray;
            // A null or empty message returns without touching storage, and a message missing
            // appkey or pushid throws and is caught.
            if (message == null || message.length() <= 0) {
                return;
            }
            jsonArray = new JSONArray();
            jsonObject = new JSONObject();
            jsonObject.put(MESSAGE_APPKEY, message.getString(MESSAGE_APPKEY));
            JSONArray pushidArray;
            pushidArray = new JSONArray();
            // The pushid is stored here as a string, while other paths store longs. getLong still
            // reads both forms.
            pushidArray.put(message.getString(MESSAGE_PUSHID));
            jsonObject.put(MESSAGE_PUSHID, pushidArray);
            jsonArray.put(jsonObject);
            writeToUnDisRec(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 未展示记录相关操作
     */
    public void unDisRecordOperation(JSONArray array, JSONObject jsonObject, boolean isAdd) {
        // Rebuilds the record with the pushid added to its appkey's entry when isAdd is true, or
        // removed from it otherwise, then writes it. When adding, the new pushid goes first and an
        // existing copy returns early without any write. An unknown appkey gains its own entry
        // only when adding.
        JSONObject json = null;
        try {
            List<JSONObject> list = new ArrayList<JSONObject>();
            List<Long> pushids = null;
            boolean flag = true;
            // An empty array skips the loop, and the empty result is then not written by
            // writeToUnDisRec, so an add to an empty record has no effect.
            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                if (json.getString(RECORD_KEY_APPKEY).equals(jsonObject.getString(RECORD_KEY_APPKEY))) {
                    flag = false;
                    JSONArray pushidArr = json.getJSONArray(RECORD_KEY_PUSHID);
                    pushids = new ArrayList<Long>();
                    if (isAdd) {
                        pushids.add(jsonObject.getLong(RECORD_KEY_PUSHID));
                    }
                    for (int j = 0; j < pushidArr.length(); j++) {
                        // Example: entry [7, 3] with isAdd and pushid 5 gives [5, 7, 3], and
                        // removing 7 gives [3]. Removing the only pushid leaves an empty list for
                        // that appkey, which is written as long as the record has other entries.
                        if (pushidArr.getLong(j) != jsonObject.getLong(RECORD_KEY_PUSHID)) {
                            pushids.add(pushidArr.getLong(j));
                        } else {
                            if (isAdd) {
                                return;
                            }
                        }
                    }
                    JSONObject newObj = new JSONObject();
                    newObj.put(MESSAGE_APPKEY, jsonObject.getString(RECORD_KEY_APPKEY));
                    // The Long values are stored as JSON numbers, while createNewUnDisRec stores a
                    // string.
                    JSONArray jsonArray = new JSONArray(pushids);
                    newObj.put(MESSAGE_PUSHID, jsonArray);
                    list.add(newObj);
                } else {
                    list.add(json);
                }
                if (array.length() - 1 == i) {
                    if (flag) {
                        if (isAdd) {
                            JSONObject newJsonObj = new JSONObject();
                            JSONArray pushidArray = new JSONArray();
                            pushidArray.put(jsonObject.getLong(RECORD_KEY_PUSHID));
                            newJsonObj.put(MESSAGE_APPKEY, jsonObject.getString(RECORD_KEY_APPKEY));
                            newJsonObj.put(MESSAGE_PUSHID, pushidArray);
                            list.add(newJsonObj);
                        }
                    }
                }
            }
            array = new JSONArray(list);
            writeToUnDisRec(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建展示记录
     */
    public void createNewDisRec(JSONObject jsonObject) {
        JSONArray arr;
        JSONObject json;
        JSONArray pushids;
        // Overwrites the displayed record and its temp copy with a single entry. The pushid is
        // read as a string, and any exception, not only JSONException, is caught and ignored.
        if (jsonObject == null) {
            return;
        }
        if (jsonObject.length() <= 0) {
            return;
        }
        try {
            arr = new JSONArray();
            json = new JSONObject();
            json.put(RECORD_KEY_APPKEY, jsonObject.getString(RECORD_KEY_APPKEY));
            pushids = new JSONArray();
            pushids.put(jsonObject.getString(RECORD_KEY_PUSHID));
            json.put(RECORD_KEY_PUSHID, pushids);
            arr.put(json);
            writeToDisRec(arr);
            writeToDisRecTemp(arr);

        } catch (Exception e) {
        }
    }

    /**
     * 展示记录相关操作
     */
    public void disRecordOperation(JSONArray array, JSONObject jsonObject) {

        // Puts the pushid at the front of its appkey's entry, or appends a new entry for an
        // unknown appkey, then writes the displayed record and its temp copy. A pushid already
        // present returns before any write, and an empty input array writes [] to both keys.
        boolean flag = true;
        try {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (json.getString(RECORD_KEY_APPKEY).equals(jsonObject.getString(RECORD_KEY_APPKEY))) {
                    flag = false;
                    JSONArray pushidArr = json.getJSONArray(RECORD_KEY_PUSHID);
                    List<Long> pushids = new ArrayList<Long>();
                    pushids.add(jsonObject.getLong(RECORD_KEY_PUSHID));
                    boolean changeFlag = true;
                    // Example: entry [4, 9] with pushid 6 becomes [6, 4, 9]. With pushid 4 the
                    // loop breaks at once and nothing is written.
                    for (int j = 0; j < pushidArr.length(); j++) {
                        if (pushidArr.getLong(j) == jsonObject.getLong(RECORD_KEY_PUSHID)) {
                            changeFlag = false;
                            break;
                        } else {
                            pushids.add(pushidArr.getLong(j));
                        }
                    }
                    if (changeFlag) {
                        // The entry object from the parsed array is changed in place and then
                        // reused in the new list.
                        json.put(RECORD_KEY_PUSHID, new JSONArray(pushids));
                        list.add(json);
                    } else {
                        return;
                    }
                } else {
                    list.add(json);
                }
                // Runs on the last element only when no entry matched the appkey.
                if (array.length() - 1 == i && flag) {
                    JSONObject newJosn = new JSONObject();
                    JSONArray pushidArr = new JSONArray();
                    pushidArr.put(jsonObject.getLong(RECORD_KEY_PUSHID));
                    newJosn.put(RECORD_KEY_APPKEY, jsonObject.getString(RECORD_KEY_APPKEY));
                    newJosn.put(RECORD_KEY_PUSHID, pushidArr);
                    list.add(newJosn);
                }
            }
            writeToDisRec(new JSONArray(list));
            writeToDisRecTemp(new JSONArray(list));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 0 when no time has been saved.
     */
    public long getLastestDisplayTime() {
        return mSharedStore.getLong(LATEST_DISPLAY_TIME, 0);
    }

    public void saveLastestDisplayTime(long time) {
        mSharedStore.putLong(LATEST_DISPLAY_TIME, time);
        mSharedStore.commit();
    }


    /**
     * Snapshot of ids, app info, common file data, the undisplayed record and its message bodies,
     * for syncAllData on another copy. Unreadable bodies are skipped, and a JSON error returns
     * what was built so far.
     */
    public JSONObject getSyncAllData() {
        JSONObject base = new JSONObject();
        try {
            base.put("uid", WoTuiUUID.getInstance(mContext).getUUID());
            base.put("sdk_version", 12);
            base.put("sdk_time", AppStorageHelper.getInstance(mContext).getSdkTime());
            base.put("announce_infos", AppStorageHelper.getInstance(mContext).getAppInfos());
            String data = FileOperation.readByBuffered(mContext);
            if (!TextUtils.isEmpty(data))
                base.put(COMMON_DATA, data);
            JSONArray undisrecord = getUnDisplayRecord();
            if (undisrecord != null && undisrecord.length() > 0) {
                base.put(UNDISPLAYED_MES_RECORD_NAME, undisrecord);
                // Bodies are gathered for every appkey in the record, not only this app's.
                List<String> keys = getUnDisMesKeys(undisrecord);
                if (keys != null && keys.size() > 0) {
                    JSONArray messages = new JSONArray();
                    for (int i = 0; i < keys.size(); i++) {
                        String mesContent = readMesContent(keys.get(i));
                        if (!TextUtils.isEmpty(mesContent)) {
                            // A body that fails to parse throws here. Because messages is put only
                            // after the loop, the snapshot then has no message array at all.
                            JSONObject jo = new JSONObject(mesContent);
                            messages.put(jo);
                        }
                    }
                    base.put("message", messages);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return base;

    }

    /**
     * Applies a getSyncAllData snapshot. Known keys go to their own stores, and any other key,
     * such as undisplayed_record, is written to msg_store as JSON array text. A JSONException
     * partway skips the single commit after the loop, and a non-array value under an unknown key
     * throws.
     */
    public void syncAllData(JSONObject base) {
        if (base != null && base.length() > 0) {
            try {
                JSONArray array;
                Iterator<String> keys = base.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The uid is written as the session id here, not as the UUID it was read from.
                    if ("uid".equals(key)) {
                        SessionTool.getInstance(mContext).writeSid(
                                base.getString(key));
                    } else if ("sdk_time".equals(key)) {
                        AppStorageHelper.getInstance(mContext).writeSdkTime(
                                base.getLong(key));
                    } else if ("sdk_version".equals(key)) {
                        // sdk_version is stored in msg_store as an int under its own name.
                        mSharedStore.putInt(key, base.getInt(key));
                    } else if ("message".equals(key)) {
                        array = base.getJSONArray(key);
                        JSONObject message;
                        for (int i = 0; i < array.length(); i++) {
                            message = array.getJSONObject(i);
                            // Message bodies are keyed by mesKeyFormat, the same keys
                            // readMesContent uses, so getUnDisMes can find them after the sync.
                            mSharedStore.putString(mesKeyFormat(message),
                                    message.toString());
                        }
                    } else if ("announce_infos".equals(key)) {
                        array = base.getJSONArray(key);
                        AppStorageHelper.getInstance(mContext).saveAppInfos(
                                array);
                    } else if (COMMON_DATA.equals(key)) {
                        String data = base.getString(COMMON_DATA);
                        FileOperation.writeSDFile(mContext, data, false);

                    } else {
                        mSharedStore.putString(key, base.getJSONArray(key)
                                .toString());
                    }
                }
                // One commit covers every put made in the loop.
                mSharedStore.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes one pushid from an appkey's entry in the displayed or expired record. Nothing is
     * written when the appkey or pushid is not found, since the method returns early. The edited
     * entry moves to the end.
     */
    public void removePushidFromCommon(boolean isDisplayedRec,
                                       String thisAppkey, long thisPushid) {
        try {
            if (thisAppkey != null && thisAppkey.length() > 0) {
                String rec;
                if (isDisplayedRec) {
                    rec = MyShareStore.getString(mContext, DISPLAYED_MES_RECORD_NAME, null);
                } else {
                    rec = MyShareStore.getString(mContext, EXPIRED_MES_RECORD_NAME, null);
                }
                if (!TextUtils.isEmpty(rec)) {
                    JSONArray recArr = new JSONArray(rec);
                    if (recArr == null || recArr.length() <= 0) {
                        return;
                    }
                    JSONObject recObj;
                    List<JSONObject> recList = new ArrayList<JSONObject>();
                    JSONObject newRecObj = null;
                    // Empty entries are skipped and so drop out of the rewritten record.
                    for (int i = 0; i < recArr.length(); i++) {
                        recObj = recArr.getJSONObject(i);
                        if (recObj == null || recObj.length() <= 0) {
                            continue;
                        }

                        if (thisAppkey.equals(recObj.getString(RECORD_KEY_APPKEY))) {
                            JSONArray pushids = recObj.getJSONArray(RECORD_KEY_PUSHID);
                            List<Long> copypushids = new ArrayList<Long>();
                            boolean flag = true;
                            // Example: entry [3, 8, 3] with pushid 3 becomes [8]; every copy of
                            // the pushid is removed.
                            for (int j = 0; j < pushids.length(); j++) {
                                if (pushids.getLong(j) != thisPushid) {
                                    copypushids.add(pushids.getLong(j));
                                } else {
                                    flag = false;
                                }
                            }
                            if (!flag) {
                                newRecObj = new JSONObject();
                                newRecObj.put(RECORD_KEY_APPKEY, recObj.getString(RECORD_KEY_APPKEY));
                                newRecObj.put(RECORD_KEY_PUSHID, new JSONArray(copypushids));
                            } else {
                                // Any entry for the appkey that lacks the pushid ends the method
                                // with nothing written, even if a later entry for the same appkey
                                // has it.
                                return;
                            }
                        } else {
                            recList.add(recObj);
                        }
                    }
                    if (newRecObj != null && newRecObj.length() > 0) {
                        recList.add(newRecObj);
                    }
                    // Only the main key is rewritten; the temp copies keep their old content.
                    if (isDisplayedRec) {
                        MyShareStore.write(mContext, DISPLAYED_MES_RECORD_NAME, new JSONArray(recList).toString());
                    } else {
                        MyShareStore.write(mContext, EXPIRED_MES_RECORD_NAME, new JSONArray(recList).toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the displayed pending-delete list first, then the expired one.
     */
    public void clearDisplayOrExpired() {
        MsgLogger.e(TAG, "MyShareStore...  remove...  ");
        delete(mContext, DELETE_DISPLAYED_RECORD_NAME);
        delete(mContext, DELETE_EXPIRED_RECORD_NAME);
    }

    /**
     * For each pushid listed under the pending-delete key, removes it from the matching displayed
     * or expired record. The pending-delete lists themselves are left in storage.
     */
    private void delete(Context context, String type) {
        try {
            if (DELETE_DISPLAYED_RECORD_NAME.equals(type) || DELETE_EXPIRED_RECORD_NAME.equals(type)) {
                // type is always one of the two pending-delete keys at this point, so the lookup
                // reads the key that was passed in.
                String reaRec = MyShareStore.getString(context, DELETE_DISPLAYED_RECORD_NAME.equals(type) ? DELETE_DISPLAYED_RECORD_NAME : DELETE_EXPIRED_RECORD_NAME, null);
                if (!TextUtils.isEmpty(reaRec)) {
                    JSONArray reaArr = new JSONArray(reaRec);
                    if (reaArr == null || reaArr.length() <= 0) {
                        return;
                    }
                    for (int i = 0; i < reaArr.length(); i++) {
                        JSONObject reaObject = reaArr.getJSONObject(i);
                        if (reaObject == null || reaObject.length() <= 0) {
                            continue;
                        }
                        JSONArray reaPushids = reaObject.getJSONArray(RECORD_KEY_PUSHID);
                        if (reaPushids != null && reaPushids.length() > 0) {
                            for (int j = 0; j < reaPushids.length(); j++) {
                                // Each pushid is removed through its own read, edit and write of
                                // the record, and the boolean picks the displayed record for the
                                // displayed list and the expired record otherwise.
                                MessageStorageHelper.getInstance(context).removePushidFromCommon(DELETE_DISPLAYED_RECORD_NAME.equals(type), reaObject.getString(RECORD_KEY_APPKEY), reaPushids.getLong(j));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

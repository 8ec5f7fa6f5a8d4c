/*
 * Resolves the device's phone number, preferring a value cached in ExtDataStorage and otherwise
 * reading the line number from TelephonyManager. The cached value is used only while the IMSI
 * stored with it matches the current SIM. fetchPhoneNumberFromHTTP can also ask a server for the
 * number, at most once per UPDATE_INTERVAL, tracked by a timestamp in MsgSharedStore. Any answer
 * it gets is written, with its IMSI, into the same cache that getPhoneNumber reads.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.unicom.push.core.storage.ExtDataStorage;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DetectPhoneNumber {

	private static final String TAG = DetectPhoneNumber.class.getName();
	private static final String STORE_PHONE_UPDATE_TIME = "net_phone_time";
	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; it is computed in int arithmetic, where
	 * it fits.
	 */
	private static final long UPDATE_INTERVAL = 1 * 24 * 60 * 60 * 1000; // one day
	
	private static MsgSharedStore getMsgSharedStore(Context context) {
        return new MsgSharedStore(context, "msg_store_service");
    }
	
	/**
	 * A cached number is returned only when a non-empty stored IMSI equals the current SIM's. An
	 * empty stored IMSI or a mismatch falls through to the device, and a non-empty device answer
	 * replaces both cached values. Returns null when neither source gives a number.
	 */
	public static String getPhoneNumber(Context context) {
		String phonenumber = ExtDataStorage.getInstance(context).getPhoneNumber();
		if (!TextUtils.isEmpty(phonenumber)) {
			String imsi = ExtDataStorage.getInstance(context).getIMSI();
			String currentImsi = MsgDeviceInfo.getSim(context);
			if (!TextUtils.isEmpty(imsi)) {
				if (imsi.equals(currentImsi)) {
					return check(phonenumber);
				} else {
					MsgLogger.e(TAG, "imsi changed, saved : " + imsi + ", current : " + currentImsi);
				}
			}
		}
		
		String number = getPhoneNumberFromDevice(context);
		if (!TextUtils.isEmpty(number)) {
			ExtDataStorage.getInstance(context).setPhoneNumber(number);
			ExtDataStorage.getInstance(context).setIMSI(MsgDeviceInfo.getSim(context));
			return check(number);
		}
		
		return null;
	}
	
	/**
	 * Returns the number unchanged.
	 */
	private static String check(String phonenumber) {
		return phonenumber;
	}
	
	public static void fetchPhoneNumberFromHTTP(final Context context, final String uid, final String token) {
		if (TextUtils.isEmpty(token)) {
			// If token is empty, can't fetch phone number from server.
			return;
		}
		
		// if wifi, ignore.
		if (MsgDeviceInfo.isWifi(MsgDeviceInfo.getNetworkType(context))) {
			return;
		}
		
		// if non-unicom sim, ignore.
		final String imsi = MsgDeviceInfo.getSim(context);
		// Stops on a missing IMSI or one without the 46001 prefix, before the rate-limit timestamp
		// is touched.
		if (TextUtils.isEmpty(imsi) || !imsi.startsWith("46001")) {
			return;
		}
		
		MsgSharedStore store = getMsgSharedStore(context);
		final long lastUpdateTime = store.getLong(STORE_PHONE_UPDATE_TIME, 0);
		long currentTime = new Date().getTime();
		
		final long interval = currentTime - lastUpdateTime;
		// The new time is committed before the request is made, so a failed or empty response
		// still uses up the attempt. A stored value of 0 (never set) lets the first call through.
		// Example: last update at 0 and now at 90,000,000 gives an interval of at least
		// 86,400,000, so it proceeds, while a call an hour later returns here.
		if (interval >= UPDATE_INTERVAL) {
			store.putLong(STORE_PHONE_UPDATE_TIME, currentTime);
			store.commit();
		} else {
			// update too fast, force exit.
			return;
		}
		
		final String url = MsgDeviceInfo.getPhoneNumberDetectUrl(context);
		
		if (TextUtils.isEmpty(url)) {
			return;
		}
		
		StringBuilder urlBuilder = new StringBuilder(url);
		urlBuilder.append("?uid=" + uid);
		urlBuilder.append("&token=" + token);
		urlBuilder.append("&imsi=" + imsi);
		urlBuilder.append("&from=unicom.push");
		UUID uuid = UUID.randomUUID();
		// A random UUID without its four hyphens gives 32 hex characters, which are sent as
		// unikey.
		String unikey = uuid.toString().replace("-", "");
		urlBuilder.append("&unikey=" + unikey);
		
		// doInBackground runs the GET off the main thread and returns the body only on HTTP 200,
		// otherwise null. onPostExecute then runs on the main thread and caches a non-empty body
		// together with the IMSI captured above.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				// the query carries the token, so only the base url is logged
				MsgLogger.i(TAG, "url is " + url);
				
				String result = null;
				try {
					HttpGet get = new HttpGet(params[0]);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(get);
					int code = response.getStatusLine().getStatusCode();
					if (code == HttpStatus.SC_OK) {
						result = EntityUtils.toString(response.getEntity());
						MsgLogger.e(TAG, "get phone number success, phonenumber = " + result);
					} else {
						MsgLogger.e(TAG, "get phone number failed, status code = " + code);
						result = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					MsgLogger.e(TAG, "get phone number throw exception");
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!TextUtils.isEmpty(result)) {
					ExtDataStorage.getInstance(context).setPhoneNumber(result);
					ExtDataStorage.getInstance(context).setIMSI(imsi);
					MsgLogger.i(TAG, "success, phone number = " + result);
				} else {
					MsgLogger.e(TAG, "failed, phone number is " + result);
				}
			}
		}.execute(urlBuilder.toString());
	}
	
	/**
	 * Returns an empty string for a null context. Returns null when the line number is null,
	 * empty, or the text null in any letter case. Callers test with TextUtils.isEmpty, so both
	 * results mean no number.
	 */
	private static String getPhoneNumberFromDevice(Context context) {
		String phoneNumber = "";
		if(context==null){
			return phoneNumber;
		}
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = manager.getLine1Number();
		if (phoneNumber==null||TextUtils.isEmpty(phoneNumber)||"null".equals(phoneNumber.toLowerCase())) {
		    return null;   
		}
		return phoneNumber;
		
	}
}

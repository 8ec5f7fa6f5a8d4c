/*
 * Static helpers that read device, SIM, network and app details from a Context, plus settings from
 * the unicom.properties asset. Each settings getter reopens and parses that asset on every call.
 * Each returns the key's value, null if the key is missing, or its initial default ("" or 0) if
 * the asset cannot be read; getCurrentChannelID also falls back to ExtDataStorage. All
 * context-taking methods except getSimNetworkType and getNetworkType return a default for a null
 * context, and those two need a non-null one. The byte from getNetworkType is classified as Wi-Fi,
 * 2G, 3G or 4G against MessageProtocalConstants.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brariria.msg.protocol.packets.MessageProtocalConstants;
import com.unicom.push.core.storage.ExtDataStorage;

import java.io.IOException;
import java.util.Properties;

public class MsgDeviceInfo {

	/**
	 * Operator labels returned by getSimOperatorName for the IMSI prefixes it recognises.
	 */
	public static final String CMCC = "中国移动";
	public static final String UNICOM = "中国联通";
	public static final String TELECOM = "中国电信";

	public static String getCurrentAppKeyFromAssets(Context cxt) {
		// Returns "" when the asset cannot be opened, but null when it loads without an appkey
		// entry.
		String appKey = "";
		if (cxt != null) {

			try {
				Properties p = new Properties();
				p.load(cxt.getAssets().open("unicom.properties"));

				appKey = p.getProperty("appkey");

			} catch (IOException e) {
				// no any appkey

				e.printStackTrace();
			}

		}
		return appKey;
	}

	/**
	 * The channelid settings key; where that is empty, the id stored by DataFactory.setChannelId.
	 */
	public static String getCurrentChannelID(Context cxt) {
		String channelId = "";
		if (cxt != null) {
			try {
				Properties p = new Properties();
				p.load(cxt.getAssets().open("unicom.properties"));
				// getProperty gives null for a missing key, which TextUtils.isEmpty treats the
				// same as an empty value.
				channelId = p.getProperty("channelid");
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(channelId)) {
				channelId = ExtDataStorage.getInstance(cxt).getChannelId();
			}
		}
		// A null from storage becomes "", so this method never returns null.
		return channelId == null ? "" : channelId;
	}

	public static String getStatSrvMainUrl(Context cxt) {
		// Same pattern as getCurrentAppKeyFromAssets: "" on a read failure, null for a missing
		// key.
		String url = "";
		if (cxt != null) {

			try {
				Properties p = new Properties();
				p.load(cxt.getAssets().open("unicom.properties"));
				url = p.getProperty("msg_statsrv_main_url");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static String getStatSrvAssiantUrl(Context cxt) {
		String url = "";
		if (cxt != null) {

			try {
				Properties p = new Properties();
				p.load(cxt.getAssets().open("unicom.properties"));
				url = p.getProperty("msg_statsrv_assistant_url");
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public static int getStatSrvPort(Context cxt) {
		// 0 also covers a null context.
		int port = 0;
		if (cxt != null) {

			try {
				Properties p = new Properties();
				p.load(cxt.getAssets().open("unicom.properties"));
				// A missing or non-numeric key leaves port 0.
				port = Integer.parseInt(p.getProperty("msg_statsrv_port"));

			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return port;
	}

	public static String getPhoneNumberDetectUrl(Context cxt) {
		String url = "";
		if (cxt != null) {
			try {
				Properties p = new Properties();
				p.load(cxt.getAssets().open("unicom.properties"));
				url = p.getProperty("url_phonenumber");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * get device id: IMEI, or the SIM number if there is none
	 * 
	 * @param cxt
	 * @return
	 */
	public static String getDeviceId(Context cxt) {
		String deviceId = "";
		if (cxt != null) {
			TelephonyManager telManager = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 获取IMEI号
			deviceId = telManager.getDeviceId();
			// The fallback getSimNumber is null without a SIM, so deviceId may then be null.
			if (deviceId == null) {
				deviceId = getSimNumber(cxt);
			}
			// Keeps at most the first 20 characters, e.g. a 22-character id is cut to 20; shorter
			// ids pass unchanged.
			if(deviceId != null && deviceId.length() > 20){
				deviceId = deviceId.substring(0, 20);
			}
		}

		return deviceId;
	}

	public static String getSimNumber(Context cxt) {
		// Returns "" for a null context but null when the subscriber id is unusable, so callers
		// must handle both.
		String imsi = "";
		if (cxt != null) {

			TelephonyManager telManager = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 获取IMSI号
			 imsi = telManager.getSubscriberId();
			// Null, empty and the literal text "null" in any letter case all collapse to null.
			if (imsi == null || TextUtils.isEmpty((imsi)) || "null".equals(imsi.toLowerCase())) {
				imsi = null;
			}

		}

		return imsi;
	}
	
	/**
	 * 读取Mac地址(wifi)
	 * @param cxt
	 * @return
	 */
	public static String getMacAddress(Context cxt) {
		// A null context gives "", while a missing WifiManager or connection info leaves null.
		String result = null;
		if (cxt == null) {
			result = "";
		} else {
			WifiManager wifiManager = (WifiManager) cxt
					.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					result = wifiInfo.getMacAddress();
				}
			}
		}
		
		return result;
	}
	
	public static byte getSimNetworkType(Context cxt) {
		TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
		// Narrowing to a byte keeps the low eight bits, so any network type below 128 is
		// unchanged.
		return (byte) telephonyManager.getNetworkType();
	}
	/**
	 * 
	 * @param cxt
	 * @return eg. 100*200
	 */
	public static String getScreen(Context cxt) {
		String rst = "";
		if (cxt != null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) cxt
					.getSystemService(Context.WINDOW_SERVICE);

			windowManager.getDefaultDisplay().getMetrics(dm);
			// Width and height in pixels joined by "*", e.g. 720 by 1280 gives "720*1280"; the
			// display's current orientation decides which is first.
			rst = dm.widthPixels + "*" + dm.heightPixels;
		}
		return rst;
	}
	
	public static String getSimOperatorName(Context cxt){
		// A null context gives "", which is distinct from "unknow".
		String rst = "";
		
		if (cxt != null) {
			TelephonyManager telManager = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			
			// 获取IMSI号
			String imsi = telManager.getSubscriberId();
			// Only the 46000, 46002, 46001 and 46003 prefixes are mapped; anything else gives "unknow".
			if (imsi != null) {
			    if (imsi.startsWith("46000") || imsi.startsWith("46002")) {   
			         //中国移动
			        rst = CMCC;
			    	} else if (imsi.startsWith("46001")) {   
			    		//联通   
			    		rst = UNICOM;
			    	} else if (imsi.startsWith("46003")) {   
				         //电信
			    		rst = TELECOM;
			    	}
			    	else
			    		rst = "unknow";
			    } else {
			    	rst = "unknow";
			    }
		}
		return rst;
	}
	public static String getSim(Context cxt) {
		String rst = "";
		if (cxt != null) {
			TelephonyManager tm = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Unlike getSimNumber, this returns the raw subscriber id, which may be null.
			rst = tm.getSubscriberId();
		}
		
		return rst;
	}
	
	public static String getSimSerialNumber(Context cxt) {
		String rst = "";
		if (cxt != null) {
			TelephonyManager tm = (TelephonyManager) cxt
					.getSystemService(Context.TELEPHONY_SERVICE);
			rst = tm.getSimSerialNumber();
		}
		return rst;
	}

	public static String getModel() {
		return Build.MODEL;
	}
	
	public static String getBrand(){
		return Build.BRAND;
	}
	
	/**
	 * 获取手机中应用的版本号(int)
	 * @param cxt
	 * @return
	 */
	public static int getAppVersionCode(Context cxt) {
		// 0 means there was no context or the package lookup failed.
		int versionCode = 0;
		if (cxt != null) {
			PackageManager mPackageManager = cxt.getPackageManager();  
			PackageInfo mPackageInfo;
			try {
				mPackageInfo = mPackageManager.getPackageInfo(cxt.getPackageName(), 0);
				versionCode = mPackageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
		}
		
		return versionCode;
	}

	/**
	 * 获取手机中应用的版本名
	 * @param cxt
	 * @return
	 */
	public static String getAppVersionName(Context cxt) {
		// null, not "", when the context is null or the lookup fails.
		String versionName = null;
		if (cxt != null) {
			PackageManager mPackageManager = cxt.getPackageManager();  
			PackageInfo mPackageInfo;
			try {
				mPackageInfo = mPackageManager.getPackageInfo(cxt.getPackageName(), 0);
				versionName = mPackageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
		}
		return versionName;
	}
	
	/**
	 * 检测网络
	 * @return true 有网络 false 无网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isAvailable = false;
		if (context != null) {
			//获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			//获取网络连接管理的对象
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// No active network gives false; a connection still being set up counts as available.
			if (info != null) {
				isAvailable = info.isConnectedOrConnecting();
			}
		}
		return isAvailable;
	}

	/**
	 * NETWORK_TYPE_WIFI on a Wi-Fi link, the telephony network type on a mobile one (the constants
	 * 0x00..0x0f equal TelephonyManager's), NETWORK_TYPE_UNKNOW with no link.
	 */
	public static byte getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Only a fully connected link counts here, whereas isNetworkAvailable also accepts one
		// that is connecting.
		if (info == null || !info.isConnected()) {
			return MessageProtocalConstants.NETWORK_TYPE_UNKNOW;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return MessageProtocalConstants.NETWORK_TYPE_WIFI;
		}
		// Any connected type other than Wi-Fi reports the telephony network type.
		return getSimNetworkType(context);
	}

	public static boolean isWifi(byte networkType) {
		return networkType == MessageProtocalConstants.NETWORK_TYPE_WIFI;
	}

	/**
	 * Groups telephony types by generation; a value matching no case returns false.
	 */
	public static boolean is2G(byte networkType) {
		switch (networkType) {
		case MessageProtocalConstants.NETWORK_TYPE_GPRS:
		case MessageProtocalConstants.NETWORK_TYPE_EDGE:
		case MessageProtocalConstants.NETWORK_TYPE_CDMA:
		case MessageProtocalConstants.NETWORK_TYPE_1xRTT:
		case MessageProtocalConstants.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	public static boolean is3G(byte networkType) {
		switch (networkType) {
		case MessageProtocalConstants.NETWORK_TYPE_UMTS:
		case MessageProtocalConstants.NETWORK_TYPE_EVDO_0:
		case MessageProtocalConstants.NETWORK_TYPE_EVDO_A:
		case MessageProtocalConstants.NETWORK_TYPE_EVDO_B:
		case MessageProtocalConstants.NETWORK_TYPE_HSDPA:
		case MessageProtocalConstants.NETWORK_TYPE_HSUPA:
		case MessageProtocalConstants.NETWORK_TYPE_HSPA:
		case MessageProtocalConstants.NETWORK_TYPE_EHRPD:
		case MessageProtocalConstants.NETWORK_TYPE_HSPAP:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Only LTE counts as 4G.
	 */
	public static boolean is4G(byte networkType) {
		return networkType == MessageProtocalConstants.NETWORK_TYPE_LTE;
	}
}

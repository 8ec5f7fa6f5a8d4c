/*
 * Supplies a 32-character hex device identifier kept in UserID.dat in an UnicomData directory on
 * external storage. getUUID reads that file when storage is mounted; a missing file, or content
 * that is not 32 characters long, triggers a new value that is written back for later calls. The
 * new value is the MD5 of the concatenated IMEI, a build-derived digit string, Android ID and
 * Wi-Fi MAC when IMEI or MAC looks available, and otherwise the MD5 of a random UUID. When storage
 * is unmounted, the result is empty or an exception occurs, DEFAULT_UUID is returned instead.
 */
package com.unicom.android.msg.protocol.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class WoTuiUUID {

	/**
	 * Created on first use and reused afterwards; the Context from that first call is the one kept
	 * for all later lookups.
	 */
	private static WoTuiUUID instance;
	private final Context mContext;

	private static final String TAG = WoTuiUUID.class.getName();
	private static final String DEFAULT_UUID = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	/**
	 * Both are resolved once when the class loads, not on each call.
	 */
	private static File sdcardDir = Environment.getExternalStorageDirectory();
	private static File Dir = new File(sdcardDir + "/UnicomData");

	private WoTuiUUID(Context context) {
		mContext = context;
	}

	public static WoTuiUUID getInstance(Context context) {
		if (instance == null) {
			instance = new WoTuiUUID(context);
		}
		return instance;
	}

	public String getUUID() {
		// Without mounted external storage, the file is never read or written and the constant is
		// returned.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String result;
			try {
				result = getUUIDFromSDcard();
				if (!TextUtils.isEmpty(result)) {
					return result;
				}
			} catch (Exception e) {
				MsgLogger.d(TAG,"unexpected Exception error when invoke getUUID method");
			}
		}

		return DEFAULT_UUID;
	}

	private String getUUIDFromSDcard() {
		String result = getUUIDFromFile();
		// 32 is the length of an MD5 hex string; e.g. a file holding 31 characters is treated as
		// invalid, regenerated and overwritten.
		if (TextUtils.isEmpty(result) || result.length() != 32) {
			result = getAvailableUUID();
			writeUUIDIntoFile(result);
		}
		return result;
	}

	private String getUUIDFromFile() {
		String result = "";
		File file = getFile();
		if (!file.exists()) {
			result = "";
		} else {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				// The buffer is sized from available() and filled by one read, so the whole small
				// file is expected to arrive at once.
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				result = new String(buffer, "UTF-8");
			} catch (IOException e) {
				MsgLogger.d(TAG,"unexpected IOException when invoke getUUIDFromFile method");
			}
		}
		return result;
	}

	private void writeUUIDIntoFile(String content) {
		try {
			byte[] contentByte = content.getBytes("UTF-8");
			File file = getFile();
			if (!file.exists()) {
				// The createNewFile result is not checked; opening the FileOutputStream below
				// replaces any earlier content.
				file.createNewFile();
			}
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(contentByte);
				outputStream.flush();
			}
		} catch (IOException e) {
			MsgLogger.d(TAG,"unexpected IOException when invoke writeUUIDIntoFile method");
		}
	}

	private String getAvailableUUID() {
		String result = "";
		// The device-derived value is tried only when IMEI or MAC looks usable; an empty result
		// from it falls through to a random value.
		if (isImeiAvailable() || isMacAdressAvailable()) {
			result = getCombinedUUID();
		}

		if (TextUtils.isEmpty(result)) {
			result = getRandomUUID();
		}

		return result;
	}

	private String getCombinedUUID() {

		StringBuilder combinedUUIDBuilder = new StringBuilder();
		combinedUUIDBuilder.append(getIMEI())
				.append(getHardwareID())
				.append(getAndroidID())
				.append(getWlanMacAddress());
		String combinedUUID = combinedUUIDBuilder.toString();
		// An empty concatenation gives an empty string, which getAvailableUUID treats as a
		// failure.
		return !TextUtils.isEmpty(combinedUUID) ? MD5(combinedUUID) : "";
	}

	private String getRandomUUID() {
		return MD5(UUID.randomUUID().toString());
	}

	private String getIMEI() {
		String IMEI = "";
		if (null != mContext) {
			TelephonyManager TelephonyMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (TelephonyMgr != null) {
				try {
					// A missing phone-state permission surfaces as a SecurityException and leaves
					// the empty string.
					IMEI = TelephonyMgr.getDeviceId();// 申请权限android.permission.READ_PHONE_STATE
				} catch (SecurityException e) {
					MsgLogger.d(TAG,"SecurityException error: requires READ_PHTONE_STATE");
				}
			}
		}
		return IMEI;
	}

	private String getAndroidID() {
		String andoridID = "";
		if (null != mContext) {
			andoridID = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return andoridID;
	}

	private String getWlanMacAddress() {
		String macAdress = "";
		if (null != mContext) {
			WifiManager wm = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				try {
					macAdress = wm.getConnectionInfo().getMacAddress();// 申请权限android.permission.ACCESS_WIFI_STATE
				} catch (SecurityException e) {
					MsgLogger.d(TAG,"SecurityException error: requires ACCESS_WIFI_STATE");
				}
			}
		}
		return macAdress;
	}

	private String getHardwareID() {
		// Yields 15 characters: the two fixed leading digits plus one digit per Build field, that
		// field's length modulo 10; e.g. a BRAND of length 7 adds 7 and a MODEL of length 12 adds
		// 2.
		StringBuilder uniqueIdBuilder = new StringBuilder("35");
		uniqueIdBuilder.append(Build.BOARD.length() % 10)
				.append(Build.BRAND.length() % 10)
				.append(Build.CPU_ABI.length() % 10)
				.append(Build.DEVICE.length() % 10)
				.append(Build.DISPLAY.length() % 10)
				.append(Build.HOST.length() % 10).append(Build.ID.length() % 10)
				.append(Build.MANUFACTURER.length() % 10)
				.append(Build.MODEL.length() % 10)
				.append(Build.PRODUCT.length() % 10)
				.append(Build.TAGS.length() % 10)
				.append(Build.TYPE.length() % 10)
				.append(Build.USER.length() % 10); // 15 digits in total
		return uniqueIdBuilder.toString();
	}

	public static String MD5(String express) {
		StringBuilder ciphertext = new StringBuilder();
		if (!TextUtils.isEmpty(express)) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				// Hashes the platform default-charset bytes of the input; an empty input skips
				// hashing and returns an empty string.
				messageDigest.update(express.getBytes());
				byte[] p_md5Data = messageDigest.digest();
				int b;
				for (int i = 0; i < p_md5Data.length; i++) {
					b = p_md5Data[i] & 0xFF;
					// Pads single-digit bytes so each of the 16 digest bytes gives two hex digits:
					// 0x0A becomes 0a and 0xF3 becomes f3, 32 characters in all.
					if (b <= 0xF) {
						ciphertext.append("0");
					}
					ciphertext.append(Integer.toHexString(b));
				}
			} catch (NoSuchAlgorithmException e) {
				MsgLogger.d(TAG,"getCombinedDeviceID error: NoSuchAlgorithmException");
			}
		}
		return ciphertext.toString();
	}

	private File getFile() {
		if (!Dir.exists()) {
			// mkdir creates only the last level and its result is ignored, so a missing directory
			// shows up only as a logged IOException when writing.
			Dir.mkdir();
		}
		File file = new File(Dir, "UserID.dat");
		return file;
	}

	private boolean isImeiAvailable() {

		String IMEI = getIMEI();
		return !TextUtils.isEmpty(IMEI) 
				&& !"000000000000000".equals(IMEI);

	}

	private boolean isMacAdressAvailable() {
		String macAdress = getWlanMacAddress();
		// Only null counts as unavailable; an empty MAC string still enables the combined value.
		return null != macAdress;
	}

}

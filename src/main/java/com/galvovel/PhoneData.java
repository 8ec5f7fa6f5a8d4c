/*
 * Gathers game metadata and device and SIM identifiers into static fields that other classes read.
 * initData is the entry point, and it does nothing unless FHUnit.FHActivity is set. It reads the
 * gid and cid manifest metadata and the version name, then calls ReadPhoneInfo. ReadPhoneInfo
 * fills the SIM ids through get_IMEI_IMSI_ICCID, maps the IMSI to a carrier code, reads OS, model,
 * Wi-Fi and settings values, and finally picks uid with getUid. The ip field is set first from the
 * Wi-Fi address and later by a background thread calling GetNetIp; getSharedPreferences builds its
 * file name from gameUid and channelUid, so it belongs after initData.
 */
package com.galvovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class PhoneData {

	/**
	 * Every field holds the placeholder "localhost" until initData fills it, except carrier, which
	 * starts at 1.
	 */
	public static String gameUid = "localhost";
	public static String channelUid = "localhost";
	public static String gameVer = "localhost";
	protected static String iccid = "localhost";
    public static String imei = "localhost";
    public static String imsi = "localhost";
    public static int carrier = 1; //1移动;2联通;3电信
    protected static String osVersion = "localhost";
    protected static String model = "localhost";
    protected static String mac = "localhost";
    /**
     * Volatile because a thread started in ReadPhoneInfo overwrites it after initData has
     * returned.
     */
    public static volatile String ip = "localhost";
    public static String androidid = "localhost";     
    protected static String brand = "localhost";
    public static String uid = "localhost";
	
    protected static void initData() {
		Log.v("galvovel","initData fhdatat...");
		// Without an activity nothing is read, and every field keeps its default.
		if(FHUnit.FHActivity != null)
		{
	        try {
	            // Any failure here, such as absent meta-data, is swallowed, leaving whichever of
	            // gameUid, channelUid and gameVer were already set; the phone reading below still
	            // runs.
	            ApplicationInfo appInfo = FHUnit.FHActivity.getPackageManager().getApplicationInfo(FHUnit.FHActivity.getPackageName(), PackageManager.GET_META_DATA);
	            gameUid = appInfo.metaData.getString("gid"); //获取游戏id
	            channelUid = appInfo.metaData.getString("cid"); //获取渠道id
				PackageInfo packageInfo = FHUnit.FHActivity.getPackageManager().getPackageInfo(FHUnit.FHActivity.getPackageName(), 0);  
				gameVer = packageInfo.versionName; //获取游戏版本号
				Log.v("galvovel","initData:"+gameUid+","+channelUid+","+gameVer);
	        } catch (Exception e) {}    
	        
	        ReadPhoneInfo();
	        Log.v("galvovel","iccid = " + iccid);
	        Log.v("galvovel","imei = " + imei);
	        Log.v("galvovel","imsi = " + imsi);
	        Log.v("galvovel","carrier = " + carrier);
	        Log.v("galvovel","osVersion = " + osVersion);
	        Log.v("galvovel","model = " + model);
	        Log.v("galvovel","mac = " + mac);
	        Log.v("galvovel","androidid = " + androidid);
	        Log.v("galvovel","brand = " + brand);
	        Log.v("galvovel","uid = " + uid);
	        Log.v("galvovel","initData over...");
		}

	}
    
    private static void ReadPhoneInfo() {
    	Log.v("galvovel","读取手机参数");
    	get_IMEI_IMSI_ICCID();
        // This must follow get_IMEI_IMSI_ICCID, which sets imsi; an empty or unrecognised IMSI
        // gives 0.
        carrier = getCarrier(imsi);
        osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        model = android.os.Build.MODEL;
        if(model==null)model="";
        
        WifiManager wifiMgr = (WifiManager) FHUnit.FHActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        mac = wifiInfo.getMacAddress();   
        int ipAddress = wifiInfo.getIpAddress();
        try {
	        InetAddress inetA = InetAddress.getByName(String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff)));
	        // InetAddress.toString gives "host/address"; for a literal address the host part is
	        // empty, so removing the slash leaves just the dotted address.
	        ip = inetA.toString().replace("/", "");
	        // The public address lookup uses the network, so it runs on its own thread and
	        // replaces ip when it finishes; on any failure that replacement is an empty string.
	        new Thread(new Runnable() {
	            public void run() {
	           		ip = GetNetIp();
	            }
	        }).start();
        } catch(Exception e) {e.printStackTrace();}
    	
		if(mac==null)mac="";
		androidid = Settings.Secure.getString(FHUnit.FHActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
    	if(androidid==null)androidid="";
    	brand = android.os.Build.BRAND;
    	if(brand==null)brand="";
    	// getUid reads iccid, imei, mac and androidid, so it has to come after all of them are
    	// set.
    	uid = getUid();
    }
    
    // 代码要访问 Internet 必须执行在单独的线程中
    public static String GetNetIp() {
    	// Stays empty unless the response is HTTP 200, parses as JSON and has code "0" with a
    	// data.ip field; every exception is swallowed.
    	String IP = "";
    	try
    	{
	    	String address = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";
	  	    URL url = new URL(address);
	  	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	  	    connection.setUseCaches(false);
	  	    //当服务器相应时，返回服务器信息,字符串
	  	    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
	  	    	InputStream in = connection.getInputStream();
	  	    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	  	    	StringBuilder retJSON = new StringBuilder();
	  	    	String temp = null;   
	  	    	// The lines are rejoined with newlines so the whole body parses as one JSON
	  	    	// object.
	  	    	while (((temp = reader.readLine()) != null)) {
	  	    		retJSON.append(temp + "\n");
	  	    	}
	  	    	//解析JSON格式的字符串
	  	    	JSONObject jsonObject = new JSONObject(retJSON.toString());
	  	    	// getString throws when "code" is absent, and the outer catch turns that into an
	  	    	// empty result.
	  	    	if (jsonObject.getString("code").equals("0")) {
	  	    		JSONObject jsonIPInfo = jsonObject.getJSONObject("data");  
	  	    		IP = jsonIPInfo.getString("ip");
	  	    	}
	  	    }
    	}
    	catch(Exception e){} 
        return IP;
    }

    protected static SharedPreferences getSharedPreferences(String type) {
    	if(FHUnit.FHActivity == null) return null;
		// The name joins gameUid, channelUid and type with no separator, e.g. "g1", "c2" and "pay"
		// give "g1c2pay"; before initData it starts with "localhostlocalhost".
		return FHUnit.FHActivity.getSharedPreferences(gameUid+channelUid+type, Context.MODE_PRIVATE);
	}
    
    /**
     * Maps an IMSI prefix to the code stored in carrier: four prefixes give 1, 46001 gives 2,
     * 46003 gives 3, and null or anything else gives 0, e.g. "46002..." gives 1.
     */
    private static int getCarrier(String imsi) {
	       if(imsi==null) return 0;
	       if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")|| imsi.startsWith("46020"))
	           return 1; //移动
	      else if(imsi.startsWith("46001"))
	           return 2; //联通
	      else if(imsi.startsWith("46003"))
	           return 3; //电信
	      return 0;
    }
    
	/**
	 * Takes the first usable value in a fixed order: an ICCID of 20 or more characters, then an
	 * IMEI of 15 or more, then a non-empty MAC, then a non-empty Android ID other than the listed constant.
	 * Otherwise it makes a 32-character uppercase hex UUID, which differs on every call.
	 */
	private static String getUid()
	{
		String result = "";
	    if(iccid!=null && iccid.length()>=20){
	      Log.v("galvovel","uid = iccid");
	      result = iccid; // ICCID 有啊
	    }else if(imei!=null && imei.length()>=15){
	      Log.v("galvovel","uid = imei");
	      result = imei;//IMEI 有啊
	    }else if(mac!=null && !mac.equals("")){
	      Log.v("galvovel","uid = mac");
	      result = mac;//mac有啊
	    }else if(androidid!=null && !androidid.equals("") && !androidid.equals("9774d56d682e549c")){
	      Log.v("galvovel","uid = androidId");
	      result = androidid;
	    }else{
	      //都没有时随机生成一串码
	      result = UUID.randomUUID().toString().replace("-", "").toUpperCase();
	      Log.v("galvovel","uid = uuid");
	    }
	    return  result;	
	}
    
	/**
	 * Formats the current date in the default time zone as eight digits (year, month, day) by
	 * stripping the dashes from yyyy-MM-dd.
	 */
	private static String getDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return formatter.format(date).replace("-", "");
	}
	
    private static void get_IMEI_IMSI_ICCID() {
    	// First tries a dual-SIM reading via getFirst and getSecondary looked up by reflection; if
    	// either is missing, the exception skips straight to the standard single-SIM reading.
    	Boolean isReturn = false;
        TelephonyManager phone = (TelephonyManager) FHUnit.FHActivity.getSystemService(Context.TELEPHONY_SERVICE);
    	Class<?> c = phone.getClass();
    	    
        //过MTK的 =============================================================
        Log.v("galvovel","MTK读取...");
		try {
			Method getSimID = c.getMethod("getFirst");
			Method getSim2ID = c.getMethod("getSecondary");
			TelephonyManager tm1 = (TelephonyManager) getSimID.invoke(phone);
			TelephonyManager tm2 = (TelephonyManager) getSim2ID.invoke(phone);
			int status1 = tm1.getSimState();
			int status2 = tm2.getSimState();
			String deviceId = null, subscriberId = null;
			String imei1 = null, imei2 = null;
			String iccid1 = null, iccid2 = null;
			String imsi1 = null, imsi2 = null;
			// Only one card is read, the first if it is ready and else the second, so the other
			// card's values stay null.
			if(status1 == TelephonyManager.SIM_STATE_READY){
				isReturn = true;
				deviceId = tm1.getDeviceId();
				subscriberId = tm1.getSubscriberId();
				imei1 = deviceId;
				imsi1 = subscriberId;
				iccid1 = tm1.getSimSerialNumber();
			}
			else if(status2 == TelephonyManager.SIM_STATE_READY){
				isReturn = true;
				deviceId = tm2.getDeviceId();
				subscriberId = tm2.getSubscriberId();
				imei2 = deviceId;
				imsi2 = subscriberId;
				iccid2 = tm2.getSimSerialNumber();
			}
			
			//按移动、联通、电信的顺序选卡, 都不是则用卡2
			Boolean isFirst = false;
			// Picks the card whose IMSI maps to code 1, then 2, then 3; if neither maps to a known
			// code, isFirst stays false and the second card's values are taken.
			if(getCarrier(imsi1)==1)
				isFirst = true;
			else if(getCarrier(imsi2)==1)
				isFirst = false;
			else if(getCarrier(imsi1)==2)
	           isFirst = true;
	        else if(getCarrier(imsi2)==2)
	           isFirst = false;
	       else if(getCarrier(imsi1)==3)
	           isFirst = true;
	       else if(getCarrier(imsi2)==3)
	           isFirst = false;
			if(isFirst){
				Log.v("galvovel","sms-1");
				imsi = imsi1;
				imei = imei1;
				iccid = iccid1;
			}else{
				Log.v("galvovel","sms-2");
				imsi = imsi2;
				imei = imei2;
				iccid = iccid2;
			}
			if(imsi==null) imsi = "";
			if(imei==null) imei = "";
			if(iccid==null) iccid = "";
			// Returns only when a card was ready; otherwise it falls through, and the standard
			// reading may overwrite the empty strings set above.
			if(isReturn) return;
		} 
		catch (Exception e){Log.v("galvovel","I879读取错误...");}

        //默认读法 =============================================================
        Log.v("galvovel","默认读取...");
        try {
			int status = phone.getSimState();
			// Identifiers are read only from a ready SIM; otherwise the fields keep what they held
			// before.
			if(status == TelephonyManager.SIM_STATE_READY){
				imei = phone.getDeviceId();
				imsi = phone.getSubscriberId();
				iccid = phone.getSimSerialNumber();
			} 
        }
        catch(Exception e){Log.v("galvovel","默认读取错误...");}
		// Missing identifiers become empty strings, so the later length and prefix checks never
		// see null.
		if(imsi==null) imsi = "";
		if(imei==null) imei = "";
		if(iccid==null) iccid = "";
    	
		if(imsi==null) imsi = "";
		if(imei==null) imei = "";
		if(iccid==null) iccid = "";
		return;
    }


}

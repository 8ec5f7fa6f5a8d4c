/*
 * Uploads one record event over HTTP on its own thread. run calls postHttpRequest, which POSTs the
 * event as form data together with an MD5 digest and the encryption type. uploadType decides the
 * follow-up. A new record (0) that fails is saved locally through NotificationHelper.writeRecord.
 * A stored record (1) that succeeds is deleted through removeRecordFile. Failures are only logged
 * or printed and never reach the caller.
 */
package com.unicom.push.core.notification;

import android.text.TextUtils;

import com.unicom.android.msg.protocol.utils.MsgLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordThread extends Thread {

	public static final int CONNECT_TIME_OUT = 30 * 1000;	// 30 seconds

	public static final int READ_TIME_OUT = 30 * 1000; // 30 seconds

	/**
	 * The record content, sent as clickEvent and used as the start of the digest input.
	 */
	private final String envent;

	private final String url;

	private static final String METHOD_POST = "POST";

	private static final int SATUS_SUCESS = 200;

	private static final String TAG = RecordThread.class.getName();
	
	private static final String MD5_KEY = "<MD5_KEY>";
	
	private final NotificationHelper.RecordType recordType;

	/** 
	 * 0 : upload one new Record , 
	 * 1 : upload one local Record 
	 * */
	private final int uploadType;
	/**
	 * Sent as the encryptionType form field without URL encoding.
	 */
	private final String encryptionType;
	/**
	 * @param recordType
	 *            RecordType
	 * @param url 
	 * @param envent
	 *            record content
	 * @param encryptionType 
	 * @param uploadType 
	 */

	public RecordThread(NotificationHelper.RecordType recordType, String url,String envent,String encryptionType, int uploadType) {
		this.recordType = recordType;
		this.envent = envent;
		this.url = url;
		this.encryptionType = encryptionType;
		this.uploadType =uploadType;
	}

	@Override
	public void run() {
		// Catches everything postHttpRequest lets escape, runtime exceptions included, so the
		// thread ends quietly.
		try {
			postHttpRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds a one-key JSON string. An empty or null value leaves the object empty:
	 * generateJson("id", "") gives "{}", while generateJson("id", "7") gives {"id":"7"}.
	 */
	public static String generateJson(String key,String value){
		JSONObject json = new JSONObject();
		if(!TextUtils.isEmpty(value)){
			try {
				json.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json.toString();
	}
	
	public void postHttpRequest() {
		String url = getUrl();
		String event = envent;
		// The digest input is the raw event, then MD5_KEY, then the literal "push", concatenated
		// in that order; changing the order or the encoding changes the digest.
		String ambiguous = NotificationHelper.MD5(event+MD5_KEY+"push");
		String encryption = encryptionType;
		StringBuilder params = new StringBuilder();
		MsgLogger.i(TAG, "RecordType:"+recordType +" postHttpRequest" + " url: " + url + " event: " +event + " ambiguous: "+ambiguous +" encryptionType: " + encryption+ " uploadType: "+ uploadType);
		try {
			MsgLogger.d(TAG, "begin send!");
			URL requestUrl = new URL(url);
			HttpURLConnection uc = (HttpURLConnection)requestUrl.openConnection(); 
			uc.setConnectTimeout(CONNECT_TIME_OUT);
			uc.setReadTimeout(READ_TIME_OUT);
			uc.setRequestMethod(METHOD_POST);
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);
			uc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			uc.connect();
			DataOutputStream out = new DataOutputStream(uc.getOutputStream()); 
			
			// Only the event is URL-encoded; the digest and the encryption type are appended as
			// they are.
			params.append("clickEvent=").append(URLEncoder.encode(event, "UTF-8"));
			params.append("&ambiguous=").append(ambiguous);
			params.append("&encryptionType=").append(encryption);
			
			MsgLogger.d(TAG, "params： " + params.toString());
			
			out.write(params.toString().getBytes("UTF-8"));
			out.flush();
			out.close();
			// getResponseCode completes the exchange and waits up to READ_TIME_OUT for the reply.
			int statusCode = uc.getResponseCode();
			MsgLogger.d(TAG, "ResponseCode = "+statusCode);
			
			// Only exactly 200 counts as success; any other code, even another 2xx, takes the
			// failure branch.
			if(statusCode == SATUS_SUCESS){
				MsgLogger.d(TAG, "success submit click record");
				// After a successful resend of a stored record, the file for this record type is
				// removed; a new record that succeeds has nothing stored to remove.
				if(uploadType == 1){
					NotificationHelper.removeRecordFile(recordType);
				}
			}else{
				
				// Only new records are written locally on failure, so a failed resend of a stored
				// record does not write a second copy.
				if(uploadType == 0){
					MsgLogger.e(TAG, "getResponseCode error ,writeClickRecord..");
					NotificationHelper.writeRecord(this.envent, this.recordType);
				}
			}
		
		} catch (MalformedURLException e) {
			// A malformed URL is handled like a failed response: a new record is kept locally.
			if(uploadType == 0){
				MsgLogger.e(TAG, "MalformedURLException error ,writeClickRecord..");
				NotificationHelper.writeRecord(this.envent, this.recordType);
			}
		} catch (IOException e) {
			if(uploadType == 0){
				MsgLogger.e(TAG, "IOException error ,writeClickRecord..");
				NotificationHelper.writeRecord(this.envent, this.recordType);
			}
		} finally {
			MsgLogger.d(TAG, "postHttpRequest finished!");
		}
	}

	public String getUrl() {
		return url;
	}

}

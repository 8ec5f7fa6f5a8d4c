/*
 * Lets the core drive classes from the host "shell" layer without linking to them at compile time,
 * by loading them by name through the Context's class loader. Each method loads its class, looks
 * up one public method by name and exact parameter types, and calls it reflectively. Event
 * callbacks and message setters run on an instance the caller passes in; the receiver helpers are
 * static and get a null target. Every method catches its own exceptions, so callers never see a
 * failure: getDelay returns 0 and getServiceStatus returns null instead.
 */
package com.unicom.push.core;

import android.content.Context;

import com.unicom.push.core.helper.MessageStorageHelper;

import org.json.JSONObject;

public class CoreReflect {

	/**
	 * The class is reloaded on every call, with no caching; a ClassNotFoundException goes back to
	 * the caller's catch block.
	 */
	private static Class<?> getClass(Context context, String className) throws ClassNotFoundException {
		return context.getClassLoader().loadClass(className);
	}

	/**
	 * obj must be an instance of the ReceiveEvent class from this same loader, and getMethod only
	 * finds public methods, so the callback must be public with no parameters.
	 */
	public static void triggerCallbackOnConnectSuccess(Context ctx, Object obj) {
		try {
			Class<?> clazz = getClass(ctx,
					"com.unicom.push.shell.ReceiveEvent");
			java.lang.reflect.Method method = clazz.getMethod("onConnectSuccess");
			method.invoke(obj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void triggerCallbackOnConnectError(Context ctx, Object obj, int connectType, String msg) {
		try {
			Class<?> clazz = getClass(ctx,
					"com.unicom.push.shell.ReceiveEvent");
			java.lang.reflect.Method method = clazz.getMethod("onConnectError", int.class, String.class);
			// connectType is boxed to Integer for invoke and unboxed again for the int parameter;
			// a parameter type that differs from int.class, String.class makes getMethod fail.
			method.invoke(obj, connectType, msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void triggerCallbackOnError(Context ctx, Object obj, int errorType) {
		try {
			Class<?> clazz = getClass(ctx,
					"com.unicom.push.shell.ReceiveEvent");
			java.lang.reflect.Method method = clazz.getMethod("onError", int.class);
			method.invoke(obj, errorType);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void triggerCallbackOnReceive(Context ctx, Object obj, JSONObject msg) {
		try {
			Class<?> clazz = getClass(ctx,
					"com.unicom.push.shell.ReceiveEvent");
			java.lang.reflect.Method method = clazz.getMethod("onReceive", JSONObject.class);
			method.invoke(obj, msg);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void triggerCallbackOnReceiveAppSetting(Context ctx, Object obj, JSONObject appinfo) {
		try {
			Class<?> clazz = getClass(ctx,
					"com.unicom.push.shell.ReceiveEvent");
			java.lang.reflect.Method method = clazz.getMethod("onReceiveAppSetting", JSONObject.class);
			method.invoke(obj, appinfo);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void triggerCallbackOnUpdateAvailable(Context ctx, Object obj,
			String url, String md5) {
		try {
			Class<?> clazz = getClass(ctx,
					"com.unicom.push.shell.ReceiveEvent");
			java.lang.reflect.Method method = clazz.getMethod("onUpdateAvailable", String.class, String.class);
			method.invoke(obj, url, md5);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies message fields from json into obj through its setters, then applies the delay, and
	 * last, unless told not to, writes the JSON to storage.
	 */
	public static void convertJSON2Message(Context context, JSONObject json, Object obj) {
		
		// Defaults to true, so a message is written unless the JSON carries isWrite set to false.
		Boolean isWrite = json.optBoolean("isWrite", true);
		
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.model.UnicomMessage");
			java.lang.reflect.Method method = clazz.getMethod("setMessageId", int.class);
			// All six setters share one try block, so if one lookup or call fails the rest are
			// skipped, but the delay step after the catch still runs.
			method.invoke(obj, MessageStorageHelper.getMessageId(json));
			
			method = clazz.getMethod("setSdkVersion", int.class);
			method.invoke(obj, MessageStorageHelper.getSDKVersion(json));
			
			method = clazz.getMethod("setReceived", long.class);
			method.invoke(obj, MessageStorageHelper.getMesReceived(json));
			
			method = clazz.getMethod("setAppkey", String.class);
			method.invoke(obj, MessageStorageHelper.getAppkey(json));
			
			method = clazz.getMethod("setChannelId", String.class);
			method.invoke(obj, MessageStorageHelper.getChannelId(json));

			method = clazz.getMethod("setPushInfo", String.class);
			method.invoke(obj, MessageStorageHelper.getPushInfo(json));
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// The delay taken from json is handed to updateShow before setDelay runs, so both the
		// stored JSON and obj use the same value.
		long delay = MessageStorageHelper.getDelay(json);
		MessageStorageHelper.updateShow(json, delay);
		setDelay(context, obj, delay);

		// isWrite comes from a primitive optBoolean, so unboxing it here cannot hit a null.
		if (isWrite) {
			MessageStorageHelper.getInstance(context).writeMesContent(json);
		}
	}
	
	public static void setDelay(Context context, Object obj, long delay) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.model.UnicomMessage");
			java.lang.reflect.Method method = clazz.getMethod("setDelay", long.class);
			method.invoke(obj, delay);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static long getDelay(Context context, Object obj) {
		long delay = 0;
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.model.UnicomMessage");
			java.lang.reflect.Method method = clazz.getMethod("getDelay");
			// invoke returns a boxed Long for a long return type. If the lookup or call fails,
			// delay stays 0, so callers cannot tell a failure from a real zero delay.
			delay = (Long) method.invoke(obj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return delay;
	}
	
	public static void addDelay(Context context, Object obj, long addTime) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.model.UnicomMessage");
			java.lang.reflect.Method method = clazz.getMethod("addDelay", long.class);
			method.invoke(obj, addTime);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void clearRecord(Context context) {
		 
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.PushReceiver");
			java.lang.reflect.Method method = clazz.getMethod("sendClearSync", Context.class);
			// The null target needs sendClearSync to be static. A missing PushReceiver class is
			// ignored silently; other errors are printed.
			method.invoke(null, context);
		} catch ( ClassNotFoundException e) {
			// shell class not present, nothing to clear
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Boolean getServiceStatus(Context context) {
		 
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.PushReceiver");
			java.lang.reflect.Method method = clazz.getMethod("getServiceStatus", Context.class);
			// Returns null rather than false when the class or method is missing, so callers must
			// check for null before unboxing.
			return (Boolean)(method.invoke(null, context));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static void clearRecordForOldVersion(Context context) {
		 
		try {
			// Targets the older UnicomPushReceiver class name. Unlike clearRecord, a missing class
			// here is printed.
			Class<?> clazz = getClass(context, "com.unicom.push.shell.UnicomPushReceiver");
			java.lang.reflect.Method method = clazz.getMethod("sendClearSync", Context.class);
			method.invoke(null, context);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendAddExpired(Context context, JSONObject dataJson) {
		try {
			Class<?> clazz = getClass(context, "com.unicom.push.shell.PushReceiver");
			java.lang.reflect.Method method = clazz.getMethod("sendAddExpired", Context.class, JSONObject.class);
			// Passes the Context and the JSON to a static method. A missing PushReceiver class is
			// ignored without output.
			method.invoke(null, context, dataJson);
		}
		catch (ClassNotFoundException e) {
			// shell class not present, ignore
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}

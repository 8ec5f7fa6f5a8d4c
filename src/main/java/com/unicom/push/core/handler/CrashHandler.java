package com.unicom.push.core.handler;

import android.content.Context;

/**
 * Default uncaught-exception handler: saves the crash with CrashHandlerHelper.saveCrashLog, then
 * hands the throwable on to the handler that was installed before, if any.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
		mContext = context;
		mDefaultHandler = defaultHandler;
	}

	public static void initCrashHandler(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		CrashHandlerHelper.saveCrashLog(mContext, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}

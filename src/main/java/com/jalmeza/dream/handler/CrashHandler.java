/*
 * A single shared handler for the whole process. init installs it as the default
 * uncaught-exception handler and keeps the handler that was there before.
 */
package com.jalmeza.dream.handler;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{

	private static final String TAG = CrashHandler.class.getSimpleName();

	private static final CrashHandler INSTANCE = new CrashHandler();

	/**
	 * Stays null until init is called, and also when no handler was installed before init.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler getInstance()
	{
		return INSTANCE;
	}

	public void init(Context context)
	{
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler hand crashes on to itself.
		if (current != this)
			mDefaultHandler = current;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// The log entry carries the thread's name and the full stack trace under the class's
		// simple name.
		Log.e(TAG, "Uncaught exception in " + thread.getName(), ex);
		// When there was no earlier handler, the exception is only logged.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}

/*
 * Android Application subclass that sets up process-wide services at startup and keeps the
 * signed-in user in static state shared by the whole app. onCreate stores the application context,
 * sets up the image loader, crash handler and preferences, then rebuilds the user from stored
 * values. save and cleanToken keep the in-memory user and the stored token, id and name in step.
 */
package com.jalmeza.dream.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.jalmeza.dream.bean.User;
import com.jalmeza.dream.handler.CrashHandler;
import com.jalmeza.dream.utils.PreferenceUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class DMApplication extends Application
{

	private static final String KEY_TOKEN = "access_token";

	private static final String KEY_USER_ID = "user_id";

	private static final String KEY_USER_NAME = "user_name";

	private static Context mContext = null;

	private static User user = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Held statically so getContext can serve code that has no Context of its own; it is null
		// until onCreate runs.
		mContext = getApplicationContext();
		initImageLoader(mContext);
		CrashHandler.getInstance().init(mContext);
		// Preferences must be initialised before initUser, which reads the stored token, id and
		// name through them.
		PreferenceUtil.getInstance().init(mContext);
		initUser();
	}

	/**
	 * Always creates a user, even when nothing is stored, so getCurrentUser returns non-null from
	 * startup until cleanToken runs.
	 */
	private void initUser()
	{
		user = new User();
		user.setToken(PreferenceUtil.getInstance().getString(KEY_TOKEN));
		user.setId(PreferenceUtil.getInstance().getInt(KEY_USER_ID));
		user.setUsername(PreferenceUtil.getInstance().getString(KEY_USER_NAME));
	}

	private void initImageLoader(Context context)
	{
		File cacheFile = new File(Environment.getExternalStorageDirectory(),
				"/dream/image");
		if (!cacheFile.exists())
			cacheFile.mkdirs();
		// RGB_565 uses two bytes per pixel instead of four, halving bitmap memory; by default
		// images are cached both in memory and on disk.
		DisplayImageOptions op = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPoolSize(3).threadPriority(4)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.memoryCacheSize(3 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024)
				.diskCache(new UnlimitedDiscCache(cacheFile))
				.defaultDisplayImageOptions(op).build();
		ImageLoader.getInstance().init(config);
	}

	public static Context getContext()
	{
		return mContext;
	}

	public static String authToken()
	{
		// Gives an empty fragment when no user is held, as after cleanToken; otherwise returns
		// oauth_token=<token>&client_id=1, which callers append after '?'.
		return user == null ? "" : "oauth_token=" + user.getToken()
				+ "&client_id=1";
	}

	public static User getCurrentUser()
	{
		return user;
	}

	/**
	 * Clears the stored values and drops the in-memory user; getCurrentUser returns null until save
	 * is called.
	 */
	public static void cleanToken()
	{
		PreferenceUtil.getInstance().putString(KEY_TOKEN, "");
		PreferenceUtil.getInstance().putInt(KEY_USER_ID, 0);
		PreferenceUtil.getInstance().putString(KEY_USER_NAME, "");
		user = null;
	}

	/**
	 * The in-memory user is always replaced, but the preferences are written only when isSave is
	 * true; with false, the next start's initUser reloads the older stored values.
	 */
	public static void save(User user, boolean isSave)
	{
		DMApplication.user = user;
		if (isSave)
		{
			PreferenceUtil.getInstance().putString(KEY_TOKEN, user.getToken());
			PreferenceUtil.getInstance().putInt(KEY_USER_ID, user.getId());
			PreferenceUtil.getInstance().putString(KEY_USER_NAME,
					user.getUsername());
		}
	}

}

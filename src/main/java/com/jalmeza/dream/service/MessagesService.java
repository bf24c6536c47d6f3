/*
 * IntentService that, for each start intent, fetches the user's messages on its worker thread and
 * broadcasts the raw JSON text as extra "str" under ACTION_SHOW_MESSAGES. Nothing is sent when the
 * request returns null or the status array is missing or empty.
 */
package com.jalmeza.dream.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmeza.dream.application.DMApplication;
import com.jalmeza.dream.utils.HttpUtils;

public class MessagesService extends IntentService
{

	public static final String ACTION_SHOW_MESSAGES = "ACTION_SHOW_MESSAGES_DREAM";

	private static final String TAG = MessagesService.class.getSimpleName();

	public MessagesService()
	{
		super("MessagesService");
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		getMessages();
	}

	private void getMessages()
	{
		try
		{
			String url = "https://service.example/messages.json?"
					+ DMApplication.authToken();
			byte[] result = HttpUtils.get(url);
			if (result != null)
			{
				Intent intent = new Intent(ACTION_SHOW_MESSAGES);
				// Decodes the bytes with the platform default charset.
				String str = new String(result);
				JSONObject obj = JSON.parseObject(str);
				JSONArray array = obj.getJSONArray("status");
				if (array != null && !array.isEmpty())
				{
					intent.putExtra("str", str);
					sendBroadcast(intent);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in the request or parsing is logged and dropped, so no broadcast
			// follows.
			Log.e(TAG, "", e);
		}
	}
}

package com.briratec.rest;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import files.FileStore;

/**
 * A REST client that adds authentication and app headers to requests before sending them.
 */
public class BriratecRestService extends BaseRestService
{

	public class LocalBinder extends Binder
	{
	}

	private final IBinder binder = new LocalBinder();

	public BriratecRestService()
	{
		super("BriratecRestService");
	}

	@Override
	protected String getTag()
	{
		return "BriratecRestService";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			//add authentication
			try
			{
				addAuthHeaders(this, getTag(), intent);
			}
			catch (IllegalArgumentException e)
			{
				// a POST without its content type is answered as an error, not a crash
				sendError(intent.getParcelableExtra("resultReceiver"), "Error occurred:" + e.getMessage());
				return;
			}

			super.onHandleIntent(intent);
		}
		else
		{
			Log.e("BriratecRestService", "Intent was null in onHandleIntent in the BriratecRestService.", new NullPointerException());
		}
	}

	/**
	 * Adds the authenticated header values to the supplied {@link Intent}.
	 *
	 * @param context    the supplied context
	 * @param intent     the supplied intent
	 * @throws IllegalArgumentException if a non-GET request has no request content type
	 */
	static void addAuthHeaders(final Context context, final String logTag, final Intent intent)
	{
		ContentType actualType = (ContentType) intent.getSerializableExtra("requestContentType");
		if (actualType == null)
		{
			// only GET requests may omit the content type
			if (!RequestType.GET.equals(intent.getSerializableExtra("requestType")))
			{
				throw new IllegalArgumentException("no INTENT_REQUEST_CONTENT_TYPE");
			}
			actualType = ContentType.STRING;
		}
		final boolean appAuth = intent.getBooleanExtra("appAuthRequest", false);
		String credentials = null;
		// User credentials are only used when both the id and the token are present; expires
		// defaults to 0.
		String userId = intent.getStringExtra("user_id");
		long expires = intent.getLongExtra("expires", 0);
		final String userAccessToken = intent.getStringExtra("user_access_token");
		switch (actualType)
		{
			case STRING:
			{
				// The body is read here without deleting the file, so the base service can read it
				// again and then delete it.
				final String content = loadRequestString(context, intent);
				if (appAuth)
				{
					// App-level auth signs the string body without user fields; byte bodies have
					// no app-auth path.
					credentials = AuthorizationHeader.forString(true, null, 0, null, content);
				}
				else if (userId != null && userAccessToken != null)
				{
					credentials = AuthorizationHeader.forString(false, userId, expires, userAccessToken, content);
				}
				else
				{
					Log.w(logTag, "No user available, cannot add auth header to request.");
				}
				break;
			}
			case BYTE_ARRAY:
			{
				final byte[] content = loadRequestBytes(context, intent);
				if (userId != null && userAccessToken != null)
				{
					credentials = AuthorizationHeader.forBytes(userId, expires, userAccessToken, content);
				}
				else
				{
					Log.w(logTag, "No user available, cannot add auth header to request.");
				}
				break;
			}
		}

		ContentValues headerValues = intent.getParcelableExtra("headerValues");
		if (headerValues == null)
		{
			headerValues = new ContentValues();
		}
		if (credentials != null)
		{
			// This replaces any Authorization value the caller put in headerValues.
			headerValues.put("Authorization", credentials);
		}

		//Get the name of the package and add it to the headers
		headerValues.put("appBundleId", context.getPackageName());

		//Add Firebase push token
		SharedPreferences prefs = context.getSharedPreferences("user", MODE_PRIVATE);
		String token = prefs.getString("fcm_push_token", "");
		// An empty stored token means none has been saved, and the header is left out.
		if (!(token.equals("")))
		{
			headerValues.put("X-Firebase-Push-Token", token);
		}
		// The updated headers are written back so performRequest picks them up through
		// getHeaderValues.
		intent.putExtra("headerValues", headerValues);
	}

	/**
	 * Checks any filename fields in the data within the Intent extras. If so, pulls out the
	 * byte data.
	 *
	 * @param context current context
	 * @param intent  the supplied intent
	 * @return the loaded bytes, or the request body extra if no file name exists
	 */
	private static byte[] loadRequestBytes(final Context context, final Intent intent)
	{
		if (intent.hasExtra("filename"))
		{
			final String filename = intent.getStringExtra("filename");
			return FileStore.readBytes(context, filename);
		}
		else
		{
			return intent.getByteArrayExtra("requestBody");
		}
	}

	/**
	 * Checks any filename fields in the data within the Intent extras. If so, pulls out the
	 * string data.
	 *
	 * @param context current context
	 * @param intent  the supplied intent
	 * @return the loaded string, or the request body extra if no file name exists
	 */
	private static String loadRequestString(final Context context, final Intent intent)
	{
		if (intent.hasExtra("filename"))
		{
			final String filename = intent.getStringExtra("filename");
			return FileStore.loadString(context, filename);
		}
		else
		{
			return intent.getStringExtra("requestBody");
		}
	}
}

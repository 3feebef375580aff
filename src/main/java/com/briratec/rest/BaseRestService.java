package com.briratec.rest;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Objects;

import files.FileStore;
import http.RestClient;
import http.RestException;
import http.RestRequest;
import http.RestResponse;

/**
 * A simple REST client that sends GET and POST requests and delivers the responses to a {@link ResultReceiver}.
 */
public class BaseRestService extends IntentService
{

	// the allowed content types for requesting and responding to the service
	public enum ContentType
	{
		STRING("string"),
		BYTE_ARRAY("byteArray");

		private final String wireName;

		ContentType(String wireName) {
			this.wireName = wireName;
		}

		/**
		 * Pulls the payload from the response and places into the supplied bundle.
		 *
		 * @param bundle the result {@link Bundle} to receive the response data
		 * @param object the data from the service response
		 */
		public void putInBundle(Bundle bundle, Object object) {
			switch (this) {
				case STRING:
					// The wire name doubles as the bundle key, so receivers read "string" or
					// "byteArray" depending on the response type.
					bundle.putString(getWireName(), (String) object);
					break;
				case BYTE_ARRAY:
					bundle.putByteArray(getWireName(), (byte[]) object);
					break;
				default:
					break;
			}
		}

		/**
		 * Returns the underlying wire-format name for this content type, used as the bundle key.
		 *
		 * @return the wire-format enum name
		 */
		public String getWireName()
		{
			return wireName;
		}
	}

	public enum RequestType {
		GET,
		POST
	}

    private static final RestClient client = RestClient.getInstance();

    /**
     * Runs once per process, so every request made through the shared client uses this socket
     * factory; on failure the client's default factory stays in place.
     */
    static
	{
        // enable TLS v1.1 and v1.2
        try
		{
            client.setSocketFactory(new TlsSocketFactory());
        }
		catch (KeyManagementException | NoSuchAlgorithmException ignore)
		{
            Log.e("BaseRestService", "Failure to enable TLS 1.1 and 1.2");
        }
    }

    public BaseRestService()
	{
        this("BaseRestService");
    }
    
    BaseRestService(String name)
	{
        super(name);
    }

    static RestRequest buildRequest(Intent requestIntent)
	{
        RequestType type = (RequestType) requestIntent.getSerializableExtra("requestType");
        Objects.requireNonNull(type, "no request type, add (INTENT_REQUEST_TYPE, RequestType) to your intent");

        switch (type)
		{
        case GET:
			return buildGetRequest(requestIntent);
        case POST:
			return buildPostRequest(requestIntent);
        default:
			throw new IllegalArgumentException("unknown INTENT_REQUEST_TYPE: " + type.toString());
        }
    }

    static String getServiceUrl(Intent requestIntent)
	{
        String serviceUrl = requestIntent.getStringExtra("serviceUrl");
        Objects.requireNonNull(serviceUrl, "add (INTENT_SERVICE_URL, url) to your intent");

        return serviceUrl;
    }

    static RestRequest buildGetRequest(Intent requestIntent)
	{
        return client.get(getServiceUrl(requestIntent));
    }

    static RestRequest buildPostRequest(Intent requestIntent)
	{
        RestRequest request = client.post(getServiceUrl(requestIntent));

        ContentType requestContentType = (ContentType) requestIntent.getSerializableExtra("requestContentType");
        Objects.requireNonNull(requestContentType, "no request-content type in POST, add (INTENT_REQUEST_CONTENT_TYPE, ContentType) to your intent");
        Object requestBody;
        switch (requestContentType)
		{
            case STRING:
			{
				requestBody = requestIntent.getStringExtra("requestBody");
				ContentValues headerValues = getHeaderValues(requestIntent);
				// Headers are read from the intent here only to check for a caller-supplied
				// Content-Type; the caller's value is applied later in performRequest and then
				// replaces this default.
				if (!headerValues.containsKey("Content-Type"))
				{
					request.setHeader("Content-Type", "text/plain; charset=UTF-8");
				}
				break;
			}
            case BYTE_ARRAY:
				// A missing byte array extra leaves the body null; nothing here rejects it.
				requestBody = requestIntent.getByteArrayExtra("requestBody");
				break;
            default:
				throw new IllegalArgumentException("unknown INTENT_REQUEST_CONTENT_TYPE: " + requestContentType.toString());
        }
        request.setBody(requestBody);

        return request;
    }

    /**
     * Gets the INTENT_RESPONSE_TYPE from an intent.
     */
    static ContentType getResponseType(final Intent requestIntent)
	{
        final ContentType contentType = (ContentType) requestIntent.getSerializableExtra("responseType");
        Objects.requireNonNull(contentType, "add (INTENT_RESPONSE_TYPE, ContentType) to your intent");

        return contentType;
    }

    static ContentValues getHeaderValues(final Intent requestIntent)
	{
        ContentValues values = requestIntent.getParcelableExtra("headerValues");
        if (values != null)
		{
            return values;
        }
        else
		{
            return new ContentValues();
        }
    }

    static void addHeaders(final RestRequest request, final ContentValues headerValues)
	{
        // Each value is read back as a string, so non-string header values are sent in their
        // string form.
        for (Map.Entry<String, Object> entry : headerValues.valueSet())
		{
            String attr = entry.getKey();
            request.setHeader(attr, headerValues.getAsString(attr));
        }
    }

    /**
     * Executes the request, reading the response as the supplied content type.
     */
    static RestResponse executeRequest(final RestRequest request, final ContentType responseType)
	{
        RestResponse response;
        switch (responseType)
		{
            case STRING:
			{
				response = request.executeForString();
				break;
			}
            case BYTE_ARRAY:
			{
				response = request.executeForBytes();
				break;
			}
            default:
				throw new IllegalArgumentException("unknown INTENT_RESPONSE_TYPE:" + responseType.toString());
        }
        return response;
    }

    /**
     * Sets the Accept-Encoding header to an empty string.
     */
    static void clearAcceptEncoding(final RestRequest request)
	{
        // An empty value replaces any Accept-Encoding set by the caller's headers, because this
        // runs after addHeaders.
        request.setHeader("Accept-Encoding", "");
    }

    /**
     * Checks any filename fields in the data within the Intent extras. If so, uses that data
     * to build an string or byte array, based upon the supplied INTENT_REQUEST_CONTENT_TYPE
     * extra.
     *
     * @param intent the supplied intent
     */
    static void loadRequestBodyFromFile(final Context context, final String logTag, final Intent intent)
	{
        if (intent.hasExtra("filename"))
		{
            final String filename = intent.getStringExtra("filename");
            // The POST content type also picks how the file is read; without it the file is read
            // as a string.
            final ContentType contentType = (ContentType) intent.getSerializableExtra("requestContentType");

            // default to string content
            final ContentType actualType = (contentType == null ? ContentType.STRING : contentType);
            switch (actualType)
			{
                case STRING:
				{
					String message = FileStore.readString(context, filename);
					intent.putExtra("requestBody", message);
					break;
				}
                case BYTE_ARRAY:
				{
					byte[] message = FileStore.readBytes(context, filename);
					intent.putExtra("requestBody", message);
					break;
				}
            }

            Log.d(logTag, "reading file: " + filename);

            // clean up file
            FileStore.delete(context, filename);
        }
    }

	public static void sendError(final ResultReceiver resultReceiver, final String message)
	{
		if (resultReceiver != null)
		{
			final Bundle bundle = new Bundle();
			ContentType.STRING.putInBundle(bundle, message);
			// Errors are always sent with result code 0, which is not an HTTP status, so receivers
			// can tell them apart from a real response.
			resultReceiver.send(0, bundle);
		}
	}

	/**
	 * Add the response to the supplied {@link ResultReceiver}. Includes original intent so that
	 * the caller can pickup and inspect the various extras that were added to the request.
	 */
	static void sendResponse(RestResponse response, ContentType responseContentType, ResultReceiver resultReceiver, Intent originalIntent)
	{
		if (resultReceiver != null)
		{
			Bundle bundle = new Bundle();
			bundle.putParcelable("originalIntent", originalIntent);

			// The ETag is stored even when absent, so the bundle always holds that key.
			bundle.putString("ETag", response.getHeader("ETag"));
			Object responseBody = null;
			if (response.getBody() != null)
			{
				responseBody = response.getBody();
				responseContentType.putInBundle(bundle, responseBody);
			}
			else if (response.getErrorBody() != null)
			{
				// Error bodies are always delivered as a string under the STRING key, whatever
				// response type was requested.
				responseContentType = ContentType.STRING;
				responseBody = response.getErrorBody().toString();
				responseContentType.putInBundle(bundle, responseBody);
			}

			resultReceiver.send(response.getStatusCode(), bundle);
		}
	}

	private static void performRequest(final Context context, final String logTag, final Intent requestIntent)
	{
		// A null receiver is allowed; results and errors are then silently dropped.
		final ResultReceiver resultReceiver = requestIntent.getParcelableExtra("resultReceiver");

		try
		{
			//check for filename extras
			loadRequestBodyFromFile(context, logTag, requestIntent);

			RestRequest request = buildRequest(requestIntent);
			// Timeouts are in milliseconds: 10 * 1000 gives ten seconds each for connecting and
			// reading.
			request.setConnectTimeout(10 * 1000);
			request.setReadTimeout(10 * 1000);

			ContentValues headerValues = getHeaderValues(requestIntent);
			// Headers are applied after buildRequest, so a caller's Content-Type replaces the
			// text/plain default.
			addHeaders(request, headerValues);

			clearAcceptEncoding(request);
			Log.v("BaseRestService", "Sending Service request...");
			RestResponse response = executeRequest(request, getResponseType(requestIntent));
			sendResponse(response, getResponseType(requestIntent), resultReceiver, requestIntent);
		}
		catch (NullPointerException | RestException e)
		{
			Log.e(logTag, "unexpected exception " + e.getMessage() + " from post/get to " +
					requestIntent.getStringExtra("serviceUrl"), e);
			sendError(resultReceiver, "Error occurred:" + e.getMessage());
		}
	}

	protected String getTag()
	{
		return "BaseRestService";
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		performRequest(this, getTag(), intent);
	}
}

package com.briratec.rest;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the Authorization header of a request to the device cloud. A user request is signed:
 * HMAC-SHA256, keyed with the user's access token, over "userId\nexpires\nSHA-256(body)". An app
 * request (no user) carries only the body digest.
 */
final class AuthorizationHeader
{
	private AuthorizationHeader()
	{
	}

	/**
	 * The header value for a string body (null body = empty). With appAuth the user fields are not
	 * used.
	 */
	static String forString(boolean appAuth, String userId, long expires, String accessToken, String body)
	{
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (appAuth)
		{
			return "App digest=\"" + base64(sha256(bytes)) + "\"";
		}
		return userHeader(userId, expires, accessToken, bytes);
	}

	/** The user-signed header value for a byte body (null body = empty). */
	static String forBytes(String userId, long expires, String accessToken, byte[] body)
	{
		return userHeader(userId, expires, accessToken, body == null ? new byte[0] : body);
	}

	private static String userHeader(String userId, long expires, String accessToken, byte[] body)
	{
		if (userId == null || accessToken == null)
		{
			throw new IllegalArgumentException("a user request needs a user id and an access token");
		}
		String digest = base64(sha256(body));
		String toSign = userId + "\n" + expires + "\n" + digest;
		String signature = base64(hmacSha256(accessToken, toSign));
		return "User id=\"" + userId + "\", expires=\"" + expires + "\", digest=\"" + digest
				+ "\", signature=\"" + signature + "\"";
	}

	private static byte[] sha256(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmacSha256(String key, String data)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String base64(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

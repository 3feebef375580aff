package com.pelletix.hemo.resources;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Registers a user with the community server: gets an access token with the app's API
 * credentials, then posts the sign-up form with it. Blocking; call it off the main thread.
 */
public class RegistrationClient {

    private static final String TAG = "RegistrationClient";
    private static final int TIMEOUT_MS = 15 * 1000;

    public RegistrationClient() {
    }

    /**
     * Returns the name of the registration reply's HTTP status: "CREATED" (201, new member),
     * "FOUND" (302, already a member), another status name on refusal, or "ERROR" when the server
     * cannot be reached or no token is issued. Never returns null.
     */
    public String register(Registeration registration, String tokenApiUrl, String registerApiUrl, String username, String password) {
        try {
            String token = fetchToken(tokenApiUrl, username, password);
            if (token == null) {
                return "UNAUTHORIZED";
            }
            HttpURLConnection connection = open(registerApiUrl);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = post(connection, registration.toJson().toString());
            connection.disconnect();
            return statusName(status);
        } catch (Exception e) {
            Log.e(TAG, "registration failed: " + e.getMessage());
            return "ERROR";
        }
    }

    /** Asks the token endpoint for an access token; null when it refuses. */
    private String fetchToken(String tokenApiUrl, String username, String password) throws Exception {
        JSONObject credentials = new JSONObject();
        credentials.put("username", username);
        credentials.put("password", password);
        HttpURLConnection connection = open(tokenApiUrl);
        int status = post(connection, credentials.toString());
        String token = null;
        if (status == HttpURLConnection.HTTP_OK) {
            JSONObject reply = new JSONObject(read(connection.getInputStream()));
            token = reply.optString("access_token", null);
        }
        connection.disconnect();
        return token;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // A 302 is the answer itself ("already registered"), not a redirect to follow.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static int post(HttpURLConnection connection, String body) throws Exception {
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The HTTP status name for a code, e.g. 201 gives "CREATED". */
    static String statusName(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "CREATED";
            case 302: return "FOUND";
            case 400: return "BAD_REQUEST";
            case 401: return "UNAUTHORIZED";
            case 403: return "FORBIDDEN";
            case 404: return "NOT_FOUND";
            case 409: return "CONFLICT";
            case 500: return "INTERNAL_SERVER_ERROR";
            case 503: return "SERVICE_UNAVAILABLE";
            default: return "HTTP_" + status;
        }
    }
}

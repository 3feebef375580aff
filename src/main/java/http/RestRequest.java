/*
 * Builds and runs one HTTP request. Callers set headers, body and timeouts, then call
 * executeForString or executeForBytes, which opens a connection, applies the settings, sends the
 * body for POST and reads the reply into a RestResponse. A connection or stream failure becomes a
 * RestException. An HTTP error status does not; it comes back as a response holding the error
 * body.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One GET or POST request over HttpURLConnection. The body (POST only) is a String (sent as UTF-8)
 * or a byte[].
 */
public class RestRequest {

    private final String method;
    private final String url;
    private final SSLSocketFactory socketFactory;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object body;
    /**
     * Both timeouts default to 10 000 ms; HttpURLConnection treats 0 as no limit.
     */
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 10 * 1000;

    /**
     * Package-private, so requests come from RestClient, which passes its shared socket factory or
     * null.
     */
    RestRequest(String method, String url, SSLSocketFactory socketFactory) {
        this.method = method;
        this.url = url;
        this.socketFactory = socketFactory;
    }

    /** Sets (or replaces) a request header. */
    public void setHeader(String name, String value) {
        // Headers keep insertion order and are applied in that order on each run.
        headers.put(name, value);
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        this.readTimeout = millis;
    }

    /** Runs the request and reads the reply body as a UTF-8 string. */
    public RestResponse executeForString() {
        return execute(false);
    }

    /** Runs the request and reads the reply body as bytes. */
    public RestResponse executeForBytes() {
        return execute(true);
    }

    private RestResponse execute(boolean asBytes) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The custom factory applies to https connections only; plain http URLs ignore it.
            if (socketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The body is sent only for POST, so a body set on a GET is never written.
            byte[] payload = payload();
            if ("POST".equals(method) && payload != null) {
                connection.setDoOutput(true);
                // Content-Length is the byte count, not the character count: the String "héllo" is
                // 6 bytes in UTF-8.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above, the body is read from the error stream and always decoded
            // as UTF-8 text, even for executeForBytes. With no error stream it stays null.
            if (status >= 400) {
                byte[] error = readAll(connection.getErrorStream());
                String errorBody = error == null ? null : new String(error, StandardCharsets.UTF_8);
                return new RestResponse(status, connection.getHeaderFields(), null, errorBody);
            }
            byte[] reply = readAll(connection.getInputStream());
            // asBytes keeps the raw bytes; otherwise they are decoded as UTF-8.
            Object replyBody = reply == null ? null : (asBytes ? reply : new String(reply, StandardCharsets.UTF_8));
            return new RestResponse(status, connection.getHeaderFields(), replyBody, null);
        } catch (IOException | IllegalArgumentException e) {
            // The message names the method and URL, then the cause's message, and the cause is
            // kept.
            throw new RestException(method + " " + url + " failed: " + e.getMessage(), e);
        } finally {
            // In finally, so the connection is released after every return and every exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A byte[] body is sent as it is; any other object is sent as its toString() in UTF-8; null
     * means no body.
     */
    private byte[] payload() {
        if (body instanceof byte[]) {
            return (byte[]) body;
        }
        if (body != null) {
            return body.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Reads in 8 KiB chunks until end of stream and closes the stream. A null stream gives null,
     * not an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        }
    }
}

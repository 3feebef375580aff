/*
 * Starts a JDK HttpServer on the loopback address at a port the OS picks. One handler serves every
 * path: it records the request in last and answers according to the path. request builds a service
 * intent whose ResultReceiver stores the result in code and answer, and url builds addresses on
 * the chosen port. Tests create one server per test and close it afterwards.
 */
package com.briratec.rest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A 127.0.0.1 HTTP server for the REST service tests: /hello answers with an ETag, /echo returns the posted body, anything else 404. */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    /** The last request: "method", "body" and its headers (lower-case names). */
    final Map<String, String> last = new ConcurrentHashMap<>();
    /** What the service sent to the ResultReceiver of {@link #request}. */
    int code = -1;
    /**
     * answer stays null until the service replies, and code stays -1. That distinguishes a missing
     * reply from the 0 the service sends for a failed request.
     */
    Bundle answer;

    LocalServer() throws IOException {
        // Port 0 lets the OS choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Clearing first means last holds only the newest request. The map is concurrent
            // because the handler runs on the server's thread while the test reads it.
            last.clear();
            // Names are lower-cased and only the first value of each header is kept, so tests look
            // up keys such as content-type.
            exchange.getRequestHeaders().forEach((k, v) -> last.put(k.toLowerCase(), v.get(0)));
            last.put("method", exchange.getRequestMethod());
            String body = read(exchange.getRequestBody());
            last.put("body", body);
            String path = exchange.getRequestURI().getPath();
            // Paths match exactly: /hello gives 200 "hello" with an ETag, /echo gives 201 "got "
            // plus the body, and any other path, such as /hello/x, gives 404 "no such page".
            int status = path.equals("/hello") ? 200 : path.equals("/echo") ? 201 : 404;
            String reply = path.equals("/hello") ? "hello" : path.equals("/echo") ? "got " + body : "no such page";
            if (status == 200) exchange.getResponseHeaders().add("ETag", "\"v1\"");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, so replies with non-ASCII
            // text are framed correctly.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** An intent as a caller of the REST services builds it; the answer lands in code/answer. */
    Intent request(Context context, Class<?> service, BaseRestService.RequestType type, String url,
                   BaseRestService.ContentType responseType) {
        return new Intent(context, service)
                .putExtra("requestType", type)
                .putExtra("serviceUrl", url)
                .putExtra("responseType", responseType)
                .putExtra("resultReceiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code = resultCode;
                        answer = resultData;
                    }
                });
    }

    String url(String path) {
        // The URL uses the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole body is read before replying and decoded as UTF-8, the same encoding used for
        // the replies.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
